/*
 * Builds a StatefulImageButton as the whole content of a screen and records every state reported
 * to its listener. Each click steps the state forward and wraps to 0 after the last image. The
 * image follows the state, while the shorter background list is expected to keep its last entry
 * for higher states. Drawables are compared by constant state, which drawables loaded from the
 * same resource share.
 */
package fi.solnotec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;

import fi.solnotec.app.R;
import fi.solnotec.app.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** L15: StatefulImageButton steps through its states, one per click. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class StatefulImageButtonTest {

    private SolnotecBaseFragmentActivity screen;
    private StatefulImageButton button;
    /**
     * Reported states in order; an empty list means no change was announced.
     */
    private final List<Integer> states = new ArrayList<Integer>();

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(SolnotecBaseFragmentActivity.class).setup().get();
        button = new StatefulImageButton(screen);
        screen.setContentView(button);
        button.setStateChangeListener(new StatefulImageButton.OnStateChangeListener() {
            @Override
            public void onStateChanged(StatefulImageButton b, int state) {
                states.add(state);
            }
        });
    }

    private boolean shows(Drawable drawable, int resId) {
        // getDrawable returns a new Drawable on each call, so identity cannot be compared; their
        // shared constant state can.
        return drawable.getConstantState() == screen.getDrawable(resId).getConstantState();
    }

    @Test
    public void clicksCycleTheImagesAndBackgrounds() {
        // Three images but two backgrounds: state 0 uses the left arrow, and states 1 and 2 both
        // use the right arrow.
        button.setStateImageResources(R.drawable.vr_head, R.drawable.vr_glasses, R.drawable.splash_logo_solnotec);
        button.setStateBackgroundResources(R.drawable.nav_arrow_left, R.drawable.nav_arrow_right);
        assertTrue(shows(button.getDrawable(), R.drawable.vr_head));

        button.performClick();
        assertTrue(shows(button.getDrawable(), R.drawable.vr_glasses));
        assertTrue(shows(button.getBackground(), R.drawable.nav_arrow_right));

        button.performClick();
        assertTrue(shows(button.getDrawable(), R.drawable.splash_logo_solnotec));
        assertTrue(shows(button.getBackground(), R.drawable.nav_arrow_right));

        // The third click from state 2 wraps to 0, giving the recorded sequence 1, 2, 0.
        button.performClick();
        assertTrue(shows(button.getDrawable(), R.drawable.vr_head));
        assertTrue(shows(button.getBackground(), R.drawable.nav_arrow_left));
        assertEquals(Arrays.asList(1, 2, 0), states);
    }

    @Test
    public void withoutImagesAClickChangesNothing() {
        // With no image resources, a click reports no state.
        button.performClick();
        assertTrue(states.isEmpty());

        button.setStateImageResources(R.drawable.vr_head, R.drawable.vr_glasses);
        // State 3 is beyond the two images, and the button is expected to show the last one, index
        // 1, instead.
        button.setState(3);
        assertTrue(shows(button.getDrawable(), R.drawable.vr_glasses));
    }
}
