package fi.solnotec.content;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fi.solnotec.util.FileUtils;
import fi.solnotec.util.StringUtil;
import fi.solnotec.util.XmlUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * L6: the content managers download from local HTTP servers on 127.0.0.1, write and reuse cache
 * files, follow redirects, move to the next server on 404 and retry after a timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

    /**
     * Plain ASCII, so its character count equals the byte count the download progress reaches.
     */
    private static final String DATA = "{\"name\":\"pokeloki\",\"count\":3}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Each exchange runs on its own pool thread, so a stalled /slow.json blocks no other request;
     * shutdownNow interrupts that stall.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** Hits per path, over all servers. */
    private final Map<String, AtomicInteger> hits = new HashMap<>();
    private String base;

    @Before
    public void setUp() throws IOException {
        base = startServer(new HashMap<String, byte[]>() {{
            put("/data.json", DATA.getBytes(StandardCharsets.UTF_8));
            put("/new.bin", new byte[] {1, 2, 3, 4});
            put("/slow.json", "[1,2]".getBytes(StandardCharsets.UTF_8));
        }});
    }

    @After
    public void tearDown() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        pool.shutdownNow();
    }

    /**
     * Serves the given bodies; "/old.bin" redirects to "/new.bin"; the first "/slow.json" stalls;
     * "/cut.json" breaks off in its body.
     */
    private String startServer(final Map<String, byte[]> bodies) throws IOException {
        // Port 0 lets the system pick a free port, and the address is built from the port actually
        // bound.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String address = "http://127.0.0.1:" + server.getAddress().getPort();
        server.setExecutor(pool);
        server.createContext("/", (HttpExchange ex) -> {
            String path = ex.getRequestURI().getPath();
            int hit;
            // Handlers run concurrently, so the map is locked; hit is this request's number for
            // the path, 1 for the first /slow.json.
            synchronized (hits) {
                hits.computeIfAbsent(path, k -> new AtomicInteger());
                hit = hits.get(path).incrementAndGet();
            }
            if (path.equals("/old.bin")) {
                ex.getResponseHeaders().add("Location", address + "/new.bin");
                // A length of -1 sends the 302 with no body.
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/cut.json")) {
                // Length 0 makes the reply chunked; throwing before close leaves it without its
                // end, so the client reads a cut-off body.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write("[1,".getBytes(StandardCharsets.UTF_8));
                ex.getResponseBody().flush();
                throw new IOException("the connection breaks off");
            } else if (!bodies.containsKey(path)) {
                // Paths without a body answer 404, which the mirror test relies on.
                ex.sendResponseHeaders(404, -1);
            } else {
                if (path.equals("/slow.json") && hit == 1) {
                    // Only the first request stalls, 1.5 seconds; if interrupted the handler
                    // returns without replying.
                    try { Thread.sleep(1500); } catch (InterruptedException e) { return; }
                }
                byte[] body = bodies.get(path);
                ex.sendResponseHeaders(200, body.length);
                // The declared length matches the body, and closing the stream ends the body.
                try (OutputStream os = ex.getResponseBody()) { os.write(body); }
            }
            // Ends the exchange for the 302 and 404 branches, which open no body stream.
            ex.close();
        });
        server.start();
        servers.add(server);
        return address;
    }

    private int hits(String path) {
        synchronized (hits) {
            // A path never requested counts as zero.
            return hits.containsKey(path) ? hits.get(path).get() : 0;
        }
    }

    /** Records the JSON callbacks; answering true releases it after "ready", "error" or "downloaded". */
    static class JsonListener implements JsonContent.UpdateListener {
        final List<String> events = new ArrayList<>();
        JSONObject json;
        int lastProgress;

        @Override public boolean onJsonReady(JsonContent c) {
            events.add("ready");
            // Falls back to an empty object, so json is set after every ready callback.
            json = c.getJsonObject() != null ? c.getJsonObject() : new JSONObject();
            return true;
        }
        @Override public boolean onJsonRetrievalError(JsonContent c) { events.add("error"); return true; }
        /**
         * Keeps only the latest byte count reported.
         */
        @Override public void onJsonDownloadProgress(JsonContent c, int current, int total) { lastProgress = current; }
        @Override public void onJsonDownloadRedirected(JsonContent c, String location) { events.add("redirected"); }
        @Override public boolean onJsonDownloadReady(JsonContent c) { events.add("downloaded"); return true; }
    }

    @Test
    public void downloadWritesTheCacheFileThatTheNextRequestIsServedFrom() throws Exception {
        JsonContentManager manager = new JsonContentManager(context, "json_cache");
        String uri = base + "/data.json";
        JsonListener download = new JsonListener();

        // A download request reports "downloaded", not "ready".
        manager.requestDownload(uri, download);
        assertTrue("the request waits for the main looper", download.events.isEmpty());
        waitFor("the download", () -> !download.events.isEmpty());
        assertEquals("[downloaded]", download.events.toString());
        assertEquals(DATA.length(), download.lastProgress);
        File cacheFile = manager.getCacheFile(uri);
        // The cache file is the SHA-256 digest of the full address plus .json, inside the named
        // folder under the app's files folder.
        assertEquals(new File(context.getFilesDir(), "json_cache/" + StringUtil.getDigestSHA256(uri) + ".json"),
                cacheFile);
        assertEquals(DATA, new String(FileUtils.loadFile(cacheFile), StandardCharsets.UTF_8));

        JsonListener listener = new JsonListener();
        // A plain request is answered from that file, so the server still counts one hit.
        manager.request(uri, listener);
        waitFor("the callback", () -> !listener.events.isEmpty());
        assertEquals("[ready]", listener.events.toString());
        assertEquals("pokeloki", listener.json.getString("name"));
        assertEquals("the server is not asked again", 1, hits("/data.json"));

        JsonListener fresh = new JsonListener();
        // With false as the second argument the server is asked before the cache, raising the
        // count to two.
        manager.request(uri, false, fresh);
        waitFor("the callback", () -> !fresh.events.isEmpty());
        assertEquals("the server goes before the cache", 2, hits("/data.json"));
    }

    @Test
    public void redirectIsFollowedAndAnUncachedRequestKeepsTheBytesInMemory() throws Exception {
        RawContentManager manager = new RawContentManager(context, "raw_cache");
        // A one-slot array, because the anonymous listener can only change a final variable's
        // contents.
        final byte[][] bytes = new byte[1][];
        final String uri = base + "/old.bin";
        // The uncached request keeps the bytes in memory only, so the address is not cached
        // afterwards.
        manager.requestNocache(uri, new RawContent.UpdateListener() {
            @Override public boolean onRawContentReady(RawContent c) { bytes[0] = c.getBytes(); return true; }
            // An empty array ends the wait on error too, and the byte comparison then fails.
            @Override public boolean onRawContentRetrievalError(RawContent c) { bytes[0] = new byte[0]; return true; }
            @Override public void onRawDownloadProgress(RawContent c, int current, int total) { }
            @Override public void onRawDownloadRedirected(RawContent c, String location) { }
            @Override public boolean onRawContentDownloadReady(RawContent c) { return true; }
        });
        waitFor("the bytes", () -> bytes[0] != null);

        assertArrayEquals(new byte[] {1, 2, 3, 4}, bytes[0]);
        // The redirect is followed once to /new.bin.
        assertEquals(1, hits("/new.bin"));
        assertFalse(manager.isCached(uri));
    }

    @Test
    public void cacheFilesAreNamedWrittenFoundAndCleared() throws Exception {
        JsonContentManager manager = new JsonContentManager(context, "c");
        Cache cache = new Cache(context, "c");
        // An address with path and query still maps to a name ending in .json.
        String uri = base + "/a/b.json?v=1";
        assertEquals(manager.getCacheFile(uri), cache.getCacheFileFromUri(uri));
        assertTrue(Cache.getFilenameFromUri(uri).endsWith(".json"));
        // A plain file path maps to that same file, not into the cache folder.
        assertEquals(new File("/sdcard/x.png"), cache.getFileFromURI("/sdcard/x.png"));

        // Only the first 2500 of the 3000 bytes are written.
        cache.write(uri, new ByteArrayInputStream(new byte[3000]), 2500);
        assertEquals(2500, cache.getCacheFileFromUri(uri).length());
        assertTrue(manager.isCached(uri));
        assertTrue(manager.isCacheTimestampBefore(uri, new Date(System.currentTimeMillis() + 60000)));
        // The rename leaves exactly one .json file in the folder.
        assertTrue(cache.renameFile(uri, base + "/moved.json"));
        assertEquals(1, cache.getFilesWithSuffix(".json").length);

        cache.writeXml(base + "/doc.xml", XmlUtil.parseXML(
                new ByteArrayInputStream("<r>t</r>".getBytes(StandardCharsets.UTF_8))));
        assertEquals("t", cache.getXmlDocument(base + "/doc.xml").getDocumentElement().getTextContent());
        // clearCache removes the cached files but not the subfolder.
        new File(cache.getCachePath(), "sub").mkdir();
        manager.clearCache();
        assertArrayEquals("only the folder stays", new String[] {"sub"}, new File(cache.getCachePath()).list());
    }

    @Test
    public void notFoundMovesToTheNextServerAndFailsWhenNoneIsLeft() throws Exception {
        String mirror = startServer(new HashMap<String, byte[]>() {{
            put("/list.xml", "<list><item>a</item></list>".getBytes(StandardCharsets.UTF_8));
        }});
        XMLContentManager manager = new XMLContentManager(context, "xml_cache");
        // Servers are tried in the order added; the main server lacks /list.xml and answers 404,
        // so the mirror serves it.
        manager.addServerAddress(base);
        manager.addServerAddress(mirror);
        final List<String> events = new ArrayList<>();
        XMLContent.UpdateListener listener = new XMLContent.UpdateListener() {
            @Override public void onXmlContentDownloadProgress(XMLContent c, int current, int total) { }
            @Override public void onXmlContentDownloadRedirected(XMLContent c, String uri) { events.add(uri); }
            @Override public boolean onXmlContentDownloadReady(XMLContent c) { return true; }
            @Override public boolean onXmlContentReady(XMLContent c) {
                events.add(c.getDocument().getDocumentElement().getTextContent());
                return true;
            }
            @Override public boolean onXmlContentRetrievalError(XMLContent c) { events.add("error"); return true; }
        };

        manager.request("/list.xml", listener);
        waitFor("two callbacks", () -> events.size() == 2);
        // The redirect callback reports the mirror's full address before the ready callback
        // reports the text.
        assertEquals("[" + mirror + "/list.xml, a]", events.toString());
        // One hit per server, counted together in the shared map.
        assertEquals("the first server answered 404", 2, hits("/list.xml"));
        assertTrue(manager.isCached("/list.xml"));

        events.clear();
        // A path neither server has is tried once on each and ends in an error with no cache file.
        manager.request("/none.xml", listener);
        waitFor("the error", () -> events.contains("error"));
        assertEquals(2, hits("/none.xml"));
        assertFalse(manager.isCached("/none.xml"));
    }

    @Test
    public void readTimeoutIsRetriedAfterThreeSeconds() throws Exception {
        JsonContentManager manager = new JsonContentManager(context, "json_cache");
        String uri = base + "/slow.json";
        // The timeout is set on this address's content before the request, and 300 ms is shorter
        // than the first reply's 1.5-second stall.
        manager.createContent(uri).mReadTimeoutMs = 300;
        JsonListener listener = new JsonListener();

        manager.request(uri, listener);
        waitFor("the callback", () -> !listener.events.isEmpty());

        assertEquals("[ready]", listener.events.toString());
        // One stalled request and one retry.
        assertEquals(2, hits("/slow.json"));
    }

    @Test
    public void bodyCutShortIsRetriedLikeATimeout() throws Exception {
        // A raw socket lets the reply announce more bytes than it sends, which HttpServer does not
        // allow.
        final ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        final AtomicInteger connections = new AtomicInteger();
        pool.execute(() -> {
            // The first answer announces 15 bytes, sends 5 and closes the connection.
            while (connections.get() < 2) {
                try (Socket s = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads until the blank line that ends the request headers.
                    while (!in.readLine().isEmpty()) {
                        // request headers
                    }
                    // Both answers send the five body bytes; only the second announces the
                    // matching length.
                    int length = connections.incrementAndGet() == 1 ? 15 : 5;
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + length
                            + "\r\nConnection: close\r\n\r\n[1,2]").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    // accept fails once the socket is closed in the finally block, ending this
                    // task.
                    return;
                }
            }
        });
        try {
            JsonContentManager manager = new JsonContentManager(context, "json_cache");
            JsonListener listener = new JsonListener();
            manager.request("http://127.0.0.1:" + socket.getLocalPort() + "/cut.json", listener);
            waitFor("the callback", () -> !listener.events.isEmpty());

            assertEquals("[ready]", listener.events.toString());
            // The cut-off reply and the retry make two connections.
            assertEquals(2, connections.get());
        } finally {
            socket.close();
        }
    }

    @Test
    public void bodyBrokenOffLeavesNoCacheFile() {
        JsonContentManager manager = new JsonContentManager(context, "json_cache");
        JsonListener listener = new JsonListener();
        manager.request(base + "/cut.json", listener);
        waitFor("the callback", () -> !listener.events.isEmpty());

        // The chunked body that breaks off ends in an error, and no partial file is left in the
        // cache.
        assertEquals("[error]", listener.events.toString());
        assertFalse(manager.isCached(base + "/cut.json"));
    }

    @Test
    public void timedOutDownloadIsNotRetriedOnceEveryListenerIsReleased() throws Exception {
        // This socket never accepts, so a connection can open but never gets a reply and the read
        // times out.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            JsonContentManager manager = new JsonContentManager(context, "json_cache");
            String uri = "http://127.0.0.1:" + socket.getLocalPort() + "/none.json";
            Content content = manager.createContent(uri);
            content.mReadTimeoutMs = 300;
            JsonListener listener = new JsonListener();
            manager.request(uri, listener);
            waitFor("the download", content::isDownloading);
            // Waits until the main looper has a task scheduled, the pending retry.
            waitFor("the retry", () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);

            // Releasing the only listener before the retry runs; advancing four seconds then
            // passes its time, and the content is no longer downloading.
            manager.releaseContent(uri, listener, null);
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            assertFalse(content.isDownloading());
        }
    }

    @Test
    public void jsonAfterWhitespaceIsParsed() throws Exception {
        JsonContent content = (JsonContent) new JsonContentManager(context, "json_cache").createContent(base + "/x.json");
        // Leading CR, LF and space before the object still parse.
        assertTrue(content.realize(("\r\n " + DATA).getBytes(StandardCharsets.UTF_8)));
        assertEquals("pokeloki", content.getJsonObject().getString("name"));
    }

    /** How many descriptors this process holds open on the file (Linux). */
    private static int openDescriptors(File file) throws IOException {
        int count = 0;
        // Each entry of /proc/self/fd is a link to a file this process holds open, so this works
        // only on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Descriptors closed between listing and reading throw and are skipped.
                count += Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath()) ? 1 : 0;
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return count;
    }

    @Test
    public void cachedThumbnailFileIsClosedAfterLoading() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // The content is created without a request and filled directly from the PNG bytes.
        ImageContent image = (ImageContent) new ImageContentManager(context, "image_cache").createContent(base + "/pic.png");
        assertTrue(image.realize(png.toByteArray()));
        // The first call writes the thumbnail file and the second reads it back; afterwards no
        // descriptor stays open on it.
        image.getThumbnail(2, 2, 0, 0, 0);
        assertTrue(image.getThumbFile(2, 2, 0, 0).isFile());
        image.getThumbnail(2, 2, 0, 0, 0);
        assertEquals(0, openDescriptors(image.getThumbFile(2, 2, 0, 0)));
    }

    @Test
    public void imageIsDecodedIntoABitmap() throws Exception {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // A separate server serves the 3 by 2 PNG so the full request path is used.
        String address = startServer(new HashMap<String, byte[]>() {{
            put("/pic.png", png.toByteArray());
        }});
        ImageContentManager manager = new ImageContentManager(context, "image_cache");
        final int[] size = new int[2];
        manager.request(address + "/pic.png", new ImageContent.UpdateListenerBase() {
            @Override public boolean onImageReady(ImageContent c) {
                size[0] = c.getBitmap().getWidth();
                size[1] = c.getBitmap().getHeight();
                return true;
            }
        });
        // A width of zero means the image callback has not run yet.
        waitFor("the size", () -> size[0] != 0);
        assertArrayEquals(new int[] {3, 2}, size);
    }
}
