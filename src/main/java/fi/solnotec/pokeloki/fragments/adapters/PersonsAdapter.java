package fi.solnotec.pokeloki.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.model.Person;

import java.util.List;

/**
 * Adapter for the persons list
 */
public class PersonsAdapter extends RecyclerView.Adapter<PersonsAdapter.ViewHolder> {

	private static final String TAG = PersonsAdapter.class.getSimpleName();
	/**
	 * Callbacks may be absent; the remove handler checks for null before use.
	 */
	protected PersonsAdapterListener mListener;
	private final Context mContext;
	private final List<Person> mEntries;

	/**
	 * Callback for events
	 */
	public interface PersonsAdapterListener {
		void onRemovePerson(Person person);
	}

	public PersonsAdapter(Context context, List<Person> data, PersonsAdapterListener listener) {
		Logger.logF();
		mContext = context;
		mEntries = data;
		mListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Logger.logF();
		// Inflate the custom layout
		View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_person, parent, false);

		// Return a new holder instance
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		Logger.logF();
		// Get the data model based on position
		final Person person = mEntries.get(position);
		// A null person hides all three rows and removes nothing; the labels and icons are left as
		// they were.
		if (person == null) {
			viewHolder.mRole.setVisibility(View.GONE);
			viewHolder.mGender.setVisibility(View.GONE);
			viewHolder.mAge.setVisibility(View.GONE);
			viewHolder.mRemove.setOnClickListener(null);
		} else {
			// Set item views based on your views and data model
			boolean hideRole = false;
			boolean hideGender = false;
			boolean hideAge = false;
			// All rows are made visible first, because a recycled holder may still have rows
			// hidden from an earlier person.
			viewHolder.mRole.setVisibility(View.VISIBLE);
			viewHolder.mGender.setVisibility(View.VISIBLE);
			viewHolder.mAge.setVisibility(View.VISIBLE);
			// Type codes: 1 is personnel and 2 is customer. Any other value hides the role row.
			switch (person.getType()) {
				case 1:
					viewHolder.mRoleIcon.setImageResource(R.drawable.ic_account_cowboy_hat);
					viewHolder.mRoleLabel.setText(R.string.editor_persons_role_personnel);
					break;
				case 2:
					viewHolder.mRoleIcon.setImageResource(R.drawable.ic_account);
					viewHolder.mRoleLabel.setText(R.string.editor_persons_role_customer);
					break;
				default:
					viewHolder.mRole.setVisibility(View.GONE);
					hideRole = true;
					break;
			}
			// Sex codes: 1 is male and 2 is female. Any other value hides the gender row.
			switch (person.getSex()) {
				case 1:
					viewHolder.mGenderIcon.setImageResource(R.drawable.ic_human_male);
					viewHolder.mGenderLabel.setText(R.string.editor_persons_gender_male);
					break;
				case 2:
					viewHolder.mGenderIcon.setImageResource(R.drawable.ic_human_female);
					viewHolder.mGenderLabel.setText(R.string.editor_persons_gender_female);
					break;
				default:
					viewHolder.mGender.setVisibility(View.GONE);
					hideGender = true;
					break;
			}
			// Age codes: 1 is child, 2 young, 3 middle age and 4 old. Any other value hides the
			// age row.
			switch (person.getAge()) {
				case 1:
					viewHolder.mAgeIcon.setImageResource(R.drawable.ic_human_child);
					viewHolder.mAgeLabel.setText(R.string.editor_persons_age_child);
					break;
				case 2:
					viewHolder.mAgeIcon.setImageResource(R.drawable.ic_human_young);
					viewHolder.mAgeLabel.setText(R.string.editor_persons_age_young);
					break;
				case 3:
					viewHolder.mAgeIcon.setImageResource(R.drawable.ic_human_middle_age);
					viewHolder.mAgeLabel.setText(R.string.editor_persons_age_middle_age);
					break;
				case 4:
					viewHolder.mAgeIcon.setImageResource(R.drawable.ic_human_old);
					viewHolder.mAgeLabel.setText(R.string.editor_persons_age_old);
					break;
				default:
					viewHolder.mAge.setVisibility(View.GONE);
					hideAge = true;
					break;
			}

			// When no field is known, the role row is reused to show the unknown icon and label,
			// so the card never shows nothing.
			if (hideRole && hideGender && hideAge) {
				// Fully unknown
				viewHolder.mRoleIcon.setImageResource(R.drawable.ic_human_unknown);
				viewHolder.mRoleLabel.setText(R.string.editor_persons_role_unknown);
				viewHolder.mRole.setVisibility(View.VISIBLE);
			}

			// The bound person object is captured, not the position, so removal receives exactly
			// the instance shown.
			viewHolder.mRemove.setOnClickListener((v) -> {
				Logger.logF();
				if (mListener != null) {
					mListener.onRemovePerson(person);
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
		View mRole;
		View mGender;
		View mAge;
		AppCompatImageView mRoleIcon;
		AppCompatImageView mGenderIcon;
		AppCompatImageView mAgeIcon;
		TextView mRoleLabel;
		TextView mGenderLabel;
		TextView mAgeLabel;
		View mRemove;

		/**
		 * View lookups run once per holder, and rebinding reuses these references.
		 */
		ViewHolder(View itemView) {
			// We pass the entire item views into the super constructor
			super(itemView);
			Logger.logF();
			mRootView = itemView.findViewById(R.id.person_item);
			mRole = itemView.findViewById(R.id.person_item_role);
			mGender = itemView.findViewById(R.id.person_item_gender);
			mAge = itemView.findViewById(R.id.person_item_age);
			mRoleIcon = itemView.findViewById(R.id.person_item_role_icon);
			mGenderIcon = itemView.findViewById(R.id.person_item_gender_icon);
			mAgeIcon = itemView.findViewById(R.id.person_item_age_icon);
			mRoleLabel = itemView.findViewById(R.id.person_item_role_label);
			mGenderLabel = itemView.findViewById(R.id.person_item_gender_label);
			mAgeLabel = itemView.findViewById(R.id.person_item_age_label);
			mRemove = itemView.findViewById(R.id.person_item_remove);
		}
	}
}
