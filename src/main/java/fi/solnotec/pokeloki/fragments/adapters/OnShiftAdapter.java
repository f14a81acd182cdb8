package fi.solnotec.pokeloki.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

/**
 * Adapter for the on duty list
 */
public class OnShiftAdapter extends RecyclerView.Adapter<OnShiftAdapter.ViewHolder> {

	private static final String TAG = OnShiftAdapter.class.getSimpleName();
	/**
	 * Callbacks may be absent; the expand callback checks for null before use.
	 */
	protected OnShiftAdapterListener mListener;
	private final Context mContext;
	private final List<PersonEntry> mEntries;

	/**
	 * Callback for events
	 */
	public interface OnShiftAdapterListener {
		void onCardExpanded(int position);
	}

	public OnShiftAdapter(Context context, List<PersonEntry> data, OnShiftAdapterListener listener) {
		Logger.logF();
		mContext = context;
		mEntries = data;
		mListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflate the custom layout
		View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_on_shift, parent, false);

		// Return a new holder instance
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		// Get the data model based on position
		final PersonEntry person = mEntries.get(position);
		// A null entry blanks the texts and disables both action buttons.
		if (person == null) {
			viewHolder.mPersonName.setText("");
			viewHolder.mPersonJobDescription.setText("");
			viewHolder.mPersonLocation.setText("");
			viewHolder.mSendMessageButton.setEnabled(false);
			viewHolder.mCallButton.setEnabled(false);
		} else {
			// Set item views based on your views and data model
			viewHolder.mPersonName.setText(person.getName());
			viewHolder.mPersonJobDescription.setText(person.getTitle());
			viewHolder.mPersonLocation.setText(person.getLocation());
			// Buttons are re-enabled explicitly because a recycled holder may have been disabled
			// by an earlier null entry.
			viewHolder.mSendMessageButton.setEnabled(true);
			viewHolder.mCallButton.setEnabled(true);
		}

		// The expand toggle is bound for null entries too, and every bind starts collapsed. The
		// transition is started before the visibility change so the change animates. onCardExpanded
		// fires only when an expand animation ends, and collapsing gives no callback.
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
		viewHolder.mSendMessageButton.setOnClickListener((v) -> {
			Logger.logF();
			Toast.makeText(mContext, R.string.not_implemented_hint, Toast.LENGTH_LONG).show();
		});
		viewHolder.mCallButton.setOnClickListener((v) -> {
			Logger.logF();
			Toast.makeText(mContext, R.string.not_implemented_hint, Toast.LENGTH_LONG).show();
		});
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
		TextView mPersonName;
		ImageView mPersonAvatar;
		TextView mPersonJobDescription;
		View mExpansion;
		TextView mPersonLocation;
		View mSendMessageButton;
		View mCallButton;

		/**
		 * View lookups run once per holder, and rebinding reuses these references.
		 */
		ViewHolder(View itemView) {
			// We pass the entire item views into the super constructor
			super(itemView);
			Logger.logF();
			mRootView = itemView.findViewById(R.id.on_shift_item_root);
			mCard = itemView.findViewById(R.id.on_shift_card);
			mPersonName = itemView.findViewById(R.id.on_shift_person_name);
			mPersonAvatar = itemView.findViewById(R.id.on_shift_person_avatar);
			mPersonJobDescription = itemView.findViewById(R.id.on_shift_person_job_description);
			mExpansion = itemView.findViewById(R.id.on_shift_card_expansion);
			mPersonLocation = itemView.findViewById(R.id.on_shift_person_location);
			mSendMessageButton = itemView.findViewById(R.id.on_shift_send_message_button);
			mCallButton = itemView.findViewById(R.id.on_shift_call_button);
		}
	}
}
