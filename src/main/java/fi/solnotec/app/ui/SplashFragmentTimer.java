package fi.solnotec.app.ui;

import fi.solnotec.log.Logger;

/**
 * Shows a splash screen to the user for a period of time set by predefined values.
 *
 */

public class SplashFragmentTimer extends SplashFragmentBase
{
	// PUBLIC INTERFACES

	public static final String TAG_FRAGMENT = "SplashFragmentTimer";

	/**
	 * A simple constructor
	 */
	public SplashFragmentTimer()
	{
		Logger.logF();
		// No progress is tracked, so only the display timers end the splash.
		mTotalProgress = -1;
	}

	// INTERNAL MEMBERS

	protected static final String TAG = SplashFragmentTimer.class.getSimpleName();
}
