package fi.solnotec.app.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import fi.solnotec.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lightweight support for fragment transactions within an activity.
 */
public class FragmentActivityBase extends SolnotecBaseActivity
{
    /**
     * Hides the TAG of SolnotecBaseActivity, so log lines written from this class carry its own name.
     */
    private static final String TAG = FragmentActivityBase.class.getSimpleName();

    protected boolean mSplashShown = false;

    /** The fragment container views and configuration */
    protected List<FragmentContainer> mFragmentContainers = null;

    /** The fragment configurations. Member of this list are the possible fragment criteria which can be swapped to the UI. */
    protected List<FragmentSet> mFragmentSets = null;

    /**
     * Changed only by showFragmentSet, after its transaction is committed. Both stay null until
     * the first set is shown.
     */
    protected FragmentSet mPreviousFragmentSet = null;
    protected FragmentSet mCurrentFragmentSet = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logF();

        // Both lists are null until this runs, so initFragmentContainer and initFragmentSet work
        // only after super.onCreate.
        mFragmentContainers = new ArrayList<FragmentContainer>();
        mFragmentSets = new ArrayList<FragmentSet>();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.logF();
    }

    @Override
    protected void onPause()
    {
        Logger.logF();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        Logger.logF();
        super.onDestroy();
    }

    protected void initFragmentContainer(FragmentContainer... containers)
    {
        Logger.logF();
        for(FragmentContainer container : containers)
        {
            // Needs the content view to be set already. A missing view is only logged, and the
            // container is still kept.
            container.view = findViewById(container.resId);
            if (container.view == null)
            {
                Logger.logW(TAG, "Could not init view for fragment " + container.tag);
            }
            mFragmentContainers.add(container);
        }
    }

    protected void initFragmentSet(FragmentSet... set)
    {
        Logger.logF();
        // Appends without checking for duplicates.
        mFragmentSets.addAll(Arrays.asList(set));
    }

    /**
     * Shows the requested fragment set.
     *
     * Note: If the requested fragment set is the same as the current one,
     * then nothing will be done. No fragments refreshed/recreated, no handler
     * methods called etc.
     *
     * @param configuration The fragment set to be shown.
     */
    protected void showFragmentSet(FragmentSet configuration)
    {
        Logger.logF();
        // Passing -1 for both selects the sets' own animations, as described in the overload.
        showFragmentSet(configuration, -1, -1); // Use default animations
    }

    /**
     * Shows the requested fragment set.
     *
     * Note: If the requested fragment set is the same as the current one,
     * then nothing will be done. No fragments refreshed/recreated, no handler
     * methods called etc.
     *
     * @param configuration The fragment set to be shown.
     * @param animEnter Enter animation
     * @param animExit Exit animation
     */
    protected void showFragmentSet(FragmentSet configuration, int animEnter, int animExit)
    {
        Logger.logF();

        // Compared by reference, so a different FragmentSet object with the same containers is
        // processed in full.
        if (configuration == mCurrentFragmentSet)
        {
            return;
        }

        preShowFragmentSet(configuration);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Negative values mean default. Enter comes from the new set, and exit comes from the set
        // being replaced, or 0 when none is shown. For example, a first call with (-1, -1) on a
        // set built with (a, b) uses a and 0.
        if (animEnter < 0)
        {
            animEnter = configuration.animEnter;
        }
        if (animExit < 0)
        {
            animExit = (mCurrentFragmentSet != null) ? mCurrentFragmentSet.animExit : 0;
        }
        // Set before any remove or add, because custom animations apply only to operations added
        // after them.
        fragmentTransaction.setCustomAnimations(animEnter, animExit);

        // Remove obsolete fragments. Fragment used in the previous fragment set
        // and not defined in the new configuration.
        if (mCurrentFragmentSet != null)
        {
            for (FragmentContainer fc : mCurrentFragmentSet.containers)
            {
                Fragment fragment = fragmentManager.findFragmentByTag(fc.tag);
                if (fragment != null)
                {
                    // contains() uses equals(), which FragmentContainer does not override, so only
                    // the same container object shared by both sets keeps its fragment.
                    if (configuration.containers.contains(fc))
                    {
                        Logger.logD(TAG, "Keeping fragment: " + fc.tag);
                    }
                    else
                    {
                        Logger.logD(TAG, "Removing fragment: " + fc.tag);
                        fragmentTransaction.remove(fragment);
                    }
                }
                else
                {
                    // The outgoing set's fragment is no longer in the manager, so there is nothing
                    // to remove.
                    Logger.logW(TAG, "Fragment not found: " + fc.tag);
                }
            }
        }

        // Show the requested fragments into the containers.
        for (FragmentContainer fc : configuration.containers)
        {
            Fragment fragment = fragmentManager.findFragmentByTag(fc.tag);
            // An existing fragment with this tag is reused as it is. args are applied only to new
            // instances.
            if (fragment == null)
            {
                // New fragment to be added to the layout.
                Logger.logD(TAG, "Creating new fragment: " + fc.tag);
                try
                {
                    // Needs a public no-argument constructor. On failure the container is logged
                    // and left empty, and the rest of the set still goes ahead.
                    fragment = fc.fragment.newInstance();
                    if ((fragment != null) && (fc.args != null))
                    {
                        fragment.setArguments(fc.args);
                    }
                }
                catch (IllegalAccessException e)
                {
                    Logger.logE(TAG, "Could not instantiate fragment: " + fc.tag, e);
                }
                catch (InstantiationException e)
                {
                    Logger.logE(TAG, "Could not instantiate fragment: " + fc.tag, e);
                }
            }
            // A kept fragment is already added and is not added twice.
            if ((fragment != null) && !fragment.isAdded())
            {
                Logger.logD(TAG, "Adding fragment: " + fc.tag);
                fragmentTransaction.add(fc.resId, fragment, fc.tag);
            }
        }

        // The transaction runs later on the main thread, so findFragmentByTag does not see the new
        // fragments yet. commit() throws IllegalStateException once the state has been saved.
        fragmentTransaction.commit();

        // The sets switch even when some fragments could not be created.
        mPreviousFragmentSet = mCurrentFragmentSet;
        mCurrentFragmentSet = configuration;

        postShowFragmentSet(configuration);
    }

    public FragmentSet getPreviousFragmentSet()
    {
        return mPreviousFragmentSet;
    }

    public FragmentSet getCurrentFragmentSet()
    {
        return mCurrentFragmentSet;
    }

    /**
     * Returns null when no fragment has the tag.
     */
    protected Fragment getFragmentByTag(String tag)
    {
        Logger.logF();

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null)
        {
            return fragmentManager.findFragmentByTag(tag);
        }
        return null;
    }

    /**
     * Hook run before the transaction is built, while mCurrentFragmentSet still holds the outgoing
     * set.
     */
    protected void preShowFragmentSet(FragmentSet configuration)
    {

    }

    /**
     * Hook run after commit. mCurrentFragmentSet is already the new set and mPreviousFragmentSet
     * the old one.
     */
    protected void postShowFragmentSet(FragmentSet configuration)
    {

    }

    /**
     * Class for storing the fragment metadata.
     */
    protected static class FragmentContainer
    {
        public int animEnter = 0;
        public int animExit = 0;
        public View view = null;
        public int resId;
        public Class<? extends Fragment> fragment;
        public String tag;
        public Bundle args = null;

        public FragmentContainer(int animEnter, int animExit, int resId, Class<? extends Fragment> fragment, String tag)
        {
            this.animEnter = animEnter;
            this.animExit = animExit;
            this.resId = resId;
            this.fragment = fragment;
            this.tag = tag;
        }

        public FragmentContainer(int animEnter, int animExit, int resId, Class<? extends Fragment> fragment, String tag, Bundle args)
        {
            this.animEnter = animEnter;
            this.animExit = animExit;
            this.resId = resId;
            this.fragment = fragment;
            this.tag = tag;
            this.args = args;
        }

        /**
         * Animations keep their default of 0, and args stays null.
         */
        public FragmentContainer(int resId, Class<? extends Fragment> fragment, String tag)
        {
            this.resId = resId;
            this.fragment = fragment;
            this.tag = tag;
        }

        public FragmentContainer(int resId, Class<? extends Fragment> fragment, String tag, Bundle args)
        {
            this.resId = resId;
            this.fragment = fragment;
            this.tag = tag;
            this.args = args;
        }
    }

    /**
     * Class for storing fragment layout configurations.
     */
    protected static class FragmentSet
    {
        public int animEnter = 0;
        public int animExit = 0;
        public List<FragmentContainer> containers;

        public FragmentSet(int animEnter, int animExit, FragmentContainer... containers)
        {
            this.animEnter = animEnter;
            this.animExit = animExit;
            // Copied into a new ArrayList, so the list can be changed without touching the varargs
            // array.
            this.containers = new ArrayList<FragmentContainer>(Arrays.asList(containers));
        }

        public FragmentSet(FragmentContainer... containers)
        {
            // Animations stay 0, so with default arguments this set enters and leaves without a
            // custom animation.
            this.containers = new ArrayList<FragmentContainer>(Arrays.asList(containers));
        }
    }

}
