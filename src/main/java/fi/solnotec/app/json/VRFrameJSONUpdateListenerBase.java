package fi.solnotec.app.json;

import fi.solnotec.content.JsonContent;
import fi.solnotec.log.Logger;

/**
 * Base class for VR Frame JSON update listeners.
 * <p>
 * Listeners which extend this base class may receive notifications when the
 * content has been successfully downloaded, parsed and something went wrong.
 * </p>
 * <p>
 * This class must be extended when creating a listener.
 * </p>
 */
public abstract class VRFrameJSONUpdateListenerBase
{
    /**
     * Logger tag for logging {@hide}
     */
    protected final static String TAG = VRFrameJSONUpdateListenerBase.class.getSimpleName();

    /**
     * Constructs an instance of the VRFrameJSONUpdateListener object.
     */
    public VRFrameJSONUpdateListenerBase()
    {
        Logger.logF();
    }

    /**
     * Called during download of JSON file to update the progress bars.
     * <p>
     * This can be used to return download progress to the listener implemented
     * by the user. The progress is normalized and should progress between 0 and
     * maxProgress (=100).
     * </p>
     * <p>
     * By default, this only logs the progress.
     * </p>
     * 
     * @param content
     *            Reference to the complete JSON.
     * @param progress
     *            The current progress of the download.
     * @param maxProgress
     *            Maximum progress (= download complete).
     */
    protected void onJSONDownloadProgress(JsonContent content, int progress, int maxProgress)
    {
        // The values arrive already scaled by VRFrameJSONContent, with maxProgress 100.
        Logger.logD(TAG, "Downloading VR Frame JSON (" + progress + "/" + maxProgress + ")");
    }

    /**
     * Called by VR Frame JSON content when going through multiple redirections from source.
     * <p>
     * The URI is the latest redirected URI.
     * </p>
     * <p>
     * By default, this does nothing.
     * </p>
     * 
     * @param content
     *            Reference to the complete JSON.
     * @param newURI
     *            The latest redirected URI.
     */
    protected void onJSONDownloadRedirected(JsonContent content, String newURI)
    {
        Logger.logF();
    }

    /**
     * Called by VR Frame JSON content when a retrieval error happened.
     * <p>
     * The implementation notes for onJSONReady() apply here too.
     * </p>
     * 
     * @param content
     *            Reference to the complete JSON.
     * @return True if the error was consumed, otherwise false.
     */
    protected boolean onJSONRetrievalError(JsonContent content)
    {
        Logger.logF();

        // Returning false reports the error as not consumed.
        return false;
    }

    /**
     * Called by VR Frame JSON content when successfully downloaded from server and
     * optionally saved to cache.
     * <p>
     * The implementation notes for onJSONReady() apply here too.
     * </p>
     * 
     * @param content
     *            Reference to the complete JSON.
     * @return True if the event was consumed, otherwise false.
     */
    protected boolean onJSONDownloadReady(JsonContent content)
    {
        Logger.logF();

        return false;
    }

    /**
     * Called by VR Frame JSON content when all data has been downloaded or
     * retrieved from cache.
     * <p>
     * Please note, each listener may be called in a separate thread, and the
     * application should be able to handle it. If UI is used, the recommended
     * approach is to run such code with runOnUIThread().
     * </p>
     * 
     * @param content
     *            Reference to the complete JSON.
     * @return True if the event was consumed, otherwise false.
     */
    protected boolean onJSONReady(JsonContent content)
    {
        Logger.logF();

        // default implementation checks result from the list
        VRFrameJSONContent vrframeContent = (VRFrameJSONContent) content;
        boolean handled = false;

        // The cast requires VRFrameJSONContent; any other JsonContent throws a ClassCastException
        // here.
        switch (vrframeContent.getResponseType())
        {
        // Parse response if possible
        case VR_FRAME_ITEM_LIST:
            handled = onJSONVRFrameItemListResponse(vrframeContent, vrframeContent.getVRFrameItemListResponse());
            break;
        // UNKNOWN ends up here, and no handler is called.
        default:
            Logger.logW(TAG, "Unknown JSON content type!");
        }

        if (!handled)
        {
            Logger.logW(TAG, "JSON response not consumed!");
        }

        // The event is reported as consumed only when the subclass handler consumed it.
        return handled;
    }

    /**
     * Called by VR Frame JSON content with the VR Frame items in response.
     * <p>
     * The implementation notes for onJSONReady() apply here too.
     * </p>
     * <p>
     * The application should return true to indicate it has consumed this
     * event, and it should not be passed to other listeners.
     * </p>
     * 
     * @param listResponse
     *            VR Frame items in response.
     * @return True if this event was consumed (handled), otherwise false.
     * @see VRFrameItem
     * @see VRFrameItemList
     */

    protected boolean onJSONVRFrameItemListResponse(VRFrameJSONContent content, VRFrameItemList listResponse)
    {
        Logger.logF();

        // By default the list is not consumed, and subclasses override this to receive it.
        // listResponse is null if the content was never parsed.
        return false;
    }
}
