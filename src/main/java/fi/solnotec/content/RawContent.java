/*
 * Holds downloaded content as an unparsed byte array. The base Content supplies bytes or a cache
 * file to realize, and listeners that implement RawContent.UpdateListener receive the base-class
 * events through the notifyOn* overrides.
 */
package fi.solnotec.content;

import fi.solnotec.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class RawContent extends Content {

    private static final String TAG = "RawContent";

    private byte[] mBytes = null;

    public interface UpdateListener {
        public boolean onRawContentReady(RawContent rawContent);

        public boolean onRawContentRetrievalError(RawContent rawContent);

        public void onRawDownloadProgress(RawContent rawContent, int current, int total);

        public void onRawDownloadRedirected(RawContent rawContent, String location);

        public boolean onRawContentDownloadReady(RawContent rawContent);
    }

    public RawContent(RawContentManager contentManager, String contentUrl, File cacheFile) {
        super(contentManager, contentUrl, cacheFile);
    }

    @Override
    public boolean isReady() {
        return (mBytes != null);
    }


    public byte[] getBytes() {
        return mBytes;
    }


    @Override
    protected boolean realize(byte[] content) {
        // A null argument leaves any earlier bytes in place, so the result is true whenever bytes
        // were stored before. The array is kept by reference, not copied.
        if(content != null) {
            mBytes = content;
        }
        return (mBytes != null);
    }


    @Override
    protected boolean realize(File file)
    throws IOException {
        return realize(FileUtils.loadFile(file));
    }


    /**
     * Only drops the reference; isReady is false afterwards.
     */
    @Override
    protected void unrealize() {
        mBytes = null;
    }


    @Override
    protected synchronized void notifyOnContentDownloadProgress(Object listener,
            int current, int total) {

        if(listener instanceof UpdateListener) {
            ((UpdateListener)listener).onRawDownloadProgress(
                    this, current, total);
        }
    }


    @Override
    protected synchronized void notifyOnContentDownloadRedirected(Object listener, String aLocation) {
        if(listener instanceof UpdateListener) {
            ((UpdateListener)listener).onRawDownloadRedirected(this, aLocation);
        }
    }


    /**
     * Each boolean notifier returns false for a listener that is not a RawContent.UpdateListener,
     * whereas ImageContent returns true in that case.
     */
    @Override
    protected synchronized boolean notifyOnContentDownloadReady(Object listener) {
        if(listener instanceof UpdateListener) {
            return ((UpdateListener) listener).onRawContentDownloadReady(this);
        }
        return false;
    }


    @Override
    protected synchronized boolean notifyOnContentReady(Object listener) {
        if(listener instanceof UpdateListener) {
            return ((UpdateListener) listener).onRawContentReady(this);
        }
        return false;
    }


    @Override
    protected synchronized boolean notifyOnContentRetrievalError(Object listener) {
        if(listener instanceof UpdateListener) {
            return ((UpdateListener)listener).onRawContentRetrievalError(this);
        }
        return false;
    }
}
