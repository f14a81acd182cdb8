/*
 * Shows Counter objects as expandable cards with a value, an optional maximum, and add, subtract
 * and counter-mode buttons. onBindViewHolder reads each Counter to set the texts, the colour and
 * the button visibility, and it writes the expanded flag back into the Counter so a later bind
 * restores it. The adapter never changes a counter's value itself: add, subtract and mode clicks
 * hand the Counter to the listener. A new value appears only after the row is bound again, because
 * the count text is set nowhere else.
 */
package fi.solnotec.pokeloki.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.google.android.material.card.MaterialCardView;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.model.Counter;

import java.util.List;
import java.util.Locale;

public class CountersAdapter extends RecyclerView.Adapter<CountersAdapter.ViewHolder> {

    private static final String TAG = CountersAdapter.class.getSimpleName();


    /**
     * The add and subtract buttons shrink to 80% over 200 ms and then grow back to full size over
     * another 200 ms, a pulse of 400 ms in total.
     */
    public static final float BUTTON_ANIMATION_MIN_SCALE = 0.8f;
    public static final float BUTTON_ANIMATION_NORMAL_SCALE = 1.0f;
    public static final long BUTTON_ANIMATION_LENGTH_MS = 200; // ms

    private final Context mContext;
    /**
     * Kept by reference, and the Counter objects in it are changed in place when a card opens or
     * closes.
     */
    private final List<Counter> mEntries;
    /**
     * May be null; each callback checks for that before calling it.
     */
    protected CountersAdapterListener mListener;

    public CountersAdapter(Context context, List<Counter> counters, CountersAdapterListener listener) {
        Logger.logF();

        this.mContext = context;
        this.mEntries = counters;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.logF();

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_counter, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Logger.logF();

        // A null entry only clears the texts and the click handlers a recycled holder still has.
        final Counter counter = mEntries.get(position);

        if (counter == null) {
            holder.mTitle.setText("");
            holder.mCount.setText("");
            holder.mMax.setText("");
            holder.mCard.setOnClickListener(null);
            holder.mSubtract.setOnClickListener(null);
            holder.mAdd.setOnClickListener(null);
            holder.mCounterMode.setOnClickListener(null);

        } else {
            holder.mTitle.setText(counter.getName());


            // Formatted with the device's default locale, so a value of 12 shows as "12" in that
            // locale's digits.
            String valStr = String.format(Locale.getDefault(), "%d", counter.getValue());
            holder.mCount.setText(valStr);

            // change color of count
            int color = counter.getMax() > 0 && counter.getValue() >= counter.getMax()
                    ? mContext.getResources().getColor(R.color.red)
                    : mContext.getResources().getColor(R.color.default_text_color_dark);
            // Red only when a limit is set and reached: with max 5, values 5 and 7 are red and 4
            // is not, while max 0 never turns red at any value.
            holder.mCount.setTextColor(color);


            // A max of zero or below means no limit and leaves the label empty; a max of 10 shows
            // "Max 10".
            String maxStr = counter.getMax() > 0 ?
                    String.format(Locale.getDefault(), "Max %d", counter.getMax()) : "";
            holder.mMax.setText(maxStr);


            // restore expansion state
            holder.mExpansion.setVisibility(counter.isExpanded() ? View.VISIBLE : View.GONE);
            // The position is read when the click and the transition end happen, not captured at
            // bind, so it follows moves made since binding and is NO_POSITION if the holder has
            // been removed.
            holder.mCard.setOnClickListener(view -> {
                Logger.logD(TAG, "User clicked item " + holder.getAbsoluteAdapterPosition());
                if (holder.mExpansion.getVisibility() != View.VISIBLE) {
                    // make visible
                    TransitionManager.beginDelayedTransition(holder.mCard, new AutoTransition().setDuration(250)
                            .addListener(new TransitionListenerAdapter() {
                                @Override
                                public void onTransitionEnd(Transition transition) {
                                    Logger.logF();

                                    if (mListener != null) {
                                        mListener.onCardExpanded(holder.getAbsoluteAdapterPosition());
                                    }
                                }
                            }));

                    holder.mExpansion.setVisibility(View.VISIBLE);
                    // Saving the flag in the Counter lets the restore step above open the panel
                    // again when this counter is next bound, even into another holder.
                    counter.setExpanded(true);

                } else {
                    // hide
                    holder.mExpansion.setVisibility(View.GONE);
                    counter.setExpanded(false);
                }
            });

            // any click in expansion does nothing
            holder.mExpansion.setOnClickListener(null);


            // subtract
            holder.mSubtract.setOnClickListener(view ->{
                Logger.logF();

                // short animation
                holder.mSubtract.animate()
                        .scaleX(BUTTON_ANIMATION_MIN_SCALE)
                        .scaleY(BUTTON_ANIMATION_MIN_SCALE)
                        .setDuration(BUTTON_ANIMATION_LENGTH_MS)
                        .withEndAction(() -> {
                            holder.mSubtract.animate()
                                    .scaleX(BUTTON_ANIMATION_NORMAL_SCALE)
                                    .scaleY(BUTTON_ANIMATION_NORMAL_SCALE)
                                    .setDuration(BUTTON_ANIMATION_LENGTH_MS);
                        });

                // The listener is called at once, without waiting for the 400 ms pulse to finish.
                if (mListener != null) {
                    mListener.onSubtractClicked(counter);
                }
            });

            // add
            holder.mAdd.setOnClickListener(view -> {
                Logger.logF();

                // short animation
                holder.mAdd.animate()
                        .scaleX(BUTTON_ANIMATION_MIN_SCALE)
                        .scaleY(BUTTON_ANIMATION_MIN_SCALE)
                        .setDuration(BUTTON_ANIMATION_LENGTH_MS)
                        .withEndAction(() -> {
                            holder.mAdd.animate()
                                    .scaleX(BUTTON_ANIMATION_NORMAL_SCALE)
                                    .scaleY(BUTTON_ANIMATION_NORMAL_SCALE)
                                    .setDuration(BUTTON_ANIMATION_LENGTH_MS);
                        });

                if (mListener != null) {
                    mListener.onAddClicked(counter);
                }
            });

            // subtract only for type 0
            if (counter.getType() == 0) {
                // INVISIBLE keeps the button's space so the row does not shift: a value of 0 or
                // below hides it and a value of 3 shows it.
                holder.mSubtract.setVisibility(View.VISIBLE);
                if (counter.getValue() <= 0) {
                    holder.mSubtract.setVisibility(View.INVISIBLE);

                } else {
                    // ensure it is visible
                    holder.mSubtract.setVisibility(View.VISIBLE);
                }

            } else {
                // hide in other modes
                holder.mSubtract.setVisibility(View.GONE);
            }

            // activate counter mode
            holder.mCounterMode.setOnClickListener(view -> {
                Logger.logF();

                if (mListener != null) {
                    mListener.onActivateCounterMode(counter);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mEntries.size();
    }

    /**
     * Holds the row's child views, looked up once when the row is created and reused on every
     * bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View mRootView;
        MaterialCardView mCard;
        TextView mTitle;
        TextView mCount;
        TextView mMax;
        View mExpansion;
        View mSubtract;
        View mAdd;
        View mCounterMode;

        ViewHolder(View itemView) {
            super(itemView);
            Logger.logF();

            mRootView = itemView.findViewById(R.id.counter_item);
            mCard = itemView.findViewById(R.id.counter_item_card);
            mTitle = itemView.findViewById(R.id.counter_item_title);
            mCount = itemView.findViewById(R.id.counter_item_count);
            mMax = itemView.findViewById(R.id.counter_item_max);
            mExpansion = itemView.findViewById(R.id.counter_item_card_expansion);
            mSubtract = itemView.findViewById(R.id.counter_item_subtract);
            mAdd = itemView.findViewById(R.id.counter_item_add);
            mCounterMode = itemView.findViewById(R.id.counter_item_counter_mode);
        }
    }

    /**
     * onCardExpanded fires only when a card opens, after its transition; the other three pass the
     * bound Counter itself rather than a position.
     */
    public interface CountersAdapterListener {
        void onCardExpanded(int position);
        void onSubtractClicked(Counter counter);
        void onAddClicked(Counter counter);
        void onActivateCounterMode(Counter counter);
    }
}
