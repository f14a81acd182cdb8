package fi.solnotec.app.ui;

import fi.solnotec.log.Logger;

/**
 * Shows a splash screen to the user with a continue button that the user presses to proceed.
 *
 */
public class SplashFragmentButton extends SplashFragmentBase
{
	// PUBLIC INTERFACES

	public static final String TAG_FRAGMENT = "SplashFragmentButton";

	/**
	 * A simple constructor
	 */
	public SplashFragmentButton()
	{
		Logger.logF();
		// No progress is tracked. After the minimum time, the continue button appears instead of
		// the splash closing.
		mTotalProgress = -1;
		mHasContinueButton = true;
	}

	// INTERNAL MEMBERS

	protected static final String TAG = SplashFragmentButton.class.getSimpleName();
}
