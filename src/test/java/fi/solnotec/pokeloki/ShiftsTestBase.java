package fi.solnotec.pokeloki;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * What a user does and sees, for the start, sign-in, event list and shift jobs.
 */
public abstract class ShiftsTestBase extends AppTestBase {

    /** Presses the latest dialog's button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE). */
    protected void dialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The user's worker status in the event, as the server holds it. */
    protected String serverWorkerStatus(String eventId, String sub) {
        synchronized (server) {
            for (com.google.gson.JsonElement e : server.state().getAsJsonArray("events")) {
                if (eventId.equals(e.getAsJsonObject().get("id").getAsString())) {
                    for (com.google.gson.JsonElement w : e.getAsJsonObject().getAsJsonArray("workers")) {
                        if (sub.equals(w.getAsJsonObject().get("sub").getAsString())) {
                            return w.getAsJsonObject().get("status").getAsString();
                        }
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
