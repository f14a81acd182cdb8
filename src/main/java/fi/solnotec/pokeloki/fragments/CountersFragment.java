/*
 * Shows the current event's counters in a RecyclerView and forwards add, subtract, counter-mode
 * and card-expand events from CountersAdapter to the host activity. The host is expected to apply
 * changes and push new values back through updateCounterValue, because neither fragment changes a
 * value in response to a click. The list is refilled from Global's event on each resume, and each
 * refill builds a new adapter. The nested CounterDialogFragment shows Global's current counter
 * full screen with large add and subtract buttons. On each click it plays a fly-up "+1" or "-1"
 * label with a click sound, and it also waits for its own updateCounterValue to show the new
 * count.
 */
package fi.solnotec.pokeloki.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.fragments.adapters.CountersAdapter;
import fi.solnotec.pokeloki.model.Counter;
import fi.solnotec.pokeloki.model.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountersFragment extends Fragment implements CountersAdapter.CountersAdapterListener {

    private static final String TAG = "CountersFragment";
    public static final String TAG_FRAGMENT = "CountersFragment";

    /**
     * Host activity cast in onAttach; it stays null if the cast fails and is cleared in onDetach,
     * so each forward is null-checked.
     */
    private CountersFragmentListener mListener;

    View mRootView;
    Context mContext;

    TextView mTitleView;
    TextView mNoContentHintView;

    /**
     * Created empty in onCreateView, so setCounters and updateCounterValue must not be called
     * before the view exists.
     */
    private List<Counter> mCounters;
    /**
     * Null until the first setCounters; onCardExpanded and updateCounterValue use it without a
     * check and rely on onResume having called setCounters first.
     */
    private CountersAdapter mAdapter;
    RecyclerView mRecyclerView;

    public interface CountersFragmentListener {
        void onCounterAddClicked(@NonNull final Counter counter);
        void onCounterSubtractClicked(@NonNull final Counter counter);
        void onActivateCounterModeClicked(@NonNull final Counter counter);
        void onVibraFeedbackRequested();
    }

    public CountersFragment() {
        Logger.logF();
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.logF();
        try {
            mListener = (CountersFragmentListener) context;
        } catch (ClassCastException e) {
            Logger.logW(TAG, context.toString()
                    + " does not implement interface " + CountersFragmentListener.class.getSimpleName());
        }
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();
        mRootView = inflater.inflate(R.layout.fragment_counters, container, false);

        mTitleView = mRootView.findViewById(R.id.counters_title);
        mNoContentHintView = mRootView.findViewById(R.id.counters_no_counters_hint);
        mRecyclerView = mRootView.findViewById(R.id.counters_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        mCounters = new ArrayList<>();

        return mRootView;
    }

    public void setCounters(@NonNull final List<Counter> counters) {
        Logger.logF();
        // Copies the given elements into this fragment's own list, so the adapter never holds the
        // caller's list; an empty input shows the hint and hides the list.
        mCounters.clear();
        mCounters.addAll(counters);
        mNoContentHintView.setVisibility(mCounters.isEmpty() ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(mCounters.isEmpty() ? View.GONE : View.VISIBLE);
        // A new adapter is built on every call, so the whole list is rebound rather than updated
        // item by item.
        mAdapter = new CountersAdapter(mContext, mCounters, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void updateCounterValue(@NonNull final Counter updatedCounter) {
        Logger.logF();
        // Linear search by id; only the first match gets the new value, and only its row is
        // redrawn. An unknown id changes nothing, and the incoming id must not be null because
        // equals is called on it.
        for (int i = 0; i < mCounters.size(); i++) {
            Counter counter = mCounters.get(i);
            if (updatedCounter.getId().equals(counter.getId())) {
                counter.setValue(updatedCounter.getValue());
                mAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
        // Without an event, the list is emptied so the hint shows, and Global's restart check then
        // runs.
        Event event = Global.getInstance().getEvent();
        if (event != null) {
            setCounters(event.getCounters());
        } else {
            Logger.logE(TAG, "Event is NULL!");
            setCounters(new ArrayList<>());
            Global.getInstance().restartAppIfNoEvent(mContext);
        }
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
    public void onCardExpanded(int position) {
        Logger.logD(TAG,"onCardExpanded(), position=" + position);
        // Bounds check against the adapter: with 3 items, positions 0 to 2 scroll and vibrate,
        // while 3 or -1 only log an error.
        if (position >= 0  &&  position < mAdapter.getItemCount()) {
            mRecyclerView.smoothScrollToPosition(position);
            if (mListener != null)
                mListener.onVibraFeedbackRequested();
        } else {
            Logger.logE(TAG, "Cannot scroll to position " + position);
        }
    }

    @Override
    public void onActivateCounterMode(@NonNull final Counter counter) {
        Logger.logF();
        if (mListener != null)
            mListener.onActivateCounterModeClicked(counter);
    }

    @Override
    public void onAddClicked(@NonNull final Counter counter) {
        Logger.logF();
        if (mListener != null)
            mListener.onCounterAddClicked(counter);
    }

    @Override
    public void onSubtractClicked(@NonNull final Counter counter) {
        Logger.logF();
        if (mListener != null)
            mListener.onCounterSubtractClicked(counter);
    }

    /**
     * Full-screen dialog for one counter, read from Global when the view is created; the host must
     * call updateCounterValue after each click for the shown count to change.
     */
    public static class CounterDialogFragment extends DialogFragment {
        public static final String TAG = "CounterDialogFragment";
        public static final String TAG_FRAGMENT = "CounterDialogFragment";

        /**
         * Host activity, cast on attach and only logged if the cast fails; clicks still animate
         * and play sounds without it.
         */
        private CounterDialogFragmentListener mListener;

        RelativeLayout mRootView;
        Context mContext;

        TextView mTitleView;
        TextView mCountView;
        View mCloseButton;
        View mAddButton;
        View mSubtractButton;
        TextView mMaxView;

        private Counter mCounter;
        /**
         * Sound ids from mSoundPool: index 0 is played for add and index 1 for subtract.
         */
        private final int[] mSoundIds = new int[2];
        private SoundPool mSoundPool;

        public interface CounterDialogFragmentListener {
            void onCounterDialogAddClicked(@NonNull final Counter counter);
            void onCounterDialogSubtractClicked(@NonNull final Counter counter);
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            Logger.logF();
            try {
                mListener = (CounterDialogFragment.CounterDialogFragmentListener) context;
            } catch (ClassCastException e) {
                Logger.logW(TAG, context.toString()
                        + " does not implement interface " + CounterDialogFragment.CounterDialogFragmentListener.class.getSimpleName());
            }
            mContext = context;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Logger.logF();
            // With no counter in Global, only the close button is wired, and the title, count and
            // buttons keep their layout defaults; updateCounterValue reads mCounter without a null
            // check, so it expects a counter to be set.
            mCounter = Global.getInstance().getCounter();
            mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_dialog_counter, container, false);
            if (mCounter != null) {
                mTitleView = mRootView.findViewById(R.id.counter_dialog_title);
                mTitleView.setText(mCounter.getName());
                mCountView = mRootView.findViewById(R.id.counter_dialog_count);
                String tmp = String.format(Locale.getDefault(), "%d", mCounter.getValue());
                mCountView.setText(tmp);
                mMaxView = mRootView.findViewById(R.id.counter_dialog_max);
                // The maximum is shown only when it is positive: a max of 10 gives "/ 10", while 0
                // or less gives an empty label.
                tmp = mCounter.getMax() > 0 ? String.format(Locale.getDefault(), "/ %d", mCounter.getMax()) : "";
                mMaxView.setText(tmp);
            }

            mCloseButton = mRootView.findViewById(R.id.counter_dialog_close);
            mCloseButton.setOnClickListener(view -> {
                Logger.logF();
                dismiss();
            });

            if (mCounter != null) {
                mAddButton = mRootView.findViewById(R.id.counter_dialog_add);
                mAddButton.setOnClickListener(view -> {
                    Logger.logF();
                    // Press feedback shrinks the button to 80% over 200 ms and then grows it back
                    // over 200 ms; the host call and the fly-up run at once and do not wait for
                    // it.
                    mAddButton.animate()
                            .scaleX(0.8f)
                            .scaleY(0.8f)
                            .setDuration(200)
                            .withEndAction(() -> mAddButton.animate()
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .setDuration(200));
                    if (mListener != null)
                        mListener.onCounterDialogAddClicked(mCounter);
                    animatePlusOne();
                });

                mSubtractButton = mRootView.findViewById(R.id.counter_dialog_subtract);
                mSubtractButton.setOnClickListener(view -> {
                    Logger.logF();
                    mSubtractButton.animate()
                            .scaleX(0.8f)
                            .scaleY(0.8f)
                            .setDuration(200)
                            .withEndAction(() -> mSubtractButton.animate()
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .setDuration(200));
                    if (mListener != null)
                        mListener.onCounterDialogSubtractClicked(mCounter);
                    animateMinusOne();
                });
                // Check counter type
                if (mCounter.getType() == 0) {
                    // Only allow decrementing counters of type 0
                    mSubtractButton.setVisibility(View.VISIBLE);
                    // counter may not go negative
                    if (mCounter.getValue() <= 0)
                        mSubtractButton.setVisibility(View.INVISIBLE);
                    else
                        mSubtractButton.setVisibility(View.VISIBLE);
                } else {
                    mSubtractButton.setVisibility(View.GONE);
                }
            }

            // Init sound effects for "+-1" animation
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Up to five streams let the sounds of quick taps overlap; load runs asynchronously,
            // so a tap before loading has finished may play nothing.
            mSoundPool = new SoundPool.Builder()
                    .setMaxStreams(5)
                    .setAudioAttributes(audioAttributes)
                    .build();
            mSoundIds[0] = mSoundPool.load(mContext, R.raw.tock_4, 1);
            mSoundIds[1] = mSoundPool.load(mContext, R.raw.tock_2, 1);

            return mRootView;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Logger.logF();
            // The back key is overridden to show a hint instead of closing, and cancel and
            // outside-touch are both off, so the close button is the dialog's own way to dismiss.
            Dialog dialog = new Dialog(mContext, R.style.Dialog_FullScreen)
            {
                @Override
                public void onBackPressed() {
                    Logger.logF();
                    // NOTE: just ignore back button pressing!
                    Toast.makeText(CounterDialogFragment.this.mContext, R.string.counter_dialog_close_hint, Toast.LENGTH_SHORT).show();
                }
            };
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onResume() {
            // Width = full screen
            // Height = full screen
            Logger.logF();
            // getDialog is null when the fragment is not shown as a dialog; the window is
            // stretched to full screen before super.onResume.
            Dialog dialog = getDialog();
            Window window = dialog != null ? dialog.getWindow() : null;
            if (window != null) {
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.width = ViewGroup.LayoutParams.MATCH_PARENT;
                attrs.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(attrs);
            }

            super.onResume();
        }

        @Override
        public void onDestroyView() {
            Logger.logF();
            // Each view loads its own sounds, so they are released with it.
            mSoundPool.release();
            super.onDestroyView();
        }

        public void updateCounterValue(@NonNull Counter counter) {
            Logger.logF();
            // Updates for other counters only log a warning; for the shown counter, the count text
            // and subtract visibility change, but the max label does not.
            if (counter.getId().equals(mCounter.getId())) {
                mCounter.setValue(counter.getValue());
                String tmp = String.format(Locale.getDefault(), "%d", mCounter.getValue());
                mCountView.setText(tmp);
                // A type 0 counter may not go negative, as at view creation
                if (mCounter.getType() == 0)
                    mSubtractButton.setVisibility(mCounter.getValue() <= 0 ? View.INVISIBLE : View.VISIBLE);
            } else {
                Logger.logW(TAG, "An attempt to update counter that is not visible: "
                        + counter.getId() + ", "
                        + counter.getName());
            }
        }

        private void animatePlusOne() {
            Logger.logF();
            // Each tap adds its own temporary label, so quick taps give several overlapping
            // labels, and each one is removed on its own animation end.
            TextView plusOneText = new TextView(mContext);
            plusOneText.setText("+1");
            plusOneText.setTextSize(36f);
            plusOneText.setTypeface(null, Typeface.BOLD);
            plusOneText.setTextColor(ContextCompat.getColor(mContext, R.color.pure_white));
            plusOneText.setBackground(ContextCompat.getDrawable(mContext, R.drawable.button_background_plus));
            // Converts 72 dp to pixels with rounding: at a density of 2.625, 72 × 2.625 = 189.0,
            // plus 0.5, truncates to 189. The padding of 20 below is raw pixels, not dp.
            int widthPx = (int) (72 * mContext.getResources().getDisplayMetrics().density + 0.5f);
            int heightPx = (int) (72 * mContext.getResources().getDisplayMetrics().density + 0.5f);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthPx, heightPx);
            plusOneText.setPadding(20, 20, 20, 20);
            plusOneText.setLayoutParams(layoutParams);
            plusOneText.setGravity(Gravity.CENTER);
            // Added with no layout rules, so RelativeLayout places it at the top-left, and the
            // loaded animation moves it from there.
            mRootView.addView(plusOneText);

            Animation plusOneAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fly_up_plus);
            plusOneAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Logger.logF();
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    Logger.logF();
                    // Removal is posted to the main looper instead of done inside the callback,
                    // and it removes only this tap's label.
                    new Handler(Looper.getMainLooper()).post(() -> mRootView.removeView(plusOneText));
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                    Logger.logF();
                }
            });
            plusOneText.startAnimation(plusOneAnimation);
            // Plays the add sound at full left and right volume, with priority 1, no loop and
            // normal rate.
            mSoundPool.play(mSoundIds[0], 1.0f, 1.0f, 1, 0, 1.0f);
        }

        /**
         * Same steps as animatePlusOne, but with the minus background, the fly_up_minus animation
         * and the second sound id.
         */
        private void animateMinusOne() {
            Logger.logF();
            TextView minusOneText = new TextView(mContext);
            minusOneText.setText("-1");
            minusOneText.setTextSize(36f);
            minusOneText.setTypeface(null, Typeface.BOLD);
            minusOneText.setTextColor(ContextCompat.getColor(mContext, R.color.pure_white));
            minusOneText.setBackground(ContextCompat.getDrawable(mContext, R.drawable.button_background_minus));
            int widthPx = (int) (72 * mContext.getResources().getDisplayMetrics().density + 0.5f);
            int heightPx = (int) (72 * mContext.getResources().getDisplayMetrics().density + 0.5f);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthPx, heightPx);
            minusOneText.setPadding(20, 20, 20, 20);
            minusOneText.setLayoutParams(layoutParams);
            minusOneText.setGravity(Gravity.CENTER);
            mRootView.addView(minusOneText);

            Animation minusOneAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fly_up_minus);
            minusOneAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Logger.logF();
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    Logger.logF();
                    // Like the plus label, removal is posted and removes only this tap's label.
                    new Handler(Looper.getMainLooper()).post(() -> mRootView.removeView(minusOneText));
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                    Logger.logF();
                }
            });
            minusOneText.startAnimation(minusOneAnimation);
            // Plays the subtract sound with the same settings as the add sound.
            mSoundPool.play(mSoundIds[1], 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }
}
