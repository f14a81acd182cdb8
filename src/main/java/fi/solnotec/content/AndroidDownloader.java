package fi.solnotec.content;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class for managing file downloads.
 */
public class AndroidDownloader extends BroadcastReceiver
{
    /**
     * Context instance.
     */
    private Context mContext;

    /**
     * DownloadManager instance.
     */
    private DownloadManager mDownloadManager;

    /**
     * A timer for querying download progress.
     */
    private Timer mDownloadProgressTimer;

    /**
     * Flag indicating if download progress updates are paused.
     */
    private boolean mPaused = false;

    /**
     * A map of all ongoing downloads as AndroidDownloadTask objects.
     * Keys are the source URIs of each download (AndroidDownloadTask.sourceUri).
     */
    private Map<String, AndroidDownloadTask> mDownloadTasks =
            new HashMap<String, AndroidDownloadTask>();

    /**
     * The download complete reciever to allow unregistering it.
     * It is registered when the first download is started and
     * unregistered when the last one is finished.
     */
    public BroadcastReceiver mDCReceiver;

    private static final String TAG = "FileDownloader";

    /**
     * Each value selects how AndroidDownloadTask treats destinationDirType and destinationUri.
     * EXTERNAL_PATH tasks leave destinationDirType as "" and take destinationUri as a full path.
     */
    public static enum DownloadDestinationType
    {
        EXTERNAL_FILES, // external app files dir; /Android/data/...
        EXTERNAL_PUBLIC, // public external directory
        EXTERNAL_PATH // arbitrary external directory
    }

    /**
     * Create a new download task to a public external directory.
     */
    public AndroidDownloadTask createDownloadTaskToExternalPublic(
            String source,  // source uri
            String destDirType, // destination directory type (e.g. Enviroment.DIRECTORY_DOWNLOADS)
            String destPath) // destination relative path "subdir/sub_sub_dir/file.ext"
    {
        // The task only gets the context and destination type at construction. It is not tracked
        // until it is passed to startDownload() or isDownloading().
        AndroidDownloadTask task =
                new AndroidDownloadTask(mContext, DownloadDestinationType.EXTERNAL_PUBLIC);
        task.sourceUri = source;
        task.destinationDirType = destDirType;
        task.destinationUri = destPath;
        return task;
    }

    /**
     * Create a new download task to the external app files directory.
     */
    public AndroidDownloadTask createDownloadTaskToExternalFiles(
            String source,  // source uri
            String destDirType, // destination directory type (e.g. Enviroment.DIRECTORY_DOWNLOADS)
            String destPath) // destination relative path "subdir/sub_sub_dir/file.ext"
    {
        AndroidDownloadTask task =
                new AndroidDownloadTask(mContext, DownloadDestinationType.EXTERNAL_FILES);
        task.sourceUri = source;
        task.destinationDirType = destDirType;
        task.destinationUri = destPath;
        return task;
    }

    /**
     * Create a new download task to an arbitrary external path.
     */
    public AndroidDownloadTask createDownloadTaskToExternalPath(
            String source,  // source uri
            String destPath) // destination full path "/storage/dir/subdir/filename.ext"
    {
        AndroidDownloadTask task =
                new AndroidDownloadTask(mContext, DownloadDestinationType.EXTERNAL_PATH);
        task.sourceUri = source;
        task.destinationDirType = ""; // not used
        task.destinationUri = destPath;
        return task;
    }

    /**
     * Nothing is registered here. The receiver and the timer start only once a download with a
     * listener has a download reference.
     */
    public AndroidDownloader(Context context)
    {
        init(context);
    }

    public void init(Context context)
    {
        mContext = context;
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * This stops only the progress timer. The completion receiver stays registered while downloads
     * with listeners remain, so completions are still handled while paused.
     */
    public void onPause()
    {
        mPaused = true;
        updateDownloadProgressReceiver();
    }

    public void onResume()
    {
        mPaused = false;
        updateDownloadProgressReceiver();
    }

    /**
     * This runs for completions this instance registered for. Completions with no download id (-1)
     * or with no matching task are ignored.
     */
    @Override
    public synchronized void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (!action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            return;
        }

        // Get download refID from extra.
        long refId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        Logger.logD(TAG, "Download Complete, refId = " + refId);
        if (refId == -1) {
            return;
        }

        synchronized (mDownloadTasks) {
            // Find the task of the finished download.
            for (AndroidDownloadTask task : mDownloadTasks.values()) {
                if (task.downloadRef == refId) {
                    task.finishDownload();
                    // The break is needed. Removing from the map and then continuing to iterate
                    // its values would throw ConcurrentModificationException.
                    mDownloadTasks.remove(task.sourceUri);
                    break;
                }
            }
        } // synchronized (mDownloadTasks)

        updateDownloadProgressReceiver();
    }

    /**
     * Return the current number of ongoing downloads that have at least one listener.
     *
     * @return number of ongoing downloads with listeners
     */
    private synchronized int getOngoingDownloadsWithListenersCount()
    {
        // Tasks whose downloadRef is still -1 are not counted. Until a task has a download
        // reference, it does not keep the receiver or the timer alive.
        int counter = 0;
        synchronized (mDownloadTasks) {
            for (AndroidDownloadTask task : mDownloadTasks.values()) {
                if (task.listenerCount() > 0 && task.downloadRef != -1) {
                    counter++;
                }
            }
        } // synchronized (mDownloadTasks)

        return counter;
    }

    /**
     * Update the enabled state of download complete broadcast receiver.
     */
    private synchronized void updateDownloadProgressReceiver()
    {
        // The receiver depends only on the count, but the timer also depends on mPaused. A paused
        // downloader therefore keeps listening for completions.
        int ongoingDownloadCount = getOngoingDownloadsWithListenersCount();

        // Set the download complete broadcast receiver to be enabled if needed.
        if (ongoingDownloadCount > 0) {
            registerDownloadCompleteReceiver();
        } else {
            unregisterDownloadCompleteReceiver();
        }

        if (ongoingDownloadCount > 0 && !mPaused) {
            // There are ongoing downloads with listeners,
            // we should check their progress at intervals if not already started.
            startDownloadProgressTimer();
        } else {
            // No more ongoing downloads, cancel the download progress timer.
            stopDownloadProgressTimer();
        }
    }

    private void registerDownloadCompleteReceiver()
    {
        // Each instance registers itself once. Repeated calls do nothing while this instance is
        // registered.
        if (mDCReceiver == null) {
            Logger.logD(TAG, "Registering DownloadCompleteReceiver");
            IntentFilter downloadCompleteFilter =
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            mContext.registerReceiver(this, downloadCompleteFilter);
            mDCReceiver = this;
        }
    }

    private void unregisterDownloadCompleteReceiver()
    {
        if (mDCReceiver != null) {
            Logger.logD(TAG, "Unregistering DownloadCompleteReceiver");
            mContext.unregisterReceiver(mDCReceiver);
            mDCReceiver = null;
        }
    }

    /**
     * The null check keeps this idempotent, so repeated updates never stack timers.
     */
    private synchronized void startDownloadProgressTimer()
    {
        if (mDownloadProgressTimer == null) {
            // Update the download progress by running every active download's onDownloadProgress().
            mDownloadProgressTimer = new Timer();
            // The first tick comes after 1000 ms and then every 1000 ms. Ticks run on the Timer's
            // own thread, so listeners get progress callbacks off the calling thread.
            mDownloadProgressTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The timer thread does not hold this object's monitor. The map lock is what
                    // guards iteration against concurrent add and remove.
                    synchronized (mDownloadTasks) {
                        for (AndroidDownloadTask task : mDownloadTasks.values()) {
                            task.onDownloadProgress();
                        }
                    } // synchronized (mDownloadTasks)
                }
            }, 1000, // delay (ms)
               1000); // repeat (ms)
        }
    }

    private void stopDownloadProgressTimer()
    {
        if (mDownloadProgressTimer != null) {
            // A cancelled Timer cannot be scheduled again. Clearing the field makes the next start
            // create a fresh one.
            mDownloadProgressTimer.cancel();
            mDownloadProgressTimer.purge();
            mDownloadProgressTimer = null;
        }
    }

    /**
     * Check if the given path is used for an ongoing download.
     *
     * @param destPath Path to check.
     * @return True if the destination path is in use.
     */
    public synchronized boolean isDownloadingToDestination(String destPath)
    {
        // This is a throwaway task used only for the destination lookup. It is never added to
        // mDownloadTasks.
        AndroidDownloadTask destCheckTask =
                new AndroidDownloadTask(mContext, DownloadDestinationType.EXTERNAL_PATH);
        destCheckTask.sourceUri = ""; // must have this in AndroidDownloadTask
        destCheckTask.destinationDirType = ""; // not used
        destCheckTask.destinationUri = destPath;

        return destCheckTask.findActiveDownloadToDestination();
    }

    /**
     * Check if the source URI of the given task is used for an ongoing download.
     *
     * If the download is ongoing, the listener is added to it.
     * 
     * @param task Download task to check.
     * @param listener An optional listener for download progress events
     * @return Download status code.
     */
    public synchronized int isDownloading(
            AndroidDownloadTask task,
            AndroidDownloadTask.DownloadProgressListener listener)
    {
        // Returns DOWNLOADER_ERROR_BADURI for a null task, the same code startDownload() uses.
        if (task == null) {
            return AndroidDownloadTask.DOWNLOADER_ERROR_BADURI;
        }

        synchronized (mDownloadTasks) {
            // Check to see if currently downloading or if already downloaded.
            if (mDownloadTasks.containsKey(task.sourceUri)) {
                // Add listener.
                mDownloadTasks.get(task.sourceUri).addListener(listener);
                return AndroidDownloadTask.DOWNLOAD_ONGOING;
            } else if (task.downloadRef == -1 && task.findActiveDownload()) {
                // Download ongoing, create download listener for it.
                task.addListener(listener);
                // A download found active but not yet tracked is adopted, so it now keeps the
                // receiver and timer alive.
                mDownloadTasks.put(task.sourceUri, task);
                updateDownloadProgressReceiver();
                return AndroidDownloadTask.DOWNLOAD_ONGOING;
            } else {
                // Check if file exists on disk
                File outfile = task.getDestinationFile();
                if (outfile.isFile()) {
                    task.finishDownload();
                    mDownloadTasks.remove(task.sourceUri);
                    updateDownloadProgressReceiver();
                    return AndroidDownloadTask.DOWNLOAD_COMPLETE;
                }
                // Returns DOWNLOAD_NOT_FOUND when the download is neither tracked, active nor on
                // disk. In that case the task is not added to the map.
                return AndroidDownloadTask.DOWNLOAD_NOT_FOUND;
            }
        } // synchronized (mDownloadTasks)
    }

    /**
     * Start a download.
     *
     * @param task Download task to start.
     * @param listener An optional listener for download progress events
     * @return Download status code.
     */
    public synchronized int startDownload(AndroidDownloadTask task,
                                         AndroidDownloadTask.DownloadProgressListener listener)
    {
        if (task == null) {
            return AndroidDownloadTask.DOWNLOADER_ERROR_BADURI;
        }

        synchronized (mDownloadTasks) {
            // Only one task is kept per source URI. A later call with the same URI only adds its
            // listener to the first task.
            if (!mDownloadTasks.containsKey(task.sourceUri)) {

                // Create download listener
                task.addListener(listener);
                // The task is put in the map before the checks below, so the receiver update sees
                // it. The finished-file branch takes it out again.
                mDownloadTasks.put(task.sourceUri, task);

                if (task.downloadRef == -1 && task.findActiveDownload()) {
                    // Download already ongoing.
                    updateDownloadProgressReceiver();
                    return AndroidDownloadTask.DOWNLOAD_ONGOING;
                } else {
                    // Check if file exists
                    File outfile = task.getDestinationFile();
                    if (!outfile.isFile()) {
                        // The receiver update comes after the download is started, so the task is
                        // counted in its started state.
                        task.startDownload();
                        updateDownloadProgressReceiver();
                        return AndroidDownloadTask.DOWNLOAD_START;
                    } else {
                        task.finishDownload();
                        mDownloadTasks.remove(task.sourceUri);
                        updateDownloadProgressReceiver();
                        return AndroidDownloadTask.DOWNLOAD_COMPLETE;
                    }
                }
            } else {
                // Download ongoing, already added.
                mDownloadTasks.get(task.sourceUri).addListener(listener);
                return AndroidDownloadTask.DOWNLOAD_ONGOING;
            }
        } // synchronized (mDownloadTasks)
    }

    /**
     * Cancel an ongoing download. More specifically, remove an optional listener.
     * The download truly cancelled when there are no more listeners.
     *
     * @param sourceUri URI of download to cancel.
     * @param listener A listener to remove from the download.
     * @return True if the download was truly cancelled.
     */
    public synchronized boolean cancelDownload(String sourceUri,
            AndroidDownloadTask.DownloadProgressListener listener)
    {
        boolean removed = false;
        synchronized (mDownloadTasks) {
            // Unknown URIs are logged and reported as not cancelled, and the receiver state is not
            // updated.
            if (!mDownloadTasks.containsKey(sourceUri)) {
                Log.w(TAG, "Tried to cancel download for non-existing download. URI = "
                        + sourceUri);

                // Not canceled.
                return false;
            }

            AndroidDownloadTask task = mDownloadTasks.get(sourceUri);
            task.removeListener(listener);

            // Remove download from ongoing downloads if no more listeners.
            if (task.listenerCount() == 0) {
                // A task with no download reference is only dropped from the map, and false is
                // returned.
                if (task.downloadRef != -1) {
                    // Download manager removes partially downloaded zero size files
                    // automatically when the download was cancelled.
                    mDownloadManager.remove(task.downloadRef);

                    if (listener != null) {
                        // The listener was already removed from the task, so this is its last
                        // callback, sent directly with DOWNLOAD_CANCELED.
                        listener.onDownloadProgress(task, AndroidDownloadTask.DOWNLOAD_CANCELED,
                                AndroidDownloadTask.UNKNOWN_BYTES, AndroidDownloadTask.UNKNOWN_BYTES);
                    }

                    removed = true;
                }
                mDownloadTasks.remove(sourceUri);
            }

            // Runs on every path past the lookup, including when listeners remain, so pausing or
            // stopping follows the new count.
            updateDownloadProgressReceiver();
            return removed;
        } // synchronized (mDownloadTasks)
    }
}
