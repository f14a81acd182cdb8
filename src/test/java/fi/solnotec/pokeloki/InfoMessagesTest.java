/*
 * Drives the info-message screen end to end, in development mode, against the in-process test
 * server. It covers the push-token upload at login, the title bar's unseen-count badge, and
 * marking messages seen by opening them. It also covers a refresh triggered by a push, the name
 * filter and pull-to-refresh. Each step changes the shared server state under its lock, then polls
 * the UI and the server with waitFor until both agree, so each step relies on the messages and
 * seen lists left by the step before. A separate adapter test checks that a reused card clears an
 * earlier message's timestamp.
 */
package fi.solnotec.pokeloki;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import fi.solnotec.pokeloki.fragments.adapters.InfoMessageAdapter;
import fi.solnotec.pokeloki.model.InfoMessage;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * The development build: info messages, their unseen count, push messages and the push token.
 */
public class InfoMessagesTest extends ShiftScreensTestBase {

    /**
     * Global.MODE is a static field, so it is reset after every test; otherwise a failing
     * development-mode test would leave later tests running in that mode.
     */
    @After
    public void productionBuild() {
        Global.MODE = Global.MODE_PRODUCTION;
    }

    @Test
    public void listSeenBadgePushAndToken() throws Exception {
        // Set before the launch so the app starts in development mode.
        Global.MODE = Global.MODE_DEVELOPMENT;
        launchAndLogin();

        // A26: the login uploads the push token
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Compares against the first user record on the server. While that record has no
        // firebaseToken field, the lambda yields null and waitFor keeps polling.
        waitFor("the push token on the server", () -> token.equals(user().has("firebaseToken")
                ? user().get("firebaseToken").getAsString() : null));

        // A20: the badge counts the unseen; opening one reports it seen
        waitFor("the badge", () -> "2".equals(badge()));
        // The badge starts at 2: two of the three listed messages are unseen by this user.
        shown(R.id.title_bar_info_messages_button).performClick();
        // rowCount reads the adapter's item count, while row() scans the laid-out child views, so
        // requiring both ensures the named row is actually on screen before it is clicked.
        waitFor("the messages", () -> rowCount(R.id.info_messages_recyclerview) == 3
                && row(R.id.info_messages_recyclerview, "Sääennuste") != null);
        open("Sääennuste");
        // Opening the message reports it seen. m2's seenBy must then hold this user's sub, and the
        // badge drops from 2 to 1.
        waitFor("seen on the server", () -> seenBy("m2").contains(new JsonPrimitive(USER_SUB)) && "1".equals(badge()));

        // A26: a push message refreshes the messages
        JsonObject message = new JsonObject();
        message.addProperty("id", "m4");
        message.addProperty("title", "Portit");
        message.addProperty("text", "Portit aukeavat 17:00.");
        message.addProperty("organisation", "Satamatapahtumat Oy");
        message.addProperty("timestamp", "2025-06-01T12:00:00+00:00");
        // Every read and write of the test server's state holds its monitor.
        synchronized (server) {
            server.state().getAsJsonArray("infoMessages").add(message);
        }
        // Starting the messaging service with a MESSAGING_EVENT intent delivers a push. The app
        // then fetches the messages again, so the new unseen m4 lifts the badge from 1 back to 2.
        Robolectric.buildService(VarreFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
        waitFor("the refreshed badge", () -> "2".equals(badge()));

        // Going back to the event list and reopening the screen makes the list load again, now
        // with four messages.
        activity.onBackPressed();
        waitFor("the event list", () -> shown(R.id.event_selection_list) != null && shown(R.id.info_messages_recyclerview) == null);
        shown(R.id.title_bar_info_messages_button).performClick();
        waitFor("the messages", () -> rowCount(R.id.info_messages_recyclerview) == 4
                && row(R.id.info_messages_recyclerview, "Joulumarkkinat") != null);
        open("Joulumarkkinat");
        // After m3 is opened, only m4 is unseen, so the badge shows 1.
        waitFor("one unseen", () -> seenBy("m3").contains(new JsonPrimitive(USER_SUB)) && "1".equals(badge()));
        ((EditText) shown(R.id.info_messages_name_filter_field)).setText("portit");
        // The filter ignores case: the lower-case text keeps only the row whose title starts with
        // a capital letter.
        waitFor("the filter", () -> rowCount(R.id.info_messages_recyclerview) == 1 && row(R.id.info_messages_recyclerview, "Portit") != null);
        open("Portit");
        // With every message seen, the badge layout is hidden and badge() returns null.
        waitFor("no unseen", () -> seenBy("m4").contains(new JsonPrimitive(USER_SUB)) && badge() == null);

        // A20: pulling the list down fetches the messages again; the spinner stops with them shown.
        JsonObject later = message.deepCopy();
        // A copy with a new id and title gives the pull something new to fetch. The filter text
        // set above still applies and matches both titles, hence two rows.
        later.addProperty("id", "m5");
        later.addProperty("title", "Portit sulkeutuvat");
        synchronized (server) {
            server.state().getAsJsonArray("infoMessages").add(later);
        }
        pullToRefresh(R.id.info_messages_refresh_layout);
        SwipeRefreshLayout pull = activity.findViewById(R.id.info_messages_refresh_layout);
        // The isRefreshing check waits for the spinner to stop, not only for the new data.
        waitFor("the pulled list", () -> rowCount(R.id.info_messages_recyclerview) == 2
                && row(R.id.info_messages_recyclerview, "Portit sulkeutuvat") != null && !pull.isRefreshing());
    }

    @Test
    public void aCardRecycledForAMessageWithoutTimeShowsNoEarlierTime() {
        launch();
        List<InfoMessage> messages = items(InfoMessage.class, "{\"title\":\"Portit\",\"timestamp\":\"2025-06-01T12:00:00+00:00\"}",
                "{\"title\":\"Sääennuste\"}");
        // By the test's name, bound(..., 0, 1) binds a card for the message with a time and then
        // reuses it for the one without; the timestamp view must end up empty rather than keep the
        // first time.
        assertEquals("", text(bound(new InfoMessageAdapter(activity, messages, null), 0, 1).itemView, R.id.info_message_timestamp));
    }

    private void open(String title) {
        // row() returns null when no laid-out row holds the title, so this throws unless the row
        // is on screen.
        row(R.id.info_messages_recyclerview, title).findViewById(R.id.info_message_card).performClick();
    }

    /** The badge's number, or null while it is hidden. */
    private String badge() {
        View badge = shown(R.id.title_bar_info_messages_number_layout);
        return badge == null ? null : text(badge, R.id.title_bar_info_messages_number);
    }

    /**
     * Returns a deep copy taken under the lock, so the caller can read it after the lock is
     * released while the server keeps changing the original.
     */
    private JsonObject user() {
        synchronized (server) {
            return server.state().getAsJsonArray("users").get(0).getAsJsonObject().deepCopy();
        }
    }

    /**
     * Returns a copy of the seenBy array of the message with this id. It returns an empty array
     * when the message is missing or has no seenBy yet, so callers' contains checks stay false
     * until the report arrives.
     */
    private com.google.gson.JsonArray seenBy(String id) {
        synchronized (server) {
            for (JsonElement e : server.state().getAsJsonArray("infoMessages")) {
                if (id.equals(e.getAsJsonObject().get("id").getAsString()) && e.getAsJsonObject().has("seenBy")) {
                    return e.getAsJsonObject().getAsJsonArray("seenBy").deepCopy();
                }
            }
        }
        return new com.google.gson.JsonArray();
    }
}
