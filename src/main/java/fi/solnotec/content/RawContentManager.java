/*
 * Creates and hands out RawContent instances for the base ContentManager, sharing cached ones per
 * asset ID through mMemoryCache. request and release narrow the base calls to RawContent
 * listeners.
 */
package fi.solnotec.content;

import android.content.Context;

public class RawContentManager
extends ContentManager {

    private static final String TAG = "RawContentManager";


    public RawContentManager(Context context, String cacheSubDirectory) {
        super(context, cacheSubDirectory);
    }

    @Override
    protected synchronized Content createContent(String assetID, int downloadServerIndex) {
        // See if the asset instance exists
        RawContent instance = (RawContent)mMemoryCache.get(assetID);
        if(instance == null) {
            instance = new RawContent(this, assetID, mCache.getFileFromURI(assetID));
            instance.mDownloadServerIndex = downloadServerIndex;
            mMemoryCache.put(assetID, instance);
        }

        return instance;
    }

    /**
     * The null cache file and the skipped mMemoryCache mean each call returns a new, unshared
     * instance.
     */
    @Override
    protected synchronized Content createContentNocache(String assetID, int downloadServerIndex) {
        // Create an new asset without caching
        RawContent instance = new RawContent(this, assetID, null);
        instance.mDownloadServerIndex = downloadServerIndex;

        return instance;
    }

    public synchronized void request(String assetID, RawContent.UpdateListener listener) {
        super.requestContent(assetID, listener);
    }

    public synchronized void release(String assetID, RawContent.UpdateListener listener,
            RawContent rawContent) {
        super.releaseContent(assetID, listener, rawContent);
    }
}
