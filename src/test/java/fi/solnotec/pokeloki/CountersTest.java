package fi.solnotec.pokeloki;

import android.app.Dialog;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;

import java.lang.reflect.Field;

import fi.solnotec.pokeloki.fragments.CountersFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class CountersTest extends ShiftScreensTestBase {

    private static final String INSIDE = "Sisällä";

    @Test
    public void plusMinusMaxCounterModeAndPoll() throws Exception {
        openShift();
        assertEquals(View.GONE, activity.findViewById(R.id.title_bar_info_messages_button).getVisibility());
        visible(R.id.event_menu_button_counters).performClick();
        waitFor("counter cards", () -> row(R.id.counters_recycler_view, INSIDE) != null);
        assertEquals("120", text(card(), R.id.counter_item_count));
        assertEquals("Max 500", text(card(), R.id.counter_item_max));
        assertEquals("", text(row(R.id.counters_recycler_view, "Ensiaputapaukset"), R.id.counter_item_max));

        card().findViewById(R.id.counter_item_card).performClick();
        card().findViewById(R.id.counter_item_add).performClick();
        waitFor("121", () -> value() == 121 && "121".equals(text(card(), R.id.counter_item_count)));
        card().findViewById(R.id.counter_item_subtract).performClick();
        waitFor("120", () -> value() == 120 && "120".equals(text(card(), R.id.counter_item_count)));

        // Changed elsewhere; the 10 s poll brings it
        synchronized (server) {
            server.state().getAsJsonArray("events").get(0).getAsJsonObject().getAsJsonArray("counters")
                    .get(0).getAsJsonObject().addProperty("value", 499);
        }
        waitFor("the poll", () -> "499".equals(text(card(), R.id.counter_item_count)));
        card().findViewById(R.id.counter_item_add).performClick();
        waitFor("the max", () -> value() == 500 && "500".equals(text(card(), R.id.counter_item_count)));
        assertEquals(ContextCompat.getColor(activity, R.color.red),
                ((TextView) card().findViewById(R.id.counter_item_count)).getCurrentTextColor());

        // Counter mode: full screen, big buttons, "-1"/"+1" flying up with their sounds
        card().findViewById(R.id.counter_item_counter_mode).performClick();
        waitFor("counter mode", () -> dialog() != null && dialog().getView() != null);
        CountersFragment.CounterDialogFragment mode = dialog();
        Dialog window = mode.getDialog();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.getWindow().getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.getWindow().getAttributes().height);
        assertEquals("500", text(mode.getView(), R.id.counter_dialog_count));
        assertEquals("/ 500", text(mode.getView(), R.id.counter_dialog_max));
        mode.getView().findViewById(R.id.counter_dialog_subtract).performClick();
        assertNotNull(find(mode.getView(), v -> v instanceof TextView && "-1".contentEquals(((TextView) v).getText())
                && v.getAnimation() != null));
        waitFor("499 in counter mode", () -> value() == 499 && "499".equals(text(mode.getView(), R.id.counter_dialog_count)));
        mode.getView().findViewById(R.id.counter_dialog_add).performClick();
        waitFor("500 in counter mode", () -> value() == 500 && "500".equals(text(mode.getView(), R.id.counter_dialog_count)));
        Field pool = CountersFragment.CounterDialogFragment.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        assertEquals(1, shadowOf((SoundPool) pool.get(mode)).getResourcePlaybacks(R.raw.tock_2).size());
        assertEquals(1, shadowOf((SoundPool) pool.get(mode)).getResourcePlaybacks(R.raw.tock_4).size());
        mode.getView().findViewById(R.id.counter_dialog_close).performClick();
        waitFor("the list again", () -> dialog() == null && "500".equals(text(card(), R.id.counter_item_count)));
    }

    private View card() {
        return row(R.id.counters_recycler_view, INSIDE);
    }

    private int value() {
        return serverItem("counters", "c1").get("value").getAsInt();
    }

    private CountersFragment.CounterDialogFragment dialog() {
        return (CountersFragment.CounterDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CountersFragment.CounterDialogFragment.TAG_FRAGMENT);
    }
}
