package fi.solnotec.app.json;

import android.content.Context;

import fi.solnotec.app.R;
import fi.solnotec.content.Cache;
import fi.solnotec.content.Content;
import fi.solnotec.content.JsonContentManager;
import fi.solnotec.log.Logger;

import java.util.ArrayList;

/**
 * VR Frame JSON content manager.
 * <p>
 * VR Frame JSON content manager is used to track http requests and responses to
 * the VR Frame server. It supports the following requests:
 * <ul>
 * <li>VR Frame list (GET), request VR Frame list</li>
 * </ul>
 * </p>
 * 
 * @see VRFrameJSONContent
 */
public class VRFrameJSONContentManager extends JsonContentManager
{
    /** Server URI base path */
    private String mServerURIBase;

    /**
     * Logger tag for logging {@hide}
     */
    protected final static String TAG = VRFrameJSONContentManager.class.getSimpleName();

    /** Queue of pending request tasks */
    private ArrayList<RequestTask> mTaskQueue = new ArrayList<RequestTask>();

    /**
     * Constructs a VR Frame JSON content manager.
     * 
     * @param context
     *            Android context.
     * @param basePath
     *            Base path for storing cache temporary files.
     */
    public VRFrameJSONContentManager(Context context, String basePath)
    {
        super(context, basePath);

        Logger.logF();

        // Get server name; the system property of the same name overrides the resource
        mServerURIBase = System.getProperty("vr_frame_selector_server_uri_base", mContext.getString(R.string.vr_frame_selector_server_uri_base));
    }

    @Override
    public synchronized Content createContent(String stringUri, int downloadServerIndex)
    {
        Logger.logF();

        // Try to obtain content from memory cache
        VRFrameJSONContent content = (VRFrameJSONContent) mMemoryCache.get(stringUri);
        // A cached instance is returned as it is, so downloadServerIndex only takes effect when
        // content is first created for this URI. Entries stored under these URIs must be
        // VRFrameJSONContent for the cast above to hold.
        if (content == null)
        {
            // Create new content using default object constructor
            content = new VRFrameJSONContent(mContext, this, stringUri, mCache.getFileFromURI(stringUri));

            // Optional: set parameters here, e.g. default protocol handler type, tweak timeouts

            content.setDownloadServerIndex(downloadServerIndex);

            mMemoryCache.put(stringUri, content);
        }

        return content;
    }

    @Override
    public synchronized Content createContentNocache(String stringUri, int downloadServerIndex)
    {
        // A new instance is created on every call with no cache file, so nothing is shared between
        // requests.
        Logger.logF();

        // Create non-cached content
        VRFrameJSONContent content = new VRFrameJSONContent(mContext, this, stringUri, null);

        // Optional: set parameters here, e.g. default protocol handler type, tweak timeouts

        content.setDownloadServerIndex(downloadServerIndex);

        return content;
    }

    /**
     * Returns VR Frame JSON cache.
     * 
     * @return VR Frame JSON cache instance.
     */
    public Cache getCache()
    {
        return mCache;
    }

    // --------------------------------------
    // === Requests and responses to-from server ===

    /**
     * Retrieves the available VR Frame items from the server.
     * 
     * @param listener
     *            VR Frame JSON content listener that will be notified in onJSONReady() with the VR Frame items.
     */
    public synchronized void requestVRFrameItemList(VRFrameJSONUpdateListenerBase listener)
    {
        Logger.logF();

        StringBuilder uri = new StringBuilder();

        // Set up server path
        uri.append(mServerURIBase);
        // The two strings are joined as they are, so any separator must already be part of one of
        // the resources.
        uri.append(mContext.getString(R.string.vr_frame_selector_json_vrframes_list));

        // A GET request carries an empty body.
        RequestTask task = new RequestTask(Content.RequestMethod.GET, uri.toString(), "", listener,
                VRFrameJSONContent.ResponseType.VR_FRAME_ITEM_LIST);
        mTaskQueue.add(task);
        // The queue is drained at once on the calling thread.
        processNextTask();
    }

    public synchronized void release(String stringUri, VRFrameJSONUpdateListenerBase listener, VRFrameJSONContent content)
    {
        super.releaseContent(stringUri, listener, content);
        Logger.logF();
    }

    private synchronized void processNextTask()
    {
        Logger.logF();

        while (mTaskQueue.size() > 0)
        {
            // execute runs before remove. A task that throws therefore stays at the head of the
            // queue and runs again on the next call.
            mTaskQueue.get(0).execute();
            mTaskQueue.remove(0);
        }
    }

    /**
     * This is an inner class so that execute can call the manager's content and request methods
     * directly.
     */
    class RequestTask
    {
        public String uriPattern;
        public String uri;
        public String requestBody;
        public VRFrameJSONContent content;
        public VRFrameJSONUpdateListenerBase listener;
        public VRFrameJSONContent.ResponseType responseType;
        public Content.RequestMethod requestMethod;

        public boolean usernameRequired = false;
        public boolean errorUsernameRequired = false;
        public boolean errorApiKeyRequired = false;

        public RequestTask(Content.RequestMethod requestMethod, String uriPattern, String requestBody,
                VRFrameJSONUpdateListenerBase listener, VRFrameJSONContent.ResponseType responseType)
        {
            this.uriPattern = uriPattern;
            this.listener = listener;
            this.requestBody = requestBody;
            this.responseType = responseType;
            this.requestMethod = requestMethod;
        }

        private void reset()
        {
            uri = uriPattern;
            errorUsernameRequired = false;
            errorApiKeyRequired = false;
        }

        public void execute()
        {
            // reset restores uri from uriPattern and clears the error flags, so the same task can
            // be executed more than once.
            reset();

            // Create the content and post the request to server
            content = (VRFrameJSONContent) createContentNocache(uri);
            content.setResponseType(responseType);
            content.setRequestMethod(requestMethod);
            content.setRequestBody(requestBody);
            postRequestNocache(content, listener);
        }
    }
}
