/*
 * Shows each splash fragment in a PlatformHost and moves the main looper clock forward in
 * milliseconds to find when the host gets its single "splash ready" event. The timer variant ends
 * just after two seconds, and the button variant waits for a click. The progress variant ends at
 * the minimum once progress is complete, or at six seconds if progress stalls. Pausing is expected
 * to restart the minimum time.
 */
package fi.solnotec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import fi.solnotec.app.R;
import fi.solnotec.app.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** L13: the splash fragments (timer, continue button, progress); 2 s minimum, 6 s maximum. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SplashFragmentsTest {

    private PlatformHost host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(PlatformHost.class).setup().get();
    }

    /**
     * Advances the looper clock by ms and runs the tasks that fall due in that span.
     */
    private static void idleMs(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void assertReady() {
        // Exactly one event, so the splash reported ready only once.
        assertEquals(Collections.singletonList("splash ready"), host.events);
    }

    @Test
    public void timerSplashShowsTheConfiguredArtAndEndsAfterTheMinimumTime() {
        SplashFragmentTimer splash = host.show(SplashFragmentTimer.class);
        View root = splash.getView();
        // The logo and background are checked by the resource they were created from.
        assertEquals(R.drawable.splash_logo, shadowOf(((ImageView) root.findViewById(R.id.logo)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.splash_background, shadowOf(root.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, root.findViewById(R.id.progress_container).getVisibility());

        // At 1900 ms the minimum has not passed; 200 ms more, 2100 ms in all, goes past it.
        idleMs(1900);
        assertTrue(host.events.isEmpty());
        idleMs(200);
        assertReady();
    }

    @Test
    public void buttonSplashWaitsForTheContinueButton() {
        SplashFragmentButton splash = host.show(SplashFragmentButton.class);
        View button = splash.getView().findViewById(R.id.button_continue);
        // Seven seconds, longer than the progress variant's limit, still end nothing until the
        // button is clicked.
        idleMs(7000);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(host.events.isEmpty());

        button.performClick();
        idleMs(1000);
        assertReady();
    }

    @Test
    public void progressSplashCompletedEarlyEndsAtTheMinimumTime() {
        SplashFragmentProgress splash = host.show(SplashFragmentProgress.class);
        assertEquals(View.VISIBLE, splash.getView().findViewById(R.id.progress_container).getVisibility());
        // Full progress does not end the splash at once; the minimum time still has to pass.
        splash.updateProgress(100);
        assertTrue(host.events.isEmpty());

        idleMs(2000);
        assertReady();
    }

    @Test
    public void stalledProgressEndsAtTheMaximumTime() {
        SplashFragmentProgress splash = host.show(SplashFragmentProgress.class);
        // At 2000 ms progress is only 50, so the splash keeps waiting. 2000 + 3900 = 5900 ms is
        // still short, and 100 ms more reaches 6000 ms.
        idleMs(2000);
        splash.updateProgress(50);
        assertEquals(50, splash.mProgress.getProgress());
        idleMs(3900);
        assertTrue(host.events.isEmpty());

        idleMs(100);
        assertReady();
    }

    @Test
    public void pausingRestartsTheMinimumTime() {
        ActivityController<PlatformHost> controller = Robolectric.buildActivity(PlatformHost.class).setup();
        host = controller.get();
        host.show(SplashFragmentTimer.class);
        idleMs(1500);
        // 1500 ms shown, then 1000 ms paused; after resume the whole minimum starts over, so 1900
        // ms is not enough and 2100 ms is.
        controller.pause();
        idleMs(1000);
        controller.resume();
        idleMs(1900);
        assertTrue(host.events.isEmpty());

        idleMs(200);
        assertReady();
    }

    @Test
    public void progressCompletedWithNoMinimumTimeEndsTheSplash() {
        ActivityController<PlatformHost> controller = Robolectric.buildActivity(PlatformHost.class).setup();
        host = controller.get();
        SplashFragmentProgress splash = host.show(SplashFragmentProgress.class);
        controller.pause();
        // Set while paused so the zero minimum is in place when timing starts again on resume;
        // full progress then ends the splash within the next second.
        splash.mMinDisplayTimeMs = 0;
        controller.resume();
        splash.updateProgress(100);

        idleMs(1000);
        assertReady();
    }
}
