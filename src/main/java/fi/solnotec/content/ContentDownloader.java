/*
 * Downloads one Content item over HTTP on an AsyncTask background thread, then hands the outcome
 * back to the Content on the main thread. doInBackground waits for network availability and calls
 * executeDownload again each time it reports that the request must be re-sent, which happens after
 * a redirect or after a 404 that yields another server address. processHttpOK streams the body
 * either into the item's cache file or into memory and realizes the content. The outcome is kept
 * in the public result field, and the last HTTP status is kept in statuscode; getErrorMessage
 * combines the two after the task ends.
 */
package fi.solnotec.content;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.net.ConnectionStatusMonitor;
import fi.solnotec.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ContentDownloader extends AsyncTask<Void, Integer, Void> implements FileUtils.ProgressListener
{
	public static final String TAG = "ContentDownloader";
		
	/**
	 * Shared by doInBackground, executeDownload and processHttpOK; the finally block in
	 * doInBackground disconnects and clears it after every attempt, so each retry opens a fresh
	 * connection.
	 */
	public HttpURLConnection connection = null;
	public int statuscode = 0;
	/**
	 * Stays PENDING until some path sets it; processHttpOK turns a still-PENDING value into OK, so
	 * any status set earlier in that attempt wins.
	 */
	public ContentStatus result = ContentStatus.PENDING;
	
	private static final int CONNECTION_RETRY_TIMEOUT_MS = 3000; // 3 sec
	
	private Content mContent = null;
	

	public ContentDownloader(Content content)
	{
		mContent = content;
	}

	
	@Override
	protected Void doInBackground(Void... dummy) 
	{
		if (mContent == null)
		{
			Logger.logW(TAG, "Warning! Could not make HTTP request, Content was not defined");
			result = ContentStatus.INTERNAL_ERROR;
			return null;
		}

    	Thread.currentThread().setName("AsyncTask: " + getClass().getName());

		boolean retry = true;
		while (retry)
		{
			// Reset before each attempt, so any exception caught below ends the loop after its
			// status is recorded.
			retry = false;
			try
			{
				// Wait for the connection to be available
				while (!ConnectionStatusMonitor.waitConnection(CONNECTION_RETRY_TIMEOUT_MS, 1))
				{
					// Check for cancellation
					if (isCancelled())
					{
						result = ContentStatus.CANCELLED;
						if (connection != null)
						{
							connection.disconnect();
							connection = null;
						}
						return null;
					}

					// Abort waiting for connection if the connection is not necessarily needed
					if (!mContent.isPriorityCached() && mContent.isCached())
					{
						// Only content that is already cached and not marked priority-cached gives
						// up, after one failed wait of about 3 s; any other content keeps waiting
						// until connectivity returns or the task is cancelled.
						result = ContentStatus.CONNECTION_TIMEOUT;
						if (connection != null)
						{
							connection.disconnect();
							connection = null;
						}
						return null;
					}
        		}

				// Execute the HTTP request, repeat it when it has to be sent to another address
				retry = executeDownload();
			}
			catch (ConnectException e)
			{
				// ConnectException is a subclass of SocketException, so this clause must stay
				// above the SocketException one or refused connections would be reported as
				// timeouts.
				result = ContentStatus.CONNECTION_REFUSED;
				Logger.logE(TAG, Log.getStackTraceString(e));
			}
			catch (SocketException e)
			{
				result = ContentStatus.SOCKET_TIMEOUT;
				Logger.logW(TAG, "Socket exception: "+ e.getMessage() + ", uri = " + mContent.mUri);
			}
			
			catch (SocketTimeoutException e)
			{
				result = ContentStatus.SOCKET_TIMEOUT;
				Logger.logW(TAG, "Socket timeout, uri =  " + mContent.mUri);
			}
			
			catch (IllegalStateException e)
			{
				result = ContentStatus.INTERNAL_ERROR;
				Logger.logW(TAG, "Illegal state, uri =  " + mContent.mUri + " "+ e.toString());
			}
			catch (IOException e)
			{
				result = ContentStatus.INTERNAL_ERROR;
				Logger.logE(TAG, Log.getStackTraceString(e));
			}
			finally
			{
				if (connection != null)
				{
					connection.disconnect();
					connection = null;
				}
			}
		}
		Thread.currentThread().setName("AsyncTask: " + getClass().getName() + " (finished)");
		return null;
	}
	

	private boolean executeDownload() throws IOException 
	{
		if (mContent.mDownloadUri == null)
		{
			Logger.logW(TAG, "Warning! Could not make HTTP request, URI was not defined");
			result = ContentStatus.UNDEFINED_URI;
			return false;
		}
		
		// A string without a scheme, such as "bundles/a.xml", parses with a null host and is
		// rejected here before any connection is made.
		if (Uri.parse(mContent.mDownloadUri).getHost() == null)
		{
			Logger.logW(TAG, "Warning! Could not make HTTP request, Host was not defined for URI: " + mContent.mDownloadUri);
			result = ContentStatus.INVALID_URI;
			return false;
		}

		connection = mContent.createConnection();
		if (connection == null)
		{
			result = ContentStatus.HTTP_ERROR;
			return false;
		}
		
		// Cancellation is checked both before and after connect so that a cancel during the
		// blocking connect is noticed before the response is read.
		if (isCancelled())
		{
			result = ContentStatus.CANCELLED;
			return false;
		}
		// Send the HTTP request to the server
		connection.connect();

		if (isCancelled())
		{
			result = ContentStatus.CANCELLED;
			return false;
		}
		
		//
		// Process the HTTP response
		//
		statuscode = connection.getResponseCode();
		// Every non-200 response is logged before the switch maps it to a status.
		if (statuscode != HttpURLConnection.HTTP_OK)
		{
			Logger.logW(TAG, "HTTP response (" + statuscode + "): " + connection.getResponseMessage() + ", url = " + connection.getURL().toString());
		}
		switch (statuscode)
		{
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			result = ContentStatus.UNAUTHORIZED;
			return false;

		case HttpURLConnection.HTTP_MOVED_PERM:
		case HttpURLConnection.HTTP_MOVED_TEMP:
			String location = connection.getHeaderField("Location");
			if (location != null)
			{
				// The Location value replaces mDownloadUri, and returning true makes
				// doInBackground repeat the whole attempt against it; onPostExecute later reports
				// the changed URI.
				mContent.mDownloadUri = location;
				Logger.logD(TAG, "HTTP response (" + statuscode + "): " + connection.getResponseMessage() + ", url = " + mContent.mDownloadUri);
				return true;
			}
			else
			{
				Logger.logW(TAG, "HTTP response (" + statuscode + "): " + connection.getResponseMessage() + ", 'Location' header missing");
			}
			return false;

		case HttpURLConnection.HTTP_NOT_FOUND:
			// A 404 moves on to the next server address from the Content, and only a null from it
			// records HTTP_NOT_FOUND; this also changes mDownloadUri, so onPostExecute reports it
			// as a redirect too.
			String nextServerAddress = mContent.getNextServerAddress();
			if (nextServerAddress != null)
			{
				mContent.mDownloadUri = nextServerAddress;
				return true;
			}
			result = ContentStatus.HTTP_NOT_FOUND;
			return false;

		case HttpURLConnection.HTTP_OK:
			return processHttpOK();
			
		default:
			result = ContentStatus.HTTP_ERROR;
			return false;
		}
		
	}


	/**
	 * Reads a 200 response body and realizes the content; every path returns false or throws, so a
	 * 200 always ends the retry loop in doInBackground.
	 */
	private boolean processHttpOK() throws IOException
	{
		File cacheFile = null;
		
		BufferedInputStream input = null;
		FileOutputStream output = null;

		try
		{
	    	input = new BufferedInputStream(connection.getInputStream());
	    	
			if (isCancelled())
			{
				result = ContentStatus.CANCELLED;
				return false;
			}

			int contentLength = connection.getContentLength();
			// According to java documentation  -1 is returned if the content length is not known
			if (contentLength < 0)
			{		
				// Any negative length becomes -1, so progress listeners see one value for an
				// unknown size.
				contentLength = -1;
			}

			// Publishes an initial 0-of-total progress step before any bytes are read.
			this.onProgressUpdate(0, contentLength);
	    	//
			// Save the content to the disk cache
			//
	    	cacheFile = mContent.getCacheFile();
	    	// With a cache file, the body is streamed to disk; without one, it is read into memory
	    	// only when a listener is waiting for the realized content.
	    	if (cacheFile != null)
	    	{
	    		int bytesRemaining = -1;
	    		
				output = new FileOutputStream(cacheFile);

				// Transfer response content to the file cache
				try
				{
			        bytesRemaining = FileUtils.saveFully(input, output, this, contentLength);
				}
				catch (IOException e)
				{
					// A read that fails mid-body leaves a partial file, which must not count as
					// cached either.
					cacheFile.delete();
					throw e;
				}
		        // A negative count from saveFully is taken as an incomplete transfer, so the
		        // partial file is deleted and SOCKET_TIMEOUT is recorded.
		        if (bytesRemaining < 0)
		        {            
		            result = ContentStatus.SOCKET_TIMEOUT;
		            cacheFile.delete();
		            return false;
		        }

				if (isCancelled())
				{
		            result = ContentStatus.CANCELLED;
					return false;
				}
		        if (!mContent.isReady() && mContent.getRealizedListenerCount() > 0)
		        {
		        	mContent.realize(cacheFile);
		        }
    		}

			//
			// Save the content directly to the memory
			//
	    	else
	    	{
	    		// With no cache file and no listener, the body is never read, yet the result still
	    		// becomes OK below.
	    		if (mContent.getRealizedListenerCount() > 0 && !mContent.isReady())
	    		{
	    			byte data[] = FileUtils.readFully(input, this, contentLength);
	    			
					if (isCancelled())
					{
						result = ContentStatus.CANCELLED;
						return false;
					}
	    			
	    			mContent.realize(data);
				}
			}

			// A listener was waiting but realize did not make the content ready, so the body is
			// treated as unusable.
			if (!mContent.isReady() && mContent.getRealizedListenerCount() > 0)
			{
				result = ContentStatus.INVALID_RESPONSE_CONTENT;
			}

			if (ContentStatus.PENDING == result)
			{
				result = ContentStatus.OK;
			}
			
			return false;
		}
		
		finally
		{
			// Close failures are only logged, so they cannot replace an exception or result
			// already produced by the try block.
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					Logger.logE(TAG, Log.getStackTraceString(e));
				}
			}
			
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (IOException e)
				{
					Logger.logE(TAG, Log.getStackTraceString(e));
				}
			}
		}		
	}	



	/**
	 * Called by FileUtils while it copies; once the task is cancelled it publishes nothing and
	 * returns false.
	 */
	@Override
	public boolean onProgressUpdate(int bytesReceived, int fileSize)
	{
		if (isCancelled())
		{
			return false;
		}
			
		this.publishProgress(bytesReceived, fileSize);
		return true;
	}
	
	
	@Override
	public void onProgressUpdate(Integer... progress)
	{
		// Runs on the main thread via publishProgress; progress[0] is the number of bytes received
		// and progress[1] is the total, or -1 when unknown.
		mContent.onContentDownloadProgress(progress[0].intValue(), progress[1].intValue());
	}
	
	
	/**
	 * A final download URI that differs from mUri, whether changed by a redirect or by a server
	 * fallback, is reported before the finished callback.
	 */
	@Override
	protected void onPostExecute(Void dummy)
	{
        if (mContent != null)
        {
        	if (mContent.mDownloadUri != null && !mContent.mDownloadUri.equals(mContent.mUri))
        	{
            	mContent.onContentDownloadRedirected(mContent.mDownloadUri);
        	}
            mContent.onContentDownloadingFinished();
        }
	}

	
	/**
	 * AsyncTask calls this instead of onPostExecute after a cancel, so the Content is still told
	 * that downloading finished, but no redirect is reported.
	 */
	@Override
	protected void onCancelled()
	{
		result = ContentStatus.CANCELLED;		
        if (mContent != null) 
        {
            mContent.onContentDownloadingFinished();
        }
	}

	
	/**
	 * Only HTTP_ERROR appends the status code; for example, a 500 gives the description followed
	 * by " (500)".
	 */
	public String getErrorMessage()
	{
		if (result == ContentStatus.HTTP_ERROR)
		{
			return result.description + " (" + statuscode + ")";
		}
		else
		{
			return result.description;
		}
	}
}
