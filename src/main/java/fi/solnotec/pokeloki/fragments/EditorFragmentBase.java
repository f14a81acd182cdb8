package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.R;

/**
 * Base class for the editor widget fragments.
 */
public abstract class EditorFragmentBase extends Fragment {
    /**
     * Tag for this class's error log lines.
     */
    private static final String TAG = EditorFragmentBase.class.getSimpleName();

    /**
     * Each onLeave call fires at most one of these. With unsaved changes nothing fires until the
     * user picks a dialog button, and dismissing the cancelable dialog fires neither.
     */
    public interface LeaveEditorListener {
        void onReadyToLeave();
        void onLeaveCancelledByUser();
    }

    /**
     * Set in onAttach. onLeave builds its dialog from it, so call onLeave only while attached.
     */
    Context mContext;

    /**
     * Subclasses should implement logic to re-set this flag when data changes.
     */
    protected boolean mDataHasChanged = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.logF();
        mContext = context;
    }

    /**
     * Asks the user to confirm leaving the editor if data has changed, otherwise leaves directly.
     */
    public void onLeave(LeaveEditorListener listener) {
        Logger.logF();
        if (mDataHasChanged) {
            new MaterialAlertDialogBuilder(mContext)
                    .setTitle(getString(R.string.editor_leave_dialog_title))
                    .setMessage(getString(R.string.editor_leave_dialog_message))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.editor_leave_dialog_do_leave),
                            (dialog, which) -> {
                                Logger.logF();
                                listener.onReadyToLeave();
                            })
                    .setNegativeButton(getString(R.string.editor_leave_dialog_continue_editing),
                            (dialog, which) -> {
                                Logger.logF();
                                listener.onLeaveCancelledByUser();
                            })
                    .show();
        } else {
            // Nothing has changed, so leave at once, inside this call and without a dialog.
            listener.onReadyToLeave();
        }
    }

    public void onEditorEditCompleted() {
        Logger.logF();
    }

    /**
     * Tries to scroll the view to ensure the given view is visible.
     *
     * @param scrollView the scroller
     * @param view the view to scroll to
     */
    protected void scrollToView(ScrollView scrollView, final View view) {
        Logger.logF();
        // Determine the position of the view to scroll in relation to recursively calculated parent
        final Point p = new Point();
        // The walk starts at the view itself, so its own top is counted. Example: a view at top 40
        // inside a layout at top 300 in the ScrollView gives y = 340.
        getViewOffsetRecursively(scrollView, view.getParent(), view, p);
        // Only the vertical offset is used; x is gathered but ignored.
        scrollView.smoothScrollTo(0, p.y);
    }

    /**
     * Adds child's left and top to accumulatedOffset, then repeats for each ViewGroup ancestor
     * until the parent is rootView. A null child or offset is logged and skipped, but the walk
     * goes on.
     */
    protected void getViewOffsetRecursively(ViewGroup rootView, ViewParent parent, View child, Point accumulatedOffset) {
        Logger.logF();
        if (child != null) {
            if (accumulatedOffset != null) {
                accumulatedOffset.x += child.getLeft();
                accumulatedOffset.y += child.getTop();
            } else {
                Logger.logE(TAG, "Accumulated offset is NULL!");
            }
        } else {
            Logger.logE(TAG, "View child is NULL!");
        }
        if (parent instanceof ViewGroup) {
            // Notice: we stop at rootView of the root ScrollView. This is where you have
            // more control if you want to take padding/margins into calculations
            ViewGroup parentViewGroup = (ViewGroup)parent;
            // Stop before adding the scroll view's own position, so the sum is in its content
            // coordinates, as smoothScrollTo expects.
            if (!parentViewGroup.equals(rootView)) {
                getViewOffsetRecursively(rootView, parentViewGroup.getParent(), parentViewGroup, accumulatedOffset);
            }
        } else {
            // Also reached when rootView is not an ancestor and the walk runs past the top of the
            // view tree.
            Logger.logE(TAG, "Parent " + parent + " is not a ViewGroup!");
        }
    }

}
