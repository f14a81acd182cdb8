// Stand-in for the app's REST API backend (the hosts in Comms.getApiUrl) and for the Cognito user pool's
// password check: serves the app's calls (ping, events, users, counters, inspections, the log entries, info
// messages and the push token) under /api/ on 127.0.0.1, plus /api/login for the sign-in stand-in and plain files
// from stubs/files/ under /files/. State is kept in memory.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The seed file holds "users" (username, password, sub, firstName, lastName, title, address),
 * "events" (the app's Event JSON plus "admins", a list of subs) and "infoMessages" (plus "seenBy",
 * a list of subs). Per user, an event gets "isAdmin" and, while the user's worker status is
 * "active", "shift": "active". Files are served from the "files" folder beside the seed's folder.
 */
public class ApiServer {

    private static final String[] ENTRY_TYPES = {"assistances", "incidents", "buildings", "closecalls"};

    private final HttpServer http;
    private final JsonObject state;
    private final File files;
    // Sign-in tokens handed out by login, to the user's sub.
    private final Map<String, String> tokens = new HashMap<>();

    private ApiServer(int port, File seed) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(seed.toPath()), StandardCharsets.UTF_8)) {
            state = JsonParser.parseReader(reader).getAsJsonObject();
        }
        files = new File(seed.getAbsoluteFile().getParentFile().getParentFile(), "files");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::api);
        http.createContext("/files/", this::file);
        http.start();
    }

    /**
     * Starts serving on 127.0.0.1. Port 0 takes a free port (see getPort).
     */
    public static ApiServer start(int port, File seed) throws IOException {
        return new ApiServer(port, seed);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The live state: the seed's "users", "events" and "infoMessages" as the calls have changed
     * them (a user's push token is kept as "firebaseToken"). Read it between calls.
     */
    public JsonObject state() {
        return state;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer server = start(port, new File(args.length > 1 ? args[1] : "stubs/data/seed.json"));
        System.out.println("API at http://127.0.0.1:" + server.getPort() + "/api/ , files under /files/");
    }

    private void api(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring("/api/".length()).split("/");
        String id = path.length > 1 ? path[1] : null;
        String call = ex.getRequestMethod() + " " + path[0] + (id != null ? "/{id}" : "");
        int code;
        Object reply;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            synchronized (this) {
                String sub = tokens.get(ex.getRequestHeaders().getFirst("Authorization"));
                if ("POST login".equals(call)) {
                    reply = login(str(body, "username"), str(body, "password"));
                    code = reply != null ? 200 : 401;
                    reply = reply != null ? reply : message("Incorrect username or password.");
                } else if (sub == null && !"GET ping".equals(call)) {
                    // Unknown tokens get 401, but not the connection test: after a restart its ping tells that the server is back
                    code = 401;
                    reply = message("unknown token");
                } else {
                    reply = call(call, id, body, sub, ex.getRequestURI().getRawQuery());
                    code = reply instanceof Integer ? (Integer) reply : 200;
                    if (reply instanceof Integer) {
                        reply = code < 300 ? null : message(code == 404 ? "not found" : "refused");
                    }
                }
            }
        } catch (RuntimeException e) {
            code = 400;
            reply = message(String.valueOf(e));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        String type = reply instanceof JsonElement ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
        send(ex, code, type, reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers one authenticated call: a JsonElement or a String (200), or an Integer status code
     * with no body of its own.
     */
    private Object call(String call, String id, JsonObject body, String sub, String query) {
        JsonObject event;
        JsonObject item;
        switch (call) {
            case "GET ping":
                return "ok";

            case "GET events":
                JsonArray list = new JsonArray();
                for (JsonElement e : state.getAsJsonArray("events")) {
                    list.add(forUser(e.getAsJsonObject(), sub));
                }
                return list;

            case "GET events/{id}":
                event = event(id);
                return event == null ? (Object) 404 : forUser(event, sub);

            case "PUT events":
                event = event(str(body, "event"));
                if (event == null) {
                    return 404;
                }
                item = worker(event, sub);
                if (item == null) {
                    item = new JsonObject();
                    item.addProperty("sub", sub);
                    event.getAsJsonArray("workers").add(item);
                }
                if ("startShift".equals(str(body, "op"))) {
                    if ("active".equals(str(item, "status"))) {
                        return 204;
                    }
                    item.addProperty("status", "active");
                } else if ("stopShift".equals(str(body, "op"))) {
                    item.addProperty("status", "inactive");
                } else {
                    return 400;
                }
                return 201;

            case "PUT events/{id}":
                // Call to shift: the workers become exactly the listed subs, new ones as "called"
                event = event(id);
                if (event == null) {
                    return 404;
                }
                if (!isAdmin(event, sub)) {
                    return 403;
                }
                JsonArray workers = new JsonArray();
                for (JsonElement s : body.getAsJsonArray("workers")) {
                    item = worker(event, s.getAsString());
                    if (item == null) {
                        item = new JsonObject();
                        item.addProperty("sub", s.getAsString());
                        item.addProperty("status", "called");
                    }
                    if (!workers.contains(item)) {
                        workers.add(item);
                    }
                }
                event.add("workers", workers);
                return workers;

            case "GET users/{id}":
                event = event(id);
                if (event == null) {
                    return 404;
                }
                JsonArray eventUsers = new JsonArray();
                JsonArray callToShift = new JsonArray();
                for (JsonElement e : state.getAsJsonArray("users")) {
                    JsonObject user = new JsonObject();
                    for (String key : new String[]{"sub", "firstName", "lastName", "title", "address"}) {
                        user.add(key, e.getAsJsonObject().get(key));
                    }
                    callToShift.add(user);
                    if (worker(event, str(user, "sub")) != null) {
                        eventUsers.add(user);
                    }
                }
                JsonObject users = new JsonObject();
                users.add("eventUsers", eventUsers);
                users.add("callToShift", callToShift);
                return users;

            case "GET counters":
                event = event(query != null && query.startsWith("event=") ? decode(query.substring(6)) : null);
                return event == null ? (Object) 404 : event.getAsJsonArray("counters");

            case "PUT counters/{id}":
                item = find("counters", id);
                if (item == null) {
                    return 404;
                }
                // The +/- buttons send delta 0, meaning one step
                int delta = Math.max(1, body.has("delta") ? body.get("delta").getAsInt() : 0);
                if ("decrement".equals(str(body, "op"))) {
                    delta = -delta;
                } else if (!"increment".equals(str(body, "op"))) {
                    return 400;
                }
                int max = item.has("max") ? item.get("max").getAsInt() : 0;
                int value = item.get("value").getAsInt() + delta;
                value = Math.max(0, max > 0 ? Math.min(value, max) : value);
                item.addProperty("value", value);
                return String.valueOf(value);

            case "PUT inspections/{id}":
                item = find("inspections", id);
                if (item == null) {
                    return 404;
                }
                JsonObject inspector = user(sub);
                item.addProperty("time", body.has("time") ? str(body, "time") : now());
                item.addProperty("finalInspection", body.has("finalInspection") && body.get("finalInspection").getAsBoolean());
                item.addProperty("firstName", str(inspector, "firstName"));
                item.addProperty("lastName", str(inspector, "lastName"));
                return item;

            case "POST firebase":
                user(sub).addProperty("firebaseToken", str(body, "token"));
                return new JsonObject();

            case "GET infomessages":
                JsonArray messages = new JsonArray();
                for (JsonElement e : state.getAsJsonArray("infoMessages")) {
                    item = e.getAsJsonObject().deepCopy();
                    item.remove("seenBy");
                    item.addProperty("seen", seenBy(e.getAsJsonObject()).contains(new JsonPrimitive(sub)));
                    messages.add(item);
                }
                return messages;

            case "POST infomessages":
                item = byId(state.getAsJsonArray("infoMessages"), str(body, "infoMessage"));
                if (item == null) {
                    return 404;
                }
                if (!seenBy(item).contains(new JsonPrimitive(sub))) {
                    seenBy(item).add(sub);
                }
                return new JsonObject();
        }

        for (String type : ENTRY_TYPES) {
            if (call.equals("POST " + type)) {
                // A new entry: fresh id, author from the token, appended to its event's list
                event = event(str(body, "event"));
                if (event == null) {
                    return 404;
                }
                body.addProperty("id", UUID.randomUUID().toString());
                body.addProperty("sub", sub);
                if (!event.has(type)) {
                    event.add(type, new JsonArray());
                }
                event.getAsJsonArray(type).add(body);
                return body;
            } else if (call.equals("PUT " + type + "/{id}")) {
                // Replaces the entry's fields; it keeps its id and author
                item = find(type, id);
                if (item == null) {
                    return 404;
                }
                String author = str(item, "sub");
                for (String key : new ArrayList<>(item.keySet())) {
                    item.remove(key);
                }
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    item.add(e.getKey(), e.getValue());
                }
                item.addProperty("id", id);
                item.addProperty("sub", author);
                return item;
            }
        }
        return 404;
    }

    /**
     * A fresh token for a known user name and password, or null.
     */
    private JsonObject login(String username, String password) {
        for (JsonElement e : state.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (str(user, "username").equals(username) && str(user, "password").equals(password)) {
                JsonObject reply = new JsonObject();
                // The token is a random UUID that stays valid until this server stops, unlike a
                // Cognito user pool, which signs in with signed JWTs that expire.
                reply.addProperty("token", UUID.randomUUID().toString());
                reply.addProperty("sub", str(user, "sub"));
                tokens.put(str(reply, "token"), str(user, "sub"));
                return reply;
            }
        }
        return null;
    }

    /**
     * The event as this user sees it: isAdmin and shift are the user's own.
     */
    private JsonObject forUser(JsonObject event, String sub) {
        JsonObject copy = event.deepCopy();
        copy.remove("admins");
        copy.addProperty("isAdmin", isAdmin(event, sub));
        JsonObject worker = worker(event, sub);
        if (worker != null && "active".equals(str(worker, "status"))) {
            copy.addProperty("shift", "active");
        }
        return copy;
    }

    private static boolean isAdmin(JsonObject event, String sub) {
        return event.has("admins") && event.getAsJsonArray("admins").contains(new JsonPrimitive(sub));
    }

    private JsonObject event(String id) {
        return byId(state.getAsJsonArray("events"), id);
    }

    private JsonObject user(String sub) {
        for (JsonElement e : state.getAsJsonArray("users")) {
            if (sub.equals(str(e.getAsJsonObject(), "sub"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject worker(JsonObject event, String sub) {
        if (!event.has("workers")) {
            event.add("workers", new JsonArray());
        }
        for (JsonElement e : event.getAsJsonArray("workers")) {
            if (sub.equals(str(e.getAsJsonObject(), "sub"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The item with this id in the named list of any event.
     */
    private JsonObject find(String list, String id) {
        for (JsonElement e : state.getAsJsonArray("events")) {
            JsonObject item = byId(e.getAsJsonObject().getAsJsonArray(list), id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    private static JsonObject byId(JsonArray list, String id) {
        if (list != null && id != null) {
            for (JsonElement e : list) {
                if (id.equals(str(e.getAsJsonObject(), "id"))) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonArray seenBy(JsonObject message) {
        if (!message.has("seenBy")) {
            message.add("seenBy", new JsonArray());
        }
        return message.getAsJsonArray("seenBy");
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject message(String text) {
        JsonObject object = new JsonObject();
        object.addProperty("message", text);
        return object;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private void file(HttpExchange ex) throws IOException {
        File file = new File(files, ex.getRequestURI().getPath().substring("/files/".length()));
        int code = file.isFile() ? 200 : 404;
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        if (code == 200) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }
}
