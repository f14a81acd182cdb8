/*
 * Edits one date-and-time value on an expandable card. The date and time are shown underlined in
 * the summary and plain in the expansion, and tapping either of them, or a set button, opens a
 * Material date or time picker. A confirmed pick changes the stored value, refreshes both pairs of
 * views and passes the new value to the listener. The value defaults to the current moment when
 * the view is first created, and setDateTime replaces it from outside. The listener comes from
 * setListener, is cleared on detach, and is also told after the animation when the card is
 * expanded.
 */
package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EditorDateTimeFragment extends Fragment {

    private static final String TAG = "EditorDateTimeFragment";
    public static final String TAG_FRAGMENT = "EditorDateTimeFragment";

    public interface EditorDateTimeListener {
        void setDateTimeFromEditor(Date date);
        void onCardExpanded(Fragment fragment);
    }
    private EditorDateTimeListener mListener;

    View mRootView;
    MaterialCardView mCardView;
    TextView mDateView;
    TextView mTimeView;
    View mExpansionView;
    TextView mDateDetailView;
    TextView mTimeDetailView;
    View mSetDateButtonView;
    View mSetTimeButtonView;

    /**
     * The local instant being edited. It is null until onCreateView or setDateTime gives it a
     * value, and it survives view re-creation because the check below only fills it when null.
     */
    private Date mDateTime;

    Context mContext;

    public EditorDateTimeFragment() {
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

        mRootView = inflater.inflate(R.layout.fragment_editor_datetime, container, false);
        mCardView = (MaterialCardView) mRootView.findViewById(R.id.editor_datetime_card);

        // A value set before the view existed is kept; otherwise the card starts at the current
        // moment.
        if(mDateTime == null) {
            mDateTime = new Date();
        }

        // Select date
        mDateView = (TextView) mRootView.findViewById((R.id.editor_datetime_card_date));
        mDateView.setOnClickListener(v -> {
            Logger.logF();

            showDatePickerDialog();
        });

        // Select time
        mTimeView = (TextView) mRootView.findViewById((R.id.editor_datetime_card_time));
        mTimeView.setOnClickListener(v -> {
            Logger.logF();

            showTimePickerDialog();
        });

        // Expansion section
        mExpansionView = mRootView.findViewById(R.id.editor_datetime_card_expansion);

        // Collapsing is instant and only expansion is animated. The listener hears of the
        // expansion from onTransitionEnd, after the 250 ms transition.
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
                            mListener.onCardExpanded(EditorDateTimeFragment.this);
                        }
                    }
                });
                // The transition must start before the visibility change so it can animate from
                // the recorded layout to the new one.
                TransitionManager.beginDelayedTransition(mCardView, transition);
                mExpansionView.setVisibility(View.VISIBLE);
            } else {
                mExpansionView.setVisibility(View.GONE);
            }
        });

        mDateDetailView = (TextView) mRootView.findViewById((R.id.editor_datetime_card_date_detail));

        mTimeDetailView = (TextView) mRootView.findViewById((R.id.editor_datetime_card_time_detail));

        mSetTimeButtonView = mRootView.findViewById(R.id.editor_datetime_card_button_set_time);
        mSetTimeButtonView.setOnClickListener(v -> {
            Logger.logF();

            showTimePickerDialog();
        });

        mSetDateButtonView = mRootView.findViewById(R.id.editor_datetime_card_button_set_date);
        mSetDateButtonView.setOnClickListener(v -> {
            Logger.logF();

            showDatePickerDialog();
        });

        // Both methods write to every text view found above, so they run last.
        updateDateView();
        updateTimeView();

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

    public void setListener(EditorDateTimeListener listener) {
        Logger.logF();
        mListener = listener;
    }

    /**
     * Replaces the value and rewrites the four text views, which must already exist, so this is
     * for use after onCreateView. It does not call the listener; only picks confirmed in the
     * dialogs do.
     */
    public void setDateTime(@NonNull Date value) {
        Logger.logF();

        mDateTime = value;
        updateDateView();
        updateTimeView();
    }

    private void updateDateView() {
        Logger.logF();

        // The pattern gives the weekday abbreviation in the default locale's language, then a
        // two-digit day and month and a four-digit year, separated by dots. The same string goes
        // underlined to the summary and plain to the detail view.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE dd.MM.yyyy", Locale.getDefault());
        String dateString = formatter.format(mDateTime);

        SpannableString underlined = new SpannableString(dateString);
        // The span covers the whole string, from index 0 to its length.
        underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);

        mDateView.setText(underlined);
        mDateDetailView.setText(dateString);
    }

    private void updateTimeView() {
        Logger.logF();

        // HH gives a 24-hour clock with a leading zero, so 9:05 in the evening shows as 21:05.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String timeString = formatter.format(mDateTime);

        SpannableString underlined = new SpannableString(timeString);
        underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);

        mTimeView.setText(underlined);
        mTimeDetailView.setText(timeString);
    }

    private void showTimePickerDialog() {
        Logger.logF();

        // The click listener below captures this calendar, so a confirmed pick changes only the
        // hour and minute of the value the dialog opened with. The date, seconds and milliseconds
        // stay as they were.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDateTime);

        // The dial shows a 12-hour face, but setHour and getHour use 0 to 23, so 21:05 opens as
        // 9:05 PM and comes back as hour 21.
        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTitleText(" ")
                .setTimeFormat(TimeFormat.CLOCK_12H)
                .setHour(calendar.get(Calendar.HOUR_OF_DAY))
                .setMinute(calendar.get(Calendar.MINUTE))
                .build();

        picker.addOnPositiveButtonClickListener(v -> {
            Logger.logF();

            calendar.set(Calendar.HOUR_OF_DAY, picker.getHour());
            calendar.set(Calendar.MINUTE, picker.getMinute());

            // setDateTime stores the new instant and refreshes the views before the listener
            // receives it.
            setDateTime(calendar.getTime());

            if(mListener != null) {
                mListener.setDateTimeFromEditor(mDateTime);
            }
        });

        picker.addOnDismissListener(dialog -> {
            Logger.logF();
        });

        // getFragmentManager returns null when the fragment is not attached; in that case the
        // picker is not shown and the failure is only logged.
        FragmentManager fm = getFragmentManager();
        if(fm != null) {
            picker.show(fm, "TimePicker");
        } else {
            Logger.logE(TAG, "Failed to show Time Picker: fragment manager is NULL!");
        }
    }

    private void showDatePickerDialog() {
        Logger.logF();

        // The picker's selection is the UTC midnight of a day, so it is given the value's local
        // day that way, and its pick changes only the day of the value: the time of day is kept.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDateTime);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the hour, minute, second and millisecond fields, so the selection is
        // exactly UTC midnight of that day rather than carrying the current time of day.
        utc.clear();
        utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText("")
                .setSelection(utc.getTimeInMillis())
                .build();

        picker.addOnPositiveButtonClickListener(selection -> {
            Logger.logF();

            // Example: a value of 14:30 local time on the 3rd, changed to the 5th, yields a
            // selection of UTC midnight on the 5th. Only the year, month and day are copied, so
            // the value becomes 14:30 local time on the 5th. Reading the selection in UTC matters:
            // in a zone five hours behind UTC, that midnight falls on the evening of the 4th
            // locally.
            utc.setTimeInMillis(selection);
            calendar.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
            setDateTime(calendar.getTime());

            if(mListener != null) {
                mListener.setDateTimeFromEditor(mDateTime);
            }
        });

        picker.addOnDismissListener(dialog -> {
            Logger.logF();
        });

        FragmentManager fm = getFragmentManager();
        if(fm != null) {
            picker.show(fm, "DatePicker");
        } else {
            Logger.logE(TAG, "Failed to show Date Picker: fragment manager is NULL!");
        }
    }
}
