package fi.solnotec.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.solnotec.app.ui.NetworkStatusAlertActivity;
import fi.solnotec.content.ImageContentManager;
import fi.solnotec.log.Logger;
import fi.solnotec.net.ConnectionStatusMonitor;

import java.io.File;
import java.util.Vector;

/**
 * Solnotec base application class.
 */
public class SolnotecBaseApplication extends Application
        implements Application.ActivityLifecycleCallbacks, ConnectionStatusMonitor.ConnectionStatusListener {

    /**
     * Intent actions sent through LocalBroadcastManager, so receivers must register with it, not
     * with the Context.
     */
    public static final String NETWORK_UP = "fi.solnotec.app.ui.NETWORK_UP";
    public static final String NETWORK_DOWN = "fi.solnotec.app.ui.NETWORK_DOWN";

    protected static final String TAG = "SolnotecBaseApplication";

    /**
     * Static so getImageContentManager can be called without an instance. It is null until
     * onCreate has run.
     */
    protected static ImageContentManager mImageContentManager = null;

    protected Boolean mIsReleaseSigned;
    protected boolean mIsMonitoringConnectionStatus = false;
    /**
     * Starts true, so the first failure is treated as a change and broadcast.
     */
    protected boolean mIsNetworkConnected = true;
    protected boolean mHasActivityBeenResumed = false;

    private static final String EXPANSION_FILE_PATH = "/Android/obb/";

    @Override
    /**
     * Initialize the application.
     */
    public void onCreate() {
        super.onCreate();

        // Requires an app_name string in this package. Otherwise the identifier is 0 and getString
        // throws, aborting startup.
        String appName = getResources().getString(getResources().getIdentifier("app_name", "string", getPackageName()));
        Logger.logI(TAG, "*** Starting application " + appName + " ***");
        Logger.logI(TAG, "Is debuggable: " + isDebuggable());
        Logger.logI(TAG, "Is being debugged: " + isBeingDebugged());
        Logger.logI(TAG, "Is release signed: " + isReleaseSigned());

        // Register lifecycle callbacks
        registerActivityLifecycleCallbacks(this);

        // Initialize network monitoring
        if (hasPermission(Manifest.permission.INTERNET)) {
            Logger.logV(TAG, "INTERNET permission granted.");
            if (hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
                Logger.logV(TAG, "ACCESS_NETWORK_STATE permission granted.");
                ConnectionStatusMonitor.setConnectivityManager((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
                ConnectionStatusMonitor.setContext(getApplicationContext());
                ConnectionStatusMonitor.addConnectionStatusListener(this);
                mIsMonitoringConnectionStatus = true;
                Logger.logD(TAG, "Started monitoring connection status.");
                // Checks right after registering, so the current state is reported through the
                // listener callbacks.
                ConnectionStatusMonitor.checkConnectionStatus();
            } else {
                Logger.logW(TAG, "ACCESS_NETWORK_STATE permission NOT granted." +
                        " Cannot monitor network connection status!");
            }
        }

        // Initialize image content download and caching
        mImageContentManager = new ImageContentManager(getApplicationContext(), getResources().getString(R.string.image_content_manager_path_prefix));
    }

    @Override
    /**
     * React to a successful connection.
     */
    public void onNetworkConnectionSuccess() {
        Logger.logF();

        // Broadcasts only on a down-to-up transition. Because the flag starts true, an initial
        // success sends nothing.
        if (!mIsNetworkConnected) {
            mIsNetworkConnected = true;
            localBroadcastNetworkStatus();
        }
    }

    @Override
    /**
     * React to a connection failure.
     */
    public void onNetworkConnectionFailure() {
        Logger.logF();

        // Broadcasts only on an up-to-down transition, so repeated failure reports send a single
        // NETWORK_DOWN.
        if (mIsNetworkConnected) {
            mIsNetworkConnected = false;
            localBroadcastNetworkStatus();
        }

        // Outside the state-change check above, so every failure report shows the alert again,
        // even while already down. Before the first resume, onActivityResumed shows the alert
        // instead.
        if (mHasActivityBeenResumed) {
            showNetworkStatusAlert();
        }
    }

    /**
     * Get the image content manager.
     *
     * @return Image content manager
     */
    public static ImageContentManager getImageContentManager() {
        Logger.logF();

        return mImageContentManager;
    }

    /**
     * Broadcast network status to the activities.
     */
    public void localBroadcastNetworkStatus() {
        Logger.logF();
        if (mIsNetworkConnected) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NETWORK_UP));
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NETWORK_DOWN));
        }
    }

    /**
     * Show an in-app detailed notification that the network connection is down.
     */
    public void showNetworkStatusAlert() {
        // The same resource flag gates both showing and hiding, so disabling it suppresses both.
        if (getResources().getBoolean(R.bool.show_network_status_alerts)) {
            Logger.logF();

            Intent intent = new Intent(this, NetworkStatusAlertActivity.class);
            intent.setAction(NetworkStatusAlertActivity.SHOW_NETWORK_STATUS_ALERT);
            // Required because this starts an activity from the Application context rather than an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Clears activities above an existing alert instance, so repeated alerts reuse it
            // instead of stacking.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.logE(TAG, "Failed to notify user of network down event", e);
            }
        }
    }

    /**
     * Remove the in-app network status notification.
     */
    public void hideNetworkStatusAlert() {
        if (getResources().getBoolean(R.bool.show_network_status_alerts)) {
            Logger.logF();

            Intent intent = new Intent(this, NetworkStatusAlertActivity.class);
            intent.setAction(NetworkStatusAlertActivity.HIDE_NETWORK_STATUS_ALERT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.logE(TAG, "Failed to cancel notification of network down event", e);
            }
        }
    }

    /**
     * Return whether network connection status is being monitored.
     *
     * @return Whether network connection status is being monitored
     */
    public boolean isMonitoringConnectionStatus() {
        Logger.logF();

        return mIsMonitoringConnectionStatus;
    }

    /**
     * Set the network connection status monitor status. Registers/deregisters the monitor with the
     * connection status monitor
     *
     * @param isMonitoringConnectionStatus Flag for whether the network connection status should be monitored
     */
    public void setMonitoringConnectionStatus(boolean isMonitoringConnectionStatus) {
        Logger.logF();

        // Does nothing when the state is unchanged, so the listener is never added twice.
        if (isMonitoringConnectionStatus != mIsMonitoringConnectionStatus) {
            if (mIsMonitoringConnectionStatus) {
                ConnectionStatusMonitor.removeConnectionStatusListener(this);
            } else {
                ConnectionStatusMonitor.addConnectionStatusListener(this);
                ConnectionStatusMonitor.checkConnectionStatus();
            }
            mIsMonitoringConnectionStatus = isMonitoringConnectionStatus;
        }
    }

    /**
     * Return whether the application is debuggable.
     *
     * @return Flag for whether the application is debuggable
     */
    public boolean isDebuggable() {
        Logger.logF();

        // Tests the FLAG_DEBUGGABLE bit, which is set when the manifest marks the app debuggable.
        return (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Return whether the application is being debugged.
     *
     * @return Flag for whether the application is being debugged
     */
    public boolean isBeingDebugged() {
        Logger.logF();

        return Debug.isDebuggerConnected();
    }

    /**
     * Return whether the application is signed with the release signature.
     *
     * @return Flag for whether the application is signed with a release signature
     */
    public boolean isReleaseSigned() {
        Logger.logF();

        // Computed once and cached. It is set to false before the lookup, so any failure leaves
        // false cached and is not retried.
        if (mIsReleaseSigned == null) {
            mIsReleaseSigned = false;
            try {
                Signature[] signatures = getApplicationContext()
                        .getPackageManager()
                        .getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES).signatures;

                int releaseSignatureHash = getApplicationContext()
                        .getResources()
                        .getInteger(
                                getResources().getIdentifier(
                                        "release_signature_hash",
                                        "integer",
                                        getApplicationContext().getPackageName()));
                Logger.logV(TAG, "Hash for APK release key: " + releaseSignatureHash);
                for (int i = 0; i < signatures.length; i++) {
                    // Compared against the configured integer, so the resource must hold the
                    // hashCode of the release Signature.
                    int apkSigningKeyHash = signatures[i].hashCode();
                    Logger.logV(TAG, "APK signing key has hash code: " + apkSigningKeyHash);
                    if (apkSigningKeyHash == releaseSignatureHash) {
                        Logger.logV(TAG, "APK signed with release key");
                        mIsReleaseSigned = true;
                        break;
                    }
                }
            } catch (Resources.NotFoundException e) {
                Logger.logW(TAG,
                        "Hash for APK release key not configured!");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return mIsReleaseSigned;
    }

    /**
     * Return whether the application has been granted the specified permission.
     *
     * @param permission Permission
     * @return Flag for whether the specified permission has been granted
     */
    public boolean hasPermission(String permission) {
        Logger.logF();
        return (getApplicationContext().getPackageManager().checkPermission(permission, getApplicationContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Return the paths of the existing APK expansion files for the given versions.
     *
     * @param mainVersion Version of the main expansion file
     * @param patchVersion Version of the patch expansion file
     * @return Paths of the expansion files found
     */
    public String[] getAPKExpansionFiles(final int mainVersion, final int patchVersion) {
        Vector<String> ret = new Vector<String>();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Build the full path to the app's expansion files
            File root = Environment.getExternalStorageDirectory();
            // For example, root "/storage/emulated/0" and package "com.example.app" give
            // "/storage/emulated/0/Android/obb/com.example.app".
            File expPath = new File(root.toString() + EXPANSION_FILE_PATH + getPackageName());

            // Check that expansion file path exists
            if (expPath.exists()) {
                // A version of 0 or less skips that file.
                if (mainVersion > 0) {
                    // Name pattern main.<version>.<package>.obb, e.g. version 3 gives
                    // "main.3.com.example.app.obb".
                    String strMainPath = expPath + File.separator +
                            "main." +
                            mainVersion +
                            "." +
                            getPackageName() +
                            ".obb";
                    File main = new File(strMainPath);
                    if (main.isFile()) {
                        ret.add(strMainPath);
                    }
                }
                if (patchVersion > 0) {
                    String strPatchPath = expPath + File.separator +
                            "patch." +
                            patchVersion +
                            "." +
                            getPackageName() +
                            ".obb";
                    File patch = new File(strPatchPath);
                    if (patch.isFile()) {
                        ret.add(strPatchPath);
                    }
                }
            }
        }
        // Never null: empty when storage is not mounted or no file exists. When both are present,
        // main precedes patch.
        String[] retArray = new String[ret.size()];
        ret.toArray(retArray);
        return retArray;
    }

    /**
     * Generates a URI for a drawable resource identified by its ID.
     *
     * @param drawableId ID of the drawable
     * @return URI for drawable
     */
    public Uri getUriForDrawable(int drawableId) {
        return Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + getResources().getResourcePackageName(drawableId)
                        + "/"
                        + getResources().getResourceTypeName(drawableId)
                        + "/"
                        + getResources().getResourceEntryName(drawableId));
    }

    @Override
    /**
     * React to the application being launched.
     */
    public void onActivityResumed(Activity activity) {
        Logger.logF();

        // Removes this callback after the first resume, so this method runs only once per process
        // and mHasActivityBeenResumed never resets. A network failure reported before any activity
        // was visible is shown here instead.
        unregisterActivityLifecycleCallbacks(this);
        mHasActivityBeenResumed = true;
        if (!mIsNetworkConnected) {
            showNetworkStatusAlert();
        }
    }

    // The following lifecycle callbacks are only to satisfy the Application.ActivityLifecycleCallbacks interface.
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
