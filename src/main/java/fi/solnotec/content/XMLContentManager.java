/*
 * Produces XMLContent objects for the ContentManager base class, either shared per asset ID
 * through the memory cache or created fresh with no cache file. Typed request and release methods
 * forward to the base class.
 */
package fi.solnotec.content;

import android.content.Context;

/**
 * Creates XMLContent instances. Cached instances are shared per asset ID through mMemoryCache.
 */
public class XMLContentManager
extends ContentManager {

    private static final String TAG = "XMLContentManager";


    public XMLContentManager(Context context, String cacheSubDirectory) {
        super(context, cacheSubDirectory);
    }

    @Override
    protected synchronized Content createContent(String assetID, int downloadServerIndex) {
        // See if the asset instance exists
        XMLContent instance = (XMLContent)mMemoryCache.get(assetID);
        // On a miss the new instance gets the cache file for the asset ID and is stored, so later
        // calls with that ID return this same object and keep the server index given first.
        if(instance == null) {
            instance = new XMLContent(this, assetID, mCache.getFileFromURI(assetID));
            instance.mDownloadServerIndex = downloadServerIndex;
            mMemoryCache.put(assetID, instance);
        }

        return instance;
    }

    @Override
    protected synchronized Content createContentNocache(String assetID, int downloadServerIndex) {
        // Create an new asset without caching
        XMLContent instance = new XMLContent(this, assetID, null);
        instance.mDownloadServerIndex = downloadServerIndex;

        return instance;
    }

    public synchronized void request(String assetID, XMLContent.UpdateListener listener) {
        super.requestContent(assetID, listener);
    }

    public synchronized void release(String assetID, XMLContent.UpdateListener listener,
            XMLContent xmlContent) {
        super.releaseContent(assetID, listener, xmlContent);
    }
}
