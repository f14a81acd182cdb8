/*
 * Opens the network alert activity with a show or hide action and inspects the AlertDialog it
 * raises through Robolectric's shadows. TestApp.network switches the simulated connection, and
 * idling the main looper for a set time lets the activity notice the change. The tests cover the
 * dialog's texts and the back key being ignored while offline. They also cover both buttons, and a
 * hide request that arrives either through newIntent or as the first intent.
 */
package fi.solnotec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import fi.solnotec.app.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** L5: the network alert screen and its dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class NetworkStatusAlertActivityTest {

    /**
     * Builds the activity with the given action on its starting intent and runs setup (create,
     * start, resume); it returns the controller so a test can deliver further intents.
     */
    private static ActivityController<NetworkStatusAlertActivity> open(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetworkStatusAlertActivity.class).setAction(action);
        return Robolectric.buildActivity(NetworkStatusAlertActivity.class, intent).setup();
    }

    @Test
    public void alertStaysWhileOfflineAndClosesWhenTheNetworkReturns() {
        TestApp.network(false);
        NetworkStatusAlertActivity screen = open(NetworkStatusAlertActivity.SHOW_NETWORK_STATUS_ALERT).get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The exact title, the start of the message and both button labels are checked.
        assertEquals("Ei verkkoyhteyttä", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Verkkoyhteys on katkennut."));
        assertEquals("Asetukset", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Poistu", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Five seconds offline must not close anything, and back is then pressed and expected to
        // be ignored while the dialog stays up.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertTrue(dialog.isShowing());

        // Two seconds after the network returns are enough for the screen to finish and dismiss
        // its dialog.
        TestApp.network(true);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buttonsOpenTheSettingsOrLeaveForTheHomeScreen() {
        NetworkStatusAlertActivity screen = open(NetworkStatusAlertActivity.SHOW_NETWORK_STATUS_ALERT).get();
        // The positive button should start the system settings screen while this screen stays
        // open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(screen.isFinishing());

        // A fresh screen is opened for the negative button, which should launch the home screen
        // and finish.
        screen = open(NetworkStatusAlertActivity.SHOW_NETWORK_STATUS_ALERT).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void hideRequestClosesAShownAlertAndOnlyStopsPollingOtherwise() {
        ActivityController<NetworkStatusAlertActivity> shown = open(NetworkStatusAlertActivity.SHOW_NETWORK_STATUS_ALERT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // newIntent delivers the hide action to the screen that is already running.
        shown.newIntent(new Intent(NetworkStatusAlertActivity.HIDE_NETWORK_STATUS_ALERT));
        assertFalse(dialog.isShowing());
        assertTrue(shown.get().isFinishing());

        // Opened with hide as its first action, no dialog was ever shown, and the screen is
        // expected to stay open.
        NetworkStatusAlertActivity empty = open(NetworkStatusAlertActivity.HIDE_NETWORK_STATUS_ALERT).get();
        assertFalse(empty.isFinishing());
    }
}
