/*
 * Checks that losing the network starts the network-status alert activity with its show-alert
 * action.
 */
package fi.solnotec.pokeloki;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import fi.solnotec.app.TestApp;
import fi.solnotec.app.ui.NetworkStatusAlertActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class NetworkAlertTest extends AppTestBase {

    @Test
    public void lostNetworkOpensTheAlert() {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        // Clears the activities started during the launch, so the next one started is the alert.
        // checkActivities(true) makes a start fail if the activity is not declared.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).checkActivities(true);

        TestApp.network(false);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the alert is started (declared in the manifest)", started);
        assertEquals(NetworkStatusAlertActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(NetworkStatusAlertActivity.SHOW_NETWORK_STATUS_ALERT, started.getAction());
    }
}
