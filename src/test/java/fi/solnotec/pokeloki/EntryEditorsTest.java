/*
 * Drives the incident, structure and close call editors through the shown views while a recording
 * proxy forwards the app's calls to the replacement server. Each editor test presses done with
 * nothing filled to see the validation messages in order, fills the fields, confirms, and waits
 * for both the server's stored entry and the shift menu. It then reopens that entry from the own
 * log, edits it, and checks that the PUT kept its id and that no request carried an id or author.
 * The activity, the server state and the recorded calls list are shared through the inherited
 * helpers, so openShift must run before openEditor. The last test binds a log adapter directly to
 * check recycled cards.
 */
package fi.solnotec.pokeloki;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

import fi.solnotec.pokeloki.fragments.adapters.LogEntryAdapter;
import fi.solnotec.pokeloki.model.EventLogEntry;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A10 incident, A11 structure and A12 close call: each editor's own check, the create (POST) from
 * the shift menu and the edit (PUT to its id) from the own log; A17 the admin's log of everyone.
 */
public class EntryEditorsTest extends EntryTestSupport {

    /** Confirms the edit in the update dialog and waits for the shift menu after the server's answer. */
    private void confirmUpdate() {
        // Uses the same done item as confirmEntry, but the title check makes sure the update
        // dialog, not the create dialog, is open before Yes is pressed.
        tab(R.id.editor_bottom_navigation, R.id.editor_bottom_navigation_edit_completed);
        assertEquals(activity.getString(R.string.editor_confirm_update_title), alertTitle());
        press(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void incidentNeedsPersonsAndActionThenIsCreatedAndEdited() {
        openShift();
        openEditor(R.id.event_menu_button_incident, MainActivity.FragmentSets.INCIDENT);
        // With nothing filled, the missing persons are reported first; the action message appears
        // only after a person is added, so the two snackbars show the order of the checks.
        tab(R.id.editor_bottom_navigation, R.id.editor_bottom_navigation_edit_completed);
        assertEquals(activity.getString(R.string.editor_persons_not_given), snackbar());
        addPerson(R.id.editor_persons_role_customer, R.id.editor_persons_gender_male, R.id.editor_persons_age_young);
        tab(R.id.editor_bottom_navigation, R.id.editor_bottom_navigation_edit_completed);
        assertEquals(activity.getString(R.string.editor_action_not_given), snackbar());
        chip(activity.getString(R.string.incident_tags_description_title), "Päihtynyt");
        chip(activity.getString(R.string.incident_tags_details_title), "Luovutettu poliisille");
        chip(activity.getString(R.string.incident_tags_notifications_title), "Poliisi");
        describe("Päihtynyt luovutettu poliisille portilla.");
        confirmEntry();

        // Waits on all three conditions because the server stores the entry before the app returns
        // to the menu and refreshes its count; reading the entry alone could race the screen
        // change.
        waitFor("created", () -> serverEntry("incidents", "Päihtynyt luovutettu poliisille portilla.") != null
                && showing(MainActivity.FragmentSets.EVENT_MENU) && "2".equals(text(R.id.event_menu_incident_count)));
        JsonObject created = serverEntry("incidents", "Päihtynyt luovutettu poliisille portilla.");
        assertEquals("[\"Päihtynyt\"]", created.get("types").toString());
        assertEquals("[\"Luovutettu poliisille\"]", created.get("subtypes").toString());
        assertEquals("[\"Poliisi\"]", created.get("notifications").toString());
        // Customer, male and young are stored as type 2, sex 1, age 2; one person gives a
        // one-element array.
        assertEquals("[{\"type\":2,\"sex\":1,\"age\":2}]", created.get("persons").toString());
        // The author comes from the signed-in user on the server's side, since the app's own
        // requests must not send sub (checked at the end).
        assertEquals(USER_SUB, created.get("sub").getAsString());
        // Reads the raw body of the first recorded POST: details is absent rather than sent empty.
        assertFalse("an empty details is left out", calls("POST /api/incidents").get(0).contains("details"));

        // The own log is expected to hold three rows, with the new entry at the top as row 0.
        openOwnLog(3);
        // Each row reads "title | text"; the text lists the tag lines and then the persons after
        // "Osallisena: ".
        assertTrue(logRows().get(0), logRows().get(0).startsWith("Päihtynyt | Päihtynyt\nLuovutettu poliisille\nOsallisena: "));
        editLogRow(0);
        waitFor("editor", () -> showing(MainActivity.FragmentSets.INCIDENT));
        chip(activity.getString(R.string.incident_tags_notifications_title), "Ensihoito");
        confirmUpdate();
        // The added chip is appended, so the stored array keeps Poliisi first and Ensihoito
        // second.
        waitFor("updated", () -> serverEntry("incidents", "Päihtynyt luovutettu poliisille portilla.")
                .get("notifications").toString().equals("[\"Poliisi\",\"Ensihoito\"]") && showing(MainActivity.FragmentSets.EVENT_MENU));
        // The same id and exactly one PUT to that id show that the edit updated the entry in place
        // rather than creating another.
        assertEquals(created.get("id"), serverEntry("incidents", "Päihtynyt luovutettu poliisille portilla.").get("id"));
        assertEquals(1, calls("PUT /api/incidents/" + created.get("id").getAsString()).size());
        // Also fails when nothing matched, so together these prove that both a POST and a PUT were
        // made.
        assertSentWithoutIdAndSub("POST /api/incidents");
        assertSentWithoutIdAndSub("PUT /api/incidents");
    }

    @Test
    public void structureNeedsTargetAndProblemThenIsCreatedAndEdited() {
        openShift();
        // Back leaves an untouched editor at once; after a change it asks, and leaving drops the draft
        openEditor(R.id.event_menu_button_structure, MainActivity.FragmentSets.STRUCTURES);
        activity.onBackPressed();
        waitFor("shift menu", () -> showing(MainActivity.FragmentSets.EVENT_MENU));
        openEditor(R.id.event_menu_button_structure, MainActivity.FragmentSets.STRUCTURES);
        chip(activity.getString(R.string.structure_tags_target_title), "Aita");
        activity.onBackPressed();
        // onBackPressed is called directly rather than through click, so the looper must run
        // before the leave dialog can be read.
        idle();
        assertEquals(activity.getString(R.string.editor_leave_dialog_title), alertTitle());
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor("shift menu", () -> showing(MainActivity.FragmentSets.EVENT_MENU));
        openEditor(R.id.event_menu_button_structure, MainActivity.FragmentSets.STRUCTURES);
        // The card count is back at 0 because the Aita chip was lost along with the dropped draft.
        assertEquals("0", ((android.widget.TextView) expandTags(activity.getString(R.string.structure_tags_target_title))
                .findViewById(R.id.editor_tags_card_count)).getText().toString());
        tab(R.id.editor_bottom_navigation, R.id.editor_bottom_navigation_edit_completed);
        // The first check is the target; the problem check follows only once a target is chosen.
        assertEquals(activity.getString(R.string.editor_target_not_given), snackbar());
        chip(activity.getString(R.string.structure_tags_target_title), "Valaistus");
        tab(R.id.editor_bottom_navigation, R.id.editor_bottom_navigation_edit_completed);
        assertEquals(activity.getString(R.string.editor_problem_not_given), snackbar());
        chip(activity.getString(R.string.structure_tags_problem_title), "Vaarallinen");
        // The own tag is added after the chosen chip, which gives the subtypes order Vaarallinen,
        // Irronnut johto.
        ownTag(activity.getString(R.string.structure_tags_problem_title), "Irronnut johto");
        describe("Valaisinpylvään johto roikkuu.");
        confirmEntry();

        waitFor("created", () -> serverEntry("buildings", "Valaisinpylvään johto roikkuu.") != null
                && showing(MainActivity.FragmentSets.EVENT_MENU) && "1".equals(text(R.id.event_menu_structure_count)));
        JsonObject created = serverEntry("buildings", "Valaisinpylvään johto roikkuu.");
        assertEquals("[\"Valaistus\"]", created.get("types").toString());
        assertEquals("[\"Vaarallinen\",\"Irronnut johto\"]", created.get("subtypes").toString());
        // The stored latitude is the last known position that openShift set.
        assertEquals(60.1719, created.getAsJsonObject("location").get("latitude").getAsDouble(), 1e-9);

        openOwnLog(3);
        assertTrue(logRows().get(0), logRows().get(0).startsWith("Valaistus | Valaistus\nVaarallinen, Irronnut johto\n"));
        editLogRow(0);
        waitFor("editor", () -> showing(MainActivity.FragmentSets.STRUCTURES));
        describe("Johto kiinnitetty, alue eristetty.");
        confirmUpdate();
        // Looks the entry up by its new description, since the edit replaced it and the old text
        // no longer matches.
        waitFor("updated", () -> serverEntry("buildings", "Johto kiinnitetty, alue eristetty.") != null
                && showing(MainActivity.FragmentSets.EVENT_MENU));
        JsonObject updated = serverEntry("buildings", "Johto kiinnitetty, alue eristetty.");
        assertEquals(created.get("id"), updated.get("id"));
        assertEquals(created.get("subtypes"), updated.get("subtypes"));
        // Two building entries remain: this one, edited in place, and the Aita entry that the
        // admin log shows below.
        assertEquals(2, serverEntries("buildings").size());
        assertSentWithoutIdAndSub("POST /api/buildings");
        assertSentWithoutIdAndSub("PUT /api/buildings");
    }

    @Test
    public void closeCallNeedsPersonsAndDescriptionThenIsCreatedEditedAndInTheAdminLog() {
        openShift();
        openEditor(R.id.event_menu_button_close_call, MainActivity.FragmentSets.CLOSE_CALL);
        tab(R.id.editor_bottom_navigation, R.id.editor_bottom_navigation_edit_completed);
        assertEquals(activity.getString(R.string.editor_persons_not_given), snackbar());
        // Personnel, female and middle-aged are stored as type 1, sex 2, age 3.
        addPerson(R.id.editor_persons_role_personnel, R.id.editor_persons_gender_female, R.id.editor_persons_age_middle_age);
        tab(R.id.editor_bottom_navigation, R.id.editor_bottom_navigation_edit_completed);
        assertEquals(activity.getString(R.string.editor_description_not_given), snackbar());
        describe("Liukas ramppi lavan takana, hiekoitettu.");
        confirmEntry();

        waitFor("created", () -> serverEntry("closecalls", "Liukas ramppi lavan takana, hiekoitettu.") != null
                && showing(MainActivity.FragmentSets.EVENT_MENU) && "2".equals(text(R.id.event_menu_close_call_count)));
        JsonObject created = serverEntry("closecalls", "Liukas ramppi lavan takana, hiekoitettu.");
        assertEquals("[{\"type\":1,\"sex\":2,\"age\":3}]", created.get("persons").toString());

        openOwnLog(3);
        editLogRow(0);
        waitFor("editor", () -> showing(MainActivity.FragmentSets.CLOSE_CALL));
        // The added person has unknown sex and age; the admin log row later shows it only as
        // "asiakas".
        addPerson(R.id.editor_persons_role_customer, R.id.editor_persons_gender_unknown, R.id.editor_persons_age_unknown);
        confirmUpdate();
        // Counts the persons because the description is unchanged and only the second person marks
        // the update.
        waitFor("updated", () -> serverEntry("closecalls", "Liukas ramppi lavan takana, hiekoitettu.")
                .getAsJsonArray("persons").size() == 2 && showing(MainActivity.FragmentSets.EVENT_MENU));
        assertEquals(created.get("id"), serverEntry("closecalls", "Liukas ramppi lavan takana, hiekoitettu.").get("id"));
        assertSentWithoutIdAndSub("POST /api/closecalls");
        assertSentWithoutIdAndSub("PUT /api/closecalls");

        // A17: the admin's drawer item lists everyone's entries, newest first, with the authors' names
        assertTrue(((NavigationView) activity.findViewById(R.id.navigation_drawer)).getMenu()
                .findItem(R.id.navigation_drawer_all_log_entries).isVisible());
        drawerItem(R.id.navigation_drawer_all_log_entries);
        // The admin log holds five rows from all lists and authors, compared with three in the own
        // log.
        waitFor("all log", () -> logRows().size() == 5);
        List<String> rows = logRows();
        // Row 0 is the close call just edited, newest first, with its author's name in the title
        // and both persons listed.
        assertTrue(rows.get(0), rows.get(0).startsWith(activity.getString(R.string.close_call_title)
                + " | Anna Aalto\nOsallisena: \n - henkilökunta, nainen, keski-ikäinen\n - asiakas\nLiukas ramppi"));
        assertTrue(rows.get(3), rows.get(3).startsWith("Aita | Ville Virta\nAita\nRikki\n"));
        assertTrue(rows.get(4), rows.get(4).startsWith("Opastus | Ville Virta\nOpastus\n"));
    }

    @Test
    public void aLogCardRecycledForAnEntryWithoutTimeOrOfAnotherTypeShowsThatEntry() {
        launch();
        // Holds three entries: an assistance entry with a time, one without a time, and an
        // inspection entry.
        RecyclerView.Adapter adapter = new LogEntryAdapter(activity, items(EventLogEntry.class,
                "{\"type\":\"assistance\",\"time\":\"2025-06-01T12:00:00+00:00\"}", "{\"type\":\"assistance\"}", "{\"type\":\"inspection\"}"), null);
        // The card filled for the timed entry is rebound for the untimed one, so the empty
        // timestamp shows the earlier text is not kept.
        RecyclerView.ViewHolder holder = bound(adapter, 0, 1);
        assertEquals("", text(holder.itemView, R.id.event_log_item_timestamp));
        // A type with no colour of its own
        adapter.bindViewHolder(holder, 2);
        // Rebinding to the inspection entry leaves no icon behind from the assistance entry.
        assertNull(((ImageView) holder.itemView.findViewById(R.id.log_entry_icon)).getDrawable());
    }
}
