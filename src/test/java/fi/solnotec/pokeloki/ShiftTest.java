/*
 * Tests the event list and the shift jobs as the seeded users see them. On the list side it covers
 * month headings and ordering, card details with their map and calendar intents, and
 * pull-to-refresh. On the shift side it covers starting a shift, a shift already started
 * elsewhere, opening and ending a running shift, and the shift menu's count of the user's own
 * entries. Some tests edit the server's event records before or during the run to set up a case.
 * Others check a worker's status on the server after a UI action. Event.compareTo is tested
 * directly on events built from JSON, and an adapter test checks a reused card.
 */
package fi.solnotec.pokeloki;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import fi.solnotec.pokeloki.model.Event;

import java.util.concurrent.TimeUnit;

import fi.solnotec.pokeloki.fragments.adapters.EventSelectionAdapter;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The event list and the shift jobs (A4-A8), done as the seed's users do them.
 */
public class ShiftTest extends ShiftsTestBase {
    @Test
    public void eventListMonthsCardDetailsIntentsAndRefresh() throws Exception {
        launchAndLogin();
        RecyclerView list = eventList();
        // Sorted by start, a month heading before each month: the disabled event 4 is left out
        assertEquals(6, list.getAdapter().getItemCount());
        String[] rows = {"Feb 2024", "Talvirieha", "Jun 2025", "Satamafestivaali", "Dec 2030", "Joulumarkkinat"};
        for (int i = 0; i < rows.length; i++) {
            // Each position is scrolled into view and the main looper idled, because
            // findViewHolderForAdapterPosition returns null for a row that has not been laid out.
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(rows[i], text(row, i % 2 == 0 ? R.id.event_selection_separator_text : R.id.event_selection_event_name));
        }

        // A card opens its details on a tap
        View card = eventCard("Talvirieha");
        View details = card.findViewById(R.id.event_selection_card_expansion);
        // The expansion stays hidden until the card is tapped.
        assertFalse(visible(details));
        card.findViewById(R.id.event_selection_card).performClick();
        assertTrue(visible(details));
        assertEquals("Urheiluseura Kiri", text(card, R.id.event_selection_organization));
        assertEquals("Nordenskiöldinkatu 11, 00250 Helsinki", text(card, R.id.event_selection_shift_address));

        // The address opens the map, the calendar button a new calendar entry for the shift
        card.findViewById(R.id.event_selection_shift_address).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The address text goes URL-encoded into a geo: query with 0,0 coordinates.
        assertEquals("geo:0,0?q=Nordenski%C3%B6ldinkatu%2011%2C%2000250%20Helsinki", map.getData().toString());
        card.findViewById(R.id.event_selection_add_calendar_button).performClick();
        Intent calendar = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        // The begin time is the shift start in epoch milliseconds, parsed with the app's parser.
        // The title joins the event name and the shift name with " - ".
        assertEquals(Global.getInstance().parseFromIso8601("2024-02-10T15:00:00+00:00").getTime(),
                calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("Talvirieha - Iltavuoro", calendar.getStringExtra(CalendarContract.Events.TITLE));

        // Pull to refresh shows what the server has now
        for (com.google.gson.JsonElement e : server.state().getAsJsonArray("events")) {
            // Enabling event 4 on the server makes the refresh list it under a month heading of
            // its own, adding two rows for eight in all.
            if ("4".equals(e.getAsJsonObject().get("id").getAsString())) {
                e.getAsJsonObject().addProperty("enabled", true);
            }
        }
        pullToRefresh(R.id.event_selection_refresh_layout);
        waitFor("refreshed list", () -> eventList().getAdapter().getItemCount() == 8);
        eventCard("Peruttu konsertti");
    }

    @Test
    public void aCardRecycledForAnEventWithoutStartShowsNoEarlierStart() {
        launch();
        // An event with a start is bound and the card reused for one without. Both start texts
        // must be emptied, and the detail view must lose its click listener.
        View card = bound(new EventSelectionAdapter(activity, items(Event.class, "{\"start\":\"2024-02-10T15:00:00+00:00\"}", "{}"), null),
                0, 1).itemView;
        assertEquals("", text(card, R.id.event_selection_shift_start));
        assertEquals("", text(card, R.id.event_selection_shift_start_detail));
        assertFalse(card.findViewById(R.id.event_selection_shift_start_detail).hasOnClickListeners());
    }

    @Test
    public void anEventWithoutAStartIsListedFirstWithoutAMonth() {
        for (com.google.gson.JsonElement e : server.state().getAsJsonArray("events")) {
            if ("2".equals(e.getAsJsonObject().get("id").getAsString())) {
                // Removing event 2's start moves it to the top with no heading, and its own month
                // heading disappears. That leaves five rows: that event, then two headings each
                // followed by its event.
                e.getAsJsonObject().remove("start");
            }
        }
        launchAndLogin();
        RecyclerView list = eventList();
        assertEquals(5, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("Joulumarkkinat", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.event_selection_event_name));
    }

    private static Event event(String name, String start, String endField, String end) {
        // Builds the JSON by concatenation, so the arguments must not contain quotes. endField
        // chooses which field name, end or stop, holds the end time.
        return new Gson().fromJson("{\"name\":\"" + name + "\",\"start\":\"" + start + "\",\"" + endField + "\":\"" + end + "\"}", Event.class);
    }

    /** Events that come with a name but no eventName, or with a stop but no end, as the server may send them. */
    @Test
    public void eventOrderTakesTheNameAndStopFallbacksAndIsTheSameFromEitherSide() {
        String past = "2000-01-01T00:00:00+00:00";
        String future = "2999-01-01T00:00:00+00:00";
        // Both active, and both inactive as far from now: the names decide
        assertTrue(event("Aamu", past, "end", future).compareTo(event("Ilta", past, "end", future)) < 0);
        // Both start far in the future and so are inactive; again they are ordered by name.
        assertTrue(event("Ilta", future, "end", future).compareTo(event("Aamu", future, "end", future)) > 0);
        // An active event ending at its stop outranks one whose start can't be read, from either side
        Event stopped = event("Aamu", past, "stop", future);
        Event unreadable = event("Ilta", "pian", "end", future);
        // The start "pian" cannot be parsed. The active event that ends at its stop then compares
        // as exactly 1 against it, and exactly -1 the other way round.
        assertEquals(1, stopped.compareTo(unreadable));
        assertEquals(-1, unreadable.compareTo(stopped));
        Event unreadable2 = event("Aamu", "pian", "end", future);
        // Two unreadable starts must give opposite signs (or both zero) from the two sides, so the
        // ordering stays antisymmetric.
        assertEquals(-Integer.signum(unreadable.compareTo(unreadable2)), Integer.signum(unreadable2.compareTo(unreadable)));
    }

    @Test
    public void startShift() {
        launchAndLogin();
        View card = eventCard("Joulumarkkinat");
        // With no running shift, the card offers start but not show-shift.
        assertFalse(visible(card.findViewById(R.id.event_selection_show_shift_button)));
        card.findViewById(R.id.event_selection_start_shift_button).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("shift menu", () -> showing(MainActivity.FragmentSets.EVENT_MENU));
        // Confirming the start sets this user's status in event 2 to active on the server.
        waitFor("the shift started on the server", () -> "active".equals(serverWorkerStatus("2", USER_SUB)));
    }

    @Test
    public void startShiftAlreadyRunningElsewhereSays204AlreadyStarted() {
        launchAndLogin();
        View card = eventCard("Joulumarkkinat");
        // Meanwhile the same user starts this shift on another device
        for (com.google.gson.JsonElement e : server.state().getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            if ("2".equals(event.get("id").getAsString())) {
                // Sets event 2's first listed worker to active, so the start below meets a shift
                // already running. The app shows the already-started snackbar but still opens the
                // menu for event 2.
                event.getAsJsonArray("workers").get(0).getAsJsonObject().addProperty("status", "active");
            }
        }
        card.findViewById(R.id.event_selection_start_shift_button).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForSnackbar(R.string.shift_already_started_message);
        assertTrue(showing(MainActivity.FragmentSets.EVENT_MENU));
        assertEquals("2", Global.getInstance().getEventId());
    }

    @Test
    public void openRunningShift() {
        launchAndLogin();
        View card = eventCard("Satamafestivaali");
        // A running shift shows the banner and the show-shift button instead of start.
        assertTrue(visible(card.findViewById(R.id.event_selection_banner)));
        assertFalse(visible(card.findViewById(R.id.event_selection_start_shift_button)));
        card.findViewById(R.id.event_selection_show_shift_button).performClick();
        waitFor("shift menu", () -> showing(MainActivity.FragmentSets.EVENT_MENU));
        // The menu title joins the event name and the shift name with ": ".
        waitFor("menu title", () -> "Satamafestivaali: Iltavuoro".equals(text(activity.getWindow().getDecorView(), R.id.event_menu_title)));
    }

    @Test
    public void endShiftFromDrawer() {
        openShift();
        drawerItem(R.id.navigation_drawer_end_shift);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Ending the shift sets this user's status in event 1 to inactive. The card then offers
        // start again and hides the banner.
        waitFor("the shift ended on the server", () -> "inactive".equals(serverWorkerStatus("1", USER_SUB)));
        waitFor("event list", () -> showing(MainActivity.FragmentSets.EVENT_SELECTION));
        View card = eventCard("Satamafestivaali");
        assertTrue(visible(card.findViewById(R.id.event_selection_start_shift_button)));
        assertFalse(visible(card.findViewById(R.id.event_selection_banner)));
    }

    @Test
    public void shiftMenuCountsTheUsersOwnEntries() {
        // Ville has one assistance and one structure in event 1; Anna's incident and close call are not his
        openShift(WORKER, WORKER_PASSWORD);
        View menu = activity.getWindow().getDecorView();
        // Only entries the signed-in user made are counted, so the other user's incident and close
        // call in event 1 leave those counts at 0.
        waitFor("counts", () -> "1".equals(text(menu, R.id.event_menu_assistance_count)));
        assertEquals("0", text(menu, R.id.event_menu_incident_count));
        assertEquals("1", text(menu, R.id.event_menu_structure_count));
        assertEquals("0", text(menu, R.id.event_menu_close_call_count));
    }
}
