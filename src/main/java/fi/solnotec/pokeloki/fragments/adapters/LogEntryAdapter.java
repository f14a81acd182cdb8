package fi.solnotec.pokeloki.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.google.android.material.card.MaterialCardView;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.model.EventLogEntry;

import java.util.Date;
import java.util.List;

/**
 * Adapter for the event log list
 */
public class LogEntryAdapter extends RecyclerView.Adapter<LogEntryAdapter.ViewHolder> {

	private static final String TAG = LogEntryAdapter.class.getSimpleName();
	protected EventLogAdapterListener mListener;
	private final Context mContext;
	private final List<EventLogEntry> mEntries;
	/**
	 * Edit buttons are shown unless setEditable(false) is called.
	 */
	private boolean mIsEditable = true;

	/**
	 * Callback for events
	 */
	public interface EventLogAdapterListener {
		void onCardExpanded(int position);

		void onEventEditClicked(EventLogEntry event);
	}

	public LogEntryAdapter(Context context, List<EventLogEntry> data, EventLogAdapterListener listener) {
		Logger.logF();
		mContext = context;
		mEntries = data;
		mListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflate the custom layout
		Logger.logF();
		View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_log_entry, parent, false);

		// Return a new holder instance
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		// Get the data model based on position
		final EventLogEntry event = mEntries.get(position);
		if (event == null) {
			viewHolder.mTitle.setText("");
			viewHolder.mTextArea.setText("");
			viewHolder.mTime.setText("");
		} else {
			int cardColor = 0;
			int iconId = 0;
			// Exact, case-sensitive match on four type strings. "building" uses the structure
			// colour and icon. Any other type keeps the card's colour and shows no icon.
			if ("assistance".equals(event.getType())) {
				cardColor = R.color.assistance_color;
				iconId = R.drawable.ic_assistance;
			} else if ("incident".equals(event.getType())) {
				cardColor = R.color.incident_color;
				iconId = R.drawable.ic_incident;
			} else if ("building".equals(event.getType())) {
				cardColor = R.color.structure_color;
				iconId = R.drawable.ic_structures;
			} else if ("close_call".equals(event.getType())) {
				cardColor = R.color.close_call_color;
				iconId = R.drawable.ic_close_call;
			}
			// Set item views based on your views and data model
			if (cardColor != 0) {
				viewHolder.mCard.setCardBackgroundColor(ContextCompat.getColor(mContext, cardColor));
			}
			viewHolder.mIcon.setImageResource(iconId);
			viewHolder.mTitle.setText(event.getTitle());
			viewHolder.mTextArea.setText(event.getText());
			if (event.getTime() != null) {
				Date eventTime = Global.getInstance().parseFromIso8601(event.getTime());
				// A time that yields no Date clears the field. Otherwise the text comes from
				// Global's shared human-readable formatter.
				if (eventTime == null) {
					viewHolder.mTime.setText("");
				} else {
					String entryTime = Global.getInstance().getHumanReadableDateTimeSdf().format(eventTime);
					viewHolder.mTime.setText(entryTime);
				}
			} else {
				viewHolder.mTime.setText("");
			}
		}

		// The expand toggle is bound even for null entries, and every bind starts collapsed. It starts
		// the 250 ms transition before showing the expansion, so the change animates, and it reports
		// onCardExpanded only after an expand finishes. Collapsing is immediate and silent.
		viewHolder.mExpansion.setVisibility(View.GONE);
		viewHolder.mCard.setOnClickListener((v) -> {
			Logger.logD(TAG, "User clicked item " + position);
			if (viewHolder.mExpansion.getVisibility() != View.VISIBLE) {
				TransitionManager.beginDelayedTransition(viewHolder.mCard,
						new AutoTransition()
								.setDuration(250)
								.addListener(new TransitionListenerAdapter() {
									@Override
									public void onTransitionEnd(@NonNull Transition transition) {
										Logger.logF();
										if (mListener != null) {
											mListener.onCardExpanded(position);
										}
									}
								}));
				viewHolder.mExpansion.setVisibility(View.VISIBLE);
			} else {
				viewHolder.mExpansion.setVisibility(View.GONE);
			}
		});

		// Applied on every bind so that recycled holders follow the current editable flag.
		viewHolder.mEditButton.setVisibility(mIsEditable ? View.VISIBLE : View.GONE);
		viewHolder.mEditButton.setOnClickListener((v) -> {
			Logger.logF();
			if (mListener != null) {
				// The entry is read by position at click time.
				mListener.onEventEditClicked(mEntries.get(position));
			}
		});
	}

	@Override
	public int getItemCount() {
		return mEntries.size();
	}

	/**
	 * Only rows bound after this call pick up the new value. Rows already on screen keep their
	 * button state until they are rebound.
	 */
	public void setEditable(boolean editable) {
		Logger.logF();
		mIsEditable = editable;
	}

	// Provide a direct reference to each of the views within a data item
	// Used to cache the views within the item layout for fast access
	static class ViewHolder extends RecyclerView.ViewHolder {
		// Your holder should contain a member variable
		// for any view that will be set as you render a row
		View mRootView;
		MaterialCardView mCard;
		AppCompatImageView mIcon;
		TextView mTitle;
		TextView mTextArea;
		TextView mTime;
		View mExpansion;
		View mEditButton;

		/**
		 * View lookups run once per holder, and rebinding reuses these references.
		 */
		ViewHolder(View itemView) {
			// We pass the entire item views into the super constructor
			super(itemView);
			Logger.logF();
			mRootView = itemView.findViewById(R.id.log_entry_item_root);
			mCard = itemView.findViewById(R.id.log_entry_card);
			mIcon = itemView.findViewById(R.id.log_entry_icon);
			mTitle = itemView.findViewById(R.id.log_entry_title);
			mTextArea = itemView.findViewById(R.id.log_entry_text_area);
			mTime = itemView.findViewById(R.id.event_log_item_timestamp);
			mExpansion = itemView.findViewById(R.id.log_entry_card_expansion);
			mEditButton = itemView.findViewById(R.id.log_entry_edit_button);
		}
	}
}
