package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.MyApplication;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.fragments.adapters.EventSelectionAdapter;
import fi.solnotec.pokeloki.model.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment for selecting an event.
 */
public class EventSelectionFragment extends Fragment implements EventSelectionAdapter.EventSelectionAdapterListener {

    private static final String TAG = "EventSelectionFragment";

    public static final String TAG_FRAGMENT = "EventSelectionFragment";

    Context mContext;
    View mRootView;
    private EventSelectionFragmentListener mListener;
    SwipeRefreshLayout mRefreshLayout;
    RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Holds every row the adapter shows: events (entry type 0) and inserted month headings (entry
     * type 1). Adapter positions therefore index this list directly.
     */
    private List<Event> mEvents;

    /**
     * Interface that must be implemented by the activity that contains this fragment to make sure a smooth signal path is in place.
     */
    public interface EventSelectionFragmentListener {
        void onEventStartShiftButtonClicked(Event eventData);

        void onEventEndShiftButtonClicked(Event eventData);

        void onEventShowShiftButtonClicked(Event eventData);

        void onUpdateEventsRequested();

        void onVibraFeedbackRequested();

    }

    /**
     * Empty Constructor
     */
    public EventSelectionFragment() {
        Logger.logF();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Logger.logF();

        // Attach listener to context
        try {
            mListener = (EventSelectionFragmentListener) context;
        } catch (ClassCastException e) {
            Logger.logW(TAG, context.toString() + " does not implement interface " + EventSelectionFragmentListener.class.getSimpleName());
        }

        // Cache context
        mContext = context;

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.logF();

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_event_selection, container, false);


        // Set up swipe-refresh layout
        mRefreshLayout = mRootView.findViewById(R.id.event_selection_refresh_layout);
        mRefreshLayout.setOnRefreshListener(() -> {
            Logger.logF();
            // Without a listener nobody can deliver new events, so the spinner is stopped at once.
            if (mListener != null) {
                // Set refresh before the request, so that updateEventsList can clear it even if
                // the events arrive during the call
                mRefreshLayout.setRefreshing(true);
                // Request event list reload
                mListener.onUpdateEventsRequested();
            } else {
                // Disable refresh if listener is unavailable
                mRefreshLayout.setRefreshing(false);
            }

        });
        // Set up swipe refresh variables
        mRefreshLayout.setDistanceToTriggerSync(240);
        mRefreshLayout.setSlingshotDistance(300);


        // Render incoming data
        mRecyclerView = mRootView.findViewById(R.id.event_selection_list);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mEvents = new ArrayList<>();
        // Must run after the refresh layout, recycler view and list above are set up. It fills the
        // list from whatever Global already holds.
        updateEventsList();

        // Request events on start
        if(mListener != null) {
            // The spinner is turned on before the request so that updateEventsList, which turns it
            // off, can clear it even if the events arrive during the call.
            mRefreshLayout.setRefreshing(true);
            mListener.onUpdateEventsRequested();
        }

        return mRootView;
    }

    /**
     * Updates events list from Global cache.
     */
    public void updateEventsList() {

        Logger.logF();

        // Remove loading view
        mRefreshLayout.setRefreshing(false);

        // Process and filter events
        mEvents.clear();
        Map<String, Event> eventMap = Global.getInstance().getEventMap();
        // A missing event map is treated as an empty list.
        for (Event event:(eventMap != null ? eventMap.values() : new ArrayList<Event>())) {
            // Keep enabled events only, marked as data entries (type 0)
            if(event.isEnabled()) {
                // The type is reset on each kept event because the loops below treat type 0 as an
                // event row and anything else as a heading.
                event.setEntryType(Event.VIEW_TYPE_EVENT);
                mEvents.add(event);
            }
        }

        // Sort by start time
        Collections.sort(mEvents, new SortByStartTime());

        // Add month heading (entry type 1) to list
        Calendar calendar = Calendar.getInstance();
        int lastMonth = -1;
        for (int i = 0; i < mEvents.size(); i++) {
            Event event = mEvents.get(i);
            if(event != null && event.getEntryType() == Event.VIEW_TYPE_EVENT) {
                String start = event.getStart();
                if (start != null) {
                    Date date = Global.getInstance().parseFromIso8601(start);
                    if (date != null) {
                        calendar.setTime(date);
                        // Month counted together with the year so that a new year also starts a heading
                        int thisMonth = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
                        // Works only because the list is sorted by start: a heading goes in only
                        // when the month key grows. For example, December of year Y gives 12Y+11
                        // and the following January 12Y+12, so a year change also starts a
                        // heading.
                        if (thisMonth > lastMonth) {
                            Event headingEvent = new Event();
                            headingEvent.setEntryType(Event.VIEW_TYPE_SEPARATOR);
                            headingEvent.setEventName((new SimpleDateFormat("MMM yyyy", Locale.getDefault())).format(calendar.getTime()));
                            // Inserting at i pushes the event to i+1. The loop then meets that
                            // event again with the same month key, so no second heading is added.
                            mEvents.add(i, headingEvent);
                            lastMonth = thisMonth;
                        }
                    }
                }
            }
        }

        // Attach sorted data
        EventSelectionAdapter adapter = new EventSelectionAdapter(mContext, mEvents, this);
        mRecyclerView.setAdapter(adapter);

        // Focus on active event if any
        for(int i = 0; i < mEvents.size(); i++) {
            Event event = mEvents.get(i);
            // Only the first active event is scrolled to. The position counts heading rows too.
            if(event != null && event.getEntryType() == Event.VIEW_TYPE_EVENT && MyApplication.EVENT_STATE_ACTIVE.equals(event.getShift())) {
                mLayoutManager.scrollToPosition(i);
                // Don't check for further active events
                break;
            }
        }
    }

    // EventSelectionAdapter.EventSelectionAdapterListener methods

    @Override
    public void onStartShift(int adapterPosition) {
        Logger.logF();

        // Set shift state to start
        Event eventData = mEvents.get(adapterPosition);
        // Heading rows carry no event, so taps reported for their positions are ignored.
        if(eventData != null && eventData.getEntryType() == Event.VIEW_TYPE_EVENT) {
            // Give touch feedback
            mListener.onVibraFeedbackRequested();
            // Signal parent
            mListener.onEventStartShiftButtonClicked(eventData);
        }
    }

    @Override
    public void onEndShift(int adapterPosition) {
        Logger.logF();

        // Set shift state to end
        Event eventData = mEvents.get(adapterPosition);
        if(eventData != null && eventData.getEntryType() == Event.VIEW_TYPE_EVENT) {
            // Give touch feedback
            mListener.onVibraFeedbackRequested();
            // Signal parent
            mListener.onEventEndShiftButtonClicked(eventData);
        }
    }

    @Override
    public void onShowShift(int adapterPosition) {
        Logger.logF();

        // Show shift information
        Event eventData = mEvents.get(adapterPosition);
        if(eventData != null && eventData.getEntryType() == Event.VIEW_TYPE_EVENT) {
            // Give touch feedback
            mListener.onVibraFeedbackRequested();
            // Signal parent
            mListener.onEventShowShiftButtonClicked(eventData);
        }
    }

    @Override
    public void onCardExpanded(int adapterPosition) {

        Logger.logF();

        // Pan to expanded card
        mRecyclerView.smoothScrollToPosition(adapterPosition);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logF();

        // Check for app safety
        Global.getInstance().restartAppIfNoSub(mContext);

    }

    @Override
    public void onPause() {

        Logger.logF();

        super.onPause();
    }

    @Override
    public void onDestroyView() {

        Logger.logF();

        super.onDestroyView();
    }

    @Override
    public void onDetach() {

        Logger.logF();

        // Detach listener
        mListener = null;

        // Pass to base
        super.onDetach();
    }

    /**
     * Simple sort helper that compares events by their start times.
     */
    static class SortByStartTime implements Comparator<Event> {
        @Override
        public int compare(Event a, Event b) {
            // Orders by the start string, ignoring case, so it follows time order only while all
            // starts share the same ISO 8601 layout. Events without a start come first, before
            // the month headings.
            if (a.getStart() == null || b.getStart() == null) {
                return (a.getStart() == null ? 0 : 1) - (b.getStart() == null ? 0 : 1);
            }
            return a.getStart().compareToIgnoreCase(b.getStart());
        }
    }

}
