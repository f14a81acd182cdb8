/*
 * Edits a free-text description on an expandable card. The expansion shows the text, or a hint
 * string when there is none, and an edit button opens a dialog with a multi-line field prefilled
 * with the current text. Confirming the dialog stores the text, refreshes the view and passes the
 * text to the listener; cancelling changes nothing. setDescription sets the text from outside
 * without calling the listener. The listener comes from setListener, is cleared on detach, and is
 * also told after the animation when the card is expanded.
 */
package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.R;

public class EditorDescriptionFragment extends Fragment {

    private static final String TAG = "EditorDescriptionFragment";
    public static final String TAG_FRAGMENT = "EditorDescriptionFragment";

    public interface EditorDescriptionListener {
        void setDescriptionFromEditor(String description);
        void onCardExpanded(Fragment fragment);
    }
    private EditorDescriptionListener mListener;

    View mRootView;
    MaterialCardView mCardView;
    TextView mTitleView;
    TextView mSubtitleView;
    View mExpansionView;
    TextView mDescriptionView;
    View mEditButtonView;

    /**
     * The current text, null until set. It lives in the fragment, so it outlives the view and is
     * shown again when the view is re-created.
     */
    String mDescription;

    Context mContext;

    public EditorDescriptionFragment() {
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

        mRootView = inflater.inflate(R.layout.fragment_editor_description, container, false);
        mCardView = (MaterialCardView) mRootView.findViewById(R.id.editor_tags_card);

        mTitleView = (TextView) mRootView.findViewById(R.id.editor_description_card_title);
        mSubtitleView = (TextView) mRootView.findViewById(R.id.editor_description_card_subtitle);

        // Expansion section
        mExpansionView = mRootView.findViewById(R.id.editor_description_card_expansion);

        // Only expansion is animated. The listener is called from onTransitionEnd once the 250 ms
        // transition has finished, and collapsing hides the section at once.
        mCardView.setOnClickListener(v -> {
            Logger.logD(TAG, "User clicked card");

            if(mExpansionView.getVisibility() != View.VISIBLE) {
                AutoTransition transition = new AutoTransition();
                transition.setDuration(250);
                transition.addListener(new TransitionListenerAdapter() {
                    @Override
                    public void onTransitionEnd(@NonNull Transition transition) {
                        Logger.logF();

                        if(mListener != null) {
                            mListener.onCardExpanded(EditorDescriptionFragment.this);
                        }
                    }
                });
                TransitionManager.beginDelayedTransition(mCardView, transition);
                mExpansionView.setVisibility(View.VISIBLE);
            } else {
                mExpansionView.setVisibility(View.GONE);
            }
        });

        mDescriptionView = (TextView) mRootView.findViewById(R.id.editor_description_card_description_detail);

        mEditButtonView = mRootView.findViewById(R.id.editor_description_card_button_edit_description);
        mEditButtonView.setOnClickListener(v -> {
            Logger.logF();

            showEditDescriptionDialog();
        });

        // Shows a description set before the view existed, or the hint.
        updateDescriptionView();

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
        mListener = null;
        super.onDetach();
    }

    public void setListener(EditorDescriptionListener listener) {
        Logger.logF();
        mListener = listener;
    }

    /**
     * Null is accepted. The value is always stored, and the text view shows it now if it exists,
     * else when it is created.
     */
    public void setDescription(@Nullable String value) {
        Logger.logF();

        mDescription = value;
        updateDescriptionView();
    }

    private void showEditDescriptionDialog() {
        Logger.logF();

        // Inflated without a parent, since setView below hands it to the dialog. It uses the
        // context stored in onAttach, so the fragment must be attached.
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_dialog_description, null, false);

        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.description_dialog_description);
        TextInputEditText textInputEditText = (TextInputEditText) view.findViewById(R.id.description_dialog_editor);
        // Adding the multi-line flag to the plain text class lets the field hold line breaks.
        textInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // A null description leaves the field empty.
        textInputEditText.setText(mDescription);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
        builder.setTitle(getString(R.string.description_dialog_title))
                .setView(view)
                .setPositiveButton(getString(R.string.action_ok), (dialog, which) -> {
                    Logger.logF();

                    // getEditText returns the field the layout holds, or null, in which case the
                    // update is skipped.
                    EditText editText = textInputLayout.getEditText();
                    if(editText != null) {
                        String description = editText.getText().toString();

                        if(description != null) {
                            mDescription = description;
                            updateDescriptionView();

                            if(mListener != null) {
                                // The listener gets the text exactly as typed, including an empty
                                // string; nothing is trimmed.
                                mListener.setDescriptionFromEditor(mDescription);
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.action_cancel), (dialog, which) -> {
                    Logger.logF();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateDescriptionView() {
        Logger.logF();

        if(mDescriptionView != null) {
            // Null and empty both show the hint, so clearing the text in the dialog brings the
            // hint back.
            if (mDescription == null || mDescription.isEmpty()) {
                mDescriptionView.setText(getString(R.string.editor_description_card_description_hint));
            } else {
                mDescriptionView.setText(mDescription);
            }
        }
    }
}
