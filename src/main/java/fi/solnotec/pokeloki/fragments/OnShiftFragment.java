/*
 * Shows a name-filterable list of the workers whose status is "active" in the current event, each
 * as a card with the matching user's title, full name and address. A pull-to-refresh asks the host
 * activity, if it implements the listener interface, for new data and leaves the spinner running.
 * The public updatePersons turns the spinner off and rebuilds the list from the shared Global
 * event and user map. Editing the name field reruns the same rebuild. updatePersons uses views
 * made in onCreateView, so it can only run after that.
 */
package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.fragments.adapters.OnShiftAdapter;
import fi.solnotec.pokeloki.model.PersonEntry;
import fi.solnotec.pokeloki.model.User;
import fi.solnotec.pokeloki.model.Worker;

import java.util.ArrayList;
import java.util.List;

public class OnShiftFragment extends Fragment implements OnShiftAdapter.OnShiftAdapterListener {

    private static final String TAG = OnShiftFragment.class.getSimpleName();
    public static final String TAG_FRAGMENT = OnShiftFragment.class.getSimpleName();

    /**
     * Host activity cast in onAttach; it stays null when the host does not implement the
     * interface, so every use checks for null first.
     */
    private OnShiftFragmentListener mListener;
    public interface OnShiftFragmentListener {
        void onUpdateOnShiftRequested();
        void onVibraFeedbackRequested();
    }

    Context mContext;
    View mRootView;
    SwipeRefreshLayout mRefreshLayout;
    RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;

    private EditText mNameFilterField;
    private String currentNameFilter;
    private List<PersonEntry> mPersons;

    public OnShiftFragment() {
        Logger.logF();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.logF();
        try {
            mListener = (OnShiftFragmentListener) context;
        } catch (ClassCastException castException) {
            Logger.logW(TAG, context.toString()
                    + " does not implement interface "
                    + OnShiftFragmentListener.class.getSimpleName());
        }
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();

        mRootView = inflater.inflate(R.layout.fragment_on_shift, container, false);

        mRefreshLayout = mRootView.findViewById(R.id.on_shift_refresh_layout);
        // With no listener nothing would ever end the refresh, so the spinner is switched off at
        // once; otherwise it keeps spinning until updatePersons clears it.
        mRefreshLayout.setOnRefreshListener(() -> {
            Logger.logF();
            if (mListener != null) {
                mListener.onUpdateOnShiftRequested();
                mRefreshLayout.setRefreshing(true);
            } else {
                mRefreshLayout.setRefreshing(false);
            }
        });

        mRefreshLayout.setDistanceToTriggerSync(240); // Pull for at least 240px.
        // Refresh needs a pull of at least 240px, and the indicator can be dragged on to 300px.
        mRefreshLayout.setSlingshotDistance(300);

        mRecyclerView = mRootView.findViewById(R.id.on_shift_recyclerview);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mNameFilterField = mRootView.findViewById(R.id.on_shift_name_filter_field);
        mNameFilterField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged fires on every edit, so each keystroke stores the filter and
                // rebuilds the whole list.
                currentNameFilter = s.toString();
                updatePersons();
            }
        });

        // The list must exist before the first updatePersons call, which clears it.
        mPersons = new ArrayList<>();
        updatePersons();

        return mRootView;
    }

    /**
     * Rebuilds mPersons from scratch on each call and sets a new adapter, so callers need no prior
     * state. With no event loaded the list stays empty.
     */
    public void updatePersons() {
        Logger.logF();
        mRefreshLayout.setRefreshing(false);

        mPersons.clear();
        if (Global.getInstance().getEvent() != null) {
            List<Worker> workers = Global.getInstance().getEvent().getWorkers();
            User user;
            PersonEntry entry;
            for (Worker worker : workers) {
                // Exact, case-sensitive match, so any other status value drops the worker.
                if (!"active".equals(worker.getStatus())) {
                    continue;
                }

                // Workers whose sub has no entry in the user map are left out.
                user = Global.getInstance().getEventUserMap().get(worker.getSub());
                if (user != null) {
                    // Null or empty filter keeps everyone; otherwise a case-insensitive substring
                    // test on "First Last", so "ti vi" matches "Matti Virtanen" because the test
                    // spans the space.
                    if ((currentNameFilter == null) ||
                            (currentNameFilter.isEmpty()) ||
                            (user.getFirstName() + " " + user.getLastName())
                                    .toLowerCase().contains(currentNameFilter.toLowerCase())) {
                        entry = new PersonEntry();
                        entry.setTitle(user.getTitle());
                        entry.setName(user.getFirstName() + " " + user.getLastName());
                        entry.setLocation(user.getAddress());
                        mPersons.add(entry);
                    }
                }
            }
        }
        mRecyclerView.setAdapter(new OnShiftAdapter(mContext, mPersons, this));
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
        // Coming back to the screen with no event loaded restarts the app through Global.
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
        // Dropping the host reference here keeps the refresh callback from calling into a detached
        // activity.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCardExpanded(int position) {
        Logger.logF();
    }
}
