/*
 * Robolectric UI tests for the shift's counter screen, checked against the state of the local test
 * server. They cover several areas: add and subtract reaching the server; the periodic poll
 * picking up a server-side change; the full-screen counter dialog with its flying labels, sounds
 * and zero rule; and offline changes kept as deltas and sent after a relaunch. A final check
 * confirms that a card rebound to a null counter keeps no click listeners. The three helpers at
 * the end find the counter's card, its server value and the dialog fragment. The waitFor loops
 * poll them until the asynchronous updates land.
 */
package fi.solnotec.pokeloki;

import android.app.Dialog;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import apiserver.ApiServer;
import fi.solnotec.pokeloki.fragments.CountersFragment;
import fi.solnotec.pokeloki.fragments.adapters.CountersAdapter;
import fi.solnotec.pokeloki.model.Counter;
import fi.solnotec.pokeloki.model.UnsentCounterStatus;
import fi.solnotec.pokeloki.model.UnsentEntries;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CountersTest extends ShiftScreensTestBase {

    /**
     * The label of counter c1, the one value() reads from the server.
     */
    private static final String INSIDE = "Sisällä";

    @Test
    public void plusMinusMaxCounterModeAndPoll() throws Exception {
        openShift();
        // The shift opened here has no info messages, so their title bar button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.title_bar_info_messages_button).getVisibility());
        shown(R.id.event_menu_button_counters).performClick();
        waitFor("counter cards", () -> row(R.id.counters_recycler_view, INSIDE) != null);
        assertEquals("120", text(card(), R.id.counter_item_count));

        // The tests click the card before using its buttons, every time.
        card().findViewById(R.id.counter_item_card).performClick();
        card().findViewById(R.id.counter_item_add).performClick();
        // Both conditions are awaited because the change reaches the server asynchronously. A
        // label updated only locally would not pass.
        waitFor("121", () -> value() == 121 && "121".equals(text(card(), R.id.counter_item_count)));
        card().findViewById(R.id.counter_item_subtract).performClick();
        waitFor("120", () -> value() == 120 && "120".equals(text(card(), R.id.counter_item_count)));

        // Changed elsewhere; the 10 s poll brings it
        synchronized (server) {
            server.state().getAsJsonArray("events").get(0).getAsJsonObject().getAsJsonArray("counters")
                    .get(0).getAsJsonObject().addProperty("value", 499);
        }
        // No user action is taken here. The label can change only through the poll.
        waitFor("the poll", () -> "499".equals(text(card(), R.id.counter_item_count)));
        card().findViewById(R.id.counter_item_add).performClick();
        waitFor("500", () -> value() == 500 && "500".equals(text(card(), R.id.counter_item_count)));

        // Counter mode: full screen, big buttons, "-1"/"+1" flying up with their sounds
        card().findViewById(R.id.counter_item_counter_mode).performClick();
        waitFor("counter mode", () -> dialog() != null && dialog().getView() != null);
        CountersFragment.CounterDialogFragment mode = dialog();
        Dialog window = mode.getDialog();
        // MATCH_PARENT in both directions makes the dialog window cover the whole screen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.getWindow().getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.getWindow().getAttributes().height);
        assertEquals("500", text(mode.getView(), R.id.counter_dialog_count));
        mode.getView().findViewById(R.id.counter_dialog_subtract).performClick();
        // Right after the subtract click, a TextView reading "-1" with a running animation must
        // exist in the dialog.
        assertNotNull(find(mode.getView(), v -> v instanceof TextView && "-1".contentEquals(((TextView) v).getText())
                && v.getAnimation() != null));
        waitFor("499 in counter mode", () -> value() == 499 && "499".equals(text(mode.getView(), R.id.counter_dialog_count)));
        mode.getView().findViewById(R.id.counter_dialog_add).performClick();
        waitFor("500 in counter mode", () -> value() == 500 && "500".equals(text(mode.getView(), R.id.counter_dialog_count)));
        // The private sound pool is read reflectively. One subtract and one add must have played
        // each of the two sounds exactly once.
        Field pool = CountersFragment.CounterDialogFragment.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        assertEquals(1, shadowOf((SoundPool) pool.get(mode)).getResourcePlaybacks(R.raw.tock_2).size());
        assertEquals(1, shadowOf((SoundPool) pool.get(mode)).getResourcePlaybacks(R.raw.tock_4).size());
        mode.getView().findViewById(R.id.counter_dialog_close).performClick();
        waitFor("the list again", () -> dialog() == null && "500".equals(text(card(), R.id.counter_item_count)));
        // Its sounds went with its view: the pool is released (the player state 0)
        Field state = Class.forName("android.media.PlayerBase").getDeclaredField("mState");
        state.setAccessible(true);
        // The fragment still holds its pool field after closing, so the pool's state can be read
        // from the closed fragment.
        assertEquals(0, state.getInt(pool.get(mode)));
    }

    /** Counter mode hides the subtract button of a counter that reaches zero, and shows it again above. */
    @Test
    public void counterModeSubtractsOnlyAboveZero() {
        // Set before openShift so the first load shows 1. A single subtract then reaches zero.
        synchronized (server) {
            server.state().getAsJsonArray("events").get(0).getAsJsonObject().getAsJsonArray("counters")
                    .get(0).getAsJsonObject().addProperty("value", 1);
        }
        openShift();
        shown(R.id.event_menu_button_counters).performClick();
        waitFor("counter cards", () -> row(R.id.counters_recycler_view, INSIDE) != null);
        card().findViewById(R.id.counter_item_card).performClick();
        card().findViewById(R.id.counter_item_counter_mode).performClick();
        waitFor("counter mode", () -> dialog() != null && dialog().getView() != null);
        View mode = dialog().getView();
        View subtract = mode.findViewById(R.id.counter_dialog_subtract);
        subtract.performClick();
        waitFor("0 in counter mode", () -> value() == 0 && "0".equals(text(mode, R.id.counter_dialog_count)));
        // INVISIBLE rather than GONE, so the button keeps its place in the layout.
        assertEquals(View.INVISIBLE, subtract.getVisibility());
        mode.findViewById(R.id.counter_dialog_add).performClick();
        waitFor("1 in counter mode", () -> value() == 1 && "1".equals(text(mode, R.id.counter_dialog_count)));
        assertEquals(View.VISIBLE, subtract.getVisibility());
    }

    @Test
    public void offlineChangesAreKeptAsDeltasAndSentWhenOnline() throws Exception {
        openShift();
        shown(R.id.event_menu_button_counters).performClick();
        waitFor("counter cards", () -> row(R.id.counters_recycler_view, INSIDE) != null);
        // Stopped after the cards are loaded. The next click is the first call to fail, and that
        // failure switches the app offline.
        server.stop();
        card().findViewById(R.id.counter_item_card).performClick();
        card().findViewById(R.id.counter_item_add).performClick();
        waitFor("offline", () -> !Global.getInstance().isOnline() && "121".equals(text(card(), R.id.counter_item_count)));
        // After the add, three subtracts take c1 from 121 to 118. Its net delta is +1 - 3 = -2.
        for (int i = 0; i < 3; i++) {
            card().findViewById(R.id.counter_item_subtract).performClick();
        }
        View other = row(R.id.counters_recycler_view, "Ensiaputapaukset");
        other.findViewById(R.id.counter_item_card).performClick();
        // The second counter goes from 3 to 4, a delta of +1, and is kept separately from c1.
        other.findViewById(R.id.counter_item_add).performClick();
        waitFor("local values", () -> "118".equals(text(card(), R.id.counter_item_count))
                && "4".equals(text(row(R.id.counters_recycler_view, "Ensiaputapaukset"), R.id.counter_item_count)));

        // Kept as deltas in Global's unsent entries, and in the file
        Map<String, UnsentCounterStatus> queued = Global.getInstance().getUnsentEntries().get("1").getCounters();
        assertEquals(-2, queued.get("c1").getDelta());
        assertEquals(118, queued.get("c1").getValue());
        assertEquals(1, queued.get("c2").getDelta());
        File file = new File(activity.getFilesDir(), "pokeloki/unsentEntries.json");
        // The file is parsed into the same types, which shows the deltas survive outside memory.
        Map<String, UnsentEntries> saved = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), "UTF-8"),
                new TypeToken<Map<String, UnsentEntries>>() {}.getType());
        assertEquals(-2, saved.get("1").getCounters().get("c1").getDelta());
        assertEquals(1, saved.get("1").getCounters().get("c2").getDelta());

        // The app is started again (a new process) once the server is back: the deltas are sent
        server = ApiServer.start(0, new File("stubs/data/seed.json"));
        System.setProperty("pokeloki.api.url", "http://127.0.0.1:" + server.getPort() + "/api/");
        relaunch();
        // The server's 120 plus the delta -2 gives 118. c2 reaches 4.
        waitFor("the deltas on the server", () -> value() == 118 && serverItem("counters", "c2").get("value").getAsInt() == 4);
        waitFor("an empty queue", () -> Global.getInstance().getUnsentEntries().isEmpty());
        saved = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), "UTF-8"),
                new TypeToken<Map<String, UnsentEntries>>() {}.getType());
        // Global's map is empty, while the file keeps the event's key with an empty counters map.
        assertTrue(saved.get("1").getCounters().isEmpty());
    }

    @Test
    public void aCardRecycledForANullCounterKeepsNoButtonOfTheEarlierCounter() {
        launch();
        // The adapter holds c1 and then a null item. The holder bound for c1 is bound again for
        // the null item.
        View card = bound(new CountersAdapter(activity, items(Counter.class, "{\"id\":\"c1\",\"value\":120}", "null"), null), 0, 1).itemView;
        for (int id : new int[] {R.id.counter_item_card, R.id.counter_item_subtract, R.id.counter_item_add, R.id.counter_item_counter_mode}) {
            // Every one of the four clickable views must have lost the listener it had for c1.
            assertFalse(card.findViewById(id).hasOnClickListeners());
        }
    }

    /**
     * Looked up by label on each call because the recycler view may rebind its rows.
     */
    private View card() {
        return row(R.id.counters_recycler_view, INSIDE);
    }

    private int value() {
        // Reads c1 from the server's state, not from the app, so waits confirm the change was
        // sent.
        return serverItem("counters", "c1").get("value").getAsInt();
    }

    /**
     * Returns null once the dialog fragment is dismissed. The wait after closing relies on this.
     */
    private CountersFragment.CounterDialogFragment dialog() {
        return (CountersFragment.CounterDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CountersFragment.CounterDialogFragment.TAG_FRAGMENT);
    }
}
