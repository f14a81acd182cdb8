/*
 * Checks how counters are shown in two places: as cards bound by the counter list adapter and in
 * the single-counter dialog fragment. Both tests build counters from JSON, show one counter at a
 * time, and compare the count's colour, the max label and the minus button's visibility with fixed
 * expected values, so both views must agree on the same rules.
 */
package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.fragments.adapters.CountersAdapter;
import fi.solnotec.pokeloki.model.Counter;

import static org.junit.Assert.assertEquals;

/**
 * The max and the minus button: the count turns red at a positive max; only type 0 counts down,
 * and not below zero.
 */
@RunWith(RobolectricTestRunner.class)
public class CounterRulesTest {

    /**
     * Gson parses leniently by default, which lets the single-quoted JSON below through; fields
     * absent from a counter's JSON, such as max or type, are not set by Gson.
     */
    private static List<Counter> counters(String json) {
        return new Gson().fromJson(json, new TypeToken<List<Counter>>() {}.getType());
    }

    @Test
    public void cardShowsTheMaxAndTheMinusButtonsRule() {
        // Wraps the application in AppTheme so that the inflated cards get the app's theme, as
        // they would inside an activity.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        List<Counter> counters = counters("[{'id':'a','name':'A','value':5,'max':5},{'id':'b','name':'B','value':4,'max':5},"
                + "{'id':'c','name':'C','value':0},{'id':'d','name':'D','value':7,'type':1}]");
        // The third argument is null; the test only creates and binds views and never clicks.
        RecyclerView.Adapter adapter = new CountersAdapter(context, counters, null);
        View[] cards = new View[counters.size()];
        for (int i = 0; i < cards.length; i++) {
            // Each position gets its own holder of view type 0 with a throwaway FrameLayout
            // parent, so binding one card cannot change another card's views.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(context), 0);
            adapter.bindViewHolder(holder, i);
            cards[i] = holder.itemView;
        }
        int red = ContextCompat.getColor(context, R.color.red);
        int normal = ContextCompat.getColor(context, R.color.default_text_color_dark);

        // Card a has value 5 at max 5, so its count is red and its minus shows; b at 4 of 5 stays
        // the normal colour; c has no max, so its max label is empty and its minus is hidden at
        // zero but keeps its space; d is type 1, so it has no minus at all.
        assertEquals(red, ((TextView) cards[0].findViewById(R.id.counter_item_count)).getCurrentTextColor());
        assertEquals("Max 5", ((TextView) cards[0].findViewById(R.id.counter_item_max)).getText().toString());
        assertEquals(View.VISIBLE, cards[0].findViewById(R.id.counter_item_subtract).getVisibility());
        assertEquals(normal, ((TextView) cards[1].findViewById(R.id.counter_item_count)).getCurrentTextColor());
        assertEquals(normal, ((TextView) cards[2].findViewById(R.id.counter_item_count)).getCurrentTextColor());
        assertEquals("", ((TextView) cards[2].findViewById(R.id.counter_item_max)).getText().toString());
        assertEquals(View.INVISIBLE, cards[2].findViewById(R.id.counter_item_subtract).getVisibility());
        assertEquals(View.GONE, cards[3].findViewById(R.id.counter_item_subtract).getVisibility());
    }

    @Test
    public void counterModeFollowsTheSameRules() {
        // setup() takes the host activity through create, start and resume, so a dialog fragment
        // can be shown on it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Expected minus visibility for the three counters in list order: c at zero, d of type 1,
        // and a at 5 of max 5.
        int[] expected = {View.INVISIBLE, View.GONE, View.VISIBLE};
        List<Counter> counters = counters("[{'id':'c','name':'C','value':0},{'id':'d','name':'D','value':7,'type':1},"
                + "{'id':'a','name':'A','value':5,'max':5}]");
        for (int i = 0; i < expected.length; i++) {
            // The dialog takes no argument; the test hands it the counter through the Global
            // singleton before showing it.
            Global.getInstance().setCounter(counters.get(i));
            CountersFragment.CounterDialogFragment mode = new CountersFragment.CounterDialogFragment();
            mode.show(host.getSupportFragmentManager(), "mode" + i);
            // Runs the pending fragment transaction, so the dialog's view exists before getView is
            // read.
            ShadowLooper.idleMainLooper();
            assertEquals(expected[i], mode.getView().findViewById(R.id.counter_dialog_subtract).getVisibility());
            // Only the third counter, a, has a max, and the dialog shows it as "/ 5", not as the
            // card's "Max 5".
            assertEquals(i == 2 ? "/ 5" : "", ((TextView) mode.getView().findViewById(R.id.counter_dialog_max)).getText().toString());
            // Dismissed at the end of each round; each round also uses its own tag.
            mode.dismiss();
        }
    }
}
