/*
 * Tests three content helpers under Robolectric: AndroidDownloader with its tasks,
 * ContentSetManager through a subclass, and JSONUtil. QueryableDownloadManager is installed for
 * every test through @Config and answers queries from the request shadows. A test therefore drives
 * a download by setting status and sizes on request(id), then broadcasting completion with
 * complete(id), which also runs the main looper. Downloads are addressed by enqueue order,
 * request(0) being the first. Progress turns each callback into a string, so event order is
 * compared as text.
 */
package fi.solnotec.content;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * L8 ContentSetManager, L9 AndroidDownloader (on Robolectric's DownloadManager) and L10 JSONUtil.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContentHelpersTest.QueryableDownloadManager.class)
public class ContentHelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric's ShadowDownloadManager, answering queries with a MatrixCursor (its own cursor has
     * no id column and no column count) filled from each request's shadow status and sizes.
     */
    @Implements(DownloadManager.class)
    public static class QueryableDownloadManager extends ShadowDownloadManager {
        /**
         * Static, so one value applies to every row and persists across queries until a test sets
         * it again.
         */
        static int reason;

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The ids are null when the query carries no id filter, and then every known request
            // is returned.
            long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                    DownloadManager.COLUMN_URI, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                    DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION,
                    DownloadManager.COLUMN_LOCAL_FILENAME});
            // Only ids zero to nine are scanned, and with a filter only its first id is matched; a
            // query for id 1 yields just the row of the second request.
            for (long id = 0; id < 10; id++) {
                DownloadManager.Request request = getRequest(id);
                if (request != null && (ids == null || ids[0] == id)) {
                    ShadowRequest r = Shadow.extract(request);
                    // A pending download has no local file yet.
                    cursor.addRow(new Object[] {id, r.getUri(), r.getStatus(), reason, r.getTotalSize(),
                            r.getBytesSoFar(), r.getTitle(), r.getDescription(),
                            r.getStatus() == DownloadManager.STATUS_PENDING ? null : r.getDestination().getPath()});
                }
            }
            // The cursor is returned before its first row; the caller moves it.
            return cursor;
        }
    }

    /** Records "status" or "status bytes/total" per callback, from any thread. */
    static class Progress implements AndroidDownloadTask.DownloadProgressListener {
        /**
         * Synchronized because the downloader's progress timer adds events on its own thread while
         * the test thread reads them.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onDownloadProgress(AndroidDownloadTask task, int status, long received, long total) {
            // A negative received count records the status alone; status 1003 with 40 of 100 bytes
            // records "1003 40/100".
            events.add(received < 0 ? "" + status : status + " " + received + "/" + total);
        }
    }

    private QueryableDownloadManager downloads() {
        // The shadow of the application's download service, which @Config makes a
        // QueryableDownloadManager.
        return Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        return Shadow.extract(downloads().getRequest(id));
    }

    private void complete(long id) {
        // The completion is broadcast for one id, and the main looper is run so receivers on it
        // handle it before the test asserts.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadIsEnqueuedReportsProgressAndCompletes() throws Exception {
        AndroidDownloader downloader = new AndroidDownloader(app);
        // The maps folder does not exist yet; the assertion below shows startDownload creates it.
        File dest = new File(app.getExternalFilesDir(null), "maps/area.bin");
        AndroidDownloadTask task = downloader.createDownloadTaskToExternalPath("http://127.0.0.1/area.bin",
                dest.getPath());
        task.setTitle("Area map");
        Progress listener = new Progress();

        // A new download is reported as started and enqueues exactly one request.
        assertEquals(AndroidDownloadTask.DOWNLOAD_START, downloader.startDownload(task, listener));
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = request(0);
        assertEquals("http://127.0.0.1/area.bin", request.getUri().toString());
        assertEquals(dest.getPath(), request.getDestination().getPath());
        assertEquals("Area map", request.getTitle());
        assertTrue("the destination folder is made", dest.getParentFile().isDirectory());

        // The progress timer polls the download manager once a second.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(100);
        request.setBytesSoFar(40);
        // Waits up to five seconds for the timer to report the running download with its sizes.
        long end = System.currentTimeMillis() + 5000;
        while (!listener.events.contains("1003 40/100") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The downloader is paused before completion, and the completion is still reported
        // afterward.
        downloader.onPause();
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(0);
        // A snapshot, so the second broadcast below can be checked to add nothing.
        List<String> events = new ArrayList<>(listener.events);
        // The start event comes first, the sized progress event in between, and the completion
        // last.
        assertEquals("1006", events.get(0));
        assertTrue(events.contains("1003 40/100"));
        assertEquals("1001", events.get(events.size() - 1));

        // A repeated broadcast for a finished id adds no event.
        complete(0);
        assertEquals("a finished download is reported once", events.size(), listener.events.size());
    }

    private String path(String name) {
        return new File(app.getExternalFilesDir(null), name).getPath();
    }

    /** The events of a download that fails for the reason while its downloader is paused. */
    private String failedDownloadEvents(int reason) {
        // The downloader is paused before starting, so its events come only from the start and the
        // broadcast.
        AndroidDownloader downloader = new AndroidDownloader(app);
        AndroidDownloadTask task = downloader.createDownloadTaskToExternalPath("http://127.0.0.1/big.bin",
                new File(app.getExternalFilesDir(null), "big.bin").getPath());
        Progress listener = new Progress();
        downloader.onPause();
        downloader.startDownload(task, listener);

        request(0).setStatus(DownloadManager.STATUS_FAILED);
        // Set on the shadow class, so the failure row carries this reason when the downloader
        // queries it.
        QueryableDownloadManager.reason = reason;
        complete(0);
        return listener.events.toString();
    }

    @Test
    public void failedDownloadIsReportedAsFailedWhilePaused() {
        // A DownloadManager error reason gives one start event and one failure event.
        assertEquals("[1006, -1000]", failedDownloadEvents(DownloadManager.ERROR_INSUFFICIENT_SPACE));
    }

    @Test
    public void httpErrorIsReportedAsFailedOnce() {
        // An HTTP status as the reason gives the same two events as an error reason.
        assertEquals("[1006, -1000]", failedDownloadEvents(404));
    }

    @Test
    public void eachDownloaderHearsItsOwnCompletions() {
        AndroidDownloader first = new AndroidDownloader(app);
        AndroidDownloader second = new AndroidDownloader(app);
        // Both downloaders are paused and a third one is resumed, and each listener still receives
        // exactly its own download's completion, once.
        first.onPause();
        second.onPause();
        Progress a = new Progress();
        Progress b = new Progress();
        first.startDownload(first.createDownloadTaskToExternalPath("http://127.0.0.1/a.bin", path("a.bin")), a);
        second.startDownload(second.createDownloadTaskToExternalPath("http://127.0.0.1/b.bin", path("b.bin")), b);
        new AndroidDownloader(app).onResume();

        request(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request(1).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(0);
        complete(1);
        assertEquals("[1006, 1001]", a.events.toString());
        assertEquals("[1006, 1001]", b.events.toString());
    }

    @Test
    public void downloadRemovedFromTheManagerIsReportedAsCancelled() {
        AndroidDownloader downloader = new AndroidDownloader(app);
        Progress listener = new Progress();
        downloader.startDownload(downloader.createDownloadTaskToExternalPath("http://127.0.0.1/a.bin",
                path("a.bin")), listener);

        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).remove(0);
        waitFor("the cancellation", () -> listener.events.contains("1008"));
        downloader.onPause();
    }

    @Test
    public void downloadToADestinationIsFoundByItsLocalPath() {
        AndroidDownloader downloader = new AndroidDownloader(app);
        downloader.startDownload(downloader.createDownloadTaskToExternalPath("http://127.0.0.1/a.bin",
                path("a.bin")), null);
        // Pending rows carry no local filename, so a path lookup cannot match them and the answer
        // is false until the status is running.
        request(0).setStatus(DownloadManager.STATUS_PENDING);
        assertFalse(downloader.isDownloadingToDestination(path("a.bin")));

        request(0).setStatus(DownloadManager.STATUS_RUNNING);
        assertTrue(downloader.isDownloadingToDestination(path("a.bin")));
        // This download goes to the public Downloads folder with a relative path; a fresh task
        // with the same arguments finds it as active.
        downloader.startDownload(downloader.createDownloadTaskToExternalFiles("http://127.0.0.1/b.bin",
                Environment.DIRECTORY_DOWNLOADS, "maps/b.bin"), null);
        request(1).setStatus(DownloadManager.STATUS_RUNNING);
        assertTrue(downloader.createDownloadTaskToExternalFiles("http://127.0.0.1/b.bin",
                Environment.DIRECTORY_DOWNLOADS, "maps/b.bin").findActiveDownloadToDestination());
    }

    @Test
    public void fileOnDiskCompletesAtOnceAndTheLastListenerCancels() throws Exception {
        AndroidDownloader downloader = new AndroidDownloader(app);
        // Paused so no timer polls while the file-based cases run.
        downloader.onPause();
        File done = new File(app.getExternalFilesDir(null), "done.bin");
        // An existing, even empty, file at the destination makes startDownload report completion
        // at once and enqueue nothing.
        new FileOutputStream(done).close();
        Progress first = new Progress();
        assertEquals(AndroidDownloadTask.DOWNLOAD_COMPLETE, downloader.startDownload(
                downloader.createDownloadTaskToExternalPath("http://127.0.0.1/done.bin", done.getPath()), first));
        assertEquals("[1001]", first.events.toString());
        assertEquals(0, downloads().getRequestCount());

        String uri = "http://127.0.0.1/new.bin";
        String path = new File(app.getExternalFilesDir(null), "new.bin").getPath();
        Progress second = new Progress();
        // The same address and path requested twice share one download; the second call answers
        // DOWNLOAD_ONGOING and adds its listener.
        downloader.startDownload(downloader.createDownloadTaskToExternalPath(uri, path), first);
        assertEquals(AndroidDownloadTask.DOWNLOAD_ONGOING,
                downloader.startDownload(downloader.createDownloadTaskToExternalPath(uri, path), second));

        // Cancelling for one listener returns false and keeps the request while another listener
        // remains; cancelling for the last one removes it and reports the cancellation only to
        // that listener.
        assertFalse(downloader.cancelDownload(uri, first));
        assertEquals(1, downloads().getRequestCount());
        assertTrue(downloader.cancelDownload(uri, second));
        assertEquals(0, downloads().getRequestCount());
        assertEquals("[" + AndroidDownloadTask.DOWNLOAD_CANCELED + "]", second.events.toString());
    }

    /** A set whose retrieval is done at once. */
    static class ContentSet extends ContentSetManager {
        /**
         * Counts calls to doRequestContentSet, so a test can show when a retrieval is skipped.
         */
        int retrievals;

        ContentSet(Context context) {
            super(context);
        }

        @Override
        protected void doRequestContentSet() {
            retrievals++;
            // The ready flag is set before notifying, so later requests see ready content and skip
            // retrieval.
            mIsContentReady = true;
            notifyContentSetReady();
        }
    }

    @Test
    public void contentSetIsRetrievedOnceAndReportedOnTheMainLooper() {
        ContentSet set = new ContentSet(app);
        final List<String> events = new ArrayList<>();
        set.setContentSetListener(new ContentSetListener() {
            @Override public void onContentSetRetrievalStarted() { events.add("started"); }
            @Override public void onContentSetRetrievalProgress(int loaded, int total) { events.add("progress"); }
            @Override public void onContentSetReady() { events.add("ready"); }
            @Override public void onContentSetRetrievalError() { events.add("error"); }
        });

        set.requestContentSet();
        // Callbacks are posted to the main looper, so nothing is recorded until it runs.
        assertTrue(events.isEmpty());
        ShadowLooper.idleMainLooper();
        set.requestContentSet();
        ShadowLooper.idleMainLooper();
        // The first request reports started then ready; the second finds the set ready and reports
        // only ready, without another retrieval.
        assertEquals("[started, ready, ready]", events.toString());
        assertEquals(1, set.retrievals);

        // Clearing the set makes the next request retrieve again.
        set.clearContentSet();
        set.requestContentSet();
        ShadowLooper.idleMainLooper();
        assertEquals(2, set.retrievals);
    }

    @Test
    public void jsonValuesFallBackToTheDefault() throws Exception {
        JSONObject json = new JSONObject("{\"id\":\"12\",\"bad\":\"x\",\"none\":null,\"f\":\"2.5\",\"empty\":\"\"}");
        // A numeric string parses as a long, while a non-numeric value or a missing key gives the
        // default.
        assertEquals(Long.valueOf(12), JSONUtil.parseLong(json, "id", -1L));
        assertEquals(Long.valueOf(-1), JSONUtil.parseLong(json, "bad", -1L));
        assertEquals(Long.valueOf(-1), JSONUtil.parseLong(json, "missing", -1L));
        assertEquals(2.5f, JSONUtil.parseFloat(json, "f", 0f), 0f);
        // An empty string and a JSON null both fall back to the given default.
        assertEquals(7f, JSONUtil.parseFloat(json, "empty", 7f), 0f);
        assertEquals("dflt", JSONUtil.parseString(json, "none", "dflt"));

        // A null value leaves the existing "12" untouched.
        JSONUtil.putJSONLong(json, "id", null);
        // 1 << 40 is 1099511627776, beyond int range, and it reads back as the same long.
        JSONUtil.putJSONLong(json, "big", 1L << 40);
        assertEquals("12", json.getString("id"));
        assertEquals(Long.valueOf(1L << 40), JSONUtil.parseLong(json, "big", null));
    }
}
