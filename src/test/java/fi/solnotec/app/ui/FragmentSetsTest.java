/*
 * Checks how a screen swaps groups of fragments between its two containers. Each test builds a
 * Robolectric activity, registers containers and sets, and shows a set. It then drains the main
 * looper so the queued transactions run, and looks the fragments up by tag. A fragment that is in
 * both the old and the new set should stay the same instance. A fragment that is only in the old
 * set should disappear. The same switching is checked on the androidx base through Screen and on
 * the platform base through PlatformHost, whose container ids both screens share.
 */
package fi.solnotec.app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import fi.solnotec.app.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** L4: fragment sets on SupportFragmentActivityBase (androidx) and FragmentActivityBase (platform). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FragmentSetsTest {

    /**
     * Minimal androidx fragment; it returns a bare View so getView() is non-null and the view's
     * parent shows which container the fragment was placed in.
     */
    public static class A extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }
    /**
     * B and C are separate classes so the bottom container can hold a different fragment type in
     * each set.
     */
    public static class B extends A {}
    public static class C extends A {}
    /**
     * The private constructor leaves the class with no public constructor, which the test relies
     * on to make it impossible to create.
     */
    public static class Unmakeable extends Fragment {
        private Unmakeable() {}
    }
    /**
     * Platform (android.app) counterpart of A, used with FragmentActivityBase.
     */
    public static class PlatformA extends android.app.Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }
    public static class PlatformB extends PlatformA {}

    /** Two fragment containers, one above the other. */
    public static class Screen extends SupportFragmentActivityBase {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            // Each container gets one of PlatformHost's ids so fragment containers can target it;
            // findViewById(BOTTOM) in the tests returns the second one.
            for (int id : new int[] {PlatformHost.TOP, PlatformHost.BOTTOM}) {
                FrameLayout container = new FrameLayout(this);
                container.setId(id);
                root.addView(container);
            }
            setContentView(root);
        }
    }

    @Test
    public void switchingSetsKeepsSharedContainersAndReplacesTheRest() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        SupportFragmentActivityBase.FragmentContainer top = new SupportFragmentActivityBase.FragmentContainer(PlatformHost.TOP, A.class, "a");
        SupportFragmentActivityBase.FragmentContainer bottomB = new SupportFragmentActivityBase.FragmentContainer(PlatformHost.BOTTOM, B.class, "b");
        SupportFragmentActivityBase.FragmentContainer bottomC = new SupportFragmentActivityBase.FragmentContainer(PlatformHost.BOTTOM, C.class, "c");
        SupportFragmentActivityBase.FragmentSet first = new SupportFragmentActivityBase.FragmentSet(top, bottomB);
        SupportFragmentActivityBase.FragmentSet second = new SupportFragmentActivityBase.FragmentSet(top, bottomC);
        // All three containers and both sets are registered before any set is shown; bottomB and
        // bottomC share the BOTTOM id, so only one of them can occupy it at a time.
        screen.initFragmentContainer(top, bottomB, bottomC);
        screen.initFragmentSet(first, second);

        screen.showFragmentSet(first);
        // Fragment transactions are committed asynchronously, so idling the main looper lets them
        // run before the tag lookups.
        ShadowLooper.idleMainLooper();
        // Kept so identity can be compared after the switch.
        Fragment a = screen.getFragmentByTag("a");
        assertSame(screen.findViewById(PlatformHost.BOTTOM), screen.getFragmentByTag("b").getView().getParent());

        // second shares only top with first, so A should survive as the same object while B is
        // replaced by C in the bottom container.
        screen.showFragmentSet(second);
        ShadowLooper.idleMainLooper();
        assertSame(a, screen.getFragmentByTag("a"));
        assertNull(screen.getFragmentByTag("b"));
        assertNotNull(screen.getFragmentByTag("c"));
        assertSame(first, screen.getPreviousFragmentSet());

        // Showing the set that is already current should leave the history alone: previous stays
        // first instead of becoming second, and no idle is needed for that.
        screen.showFragmentSet(second);
        assertSame(first, screen.getPreviousFragmentSet());
        assertSame(second, screen.getCurrentFragmentSet());
    }

    @Test
    public void aFragmentThatCannotBeMadeLeavesOnlyItsContainerEmpty() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        SupportFragmentActivityBase.FragmentSet set = new SupportFragmentActivityBase.FragmentSet(
                new SupportFragmentActivityBase.FragmentContainer(PlatformHost.TOP, Unmakeable.class, "x"),
                new SupportFragmentActivityBase.FragmentContainer(PlatformHost.BOTTOM, B.class, "b"));
        // This set was never passed to initFragmentContainer or initFragmentSet, and showing it is
        // still expected to work.
        screen.showFragmentSet(set);
        ShadowLooper.idleMainLooper();

        // The top fragment cannot be created and is absent, yet the bottom fragment is still added
        // and the set still becomes current.
        assertNull(screen.getFragmentByTag("x"));
        assertNotNull(screen.getFragmentByTag("b"));
        assertSame(set, screen.getCurrentFragmentSet());
    }

    @Test
    public void platformFragmentSetsSwitchTheSameWay() {
        PlatformHost screen = Robolectric.buildActivity(PlatformHost.class).setup().get();
        FragmentActivityBase.FragmentContainer top = new FragmentActivityBase.FragmentContainer(PlatformHost.TOP, PlatformA.class, "a");
        FragmentActivityBase.FragmentSet first = new FragmentActivityBase.FragmentSet(top,
                new FragmentActivityBase.FragmentContainer(PlatformHost.BOTTOM, PlatformB.class, "b"));
        // second has only the top container, so switching removes the bottom fragment rather than
        // replacing it.
        FragmentActivityBase.FragmentSet second = new FragmentActivityBase.FragmentSet(top);

        screen.showFragmentSet(first);
        ShadowLooper.idleMainLooper();
        android.app.Fragment a = screen.getFragmentByTag("a");
        assertSame(screen.findViewById(PlatformHost.BOTTOM), screen.getFragmentByTag("b").getView().getParent());

        screen.showFragmentSet(second);
        ShadowLooper.idleMainLooper();
        assertSame(a, screen.getFragmentByTag("a"));
        assertNull(screen.getFragmentByTag("b"));
    }
}
