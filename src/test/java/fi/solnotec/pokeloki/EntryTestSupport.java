package fi.solnotec.pokeloki;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.shape.ShapeAppearancePathProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the log entry jobs: the admin's running shift on event 1, clicks on the views shown,
 * dialogs, and a recording pass-through in front of the replacement server. The recorder holds the
 * app's calls ("METHOD /path body"); stopping it makes the server unreachable for the app, and
 * dropRequests makes it fail in the middle of a call.
 */
@Config(shadows = EntryTestSupport.PlacesGeocoder.class, qualifiers = "w360dp-h2000dp")
public abstract class EntryTestSupport extends AppTestBase {
    protected final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** While set, the server takes each request and closes the connection unanswered, as if it went down. */
    protected volatile boolean dropRequests;
    private HttpServer recorder;
    private int recorderPort;

    /**
     * Legacy graphics compute Path.op through java.awt areas, seconds a call, and the material time
     * picker's AM/PM group asks for hundreds as it measures. Material's shared shape path provider
     * makes them for its edge intersection check and to join the overlapping edges it collected,
     * which the legacy Path never reports empty once closed. These tests draw nothing: both are
     * left out while they run.
     */
    @Before
    public void quickShapes() throws Exception {
        overlappedEdges = setShapeChecks(false, new Path() {
            @Override
            public void close() {
            }
        });
    }

    @After
    public void restoreShapes() throws Exception {
        setShapeChecks(true, overlappedEdges);
    }

    private Path overlappedEdges;

    /** Sets the shared provider's check and its path of overlapping edges; returns the path it had. */
    private static Path setShapeChecks(boolean check, Path overlaps) throws Exception {
        ShapeAppearancePathProvider shapes = ShapeAppearancePathProvider.getInstance();
        Method enable = ShapeAppearancePathProvider.class.getDeclaredMethod("setEdgeIntersectionCheckEnable", boolean.class);
        enable.setAccessible(true);
        enable.invoke(shapes, check);
        Field field = ShapeAppearancePathProvider.class.getDeclaredField("overlappedEdgePath");
        field.setAccessible(true);
        Path before = (Path) field.get(shapes);
        field.set(shapes, overlaps);
        return before;
    }

    @Before
    public void startRecorder() throws IOException {
        setServerReachable(true);
        System.setProperty("pokeloki.api.url", "http://127.0.0.1:" + recorderPort + "/api/");
    }

    @After
    public void stopRecorder() throws IOException {
        setServerReachable(false);
    }

    /** Starts or stops the address the app calls; the server keeps its state meanwhile. */
    protected void setServerReachable(boolean reachable) throws IOException {
        if (!reachable && recorder != null) {
            recorder.stop(1);
            recorder = null;
        } else if (reachable && recorder == null) {
            recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), recorderPort), 0);
            recorder.createContext("/", this::forward);
            recorder.start();
            recorderPort = recorder.getAddress().getPort();
        }
    }

    private void forward(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (dropRequests) {
            ex.close();
            return;
        }
        calls.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + new String(body, StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + ex.getRequestURI()).openConnection();
        c.setRequestMethod(ex.getRequestMethod());
        for (String header : new String[]{"Authorization", "Accept", "Content-Type"}) {
            if (ex.getRequestHeaders().getFirst(header) != null) {
                c.setRequestProperty(header, ex.getRequestHeaders().getFirst(header));
            }
        }
        if (body.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        byte[] reply = in == null ? new byte[0] : in.readAllBytes();
        ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Each recorded call that starts with the given "METHOD /path" sends neither the entry's id nor its author. */
    protected void assertSentWithoutIdAndSub(String path) {
        List<String> sent = calls(path);
        assertFalse(sent.isEmpty());
        for (String call : sent) {
            assertFalse(call, call.contains("\"id\"") || call.contains("\"sub\""));
        }
    }

    /** The recorded calls that start with the given "METHOD /path". */
    protected List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    /** Opens the user's running shift on event 1; the last known position is by the Helsinki railway square. */
    @Override
    protected void openShift(String user, String password) {
        super.openShift(user, password);
        setLastKnownLocation(60.1719, 24.9414);
    }

    /** The user accepts the location permission: before a menu button, or when the app asks. */
    protected void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (asked != null) {
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    asked, new int[]{PackageManager.PERMISSION_GRANTED});
            idle();
        }
    }

    protected void setLastKnownLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(6f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    protected void idle() {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    protected void click(int id) {
        View view = shown(id);
        assertNotNull("no view shown with id " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }

    /** Taps the editor card that holds the shown view with this id (a card takes its fragment's id). */
    protected void expandCard(int childId) {
        View card = shown(childId);
        while (!(card instanceof com.google.android.material.card.MaterialCardView)) {
            card = (View) card.getParent();
        }
        card.performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    /** Types into the first text field of the open dialog. */
    protected void type(String text) {
        ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class::isInstance)).setText(text);
    }

    protected AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected String alertTitle() {
        return ((TextView) find(alert().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    protected void press(int button) {
        alert().getButton(button).performClick();
        idle();
    }

    /** Taps an item of a bottom navigation bar shown now. */
    protected void tab(int barId, int itemId) {
        ((BottomNavigationView) shown(barId)).setSelectedItemId(itemId);
        idle();
    }

    /** The editor's bottom bar "done" item, then Yes in the confirm dialog. */
    protected void confirmEntry() {
        tab(R.id.editor_bottom_navigation, R.id.editor_bottom_navigation_edit_completed);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The person dialog from the persons card: role, sex and age items, then OK. */
    protected void addPerson(int role, int sex, int age) {
        if (shown(R.id.editor_persons_card_button_add) == null) {
            expandCard(R.id.editor_persons_card_count);
        }
        click(R.id.editor_persons_card_button_add);
        tab(R.id.person_dialog_role_menu, role);
        tab(R.id.person_dialog_gender_menu, sex);
        tab(R.id.person_dialog_age_menu, age);
        click(R.id.person_dialog_button_ok);
    }

    /** Checks the chip with this text in the tags card whose title is given. */
    protected void chip(String cardTitle, String tag) {
        ViewGroup chips = expandTags(cardTitle).findViewById(R.id.editor_tags_chip_group);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (((TextView) chips.getChildAt(i)).getText().toString().equals(tag)) {
                chips.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no chip " + tag + " under " + cardTitle);
    }

    /** Adds an own tag through the tags card's dialog. */
    protected void ownTag(String cardTitle, String tag) {
        expandTags(cardTitle).findViewById(R.id.editor_tags_card_button_custom).performClick();
        idle();
        type(tag);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The tags card with this title, expanded. */
    protected View expandTags(String title) {
        View card = cardTitled(activity.getWindow().getDecorView(), title);
        if (!card.findViewById(R.id.editor_tags_card_expansion).isShown()) {
            card.performClick();
            idle();
        }
        return card;
    }

    private static View cardTitled(View view, String title) {
        if (view instanceof com.google.android.material.card.MaterialCardView && view.findViewById(R.id.editor_tags_card_title) != null
                && title.equals(((TextView) view.findViewById(R.id.editor_tags_card_title)).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cardTitled(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the editor from the shift menu button and waits for its bottom bar. */
    protected void openEditor(int menuButton, MainActivity.FragmentSets set) {
        grantLocation();
        waitFor("shift menu button", () -> shown(menuButton) != null);
        click(menuButton);
        waitFor("editor " + set, () -> showing(set) && shown(R.id.editor_bottom_navigation) != null);
    }

    /** The description dialog from the description card. */
    protected void describe(String text) {
        if (shown(R.id.editor_description_card_button_edit_description) == null) {
            expandCard(R.id.editor_description_card_title);
        }
        click(R.id.editor_description_card_button_edit_description);
        type(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The entries of one list of the server's event 1. */
    protected JsonArray serverEntries(String list) {
        for (JsonElement e : server.state().getAsJsonArray("events")) {
            if ("1".equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject().getAsJsonArray(list);
            }
        }
        return null;
    }

    /** The server's entry in the list whose description is given, or null. */
    protected JsonObject serverEntry(String list, String description) {
        synchronized (server) {
            for (JsonElement e : serverEntries(list)) {
                JsonElement d = e.getAsJsonObject().get("description");
                if (d != null && description.equals(d.getAsString())) {
                    return e.getAsJsonObject().deepCopy();
                }
            }
        }
        return null;
    }

    /** Opens the own log once the shift menu's refresh has brought the new entries their ids. */
    protected void openOwnLog(int rows) {
        waitForCalls();
        drawerItem(R.id.navigation_drawer_event_log);
        waitFor("own log", () -> logRows().size() == rows);
    }

    /** The titles and texts of the log rows shown, top first. */
    protected List<String> logRows() {
        List<String> rows = new ArrayList<>();
        ViewGroup list = (ViewGroup) shown(R.id.log_entries_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.log_entry_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.log_entry_text_area)).getText());
        }
        return rows;
    }

    /** Expands a log row and presses its edit button. */
    protected void editLogRow(int index) {
        ViewGroup list = (ViewGroup) shown(R.id.log_entries_recyclerview);
        View row = list.getChildAt(index);
        row.findViewById(R.id.log_entry_card).performClick();
        idle();
        row.findViewById(R.id.log_entry_edit_button).performClick();
        idle();
    }

    /**
     * Geocoder test double: a few known places, found by a part of their address (search) or as
     * the nearest one to a coordinate (reverse lookup). Robolectric's own ShadowGeocoder answers
     * only the reverse lookup on SDK 35, where a name search goes past it to the system service.
     * A search with no match answers null, as the platform's may. It notes a reverse lookup made on
     * the main thread.
     */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        static final String[][] PLACES = {
                {"Rautatientori 1, 00100 Helsinki", "60.1710", "24.9430"},
                {"Eteläranta 1, 00130 Helsinki", "60.1665", "24.9530"},
                {"Eteläranta 8, 00130 Helsinki", "60.1660", "24.9520"},
                {"Senaatintori, 00170 Helsinki", "60.1694", "24.9524"}};
        static volatile boolean reverseOnMainThread;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            reverseOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            String[] nearest = PLACES[0];
            for (String[] place : PLACES) {
                if (distance(place, latitude, longitude) < distance(nearest, latitude, longitude)) {
                    nearest = place;
                }
            }
            return Collections.singletonList(address(nearest));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (String[] place : PLACES) {
                if (place[0].toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)) && found.size() < maxResults) {
                    found.add(address(place));
                }
            }
            return found.isEmpty() ? null : found;
        }

        private static double distance(String[] place, double latitude, double longitude) {
            return Math.hypot(Double.parseDouble(place[1]) - latitude, Double.parseDouble(place[2]) - longitude);
        }

        private static Address address(String[] place) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, place[0]);
            address.setLatitude(Double.parseDouble(place[1]));
            address.setLongitude(Double.parseDouble(place[2]));
            return address;
        }
    }
}
