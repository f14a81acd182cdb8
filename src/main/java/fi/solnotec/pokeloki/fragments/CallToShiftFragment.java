/*
 * Lists users who can be called to a shift and sends the call to the selected ones together with
 * the current workers. updatePersons builds mPersons from Global's call-to-shift user map. It
 * drops null users, users already among the event's workers and, when a name filter is typed,
 * users whose full name lacks it, then installs a fresh adapter. Pull-to-refresh asks the host to
 * reload, and the spinner stays on until updatePersons is called. The send button collects subs
 * and passes them to the host through onCallToShiftClicked.
 */
package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.MainActivity;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.fragments.adapters.CallToShiftAdapter;
import fi.solnotec.pokeloki.model.PersonEntry;
import fi.solnotec.pokeloki.model.User;
import fi.solnotec.pokeloki.model.Worker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CallToShiftFragment extends Fragment implements CallToShiftAdapter.CallToShiftAdapterListener {

    private static final String TAG = CallToShiftFragment.class.getSimpleName();

    public static final String TAG_FRAGMENT = TAG;

    /**
     * Host callbacks, cast from the context in onAttach. Every use checks for a null listener, so
     * a host without this interface simply receives nothing.
     */
    public interface CallToShiftFragmentListener {
        void onUpdateCallToShiftRequested();
        void onCallToShiftClicked(List<String> subs);
        void onVibraFeedbackRequested();
    }

    View mRootView;
    Context mContext;
    RecyclerView mRecyclerView;
    SwipeRefreshLayout mRefreshLayout;
    private LinearLayoutManager mLayoutManager;
    /**
     * Rows currently shown. updatePersons rebuilds this same list in place, and the send button
     * reads each row's selection from it.
     */
    private List<PersonEntry> mPersons;
    private EditText mNameFilterField;
    private Button mSendCallsButton;
    private CallToShiftFragmentListener mListener;
    /**
     * Null until the first text change; null or empty means no filtering.
     */
    private String currentNameFilter;

    public CallToShiftFragment() {
        Logger.logF();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.logF();
        try {
            mListener = (CallToShiftFragmentListener) context;
        } catch (ClassCastException e) {
            Logger.logW(TAG, context.toString()
                    + " does not implement interface " + CallToShiftFragmentListener.class.getSimpleName());
        }

        mContext = context;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();

        mRootView = inflater.inflate(R.layout.fragment_call_to_shift, container, false);

        mRefreshLayout = mRootView.findViewById(R.id.call_to_shift_refresh_layout);
        mRefreshLayout.setOnRefreshListener(
                () -> {
                    Logger.logF();
                    if (mListener != null) {
                        // The spinner stays on after requesting an update because updatePersons
                        // turns it off. Without a host it is turned off at once, since nothing
                        // would reload.
                        mRefreshLayout.setRefreshing(true);
                        mListener.onUpdateCallToShiftRequested();
                    } else {
                        mRefreshLayout.setRefreshing(false);
                    }
                });

        // Both distances are in pixels, making the pull needed to trigger a refresh longer than
        // the default.
        mRefreshLayout.setDistanceToTriggerSync(240);
        mRefreshLayout.setSlingshotDistance(300);


        mRecyclerView = mRootView.findViewById(R.id.call_to_shift_recyclerview);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mNameFilterField = mRootView.findViewById(R.id.call_to_shift_name_filter_field);
        mNameFilterField.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                // Every text change re-runs the full filter over Global's user map rather than
                // filtering the rows already shown.
                currentNameFilter = s.toString();
                updatePersons();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                }
        });

        mSendCallsButton = mRootView.findViewById(R.id.call_to_shift_send_calls_button);
        mSendCallsButton.setOnClickListener(v -> {
            Logger.logF();

            // When offline, only a snackbar is shown and no subs are collected or sent.
            if (!Global.getInstance().isOnline()) {
                ((MainActivity) mContext).runOnUiThread(() -> {
                    Logger.logF();
                    Snackbar.make(mRootView, R.string.call_to_shift_send_calls_failed, Snackbar.LENGTH_LONG).show();
                });
                return;
            }

            // Subs of all event workers come first, then those of selected rows; for example, 2
            // workers and 3 selected rows give a list of 5 subs.
            List<String> subs = new ArrayList<>();

            for (Worker worker : Global.getInstance().getEvent().getWorkers()) {
                subs.add(worker.getSub());
            }

            for (PersonEntry person : mPersons) {
                if (person.isSelected()) {
                    subs.add(person.getSub());
                }
            }

            // Without a host, the collected list is dropped.
            if (mListener != null) {
                mListener.onVibraFeedbackRequested();
                mListener.onCallToShiftClicked(subs);
            }
        });


        mPersons = new ArrayList<>();
        // Fills the list at creation from whatever Global already holds.
        updatePersons();

        return mRootView;
    }

    public void updatePersons() {
        Logger.logF();
        // Called after a refresh request, so it turns the spinner off first.
        mRefreshLayout.setRefreshing(false);
        mPersons.clear();

        // A null map leaves the list empty but still installs an adapter, so the view shows no
        // rows.
        Map<String, User> userMap = Global.getInstance().getCallToShiftUserMap();
        if (userMap != null) {
            List<User> users = new ArrayList<>(userMap.values());
            // Null users are sorted last, for the loop below to skip them.
            Collections.sort(users, (a, b) -> a == null || b == null
                    ? (a == null ? 1 : 0) - (b == null ? 1 : 0) : a.compareTo(b));
            // With a null and b set, the comparator gives 1 - 0 = 1 and places a after b; two
            // nulls compare equal, and non-null pairs use User.compareTo.
            for (User user : users) {
                if (user == null) {
                    continue;
                }

                // Do not list persons who already work
                boolean workerFound = false;
                // Each user is checked against every worker, and a matching sub excludes that
                // user.
                for (Worker worker : Global.getInstance().getEvent().getWorkers()) {
                    if (user.getSub().equals(worker.getSub())) {
                        workerFound = true;
                        break;
                    }
                }
                if (workerFound) {
                    continue;
                }

                // If name filter is set, skip users that do not contain name filter string
                if (currentNameFilter != null && !currentNameFilter.isEmpty()) {
                    // Case-insensitive substring match on first and last name joined by one space,
                    // so the filter "a l" matches a first name ending in a followed by a last name
                    // starting with l.
                    String userFullName = (user.getFirstName() + " " + user.getLastName()).toLowerCase();
                    String filter = currentNameFilter.toLowerCase();
                    if (!userFullName.contains(filter)) {
                        continue;
                    }
                }

                PersonEntry person = new PersonEntry();
                person.setSub(user.getSub());
                person.setTitle(user.getTitle());
                person.setName(user.getFirstName() + " " + user.getLastName());
                // The row's location text is the user's address.
                person.setLocation(user.getAddress());
                mPersons.add(person);
            }
        }

        // A new adapter is created on each call instead of notifying the previous one.
        mRecyclerView.setAdapter(new CallToShiftAdapter(mContext, mPersons, this));
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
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
        // Cleared so that refresh and send actions after detach skip the host.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCardExpanded(int position) {
        Logger.logF();
    }
}
