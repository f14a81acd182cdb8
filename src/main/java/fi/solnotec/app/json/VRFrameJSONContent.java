package fi.solnotec.app.json;

import android.content.Context;

import fi.solnotec.content.JsonContent;
import fi.solnotec.log.Logger;

import java.io.File;

/**
 * VR Frame JSON content.
 * <p>
 * A VR Frame JSON content instance contains one VR Frame JSON file. The
 * supported JSON messages can be found from the Response type enum. The
 * supported requests are handled through the VRFrameJSONContentManager class.
 * </p>
 * <p>
 * VRFrameJSONContent extends the following Content class:
 * <li>{@link JsonContent}
 * 
 * @see VRFrameJSONContentManager
 */
public class VRFrameJSONContent extends JsonContent
{
    /** Known response types */
    public enum ResponseType
    {
        /** Default "unknown" type */
        UNKNOWN,
        /** JSON file with VR Frame list from the server */
        VR_FRAME_ITEM_LIST,
    }

    /** Maximum value for download progress */
    private static final int DOWNLOAD_PROGRESS_MAX = 100;

    /**
     * Logger tag for logging {@hide}
     */
    protected final static String TAG = VRFrameJSONContent.class.getSimpleName();

    /** Android context */
    protected Context mContext;

    /** Response type */
    protected ResponseType mResponseType = ResponseType.UNKNOWN;

    /** Parsed VR Frame List Response object */
    private VRFrameItemList mVRFrameItemList = null;

    /**
     * Constructs a VRFrameJSONContent instance.
     * 
     * @param context
     *            Android context.
     * @param manager
     *            Content manager reference.
     */
    public VRFrameJSONContent(Context context, VRFrameJSONContentManager manager, String stringUri, File cacheFile)
    {
        super(manager, stringUri, cacheFile);

        mContext = context;
        Logger.logF();
    }

    // -------------------
    // === Request API ===

    /**
     * Sets the response type used in request.
     * <p>
     * If the response type is not set, the default type is used,
     * {@link ResponseType}.UNKNOWN and content cannot be parsed.
     * </p>
     * 
     * @param type
     *            Response type to be set.
     */
    public void setResponseType(ResponseType type)
    {
        Logger.logF();

        mResponseType = type;
    }

    /**
     * Returns the current response type.
     * 
     * @return The current response type.
     */
    public ResponseType getResponseType()
    {
        Logger.logF();

        return mResponseType;
    }

    /**
     * Parses the VR Frame items from the downloaded JSON object. The available
     * VR Frame items can be obtained with getVRFrameItemListResponse() after
     * this call.
     * <p>
     * The parsing is done in the calling thread, so the user should obtain a
     * temporary lock on the content while parsing (to prevent other threads
     * from deleting it).
     * </p>
     * 
     * @return The parsed VR Frame items or null in case of error.
     * @see VRFrameItemList
     */
    public VRFrameItemList parseVRFrameItemListResponse()
    {
        // Make sure we have a JSON object to parse
        if (mJson != null)
        {
            // Parse the JSON object and clear it
            mVRFrameItemList = new VRFrameItemList(mContext, mJson);
            // Clearing mJson makes later calls return the stored list without reparsing. It also
            // drops this object's reference to the parsed JSON.
            mJson = null;
        }

        // The result is non-null after any call that found JSON, even when it held no usable
        // products, because VRFrameItemList logs and swallows parse errors.
        return mVRFrameItemList;
    }

    /**
     * Returns the VR Frame items result.
     * <p>
     * Remember to call parseVRFrameItemListResponse() first!
     * </p>
     * 
     * @return The parsed VR Frame items or null if not ready.
     */
    public VRFrameItemList getVRFrameItemListResponse()
    {
        Logger.logF();

        return mVRFrameItemList;
    }

    /**
     * Returns true if the VR frame items have been downloaded from server and
     * parsed it.
     * 
     * @return True if device list is ready, otherwise false.
     */
    @Override
    public boolean isReady()
    {
        // An empty list still counts as ready.
        Logger.logF();

        // Consider list ready if it has been parsed after downloading
        return (mVRFrameItemList != null);
    }

    @Override
    protected boolean realize(byte[] data)
    {
        Logger.logF();

        // Let the base class realize the data first
        if (!super.realize(data))
        {
            return false;
        }

        // Process data based on the set response type
        switch (mResponseType)
        {
        // Without a response type the content is not realized, even if the base class accepted the
        // data.
        case UNKNOWN:
            return false;
        case VR_FRAME_ITEM_LIST:
            // Parse VR Frame items
            mVRFrameItemList = parseVRFrameItemListResponse();
            // This fails only when there was no JSON to parse. An empty or unsupported list still
            // succeeds.
            return (mVRFrameItemList != null);
        }

        // Unknown type, cannot convert
        return false;
    }

    // ------------------------------------------
    // === Overrides from ContentNotifications ===
    @Override
    protected synchronized void notifyOnContentDownloadProgress(int progress, int total)
    {
        // Progress is scaled to 0..100 with integer division; for example, 512 of 2048 gives 25.
        // The product progress * 100 must fit in an int, so progress is valid only up to
        // 21,474,836.
        Logger.logF();

        // Check valid progress value
        if (total > 0)
        {
            // Normalize the values
            int normalizedProgress = (progress * DOWNLOAD_PROGRESS_MAX) / total;

            // A listener registered as both a download and a realized listener receives each
            // update twice. Listeners of other types are skipped.
            for (Object listener : mDownloadListeners)
            {
                if ((listener != null) && (listener instanceof VRFrameJSONUpdateListenerBase))
                {
                    VRFrameJSONUpdateListenerBase vrframeListener = (VRFrameJSONUpdateListenerBase) listener;
                    vrframeListener.onJSONDownloadProgress(this, normalizedProgress, DOWNLOAD_PROGRESS_MAX);
                }
            }
            for (Object listener : mRealizedListeners)
            {
                if ((listener != null) && (listener instanceof VRFrameJSONUpdateListenerBase))
                {
                    VRFrameJSONUpdateListenerBase vrframeListener = (VRFrameJSONUpdateListenerBase) listener;
                    vrframeListener.onJSONDownloadProgress(this, normalizedProgress, DOWNLOAD_PROGRESS_MAX);
                }
            }
        }
        else
        {
            // A total of zero or less means the length is unknown, and no listener gets progress
            // in that case.
            Logger.logD(TAG, "Download progress=" + progress + " total=" + total);
        }
    }

    @Override
    protected synchronized void notifyOnContentDownloadRedirected(Object listener, String newUri)
    {
        Logger.logF();

        // The cast is unchecked. Any listener reaching these callbacks must extend
        // VRFrameJSONUpdateListenerBase, otherwise a ClassCastException is thrown.
        VRFrameJSONUpdateListenerBase vrframeListener = (VRFrameJSONUpdateListenerBase) listener;
        vrframeListener.onJSONDownloadRedirected(this, newUri);
    }

    @Override
    protected synchronized boolean notifyOnContentDownloadReady(Object listener)
    {
        Logger.logF();

        VRFrameJSONUpdateListenerBase vrframeListener = (VRFrameJSONUpdateListenerBase) listener;
        return vrframeListener.onJSONDownloadReady(this);
    }

    @Override
    protected synchronized boolean notifyOnContentReady(Object listener)
    {
        Logger.logF();

        VRFrameJSONUpdateListenerBase vrframeListener = (VRFrameJSONUpdateListenerBase) listener;
        return vrframeListener.onJSONReady(this);
    }

    @Override
    protected synchronized boolean notifyOnContentRetrievalError(Object listener)
    {
        Logger.logF();

        VRFrameJSONUpdateListenerBase vrframeListener = (VRFrameJSONUpdateListenerBase) listener;
        return vrframeListener.onJSONRetrievalError(this);
    }
}
