/*
 * Shows the available tags as checkable chips on a card that can be expanded, tracks which of them
 * are selected, and reports the selection to a parent listener. mTags holds every chip's text in
 * display order, and mSelectedTags holds the checked ones. updateTags rebuilds all chips from
 * these two lists, and each chip's listener keeps mSelectedTags in step with its checked state.
 * The parent sets the title, subtitle, tags and preselected tags once the view exists. The
 * custom-tag dialog appends a new tag that is selected at once. Chip toggles and the dialog call
 * doNotifyListener, while setTags and setSelectedTags do not.
 */
package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditorTagsFragment extends Fragment {
    private static final String TAG = EditorTagsFragment.class.getSimpleName();
    public static final String TAG_FRAGMENT = EditorTagsFragment.class.getSimpleName();

    public interface EditorTagsListener {
        /**
         * index is the position in mTags of the first tag, in mTags order, that is selected, or -1
         * when none is. tags is the fragment's live selection list.
         */
        void setTagsFromEditor(EditorTagsFragment editorTagsFragment, int index, List<String> tags);
        void onCardExpanded(Fragment fragment);
        void onVibraFeedbackRequested();
    }

    Context mContext;
    View mRootView;
    TextView mTitleView;
    TextView mSubtitleView;
    MaterialCardView mCardView;
    TextView mCountView;
    View mExpansionView;
    ChipGroup mChipGroup;
    View mResetButtonView;
    View mCustomTagButtonView;

    /**
     * mTags holds all shown tags in chip order. mSelectedTags holds the checked subset in the
     * order the tags were selected, which can differ from mTags order.
     */
    List<String> mTags;
    List<String> mSelectedTags;

    private EditorTagsListener mListener;

    public EditorTagsFragment() {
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
        mRootView = inflater.inflate(R.layout.fragment_editor_tags, container, false);
        mCardView = mRootView.findViewById(R.id.editor_tags_card);
        mTitleView = mRootView.findViewById(R.id.editor_tags_card_title);
        mSubtitleView = mRootView.findViewById(R.id.editor_tags_card_subtitle);
        mCountView = mRootView.findViewById(R.id.editor_tags_card_count);
        mExpansionView = mRootView.findViewById(R.id.editor_tags_card_expansion);
        mCardView.setOnClickListener(view -> {
            Logger.logD(TAG, "User clicked card");
            // Expanding is animated over 250 ms and reports onCardExpanded when the animation
            // ends. Collapsing hides the section at once.
            if (mExpansionView.getVisibility() != View.VISIBLE) {
                TransitionManager.beginDelayedTransition(mCardView, new AutoTransition()
                        .setDuration(250)
                        .addListener(new TransitionListenerAdapter() {
                            @Override
                            public void onTransitionEnd(@NonNull Transition transition) {
                                Logger.logF();
                                if (mListener != null) {
                                    mListener.onCardExpanded(EditorTagsFragment.this);
                                }
                            }
                        }));
                mExpansionView.setVisibility(View.VISIBLE);
            } else {
                mExpansionView.setVisibility(View.GONE);
            }
        });
        mChipGroup = mRootView.findViewById(R.id.editor_tags_chip_group);
        mResetButtonView = mRootView.findViewById(R.id.editor_tags_card_button_reset);
        mResetButtonView.setOnClickListener(view -> {
            Logger.logF();
            // Unchecking the chips goes through each chip's checked-change listener, which removes
            // the tag from mSelectedTags, updates the count and notifies the parent.
            mChipGroup.clearCheck();
        });

        mCustomTagButtonView = mRootView.findViewById(R.id.editor_tags_card_button_custom);
        mCustomTagButtonView.setOnClickListener(view -> {
            Logger.logF();
            // Show tag input dialog.
            showCustomTagDialog();
        });

        // Both lists start empty each time the view is created, so the first updateTags only
        // clears the chip group.
        mTags = new ArrayList<>();
        mSelectedTags = new ArrayList<>();

        updateTags();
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
        mListener = null;
        super.onDetach();
    }

    // Accessors needed by parent.
    public void setListener(EditorTagsListener listener) {
        Logger.logF();
        mListener = listener;
    }

    public void setTitle(String title) {
        Logger.logF();
        mTitleView.setText(title);
    }

    public void setSubtitle(String subtitle) {
        Logger.logF();
        mSubtitleView.setText(subtitle);
    }

    /**
     * mTags becomes a copy of the given list. mSelectedTags is kept, so a selected tag that is
     * missing from the new list still counts toward the count but gets no chip.
     */
    public void setTags(List<String> tags) {
        Logger.logF();
        mTags = new ArrayList<>(tags);
        updateTags();
        updateCountView();
    }

    /**
     * This never deselects anything. Example with mTags [A, B], no tags selected, and input [B,
     * C]: with forceEdits, mTags becomes [A, B, C] and the selection becomes [B, C]. Without it,
     * the selection becomes [B] and C is ignored because it has no chip.
     */
    public void setSelectedTags(List<String> selectedTags, boolean forceEdits) {
        Logger.logF();

        // When forced, add missing tags to mTags as well
        for (String tag : selectedTags) {
            if (forceEdits) {
                if (!mTags.contains(tag)) {
                    mTags.add(tag);
                }
                if (!mSelectedTags.contains(tag)) {
                    mSelectedTags.add(tag);
                }
            } else {
                // Check that tag can be found in mTags
                if (mTags.contains(tag) && !mSelectedTags.contains(tag)) {
                    mSelectedTags.add(tag);
                }
            }
        }

        updateTags();
        updateCountView();
    }

    // Event listeners.
    private void showCustomTagDialog() {
        Logger.logF();

        // Create dialog with TextInputLayout and add given text as a selected tag.
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.fragment_dialog_tags,
                null, false);
        TextInputLayout tagsInputLayout = dialogView.findViewById(R.id.tags_dialog_tags);
        TextInputEditText tagsEditText = dialogView.findViewById(R.id.tags_dialog_editor);
        // The multi-line flag lets the entered tag text span several lines.
        tagsEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        tagsEditText.setText("");

        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(mContext);
        materialAlertDialogBuilder
                .setTitle(getString(R.string.tags_dialog_title))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.action_ok), (dialog, which) -> {
                    Logger.logF();
                    // Get input from dialog.
                    EditText editText = tagsInputLayout.getEditText();
                    if (editText != null) {
                        // Update tag lists.
                        String tagsInput = editText.getText().toString();
                        // Empty input is ignored. Any other text is added to both lists exactly as
                        // typed, with no check for an existing equal tag.
                        if (!tagsInput.isEmpty()) {
                            mTags.add(tagsInput);
                            mSelectedTags.add(tagsInput);
                            // Update views.
                            updateTags();
                            updateCountView();
                            // Notify listener.
                            doNotifyListener();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.action_cancel), (dialog, which) -> Logger.logF());
        AlertDialog materialAlertDialog = materialAlertDialogBuilder.create();
        materialAlertDialog.show();
    }

    // Private helpers.
    private void updateTags() {
        Logger.logF();
        // Before onCreateView there is no chip group, so there is nothing to rebuild.
        if (mChipGroup == null) {
            return; // Fast exit.
        }

        // Clear existing chips.
        mChipGroup.removeAllViews();
        if (mTags == null || mTags.isEmpty()) {
            return; // Fast exit.
        }

        // Add new chips in chip group
        LayoutInflater layoutInflater = getLayoutInflater();
        for (String tag : mTags) {
            // Create a new chip
            Chip chip = (Chip) layoutInflater.inflate(R.layout.item_chip, mChipGroup, false);
            chip.setText(tag);
            // The checked state is set before the listener is attached, so restoring a selection
            // causes no feedback and no notification.
            chip.setChecked(mSelectedTags.contains(tag));
            updateCheckedState(chip, chip.isChecked());
            // Add a listener.
            chip.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Logger.logF();
                if (mListener != null) {
                    mListener.onVibraFeedbackRequested();
                }
                // Update local list.
                if (isChecked) {
                    if (!mSelectedTags.contains(tag)) {
                        mSelectedTags.add(tag);
                    }
                } else {
                    mSelectedTags.remove(tag);
                }
                // Update theme according to isChecked state.
                updateCheckedState(chip, isChecked);
                // Update views.
                updateCountView();
                // Notify listener.
                doNotifyListener();
            });
            // Add the chip to the chip group
            mChipGroup.addView(chip);
        }
    }

    private void updateCheckedState(Chip chip, boolean isChecked) {
        Logger.logF();
        // Get the density.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        float dpToPx = 1.0f;
        int strokeWidth = (int) (dpToPx * dm.density + 0.5f);

        // A checked chip is filled with the primary color, has white text and no stroke. An
        // unchecked chip gets its own background, dark text and the 1 dp outline.
        if (isChecked) {
            chip.setTextColor(ContextCompat.getColor(mContext, R.color.pure_white));
            chip.setChipBackgroundColorResource(R.color.colorPrimary);
            chip.setChipStrokeWidth(0.0f);
        } else {
            chip.setTextColor(ContextCompat.getColor(mContext, R.color.default_text_color_dark));
            chip.setChipBackgroundColorResource(R.color.editor_tags_chip_background);
            chip.setChipStrokeWidth(strokeWidth);
        }
    }

    private void updateCountView() {
        Logger.logF();
        // The count is the size of mSelectedTags, which can include tags that have no chip.
        mCountView.setText(String.format(Locale.getDefault(), "%d", mSelectedTags.size()));
    }

    private void doNotifyListener() {
        Logger.logF();
        if (mListener != null) {
            int firstIndex = -1;
            // The search scans in mTags order, not selection order. For example, with mTags [A, B,
            // C] and selection [C, B], the index is 1.
            for (String tag : mTags) {
                if (mSelectedTags.contains(tag)) {
                    firstIndex = mTags.indexOf(tag);
                    break;
                }
            }
            Logger.logD(TAG, "Selected tags: " + mSelectedTags);
            // The listener receives the live mSelectedTags list, not a copy.
            mListener.setTagsFromEditor(this, firstIndex, mSelectedTags);
        } else {
            // Without a listener, selection changes stay local and only a warning is logged.
            Logger.logW(TAG, "Listener not set!");
        }
    }
}
