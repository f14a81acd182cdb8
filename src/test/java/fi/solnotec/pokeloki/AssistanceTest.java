/*
 * Robolectric UI tests for the assistance editor opened from a shift's event menu. The first test
 * fills every editor card on the shared draft held by Global and checks the editor's refusals
 * along the way. It then confirms the entry, checks the JSON the test server received, and edits
 * the entry from the own log, expecting a PUT to the same id. The second test covers
 * view-lifecycle edge cases: a description set before its view exists, the map after the editor
 * view is rebuilt, a search with no match, and the editor removed while locating. pickFirstDay
 * drives the material date picker for both passes of the first test.
 */
package fi.solnotec.pokeloki;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.MapView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import fi.solnotec.pokeloki.fragments.AssistanceFragment;
import fi.solnotec.pokeloki.fragments.EditorDescriptionFragment;
import fi.solnotec.pokeloki.model.Assistance;

import static fi.solnotec.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AssistanceTest extends EntryTestSupport {

    /**
     * A9 with every A13 step: the assistance is made in the editor, refused while incomplete,
     * created on the server and then edited from the own log (A16).
     */
    @Test
    public void assistanceThroughEveryEditorStepThenEditedFromOwnLog() {
        openShift();
        // The flag is cleared before the flow, so the later assertFalse checks catch any reverse
        // lookup made on the main thread during this test rather than one left over from an
        // earlier test.
        PlacesGeocoder.reverseOnMainThread = false;
        click(R.id.event_menu_button_assistance);
        // Clicking the menu button alone does not show the editor. It appears only after location
        // permission is granted.
        assertFalse(showing(MainActivity.FragmentSets.ASSISTANCE));
        grantLocation();
        waitFor("editor", () -> showing(MainActivity.FragmentSets.ASSISTANCE));
        // The test keeps this reference and reads it after each editor step. The checks below hold
        // only while the editor writes into this same object.
        Assistance draft = Global.getInstance().getAssistance();

        // Current position from the location stand-in, shown with its address, looked up off the main thread
        waitFor("position", () -> draft.getLocation() != null);
        assertEquals(60.1719, draft.getLocation().getLatitude(), 1e-9);
        // The card rounds to three decimals, so the latitude 60.1719 is shown as 60.172.
        assertEquals("60.172, 24.941", text(R.id.editor_location_card_coordinates));
        waitFor("address", () -> "Rautatientori 1".equals(text(R.id.editor_location_card_address)));
        assertFalse(PlacesGeocoder.reverseOnMainThread);

        // The editor's own check: persons first, then types
        tab(R.id.editor_bottom_navigation, R.id.editor_bottom_navigation_edit_completed);
        // The completion check reports missing persons first. Only once a person exists does the
        // next attempt report missing types.
        assertEquals(activity.getString(R.string.editor_persons_not_given), snackbar());
        addPerson(R.id.editor_persons_role_customer, R.id.editor_persons_gender_female, R.id.editor_persons_age_child);
        addPerson(R.id.editor_persons_role_personnel, R.id.editor_persons_gender_male, R.id.editor_persons_age_old);
        assertEquals("2", text(R.id.editor_persons_card_count));
        View rows = shown(R.id.editor_persons_recycler_view);
        ((ViewGroup) rows).getChildAt(0).findViewById(R.id.person_item_remove).performClick();
        // Lets the removal reach the adapter and the count label before the count is read.
        idle();
        assertEquals("1", text(R.id.editor_persons_card_count));
        tab(R.id.editor_bottom_navigation, R.id.editor_bottom_navigation_edit_completed);
        assertEquals(activity.getString(R.string.editor_action_not_given), snackbar());

        // Tags: one of the event's, one of her own
        chip(activity.getString(R.string.assistance_tags_title), "Opastus");
        ownTag(activity.getString(R.string.assistance_tags_title), "Löytötavara");
        // The count covers both kinds of tag: the one picked from the event's chips and the one
        // typed as her own.
        assertEquals("2", text(R.id.editor_tags_card_count));

        describe("Löytölompakko palautettu omistajalle.");
        assertEquals("Löytölompakko palautettu omistajalle.", text(R.id.editor_description_card_description_detail));

        // Date picker: the first day of the month shown; time picker: minute 37 by keyboard
        long day = pickFirstDay();
        click(R.id.editor_datetime_card_time);
        click(com.google.android.material.R.id.material_timepicker_mode_button);
        // In keyboard mode the minute input is a container. find digs out the EditText inside it.
        EditText minute = (EditText) find(shown(com.google.android.material.R.id.material_minute_text_input), EditText.class::isInstance);
        minute.setText("37");
        click(com.google.android.material.R.id.material_timepicker_ok_button);
        // The picker's day (its UTC midnight) is the entry's day in the user's time zone
        SimpleDateFormat utcDay = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        utcDay.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar picked = Calendar.getInstance();
        picked.setTime(Global.getInstance().parseFromIso8601(draft.getTime()));
        assertEquals(utcDay.format(new Date(day)), new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(picked.getTime()));
        assertEquals(37, picked.get(Calendar.MINUTE));
        // A day picked again keeps the time of day
        int hour = picked.get(Calendar.HOUR_OF_DAY);
        pickFirstDay();
        picked.setTime(Global.getInstance().parseFromIso8601(draft.getTime()));
        assertEquals(hour + ":37", picked.get(Calendar.HOUR_OF_DAY) + ":" + picked.get(Calendar.MINUTE));

        // Location: the map preview, the map dialog (locate, then a tap on the map), the address search
        expandCard(R.id.editor_location_card_coordinates);
        // Set before pressing locate, so the map dialog centres on this position and its address
        // lookup runs for it.
        setLastKnownLocation(60.1694, 24.9524);
        click(R.id.editor_location_card_button_set_coordinates);
        click(R.id.map_dialog_button_locate);
        waitFor("map address", () -> "Senaatintori, 00170 Helsinki".equals(text(R.id.map_dialog_address)));
        assertFalse(PlacesGeocoder.reverseOnMainThread);
        View map = shown(R.id.map_dialog_map);
        // The tap lands 40 px above the map's centre on the same x. The picked point is therefore
        // north of the located one (latitude above 60.1694) with the longitude unchanged.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f - 40, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f - 40, 0));
        click(R.id.map_dialog_button_ok);
        assertTrue(draft.getLocation().getLatitude() > 60.1694);
        assertEquals(24.9524, draft.getLocation().getLongitude(), 1e-9);
        click(R.id.editor_location_card_button_set_address);
        type("eteläranta");
        press(DialogInterface.BUTTON_POSITIVE);
        // The search yields two matches. Item 1, the second, is chosen, and its coordinates
        // replace the map-picked ones.
        assertEquals(2, alert().getListView().getCount());
        alert().getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(60.1660, draft.getLocation().getLatitude(), 1e-9);
        waitFor("address", () -> "Eteläranta 8, 00130 Helsinki".equals(text(R.id.editor_location_card_address_detail)));

        // Attachments card and the bottom bar's attachment items
        expandCard(R.id.editor_attachments_card_count);
        assertEquals("0", text(R.id.editor_attachments_card_count));
        for (int item : new int[]{R.id.editor_bottom_navigation_attach_photo, R.id.editor_bottom_navigation_attach_voice_memo,
                R.id.editor_bottom_navigation_attach_text_note}) {
            // Resetting before each tap ensures the latest toast comes from this item. All three
            // attachment items only show the not-implemented hint.
            ShadowToast.reset();
            tab(R.id.editor_bottom_navigation, item);
            assertEquals(activity.getString(R.string.not_implemented_hint), ShadowToast.getTextOfLatestToast());
        }

        // Back with unsaved changes asks first; continue editing keeps the editor
        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.editor_leave_dialog_title), alertTitle());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(showing(MainActivity.FragmentSets.ASSISTANCE));

        confirmEntry();
        waitFor("created", () -> serverEntry("assistances", "Löytölompakko palautettu omistajalle.") != null);
        JsonObject created = serverEntry("assistances", "Löytölompakko palautettu omistajalle.");
        assertEquals("[\"Opastus\",\"Löytötavara\"]", created.get("types").toString());
        // Only the remaining personnel person is sent, encoded as numeric codes rather than the
        // labels the UI shows.
        assertEquals("[{\"type\":1,\"sex\":1,\"age\":4}]", created.get("persons").toString());
        assertEquals(60.1660, created.getAsJsonObject("location").get("latitude").getAsDouble(), 1e-9);
        // The time is sent exactly as the draft's ISO 8601 string.
        assertEquals(draft.getTime(), created.get("time").getAsString());
        // The body is sent without sub (see the final asserts), so this sub must be set by the
        // server from the signed-in user.
        assertEquals(USER_SUB, created.get("sub").getAsString());
        waitFor("shift menu count", () -> showing(MainActivity.FragmentSets.EVENT_MENU)
                && "1".equals(text(R.id.event_menu_assistance_count)));

        // Own log, newest first, and the edit from it
        openOwnLog(3);
        // The row begins with the type list twice, separated by " | ", followed by the persons
        // section listing only the personnel person.
        assertTrue(logRows().get(0), logRows().get(0).startsWith("Opastus, Löytötavara | Opastus, Löytötavara\nOsallisena: \n - henkilökunta, mies, vanha"));
        assertTrue(logRows().get(1), logRows().get(1).startsWith(activity.getString(R.string.close_call_title)));
        assertTrue(logRows().get(2), logRows().get(2).startsWith("Järjestyshäiriö"));
        editLogRow(0);
        waitFor("editor", () -> showing(MainActivity.FragmentSets.ASSISTANCE));
        expandCard(R.id.editor_description_card_title);
        assertEquals("Löytölompakko palautettu omistajalle.", text(R.id.editor_description_card_description_detail));
        describe("Lompakko palautettu, kuitti otettu.");
        tab(R.id.editor_bottom_navigation, R.id.editor_bottom_navigation_edit_completed);
        // Completing an entry that already exists asks for an update confirmation instead of
        // submitting straight away.
        assertEquals(activity.getString(R.string.editor_confirm_update_title), alertTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("updated", () -> serverEntry("assistances", "Lompakko palautettu, kuitti otettu.") != null
                && showing(MainActivity.FragmentSets.EVENT_MENU));
        JsonObject updated = serverEntry("assistances", "Lompakko palautettu, kuitti otettu.");
        // The same id and types show that the edit replaced the created entry. Exactly one PUT to
        // that id and an unchanged entry count rule out a second POST.
        assertEquals(created.get("id"), updated.get("id"));
        assertEquals(created.get("types"), updated.get("types"));
        assertEquals(1, calls("PUT /api/assistances/" + created.get("id").getAsString()).size());
        assertEquals(2, serverEntries("assistances").size());
        // Neither request body carries id or sub. The server supplies both.
        assertSentWithoutIdAndSub("POST /api/assistances");
        assertSentWithoutIdAndSub("PUT /api/assistances");
    }

    /** Picks the first day of the month shown in the date picker; returns it as the picker has it. */
    private long pickFirstDay() {
        click(R.id.editor_datetime_card_date);
        GridView month = (GridView) shown(com.google.android.material.R.id.month_grid);
        ListAdapter days = month.getAdapter();
        int first = 0;
        // Leading grid cells before the month's first weekday hold null items, so the index is
        // advanced to the first real day. This relies on the shown month having at least one day.
        while (days.getItem(first) == null) {
            first++;
        }
        // The grid child at the same index is used as the clicked view. This assumes the grid's
        // children line up with adapter positions from the start.
        month.performItemClick(month.getChildAt(first), first, days.getItemId(first));
        click(com.google.android.material.R.id.confirm_button);
        // Each day item is a Long holding that day's UTC-midnight milliseconds.
        return (Long) days.getItem(first);
    }

    /**
     * The editor's cards: a description given before its card's view exists, the location card's
     * map when the editor's view is made again, an address search with no match, and the editor
     * closed while the current position is still being located.
     */
    @Test
    public void descriptionBeforeItsViewAndLocationCardAfterItsViewIsMadeAgain() throws Exception {
        openShift();
        openEditor(R.id.event_menu_button_assistance, MainActivity.FragmentSets.ASSISTANCE);
        FragmentManager fm = activity.getSupportFragmentManager();
        // The description is set on a fragment that has no view yet. Once the fragment is added
        // and its view created, the text must appear there. It is removed again so it does not
        // linger beside the editor.
        EditorDescriptionFragment description = new EditorDescriptionFragment();
        description.setDescription("Kuvaus");
        fm.beginTransaction().add(description, null).commitNow();
        assertEquals("Kuvaus", text(description.getView(), R.id.editor_description_card_description_detail));
        fm.beginTransaction().remove(description).commitNow();

        expandCard(R.id.editor_location_card_coordinates);
        Fragment editor = fm.findFragmentByTag(AssistanceFragment.TAG_FRAGMENT);
        // Detaching and reattaching destroys and recreates the editor's view, including the
        // location card's MapView.
        fm.beginTransaction().detach(editor).commitNow();
        fm.beginTransaction().attach(editor).commitNow();
        expandCard(R.id.editor_location_card_coordinates);
        // MapView's private map field is read reflectively. A non-null value shows the recreated
        // card obtained a map for its new view.
        Field map = MapView.class.getDeclaredField("map");
        map.setAccessible(true);
        assertNotNull(map.get(shown(R.id.editor_location_card_map)));

        click(R.id.editor_location_card_button_set_address);
        type("Tuntematon");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.address_dialog_not_found), snackbar());

        click(R.id.editor_location_card_button_set_coordinates);
        // Locating is started and the editor is removed at once. idle then runs the pending
        // callbacks with the fragment gone, and the test passes only if none of them throws.
        shown(R.id.map_dialog_button_locate).performClick();
        fm.beginTransaction().remove(editor).commitNow();
        idle();
    }
}
