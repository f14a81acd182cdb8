/*
 * Covers the on-shift list and its name filter, calling people to the shift, and the map item,
 * which only shows a not-implemented hint. It then reads the workers' statuses back from the
 * server. A second test binds one call-to-shift row twice, to show that a reused row does not keep
 * an earlier pick.
 */
package fi.solnotec.pokeloki;

import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import fi.solnotec.pokeloki.fragments.adapters.CallToShiftAdapter;
import fi.solnotec.pokeloki.model.PersonEntry;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class PeopleTest extends ShiftScreensTestBase {

    /**
     * The seeded worker subs used below are this prefix plus one digit.
     */
    private static final String SUB = "0b8e4c2a-1f3d-4e5a-9b6c-00000000000";

    @Test
    public void onShiftFilterCallToShiftAndMap() {
        openShift();

        // A18: the active workers, narrowed by the name filter
        drawerItem(R.id.navigation_drawer_on_shift);
        waitFor("on shift", () -> rowCount(R.id.on_shift_recyclerview) == 2
                && row(R.id.on_shift_recyclerview, "Anna Aalto") != null && row(R.id.on_shift_recyclerview, "Ville Virta") != null);
        ((EditText) shown(R.id.on_shift_name_filter_field)).setText("VIRTA");
        waitFor("the filter", () -> rowCount(R.id.on_shift_recyclerview) == 1 && row(R.id.on_shift_recyclerview, "Ville Virta") != null);
        assertEquals("Järjestyksenvalvoja", text(row(R.id.on_shift_recyclerview, "Ville Virta"), R.id.on_shift_person_job_description));

        // A19: those not yet on the event's list; the picked ones are called
        drawerItem(R.id.navigation_drawer_call_to_shift);
        waitFor("call to shift", () -> rowCount(R.id.call_to_shift_recyclerview) == 1
                && row(R.id.call_to_shift_recyclerview, "Pekka Pelto") != null);
        // A null user in the map is left out of the list
        Global.getInstance().getCallToShiftUserMap().put(SUB + 9, null);
        ((EditText) shown(R.id.call_to_shift_name_filter_field)).setText("pekka");
        waitFor("the filtered list", () -> rowCount(R.id.call_to_shift_recyclerview) == 1);
        row(R.id.call_to_shift_recyclerview, "Pekka Pelto").findViewById(R.id.call_to_shift_item_selected).performClick();
        shown(R.id.call_to_shift_send_calls_button).performClick();
        waitFor("the shift menu", () -> showing(MainActivity.FragmentSets.EVENT_MENU));
        assertEquals("Kutsut lähetetty.", ShadowToast.getTextOfLatestToast());
        Map<String, String> workers = workers();
        // The picked person is added to the event's workers with status called, making four
        // entries. The statuses already there are unchanged.
        assertEquals(4, workers.size());
        assertEquals("called", workers.get(SUB + 4));
        assertEquals("active", workers.get(SUB + 2));
        assertEquals("inactive", workers.get(SUB + 3));

        drawerItem(R.id.navigation_drawer_map);
        assertEquals(activity.getString(R.string.not_implemented_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCallToShiftRowRecycledForAPersonNotPickedIsUnchecked() {
        launch();
        RecyclerView.Adapter adapter = new CallToShiftAdapter(activity, Arrays.asList(new PersonEntry(), new PersonEntry()), null);
        RecyclerView.ViewHolder holder = bound(adapter, 0);
        CheckBox picked = holder.itemView.findViewById(R.id.call_to_shift_item_selected);
        // Checks the box on the row bound for item 0, then rebinds the same holder to item 1; the
        // box must come back unchecked.
        picked.performClick();
        adapter.bindViewHolder(holder, 1);
        assertFalse(picked.isChecked());
    }

    /**
     * Maps each worker's sub to its status for event 1, read under the server lock. If a sub
     * appeared twice, its last status would win.
     */
    private Map<String, String> workers() {
        Map<String, String> workers = new HashMap<>();
        synchronized (server) {
            for (JsonElement e : server.state().getAsJsonArray("events").get(0).getAsJsonObject().getAsJsonArray("workers")) {
                JsonObject worker = e.getAsJsonObject();
                workers.put(worker.get("sub").getAsString(), worker.get("status").getAsString());
            }
        }
        return workers;
    }
}
