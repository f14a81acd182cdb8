/*
 * Shows an editable list of Person objects on a card that can be expanded, along with a count, and
 * reports every change to a parent listener. The list lives in mPersons and is created in
 * onCreateView. A PersonDialogFragment shown as a child fragment adds entries, the PersonsAdapter
 * callback removes them, and the reset button clears the list. Every change runs updateViews,
 * which refreshes the count, switches between the empty hint and the recycler, and builds a new
 * adapter. notifyListener then hands the same list object to the parent. setPersons touches views
 * and mPersons, so the parent must call it only after onCreateView has run.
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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.google.android.material.card.MaterialCardView;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.fragments.adapters.PersonsAdapter;
import fi.solnotec.pokeloki.model.Person;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditorPersonsFragment extends Fragment implements
        PersonDialogFragment.PersonDialogListener,
        PersonsAdapter.PersonsAdapterListener {
    private static final String TAG = EditorPersonsFragment.class.getSimpleName();
    public static final String TAG_FRAGMENT = EditorPersonsFragment.class.getSimpleName();

    /**
     * The parent implements this interface. setPersonsFromEditor receives the fragment's own list
     * object, and onCardExpanded is called only once the expand animation has ended.
     */
    public interface EditorPersonsListener {
        void setPersonsFromEditor(List<Person> persons);
        void onCardExpanded(Fragment fragment);
    }

    Context mContext;
    View mRootView;
    /**
     * setPersons can replace this with the caller's list by reference, so later adds and removes
     * also change the caller's list.
     */
    private List<Person> mPersons;
    MaterialCardView mCardView;
    View mExpansionView;
    TextView mCountView;
    View mResetButtonView;
    View mAddButtonView;
    TextView mNoContentHintView;
    RecyclerView mRecyclerView;
    private PersonsAdapter mAdapter;
    private EditorPersonsListener mListener;

    public EditorPersonsFragment() {
        // Required empty public constructor
        Logger.logF();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.logF();
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logF();

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_editor_persons, container, false);
        // Each time the view is created a new empty list is made, so a list passed in earlier
        // through setPersons is no longer used.
        mPersons = new ArrayList<>();

        mCardView = mRootView.findViewById(R.id.editor_persons_card);
        mNoContentHintView = mRootView.findViewById(R.id.editor_persons_no_content_hint);

        // Recycler view for persons
        mRecyclerView = mRootView.findViewById(R.id.editor_persons_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        mCountView = mRootView.findViewById(R.id.editor_persons_card_count);
        // Tapping the count badge opens the same add dialog as the add button.
        mCountView.setOnClickListener(view -> {
            Logger.logF();
            showAddPersonView();
        });
        mExpansionView = mRootView.findViewById(R.id.editor_persons_card_expansion);
        mCardView.setOnClickListener(view -> {
            Logger.logD(TAG, "User clicked card");
            // Only expanding is animated, over 250 ms. Collapsing hides the section at once
            // without a transition and without a callback.
            if (mExpansionView.getVisibility() != View.VISIBLE) {
                // The delayed transition has to start before the visibility change so that the
                // change is captured and animated.
                TransitionManager.beginDelayedTransition(mCardView, new AutoTransition()
                        .setDuration(250)
                        .addListener(new TransitionListenerAdapter() {
                            @Override
                            public void onTransitionEnd(@NonNull Transition transition) {
                                Logger.logF();
                                if (mListener != null) {
                                    mListener.onCardExpanded(EditorPersonsFragment.this);
                                }
                            }
                        }));
                mExpansionView.setVisibility(View.VISIBLE);
            } else {
                mExpansionView.setVisibility(View.GONE);
            }
        });

        mResetButtonView = mRootView.findViewById(R.id.editor_persons_card_button_reset);
        mResetButtonView.setOnClickListener(view -> {
            Logger.logF();
            reset();
        });
        mAddButtonView = mRootView.findViewById(R.id.editor_persons_card_button_add);
        mAddButtonView.setOnClickListener(view -> {
            Logger.logF();
            showAddPersonView();
        });

        updateViews();

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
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
        // Clearing the listener makes the null checks in notifyListener and onTransitionEnd skip
        // the callbacks once the fragment is detached.
        mListener = null;
        super.onDetach();
    }

    // Accessors needed by parent.
    public void setListener(EditorPersonsListener listener) {
        Logger.logF();
        mListener = listener;
    }

    /**
     * A non-null list is adopted as is, not copied. A null list empties the current list instead
     * of replacing it. In both cases the parent is not notified, so its own update is not sent
     * back to it.
     */
    public void setPersons(List<Person> persons) {
        Logger.logF();
        if (persons != null) {
            mPersons = persons;
        } else {
            mPersons.clear();
        }
        updateViews();
    }

    // Button click listeners.
    private void reset() {
        Logger.logF();
        // Unlike setPersons, a reset made by the user is reported to the parent.
        mPersons.clear();
        updateViews();
        notifyListener();
    }

    private void showAddPersonView() {
        Logger.logF();
        FragmentManager fragmentManager = getChildFragmentManager();
        // A new dialog is created for each click, and this fragment is set as its listener so that
        // the dialog calls onAddPerson.
        PersonDialogFragment dialogFragment = new PersonDialogFragment();
        dialogFragment.setListener(this);
        dialogFragment.show(fragmentManager, PersonDialogFragment.TAG_FRAGMENT);
    }

    // Implement PersonDialogFragment.PersonDialogListener
    @Override
    public void onAddPerson(Person person) {
        Logger.logF();
        // Add person to adapter
        mPersons.add(person);
        updateViews();
        notifyListener();
    }

    // Implement PersonsAdapter.PersonsAdapterListener
    @Override
    public void onRemovePerson(Person person) {
        Logger.logF();
        // List.remove matches by equals and removes only the first matching entry.
        mPersons.remove(person);
        updateViews();
        notifyListener();
    }

    // Private helpers.
    private void updateViews() {
        Logger.logF();
        // The count is formatted with the device locale, so its digits follow that locale.
        String countString = String.format(Locale.getDefault(), "%d", mPersons.size());
        mCountView.setText(countString);
        mNoContentHintView.setVisibility(mPersons.isEmpty() ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(mPersons.isEmpty() ? View.GONE : View.VISIBLE);
        // Update recycler view adapter
        mAdapter = new PersonsAdapter(mContext, mPersons, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void notifyListener() {
        Logger.logF();
        if (mListener != null) {
            // The parent receives the live list, so later edits here also show up in the reference
            // it holds.
            mListener.setPersonsFromEditor(mPersons);
        }
    }
}
