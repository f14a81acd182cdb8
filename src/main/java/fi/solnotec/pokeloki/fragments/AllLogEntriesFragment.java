/*
 * Fragment that shows every log entry of the current event as a read-only, newest-first list.
 * updateEntries reads the event's assistances, incidents, buildings and close calls from Global.
 * It turns each one into an EventLogEntry whose text has several lines, starting with the
 * reporting user's name, which is looked up by sub in the event user map. It then binds a new
 * LogEntryAdapter to the list. A pull-to-refresh asks the host activity, through
 * AllLogEntriesFragmentListener, for an update, and the spinner stays on until updateEntries runs
 * and clears it. onResume passes the context to Global, which handles the case where no event is
 * loaded.
 */
package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import fi.solnotec.pokeloki.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AllLogEntriesFragment extends Fragment implements
        LogEntryAdapter.EventLogAdapterListener
{

    private static final String TAG = "AllLogEntriesFragment";
    public static final String TAG_FRAGMENT = "AllLogEntriesFragment";

    View mRootView;
    TextView mTitleView;
    Context mContext;

    SwipeRefreshLayout mRefreshLayout;
    RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;

    private List<EventLogEntry> mLogEntries;
    private LogEntryAdapter mLogEntryAdapter;


    // AllLogEntriesFragment listener for activity callbacks
    private AllLogEntriesFragmentListener mListener;
    /**
     * Callbacks that the host activity implements; onAttach takes the activity itself as the
     * listener.
     */
    public interface AllLogEntriesFragmentListener {
        void onUpdateAllLogEntriesRequested();
        void onVibraFeedbackRequested();
    }

    public AllLogEntriesFragment()
    {
        Logger.logF();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Logger.logF();

        // If the host does not implement the interface, the failed cast is only logged and
        // mListener stays null, so a pull-to-refresh only stops its spinner.
        try {
            mListener = (AllLogEntriesFragmentListener) context;
        } catch (ClassCastException e) {
            Logger.logW(TAG, context.toString() + " does not implement interface " + AllLogEntriesFragmentListener.class.getSimpleName());
        }

        // This context is kept for the layout manager and the adapters that updateEntries creates.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.logF();

        mRootView = inflater.inflate(R.layout.fragment_log_entries, container, false);

        mTitleView = (TextView) mRootView.findViewById(R.id.log_entries_title);


        mTitleView.setText(getString(R.string.log_entries_title_all));


        mRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.log_entries_refresh_layout);
        // With a listener, the request is passed on and the spinner is kept on until updateEntries
        // clears it; without one, the spinner is stopped at once so it does not spin forever.
        mRefreshLayout.setOnRefreshListener(() -> {
            Logger.logF();
            if (mListener != null) {
                mListener.onUpdateAllLogEntriesRequested();
                mRefreshLayout.setRefreshing(true);
            } else {
                mRefreshLayout.setRefreshing(false);
            }
        });
        // Change SwipeRefreshLayout trigger and slingshot distances
        mRefreshLayout.setDistanceToTriggerSync(240);
        // Both distances are raw pixel values, so the physical pull length depends on screen
        // density; the slingshot distance is set larger than the trigger distance.
        mRefreshLayout.setSlingshotDistance(300);


        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.log_entries_recyclerview);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // A fresh list is created each time the view is created, and updateEntries then refills it
        // in place.
        mLogEntries = new ArrayList<>();
        updateEntries();


        return mRootView;
    }

    /**
     * Must not run before onCreateView, because mRefreshLayout, mLogEntries and mRecyclerView are
     * set there and would be null. It stops the refresh spinner, rebuilds the whole list and
     * replaces the adapter, so it can be called again after each data update.
     */
    public void updateEntries()
    {
        Logger.logF();

        mRefreshLayout.setRefreshing(false);


        // Clearing first keeps repeated calls from adding duplicate entries.
        mLogEntries.clear();


        // With no event loaded, the list stays empty and an empty adapter is still installed.
        if (Global.getInstance().getEvent() != null) {

            // == ASSISTANCES ==

            for (Assistance a : Global.getInstance().getEvent().getAssistances()) {

                StringBuilder text = new StringBuilder();

                // A null map or an unknown sub leaves the name out, and the text then begins with
                // a newline.
                Map<String, User> userMap = Global.getInstance().getEventUserMap();
                User user = null;
                if (userMap != null)
                    user = userMap.get(a.getSub());

                if (user != null) {
                    text.append(user.getFirstName() + " " + user.getLastName());
                }
                // Line order is name, types, persons, description. Example: user "A B", types "X",
                // one person P and description "D" give "A B\nX\nOsallisena: \n - P\nD".
                if (a.typesToString() != null && !a.typesToString().isEmpty())
                    text.append("\n" + a.typesToString());
                // getPersons() is used without a null check, so it must return a list, which may
                // be empty.
                if (!a.getPersons().isEmpty()) {
                    text.append("\nOsallisena: ");
                    for (Person p : a.getPersons()) {
                        text.append("\n - " + p.toString());
                    }
                }
                if (a.getDescription() != null && !a.getDescription().isEmpty())
                    text.append("\n" + a.getDescription());

                EventLogEntry logEntry = new EventLogEntry();
                logEntry.setType(Global.ENTRY_TYPE_ASSISTANCE);
                // The title is the raw typesToString value and may be null or empty, even though
                // the text skips such values.
                logEntry.setTitle(a.typesToString());
                logEntry.setTime(a.getTime());
                logEntry.setText(text.toString());
                logEntry.setObject(a);
                mLogEntries.add(logEntry);
            }

            // == INCIDENTS ==

            for (Incident i : Global.getInstance().getEvent().getIncidents()) {

                StringBuilder text = new StringBuilder();

                Map<String, User> userMap = Global.getInstance().getEventUserMap();
                User user = null;
                if (userMap != null)
                    user = userMap.get(i.getSub());

                if (user != null) {
                    text.append(user.getFirstName() + " " + user.getLastName());
                }
                if (i.typesToString() != null && !i.typesToString().isEmpty())
                    text.append("\n" + i.typesToString());
                // Incidents add a subtypes line and a details line, giving the order name, types,
                // subtypes, persons, details, description.
                if (i.subtypesToString() != null && !i.subtypesToString().isEmpty())
                    text.append("\n" + i.subtypesToString());
                if (!i.getPersons().isEmpty()) {
                    text.append("\nOsallisena: ");
                    for (Person p : i.getPersons()) {
                        text.append("\n - " + p.toString());
                    }
                }
                if (i.getDetails() != null && !i.getDetails().isEmpty())
                    text.append("\n" + i.getDetails());
                if (i.getDescription() != null && !i.getDescription().isEmpty())
                    text.append("\n" + i.getDescription());

                EventLogEntry logEntry = new EventLogEntry();
                logEntry.setType(Global.ENTRY_TYPE_INCIDENT);
                logEntry.setTitle(i.typesToString());
                logEntry.setTime(i.getTime());
                logEntry.setText(text.toString());
                logEntry.setObject(i);
                mLogEntries.add(logEntry);
            }


            // == BUILDINGS ==


            for (Structure b : Global.getInstance().getEvent().getBuildings()) {

                // Buildings have no persons section; their text is name, types, subtypes,
                // description.
                StringBuilder text = new StringBuilder();

                Map<String, User> userMap = Global.getInstance().getEventUserMap();
                User user = null;
                if (userMap != null)
                    user = userMap.get(b.getSub());
                if (user != null) {
                    text.append(user.getFirstName() + " " + user.getLastName());
                }
                if (b.typesToString() != null && !b.typesToString().isEmpty())
                    text.append("\n" + b.typesToString());
                if (b.subtypesToString() != null && !b.subtypesToString().isEmpty())
                    text.append("\n" + b.subtypesToString());
                if (b.getDescription() != null && !b.getDescription().isEmpty())
                    text.append("\n" + b.getDescription());

                EventLogEntry logEntry = new EventLogEntry();
                logEntry.setType(Global.ENTRY_TYPE_STRUCTURE);
                logEntry.setTitle(b.typesToString());
                logEntry.setTime(b.getTime());
                logEntry.setText(text.toString());
                logEntry.setObject(b);
                mLogEntries.add(logEntry);
            }

            // == CLOSECALLS ==



            for (CloseCall c : Global.getInstance().getEvent().getClosecalls()) {

                StringBuilder text = new StringBuilder();

                Map<String, User> userMap = Global.getInstance().getEventUserMap();
                User user = null;
                if (userMap != null)
                    user = userMap.get(c.getSub());
                if (user != null) {
                    text.append(user.getFirstName() + " " + user.getLastName());
                }
                if (!c.getPersons().isEmpty()) {
                    text.append("\nOsallisena: ");
                    for (Person p : c.getPersons()) {
                        text.append("\n - " + p.toString());
                    }
                }
                if (c.getDescription() != null && !c.getDescription().isEmpty()) {
                    text.append("\n" + c.getDescription());
                }
                EventLogEntry logEntry = new EventLogEntry();
                logEntry.setType(Global.ENTRY_TYPE_CLOSE_CALL);
                // Close calls have no types, so the title comes from a string resource, and
                // getString needs the fragment to be attached.
                logEntry.setTitle(getString(R.string.close_call_title));
                logEntry.setTime(c.getTime());
                logEntry.setText(text.toString());
                logEntry.setObject(c);
                mLogEntries.add(logEntry);
            }
        }

        // Newest entries first
        Collections.sort(mLogEntries);
        // Sorting uses EventLogEntry's natural order. Collections.sort is stable, so after the
        // reverse, entries that compare equal appear in the reverse of the order they were added.
        Collections.reverse(mLogEntries);

        // A new adapter is built on every call instead of the old one being updated, and the
        // fragment is passed to it as its listener.
        mLogEntryAdapter = new LogEntryAdapter(mContext, mLogEntries, this);
        // The list is read-only, and the edit callback below only logs.
        mLogEntryAdapter.setEditable(false);
        mRecyclerView.setAdapter(mLogEntryAdapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logF();

        // This runs on every resume, so returning to the fragment after the event is gone is left
        // to Global.
        Global.getInstance().restartAppIfNoEvent(mContext);
    }

    @Override
    public void onPause()
    {
        Logger.logF();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        Logger.logF();
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        Logger.logF();

        // Once this is cleared, a pull-to-refresh no longer reaches the detached activity and the
        // refresh handler takes the branch that stops the spinner.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCardExpanded(int position)
    {
        // Expanding a card has no effect here beyond the log call.
        Logger.logF();
    }

    @Override
    public void onEventEditClicked(EventLogEntry item)
    {
        Logger.logF();

    }
}
