package fi.solnotec.app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import fi.solnotec.app.R;
import fi.solnotec.log.Logger;

/**
 * Shows a splash screen to the user. The splash is removed after a minimum display time once the
 * progress is complete, after a maximum display time, or when the user presses a continue button.
 *
 */
public class SplashFragmentBase extends Fragment
{
	// PUBLIC INTERFACES

	public static final String TAG_FRAGMENT = "SplashFragmentBase";

	/**
	 * Interface to communicate with the attached activity
	 *
	 */
	public interface SplashListener
	{
		public void OnSplashReady();
	}

	/**
	 * A simple constructor
	 */
	public SplashFragmentBase()
	{
		Logger.logF();
		// Handlers built with no arguments bind to the constructing thread's Looper, so the
		// fragment must be created on a Looper thread.
		mMinDisplayTimeHandler = new Handler();
		mMaxDisplayTimeHandler = new Handler();
	}

	// INTERFACE Fragment

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Logger.logF();
		try
		{
			mListener = (SplashListener) activity;
		}
		catch (ClassCastException e)
		{
			Logger.logW(TAG, activity.toString() + " does not implement interface SplashListener!");
		}

        // These resource values replace the field defaults and any values set in subclass
        // constructors, because onAttach runs after construction.
        mMinDisplayTimeMs = activity.getResources().getInteger(R.integer.splash_min_display_time_ms);
        mMaxDisplayTimeMs = activity.getResources().getInteger(R.integer.splash_max_display_time_ms);
        mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.logF();

		// Inflate fragment layout
		mRootView = inflater.inflate(R.layout.fragment_splash, container, false);
		mMainContainer = mRootView.findViewById(R.id.main_container);
		mLogo = (ImageView)mRootView.findViewById(R.id.logo);

		// Set logo image if one has been configured
		if(getActivity() != null) {
			// getIdentifier returns 0 when no drawable has that name, and the layout's own logo is
			// then kept.
			int customResourceId = getResources().getIdentifier(getResources().getString(R.string.splash_logo_resource_name), "drawable", getActivity().getPackageName());
			if(customResourceId != 0) {
				mLogo.setImageResource(customResourceId);
			}
		}

		// Set background image if one has been configured
		if(getActivity() != null) {
			int customResourceId = getResources().getIdentifier(getResources().getString(R.string.splash_background_resource_name), "drawable", getActivity().getPackageName());
			Logger.logD(TAG, "identifier: " + customResourceId);
			if(customResourceId != 0) {
				mRootView.setBackgroundResource(customResourceId);
			}
		}

		mContinueButton = mRootView.findViewById(R.id.button_continue);
		// The button is optional in the layout, but showContinueButton and hideContinueButton use
		// it unchecked whenever mHasContinueButton is true.
		if(mContinueButton != null)
		{
			mContinueButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Logger.logF();
					// Tap (or a click) after requesting the user to manually proceed
					removeSplash();
				}
			});
		}

		// Inflate a progress bar to show the load process to the user
		RelativeLayout progressContainer = (RelativeLayout) mRootView.findViewById(R.id.progress_container);
		// The container is passed only for layout params. The view is added explicitly on the next
		// line.
		mProgress = (ProgressBar) inflater.inflate(R.layout.splash_progressbar, progressContainer, false);
		progressContainer.addView(mProgress);
		// Visibility is decided once, from mTotalProgress at view creation. A later
		// setTotalProgress call does not change it.
		progressContainer.setVisibility(mTotalProgress > 0 ? View.VISIBLE : View.GONE);

		// Initialize splash fade in animation
		mAnimationSplashIn = AnimationUtils.loadAnimation(getActivity(), R.anim.splash_in);
		mAnimationSplashIn.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation anim)
			{
				Logger.logV(TAG, "Animation 'in' start");
			}
			@Override
			public void onAnimationRepeat(Animation anim)
			{
				Logger.logV(TAG, "Animation 'in' repeat");
			}
			@Override
			public void onAnimationEnd(Animation anim)
			{
				Logger.logV(TAG, "Animation 'in' end");
			}
		});

		// Initialize splash fade out animation
		mAnimationSplashOut = AnimationUtils.loadAnimation(getActivity(), R.anim.splash_out);
		mAnimationSplashOut.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation anim)
			{
				Logger.logV(TAG, "Animation 'out' start");
			}
			@Override
			public void onAnimationRepeat(Animation anim)
			{
				Logger.logV(TAG, "Animation 'out' repeat");
			}
			@Override
			public void onAnimationEnd(Animation anim)
			{
				Logger.logV(TAG, "Animation 'out' end");
				// The activity is told only after the fade-out has finished.
				if(mListener != null)
				{
					mListener.OnSplashReady();
				}
			}
		});

		// Initialize continue button fade in animation
		mAnimationContinueButtonIn = AnimationUtils.loadAnimation(getActivity(), R.anim.splash_continue_button_in);
		mAnimationContinueButtonIn.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation anim)
			{
				Logger.logV(TAG, "Animation 'Continue button in' start");
			}
			@Override
			public void onAnimationRepeat(Animation anim)
			{
				Logger.logV(TAG, "Animation 'Continue button in' repeat");
			}
			@Override
			public void onAnimationEnd(Animation anim)
			{
				Logger.logV(TAG, "Animation 'Continue button in' end");
			}
		});

		// Initialize continue button fade out animation
		mAnimationContinueButtonOut = AnimationUtils.loadAnimation(getActivity(), R.anim.splash_continue_button_out);
		mAnimationContinueButtonOut.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation anim)
			{
				Logger.logV(TAG, "Animation 'Continue button out' start");
			}
			@Override
			public void onAnimationRepeat(Animation anim)
			{
				Logger.logV(TAG, "Animation 'Continue button out' repeat");
			}
			@Override
			public void onAnimationEnd(Animation anim)
			{
				Logger.logV(TAG, "Animation 'Continue button out' end");
				// The animation alone does not change visibility, so the button is hidden here
				// once it ends.
				mContinueButton.setVisibility(View.GONE);
			}
		});

		return mRootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Logger.logF();

		// The fade-in replays on every resume.
		if(true == getResources().getBoolean(R.bool.splash_animate_in))
		{
			startSplashInAnimation();
		}

		// Each resume restarts the full minimum time, because onPause drops the pending callback
		// and the flag is reset here.
		if(mMinDisplayTimeMs > 0)
		{
			Logger.logV(TAG, "Observing minimum display time: " + mMinDisplayTimeMs);
			mMinDisplayTimePassed = false;
			mMinDisplayTimeHandler.postDelayed(mMinDisplayTimeRunnable, mMinDisplayTimeMs);
		}

		if(mMaxDisplayTimeMs > 0)
		{
			// The maximum timer is armed only if it is strictly longer than the minimum. With min
			// 2000 and max 2000, no maximum timer runs.
			if(mMaxDisplayTimeMs > mMinDisplayTimeMs)
			{
				Logger.logV(TAG, "Observing maximum display time: " + mMaxDisplayTimeMs);
				mMaxDisplayTimePassed = false;
				mMaxDisplayTimeHandler.postDelayed(mMaxDisplayTimeRunnable, mMaxDisplayTimeMs);
			} else
			{
				// Having a max time shorter than min does not make any sense really.
				Logger.logW(TAG, "Display time: max not longer than min!");
			}
		}

	} // onResume


	@Override
	public void onPause()
	{
		Logger.logF();
		// Pending timers are dropped so they cannot fire while paused. onResume posts them again.
		mMinDisplayTimeHandler.removeCallbacks(mMinDisplayTimeRunnable);
		mMaxDisplayTimeHandler.removeCallbacks(mMaxDisplayTimeRunnable);
		super.onPause();
	}

	@Override
	public void onDetach()
	{
		Logger.logF();
		mListener = null;
		super.onDetach();
	} // onDetach


	// SPLASH INTERNAL

	protected void onMinDisplayTime()
	{
		Logger.logF();

		// Proceed only if the progress is complete or progress is not tracked at all.
		if(mCurrentProgress >= mTotalProgress || mTotalProgress < 0)
		{
			if(mHasContinueButton)
			{
				showContinueButton(true);
			} else
			{
				removeSplash();
			}
			return;
		}
	} // onMinDisplayTime

	protected void onMaxDisplayTime()
	{
		// The maximum time ends the splash regardless of progress.
		Logger.logF();

		// At this point we have had enough time.
		if(mHasContinueButton)
		{
			showContinueButton(true);
		} else
		{
			removeSplash();
		}
	} // onMaxDisplayTime

	// INTERFACE

	public void setTotalProgress(int totalProgress)
	{
		Logger.logF();
		mTotalProgress = totalProgress;
	}

	/**
	 * Update the given progress.
	 * @param progress Progress relative to the total progress.
	 */
	public void updateProgress(int progress)
	{
		Logger.logF();
		mCurrentProgress = progress;
		// The max is set on each update so a changed total takes effect.
		mProgress.setMax(mTotalProgress);
		mProgress.setProgress(mCurrentProgress);

		// Progress is only acted on once the minimum display time has passed (or none is set).
		if(mMinDisplayTimeMs <= 0 || mMinDisplayTimePassed)
		{
			// Ready when the whole progress has been done
			if(mCurrentProgress >= mTotalProgress)
			{
				if(mHasContinueButton)
				{
					showContinueButton(true);
				} else
				{
					removeSplash();
				}
			}
		}
	}

	/**
	 * Show the continue button and make it visible to the user.
	 */
	public void showContinueButton(boolean animate)
	{
		Logger.logF();

		// The base default is false, so without a subclass or setter this does nothing.
		if(mHasContinueButton == false)
		{
			return;
		}

		// An already visible button is left alone, so its animation does not restart.
		if(mContinueButton.getVisibility() != View.VISIBLE)
		{
			mContinueButton.setVisibility(View.VISIBLE);
			if(animate)
			{
				mContinueButton.startAnimation(mAnimationContinueButtonIn);
			}
		}
	}

	/**
	 * Hide the continue button.
	 */
	public void hideContinueButton(boolean animate)
	{
		Logger.logF();

		if(mHasContinueButton == false)
		{
			return;
		}

		if(mContinueButton.getVisibility() == View.VISIBLE)
		{
			if(animate)
			{
				// GONE is applied by the out-animation's end listener.
				mContinueButton.startAnimation(mAnimationContinueButtonOut);
			} else
			{
				mContinueButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Start the splash fade in animation
	 */
	public void startSplashInAnimation()
	{
		Logger.logF();
		mMainContainer.startAnimation(mAnimationSplashIn);
	}

	/**
	 * Start the splash fade out animation
	 */
	public void startSplashOutAnimation()
	{
		Logger.logF();
		mMainContainer.startAnimation(mAnimationSplashOut);
	}

	/**
	 * Remove the splash screen
	 */
	public void removeSplash()
	{
		Logger.logF();

		// With the fade-out, the listener is notified from the animation's end callback instead of
		// here.
		if(true == getResources().getBoolean(R.bool.splash_animate_out))
		{
			startSplashOutAnimation();
		} else
		{
			if(mListener != null)
			{
				mListener.OnSplashReady();
			}
		}
	}

	// INTERNAL MEMBERS

	protected static final String TAG = SplashFragmentBase.class.getSimpleName();

	protected View mRootView;
	protected View mMainContainer;
	protected ImageView mLogo;
	protected ProgressBar mProgress;
	protected View mContinueButton;
	protected Context mContext;

	protected SplashListener mListener;
	protected boolean mHasContinueButton = false;	// Shows a continue button instead of removing the splash automatically
	protected Animation mAnimationSplashIn = null;
	protected Animation mAnimationSplashOut = null;
	protected Animation mAnimationContinueButtonIn = null;
	protected Animation mAnimationContinueButtonOut = null;

	/**
	 * A negative value means progress is not tracked. The progress bar is then hidden and only the
	 * timers end the splash.
	 */
	protected int mTotalProgress = 100;	// 100 %
	protected int mCurrentProgress = 0;

	protected int mMinDisplayTimeMs = 2000;	// 2 sec
	protected int mMaxDisplayTimeMs = -1;	// no maximum (to wait for external progress)
	protected boolean mMinDisplayTimePassed = false;
	protected boolean mMaxDisplayTimePassed = false;
	protected Runnable mMinDisplayTimeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Logger.logF();
			// The flag is set before the handler runs, so later updateProgress calls can act on
			// completion.
			mMinDisplayTimePassed = true;
			onMinDisplayTime();
		}
	};
	protected Runnable mMaxDisplayTimeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Logger.logF();
			mMaxDisplayTimePassed = true;
			onMaxDisplayTime();
		}
	};

	protected Handler mMinDisplayTimeHandler;
	protected Handler mMaxDisplayTimeHandler;
}
