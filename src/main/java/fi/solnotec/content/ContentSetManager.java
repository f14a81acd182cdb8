package fi.solnotec.content;

import android.content.Context;
import android.os.Handler;

/**
 * Tracks readiness of one content set and forwards events to a single listener. Retrieval itself
 * is left to doRequestContentSet.
 */
public abstract class ContentSetManager
{	
	protected Context mContext = null;
	protected boolean mIsContentReady = false;
	protected ContentSetListener mListener = null;	
	

	public ContentSetManager(Context context)
	{
		mContext = context;	
	}
		

	/**
	 * Check if the content set is ready (loaded).
	 * 
	 * @return		True if ready
	 */
	public boolean isContentSetReady()
	{
		return mIsContentReady;
	}
	

	/**
	 * Marks the content set as not ready.
	 */
	public void clearContentSet()
	{
		mIsContentReady = false;
	}



	/**
	 * Sets ContentSetListener.
	 * Content set manager supports only one listener at a time.
	 * 
	 * @param		listener	listener to be notified
	 */
	public void setContentSetListener(ContentSetListener listener)
	{
		mListener = listener;
	}
	

	/**
	 * Deletes the content set. Does nothing by default.
	 */
	public void deleteContentSet()
	{
	}


	/**
	 * Request content bundle set.
	 */
	public void requestContentSet()
	{
		// Both branches post to the main looper, so the listener is always called later on the
		// main thread, even when the set is already ready.
		if (!isContentSetReady())
		{
			Handler h = new Handler(mContext.getMainLooper());
			h.post(new Runnable()
			{
				public void run()
				{
					// Started is reported before doRequestContentSet so the listener sees it ahead
					// of any progress.
					notifyContentSetRetrievalStarted();
					doRequestContentSet();
				}
			});
		}
		else
		{
			Handler h = new Handler(mContext.getMainLooper());
			h.post(new Runnable()
			{
				public void run()
				{
					notifyContentSetReady();
				}
			});
		}
	}

	protected abstract void doRequestContentSet();

	
	/**
	 * Notifies the listener if the content set is already ready.
	 */
	protected void checkContentSet()
	{			
		// Unlike requestContentSet, this notifies synchronously on the calling thread.
		if (isContentSetReady())
		{
			notifyContentSetReady();
		}
	}	
	
	public void notifyContentSetRetrievalStarted()
	{
		if (mListener != null)
		{
			mListener.onContentSetRetrievalStarted();
		}
	}

	public void notifyContentSetRetrievalProgress(int loaded, int total)
	{
		if (mListener != null)
		{
			mListener.onContentSetRetrievalProgress(loaded, total);
		}
	}

	public void notifyContentSetReady()
	{
		if (mListener != null)
		{
			mListener.onContentSetReady();
		}
	}

	public void notifyContentSetRetrievalError()
	{
		if (mListener != null)
		{
			mListener.onContentSetRetrievalError();
		}
	}
}
