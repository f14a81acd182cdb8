package fi.solnotec.app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.solnotec.app.R;
import fi.solnotec.app.SolnotecBaseApplication;
import fi.solnotec.log.Logger;
import fi.solnotec.net.ConnectionStatusMonitor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The base activity template class for the application.
 */
public class SolnotecBaseActivity extends Activity
{
    /**
     * The members here mirror SolnotecBaseFragmentActivity. This class works with the platform
     * android.app.Fragment, and that one works with the androidx Fragment.
     */
    protected static final String TAG = SolnotecBaseActivity.class.getSimpleName();

    /** The status of the data network connection. */
    protected boolean mIsOffline = false;

    /**
     * True from onSaveInstanceState until onRestoreInstanceState, or until onResume when the
     * activity comes back without being recreated.
     */
    private boolean mIsSavedInstanceState = false;

    /** The intent filter for listening broadcast messages */
    protected IntentFilter mBroadcastIntentFilter = null;

    /**
     * Broadcast receiver which handles all broadcasts sent to this activity.
     */
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.logF();
            // Only the two actions added in createBroadcastIntentFilter arrive here. A subclass
            // that adds more actions falls through to the warning unless it also replaces this
            // receiver.
            if (intent.getAction().contentEquals(SolnotecBaseApplication.NETWORK_UP))
            {
                onOnline();
            }
            else if (intent.getAction().contentEquals(SolnotecBaseApplication.NETWORK_DOWN))
            {
                onOffline();
            }
            else
            {
                Logger.logW(TAG, "Received unhandled broadcast intent.");
            }
        }
    };

    /** List of fragments attached to the activity. */
    protected ArrayList<WeakReference<Fragment>> mAttachedFragments = new ArrayList<WeakReference<Fragment>>();

    /** Should the double click back to exit functionality be enabled. */
    protected boolean mDoubleBackToExitEnabled = false;
    /** Whether the BACK key has been pressed once */
    protected boolean mDoubleBackToExitPressedOnce = false;
    /** Toast notification for the double BACK key press functionality. */
    protected Toast mDoubleBackToExitNotification = null;
    /** Timer handler for the double BACK key press functionality. */
    protected Handler mDoubleBackToExitHandler = null;
    /** Time allowed between two BACK key presses to exit */
    protected static final int DOUBLE_BACK_TO_EXIT_TIME_WINDOW = 2000;
    /**
     * Posted on the first BACK press. If it runs before a second press, the window has closed and
     * the next press starts over.
     */
    private Runnable mDoubleBackToExitCounterReset = new Runnable()
    {
        @Override
        public void run()
        {
            mDoubleBackToExitPressedOnce = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logF();

        // The filter must exist before subscribing, because registration reads this field.
        // Subclasses extend it by overriding createBroadcastIntentFilter.
        mBroadcastIntentFilter = createBroadcastIntentFilter();
        // Stays registered from here until onDestroy, so network broadcasts update the status even
        // while the activity is stopped.
        subscribeToBroadcasts();

        mDoubleBackToExitPressedOnce = false;
        // One Toast is kept and reused, so the second press and onPause cancel the same one that
        // was shown.
        mDoubleBackToExitNotification = Toast.makeText(this,
                getResources().getString(R.string.double_back_exit_notification), Toast.LENGTH_SHORT);
        // Bound to the looper of the thread running onCreate, the main thread, so the reset runs
        // there.
        mDoubleBackToExitHandler = new Handler();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.logF();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.logF();
        mIsSavedInstanceState = false;
    }

    @Override
    protected void onPause()
    {
        Logger.logF();

        // Leaving the activity drops a pending first press, so after returning the next BACK press
        // opens a new window rather than exiting.
        if (mDoubleBackToExitNotification != null)
            mDoubleBackToExitNotification.cancel();
        if (mDoubleBackToExitHandler != null)
            mDoubleBackToExitHandler.removeCallbacks(mDoubleBackToExitCounterReset);
        mDoubleBackToExitPressedOnce = false;

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        Logger.logF();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Logger.logF();
        // Pairs with the registration made in onCreate.
        unsubscribeFromBroadcasts();
        super.onDestroy();
    }

    // Enables double back button press to exit functionality.
    // When false the first back button press exits the application.
    @Override
    public void onBackPressed()
    {
        Logger.logF();

        // With the feature on, the first press sets the flag, shows the toast and schedules the
        // reset 2000 ms later. A second press inside that window exits.
        if (mDoubleBackToExitEnabled)
        {
            if (!mDoubleBackToExitPressedOnce)
            {
                mDoubleBackToExitPressedOnce = true;
                mDoubleBackToExitNotification.show();
                mDoubleBackToExitHandler.postDelayed(mDoubleBackToExitCounterReset, DOUBLE_BACK_TO_EXIT_TIME_WINDOW);
            }
            else
            {
                mDoubleBackToExitNotification.cancel();
                mDoubleBackToExitHandler.removeCallbacks(mDoubleBackToExitCounterReset);
                // onExit runs before the superclass handles BACK, so subclass cleanup happens
                // while the activity is still running.
                onExit();
                super.onBackPressed();
            }
        }
        else
        {
            onExit();
            super.onBackPressed();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        Logger.logF();
        super.onAttachFragment(fragment);
        // Entries are never removed. A fragment attached more than once is listed once per attach,
        // and collected fragments leave cleared references that the getters skip.
        mAttachedFragments.add(new WeakReference<Fragment>(fragment));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mIsSavedInstanceState = true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        mIsSavedInstanceState = false;
        super.onRestoreInstanceState(savedInstanceState);
    }

    public boolean isSavedState()
    {
        return mIsSavedInstanceState;
    }

    protected List<Fragment> getAttachedFragments()
    {
        // Returns a fresh list, which is empty when no live fragment remains.
        List<Fragment> list = new ArrayList<Fragment>();
        for (WeakReference<Fragment> f : mAttachedFragments)
        {
            Fragment fragment = f.get();
            if (fragment != null)
            {
                list.add(fragment);
            }
        }
        return list;
    }

    protected List<Fragment> getAttachedVisibleFragments()
    {
        List<Fragment> list = new ArrayList<Fragment>();
        for (WeakReference<Fragment> f : mAttachedFragments)
        {
            Fragment fragment = f.get();
            // isVisible() also requires the fragment to be added and not hidden, with its view
            // attached and shown.
            if (fragment != null && fragment.isVisible())
            {
                list.add(fragment);
            }
        }
        return list;
    }

    /**
     * Creates the intent filter for listening to broadcasts.
     *
     * @return intent filter for broadcast messages.
     */
    protected IntentFilter createBroadcastIntentFilter()
    {
        Logger.logF();

        IntentFilter filter = new IntentFilter();
        filter.addAction(SolnotecBaseApplication.NETWORK_UP);
        filter.addAction(SolnotecBaseApplication.NETWORK_DOWN);

        return filter;
    }

    protected void subscribeToBroadcasts()
    {
        Logger.logF();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, mBroadcastIntentFilter);
    }

    protected void unsubscribeFromBroadcasts()
    {
        Logger.logF();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    protected void onOffline()
    {
        Logger.logF();
        mIsOffline = true;
    }

    protected void onOnline()
    {
        Logger.logF();
        mIsOffline = false;
    }

    protected boolean isOffline()
    {
        return mIsOffline;
    }

    public boolean checkIsOffline()
    {
        // Replaces whatever the broadcasts last set with a direct check.
        mIsOffline = !ConnectionStatusMonitor.checkConnectionStatus();
        return mIsOffline;
    }

    /**
     * Called in the end of onBackPressed().
     *
     * Can be overriden and used for clean up purposes. Remember to call
     * super.onExit() at the end of your method.
     */
    protected void onExit()
    {
        Logger.logF();
    }

    public void showInBrowser(int uriStringResId)
    {
        Logger.logF();
        try
        {
            String uriString = getResources().getString(uriStringResId);
            // A missing resource is logged and nothing is opened.
            showInBrowser(uriString);
        }
        catch (Resources.NotFoundException e)
        {
            Logger.logE(TAG, "URI string not defined in resources!", e);
        }
    }

    public void showInBrowser(String uriString)
    {
        Logger.logF();
        try
        {
            // Uri.parse throws NullPointerException for a null string, which is logged here
            // instead of propagating.
            Uri uri = Uri.parse(uriString);
            showInBrowser(uri);
        }
        catch (NullPointerException e)
        {
            Logger.logE(TAG, "URI string is null!", e);
        }
    }

    public void showInBrowser(Uri uri)
    {
        Logger.logF();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(uri);
        // With no app able to handle the URI this throws ActivityNotFoundException, which is not
        // caught here.
        startActivity(browserIntent);
    }

    /**
     * Convenience function for dismissing the virtual keyboard.
     */
    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view == null)
        {
            // No current focus
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void hideNavigationBar()
    {
        Logger.logF();
        View decorView = getWindow().getDecorView();
        // setSystemUiVisibility replaces all flags, so any other system UI flags set earlier are
        // cleared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        else
        {
            // With IMMERSIVE_STICKY, a swipe from the edge shows the bar briefly and it hides
            // again by itself, leaving these flags in place.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    public void showNavigationBar()
    {
        Logger.logF();
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every flag, including any set
            // elsewhere.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        else
        {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Get a Resource as an URI
     *
     * @param drawableId resource to be converted to URI
     * @return URI for the resource.
     */
    public Uri getUriForDrawable(int drawableId)
    {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                getResources().getResourcePackageName(drawableId) + '/' +
                getResources().getResourceTypeName(drawableId) + '/' +
                getResources().getResourceEntryName(drawableId));
    }

}
