/*
 * Shows a non-cancelable "no network" dialog while started with the SHOW action, and closes it
 * when the connection returns or a HIDE action arrives. processIntent sets mPollConnection and
 * creates or shows the dialog fragment. onResume starts a check every mConnectionPollDelay
 * milliseconds on a Handler, and each check reposts itself while the connection is down. onPause
 * and onDestroy remove the pending check and drop the handler, so checks run only while the
 * activity is resumed.
 */
package fi.solnotec.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import fi.solnotec.app.R;
import fi.solnotec.log.Logger;
import fi.solnotec.net.ConnectionStatusMonitor;

public class NetworkStatusAlertActivity extends Activity {

	final public static String SHOW_NETWORK_STATUS_ALERT = "fi.solnotec.app.ui.NetworkStatusAlertActivity.SHOW_NETWORK_STATUS_ALERT";
	final public static String HIDE_NETWORK_STATUS_ALERT = "fi.solnotec.app.ui.NetworkStatusAlertActivity.HIDE_NETWORK_STATUS_ALERT";

	protected Handler mConnectionPollHandler;
	protected NetworkStatusAlertFragment mAlertFragment;
	protected String TAG = NetworkStatusAlertActivity.class.getSimpleName();

	/** Interval between connection status updates. */
	protected int mConnectionPollDelay = 2000;
	
	/** Connection status checks are enabled only while this flag is TRUE. */
	protected boolean mPollConnection = false;

	/**
	 * Each run ends in one of three ways: it dismisses the dialog and finishes once the monitor
	 * reports a connection, it posts one further check while mPollConnection is true, or it lets
	 * the chain stop.
	 */
	protected Runnable mConnectionPollRunnable = new Runnable() {

		@Override
		public void run() {
			Logger.logF();

			if (ConnectionStatusMonitor.checkConnectionStatus()) {
				Logger.logD(TAG, "Connection is back UP, removing dialog");

				// Connection is UP -> close the alert dialog.
				if (mAlertFragment != null) {
					mAlertFragment.dismiss();
					mAlertFragment = null;
				}

				finish();
			} else if (mPollConnection) {
				Logger.logD(TAG, "Connection is still DOWN, polling...");

				// Connection is not UP -> reschedule the next check.
				startPollingConnectionStatus();
			}
		}
	};

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.logF();
		
		// A SHOW or HIDE intent delivered to a running instance takes the same path as the launch
		// intent in onCreate.
		processIntent(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logF();
		
		processIntent(getIntent());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logF();

		// Shows the fragment kept from processIntent again if it is not currently added to the
		// fragment manager.
		if (mAlertFragment != null && !mAlertFragment.isAdded()) {
			mAlertFragment.show(getFragmentManager(), NetworkStatusAlertFragment.class.getSimpleName());
		}
		
		if (mPollConnection) {
			startPollingConnectionStatus();
		}
	}

	@Override
	public void onPause() {
		Logger.logF();

		// Removing the queued check before the activity pauses keeps the runnable from finishing
		// or rescheduling while paused; onResume posts it again if mPollConnection is still set.
		stopPollingConnectionStatus();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Logger.logF();

		stopPollingConnectionStatus();

		if (mAlertFragment != null) {
			if (mAlertFragment.isAdded()) {
				mAlertFragment.dismiss();
			}

			mAlertFragment = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Logger.logF();

		// Back is swallowed, so only a returning connection, a HIDE intent or the dialog's buttons
		// close this screen.
		return;
	}
	
	protected void processIntent(Intent intent) {
		Logger.logF();
		
		if(intent == null) {
			Logger.logW(TAG, "Intent is NULL, skipping");
			return;
		}
		
		if(intent.getAction() == null) {
			Logger.logW(TAG, "Intent has no action(s), skipping");
			return;
		}

		if (intent.getAction().equals(NetworkStatusAlertActivity.HIDE_NETWORK_STATUS_ALERT)) {
			Logger.logD(TAG, "Intent: Request to hide network status alert.");
			
			// Hide the alert.
			mPollConnection = false;


			if (mAlertFragment != null) {
				mAlertFragment.dismiss();
				mAlertFragment = null;

				// finish() is reached only when a fragment is held; a HIDE intent with no fragment
				// leaves the activity open.
				finish();
			}
		} else if (intent.getAction().equals(NetworkStatusAlertActivity.SHOW_NETWORK_STATUS_ALERT)) {
			Logger.logD(TAG, "Intent: Request to show network status alert.");
			
			// Show the alert.
			mPollConnection = true;

			// The same fragment is reused, and the isAdded check below means repeated SHOW intents
			// never add a second dialog.
			if (mAlertFragment == null) {
				mAlertFragment = NetworkStatusAlertFragment.newInstance();
			}

			if (!mAlertFragment.isAdded()) {
				mAlertFragment.show(getFragmentManager(), NetworkStatusAlertFragment.class.getSimpleName());
			}
		}
	}
	
	/** Starts polling for new connection status updates. */
	protected void startPollingConnectionStatus() {
		Logger.logF();
		
		if (mConnectionPollHandler == null) {
			// A Handler with no arguments binds to the calling thread's Looper. Because
			// stopPollingConnectionStatus nulls it, the next start creates a fresh one.
			mConnectionPollHandler = new Handler();
		} 
		
		// Each call queues exactly one check. With the default delay of 2000, the first check
		// after onResume runs two seconds later.
		mConnectionPollHandler.postDelayed(mConnectionPollRunnable, mConnectionPollDelay);
	}
	
	/** Stops polling of connection status updates.*/
	protected void stopPollingConnectionStatus() {
		Logger.logF();
		
		if (mConnectionPollHandler != null) {
			mConnectionPollHandler.removeCallbacks(mConnectionPollRunnable);
			mConnectionPollHandler = null;
		}
	}

	public static class NetworkStatusAlertFragment extends DialogFragment {

		protected String TAG = NetworkStatusAlertFragment.class.getSimpleName();

		public static NetworkStatusAlertFragment newInstance() {
			Logger.logF();

			NetworkStatusAlertFragment f = new NetworkStatusAlertFragment();
			// Together with builder.setCancelable(false), this keeps back presses and outside
			// touches from dismissing the dialog.
			f.setCancelable(false);
			return f;
		}

		public NetworkStatusAlertFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Logger.logF();

			ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.ConnectionStatusAlertDialogTheme);

			// build
			AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

			builder.setTitle(getResources().getString(R.string.network_no_network_title));
			builder.setMessage(getResources().getString(R.string.network_no_network_msg));
			builder.setCancelable(false);

			builder.setPositiveButton(getResources().getString(R.string.network_no_network_positive_button), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					// if this is pressed, start settings.
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					// Opens the system Settings screen so the user can turn on a network.
					startActivity(intent);
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.network_no_network_negative_button), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {

					// Go to the home screen and finish the activity.
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					// FLAG_ACTIVITY_NEW_TASK launches the home screen in its own task, and then
					// the host activity is finished.
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
					getActivity().finish();
				}
			});
			return builder.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			Logger.logF();

			super.onDismiss(dialog);
		}
	}

}
