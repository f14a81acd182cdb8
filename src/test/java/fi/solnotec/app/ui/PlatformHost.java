/*
 * Test activity on FragmentActivityBase that lays out two equal-height containers, one above the
 * other, and implements the splash, slides and VR glasses listener interfaces. Each callback
 * appends a short string to events. show() wraps a fragment class in a one-container set on TOP,
 * shows it, and forces the pending transactions to run, so the fragment can be returned at once.
 * Tests then compare events, in call order, against the expected callbacks.
 */
package fi.solnotec.app.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen built on the library's FragmentActivityBase with two fragment containers. It hosts the
 * library's platform fragments and records their callbacks.
 */
public class PlatformHost extends FragmentActivityBase implements SplashFragmentBase.SplashListener,
        SlidesFragmentBase.SlidesListener, VRGlassesOnFragment.GlassesOnListener, VRGlassesOffFragment.GlassesOffListener
{
    /**
     * Container view ids; other tests reuse these constants for their own screens.
     */
    public static final int TOP = 1001;
    public static final int BOTTOM = 1002;

    /**
     * Public so tests can compare the whole ordered callback list; it is never cleared, so each
     * test uses a fresh activity.
     */
    public final List<String> events = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        for (int id : new int[] {TOP, BOTTOM})
        {
            FrameLayout container = new FrameLayout(this);
            container.setId(id);
            // A height of 0 with weight 1 splits the available height equally between TOP and
            // BOTTOM.
            root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        setContentView(root);
    }

    /** Shows the fragment alone in the top container, through a fragment set. */
    public <T extends Fragment> T show(Class<T> fragment)
    {
        // The simple class name serves as the tag, so the fragment can be found again by class.
        FragmentContainer container = new FragmentContainer(TOP, fragment, fragment.getSimpleName());
        initFragmentContainer(container);
        FragmentSet set = new FragmentSet(container);
        initFragmentSet(set);
        showFragmentSet(set);
        // Runs the commit now, so the tag lookup on the next line happens after the fragment has
        // been added.
        getFragmentManager().executePendingTransactions();
        // The cast throws ClassCastException if the fragment found under that tag is of another
        // type.
        return fragment.cast(getFragmentByTag(fragment.getSimpleName()));
    }

    @Override
    public void OnSplashReady()
    {
        events.add("splash ready");
    }

    @Override
    public void onSlideChange(int slide_index)
    {
        // Produces e.g. "slide 1" for index 1.
        events.add("slide " + slide_index);
    }

    @Override
    public void onSlidesClose()
    {
        events.add("slides closed");
    }

    @Override
    public void onGlassesOnFinished()
    {
        events.add("glasses on");
    }

    @Override
    public void onGlassesOffFinished()
    {
        events.add("glasses off");
    }
}
