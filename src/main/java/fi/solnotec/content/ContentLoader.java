/*
 * Reads the Content's cache file into memory on an AsyncTask background thread by calling realize,
 * then tells the Content on the main thread that loading finished.
 */
package fi.solnotec.content;

import android.os.AsyncTask;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.IOException;

public class ContentLoader extends AsyncTask<Void, Void, Void>
{
	private static final String TAG = "ContentLoader";
	
	private Content mContent = null;
	
	
	protected ContentLoader(Content content)
	{
		mContent = content;
	}


	@Override
	protected Void doInBackground(Void... params)
	{	
    	Thread.currentThread().setName("AsyncTask: " + getClass().getName());
		try
		{
			// An IOException is only logged, and onPostExecute still reports loading as finished,
			// so a failure is not signalled separately.
			mContent.realize(mContent.getCacheFile());
		}
		catch (IOException e)
		{
            Logger.logE(TAG, Log.getStackTraceString(e));
		}
		finally
		{
			Thread.currentThread().setName("AsyncTask: " + getClass().getName() + " (finished)");
		}
		return null;
	}
	
	
	@Override
	protected void onPostExecute(Void dummy)
	{
		mContent.onContentLoadingFinished();
	}
}
