package fi.solnotec.pokeloki;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;


import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What a user does and sees, for the start, sign-in, event list and shift jobs.
 */
public abstract class ShiftsTestBase extends AppTestBase {

    protected void waitForSnackbar(int resId) {
        String expected = activity.getString(resId);
        waitFor("snackbar " + expected, () -> expected.equals(snackbar()));
    }

    /** Waits until the calls made so far are answered (the app's AsyncTasks run one at a time, in order). */
    protected void waitForCalls() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor("the app's calls", () -> done.getCount() == 0);
        ShadowLooper.idleMainLooper();
    }

    /** The event list's card (row view) whose event name is the given one, laid out on screen. */
    protected View eventCard(String name) {
        RecyclerView list = activity.findViewById(R.id.event_selection_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView title = holder == null ? null : holder.itemView.findViewById(R.id.event_selection_event_name);
            if (title != null && name.contentEquals(title.getText())) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no event card " + name);
    }

    /** Presses the latest dialog's button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE). */
    protected void dialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The user's worker status in the event, as the server holds it. */
    protected String serverWorkerStatus(String eventId, String sub) {
        for (com.google.gson.JsonElement e : server.state().getAsJsonArray("events")) {
            if (eventId.equals(e.getAsJsonObject().get("id").getAsString())) {
                for (com.google.gson.JsonElement w : e.getAsJsonObject().getAsJsonArray("workers")) {
                    if (sub.equals(w.getAsJsonObject().get("sub").getAsString())) {
                        return w.getAsJsonObject().get("status").getAsString();
                    }
                }
            }
        }
        return null;
    }

    protected static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
