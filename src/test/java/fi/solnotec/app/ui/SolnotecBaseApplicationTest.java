/*
 * Checks how the application reacts to network changes made through TestApp.network. It should
 * send NETWORK_DOWN or NETWORK_UP local broadcasts, mark screens offline and start the alert
 * activity with the show action. A recorder registered in setup collects the broadcast actions in
 * order. Setup also trims ConnectionStatusMonitor's static listener list to the current
 * application by reflection. Started activities are read from the application's shadow, one per
 * getNextStartedActivity call.
 */
package fi.solnotec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.solnotec.app.SolnotecBaseApplication;
import fi.solnotec.app.TestApp;
import fi.solnotec.net.ConnectionStatusMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** L2: the base application follows the network, tells the screens and opens the alert. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SolnotecBaseApplicationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * Records only the actions, in arrival order, so tests can compare the exact broadcast
     * sequence.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void listen() throws Exception {
        // Applications of earlier tests (Robolectric keeps static state) leave the monitor.
        Field listeners = ConnectionStatusMonitor.class.getDeclaredField("sListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).retainAll(Collections.singleton(app));
        // The filter covers both actions, so the recorder sees every up and down broadcast.
        IntentFilter filter = new IntentFilter(SolnotecBaseApplication.NETWORK_UP);
        filter.addAction(SolnotecBaseApplication.NETWORK_DOWN);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void stopListening() {
        // Removes the recorder so it does not outlive this test's list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private void assertAlertOpened() {
        // Takes one started activity off the queue, so two calls check two separate starts.
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworkStatusAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(NetworkStatusAlertActivity.SHOW_NETWORK_STATUS_ALERT, alert.getAction());
    }

    @Test
    public void lostNetworkIsBroadcastToTheScreenAndOpensTheAlert() {
        SolnotecBaseFragmentActivity screen = Robolectric.buildActivity(SolnotecBaseFragmentActivity.class).setup().get();
        assertTrue(((SolnotecBaseApplication) app).isMonitoringConnectionStatus());

        TestApp.network(false);
        assertTrue(screen.isOffline());
        assertAlertOpened();

        TestApp.network(true);
        assertFalse(screen.isOffline());
        // Coming back online starts nothing: the single alert was already taken off the queue.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList(SolnotecBaseApplication.NETWORK_DOWN, SolnotecBaseApplication.NETWORK_UP), broadcasts);
    }

    @Test
    public void failureBeforeAnyScreenShowsTheAlertWhenTheFirstScreenResumes() {
        // With no screen yet, going offline starts nothing; the alert is expected once the first
        // screen is set up.
        TestApp.network(false);
        assertNull(shadowOf(app).getNextStartedActivity());

        Robolectric.buildActivity(SolnotecBaseFragmentActivity.class).setup();
        assertAlertOpened();
    }

    @Test
    public void repeatedFailuresBroadcastOnceButShowTheAlertEachTime() {
        Robolectric.buildActivity(SolnotecBaseFragmentActivity.class).setup();
        TestApp.network(false);
        // Two failures in a row: NETWORK_DOWN is broadcast once, but the alert is started twice,
        // and each assertAlertOpened takes one start.
        TestApp.network(false);

        assertEquals(Collections.singletonList(SolnotecBaseApplication.NETWORK_DOWN), broadcasts);
        assertAlertOpened();
        assertAlertOpened();
    }

    @Test
    public void switchedOffMonitoringIgnoresTheNetwork() {
        SolnotecBaseFragmentActivity screen = Robolectric.buildActivity(SolnotecBaseFragmentActivity.class).setup().get();
        ((SolnotecBaseApplication) app).setMonitoringConnectionStatus(false);
        TestApp.network(false);

        assertFalse(screen.isOffline());
        assertTrue(broadcasts.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
