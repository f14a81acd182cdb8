package fi.solnotec.app.ui;

import fi.solnotec.log.Logger;

/**
 * Shows a splash screen to the user with a progress bar, removed once the progress is complete.
 *
 */

public class SplashFragmentProgress extends SplashFragmentBase
{
	// PUBLIC INTERFACES

	public static final String TAG_FRAGMENT = "SplashFragmentProgress";

	/**
	 * A simple constructor
	 */
	public SplashFragmentProgress()
	{
		Logger.logF();
		// onAttach later replaces this value with the configured resource value.
		mMaxDisplayTimeMs = -1;
	}

	// INTERNAL MEMBERS

	protected static final String TAG = SplashFragmentProgress.class.getSimpleName();
}
