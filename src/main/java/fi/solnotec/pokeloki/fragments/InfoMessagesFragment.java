/*
 * Shows the info messages held by Global in a list that can be narrowed by typing into a filter
 * field and refreshed by a swipe gesture. onCreateView wires the refresh layout, list and filter
 * field, then calls updateInfoMessages. That method rebuilds mInfoMessages from Global and
 * installs a fresh adapter on every call. Expanding a card marks an unseen message as seen,
 * refreshes the main screen's count and reports the message through Comms. The listener cast in
 * onAttach only decides whether a swipe refetches, and it is cleared in onDetach.
 */
package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.Comms;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.fragments.adapters.InfoMessageAdapter;
import fi.solnotec.pokeloki.model.InfoMessage;

import java.util.ArrayList;
import java.util.List;

public class InfoMessagesFragment extends Fragment implements InfoMessageAdapter.InfoMessagesAdapterListener {
    private static final String TAG = "InfoMessagesFragment";
    public static final String TAG_FRAGMENT = "InfoMessagesFragment";

    public interface InfoMessagesFragmentListener {
        public void onVibraFeedbackRequested();
    }

    /**
     * Set from the host context in onAttach and left null when the host does not implement the
     * interface; also nulled in onDetach, after which a swipe only stops the spinner.
     */
    private InfoMessagesFragmentListener mListener;

    Context mContext;

    private LinearLayoutManager mLayoutManager;
    private EditText mNameFilterField;
    RecyclerView mRecyclerView;
    SwipeRefreshLayout mRefreshLayout;

    /**
     * The one list handed to each new adapter; it is cleared and refilled in place on every
     * update.
     */
    private List<InfoMessage> mInfoMessages;

    /**
     * Null until the user first edits the filter field; null or empty means every message is
     * shown.
     */
    private String currentNameFilter;

    View mRootView;

    public InfoMessagesFragment() {
        Logger.logF();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.logF();

        try {
            mListener = (InfoMessagesFragmentListener) context;
        } catch (ClassCastException e) {
            Logger.logW(TAG, context.toString() + " does not implement interface " +
                    InfoMessagesFragmentListener.class.getSimpleName());
        }

        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();

        mRootView = inflater.inflate(R.layout.fragment_info_messages, container, false);

        mRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.info_messages_refresh_layout);
        // With a listener, the messages are fetched again and the spinner stays visible until
        // updateInfoMessages() runs, because that method turns it off. The app's calls run one at a
        // time in order, so the list is shown again after the fetch.
        mRefreshLayout.setOnRefreshListener(() -> {
            Logger.logF();
            // Without a listener no fetch is started, and the spinner is switched off at once so
            // it does not keep spinning.
            if (mListener != null) {
                mRefreshLayout.setRefreshing(true);
                Comms.getInstance().getInfoMessages();
                AsyncTask.SERIAL_EXECUTOR.execute(() -> mRefreshLayout.post(this::updateInfoMessages));
            }
            else {
                mRefreshLayout.setRefreshing(false);
            }
        });
        mRefreshLayout.setDistanceToTriggerSync(240);  // in pixels
        mRefreshLayout.setSlingshotDistance(300);  // in pixels

        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.info_messages_recyclerview);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mNameFilterField = (EditText) mRootView.findViewById(R.id.info_messages_name_filter_field);
        mNameFilterField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each keystroke rebuilds the visible list straight away from Global's current
                // messages.
                currentNameFilter = editable.toString();
                updateInfoMessages();
            }
        });

        // Must exist before the call below, because updateInfoMessages clears this list first.
        mInfoMessages = new ArrayList<>();

        updateInfoMessages();

        return mRootView;
    }

    /**
     * Needs onCreateView to have run, since it uses the refresh layout, list and recycler view; it
     * is also what ends a swipe refresh by clearing the spinner.
     */
    public void updateInfoMessages() {
        Logger.logF();

        mRefreshLayout.setRefreshing(false);

        mInfoMessages.clear();

        // When Global has no message list, the list stays empty and the new adapter shows nothing.
        if (Global.getInstance().getInfoMessages() != null) {
            for (InfoMessage message : Global.getInstance().getInfoMessages()) {
                // A message is skipped only when the filter is non-empty and none of title, text
                // or organisation contains it, ignoring case; for example, filter "abc" keeps a
                // message titled "ABCD" even if its text and organisation lack it.
                if (currentNameFilter != null && !currentNameFilter.isEmpty() &&
                        !message.getTitle().toLowerCase().contains(currentNameFilter.toLowerCase()) &&
                        !message.getText().toLowerCase().contains(currentNameFilter.toLowerCase()) &&
                        !message.getOrganisation().toLowerCase().contains(currentNameFilter.toLowerCase())
                ) {
                    continue;
                }

                mInfoMessages.add(message);
            }
        }

        // A new adapter is built on each update instead of notifying the old one of changes.
        RecyclerView.Adapter adapter = new InfoMessageAdapter(mContext, mInfoMessages, this);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();

        // Runs on every resume, so Global can restart the app whenever its no-sub check applies
        // while this screen returns to the foreground.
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
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCardExpanded(InfoMessage message) {
        Logger.logF();

        // Null or already seen messages return early, so a message is marked and reported only on
        // its first expansion after it was unseen.
        if (message == null) {
            return;
        }

        if (message.isSeen()) {
            return;
        }

        // The seen flag is set before the main screen recounts, so the updated count already
        // excludes this message.
        message.setSeen(true);

        // Update info message emphasis on main screen
        Global.getInstance().getMainActivity().updateInfoMessagesNumber();

        Comms.getInstance().reportInfoMessageAsSeen(message.getId());
    }

    /**
     * Only logs; expanding cards is the sole adapter callback that changes state here.
     */
    @Override
    public void onEventEditClicked(InfoMessage info) {
        Logger.logF();
    }
}
