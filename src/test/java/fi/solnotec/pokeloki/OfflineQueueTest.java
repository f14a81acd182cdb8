package fi.solnotec.pokeloki;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A25: entries made while the server cannot be reached are saved to unsentEntries.json and sent,
 * in order, when the app is online again.
 */
public class OfflineQueueTest extends EntryTestSupport {

    private File queueFile() {
        return new File(new File(activity.getFilesDir(), "pokeloki"), "unsentEntries.json");
    }

    /** The entries queued for event 1 in the file, or null while the file is being rewritten. */
    private JsonArray queued() {
        JsonElement queue;
        try {
            queue = JsonParser.parseString(new String(Files.readAllBytes(queueFile().toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!queue.isJsonObject()) {
            return null;
        }
        return queue.getAsJsonObject().has("1") ? queue.getAsJsonObject().getAsJsonObject("1").getAsJsonArray("entries") : new JsonArray();
    }

    /**
     * In the running shift, an assistance and then a structure, both confirmed while the server is
     * down: it goes down in the middle of the first call, or is stopped before it.
     */
    private void makeTwoEntriesOffline(boolean downMidCall) throws IOException {
        dropRequests = downMidCall;
        setServerReachable(downMidCall);
        openEditor(R.id.event_menu_button_assistance, MainActivity.FragmentSets.ASSISTANCE);
        addPerson(R.id.editor_persons_role_customer, R.id.editor_persons_gender_male, R.id.editor_persons_age_old);
        chip(activity.getString(R.string.assistance_tags_title), "Ensiapu");
        describe("Offline 1: laastari asiakkaalle.");
        confirmEntry();
        waitFor("offline and queued", () -> !Global.getInstance().isOnline() && showing(MainActivity.FragmentSets.EVENT_MENU)
                && queueFile().exists());
        openEditor(R.id.event_menu_button_structure, MainActivity.FragmentSets.STRUCTURES);
        chip(activity.getString(R.string.structure_tags_target_title), "Aita");
        chip(activity.getString(R.string.structure_tags_problem_title), "Puuttuu");
        describe("Offline 2: aitaelementti puuttuu.");
        confirmEntry();
        waitFor("second queued", () -> showing(MainActivity.FragmentSets.EVENT_MENU));

        JsonArray queued = queued();
        assertEquals(2, queued.size());
        assertEquals("assistance", queued.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("Offline 1: laastari asiakkaalle.",
                queued.get(0).getAsJsonObject().getAsJsonObject("assistance").get("description").getAsString());
        assertEquals("building", queued.get(1).getAsJsonObject().get("type").getAsString());
        assertFalse(queued.get(1).getAsJsonObject().get("isUpdate").getAsBoolean());
        assertTrue(calls("POST /api/assistances").isEmpty());
    }

    private void assertSentInOrderAndHeld(String sub) throws IOException {
        waitFor("queue sent", () -> serverEntry("buildings", "Offline 2: aitaelementti puuttuu.") != null);
        waitFor("queue emptied", () -> new JsonArray().equals(queued()));
        List<String> posts = calls("POST /api/");
        posts.removeAll(calls("POST /api/login"));
        assertEquals(2, posts.size());
        assertTrue(posts.get(0), posts.get(0).startsWith("POST /api/assistances {"));
        assertTrue(posts.get(1), posts.get(1).startsWith("POST /api/buildings {"));
        JsonObject assistance = serverEntry("assistances", "Offline 1: laastari asiakkaalle.");
        assertEquals("[\"Ensiapu\"]", assistance.get("types").toString());
        assertEquals(sub, assistance.get("sub").getAsString());
        assertEquals(1, calls("POST /api/assistances").size());
    }

    /** A worker who is not the event's admin: the shift menu's items change as the app returns to it. */
    @Test
    public void entriesMadeOfflineAreSavedAndSentInOrderWhenOnlineAgain() throws IOException {
        openShift(WORKER, WORKER_PASSWORD);
        makeTwoEntriesOffline(true);
        assertEquals(activity.getString(R.string.offline_warning_message_disconnected), snackbar());

        // The server is back; the app's periodic connection test finds it
        dropRequests = false;
        activity.runOnUiThread(() -> Comms.getInstance().testConnection(false));
        assertSentInOrderAndHeld(WORKER_SUB);
        waitFor("counts from the server", () -> "2".equals(text(R.id.event_menu_assistance_count))
                && "2".equals(text(R.id.event_menu_structure_count)));
    }

    /** Two connection tests find the server back at once: the queue is still sent once. */
    @Test
    public void twoConnectionTestsFindingTheServerSendTheQueueOnce() throws IOException {
        openShift(WORKER, WORKER_PASSWORD);
        makeTwoEntriesOffline(true);
        dropRequests = false;
        activity.runOnUiThread(() -> {
            Comms.getInstance().testConnection(false);
            Comms.getInstance().testConnection(false);
        });
        assertSentInOrderAndHeld(WORKER_SUB);
    }

    /**
     * The queue file outlives the app: after a restart the saved entries, and an edit made offline
     * from the own log, go out in order on the next login.
     */
    @Test
    public void savedQueueIsReloadedAndSentAfterARestart() throws Exception {
        openShift();
        makeTwoEntriesOffline(false);
        drawerItem(R.id.navigation_drawer_event_log);
        waitFor("own log", () -> logRows().size() == 2);
        editLogRow(1);
        waitFor("editor", () -> showing(MainActivity.FragmentSets.INCIDENT));
        describe("Riitelijät ohjattu ulos portilta.");
        confirmEntry();
        waitFor("edit queued", () -> {
            JsonArray queued = queued();
            return queued != null && queued.size() == 3;
        });
        assertTrue(queued().get(2).getAsJsonObject().get("isUpdate").getAsBoolean());
        setServerReachable(true);
        relaunch();
        waitFor("auto-login to the event list", () -> showing(MainActivity.FragmentSets.EVENT_SELECTION));
        assertSentInOrderAndHeld(USER_SUB);
        assertEquals("n1", serverEntry("incidents", "Riitelijät ohjattu ulos portilta.").get("id").getAsString());
        List<String> sent = calls("P");
        sent.removeAll(calls("POST /api/login"));
        assertTrue(sent.get(2), sent.get(2).startsWith("PUT /api/incidents/n1 {"));
    }
}
