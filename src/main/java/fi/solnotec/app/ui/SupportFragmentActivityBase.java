package fi.solnotec.app.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fi.solnotec.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is a helper class for all activities that use support fragments
 * instead of system fragments. The goal with this class is to help with
 * the management of fragment transitions. It is done by having a simple
 * static configuration for how fragments are initialized and then triggering
 * transitions between configurations using simple animations/transitions.
 */
public class SupportFragmentActivityBase extends SolnotecBaseFragmentActivity
{
	private static final String TAG = SupportFragmentActivityBase.class.getSimpleName();
	protected boolean mSplashShown = false;
	protected List<FragmentContainer> mFragmentContainers;
	protected List<FragmentSet> mFragmentSets;
	protected FragmentSet mCurrentFragmentSet;
	protected FragmentSet mPreviousFragmentSet;
	
	/**
	 * This is a configuration for a single fragment added to the activity.
	 * It is used to define a dynamically managed set of view for single activity.
	 */
	public static class FragmentContainer
	{
		public int animEnter = 0;
		public int animExit = 0;
		/** View ID of the root of the layout in activity, same as the id of the fragment container */
		public int resId;
		/** Fragment class */
		public Class<? extends Fragment> fragment;
		/** The tag used for finding the fragment later */
		public String tag;
		/** The bundle passed to the fragment when created */
		public Bundle args = null;
		/** The view added fragment to */
		public View view = null;
		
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
	}
	
	/**
	 * This class represent a collection of fragment containers that must
	 * visible at the same time. There can be zero, one or many fragments
	 * at any given time.
	 */
	public static class FragmentSet
	{
		/** Animation resource id for enter animation */
		public int animEnter = 0;
		/** Animation resource id for exit animation */
		public int animExit = 0;
		/** Collection of fragment containers */
		public List<FragmentContainer> containers;
		
		public FragmentSet(FragmentContainer... containers)
		{
			this.containers = new ArrayList<>(Arrays.asList(containers));
		}
		
		public FragmentSet(int animEnter, int animExit, FragmentContainer... containers)
		{
			this.animEnter = animEnter;
			this.animExit = animExit;
			this.containers = new ArrayList<>(Arrays.asList(containers));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.logF();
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
	
	/**
	 * Must run after setContentView, or findViewById returns null. A missing view only logs a
	 * warning, and the container is still registered.
	 */
	protected void initFragmentContainer(FragmentContainer... containers)
	{
		Logger.logF();
		for(FragmentContainer container : containers)
		{
			container.view = findViewById(container.resId);
			if(container.view == null)
			{
				Logger.logW(TAG, "Could not init view for fragment "+container.tag);
			}
			mFragmentContainers.add(container);
		}
	}
	
	/**
	 * The lists are created in onCreate, so these init methods work only after super.onCreate has
	 * run.
	 */
	protected void initFragmentSet(FragmentSet... set)
	{
		Logger.logF();
		mFragmentSets.addAll(Arrays.asList(set));
	}
	
	/**
	 * Hook called before the transaction is built, and only when the set actually changes.
	 */
	protected void preShowFragmentSet(FragmentSet configuration)
	{
		/* Do nothing */
	}
	
	/**
	 * Hook called after the commit is scheduled. The fragments may not be attached yet.
	 */
	protected void postShowFragmentSet(FragmentSet configuration)
	{
		/* Do nothing */
	}
	
	protected void showFragmentSet(FragmentSet configuration)
	{
		Logger.logF();
		// -1 means "use the sets' own animations".
		showFragmentSet(configuration, -1, -1);
	}
	
	protected void showFragmentSet(FragmentSet configuration, int animEnter, int animExit)
	{
		Logger.logF();
		
		/* Nothing to do if the set is already shown */
		if(configuration == mCurrentFragmentSet)
		{
			return;
		}
		
		preShowFragmentSet(configuration);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		/* Fall back to the sets' own animations when none are given */
		if(animEnter < 0)
		{
			// Enter animation comes from the incoming set, exit animation from the outgoing set.
			// With no current set, the exit is 0 (no animation).
			animEnter = configuration.animEnter;
		}
		if(animExit < 0)
		{
			if(mCurrentFragmentSet != null)
			{
				animExit = mCurrentFragmentSet.animExit;
			}
			else
			{
				animExit = 0;
			}
		}
		transaction.setCustomAnimations(animEnter, animExit);
		
		/* Remove existing fragments that should not exist in the new configuration */
		if(mCurrentFragmentSet != null)
		{
			for(FragmentContainer container : mCurrentFragmentSet.containers)
			{
				Fragment fragment = fragmentManager.findFragmentByTag(container.tag);
				if(fragment != null)
				{
					// contains uses equals, which FragmentContainer does not override. A fragment
					// is kept only when both sets share the same container instance.
					if(configuration.containers.contains(container))
					{
						Logger.logD(TAG, "Keeping fragment: "+container.tag);
					}
					else
					{
						Logger.logD(TAG, "Removing fragment: "+container.tag);
						transaction.remove(fragment);
					}
				}
				else
				{
					Logger.logW(TAG, "Fragment not found: "+container.tag);
				}
			}
		}
		
		/* Add missing fragments that are in the new configuration */
		for(FragmentContainer container : configuration.containers)
		{
			// Fragments are looked up by tag, so tags must be unique across containers. A fragment
			// the system restored after recreation is found here and reused.
			Fragment fragment = fragmentManager.findFragmentByTag(container.tag);
			if(fragment == null)
			{
				Logger.logD(TAG, "Creating new fragment: "+container.tag);
				try
				{
					// newInstance needs a public no-argument constructor. On failure the error is
					// logged, this container is skipped and the rest of the transaction is still
					// committed.
					fragment = container.fragment.newInstance();
					if(fragment != null && container.args != null)
					{
						fragment.setArguments(container.args);
					}
				}
				catch (IllegalAccessException e)
				{
					Logger.logE(TAG, "Could not instantiate fragment: "+container.tag, e);
				}
				catch (InstantiationException e)
				{
					Logger.logE(TAG, "Could not instantiate fragment: "+container.tag, e);
				}
			}
			// Kept fragments are already added. Adding them again would fail.
			if(fragment != null && !fragment.isAdded())
			{
				Logger.logD(TAG, "Adding fragment: "+container.tag);
				transaction.add(container.resId, fragment, container.tag);
			}
		}
		
		// Allows transitions after the state is saved, at the cost of losing this change if the
		// activity is restored. The commit runs later, but the current set is updated right away.
		transaction.commitAllowingStateLoss();
		// The previous set only changes when a different set is shown.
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
	
	protected Fragment getFragmentByTag(String tag)
	{
		Logger.logF();
		Fragment fragment = null;
		FragmentManager fragmentManager = getSupportFragmentManager();
		if(fragmentManager != null)
		{
			fragment = fragmentManager.findFragmentByTag(tag);
		}
		return fragment;
	}
}
