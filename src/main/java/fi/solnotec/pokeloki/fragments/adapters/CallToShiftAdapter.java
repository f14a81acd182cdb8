/*
 * Shows a list of PersonEntry objects as expandable cards in a RecyclerView, each with a name, a
 * title, a location, a selection box and message and call buttons. onBindViewHolder fills a
 * recycled ViewHolder from the entry at a position and attaches fresh handlers each time, so no
 * handler outlives the bind it came from. Tapping a card toggles its expansion panel with a 250 ms
 * transition, and only opening it reports the bound position to the listener, once the transition
 * ends. Checking the box writes straight into the PersonEntry, so the list passed in is the shared
 * state that holds the selections.
 */
package fi.solnotec.pokeloki.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.google.android.material.card.MaterialCardView;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.model.PersonEntry;

import java.util.List;

public class CallToShiftAdapter extends RecyclerView.Adapter<CallToShiftAdapter.ViewHolder> {

    private static final String TAG = "OnShiftAdapter";

    private final Context mContext;
    /**
     * Kept by reference, not copied, and read on every bind and count, so changes to this list
     * show once the adapter is notified of them.
     */
    private final List<PersonEntry> mEntries;
    /**
     * May be null; its only use checks for that first.
     */
    protected CallToShiftAdapterListener mListener;

    public CallToShiftAdapter(Context context, List<PersonEntry> persons, CallToShiftAdapterListener listener) {
        Logger.logF();

        this.mContext = context;
        this.mEntries = persons;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_call_to_shift, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Entries may be null; such a row shows empty texts and disabled buttons, and the other
        // branch enables both buttons again so a reused holder loses that state.
        PersonEntry person = mEntries.get(position);

        if (person == null) {
            holder.mPersonName.setText("");
            holder.mPersonJobDescription.setText("");
            holder.mPersonLocation.setText("");
            holder.mSendMessageButton.setEnabled(false);
            holder.mCallButton.setEnabled(false);
        } else {
            holder.mPersonName.setText(person.getName());
            holder.mPersonJobDescription.setText(person.getTitle());
            holder.mPersonLocation.setText(person.getLocation());
            holder.mSendMessageButton.setEnabled(true);
            holder.mCallButton.setEnabled(true);
        }

        // The position captured here is the one at bind time, and it is the value passed to
        // onCardExpanded. Every bind starts collapsed.
        holder.mExpansion.setVisibility(View.GONE);
        holder.mCard.setOnClickListener(view -> {
            Logger.logD(TAG, "User clicked item " + position);
            // The panel's visibility is the only record of whether a card is open; nothing is
            // saved in PersonEntry, so a rebind always closes it.
            if (holder.mExpansion.getVisibility() != View.VISIBLE) {
                // make visible
                TransitionManager.beginDelayedTransition(holder.mCard, new AutoTransition().setDuration(250)
                        .addListener(new TransitionListenerAdapter() {
                            @Override
                            public void onTransitionEnd(Transition transition) {
                                Logger.logF();

                                if (mListener != null) {
                                    mListener.onCardExpanded(position);
                                }
                            }
                        }));

                // The delayed transition has to start before this change, because it records the
                // current layout and animates to the layout after the change.
                holder.mExpansion.setVisibility(View.VISIBLE);

            } else {
                // hide
                holder.mExpansion.setVisibility(View.GONE);
            }
        });

        // Setting the listener on every bind replaces the old one, so a recycled holder writes
        // only to the person now bound, and the box then shows that person's choice. Toggles on
        // a null entry are ignored.
        holder.mSelected.setOnCheckedChangeListener((compoundButton, checked) -> {
            Logger.logF();

            if (person != null) {
                person.setSelected(checked);
            }
        });
        // The box listener is attached first, so this call can fire it, but it only writes back
        // the value the entry already holds.
        holder.mSelected.setChecked(person != null && person.isSelected());

        holder.mSendMessageButton.setOnClickListener(view -> {
            Logger.logF();

            Toast.makeText(mContext, R.string.not_implemented_hint, Toast.LENGTH_LONG).show();
        });

        holder.mCallButton.setOnClickListener(view -> {
            Logger.logF();

            Toast.makeText(mContext, R.string.not_implemented_hint, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public int getItemCount() {
        // Null entries still count as rows.
        return mEntries.size();
    }

    /**
     * Looks up each child view once when the row is created, so binds reuse these package-private
     * fields instead of searching the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        View mRootView;
        MaterialCardView mCard;
        TextView mPersonName;
        ImageView mPersonAvatar;
        TextView mPersonJobDescription;
        View mExpansion;
        TextView mPersonLocation;
        View mSendMessageButton;
        View mCallButton;
        CheckBox mSelected;

        ViewHolder(View itemView) {
            super(itemView);
            Logger.logF();

            mRootView = itemView.findViewById(R.id.call_to_shift_item_root);
            mCard = itemView.findViewById(R.id.call_to_shift_card);
            mPersonName = itemView.findViewById(R.id.call_to_shift_person_name);
            mPersonAvatar = itemView.findViewById(R.id.call_to_shift_person_avatar);
            mPersonJobDescription = itemView.findViewById(R.id.call_to_shift_person_job_description);
            mExpansion = itemView.findViewById(R.id.call_to_shift_card_expansion);
            mPersonLocation = itemView.findViewById(R.id.call_to_shift_person_location);
            mSendMessageButton = itemView.findViewById(R.id.call_to_shift_send_message_button);
            mCallButton = itemView.findViewById(R.id.call_to_shift_call_button);
            mSelected = itemView.findViewById(R.id.call_to_shift_item_selected);
        }
    }

    /**
     * The position passed is the one captured when the card was bound, and it is only sent after
     * an opening transition.
     */
    public interface CallToShiftAdapterListener {
        void onCardExpanded(int position);
    }

}
