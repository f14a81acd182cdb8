package fi.solnotec.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fi.solnotec.log.Logger;

import java.util.Vector;

/**
 * Follows the network connection through the ConnectivityManager and tells the listeners when it
 * comes and goes.
 */
public class ConnectionStatusMonitor {

    private static final String TAG = "ConnectionStatusMonitor";

    /**
     * Callbacks for the connection status.
     */
    public interface ConnectionStatusListener {
        void onNetworkConnectionSuccess();
        void onNetworkConnectionFailure();
    }

    private static ConnectivityManager sConnectivityManager = null;
    private static final Vector<ConnectionStatusListener> sListeners = new Vector<ConnectionStatusListener>();
    private static final Object sLock = new Object();

    private static final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectionStatus();
        }
    };

    public static void setConnectivityManager(ConnectivityManager connectivityManager) {
        sConnectivityManager = connectivityManager;
    }

    /**
     * Listens to the connectivity changes that Android broadcasts through this context.
     */
    @SuppressWarnings("deprecation")
    public static void setContext(Context context) {
        context.registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void addConnectionStatusListener(ConnectionStatusListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeConnectionStatusListener(ConnectionStatusListener listener) {
        sListeners.remove(listener);
    }

    /**
     * Asks the ConnectivityManager for the connection and reports it to every listener. Without a
     * ConnectivityManager the connection is taken to be there.
     *
     * @return true when connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean checkConnectionStatus() {
        boolean connected = isConnected();
        Logger.logD(TAG, "checkConnectionStatus: " + connected);
        for (ConnectionStatusListener listener : new Vector<ConnectionStatusListener>(sListeners)) {
            if (connected) {
                listener.onNetworkConnectionSuccess();
            } else {
                listener.onNetworkConnectionFailure();
            }
        }
        if (connected) {
            synchronized (sLock) {
                sLock.notifyAll();
            }
        }
        return connected;
    }

    /**
     * Waits for the connection, at most count times timeoutMs milliseconds.
     *
     * @return true when connected.
     */
    public static boolean waitConnection(int timeoutMs, int count) {
        synchronized (sLock) {
            try {
                for (int i = 0; i < count && !isConnected(); i++) {
                    sLock.wait(timeoutMs);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return isConnected();
    }

    @SuppressWarnings("deprecation")
    private static boolean isConnected() {
        if (sConnectivityManager == null) {
            return true;
        }
        NetworkInfo info = sConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
