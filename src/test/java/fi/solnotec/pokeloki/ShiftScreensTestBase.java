package fi.solnotec.pokeloki;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.annotation.Config;



/**
 * Helpers for the screens of a running shift: the admin's running shift of event 1 in the seed.
 */
@Config(qualifiers = "w411dp-h891dp")
public abstract class ShiftScreensTestBase extends AppTestBase {

    /** Logs in, presses the running shift's button on the event list and waits for the shift menu. */
    protected void openShift() {
        launchAndLogin();
        waitFor("the running shift's button", () -> visible(R.id.event_selection_show_shift_button) != null);
        visible(R.id.event_selection_show_shift_button).performClick();
        waitFor("the shift menu", () -> showing(MainActivity.FragmentSets.EVENT_MENU)
                && visible(R.id.event_menu_button_counters) != null
                && !Global.getInstance().getEventUserMap().isEmpty());
    }

    protected View visible(int id) {
        return find(activity.getWindow().getDecorView(), v -> v.getId() == id && v.isShown());
    }

    /** The row of the shown list that holds a text view with this text, or null. */
    protected View row(int listId, String text) {
        RecyclerView list = (RecyclerView) visible(listId);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null) {
                return row;
            }
        }
        return null;
    }

    protected int rowCount(int listId) {
        RecyclerView list = (RecyclerView) visible(listId);
        return list == null ? -1 : list.getAdapter().getItemCount();
    }

    protected static String text(View root, int id) {
        return root == null ? null : ((TextView) root.findViewById(id)).getText().toString();
    }

    /** An item (counter, inspection...) of event 1 as the server holds it now. */
    protected JsonObject serverItem(String list, String id) {
        synchronized (server) {
            for (JsonElement e : server.state().getAsJsonArray("events").get(0).getAsJsonObject().getAsJsonArray(list)) {
                if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                    return e.getAsJsonObject().deepCopy();
                }
            }
        }
        return null;
    }
}
