/*
 * Wraps one DownloadManager download and reports its state to registered listeners as the int
 * constants below. The caller sets the public source, destination, title and header fields;
 * startDownload then builds a request from them, enqueues it and keeps the manager's id in
 * downloadRef. The findDownload variants instead adopt the id of an existing manager entry with
 * the same source URI. onDownloadProgress() polls the manager by that id, and finishDownload reads
 * the final status, reports the outcome and sets downloadRef back to -1. downloadRef and the
 * listener list are the shared state, guarded by the synchronized methods.
 */
package fi.solnotec.content;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A single download task handled by DownloadManager.
 */
public class AndroidDownloadTask {

    /*
     * Public constants for DownloadTask progress reporting.
     */
    public final static int DOWNLOADER_ERROR_GENERAL  = -1001;
    public final static int DOWNLOADER_ERROR_SECURITY = -1002;
    public final static int DOWNLOADER_ERROR_LICENSE  = -1003;
    public final static int DOWNLOADER_ERROR_BADURI   = -1004;
    /**
     * Failure and error codes are negative and state codes are positive, so a listener can tell
     * the two groups apart by sign alone.
     */
    public final static int DOWNLOAD_FAILED           = -1000;
    public final static int DOWNLOAD_COMPLETE         = 1001;
    public final static int DOWNLOAD_EXIT             = 1002; 
    public final static int DOWNLOAD_ONGOING          = 1003;
    public final static int DOWNLOAD_INDETERMINATE    = 1005;
    public final static int DOWNLOAD_START            = 1006; 
    public final static int DOWNLOAD_NOT_FOUND        = 1007; 
    public final static int DOWNLOAD_CANCELED         = 1008; 
    /**
     * Passed as both byte counts by the status-only onDownloadProgress(int), where no byte figures
     * are known.
     */
    public final static int UNKNOWN_BYTES             = -1;
	
	private final static String TAG = "AndroidDownloadTask";
	
    /**
     * Handed to DownloadManager as the request URI, and also the key that findDownload compares by
     * exact string equality with each entry's COLUMN_URI.
     */
    public String sourceUri;
    /**
     * For EXTERNAL_PUBLIC and EXTERNAL_FILES this is a path relative to the chosen storage
     * directory; for EXTERNAL_PATH it is used as the whole file path.
     */
    public String destinationUri;
    protected AndroidDownloader.DownloadDestinationType destinationType;
    /**
     * Directory type passed to getExternalStoragePublicDirectory or getExternalFilesDir, and to
     * the matching Request destination setter.
     */
    public String destinationDirType = "";
    public String title;
    public String description;
    public Map<String, String> headers;
    
    /**
     * Passed to Request.setNotificationVisibility in startDownload; the default shows a
     * notification while downloading and after completion.
     */
    public int notificationVisibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
    
    protected DownloadManager mDownloadManager;
    protected Context mContext;
    /**
     * DownloadManager id of the tracked download, with -1 meaning none; set by startDownload or
     * findDownload and reset by finishDownload, and onDownloadProgress() does nothing while it is
     * -1.
     */
    protected long downloadRef = -1;
    
    
    /**
     * Indicates listener that a download is progressing.
     */
    public interface DownloadProgressListener {
		
    	/**
    	 * 
    	 * @param downloadTask Associated download task.
    	 * @param status The download status as public constants defined in AndroidDownloadTask.
    	 * @param bytesReceived Amount of received data bytes.
    	 * @param bytesTotal Total amount of data bytes. In most cases this equals size of download.
    	 * In case download status is DOWNLOAD_INDETERMINATE or DOWNLOAD_FAILED, this parameter is useless. 
    	 */
		public void onDownloadProgress(final AndroidDownloadTask downloadTask, int status, long bytesReceived, long bytesTotal);
	}
	
	/**
	 * Walked by both onDownloadProgress overloads; addListener keeps it free of null and duplicate
	 * entries.
	 */
	private List<DownloadProgressListener> listeners = new ArrayList<DownloadProgressListener>();
    /**
     * Package-private, so tasks are made inside this package; the DownloadManager comes from the
     * given context and serves every later query and enqueue.
     */
    AndroidDownloadTask(Context context, AndroidDownloader.DownloadDestinationType destType) {
        this.mContext = context;
        this.mDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.destinationType = destType;
    }
    
    /**
     * Resolves the local file from destinationType, destinationDirType and destinationUri. For
     * example, EXTERNAL_FILES with destinationUri "video/a.mp4" gives the app's external files
     * directory plus "/video/a.mp4". Returns null when the storage directory lookup returns null,
     * as it does when external storage is unavailable, and for any other destination type.
     */
    public File getDestinationFile() {

    	File file = null;
    	if (this.destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_PUBLIC) {
    		
    		File downloadPath = Environment.getExternalStoragePublicDirectory(destinationDirType);
    		if (downloadPath != null) {
    			file = new File(downloadPath.getPath() + File.separator + this.destinationUri);
    		}
    		
    	} else if (this.destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_FILES) {
    		
    		File downloadPath = this.mContext.getExternalFilesDir(destinationDirType);
    		if (downloadPath != null) {
    			file = new File(downloadPath.getPath() + File.separator + this.destinationUri);
    		}
    		
    	} else if (this.destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_PATH) {
    		file = new File(this.destinationUri);
    	}

    	return file;
    }
    
	/**
	 * 
	 * @param title Download title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Download headers.
	 * @param headers
	 */
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
	
	/**
	 * 
	 * @param description Download description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
    /**
     * A null listener or one already registered is ignored, so each listener gets each report
     * once.
     */
    public void addListener(DownloadProgressListener listener) {
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    /**
     * Removing a listener that is not registered leaves the list unchanged.
     */
    public void removeListener(DownloadProgressListener listener) {
        listeners.remove(listener);
    }
    
    public int listenerCount() {
    	return listeners.size();
    }
    
   public void setNotificationVisibility(int type) {
	   this.notificationVisibility = type;
   }
    
	/**
	 * The DownloadManager status constants are separate bit flags, so OR-ing them makes the query
	 * match a download in any of the three unfinished states.
	 */
	protected synchronized boolean findActiveDownload() {
        return findDownload(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
	}
	/**
	 * Matches only downloads currently transferring, not pending or paused ones.
	 */
	protected synchronized boolean findRunningDownload() {
        return findDownload(DownloadManager.STATUS_RUNNING);
	}
	
	/**
	 * 
	 * @param filter Download status filter, a combination of the
	 * DownloadManager STATUS_* flags, for instance
	 * {@link DownloadManager#STATUS_PAUSED}.
	 * @return true if download was found, false otherwise.
	 */
	private synchronized boolean findDownload(int filter) {
		
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(filter);
        
        Cursor cursor = mDownloadManager.query(q);
        cursor.moveToFirst();
        int count = cursor.getCount();
        boolean downloadFound = false;
        
        // Scans rows in cursor order and stops at the first one whose URI equals sourceUri, so
        // with several matching downloads only the first is adopted.
        for (int i = 0; i < count; i++)
        {
            cursor.moveToPosition(i);
			String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            
			if (uri.equals(this.sourceUri)) {
	            String id = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
	            String local_uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
	            Logger.logD(TAG, "Download found, id = " + id + ", uri = " + uri + ", Local URI = " + local_uri + ")");
	            // Adopting the id makes later onDownloadProgress and finishDownload calls track
	            // this existing download rather than requiring a new one.
	            downloadRef = Long.parseLong(id);
				// The title and description stored in the manager replace any values set locally.
				this.title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
	            this.description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
	            downloadFound = true;
	            break;
			}
        }

        // Closed on both the found and not-found paths, since the loop only breaks and never
        // returns.
        cursor.close();
        return downloadFound;
	}

	
	/**
	 * Finds active download which is going to the same destination as this.
	 * @return true if already existing download was found.
	 */
	protected synchronized boolean findActiveDownloadToDestination() {
		
        // Unlike findDownload, this matches on the local file instead of the source URI and leaves
        // downloadRef and the other fields unchanged.
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        
        Cursor cursor = mDownloadManager.query(q);
        cursor.moveToFirst();
        int count = cursor.getCount();
        boolean downloadFound = false;
        
        for (int i = 0; i < count; i++)
        {
            cursor.moveToPosition(i);
			String destUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            Logger.logD(TAG, "Downloading to local filename = " + destUri);
			
			// The manager gives the full local path, and none yet for a download that has not started.
			if (destUri != null && new File(destUri).equals(getDestinationFile())) {
	            String id = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
	            String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
	            Logger.logD(TAG, "Download found, id = " + id + ", uri = " + uri + ", Local filename = " + destUri + ")");
	            downloadFound = true;
	            break;
			}
        }

        cursor.close();
        return downloadFound;
	}
	
	
    /**
     * Polls the tracked download once and turns its row into one listener report:
     * DOWNLOAD_CANCELED when the row is gone, DOWNLOAD_ONGOING with byte counts when the total
     * size is known, otherwise DOWNLOAD_INDETERMINATE.
     */
    protected synchronized void onDownloadProgress() {
        if(-1 != downloadRef) {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadRef);
            Cursor cursor = mDownloadManager.query(q);
            // No row means the download was cancelled or removed from the manager.
            if (!cursor.moveToFirst()) {
                cursor.close();
                onDownloadProgress(DOWNLOAD_CANCELED);
                return;
            }
            // Stays 0 when the total-size column cannot be read, which sends the flow to the
            // DOWNLOAD_INDETERMINATE branch below.
            long bytesTotal = 0;
            
            int columnTotalBytes = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            if(-1 == columnTotalBytes){
            	onDownloadProgress(DOWNLOAD_CANCELED);
            } else if((columnTotalBytes + 1) > cursor.getColumnCount()) {
            	onDownloadProgress(DOWNLOAD_CANCELED);
            } else {
                bytesTotal = cursor.getLong(columnTotalBytes);
            }
            
            // The manager reports a total size of -1 while the size is unknown, so only a positive
            // total gives a real fraction. For example, 512 of 2048 bytes reports DOWNLOAD_ONGOING
            // with 512 and 2048.
            if (0 < bytesTotal) {
                cursor.moveToFirst();
                long bytesReceived = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // A negative received count is not reported at all for this poll.
                if (0 <= bytesReceived) {
                    onDownloadProgress(DOWNLOAD_ONGOING, bytesReceived, bytesTotal);
                }
            } else {
                onDownloadProgress(DOWNLOAD_INDETERMINATE);
            }
            
            cursor.close();
        }
    }
 
	/**
	 * Listeners are called on the calling thread while this task's lock is held, in registration
	 * order.
	 */
	protected synchronized void onDownloadProgress(int status, long bytesReceived, long bytesTotal) {
		for (DownloadProgressListener listener : listeners) {
			listener.onDownloadProgress(this, status, bytesReceived, bytesTotal);
		}
	}
	/**
	 * Status-only variant for reports with no byte counts; both counts are sent as UNKNOWN_BYTES.
	 */
	protected synchronized void onDownloadProgress(int status) {
		for (DownloadProgressListener listener : listeners) {
			listener.onDownloadProgress(this, status, UNKNOWN_BYTES, UNKNOWN_BYTES);
		}
	}

	/**
	 * Builds a DownloadManager request from the current fields, creates the target's parent
	 * directories, enqueues it and reports DOWNLOAD_START. If the enqueue throws
	 * SecurityException, DOWNLOADER_ERROR_SECURITY is reported and downloadRef keeps its previous
	 * value.
	 */
	protected synchronized void startDownload() {
		
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(this.sourceUri));
   
        req.setNotificationVisibility(this.notificationVisibility);
        req.setDescription(this.description);
        req.setTitle(this.title);
        
        /* Add optional headers. */
        if(this.headers != null && !this.headers.isEmpty()) {
        	// Each map entry becomes one request header, with the key as header name and its
        	// mapped value as header value.
        	Iterator<String> iter = headers.keySet().iterator();
        	while(iter.hasNext()) {
        		String key = iter.next();
        		req.addRequestHeader(key, headers.get(key));
        	}
        }
        
        /* Check if save path needs to be created first. */
        File dstFile = getDestinationFile();
        // No directory is created when the destination file could not be resolved; the result of
        // mkdirs is not checked.
        if (dstFile != null) {
        	File parent = dstFile.getParentFile();
	        if (!parent.exists()) {
	            parent.mkdirs();
	        }
        }
        
        if (this.destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_PUBLIC) {
            req.setDestinationInExternalPublicDir(this.destinationDirType, this.destinationUri);
        } else if (this.destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_FILES) {
            req.setDestinationInExternalFilesDir(this.mContext, this.destinationDirType, this.destinationUri);
        } else if (this.destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_PATH) {
        	// A full path is passed as a file URI built from the resolved File, since this type
        	// has no directory-type based setter.
        	req.setDestinationUri(Uri.parse(dstFile.toURI().toString()));
        }

        try {
        	this.downloadRef = mDownloadManager.enqueue(req);
            Logger.logD(TAG, "Download started, refId = " + this.downloadRef);
            onDownloadProgress(DOWNLOAD_START);
        } catch (SecurityException e) {
            Logger.logD(TAG, Log.getStackTraceString(e));
            onDownloadProgress(DOWNLOADER_ERROR_SECURITY);
        }
	}
	
	/**
	 * Reports the end of the download at most once per id: handleStatus reports failures itself,
	 * and any other outcome, including paused, pending or running, ends with DOWNLOAD_COMPLETE.
	 * downloadRef is cleared before reporting, so a second call skips the status query and reports
	 * DOWNLOAD_COMPLETE.
	 */
	protected synchronized void finishDownload() {
         Logger.logD(TAG, "Download Ref: " + this.downloadRef);
         boolean done = false;
         
         if(-1 != this.downloadRef) {
        	 done = handleStatus();
         }
         this.downloadRef = -1;
         if (done) {
        	 return;
         }
         onDownloadProgress(DOWNLOAD_COMPLETE);
 	}

	/**
	 * Handles download status.
	 * @return true if the download failed and the failure has already been
	 * reported to listeners, false otherwise.
	 */
	private boolean handleStatus() {
		// The manager returns status and reason as strings; both are parsed with Integer.valueOf
		// before switching.
		String status = this.getStatus();
        boolean done = false;
        
        switch(Integer.valueOf(status)) {
        case DownloadManager.STATUS_FAILED:
            Logger.logD(TAG, "STATUS_FAILED");
            int errorStatus = Integer.valueOf(this.getReason());
            // Known DownloadManager error reasons are only logged here and then reported once as
            // DOWNLOAD_FAILED below.
            switch(errorStatus) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                Logger.logE(TAG, "ERROR_CANNOT_RESUME");
            	break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                Logger.logE(TAG, "ERROR_DEVICE_NOT_FOUND");
            	break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                Logger.logE(TAG, "ERROR_FILE_ALREADY_EXISTS");
            	break;
            case DownloadManager.ERROR_FILE_ERROR:
                Logger.logE(TAG, "ERROR_FILE_ERROR");
            	break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                Logger.logE(TAG, "ERROR_HTTP_DATA_ERROR");
            	break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                Logger.logE(TAG, "ERROR_INSUFFICIENT_SPACE");
            	break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                Logger.logE(TAG, "ERROR_TOO_MANY_REDIRECTS");
            	break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                Logger.logE(TAG, "ERROR_UNHANDLED_HTTP_CODE");
            	break;
            default:
            	// A known HTTP code has already been reported as failed there.
            	if (handleHTTPError(errorStatus)) {
            		return true;
            	}
            }
            onDownloadProgress(DOWNLOAD_FAILED);
        	return true;
            
        // A paused download is only logged; handleStatus returns false, so finishDownload goes on
        // to report DOWNLOAD_COMPLETE.
        case DownloadManager.STATUS_PAUSED:
            Logger.logD(TAG, "STATUS_PAUSED");
            String reason = this.getReason();
            switch(Integer.valueOf(reason)) {
            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                Logger.logE(TAG, "PAUSED_WAITING_TO_RETRY");
            	break;
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                Logger.logE(TAG, "PAUSED_WAITING_FOR_NETWORK");
            	break;
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                Logger.logE(TAG, "PAUSED_QUEUED_FOR_WIFI");
            	break;
            case DownloadManager.PAUSED_UNKNOWN:
                Logger.logE(TAG, "PAUSED_UNKNOWN");
            	break;
            default:
                Logger.logD(TAG, "Unknown reason for pause: " + reason);
                break;
            }
            break;
			
        case DownloadManager.STATUS_PENDING:
            Logger.logD(TAG, "STATUS_PENDING");
        	break;
            
        case DownloadManager.STATUS_RUNNING:
            Logger.logD(TAG, "STATUS_RUNNING");
        	break;
            
        case DownloadManager.STATUS_SUCCESSFUL:
            Logger.logD(TAG, "STATUS_SUCCESSFUL");
        	break;

		// Success and redirect HTTP codes are logged only and returned as false.
		case 200:
             Logger.logD(TAG, "200: OK");
			break;
		case 201:
             Logger.logD(TAG, "201: Created");
			break;
		case 202:
             Logger.logD(TAG, "202: Accepted");
			break;
		case 203:
             Logger.logD(TAG, "203: Non-Authoritative Information");
			break;
		case 204:
             Logger.logD(TAG, "204: No Content");
			break;
		case 205:
             Logger.logD(TAG, "205: Reset Content");
			break;
		case 206:
             Logger.logD(TAG, "206: Partial Content");
			break;
		case 300:
             Logger.logD(TAG, "300: Multiple Choices");
			break;
		case 301:
             Logger.logD(TAG, "301: Moved Permanently");
			break;
		case 302:
             Logger.logD(TAG, "302: Temporary Redirect");
			break;
		case 303:
             Logger.logD(TAG, "303: See Other");
			break;
		case 304:
             Logger.logD(TAG, "304: Not Modified");
			break;
		case 305:
             Logger.logD(TAG, "305: Use Proxy");
			break;
            
        // Any other value is tried as an HTTP error. For example, 503 is reported as
        // DOWNLOAD_FAILED inside handleHTTPError and returns true, while an unlisted value is only
        // logged and returns false.
        default:
        	done = handleHTTPError(Integer.valueOf(status));
        	if (!done) {
        		Logger.logE(TAG, "UnknownStatus: " + status);
        	}
        	return done;
        }
		return false;
	}

    /**
     * Returns the status of the tracked download as a string. A missing or out-of-range column, or
     * an empty cursor, makes getString throw CursorIndexOutOfBoundsException, and each of these
     * yields STATUS_FAILED instead. The finally block closes the cursor on every path.
     */
    private String getStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(this.downloadRef);
        Cursor cursor = mDownloadManager.query(query);
        try {
            cursor.moveToFirst();
            int columnStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        
            if(-1 == columnStatus){	
            	return "" + DownloadManager.STATUS_FAILED;
            } else if((columnStatus + 1) > cursor.getColumnCount()) {
            	return "" + DownloadManager.STATUS_FAILED;
            } else {
            	try {
            		return  cursor.getString(columnStatus);
            	} catch (CursorIndexOutOfBoundsException e) {
            		return "" + DownloadManager.STATUS_FAILED;
            	}
            }
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Same lookup as getStatus but for COLUMN_REASON; every fallback yields ERROR_FILE_ERROR,
     * which handleStatus logs and reports as DOWNLOAD_FAILED.
     */
    private String getReason() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(this.downloadRef);
        Cursor cursor = mDownloadManager.query(query);
        try {
            cursor.moveToFirst();
            int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
        
            if (-1 == columnReason){	
            	return "" + DownloadManager.ERROR_FILE_ERROR;
            } else if((columnReason + 1) > cursor.getColumnCount()) {
            	return "" + DownloadManager.ERROR_FILE_ERROR;
            } else {
            	try {
            		return  cursor.getString(columnReason);
            	} catch (CursorIndexOutOfBoundsException e) {

            		return "" + DownloadManager.ERROR_FILE_ERROR;
            	}
            }
        } finally {
            cursor.close();
        }
    }
    
    
    /**
     * Logs a HTTP error code and reports a failed download for known errors.
     * @param errorStatus
     * @return true if known error, false otherwise.
     */
    private boolean handleHTTPError(int errorStatus) {	
		// Listed 4xx and 5xx codes keep this true; only the default branch clears it.
		boolean knownError = true;
    	switch(errorStatus)
		{
		case 400:
             Logger.logE(TAG, "400: Bad Request");
			break;
		case 401:
             Logger.logE(TAG, "401: Unauthorized");
			break;
		case 402:
             Logger.logE(TAG, "402: Payment Required");
			break;
		case 403:
             Logger.logE(TAG, "403: Forbidden");
			break;
		case 404:
             Logger.logE(TAG, "404: Not Found");
			break;
		case 405:
             Logger.logE(TAG, "405: Method Not Allowed");
			break;
		case 406:
             Logger.logE(TAG, "406: Not Acceptable");
			break;
		case 407:
             Logger.logE(TAG, "407: Proxy Authentication Required");
			break;
		case 408:
             Logger.logE(TAG, "408: Request Time-Out");
			break;
		case 409:
             Logger.logE(TAG, "409: Conflict");
			break;
		case 410:
             Logger.logE(TAG, "410: Gone");
			break;
		case 411:
             Logger.logE(TAG, "411: Length Required");
			break;
		case 412:
             Logger.logE(TAG, "412: Precondition Failed");
			break;
		case 413:
             Logger.logE(TAG, "413: Request Entity Too Large");
			break;
		case 414:
             Logger.logE(TAG, "414: Request-URI Too Large");
			break;
		case 415:
             Logger.logE(TAG, "415: Unsupported Media Type");
			break;
		case 500:
             Logger.logE(TAG, "500: Internal Server Error.");
			break;
		case 501:
             Logger.logE(TAG, "501: Not Implemented");
			break;
		case 502:
             Logger.logE(TAG, "502: Bad Gateway");
			break;
		case 503:
             Logger.logE(TAG, "503: Service Unavailable");
			break;
		case 504:
             Logger.logE(TAG, "504: Gateway Timeout");
			break;
		case 505:
             Logger.logE(TAG, "505: HTTP Version Not Supported");
			break;
		default:
             Logger.logE(TAG, "Unknown HTTP error value: " + errorStatus);
            knownError = false;
		}
		// Known codes report DOWNLOAD_FAILED here, and the true result lets callers skip their own
		// failure report, so each failure reaches listeners once.
		if (true == knownError) {
	        onDownloadProgress(DOWNLOAD_FAILED);
		}
		return knownError;
	}
}
