/*
 * Shows a menu for the current event held by the Global singleton: the event title and start date,
 * the current user's entry counts, and buttons that forward to the host context. In onAttach the
 * host becomes the listener if it implements the interface. Each button requests vibration
 * feedback and then calls the matching listener method. updateEvent rereads the event from Global
 * and refreshes the title, banner and counters. onCreateView calls it once, and being public it
 * can be called again later. On every resume, Global is asked to restart the app when no event
 * exists.
 */
package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.model.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventMenuFragment extends Fragment {
    private static final String TAG = EventMenuFragment.class.getSimpleName();
    public static final String TAG_FRAGMENT = EventMenuFragment.class.getSimpleName();

    public interface EventMenuFragmentListener {
        /**
         * Every button in this fragment passes true for forceEdits.
         */
        void onEventMenuAssistanceButtonClicked(boolean forceEdits);
        void onEventMenuIncidentButtonClicked(boolean forceEdits);
        void onEventMenuStructureButtonClicked(boolean forceEdits);
        void onEventMenuCloseCallButtonClicked(boolean forceEdits);
        void onEventMenuCountersButtonClicked();
        void onEventMenuInspectionsButtonClicked();
        void onVibraFeedbackRequested();
    }

    Context mContext;
    View mRootView;
    TextView mTitleView;
    TextView mBannerView;
    TextView mAssistanceCount;
    TextView mIncidentCount;
    TextView mStructureCount;
    TextView mCloseCallCount;
    private EventMenuFragmentListener mListener;

    public EventMenuFragment() {
        // Required empty public constructor
        Logger.logF();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.logF();
        // If the host does not implement the interface, the cast fails, only a warning is logged,
        // and mListener stays unset. The button handlers then do nothing.
        try {
            mListener = (EventMenuFragmentListener) context;
        } catch (ClassCastException e) {
            Logger.logW(TAG, context.toString() + " does not implement interface " +
                    EventMenuFragmentListener.class.getSimpleName());
        }
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logF();

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_event_menu, container, false);
        Global global = Global.getInstance();
        Event event = global.getEvent();
        mTitleView = mRootView.findViewById(R.id.event_menu_title);
        // With no event, or an event with an empty name, the default title is used. updateEvent
        // then refines the title when an event is present.
        String eventTitle = (event != null ? event.getEventName() : null);
        if (eventTitle == null || eventTitle.isEmpty()) {
            // Title was null or empty, use default.
            eventTitle = getString(R.string.event_menu_title_default);
        }
        mTitleView.setText(eventTitle);
        mTitleView.setSelected(true);

        // Banner can contain date string.
        mBannerView = mRootView.findViewById(R.id.event_menu_banner_text);
        // Set click listeners for cards.
        mRootView.findViewById(R.id.event_menu_button_assistance).setOnClickListener(view -> {
            Logger.logF();
            if (mListener != null) {
                mListener.onVibraFeedbackRequested();
                mListener.onEventMenuAssistanceButtonClicked(true);
            }
        });
        mRootView.findViewById(R.id.event_menu_button_incident).setOnClickListener(view -> {
            Logger.logF();
            if (mListener != null) {
                mListener.onVibraFeedbackRequested();
                mListener.onEventMenuIncidentButtonClicked(true);
            }
        });
        mRootView.findViewById(R.id.event_menu_button_structure).setOnClickListener(view -> {
            Logger.logF();
            if (mListener != null) {
                mListener.onVibraFeedbackRequested();
                mListener.onEventMenuStructureButtonClicked(true);
            }
        });
        mRootView.findViewById(R.id.event_menu_button_close_call).setOnClickListener(view -> {
            Logger.logF();
            if (mListener != null) {
                mListener.onVibraFeedbackRequested();
                mListener.onEventMenuCloseCallButtonClicked(true);
            }
        });
        mRootView.findViewById(R.id.event_menu_button_counters).setOnClickListener(view -> {
            Logger.logF();
            if (mListener != null) {
                mListener.onVibraFeedbackRequested();
                mListener.onEventMenuCountersButtonClicked();
            }
        });
        mRootView.findViewById(R.id.entry_type_cards_button_inspections).setOnClickListener(view -> {
            Logger.logF();
            if (mListener != null) {
                mListener.onVibraFeedbackRequested();
                mListener.onEventMenuInspectionsButtonClicked();
            }
        });

        // Counters
        mAssistanceCount = mRootView.findViewById(R.id.event_menu_assistance_count);
        mIncidentCount = mRootView.findViewById(R.id.event_menu_incident_count);
        mStructureCount = mRootView.findViewById(R.id.event_menu_structure_count);
        mCloseCallCount = mRootView.findViewById(R.id.event_menu_close_call_count);

        // updateEvent must run after all the views above have been found, because it writes to
        // them.
        updateEvent();

        return mRootView;
    }

    public void updateEvent() {
        Logger.logF();
        Global global = Global.getInstance();
        Event event = global.getEvent();
        // With no event, the views keep what onCreateView set: the default title, and the banner
        // and counters as defined in the layout.
        if (event != null) {
            String title = event.getEventName();
            if (title != null && !title.isEmpty()) {
                String shiftName = event.getShiftName();
                // The shift is appended only when the event name is non-empty. For example, name
                // "Field" with shift "Day" gives "Field: Day". An empty name gives the default
                // title and the shift is ignored.
                if (shiftName != null && !shiftName.isEmpty()) {
                    mTitleView.setText(String.format("%s: %s", event.getEventName(), event.getShiftName()));
                } else {
                    mTitleView.setText(String.format("%s", event.getEventName()));
                }
            } else {
                title = getString(R.string.event_menu_title_default);
                mTitleView.setText(title);
            }
            // Update banner
            // Use start date as banner string.
            String bannerText;
            // If the start value cannot be parsed, the banner falls back to its label with no
            // date.
            Date startDate = global.parseFromIso8601(event.getStart());
            if (startDate != null) {
                String dateFormat = "EEE dd.MM.yyyy";
                // A date-only value in yyyy-MM-dd form is exactly 10 characters. Anything longer
                // is treated as including a time, and the quoted space plus HH:mm adds hours and
                // minutes.
                if (event.getStart().length() > 10) {
                    // Start includes time, update dateFormat to include time.
                    dateFormat += "' 'HH:mm";
                }
                // The day name and digits follow the device locale.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
                String startString = simpleDateFormat.format(startDate);
                bannerText = String.format("%s: %s", getString(R.string.event_menu_banner_text), startString);
            } else {
                // Show default banner
                bannerText = getString(R.string.event_menu_banner_text);
            }
            mBannerView.setText(bannerText);
            mBannerView.setSelected(true);
            String userId = Global.getInstance().getSub();
            // The counters are refreshed only when a user id is known, otherwise they keep their
            // previous text. Locale.US keeps the digits in ASCII whatever the device locale is.
            if (userId != null) {
                // Update entry counters.
                mAssistanceCount.setText(String.format(Locale.US, "%d", event.getUserAssistances(userId).size()));
                mIncidentCount.setText(String.format(Locale.US, "%d", event.getUserIncidents(userId).size()));
                mStructureCount.setText(String.format(Locale.US, "%d", event.getUserStructures(userId).size()));
                mCloseCallCount.setText(String.format(Locale.US, "%d", event.getUserCloseCalls(userId).size()));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
        // Make sure event exists, if not restart the app.
        Global.getInstance().restartAppIfNoEvent(mContext);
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
        // Drops the reference to the host so that the button handlers stop calling it after
        // detach.
        mListener = null;
        super.onDetach();
    }
}
