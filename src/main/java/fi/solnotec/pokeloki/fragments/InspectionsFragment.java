/*
 * Lists the inspections of the current event from Global and lets the user record the result of
 * one through a dialog. updateInspections() reads the event and passes its inspections to the
 * overload, which copies them into the fragment's list, switches between the list and an
 * empty-list hint, and installs a new adapter. The "inspect now" button opens a dialog with an
 * optional final-inspection checkbox and buttons for OK, not OK and cancel. OK and not OK set the
 * inspection's value and final flag, then pass it to the host through onInspectionCompleted.
 */
package fi.solnotec.pokeloki.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.fragments.adapters.InspectionsAdapter;
import fi.solnotec.pokeloki.model.Event;
import fi.solnotec.pokeloki.model.Inspection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class InspectionsFragment extends Fragment implements InspectionsAdapter.InspectionsAdapterListener {
    private static final String TAG = "InspectionsFragment";
    public static final String TAG_FRAGMENT = "InspectionsFragment";

    public interface InspectionsFragmentListener {
        public void onVibraFeedbackRequested();
        public void onInspectionCompleted(Inspection inspection);
    }

    /**
     * Cast from the host context in onAttach and left null if the host does not implement the
     * interface; cleared in onDetach.
     */
    private InspectionsFragmentListener mListener;

    Context mContext;

    /**
     * Shown only when there are no inspections; the recycler view is hidden in that case.
     */
    TextView mNoContentHintView;
    RecyclerView mRecyclerView;
    TextView mTitleView;

    private List<Inspection> mInspections;

    View mRootView;

    /**
     * Holds the checkbox state of the open dialog so that its button callbacks can read it; reset
     * to false each time a dialog opens, so a tick from an earlier dialog does not carry over.
     */
    private AtomicBoolean mFinalInspectionChecked = new AtomicBoolean(false);

    public InspectionsFragment() {
        Logger.logF();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.logF();

        try {
            mListener = (InspectionsFragmentListener) context;
        } catch (ClassCastException e) {
            Logger.logW(TAG, context.toString() + " does not implement interface " +
                    InspectionsFragmentListener.class.getSimpleName());
        }

        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();

        mRootView = inflater.inflate(R.layout.fragment_inspections, container, false);

        mTitleView = (TextView) mRootView.findViewById(R.id.inspections_title);
        mNoContentHintView = (TextView) mRootView.findViewById(R.id.inspections_no_content_hint);
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.inspections_recycler_view);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        mInspections = new ArrayList<>();

        updateInspections();

        return mRootView;
    }

    /**
     * With no event in Global the error is logged and an empty list is shown, which brings up the
     * no-content hint.
     */
    public void updateInspections() {
        Event event = Global.getInstance().getEvent();
        if (event != null) {
            updateInspections(event.getInspections());
        }
        else {
            Logger.logE(TAG,"Event is NULL!");
            updateInspections(new ArrayList<>());
        }
    }

    /**
     * Needs onCreateView to have run, since it uses the hint, recycler view and list; the passed
     * list's elements are copied into mInspections, so later changes to the caller's list do not
     * reach the adapter.
     */
    public void updateInspections(List<Inspection> inspections) {
        Logger.logF();

        mInspections.clear();
        mInspections.addAll(inspections);

        mNoContentHintView.setVisibility(mInspections.isEmpty() ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(mInspections.isEmpty() ? View.GONE : View.VISIBLE);

        RecyclerView.Adapter adapter = new InspectionsAdapter(mContext, mInspections, this);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onInspectNowButton(Inspection inspection) {
        Logger.logF();

        // Without a host listener no dialog opens, so an inspection cannot be recorded.
        if (mListener != null) {
            mListener.onVibraFeedbackRequested();

            // The dialog has a single checkbox, so index 0 of the values array is the
            // final-inspection choice.
            CharSequence[] items = { getString(R.string.inspect_dialog_option_final_inspection) };
            boolean[] values = { false };
            mFinalInspectionChecked.set(false);

            new AlertDialog.Builder(mContext)
                    .setTitle(getString(R.string.inspect_dialog_title))
                    .setCancelable(true)
                    .setMultiChoiceItems(items, values, (dialog, which, isChecked) -> {
                        Logger.logF();
                        // The values array tracks the dialog's checked state, and the atomic flag
                        // mirrors index 0 for the button callbacks.
                        values[which] = isChecked;
                        mFinalInspectionChecked.set(values[0]);
                    })
                    .setPositiveButton(getString(R.string.inspect_dialog_inspect_ok), (dialog, which) -> {
                        Logger.logF();
                        inspection.setValue(1);  // OK
                        inspection.setFinalInspection(mFinalInspectionChecked.get());
                        // The listener is checked again because the fragment may have detached
                        // while the dialog was open.
                        if (mListener != null) {
                            mListener.onInspectionCompleted(inspection);
                        }
                    })
                    .setNegativeButton(getString(R.string.inspect_dialog_inspect_not_ok), (dialog, which) -> {
                        Logger.logF();
                        inspection.setValue(2);  // not OK
                        inspection.setFinalInspection(mFinalInspectionChecked.get());
                        if (mListener != null) {
                            mListener.onInspectionCompleted(inspection);
                        }
                    })
                    .setNeutralButton(getString(R.string.inspect_dialog_inspect_cancel), (dialog, which) -> {
                        Logger.logF();
                        // Cancel only closes the dialog and leaves the inspection's value and
                        // final flag as they were.
                        dialog.dismiss();
                    })
                    .show();
        }
    }

    @Override
    public void onCardExpanded(int position) {
        Logger.logF();

        // Scrolls the expanded card's position into view so its opened content is visible.
        mRecyclerView.smoothScrollToPosition(position);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();

        // Restart the app if no event is available.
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
}
