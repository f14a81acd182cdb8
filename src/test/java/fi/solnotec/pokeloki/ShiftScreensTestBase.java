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

    /** The row of the shown list that holds a text view with this text, or null. */
    protected View row(int listId, String text) {
        RecyclerView list = (RecyclerView) shown(listId);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null) {
                return row;
            }
        }
        return null;
    }

    protected int rowCount(int listId) {
        RecyclerView list = (RecyclerView) shown(listId);
        return list == null ? -1 : list.getAdapter().getItemCount();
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
