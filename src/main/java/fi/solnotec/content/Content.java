/*
 * Manages one remotely fetched, locally cached resource for a set of listener objects, and leaves
 * to subclasses, through abstract hooks, how data becomes usable content and how each listener is
 * told. requestLoad either starts a cache loader task or a download task on the shared thread pool
 * executor, and createConnection builds the HTTP connection for the current download URI.
 * onContentLoadingFinished and onContentDownloadingFinished turn a finished task's outcome into
 * listener notifications, retries or a fallback to the cache file. Listeners sit in two lists, one
 * for download-only interest and one for realized content, and releasing the last one cancels the
 * download and calls unrealize. The task references, listener lists and cache file are guarded by
 * the instance monitor, which the delayed retry also locks.
 */
package fi.solnotec.content;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public abstract class Content {
  private static final String TAG = "Content";

  /**
   * Delay before a timed-out or refused connection is retried; the retry log also shows it in
   * seconds.
   */
  private static final int CONNECT_RETRY_TIMEOUT_MS = 3000;
  
  /**
   * When true, an existing cache file is loaded before any download is tried, and most download
   * errors are reported instead of falling back to the cache.
   */
  protected boolean mPriorityCached = true;
  protected ContentManager mContentManager = null;
  /**
   * Current download task. After some errors it is kept, so requestDownload ignores further
   * requests until cancelDownload, release, a successful finish or the retry path clears it.
   */
  private ContentDownloader mDownloader = null;
  /**
   * Non-null only while a cache load is under way; cleared in onContentLoadingFinished, in
   * cancelLoad, or when the executor rejects the task.
   */
  private ContentLoader mLoader = null;
  /**
   * -1 means no server has been picked yet; getNextServerAddress increments it before reading, so
   * its first call uses server 0.
   */
  protected int mDownloadServerIndex = -1;
  protected String mUri = null;
  /**
   * Address that createConnection connects to; it starts equal to the constructor URI and
   * setRequestURI does not change it.
   */
  protected String mDownloadUri = null;
  protected java.io.File mCacheFile = null;
  /**
   * Passed to setReadTimeout on each connection.
   */
  protected int mReadTimeoutMs = 5000;
  /**
   * When true, deleteCache leaves the file in place, even after a failed load.
   */
  protected boolean mDenyDeleteCacheFile = false;

  /**
   * Listeners interested only in the downloaded file; they get download-ready, progress, redirect
   * and error notifications.
   */
  protected List<Object> mDownloadListeners = new ArrayList<Object>();
  /**
   * Listeners that want realized content; they get content-ready, progress, redirect and error
   * notifications, but not download-ready.
   */
  protected List<Object> mRealizedListeners = new ArrayList<Object>();
  public enum RequestMethod {
    HEAD,
    GET,
    PUT,
    POST,
    DELETE,
  }

  /**
   * Null lets createConnection pick POST for a non-empty body and GET otherwise, and it stores
   * that choice here.
   */
  protected RequestMethod mRequestMethod = null;
  /**
   * Applied as request properties on every connection; a later put with the same name replaces the
   * earlier value.
   */
  protected HashMap<String, String> mRequestHeaders = new HashMap<String, String>();
  protected String mRequestBody = null;
  protected String mRequestContentType = null;
  
  public Content(ContentManager contentManager, String uri, java.io.File cacheFile) {
    mContentManager = contentManager;
    mUri = uri;
    mDownloadUri = uri;
    mCacheFile = cacheFile;
  }

  public boolean isPriorityCached() {
    return mPriorityCached;
  }

  public void setPriorityCached(boolean priorityCached) {
    mPriorityCached = priorityCached;
  }

  public String getURI() {
    return mUri;
  }

  public int getDownloadServerIndex() {
    return mDownloadServerIndex;
  }

  /**
   * Replaces mUri, which getNextServerAddress and log messages use; mDownloadUri stays as the
   * constructor set it.
   */
  public void setRequestURI(String uri) {
    mUri = uri;
  }

  public void setRequestBody(String body) {
    mRequestBody = body;
  }

  public void setRequestBody(String body, String contentType) {
    mRequestBody = body;
    mRequestContentType = contentType;
  }

  public void setRequestContentType(String contentType) {
    mRequestContentType = contentType;
  }

  public void setRequestMethod(RequestMethod method) {
    mRequestMethod = method;
  }

  public void setRequestHeader(String name, String value) {
    mRequestHeaders.put(name, value);
  }

  public void setDownloadServerIndex(int index) {
    mDownloadServerIndex = index;
  }

  /**
   * Opens a connection to mDownloadUri, applies the method, headers and read timeout, and writes
   * any body. Any failure is logged and gives null, and a connection that was already opened is
   * disconnected first.
   */
  HttpURLConnection createConnection() {
    URL url = null;
    HttpURLConnection conn = null;

    // open a URL connection
    try {
      url = new URL(mDownloadUri);
      conn = (HttpURLConnection)url.openConnection();
    }
    catch (MalformedURLException e) {
      Logger.logE(TAG, Log.getStackTraceString(e));
      return null; // TODO: return something else?
    }
    catch (IOException e) {
      Logger.logE(TAG, Log.getStackTraceString(e));
      return null; // TODO: return something else?
    }

    // Turning a null body into an empty string lets the later length checks run without null
    // tests; the change stays in the field.
    if (mRequestBody == null)
      mRequestBody = "";

    // Example: body "a=1" with no method set gives POST, while a null body gives GET. The choice
    // is stored, so later connections from this object reuse it.
    if (mRequestMethod == null) {
      if (mRequestBody.length() > 0)
        mRequestMethod = RequestMethod.POST;
      else
        mRequestMethod = RequestMethod.GET;
    }

    try {
      conn.setRequestMethod(mRequestMethod.name());
    }
    catch (java.net.ProtocolException e) {
      Logger.logE(TAG, Log.getStackTraceString(e));
      conn.disconnect();
      return null; // TODO : return something else
    }

    for (Map.Entry<String,String> entry : mRequestHeaders.entrySet()) {
      conn.setRequestProperty(entry.getKey(), entry.getValue());
    }

    conn.setReadTimeout(mReadTimeoutMs);

    // write request body
    if (mRequestBody.length() > 0) {
      // setDoOutput and the fixed length must be set before getOutputStream connects.
      conn.setDoOutput(true);
      OutputStream outputStream = null;
      try {
        // Content-Length counts bytes from getBytes, which uses the platform default charset, so
        // it can exceed the number of characters.
        byte[] data = mRequestBody.getBytes();
        conn.setRequestProperty("Content-Length", Integer.toString(data.length));
        // Fixed-length streaming sends the body without buffering it all, and the bytes written
        // must total data.length.
        conn.setFixedLengthStreamingMode(data.length);
        if (mRequestContentType != null)
          conn.setRequestProperty("Content-Type", mRequestContentType);
        outputStream = new BufferedOutputStream(conn.getOutputStream());
        outputStream.write(data);
        outputStream.flush();
      }
      catch (IOException ex) {
        Logger.logE(TAG, Log.getStackTraceString(ex));
        conn.disconnect();
        return null;
      }
      catch (RuntimeException ex) {
        Logger.logE(TAG, Log.getStackTraceString(ex));
        conn.disconnect();
        return null;
      }
      finally {
        // The stream is closed on both the success and failure paths; a failed close is only
        // logged and does not stop the connection being returned.
        if (outputStream != null) {
          try { outputStream.close(); } catch (IOException ex) { Logger.logE(TAG, Log.getStackTraceString(ex)); }
        }
      }
    }

    if (mRequestBody.length() > 0)
      Logger.logD(TAG, "HTTP " + mRequestMethod.name() + " request to " + mDownloadUri + "', Content-Length = " + mRequestBody.length() + ", Content-Type = " + mRequestContentType);
    else
      Logger.logD(TAG, "HTTP " + mRequestMethod.name() + " request to " + mDownloadUri);

    return conn;
  }

  /**
   * True only while a download task is held and its result is still PENDING; a task kept after an
   * error counts as not downloading.
   */
  public synchronized boolean isDownloading() {
    if (mDownloader == null)
      return false;

    return (mDownloader.result == ContentStatus.PENDING);
  }

  public synchronized boolean isLoading() {
    return (mLoader != null);
  }

  public synchronized boolean isCached() {
    if (mCacheFile != null) {
      return mCacheFile.exists();
    }
    return false;
  }

  /**
   * Null is never counted as registered; List.contains matches with equals.
   */
  public synchronized boolean isDownloadRequestedBy(Object listener) {
    if (listener == null)
      return false;

    return mDownloadListeners.contains(listener);
  }

  public synchronized boolean isRealizeRequestedBy(Object listener) {
    if (listener == null)
      return false;

    return mRealizedListeners.contains(listener);
  }

  /**
   * Get the cache file.
   * 
   * @return the cache file, or null if none is defined
   */
  public synchronized java.io.File getCacheFile() {
    return mCacheFile;
  }

  /**
   * Gives a path only when the file exists right now; getCacheFile returns the configured file
   * either way.
   */
  public synchronized String getCachedFilePath() {
    if (mCacheFile != null && mCacheFile.exists())
      return mCacheFile.getAbsolutePath();
    
    return null;
  }
  
  /**
   * Compares the file's modification time with date; a missing or unset cache file gives false.
   */
  public synchronized boolean isCacheTimestampBefore(Date date) {
    if (mCacheFile != null && mCacheFile.exists()) {
      Date lastModified = new Date(mCacheFile.lastModified());
      return lastModified.before(date);
    }
    
    return false;
  }
  
  /**
   * Consulted after a load or download to choose between ready and error notifications.
   */
  public abstract boolean isReady();

  public synchronized String getNextServerAddress() {
    if ((mDownloadServerIndex + 1) >= mContentManager.getServerAddressCount())
      return null;

    mDownloadServerIndex++;
    String result = mContentManager.getServerAddress(mDownloadServerIndex);

    int index = mUri.indexOf("://");
    if (index != -1) {
      // Searching from index + 3 skips the "://" itself, so the first slash found starts the path.
      index = mUri.indexOf("/", index + 3);
      if (index != -1) {
        result += mUri.substring(index);
      }
    }
    else {
      result += mUri;
    }

    return result;
  }

  /**
   * Read by the retry runnable while it holds the monitor.
   */
  protected int getDownloadListenerCount() {
    return mDownloadListeners.size();
  }

  protected int getRealizedListenerCount() {
    return mRealizedListeners.size();
  }

  /**
   * Duplicates are ignored, so a listener appears at most once in the download list.
   */
  protected synchronized void addDownloadListener(Object listener) {
    if(listener == null)
      return;
    // Already added? (optimize)
    if(mDownloadListeners.contains(listener) == true)
      return;
    // Add new listener
    mDownloadListeners.add(listener);
  }

  /**
   * A listener moved here from the download list gets each progress and error notification once,
   * since those go to both lists.
   */
  protected synchronized void addRealizedListener(Object listener) {
	if(listener == null)
      return;
	// Already added? (optimize)
	if(mRealizedListeners.contains(listener) == true)
      return;
	// Remove from the download listeners, if it was added
	if(mDownloadListeners.contains(listener) == true)
      mDownloadListeners.remove(listener);
	// Add new listener
	mRealizedListeners.add(listener);
  }

  /**
   * Removing an absent listener does nothing. When both lists end up empty, the download task is
   * cancelled without interrupting its thread, and unrealize is called.
   */
  protected synchronized void release(Object listener) {
    // Remove the provided listener
	mRealizedListeners.remove(listener);
	mDownloadListeners.remove(listener);

	// Check if no listeners remain
	if( mRealizedListeners.size() == 0 &&
        mDownloadListeners.size() == 0)
    {
      // Cancel the download thread
      if(mDownloader != null)
      {
        mDownloader.cancel(false /*mayInterruptIfRunning*/);
        mDownloader = null;
      }

      // Unload / uninitialize content
      unrealize();
    }
  }

  /**
   * Returns null after logging when no cache file is set or it does not exist; read errors
   * propagate as IOException.
   */
  protected synchronized byte[] loadCache() throws java.io.FileNotFoundException, java.io.IOException {
    if (mCacheFile == null) {
      Logger.logE(TAG, "Could not load cache file! Cache file location not defined");
      return null;
    }

    if (mCacheFile.exists() == false) {
      Logger.logE(TAG, "Could not load cache file! Path = " + mCacheFile.getAbsolutePath());
      return null;
    }

    // Read all bytes
    return fi.solnotec.util.FileUtils.loadFile(mCacheFile);
  }

  /**
   * With no cache file set, nothing is saved. A false return from saveFile only logs, and an
   * IOException deletes the file so a partly written cache is not later read as valid.
   */
  protected synchronized void saveCache(byte[] bytes) {
    if (mCacheFile == null)
      return;

    // Write to file
    try {
      if(fi.solnotec.util.FileUtils.saveFile(mCacheFile, bytes, true) == false)
        Logger.logW(TAG, "Could not save to cache file: " + mCacheFile.getAbsolutePath());
    }
    catch(IOException e) {
      Logger.logE(TAG, Log.getStackTraceString(e));
      mCacheFile.delete();
    }
  }

  /**
   * Does nothing when mUri is null or deletion is denied; a failed delete is only logged.
   */
  public synchronized void deleteCache() {
    if (mUri == null) {
      return;
    }

    if (mDenyDeleteCacheFile) {
      return;
    }

    if (mCacheFile == null) {
      Logger.logV(TAG, "Delete called, but cache file is unspecified. Uri = " + mUri.toString());
      return;
    }

    if (mCacheFile.exists()) {
      // Delete file from cache
      if (mCacheFile.delete())
        Logger.logV(TAG, "Deleted cached file. Uri = " + mUri.toString() + ", path = " + mCacheFile.getAbsolutePath());
          else
        Logger.logW(TAG, "Could not delete cached file. Uri = " + mUri.toString() + ", path = " + mCacheFile.getAbsolutePath());
    }
    else {
      Logger.logV(TAG, "Delete called, but file does not exist. Uri = " + mUri.toString() + ", path = " + mCacheFile.getAbsolutePath());
    }
  }

  /**
   * Example: with cache priority, no pending download and an existing file, the content loads from
   * the cache. If the file is missing or a download is pending, requestDownload is called, and it
   * ignores the request while a task is held.
   */
  protected synchronized void requestLoad() {
    // Change order here from default order, if you wish to first ask for the
    // file from server, and only if that fails, load from cache.
    if ((isPriorityCached() == true) && (isDownloading() == false) && (isCached() == true)) {
      // Start loading the file from the cache
      requestLoadFromCache();
    }
    else {
      // Start downloading content
      requestDownload();
    }
  }

  /**
   * At most one loader runs at a time. The request is dropped with a warning while a download is
   * pending or no cache file exists.
   */
  protected synchronized void requestLoadFromCache() {
    if (isDownloading() || !isCached()) {
      Logger.logW(TAG, "Failed to load cached: " + mUri);
      return;
    }
    if (mLoader != null) {
      return;
    }
    mLoader = new ContentLoader(this);
    try {
      mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } catch (RejectedExecutionException e) {
      Logger.logW(TAG, "Failed to add loader (too many threads): " + mUri);
      // Clearing the reference after rejection lets a later request try again; otherwise isLoading
      // would stay true with no task running.
      mLoader = null;
    }
  }

  /**
   * A new task starts only when none is held. Any held task, whatever its result, turns the
   * request into a no-op, so a result such as HTTP_NOT_FOUND stops further attempts until the
   * reference is cleared.
   */
  protected synchronized void requestDownload() {
    if (mDownloader != null) {
      // Check the previous download result
      switch (mDownloader.result) {
      case OK:
        // TODO: only if !Realized
        return;

      case PENDING:
        // Already downloading. Let the download finish and see what happens.
        return;

      case HTTP_NOT_FOUND:
      case CONNECTION_REFUSED:
      case UNAUTHORIZED:
      case INTERNAL_ERROR:
      case UNDEFINED_URI:
      case INVALID_URI:
      case INVALID_RESPONSE_CONTENT:
      case INVALID_RESPONSE_FORMAT:
        Logger.logW(TAG, "Ignoring download request. Previous request returned: " + mDownloader.result.description + ", URI = " + mUri.toString());
        return;

      case SOCKET_TIMEOUT:
      case CONNECTION_TIMEOUT:
      case REMOTE_HOST_ERROR:
        // Log only. The download will be retried by another thread, no need to
        // worry about it here.
        Logger.logW(TAG, "Ignoring download request. Retry timeout is active. URI = " + mUri.toString());
        return;

      case HTTP_ERROR:
        Logger.logW(TAG, "Ignoring download request. " + mDownloader.getErrorMessage());
        return;

      default:
        return;
      }
    }

    if (mDownloader == null) {
      mDownloader = new ContentDownloader(this);
      try {
        mDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } catch (RejectedExecutionException e) {
        Logger.logW(TAG, "Failed to add downloader (too many threads): " + mUri);
        // Clearing the reference on rejection keeps later download requests from being blocked by
        // a task that never ran.
        mDownloader = null;
      }
    }
  }

  /**
   * Dropping the reference lets the next requestDownload start afresh, even after an error result.
   */
  protected synchronized void cancelDownload() {
    if (mDownloader != null) {
      mDownloader.cancel(false /*mayInterruptIfRunning*/);
      mDownloader = null;
    }		
  }

  protected synchronized void cancelLoad() {
    if (mLoader != null) {
      mLoader.cancel(false /*mayInterruptIfRunning*/);
      mLoader = null;
    }
  }
  
  protected abstract boolean realize(byte[] data);
  protected abstract boolean realize(java.io.File file) throws IOException;
  protected abstract void unrealize();

  protected void onContentDownloadProgress(int bytesDownloaded, int bytesTotal) {
    notifyOnContentDownloadProgress(bytesDownloaded, bytesTotal);
  }

  protected void onContentDownloadRedirected(String uri) {
    notifyOnContentDownloadRedirected(uri);
  }

  /**
   * mLoader is cleared first so that listeners notified below can start another load; isReady then
   * decides between ready and error notification.
   */
  protected synchronized void onContentLoadingFinished() {
    mLoader = null;

    if (isReady() == true) {
      notifyOnContentReady();
    }
    else /* loading failed */ {
      // Don't keep any broken files in the cache
      if (isDownloading() == false) {
        deleteCache();
      }

      notifyOnContentRetrievalError();
    }
  }

  /**
   * Dispatches on the finished task's result. A null reference means the task was cancelled or
   * cleared already, so its late report is dropped.
   */
  protected synchronized void onContentDownloadingFinished() {
    if(mDownloader == null)
      return;

    switch(mDownloader.result) {
    case OK:
      {
        // Cleared before notifying, so isDownloading is false and listeners may request again.
        mDownloader = null;

        if (isCached() == true) {
          // File stored to cache
          notifyOnContentDownloadReady();
        }

        if (isReady() == true) {
          notifyOnContentReady();
        }
      }
      break;

    // These results keep mDownloader, so later requestDownload calls log and return instead of
    // repeating a request that failed in this way.
    case HTTP_NOT_FOUND:
    case UNAUTHORIZED:
    case INTERNAL_ERROR:
    case UNDEFINED_URI:
    case INVALID_URI:
    case INVALID_RESPONSE_CONTENT:
    case INVALID_RESPONSE_FORMAT:
    case HTTP_ERROR:
      {
        if (isPriorityCached() == true) {
          // Cached file had higher priority. Report the error.
          notifyOnContentRetrievalError();
        }
        else {
          // Cached file had lower priority. Try to use
          // it, as download failed anyway.
          if (useCachedContentForDownloadingFinishedError() == false) {
            notifyOnContentRetrievalError();
          }
        }
      }
      break;

    case SOCKET_TIMEOUT:
    case CONNECTION_TIMEOUT:
    case REMOTE_HOST_ERROR:
    case CONNECTION_REFUSED:
      {
        // Keep the result, the downloader may be cleared below
        ContentStatus result = mDownloader.result;
        // Without cache priority, the task is dropped and any existing cache file is used. Only
        // when no file exists does the retry below run, and timedOut is then null.
        if (!isPriorityCached()) {
          mDownloader = null;
          // Use cached content, even if download failed.
          if (useCachedContentForDownloadingFinishedError()) {
            return;
          }
        }

        // Delete the current downloader object, so the next download request
        // won't interfere, and then try to connect again using a new thread.
        final ContentDownloader timedOut = mDownloader;
        // Example: 3000 / 1000.0f gives 3.0 for the log message.
        float callDelay = CONNECT_RETRY_TIMEOUT_MS / 1000.0f;
        Logger.logW(TAG, result.description + ". Retrying in " + callDelay + " sec");
        // The runnable runs on the main thread after the delay, outside this lock, so it takes the
        // same monitor itself before checking state.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            synchronized(Content.this) {
              // No retry once every listener has released the content, or once another download
              // has taken the timed out one's place.
              if (mDownloader != timedOut || (getDownloadListenerCount() + getRealizedListenerCount()) == 0)
                return;
              Logger.logW(TAG, "Retrying download request. URI = " + mUri.toString());
              // The timed-out task is cleared first because requestDownload ignores any held task,
              // including one whose result is a timeout.
              mDownloader = null;
              requestDownload();
            }
          }
        }, CONNECT_RETRY_TIMEOUT_MS);
      }
      break;

    // Only the reference is cleared; no listener is notified.
    case CANCELLED:
      mDownloader = null;
      return;

    // After a warning, this case is handled the same way as OK.
    case PENDING:
      Logger.logW(TAG, "Content download finished, but result is still PENDING");
      mDownloader = null;

      if (isCached() == true) {
        notifyOnContentDownloadReady();
      }

      if (isReady() == true) {
        notifyOnContentReady();
      }
      return;
    }
  }

  /**
   * Returns whether a cache file exists. If it does, download listeners are told the file is
   * ready, and the content is either reported ready or loaded from the cache, with the outcome
   * left to that load.
   */
  protected synchronized boolean useCachedContentForDownloadingFinishedError() {
    // check if we have completed valid cache file.
    boolean usingCache = isCached();
    if (usingCache == true) {
      notifyOnContentDownloadReady();
      if (isReady() == false) {
        requestLoadFromCache();
      }
      else {
        notifyOnContentReady();
      }
    }
    return usingCache;
  }

  /**
   * Progress and redirect reach both lists and never release anyone.
   */
  protected synchronized void notifyOnContentDownloadProgress(int bytesDownloaded, int bytesTotal) {
    // Notify download listeners
    for(Object listener : mDownloadListeners) {
      notifyOnContentDownloadProgress(listener, bytesDownloaded, bytesTotal);
    }
    // Notify loaded listeners
    for(Object listener : mRealizedListeners) {
      notifyOnContentDownloadProgress(listener, bytesDownloaded, bytesTotal);
    }
  }

  protected synchronized void notifyOnContentDownloadRedirected(String uri) {
    // Notify download listeners
    for(Object listener : mDownloadListeners) {
      notifyOnContentDownloadRedirected(listener, uri);
    }
    // Notify loaded listeners
    for(Object listener : mRealizedListeners) {
      notifyOnContentDownloadRedirected(listener, uri);
    }
  }

  /**
   * Only download listeners are asked. Those whose hook returns true are released after the loop,
   * because release edits the lists and removing during iteration would throw
   * ConcurrentModificationException.
   */
  protected synchronized void notifyOnContentDownloadReady() {
    // Get list of listeners for remove
    List<Object> listenersToRemove = new ArrayList<Object>();

    // Notify download listeners
    for(Object listener : mDownloadListeners) {
      if( notifyOnContentDownloadReady(listener) == true)
        listenersToRemove.add(listener);
    }

    // Remove listeners
    for(Object listener : listenersToRemove)
      release(listener);
  }

  /**
   * Only realized listeners are told. Releasing them afterwards may call unrealize once both lists
   * are empty.
   */
  protected synchronized void notifyOnContentReady() {
    // Get list of listeners for remove
    List<Object> listenersToRemove = new ArrayList<Object>();

    // Notify loaded listeners
    for(Object listener : mRealizedListeners) {
      if( notifyOnContentReady(listener) == true)
        listenersToRemove.add(listener);
    }

    // Remove listeners
    for(Object listener : listenersToRemove)
      release(listener);
  }

  /**
   * Both lists are notified, and releases wait until both loops finish, as in the other notifiers.
   */
  protected synchronized void notifyOnContentRetrievalError() {
    // Get list of listeners for remove
    List<Object> listenersToRemove = new ArrayList<Object>();

    // Notify download listeners
    for(Object listener : mDownloadListeners) {
      if( notifyOnContentRetrievalError(listener) == true)
        listenersToRemove.add(listener);
    }

    // Notify loaded listeners
    for(Object listener : mRealizedListeners) {
      if( notifyOnContentRetrievalError(listener) == true)
        listenersToRemove.add(listener);
    }

    // Remove listeners
    for(Object listener : listenersToRemove)
      release(listener);
  }

  /**
   * Each hook returns true when the listener should be released after that notification.
   */
  protected abstract boolean notifyOnContentDownloadReady(Object listener);
  protected abstract boolean notifyOnContentReady(Object listener);
  protected abstract boolean notifyOnContentRetrievalError(Object listener);
  protected abstract void notifyOnContentDownloadProgress(Object listener, int bytesDownloaded, int bytesTotal);
  protected abstract void notifyOnContentDownloadRedirected(Object listener, String uri);
}
