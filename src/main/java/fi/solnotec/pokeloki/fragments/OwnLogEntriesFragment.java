/*
 * Gathers the current user's own assistances, incidents, structures and close calls from the
 * shared event into one list of log entries and shows it with an editable adapter. Only records
 * whose sub equals Global's sub are kept. Each entry gets a display text built from the record's
 * type strings, involved persons and free text, and keeps the source record as its object. Refresh
 * follows a request-then-update pattern: a pull asks the host activity for new data, and the
 * public updateEntries stops the spinner and rebuilds. Edit clicks from the adapter are passed to
 * the host through onOwnLogEntryItemClicked.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.fragments.adapters.LogEntryAdapter;
import fi.solnotec.pokeloki.model.Assistance;
import fi.solnotec.pokeloki.model.CloseCall;
import fi.solnotec.pokeloki.model.EventLogEntry;
import fi.solnotec.pokeloki.model.Incident;
import fi.solnotec.pokeloki.model.Person;
import fi.solnotec.pokeloki.model.Structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OwnLogEntriesFragment extends Fragment implements LogEntryAdapter.EventLogAdapterListener {

    private static final String TAG = OwnLogEntriesFragment.class.getSimpleName();
    public static final String TAG_FRAGMENT = OwnLogEntriesFragment.class.getSimpleName();

    /**
     * Set in onAttach only when the host activity implements the interface, and cleared in
     * onDetach; each use checks for null.
     */
    private OwnLogEntriesFragmentListener mListener;

    public interface OwnLogEntriesFragmentListener {
        void onUpdateOwnLogEntriesRequested();
        void onVibraFeedbackRequested();
        void onOwnLogEntryItemClicked(EventLogEntry logEntry);
    }

    Context mContext;
    View mRootView;
    TextView mTitleView;
    SwipeRefreshLayout mRefreshLayout;
    RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Replaced on every updateEntries call rather than updated in place.
     */
    private LogEntryAdapter mLogEntryAdapter;

    private List<EventLogEntry> mLogEntries;

    public OwnLogEntriesFragment() {
        Logger.logF();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.logF();
        try {
            mListener = (OwnLogEntriesFragmentListener) context;
        } catch (ClassCastException castException) {
            Logger.logW(TAG, context.toString()
                    + " does not implement interface "
                    + OwnLogEntriesFragmentListener.class.getSimpleName());
        }
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();

        mRootView = inflater.inflate(R.layout.fragment_log_entries, container, false);

        mTitleView = mRootView.findViewById(R.id.log_entries_title);
        // The layout is shared with other log entry lists, so the title is set here to mark this
        // one as the user's own.
        mTitleView.setText(getString(R.string.log_entries_title_own));

        mRefreshLayout = mRootView.findViewById(R.id.log_entries_refresh_layout);
        // Without a listener the spinner is turned off at once because nothing would end the
        // refresh; otherwise it runs until updateEntries clears it.
        mRefreshLayout.setOnRefreshListener(() -> {
            Logger.logF();
            if (mListener != null) {
                mListener.onUpdateOwnLogEntriesRequested();
                mRefreshLayout.setRefreshing(true);
            } else {
                mRefreshLayout.setRefreshing(false);
            }
        });

        mRefreshLayout.setDistanceToTriggerSync(240); // Pull for at least 240px.
        mRefreshLayout.setSlingshotDistance(300);

        mRecyclerView = mRootView.findViewById(R.id.log_entries_recyclerview);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Must exist before updateEntries, which clears it first.
        mLogEntries = new ArrayList<>();
        updateEntries();

        return mRootView;
    }

    /**
     * Rebuilds the entry list from the shared event on each call and swaps in a new adapter. It
     * can be called repeatedly. With no event loaded the list ends up empty.
     */
    public void updateEntries() {
        Logger.logF();
        mRefreshLayout.setRefreshing(false);

        mLogEntries.clear();
        if (Global.getInstance().getEvent() != null) {
            StringBuilder sb;

            List<Assistance> assistances = Global.getInstance().getEvent().getAssistances();
            for (Assistance assistance : assistances) {
                // Skips records made by anyone other than the current user, matched by sub.
                if (!assistance.getSub().equals(Global.getInstance().getSub())) {
                    continue;
                }

                sb = new StringBuilder();
                // Null or empty type text is skipped, so the entry text never starts with a stray
                // line. typesToString is called again for the title, which may itself be null or
                // empty.
                if ((assistance.typesToString() != null) && !assistance.typesToString().isEmpty()) {
                    sb.append(assistance.typesToString());
                }
                // A header line followed by one line per person; two persons give the header then
                // "\n - " plus each person's toString.
                if (!assistance.getPersons().isEmpty()) {
                    sb.append("\nOsallisena: ");
                    for (Person person : assistance.getPersons()) {
                        sb.append("\n - " + person.toString());
                    }
                }
                if ((assistance.getDescription() != null) && !assistance.getDescription().isEmpty()) {
                    sb.append("\n" + assistance.getDescription());
                }

                // The record itself is kept on the entry so that an edit click can hand it back to
                // the host.
                EventLogEntry logEntry = new EventLogEntry();
                logEntry.setType(Global.ENTRY_TYPE_ASSISTANCE);
                logEntry.setTitle(assistance.typesToString());
                logEntry.setTime(assistance.getTime());
                logEntry.setText(sb.toString());
                logEntry.setObject(assistance);
                mLogEntries.add(logEntry);
            }

            List<Incident> incidents = Global.getInstance().getEvent().getIncidents();
            for (Incident incident : incidents) {
                if (!incident.getSub().equals(Global.getInstance().getSub())) {
                    continue;
                }

                // Incidents add subtypes, then details, before the description, each on its own
                // line and only when non-empty.
                sb = new StringBuilder();
                if ((incident.typesToString() != null) && !incident.typesToString().isEmpty()) {
                    sb.append(incident.typesToString());
                }
                if ((incident.subtypesToString() != null) && !incident.subtypesToString().isEmpty()) {
                    sb.append("\n" + incident.subtypesToString());
                }
                if (!incident.getPersons().isEmpty()) {
                    sb.append("\nOsallisena: ");
                    for (Person person : incident.getPersons()) {
                        sb.append("\n - " + person.toString());
                    }
                }
                if ((incident.getDetails() != null) && !incident.getDetails().isEmpty()) {
                    sb.append("\n" + incident.getDetails());
                }
                if ((incident.getDescription() != null) && !incident.getDescription().isEmpty()) {
                    sb.append("\n" + incident.getDescription());
                }

                EventLogEntry logEntry = new EventLogEntry();
                logEntry.setType(Global.ENTRY_TYPE_INCIDENT);
                logEntry.setTitle(incident.typesToString());
                logEntry.setTime(incident.getTime());
                logEntry.setText(sb.toString());
                logEntry.setObject(incident);
                mLogEntries.add(logEntry);
            }

            // Structures come from getBuildings and are typed as ENTRY_TYPE_STRUCTURE.
            List<Structure> buildings = Global.getInstance().getEvent().getBuildings();
            for (Structure building : buildings) {
                if (!building.getSub().equals(Global.getInstance().getSub())) {
                    continue;
                }

                sb = new StringBuilder();
                if ((building.typesToString() != null) && !building.typesToString().isEmpty()) {
                    sb.append(building.typesToString());
                }
                if ((building.subtypesToString() != null) && !building.subtypesToString().isEmpty()) {
                    sb.append("\n" + building.subtypesToString());
                }
                if ((building.getDescription() != null) && !building.getDescription().isEmpty()) {
                    sb.append("\n" + building.getDescription());
                }

                EventLogEntry logEntry = new EventLogEntry();
                logEntry.setType(Global.ENTRY_TYPE_STRUCTURE);
                logEntry.setTitle(building.typesToString());
                logEntry.setTime(building.getTime());
                logEntry.setText(sb.toString());
                logEntry.setObject(building);
                mLogEntries.add(logEntry);
            }

            List<CloseCall> closecalls = Global.getInstance().getEvent().getClosecalls();
            for (CloseCall closecall : closecalls) {
                if (!closecall.getSub().equals(Global.getInstance().getSub())) {
                    continue;
                }

                // Nothing comes before the persons here, so the header has no leading newline;
                // with no persons, a description starts the text with "\n".
                sb = new StringBuilder();
                if (!closecall.getPersons().isEmpty()) {
                    sb.append("Osallisena: ");
                    for (Person person : closecall.getPersons()) {
                        sb.append("\n - " + person.toString());
                    }
                }
                if ((closecall.getDescription() != null) && !closecall.getDescription().isEmpty()) {
                    sb.append("\n" + closecall.getDescription());
                }

                EventLogEntry logEntry = new EventLogEntry();
                logEntry.setType(Global.ENTRY_TYPE_CLOSE_CALL);
                // Close calls have no type strings, so their title comes from a string resource.
                logEntry.setTitle(getString(R.string.close_call_title));
                logEntry.setTime(closecall.getTime());
                logEntry.setText(sb.toString());
                logEntry.setObject(closecall);
                mLogEntries.add(logEntry);
            }
        }

        Collections.sort(mLogEntries);
        // Sorting by EventLogEntry's own ordering and then reversing puts whatever compareTo ranks
        // last at the top.
        Collections.reverse(mLogEntries);

        mLogEntryAdapter = new LogEntryAdapter(mContext, mLogEntries, this);
        // Only this list marks its adapter editable, which goes with the onEventEditClicked
        // callback below.
        mLogEntryAdapter.setEditable(true);
        mRecyclerView.setAdapter(mLogEntryAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
        // Resuming without an event loaded restarts the app through Global.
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
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCardExpanded(int position) {
        Logger.logF();
    }

    @Override
    public void onEventEditClicked(EventLogEntry logEntry) {
        Logger.logF();
        if (mListener != null) {
            mListener.onOwnLogEntryItemClicked(logEntry);
        }
    }
}
