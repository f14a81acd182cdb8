/*
 * Creates and hands out JsonContent instances for the base ContentManager. Cached instances are
 * shared per asset ID through mMemoryCache; uncached ones get no cache file. The request and
 * release overloads narrow the base calls to JsonContent listeners.
 */
package fi.solnotec.content;

import android.content.Context;

public class JsonContentManager
extends ContentManager {

    private static final String TAG = "JsonContentManager";


    public JsonContentManager(Context context, String cacheSubDirectory) {
        super(context, cacheSubDirectory);
    }

    /**
     * Reuses the instance stored under assetID, or builds one with its cache file and stores it.
     * The server index is set only on the new instance, so a later call with another index does
     * not change an existing one.
     */
    @Override
    protected synchronized Content createContent(String assetID, int downloadServerIndex) {
        // See if the asset instance exists
        JsonContent instance = (JsonContent)mMemoryCache.get(assetID);
        if(instance == null) {
            instance = new JsonContent(this, assetID, mCache.getFileFromURI(assetID));
            instance.mDownloadServerIndex = downloadServerIndex;
            mMemoryCache.put(assetID, instance);
        }

        return instance;
    }

    @Override
    protected synchronized Content createContentNocache(String assetID, int downloadServerIndex) {
        // Create an new asset without caching
        JsonContent instance = new JsonContent(this, assetID, null);
        instance.mDownloadServerIndex = downloadServerIndex;

        return instance;
    }

    public synchronized void request(String assetID, JsonContent.UpdateListener listener) {
        super.requestContent(assetID, listener);
    }

    public synchronized void request(String assetID, boolean priorityCached, JsonContent.UpdateListener listener) {
        super.requestContent(assetID, priorityCached, listener);
    }

    public synchronized void release(String assetID, JsonContent.UpdateListener listener,
            JsonContent assetInstance) {
        super.releaseContent(assetID, listener, assetInstance);
    }
}
