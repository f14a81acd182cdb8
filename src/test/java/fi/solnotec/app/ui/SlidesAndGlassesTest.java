/*
 * Exercises the slides fragment and the two VR glasses animation fragments, each shown in a fresh
 * PlatformHost through its show() helper. Slide tests press the arrow and close buttons directly,
 * then check button visibility and the slide changes reported in the host's events. Glasses tests
 * check that animations are attached to the views and that one second of looper time lets them
 * finish and report once.
 */
package fi.solnotec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import fi.solnotec.app.R;
import fi.solnotec.app.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** L14 slides and L12 VR glasses on/off, hosted by FragmentActivityBase. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SlidesAndGlassesTest {

    private PlatformHost host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(PlatformHost.class).setup().get();
    }

    @Test
    public void slidesStepWithTheArrowsAndCloseOnTheLast() {
        SlidesFragmentBase slides = host.show(SlidesFragmentBase.class);
        // Three slides, indexes 0 to 2; on the first slide the left and close buttons are hidden.
        assertEquals(3, slides.getSlideCount());
        assertEquals(View.INVISIBLE, slides.mLeftButton.getVisibility());
        assertEquals(View.INVISIBLE, slides.mCloseButton.getVisibility());
        assertEquals("first", ((TextView) slides.mPagerAdapter.getPage(0).findViewById(R.id.slide_title)).getText().toString());

        // Three right clicks from index 0 reach 1 and then 2, and the third leaves the index at 2
        // with no event. That is why events hold only slide 1 and slide 2 before the left click.
        slides.mRightButton.performClick();
        slides.mRightButton.performClick();
        slides.mRightButton.performClick();
        assertEquals(2, slides.getIndex());
        assertEquals(View.VISIBLE, slides.mCloseButton.getVisibility());

        // Left goes back to 1 ("slide 1"), nextSlide returns to 2 ("slide 2"), and close then adds
        // "slides closed".
        slides.mLeftButton.performClick();
        assertEquals(1, slides.getIndex());
        slides.nextSlide();
        slides.mCloseButton.performClick();
        assertEquals(Arrays.asList("slide 1", "slide 2", "slide 1", "slide 2", "slides closed"), host.events);
    }

    @Test
    public void glassesOnPlaysAndReportsTheEnd() {
        VRGlassesOnFragment glasses = host.show(VRGlassesOnFragment.class);
        assertNotNull(glasses.mGlasses.getAnimation());
        assertNotNull(glasses.mHead.getAnimation());
        // One second of looper time is expected to cover the animation, ending in a single
        // "glasses on" event.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList("glasses on"), host.events);
    }

    @Test
    public void glassesOffPlaysForBothEyesAndReportsTheEnd() {
        VRGlassesOffFragment glasses = host.show(VRGlassesOffFragment.class);
        assertNotNull(glasses.mLeftEyeGlasses.getAnimation());
        assertNotNull(glasses.mRightEyeHead.getAnimation());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList("glasses off"), host.events);
    }

    @Test
    public void closeIsHiddenAgainWhenLeavingTheLastSlide() {
        SlidesFragmentBase slides = host.show(SlidesFragmentBase.class);
        slides.nextSlide();
        slides.nextSlide();
        // Moving from the last slide back to index 1 must hide the close button again.
        slides.previousSlide();
        assertEquals(View.INVISIBLE, slides.mCloseButton.getVisibility());
    }

    @Test
    public void aViewCreatedAgainShowsEachSlideOnce() {
        SlidesFragmentBase slides = host.show(SlidesFragmentBase.class);
        // Detaching and reattaching recreates the fragment's view; the adapter should still hold
        // three pages rather than pages added a second time.
        host.getFragmentManager().beginTransaction().detach(slides).commitNow();
        host.getFragmentManager().beginTransaction().attach(slides).commitNow();
        assertEquals(3, slides.mPagerAdapter.getCount());
    }
}
