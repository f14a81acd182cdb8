/*
 * Shows a card with an attachment count that expands or collapses when tapped, and tells a
 * registered listener once an expansion animation has finished. The count is the sum of three
 * per-type totals and is written to the count view when the view is created. The listener is given
 * through setListener and cleared on detach, so a host that attaches the fragment again has to
 * register it again.
 */
package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.google.android.material.card.MaterialCardView;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.R;

import java.util.Locale;

public class EditorAttachmentsFragment extends Fragment {

    private static final String TAG = "EditorAttachmentsFragment";
    public static final String TAG_FRAGMENT = "EditorAttachmentsFragment";

    /**
     * The callback is passed this fragment, so a host that also implements the same-named method
     * for the other editor cards can tell which card was expanded.
     */
    public interface EditorAttachmentsListener {
        void onCardExpanded(Fragment fragment);
    }
    private EditorAttachmentsListener mListener;

    View mRootView;
    MaterialCardView mCardView;
    TextView mTitleView;
    TextView mSubtitleView;
    TextView mCountView;
    View mExpansionView;

    /**
     * Sum of the three per-type totals below; it is recomputed by updateCountView rather than kept
     * in step on its own.
     */
    private int mAttachmentsTotal;
    private int mImagesTotal = 0;
    private int mVoiceMemosTotal = 0;
    private int mNotesTotal = 0;

    Context mContext;

    public EditorAttachmentsFragment() {
        Logger.logF();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.logF();

        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.logF();

        mAttachmentsTotal = 0;

        mRootView = inflater.inflate(R.layout.fragment_editor_attachments, container, false);
        mCardView = (MaterialCardView) mRootView.findViewById(R.id.editor_attachments_card);

        mTitleView = (TextView) mRootView.findViewById(R.id.editor_attachments_card_title);
        mSubtitleView = (TextView) mRootView.findViewById(R.id.editor_attachments_card_subtitle);

        mCountView = (TextView) mRootView.findViewById(R.id.editor_attachments_card_count);

        // Expansion section
        mExpansionView = mRootView.findViewById(R.id.editor_attachments_card_expansion);

        mCardView.setOnClickListener(v -> {
            Logger.logD(TAG, "User clicked card");

            // Any state other than VISIBLE, such as GONE or INVISIBLE, counts as collapsed, so a
            // tap expands the section. Only expansion is animated; collapsing hides the section at
            // once.
            if(mExpansionView.getVisibility() != View.VISIBLE) {
                AutoTransition transition = new AutoTransition();
                transition.setDuration(250);
                // The listener fires from onTransitionEnd, so the host hears of the expansion only
                // after the 250 ms animation has laid the card out at its expanded size.
                transition.addListener(new TransitionListenerAdapter() {
                    @Override
                    public void onTransitionEnd(@NonNull Transition transition) {
                        Logger.logF();

                        if(mListener != null) {
                            mListener.onCardExpanded(EditorAttachmentsFragment.this);
                        }
                    }
                });
                // beginDelayedTransition must come before the visibility change, because it
                // records the card's current layout and animates to the layout produced by the
                // next change.
                TransitionManager.beginDelayedTransition(mCardView, transition);
                mExpansionView.setVisibility(View.VISIBLE);
            } else {
                mExpansionView.setVisibility(View.GONE);
            }
        });

        updateCountView();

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
        // Dropped so that no callback reaches a host that is no longer attached; setListener must
        // be called again after a new attach.
        mListener = null;
        super.onDetach();
    }

    public void setListener(EditorAttachmentsListener listener) {
        Logger.logF();
        mListener = listener;
    }

    private void updateCountView() {
        Logger.logF();

        // Example: 2 images, 1 voice memo and 0 notes give 3, written as "3" in the default
        // locale's digits. This needs mCountView, so it can only run after onCreateView has found
        // the views.
        mAttachmentsTotal = mImagesTotal + mVoiceMemosTotal + mNotesTotal;
        mCountView.setText(String.format(Locale.getDefault(), "%d", mAttachmentsTotal));
    }
}
