/*
 * Exercises the session around the shift screens. It covers sign-in from saved credentials on a
 * second launch, the rules that enable the login button, a refused login, the forgotten-password
 * link, and the night theme surviving a restart. It also covers logging out and leaving with the
 * back button. Each relaunch creates a new activity, so views and system services are looked up
 * again after it. Saved credentials are checked in the activity's private preferences.
 */
package fi.solnotec.pokeloki;

import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, sign in and out, the forgotten password, the theme and leaving the app (A1-A3, A22-A24).
 */
public class SessionTest extends ShiftsTestBase {

    private SharedPreferences preferences() {
        // Activity.getPreferences stores to a file named after the activity class, so these are
        // MainActivity's own stored values.
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Test
    public void secondLaunchSignsInWithSavedCredentials() throws Exception {
        launchAndLogin();
        assertEquals(USER, preferences().getString(activity.getString(R.string.shared_preferences_key_username), null));

        relaunch();
        // Right after the relaunch the splash is showing, before the saved-credential sign-in
        // finishes.
        assertTrue(showing(MainActivity.FragmentSets.SPLASH));
        waitFor("event list without the login page", () -> {
            // The assertion runs on every poll, so the login page appearing even once during the
            // automatic sign-in fails the test.
            assertFalse(showing(MainActivity.FragmentSets.LOGIN));
            return showing(MainActivity.FragmentSets.EVENT_SELECTION);
        });
        assertEquals(USER, Global.getInstance().getUsername());
    }

    @Test
    public void loginButtonWantsAnEmailAndPasswordAndARefusedLoginSaysSo() {
        launch();
        waitFor("login page", () -> showing(MainActivity.FragmentSets.LOGIN));
        EditText username = activity.findViewById(R.id.login_username);
        EditText password = activity.findViewById(R.id.login_password);
        View button = activity.findViewById(R.id.login_login_button);
        // A username that is not an email keeps the button disabled even with a password. So does
        // an empty password with a valid email.
        username.setText("anna.aalto");
        password.setText("Vuoro-2030");
        assertFalse(button.isEnabled());
        username.setText(USER);
        password.setText("");
        assertFalse(button.isEnabled());
        // A wrong password passes the form rules; only the server refuses it.
        password.setText("Vuoro-2031");
        assertTrue(button.isEnabled());

        button.performClick();
        // The button is disabled on the click itself, before the server answers, and enabled again
        // once the refusal arrives.
        assertFalse("no second click while signing in", button.isEnabled());
        waitForSnackbar(R.string.login_failed_error_message);
        assertTrue(showing(MainActivity.FragmentSets.LOGIN));
        assertTrue(button.isEnabled());
        assertNull(preferences().getString(activity.getString(R.string.shared_preferences_key_username), null));
    }

    @Test
    public void forgotPasswordOpensTheLinkInTheBrowser() {
        launch();
        waitFor("login page", () -> showing(MainActivity.FragmentSets.LOGIN));
        activity.findViewById(R.id.login_forgot_password).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Expects the production link, since this test does not switch the mode to development.
        assertEquals(activity.getString(R.string.forgot_password_link_prod), browser.getDataString());
    }

    @Test
    public void themeToggleFromDrawerSurvivesRelaunch() throws Exception {
        launchAndLogin();
        UiModeManager uiMode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        // The app starts in day mode. Confirming the toggle restarts MainActivity, and the night
        // mode read after the relaunch shows the choice was kept.
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiMode.getNightMode());
        drawerItem(R.id.navigation_drawer_theme);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        relaunch();
        uiMode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiMode.getNightMode());
    }

    @Test
    public void logoutFromDrawerClearsCredentialsAndShowsLogin() throws Exception {
        launchAndLogin();
        drawerItem(R.id.navigation_drawer_logout);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("login page", () -> showing(MainActivity.FragmentSets.LOGIN));
        assertNull(Global.getInstance().getUsername());
        // Logging out clears the saved password, so the relaunch below lands on the login page
        // instead of signing in.
        assertNull(preferences().getString(activity.getString(R.string.shared_preferences_key_password), null));
        DrawerLayout drawer = activity.findViewById(R.id.app_root_view);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        relaunch();
        waitFor("login page", () -> showing(MainActivity.FragmentSets.LOGIN));
    }

    @Test
    public void backLeavesTheShiftMenuAndTwoBacksExit() {
        openShift();
        activity.onBackPressed();
        assertTrue(showing(MainActivity.FragmentSets.EVENT_SELECTION));

        // On the event list, the first back press only shows a toast and the second one finishes
        // the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.double_back_exit_notification), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
