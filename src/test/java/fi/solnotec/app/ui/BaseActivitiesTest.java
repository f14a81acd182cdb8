/*
 * Robolectric tests of the base activities with TestApp as the application. They cover double-BACK
 * exit timing and the attached and visible fragment lists on the fragment activity, and link
 * opening, network following and single-BACK exit on the platform activity. They also check that
 * the saved-state flag clears when a screen comes back. DoubleBackScreen is the fixture, with a
 * FrameLayout of id 1001 as content and double-back exit turned on.
 */
package fi.solnotec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import fi.solnotec.app.R;
import fi.solnotec.app.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** L3: the base activities (androidx and platform). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class BaseActivitiesTest {

    /** A screen that asks for BACK twice to exit. */
    public static class DoubleBackScreen extends SolnotecBaseFragmentActivity {
        int exits;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            // Id 1001 is the container the fragment test adds its fragments to.
            content.setId(1001);
            setContentView(content);
            mDoubleBackToExitEnabled = true;
        }

        @Override
        protected void onExit() {
            // Counts exits so tests can check that onExit ran exactly once or not at all; the
            // super call keeps the base exit behaviour.
            exits++;
            super.onExit();
        }
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        DoubleBackScreen screen = Robolectric.buildActivity(DoubleBackScreen.class).setup().get();
        // The first BACK only warns with a toast and leaves the screen open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals("Paina TAKAISIN uudelleen poistuaksesi", ShadowToast.getTextOfLatestToast());

        // Advancing the main looper clock by 1.5 s keeps the second press inside the two-second
        // window, so it exits once.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(1, screen.exits);
    }

    @Test
    public void backAfterTheWindowOrAfterLeavingTheScreenStartsOver() {
        ActivityController<DoubleBackScreen> controller = Robolectric.buildActivity(DoubleBackScreen.class).setup();
        DoubleBackScreen screen = controller.get();
        screen.onBackPressed();
        // After 2 s the window has passed, so the next press counts as a new first press and does
        // not exit.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        // Pausing and resuming resets the pending press, so the BACK after it again only warns and
        // exits stays 0.
        controller.pause().resume();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(0, screen.exits);
    }

    @Test
    public void attachedFragmentsAreListedAndHiddenOnesAreNotVisible() {
        DoubleBackScreen screen = Robolectric.buildActivity(DoubleBackScreen.class).setup().get();
        Fragment shown = new FragmentSetsTest.A();
        Fragment hidden = new FragmentSetsTest.A();
        // Both fragments go into container 1001. hide(hidden) keeps that fragment attached but not
        // visible, and commitNow applies the transaction before the asserts.
        screen.getSupportFragmentManager().beginTransaction().add(1001, shown).add(1001, hidden).hide(hidden).commitNow();

        // Attached fragments come back in the order they were added.
        assertEquals(Arrays.asList(shown, hidden), screen.getAttachedFragments());
        assertEquals(Arrays.asList(shown), screen.getAttachedVisibleFragments());
    }

    @Test
    public void platformScreenOpensLinksFollowsTheNetworkAndExitsOnBack() {
        SolnotecBaseActivity screen = Robolectric.buildActivity(SolnotecBaseActivity.class).setup().get();
        // The link string resource becomes an ACTION_VIEW intent for its URL, which Robolectric
        // records instead of starting.
        screen.showInBrowser(R.string.vr_frame_selector_external_link);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://vr-viewers.example/"), view.getData());

        // TestApp.network changes the shadow connectivity, broadcasts CONNECTIVITY_ACTION and
        // idles the looper, so isOffline reflects the change at once.
        TestApp.network(false);
        assertTrue(screen.isOffline());
        TestApp.network(true);
        assertFalse(screen.isOffline());

        // Unlike DoubleBackScreen, the platform screen finishes on a single BACK.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void stateIsNoLongerSavedWhenTheScreenComesBack() {
        ActivityController<DoubleBackScreen> support = Robolectric.buildActivity(DoubleBackScreen.class).setup();
        // Saving state sets the saved-state flag, and the restart and resume that follow must
        // clear it.
        support.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        assertFalse(support.get().isSavedState());

        ActivityController<SolnotecBaseActivity> platform = Robolectric.buildActivity(SolnotecBaseActivity.class).setup();
        platform.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        assertFalse(platform.get().isSavedState());
    }
}
