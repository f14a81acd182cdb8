/*
 * Runs a local HTTP server for tests that answers each path from the files map and appends every
 * requested path, in order, to requests. Tests fill files and read requests while the server's own
 * thread handles calls, hence the concurrent collections.
 */
package fi.solnotec.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the tests' files over HTTP on 127.0.0.1 and a free port; unknown paths get 404. Records
 * the paths asked for.
 */
public class TestHttpServer {

    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpServer mServer;

    public TestHttpServer() throws IOException {
        // Port 0 lets the system pick a free port; base() reads the actual one back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body = files.get(path);
        // Length -1 sends no body with a 404, while a 200 declares exactly body.length bytes, for
        // example 12 for a 12-byte file.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** http://127.0.0.1:port */
    public String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        // Delay 0 stops at once without waiting for open exchanges.
        mServer.stop(0);
    }
}
