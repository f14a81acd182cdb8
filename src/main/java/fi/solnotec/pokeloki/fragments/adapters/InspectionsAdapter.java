package fi.solnotec.pokeloki.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import fi.solnotec.pokeloki.model.Inspection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the inspections list
 */
public class InspectionsAdapter extends RecyclerView.Adapter<InspectionsAdapter.ViewHolder> {

	private static final String TAG = InspectionsAdapter.class.getSimpleName();
	/**
	 * Callbacks may be absent; every use of this field checks for null first.
	 */
	protected InspectionsAdapterListener mListener;
	private final Context mContext;
	/**
	 * The caller's list is kept by reference, so the item count and click handlers always read its
	 * current contents.
	 */
	private final List<Inspection> mEntries;

	/**
	 * Callback for events
	 */
	public interface InspectionsAdapterListener {
		void onInspectNowButton(Inspection inspection);

		void onCardExpanded(int position);
	}

	public InspectionsAdapter(Context context, List<Inspection> data, InspectionsAdapterListener listener) {
		Logger.logF();
		mContext = context;
		mEntries = data;
		mListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflate the custom layout
		View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_inspection, parent, false);

		// Return a new holder instance
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		// Get the data model based on position
		final Inspection inspection = mEntries.get(position);
		// A null entry blanks the four summary texts, inspects nothing and sets nothing else.
		if (inspection == null) {
			viewHolder.mTitle.setText("");
			viewHolder.mInspectionStatus.setText("");
			viewHolder.mInspectionTime.setText("");
			viewHolder.mInspectorName.setText("");
			viewHolder.mInspectNowButton.setOnClickListener(null);
		} else {
			// Set item views based on your views and data model
			viewHolder.mTitle.setText(inspection.getName());
			String isoTime = inspection.getTime();
			// Status follows the timestamp: a non-empty time means inspected, and the final flag
			// picks which kind. A null or empty time means not inspected. The card colour follows
			// the same choice.
			if (isoTime != null && isoTime.length() > 0) {
				if (inspection.isFinalInspection()) {
					viewHolder.mInspectionStatus.setText(mContext.getString(R.string.inspection_item_status_final_inspected));
					viewHolder.mCard.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.inspection_item_state_final_inspected));
				} else {
					viewHolder.mInspectionStatus.setText(mContext.getString(R.string.inspection_item_status_last_inspected));
					viewHolder.mCard.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.inspection_item_state_last_inspected));
				}
			} else {
				viewHolder.mInspectionStatus.setText(mContext.getString(R.string.inspection_item_status_not_inspected));
				viewHolder.mCard.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.inspection_item_state_not_inspected));
			}
			Date time = null;
			// time stays null when there is no timestamp, and every later use checks for that.
			if (isoTime != null) {
				time = Global.getInstance().parseFromIso8601(isoTime);
			}
			String firstName = "";
			if (inspection.getFirstName() != null) {
				firstName = inspection.getFirstName();
			}
			String lastName = "";
			if (inspection.getLastName() != null) {
				lastName = inspection.getLastName();
			}
			// Joins the two parts with a space only when a first name exists. For example, first
			// "X" and last "Y" give "X Y", and with no first name the result is just "Y".
			String name = firstName + ((firstName.length() > 0) ? " " : "") + lastName;
			// 24-hour summary time, for example "14:05".
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			viewHolder.mInspectionTime.setText((time != null) ? sdf.format(time) : "");
			viewHolder.mInspectorName.setText(name);

			// Every bind starts collapsed, and tapping the card toggles the expansion. Starting the
			// delayed transition before the visibility change lets the change animate over 250 ms.
			// onCardExpanded fires only after an expand animation ends.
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
					// Collapsing is immediate, with no animation and no callback.
					viewHolder.mExpansion.setVisibility(View.GONE);
				}
			});

			if (time != null) {
				// The quoted ' ' is a literal space. The output is weekday, day.month.year, then
				// the 24-hour time.
				sdf = new SimpleDateFormat("EEE dd.MM.yyyy' 'HH:mm", Locale.getDefault());
				viewHolder.mInspectionTimeDetail.setText(sdf.format(time));
			} else {
				viewHolder.mInspectionTimeDetail.setText("");
			}
			viewHolder.mInspectorNameDetail.setText(name);
			viewHolder.mInspectNowButton.setOnClickListener((v) -> {
				Logger.logF();
				if (mListener != null) {
					// The entry is looked up again by position when clicked, not taken from the
					// bound inspection.
					mListener.onInspectNowButton(mEntries.get(position));
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		return mEntries.size();
	}

	// Provide a direct reference to each of the views within a data item
	// Used to cache the views within the item layout for fast access
	static class ViewHolder extends RecyclerView.ViewHolder {
		// Your holder should contain a member variable
		// for any view that will be set as you render a row
		View mRootView;
		MaterialCardView mCard;
		TextView mTitle;
		TextView mInspectionStatus;
		TextView mInspectionTime;
		TextView mInspectorName;
		View mExpansion;
		TextView mInspectionTimeDetail;
		TextView mInspectorNameDetail;
		View mInspectNowButton;

		/**
		 * View lookups run once per holder, and rebinding reuses these references.
		 */
		ViewHolder(View itemView) {
			// We pass the entire item views into the super constructor
			super(itemView);
			Logger.logF();
			mRootView = itemView.findViewById(R.id.inspection_item);
			mCard = itemView.findViewById(R.id.inspection_item_card);
			mTitle = itemView.findViewById(R.id.inspection_item_title);
			mInspectionStatus = itemView.findViewById(R.id.inspection_item_inspection_status);
			mInspectionTime = itemView.findViewById(R.id.inspection_item_inspection_time);
			mInspectorName = itemView.findViewById(R.id.inspection_item_inspector_name);
			mExpansion = itemView.findViewById(R.id.inspection_item_card_expansion);
			mInspectionTimeDetail = itemView.findViewById(R.id.inspection_item_inspection_time_detail);
			mInspectorNameDetail = itemView.findViewById(R.id.inspection_item_inspector_name_detail);
			mInspectNowButton = itemView.findViewById(R.id.inspection_item_do_inspection);
		}
	}
}
