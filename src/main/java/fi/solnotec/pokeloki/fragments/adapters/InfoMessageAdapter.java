/*
 * Shows info messages as cards in a RecyclerView, each with a relevance label, title, text,
 * organisation and formatted timestamp. A click on a card toggles its detail section with a 250 ms
 * transition. Once expanding finishes, the entry is reported to InfoMessagesAdapterListener. An
 * edit button, shown while the adapter is editable, hands the entry at the bound position to the
 * same listener.
 */
package fi.solnotec.pokeloki.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.google.android.material.card.MaterialCardView;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.model.InfoMessage;

import java.util.Date;
import java.util.List;

public class InfoMessageAdapter extends RecyclerView.Adapter<InfoMessageAdapter.ViewHolder>
{
    private static final String TAG = InfoMessageAdapter.class.getSimpleName();

    private final Context mContext;
    /**
     * Kept by reference; getItemCount and each bind read it live.
     */
    private final List<InfoMessage> mEntries;
    /**
     * May be null; both callback sites check it before calling.
     */
    protected InfoMessagesAdapterListener mListener;
    /**
     * Starts true and is read only in onBindViewHolder.
     */
    private boolean       mIsEditable;



    public InfoMessageAdapter(Context context, List<InfoMessage> entries,
                             InfoMessagesAdapterListener listener)
    {
        Logger.logF();

        mIsEditable = true;
        mContext = context;
        mEntries = entries;
        mListener = listener;
    }



    @NonNull
    @Override
    public InfoMessageAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        InfoMessageAdapter.ViewHolder result = null;
        View					root = null;

        Logger.logF();
        root	= LayoutInflater.from(mContext).inflate(R.layout.item_info_message,
                parent, false);
        result	= new InfoMessageAdapter.ViewHolder(root);

        return result;
    }



    @Override
    public void onBindViewHolder(@NonNull InfoMessageAdapter.ViewHolder holder,
                                 final int position)
    {
        final InfoMessage entry = mEntries.get(position);

        // Something went bananas...
        if (entry == null)
        {
            // A null entry blanks every field and hides the label, so a recycled holder shows
            // nothing stale. The click handlers are still attached, and onCardExpanded would then
            // receive null.
            holder.mRelevance.setVisibility(View.GONE);
            holder.mTitle.setText("");
            holder.mTextArea.setText("");
            holder.mTime.setText("");
            holder.mOrganisation.setText("");
        }
        else
        {
            // The relevance label is shown only when the entry has one
            if ((entry.getRelevance() != null) && (!entry.getRelevance().isEmpty()))
            {
                holder.mRelevance.setText(entry.getRelevance());
                holder.mRelevance.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.mRelevance.setVisibility(View.GONE);
            }

            holder.mTitle.setText(entry.getTitle());
            holder.mTextArea.setText(entry.getText());
            holder.mOrganisation.setText(entry.getOrganisation());

            // Parse timestamp
            if (entry.getTimestamp() != null)
            {
                // A timestamp that parses to null leaves the time empty, the same as a missing
                // timestamp.
                Date date = Global.getInstance().parseFromIso8601(entry.getTimestamp());

                if (date == null)
                {
                    holder.mTime.setText("");
                }
                else
                {
                    // Formatting uses the shared date-time format object held by Global.
                    String dateStr = Global.getInstance().getHumanReadableDateTimeSdf().format(date);


                    holder.mTime.setText(dateStr);
                }
            }
            else
            {
                holder.mTime.setText("");
            }
        }

        // Handle card expander state; every bind starts collapsed
        holder.mExpansion.setVisibility(View.GONE);
        holder.mCard.setOnClickListener((view) ->
        {
            Logger.logD(TAG, "User clicked item " + position);
            // Expanding animates and notifies the listener after the transition ends. Collapsing
            // is immediate and sends no callback.
            if (holder.mExpansion.getVisibility() != View.VISIBLE)
            {
                TransitionManager.beginDelayedTransition(holder.mCard,
                        new AutoTransition().setDuration(250)
                                .addListener(new TransitionListenerAdapter()
                                {
                                    @Override
                                    public void onTransitionEnd(Transition transition)
                                    {
                                        Logger.logF();
                                        if (mListener != null) {mListener.onCardExpanded(entry);}
                                    }
                                }));
                holder.mExpansion.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.mExpansion.setVisibility(View.GONE);
            }
        });

        // Follows mIsEditable as it is at bind time.
        holder.mEditButton.setVisibility(mIsEditable ? View.VISIBLE : View.GONE);
        holder.mEditButton.setOnClickListener((view) ->
        {
            Logger.logF();
            // The entry is fetched from the list again by the bound position at click time. It
            // therefore reflects any replacement made at that index since binding.
            if (mListener != null) {mListener.onEventEditClicked(mEntries.get(position));}
        });
    }



    @Override
    public int getItemCount()
    {
        return mEntries.size();
    }



    /**
     * Only changes the flag. Rows already on screen keep their edit button visibility until they
     * are bound again, for example after a notify call.
     */
    public void setEditable(boolean isEditable)
    {
        Logger.logF();
        mIsEditable = isEditable;
    }



    /********************************** Inner Classes ***************************************/

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        View mRootView;
        MaterialCardView mCard;
        TextView    mRelevance;
        TextView	mTitle;
        TextView	mTextArea;

        TextView	mTime;
        TextView	mOrganisation;

        View        mExpansion;
        View        mEditButton;



        /**
         * Looks up the item_info_message child views once per holder, so binds reuse them.
         */
        ViewHolder(View itemView)
        {
            super(itemView);
            Logger.logF();

            mRootView = itemView.findViewById(R.id.info_message_item_root);
            mCard = itemView.findViewById(R.id.info_message_card);
            mRelevance = itemView.findViewById(R.id.info_message_relevance);
            mTitle = itemView.findViewById(R.id.info_message_title);
            mTextArea = itemView.findViewById(R.id.info_message_text_area);
            mTime = itemView.findViewById(R.id.info_message_timestamp);
            mOrganisation = itemView.findViewById(R.id.info_message_organisation);

            mExpansion = itemView.findViewById(R.id.info_message_card_expansion);
            mEditButton = itemView.findViewById(R.id.info_message_edit_button);
        }
    }



    /**
     * Both callbacks receive the InfoMessage itself rather than a position.
     */
    public interface InfoMessagesAdapterListener
    {
        void onCardExpanded(InfoMessage entry);

        void onEventEditClicked(InfoMessage entry);
    }
}
