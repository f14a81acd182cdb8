package fi.solnotec.content;

import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.util.FileUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content parsed into either a JSONObject or a JSONArray. It is ready once either one is set.
 */
public class JsonContent extends Content {

    private static final String TAG = "JsonContent";

    public interface UpdateListener {
        /** Called when JSON content retrieval completes successfully. */
        public boolean onJsonReady(JsonContent jsonContent);

        /** Called when JSON content retrieval is aborted with an error, such as
         * download error, or JSON is in invalid format. */
        public boolean onJsonRetrievalError(JsonContent jsonContent);

        /** Called when JSON content downloading begins and provides progress notifications.
         */
        public void onJsonDownloadProgress(JsonContent jsonContent, int current,
                int total);

        /** Called when JSON download issues an HTTP redirect. */
        public void onJsonDownloadRedirected(JsonContent jsonContent,
                String location);

        /** Called when JSON content download has just completed, but nothing
         * has been realized yet. */
        public boolean onJsonDownloadReady(JsonContent jsonContent);
    }

    /** Parsed JSON object. */
    protected JSONObject mJson = null;

    /** Parsed JSON array. */
    protected JSONArray mJsonArray = null;


    public JsonContent(JsonContentManager contentManager, String contentUrl, File cacheFile) {
        super(contentManager, contentUrl, cacheFile);

        mRequestContentType = "application/json";
    }


    @Override
    public boolean isReady() {
        return mJson != null || mJsonArray != null;
    }


    public JSONObject getJsonObject() {
        return mJson;
    }


    public JSONArray getJsonArray() {
        return mJsonArray;
    }


    /**
     * Parse JSON.
     */
    @Override
    protected synchronized boolean realize(byte[] jsonBytes) {
        if(jsonBytes == null || jsonBytes.length == 0) {
            return false;
        }

        try {
            // Decodes with the platform default charset. Whitespace and a byte-order mark may come
            // before the first bracket.
            String json = new String(jsonBytes).replaceFirst("^\uFEFF", "").trim();
            if(json.startsWith("{")) {
                mJson = new JSONObject(json);
            } else if(json.startsWith("[")) {
                mJsonArray = new JSONArray(json);
            }
        } catch (JSONException e) {
            Logger.logE(TAG, Log.getStackTraceString(e));
        }

        return (mJson != null || mJsonArray != null);
    }


    @Override
    protected synchronized boolean realize(File file)
    throws IOException {
        // Loads the whole file into memory, then parses it like downloaded bytes.
        return realize(FileUtils.loadFile(file));
    }


    @Override protected void unrealize() {
        mJson = null;
        mJsonArray = null;

        // Only requests a collection once the parsed data is dropped. The JVM may ignore the
        // request.
        System.gc();
    }


    @Override
    protected synchronized void notifyOnContentDownloadProgress(Object listener,
            int current, int total) {
        // Listeners that do not implement JsonContent.UpdateListener are skipped. The boolean
        // variants below then return true.
        if(listener instanceof JsonContent.UpdateListener) {
            ((JsonContent.UpdateListener)listener).onJsonDownloadProgress(
                    this, current, total);
        }
    }


    @Override
    protected synchronized void notifyOnContentDownloadRedirected(Object listener, String aLocation) {
        if(listener instanceof JsonContent.UpdateListener) {
            ((JsonContent.UpdateListener)listener).onJsonDownloadRedirected(this, aLocation);
        }
    }


    @Override
    protected synchronized boolean notifyOnContentDownloadReady(Object listener) {
        if(listener instanceof JsonContent.UpdateListener) {
            return ((JsonContent.UpdateListener) listener).onJsonDownloadReady(this);
        }
        return true;
    }


    @Override
    protected synchronized boolean notifyOnContentReady(Object listener) {
        if(listener instanceof JsonContent.UpdateListener) {
            return ((JsonContent.UpdateListener) listener).onJsonReady(this);
        }
        return true;
    }


    @Override
    protected synchronized boolean notifyOnContentRetrievalError(Object listener) {
        if(listener instanceof JsonContent.UpdateListener) {
            return ((JsonContent.UpdateListener)listener).onJsonRetrievalError(this);
        }
        return true;
    }
}
