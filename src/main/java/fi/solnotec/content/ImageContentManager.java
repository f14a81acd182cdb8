/*
 * Creates and hands out ImageContent instances for the base ContentManager. Cached instances are
 * shared per asset ID through mMemoryCache, while uncached ones stand alone. request and release
 * narrow the base calls to ImageContent listeners, and a flag can stop new contents from deleting
 * their cache files.
 */
package fi.solnotec.content;

import android.content.Context;

public class ImageContentManager
extends ContentManager {
    
    private static final String TAG = "ImageContentManager";
    
    protected boolean mDenyDeleteImageContentCacheFiles = false;
    
    public ImageContentManager(Context context, String cacheSubDirectory) {
        super(context, cacheSubDirectory);
    }

    /**
     * Returns the instance already stored under assetID, or builds one with its cache file and
     * stores it. The cast assumes only ImageContent is ever put in mMemoryCache.
     */
    @Override
    protected synchronized Content createContent(String assetID, int downloadServerIndex) {

        // See if the asset instance exists

        ImageContent imageContent = (ImageContent)mMemoryCache.get(assetID);
        if(imageContent == null) {
            imageContent = new ImageContent(this, assetID,
                    mCache.getFileFromURI(assetID));
            imageContent.mDownloadServerIndex = downloadServerIndex;
            // The flag is applied only when true and only to newly built contents. False never
            // clears a deny set by the ImageContent constructor, and changing the setting later
            // leaves existing instances unchanged.
            if(mDenyDeleteImageContentCacheFiles) {
                imageContent.mDenyDeleteCacheFile = mDenyDeleteImageContentCacheFiles;
            }
            mMemoryCache.put(assetID, imageContent);
        }

        return imageContent;
    }


    @Override
    protected synchronized Content createContentNocache(String assetId,
            int downloadServerIndex) {

        // Create an new asset without caching
        
        ImageContent imageContent = new ImageContent(this, assetId, null);
        imageContent.mDownloadServerIndex = downloadServerIndex;
        
        return imageContent;
    }
    
    public synchronized void request(String assetID, ImageContent.UpdateListener listener) {
        super.requestContent(assetID, listener);
    }
    
    public synchronized void release(String assetID, ImageContent.UpdateListener listener, 
            ImageContent assetInstance) {
        super.releaseContent(assetID, listener, assetInstance);
    }
    
    public boolean getDenyDeleteImageContentCacheFilesStatus () {
        return mDenyDeleteImageContentCacheFiles;
    }
    
    public void setDenyDeleteImageContentCacheFilesStatus(boolean denyDeleteCache) {
        mDenyDeleteImageContentCacheFiles = denyDeleteCache;
    }
}
