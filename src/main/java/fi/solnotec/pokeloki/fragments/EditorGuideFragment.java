/*
 * Shows a guide as a card whose lower part expands and collapses on tap. onCreateView inflates the
 * layout and binds the views, and setGuide then fills the title, subtitle and description.
 * setGuide must therefore run only after the view exists, because the view fields are null before
 * that. When the card expands, an animated transition runs and the registered EditorGuideListener
 * is told once the animation has ended. The listener is dropped again on detach.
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

/**
 * Expandable card fragment showing a guide in the editor view hierarchy.
 */
public class EditorGuideFragment extends Fragment {
    private static final String TAG = EditorGuideFragment.class.getSimpleName();

    /**
     * Called with this fragment after an expansion animation has finished; collapsing the card
     * sends no callback.
     */
    public interface EditorGuideListener {
        void onCardExpanded(Fragment fragment);
    }

    public static final String TAG_FRAGMENT = "EditorGuideFragment";

    Context mContext;
    View mRootView;
    MaterialCardView mCardView;
    TextView mTitleView;
    TextView mSubtitleView;
    TextView mDescriptionView;
    View mExpansionView;
    private EditorGuideListener mListener;

    public EditorGuideFragment() {
        Logger.logF();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.logF();
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Logger.logF();
        // Inflated without attaching to parent; the fragment framework attaches the returned root
        // itself.
        mRootView = inflater.inflate(R.layout.fragment_editor_guide, parent, false);
        mCardView = mRootView.findViewById(R.id.editor_tags_card);
        mTitleView = mRootView.findViewById(R.id.editor_guide_card_title);
        mSubtitleView = mRootView.findViewById(R.id.editor_guide_card_subtitle);
        mExpansionView = mRootView.findViewById(R.id.editor_guide_card_expansion);

        mCardView.setOnClickListener(view -> {
            Logger.logD(TAG, "User clicked card");
            // Any state other than VISIBLE, whether GONE or INVISIBLE, counts as collapsed, so the
            // tap expands the card.
            if (mExpansionView.getVisibility() != View.VISIBLE) {
                // The delayed transition records the card before the visibility change below and
                // animates to the new layout over 250 ms. The listener is only called from
                // onTransitionEnd, when the card already has its expanded size.
                TransitionManager.beginDelayedTransition(mCardView,
                        new AutoTransition()
                                .setDuration(250)
                                .addListener(
                                        new TransitionListenerAdapter() {
                                            @Override
                                            public void onTransitionEnd(@NonNull Transition transition) {
                                                Logger.logF();
                                                if (mListener != null) {
                                                    mListener.onCardExpanded(EditorGuideFragment.this);
                                                }
                                            }
                                        }));
                mExpansionView.setVisibility(View.VISIBLE);
            } else {
                // Collapsing switches to GONE at once, with no animation and no callback.
                mExpansionView.setVisibility(View.GONE);
            }
        });

        mDescriptionView = mRootView.findViewById(R.id.editor_guide_card_description);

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
        // Cleared so that a transition ending after detach finds a null listener and calls
        // nothing.
        mListener = null;
        super.onDetach();
    }

    public void setListener(EditorGuideListener listener) {
        Logger.logF();
        mListener = listener;
    }

    public void setGuide(String title, String subtitle, String description) {
        Logger.logF();
        // Title and subtitle are set exactly as given; only the description has a fallback.
        updateTitleView(title);
        updateSubtitleView(subtitle);
        updateDescriptionView(description);
    }

    private void updateTitleView(String title) {
        Logger.logF();
        mTitleView.setText(title);
    }

    private void updateSubtitleView(String subtitle) {
        Logger.logF();
        mSubtitleView.setText(subtitle);
    }

    private void updateDescriptionView(@Nullable String descr) {
        Logger.logF();
        // A null description shows the placeholder hint string, while an empty string is shown as
        // it is.
        if (descr != null) {
            mDescriptionView.setText(descr);
        } else {
            mDescriptionView.setText(getString(R.string.editor_guide_no_description_hint));
        }
    }
}
