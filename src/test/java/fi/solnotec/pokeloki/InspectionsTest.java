/*
 * Tests the inspection-target list of a running shift. It checks how inspected and uninspected
 * targets are shown, then makes two inspections through the result dialog: one not OK and final,
 * one OK and not final. Each inspection is checked three ways: the server record, the snackbar,
 * and the updated row. The inspect helper opens the dialog, and hhmm formats times the way the
 * rows show them. A separate adapter test checks that a reused card drops an earlier inspection
 * time.
 */
package fi.solnotec.pokeloki;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

import fi.solnotec.pokeloki.fragments.adapters.InspectionsAdapter;
import fi.solnotec.pokeloki.model.Inspection;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class InspectionsTest extends ShiftScreensTestBase {

    @Test
    public void inspectNotOkFinalThenOk() {
        openShift();
        shown(R.id.entry_type_cards_button_inspections).performClick();
        waitFor("the targets", () -> row(R.id.inspections_recycler_view, "Ensiapupiste") != null);
        View done = row(R.id.inspections_recycler_view, "Hätäpoistumistiet");
        assertEquals("Anna Aalto", text(done, R.id.inspection_item_inspector_name));
        // Rows show local HH:mm, so the expected text is formatted from the same instant rather
        // than written out.
        assertEquals(hhmm("2025-06-01T11:30:00+00:00"), text(done, R.id.inspection_item_inspection_time));
        assertEquals(activity.getString(R.string.inspection_item_status_not_inspected),
                text(row(R.id.inspections_recycler_view, "Alkusammuttimet"), R.id.inspection_item_inspection_status));

        // NOT OK, final inspection
        inspect("Alkusammuttimet", true, DialogInterface.BUTTON_NEGATIVE);
        // The target's record already exists on the server; it gains a time field only once the
        // inspection is saved.
        waitFor("the record", () -> serverItem("inspections", "i2").has("time"));
        JsonObject record = serverItem("inspections", "i2");
        assertEquals(true, record.get("finalInspection").getAsBoolean());
        assertEquals("Anna", record.get("firstName").getAsString());
        waitForSnackbar(R.string.inspection_item_created_target_nok);
        waitFor("the list", () -> "Anna Aalto".equals(text(row(R.id.inspections_recycler_view, "Alkusammuttimet"),
                R.id.inspection_item_inspector_name)));
        View row = row(R.id.inspections_recycler_view, "Alkusammuttimet");
        // The expected time is read back from the server record, since it is set when the
        // inspection is made.
        assertEquals(hhmm(record.get("time").getAsString()), text(row, R.id.inspection_item_inspection_time));
        assertEquals(activity.getString(R.string.inspection_item_status_final_inspected),
                text(row, R.id.inspection_item_inspection_status));

        // OK, not final
        inspect("Ensiapupiste", false, DialogInterface.BUTTON_POSITIVE);
        waitFor("the record", () -> serverItem("inspections", "i3").has("time"));
        assertFalse(serverItem("inspections", "i3").get("finalInspection").getAsBoolean());
        waitForSnackbar(R.string.inspection_item_created_target_ok);
        waitFor("the list", () -> activity.getString(R.string.inspection_item_status_last_inspected).equals(
                text(row(R.id.inspections_recycler_view, "Ensiapupiste"), R.id.inspection_item_inspection_status)));
    }

    @Test
    public void aCardRecycledForATargetNotInspectedShowsNoEarlierTime() {
        launch();
        View card = bound(new InspectionsAdapter(activity, items(Inspection.class,
                "{\"name\":\"Hätäpoistumistiet\",\"time\":\"2025-06-01T11:30:00+00:00\"}", "{\"name\":\"Alkusammuttimet\"}"), null), 0, 1).itemView;
        // A card bound first for the inspected target and reused for the uninspected one must show
        // no time.
        assertEquals("", text(card, R.id.inspection_item_inspection_time_detail));
    }

    /** Opens the target's card, presses "inspect now", sets the final flag and presses a result button. */
    private void inspect(String target, boolean finalInspection, int button) {
        View row = row(R.id.inspections_recycler_view, target);
        row.findViewById(R.id.inspection_item_card).performClick();
        row.findViewById(R.id.inspection_item_do_inspection).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // List item 0 in the dialog is the final-inspection flag; it is clicked only for a final
        // inspection, otherwise it stays off.
        if (finalInspection) {
            shadowOf(dialog).clickOnItem(0);
        }
        // As the snackbars in the test show, the negative button records NOT OK and the positive
        // button records OK.
        dialog.getButton(button).performClick();
    }

    private static String hhmm(String iso) {
        // Parses with the app's own ISO 8601 parser and formats in the default locale and time
        // zone.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Global.getInstance().parseFromIso8601(iso));
    }
}
