package fi.solnotec.content;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Common content manager for loading and caching content from web servers.
 * 
 */
public abstract class ContentManager {

    public static final String TAG = "ContentManager";

    public static final String CONTENT_TYPE_TEXT = "text/plain";

    /**
     * Shared by all managers and built by the first constructor that succeeds. It stays "" if the
     * package lookup fails, so a later constructor tries again.
     */
    private static String mUserAgent = "";

    public static String getUserAgent()
    {
        return mUserAgent;
    }

    protected Context mContext;

    protected Handler mMainHandler = new Handler(Looper.getMainLooper());


    /** Known server addresses */
    protected ArrayList<String> mServerUris = new ArrayList<String>();

    protected Cache mCache;

    /**
     * In memory content. Maps from an URI to the content.
     * 
     */
    protected HashMap<String,Content> mMemoryCache = new HashMap<String, Content>();


    public ContentManager(Context context, String cachePath) 
    {
        mContext = context;
        mCache = new Cache(context, cachePath);

        // Create the user agent string
        if (mUserAgent.length() == 0)
        {
            try
            {
                PackageManager pm = mContext.getPackageManager();
                PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);

                // For example "com.example.app/1.2 (Linux; Android)", built from the package name
                // and versionName.
                mUserAgent = String.format("%1$s/%2$s (Linux; Android)", info.packageName, 
                        info.versionName);
            } catch (PackageManager.NameNotFoundException e)
            {
                Log.e(TAG, "Couldn't find package information in PackageManager", e);
            }
        }
    }

    /**
     * Retrieve number of the known server addresses. URIs starting without a
     * protocol are automatically prefixed with the server address.
     * 
     * @return Number of known server addresses.
     */
    public int getServerAddressCount()
    {
        return mServerUris.size();
    }

    /**
     * Retrieve known server address.
     * 
     * @param index
     *             Zero based index of the address to be retrieved.
     * @return Server address. Empty if the index is out of range.
     */
    public String getServerAddress(int index)
    {
        // An index at or past the count returns "" instead of throwing.
        if (index < mServerUris.size())
        {
            return mServerUris.get(index);
        }
        else
        {
            return "";
        }
    }

    /**
     * Adds a server address.
     * 
     * @param address
     *            Server address to be added. May contain protocol and path
     *            (e.g. "http://content.example/path/"). The content location
     *            is formed by combining the address with the content URI
     *            ("http://content.example/path/" + "bundles/bundle2.xml").
     */
    public void addServerAddress(String address) 
    {
        mServerUris.add(address);
    }

    /**
     * These queries go through createContent, so asking may create a Content through the subclass
     * factory.
     */
    public synchronized boolean isCached(String uri) 
    {
        Content content = createContent(uri);
        return content != null && content.isCached();
    }

    public synchronized File getCacheFile(String uri) 
    {
        Content content = createContent(uri);
        return content != null ? content.getCacheFile() : null;
    }

    public synchronized boolean isCacheTimestampBefore(String uri, Date before) 
    {
        Content content = createContent(uri);
        return content != null ? content.isCacheTimestampBefore(before) : false;
    }

    public synchronized void deleteCache(String uri) 
    {
        Content content = createContent(uri);
        if (content != null) {
            content.deleteCache();
        }
    }

    /**
     * Retrieve content by URI.
     * 
     * @param uri
     *            Uri of the content to be retrieved.
     * @return Content created for the URI or null.
     */
    public synchronized Content getContent(String uri) 
    {
        return mMemoryCache.get(uri);
    }

    /**
     * Never creates anything. Returns null when the URI is unknown both as given and with the
     * first server prefix.
     */
    protected Content findContent(String uri) 
    {
        Content content = getContent(uri);

        if (content == null)
        {
            if (mServerUris.size() > 0 && !uri.startsWith("http://") 
                    && !uri.startsWith("https://"))
            {
                content = getContent(mServerUris.get(0) + uri);
            }
        }
        return content;
    }

    protected Content createContent(String uri) 
    {
        Content content = getContent(uri);

        if (content == null)
        {
            if (mServerUris.size() > 0 && !uri.startsWith("http://") 
                    && !uri.startsWith("https://"))
            {
                String fullUri = mServerUris.get(0) + uri;
                content = getContent(fullUri);
                if (content == null) 
                {
                    content = createContent(fullUri, 0);
                }
            } 
            else 
            {
                content = createContent(uri, -1);
            }
        }
        return content;
    }

    /**
     * Skips the memory-cache lookup and always asks the factory for a new Content, using the same
     * prefix rule.
     */
    protected Content createContentNocache(String uri) 
    {
            Content content;
            if (mServerUris.size() > 0 && !uri.startsWith("http://") 
                    && !uri.startsWith("https://"))
            {
                content = createContentNocache(mServerUris.get(0) + uri, 0);
            } 
            else 
            {
                content = createContentNocache(uri, -1);
            }
        return content;
    }

    public void clearCache() 
    {
        mCache.deleteAll(".");
    }

    /**
     * Cancels both downloads and loads. cancel(uri) below only cancels the download.
     */
    public synchronized void cancelAll()
    {
        for (Content content : mMemoryCache.values())
        {
            content.cancelDownload();
            content.cancelLoad();
        }
    }

    public synchronized void cancel(String uri) 
    {
        Content content = findContent(uri);

        if (content != null) 
        {
            content.cancelDownload();
        }
    }

    /**
     * Requests the given content to be downloaded and cached from the server.
     * The request is processed on the main thread.
     * 
     * @param uri
     *            content uri
     * @param listener
     *            content listener
     */
    public synchronized void requestDownload(String uri, Object listener)
    {
        // Null or empty URIs are rejected here because createContent calls startsWith on them.
        if (uri == null || uri.length() == 0)
        {
            Logger.logW(TAG, "Cannot request content. Undefined URI.");
            return;
        }

        Content content = createContent(uri);
        postRequestDownload(content, listener);
   }


    /**
     * Requests the given content to be loaded.
     * The request is processed on the main thread.
     * 
     * @param uri
     *            content uri
     * @param listener
     *            content listener
     */
    protected synchronized void requestContent(String uri, Object listener)
    {
        requestContent(uri, true, listener);
    }


    /**
     * Requests the given content to be loaded.
     * The request is processed on the main thread.
     * 
     * @param uri
     *            content uri
     * @param listener
     *            content listener
     */
    protected synchronized void requestContent(String uri, boolean priorityCached, Object listener)
    {
        if (uri == null || uri.length() == 0)
        {
            Logger.logW(TAG, "Cannot request content. Undefined URI.");
            return;
        }
        
        Content content = createContent(uri);
        postRequestRealize(content, priorityCached, listener);
    }


    /**
     * Requests the given content to be downloaded without using the cache.
     * The request is processed on the main thread.
     * 
     * @param uri
     *            content uri
     * @param listener
     *            content listener
     */
    public synchronized void requestNocache(String uri, Object listener)
    {
        if (uri == null || uri.length() == 0)
        {
            Logger.logW(TAG, "Cannot request content. Undefined URI.");
            return;
        }
        
        Content content = createContentNocache(uri);
        postRequestNocache(content, listener);
    }


    public synchronized void releaseContent(String uri, Object listener, Content content)
    {
        if (content == null && uri != null && uri.length() > 0)
        {
            // An explicitly passed content takes precedence; the URI is only used to look one up.
            content = findContent(uri);
        }
        if (content != null)
        {
            content.release(listener);
        }
    }


    protected void postRequestDownload(final Content content, Object listener)
    {
        if (content == null)
        {
            return;
        }

        // The listener is registered on the calling thread before posting, so it is in place when
        // the main-thread runnable notifies.
        content.addDownloadListener(listener);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() 
        {
            public void run() 
            {
                // Locking the content makes the state check and the start of a request one step
                // for code that also locks this content.
                synchronized (content)
                {
                    if (content.mUri == null || content.mUri.length() == 0)
                    {
                        content.notifyOnContentRetrievalError();
                        return;
                    }

                    // While a download is running, no second one is started.
                    if (!content.isDownloading())
                    {
                        if (content.isCached())
                        {
                            content.notifyOnContentDownloadReady();
                        }
                        else
                        {
                            content.requestDownload();
                        }
                    }
                }
            }
        });
    }


    protected void postRequestRealize(final Content content, final boolean priorityCached, Object listener)
    {
        if (content == null)
        {
            return;
        }

        // Must be set before posting: ContentDownloader stops waiting for the network only when
        // this flag is false and a cached copy exists.
        content.setPriorityCached(priorityCached);
        content.addRealizedListener(listener);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() 
        {
            public void run() 
            {
                synchronized (content)
                {
                    if (content.mUri == null || content.mUri.length() == 0)
                    {
                        content.notifyOnContentRetrievalError();
                        return;
                    }

                    if (content.isReady())
                    {
                        content.notifyOnContentReady();
                    }
                    else
                    {
                        content.requestLoad();
                    }
                }
            }
        });
    }


    protected void postRequestNocache(final Content content, Object listener)
    {
        if (content == null)
        {
            return;
        }

        content.addRealizedListener(listener);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() 
        {
            public void run() 
            {
                synchronized (content)
                {
                    if (content.mUri == null || content.mUri.length() == 0)
                    {
                        content.notifyOnContentRetrievalError();
                        return;
                    }

                    // Always downloads, whatever the cache state.
                    content.requestDownload();
                }
            }
        });
    }


    /**
     * Called with downloadServerIndex 0 for server-prefixed relative URIs and -1 otherwise.
     */
    protected abstract Content createContent(String uri, int downloadServerIndex);
    
    protected abstract Content createContentNocache(String uri, int downloadServerIndex);    

}
