package fi.solnotec.pokeloki;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

import fi.solnotec.app.ui.NetworkStatusAlertActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkAlertTest extends AppTestBase {

    @Test
    public void lostNetworkOpensTheAlertUntilItIsBack() {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).checkActivities(true);

        network(NetworkInfo.State.DISCONNECTED);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the alert is started (declared in the manifest)", started);
        assertEquals(NetworkStatusAlertActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(NetworkStatusAlertActivity.SHOW_NETWORK_STATUS_ALERT, started.getAction());
        ActivityController<NetworkStatusAlertActivity> alert = Robolectric.buildActivity(NetworkStatusAlertActivity.class, started).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(fi.solnotec.app.R.string.network_no_network_title), shadowOf(dialog).getTitle().toString());

        // Still down at the alert's next check; closes at the check after the network is back
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(alert.get().isFinishing());
        network(NetworkInfo.State.CONNECTED);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(alert.get().isFinishing());
        assertFalse(dialog.isShowing());
    }

    /** Android's report of a network change: the active network's state, then the broadcast. */
    private static void network(NetworkInfo.State state) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }
}
