/*
 * Shows shift events as expandable cards in a RecyclerView, mixed with separator rows.
 * getItemViewType takes each row's type from its Event, and onCreateViewHolder inflates the card
 * or separator layout for that type. onBindViewHolder fills the holder and parses the ISO 8601
 * start and end strings to pick a date-only or a date-and-time display. A card click toggles an
 * animated detail section. Its links and buttons either start calendar or map activities or report
 * the bound position to the EventSelectionAdapterListener. Whether a shift is active decides the
 * card colour, the banner, the initial expansion and which buttons show.
 */
package fi.solnotec.pokeloki.fragments.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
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
import fi.solnotec.pokeloki.MyApplication;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.model.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final String TAG = EventSelectionAdapter.class.getSimpleName();

    private final Context mContext;
    /**
     * The caller's list is kept by reference, not copied, so the adapter reads it live.
     * getItemCount returns its current size and each bind reads the entry at that moment. Changes
     * to the list appear only after the usual RecyclerView notify calls.
     */
    private final List<Event> mEntries;
    /**
     * May be null; every callback site below checks it before calling.
     */
    protected EventSelectionAdapterListener mListener;



    public EventSelectionAdapter(@NonNull Context context, @NonNull List<Event> entries,
                                 EventSelectionAdapterListener listener)
    {
        Logger.logF();
        mContext = context;
        mEntries = entries;
        mListener = listener;
    }



    @Override
    public int getItemViewType(int position)
    {
        // A null entry is treated as an event row; otherwise the entry's own getEntryType value
        // decides the layout.
        Event entry = (mEntries != null ? mEntries.get(position) : null);
        int			  result = Event.VIEW_TYPE_EVENT;

        if (entry != null) {result = entry.getEntryType();}

        return result;
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder result  = null;
        View					root    = null;

        // Every view type other than VIEW_TYPE_SEPARATOR gets the event card layout, so an
        // unrecognised type still produces an EventViewHolder.
        if (viewType != Event.VIEW_TYPE_SEPARATOR)
        {
            root	= LayoutInflater.from(mContext).inflate(R.layout.item_event_selection_event,
                                                            parent, false);
            result	= new EventViewHolder(root);
        }
        else
        {
            root	= LayoutInflater.from(mContext).inflate(R.layout.item_event_selection_separator,
                                                            parent, false);
            result	= new SeparatorViewHolder(root);
        }

        return result;
    }



    @Override
    public void onBindViewHolder(
            @NonNull RecyclerView.ViewHolder holder, final int position)
    {
        final Event 		entry       = mEntries.get(position);
        // Set by the short card date below and reused for the start detail, so both agree on
        // date-only or date-and-time. It stays true when the start cannot be parsed, and then
        // neither block reads it.
        boolean             timeLess    = true;

        // Switches on the type fixed when onCreateViewHolder built the holder, so each cast below
        // matches the inflated layout.
        switch (holder.getItemViewType())
        {
            case Event.VIEW_TYPE_EVENT:
                final EventViewHolder eventHolder = (EventViewHolder) holder;

                // Something went bananas...
                if (entry == null) {return;}

                // Set color of event card based on whether the shift is active.
                if (MyApplication.EVENT_STATE_ACTIVE.equals(entry.getShift()))
                {
                    eventHolder.mCard.setCardBackgroundColor(ContextCompat.getColor(mContext,
                                                             R.color.event_selection_state_ongoing));
                }
                else
                {
                    eventHolder.mCard.setCardBackgroundColor(ContextCompat.getColor(mContext,
                                                             R.color.event_selection_state_upcoming));
                }

                // Set main state
                String eventName = entry.getEventName();
                // A null or empty name falls back to a string resource. The organisation and shift
                // name below follow the same rule.
                if ((eventName == null) || eventName.isEmpty())
                {
                    eventName = mContext.getString(R.string.event_selection_default_event_name);
                }
                eventHolder.mEventName.setText(eventName);

                // A null result, whatever the cause, blanks the short start text and the start
                // detail link. Together with the end date, it also decides whether the
                // add-to-calendar button is shown.
                Date startDate = Global.getInstance().parseFromIso8601(entry.getStart());
                if (startDate != null)
                {
                    String      pattern;
                    SimpleDateFormat sdf;

                    // A start value of at most 10 characters holds only a date
                    if (entry.getStart().length() <= 10)
                    {
                        // A date-only start shows weekday, day, month and year.
                        pattern	= "EEE dd.MM.yyyy";
                        timeLess = true;

                        sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                    }
                    else
                    {
                        // A timed start shows weekday, day, month, hours and minutes on the card
                        // but drops the year to keep it short.
                        pattern	= "EEE dd.MM. HH:mm";
                        timeLess = false;
                        sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                    }

                    // The formats use Locale.getDefault(), so weekday names follow the device
                    // language.
                    eventHolder.mShiftStart.setText(sdf.format(startDate));
                }
                else
                {
                    eventHolder.mShiftStart.setText("");
                }
                String name = entry.getOrganizationName();
                if ((name == null) || name.isEmpty())
                {
                    name = mContext.getString(R.string.event_selection_default_organization);
                }
                eventHolder.mCompanyName.setText(name);

                name = entry.getShiftName();
                if ((name == null) || name.isEmpty())
                {
                    name = mContext.getString(R.string.event_selection_default_shift_name);
                }
                eventHolder.mShiftName.setText(name);

                // Handle card expander state
                eventHolder.mCard.setOnClickListener((view) ->
                {
                    Logger.logD(TAG, "User clicked item " + position);
                    // Expanding animates over 250 ms and calls onCardExpanded only once the
                    // transition ends. Collapsing hides the section at once, with no animation and
                    // no callback. The logged and reported position is the one captured when the
                    // row was bound.
                    if (eventHolder.mExpansion.getVisibility() != View.VISIBLE)
                    {
                        // beginDelayedTransition has to run before the visibility change, so the
                        // transition records the collapsed layout and animates to the expanded
                        // one.
                        TransitionManager.beginDelayedTransition(eventHolder.mCard,
                                new AutoTransition().setDuration(250)
                                        .addListener(new TransitionListenerAdapter()
                                        {
                                            @Override
                                            public void onTransitionEnd(Transition transition)
                                            {
                                                Logger.logF();
                                                if (mListener != null) {mListener.onCardExpanded(position);}
                                            }
                                        }));
                        eventHolder.mExpansion.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        eventHolder.mExpansion.setVisibility(View.GONE);
                    }
                });

                if (startDate != null)
                {
                    // Unlike the short card text, the start detail always includes the year.
                    String      pattern = "EEE dd.MM.yyyy' 'HH:mm";
                    SimpleDateFormat sdf;

                    if (!timeLess)
                    {
                        sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                    }
                    else
                    {
                        pattern	= "EEE dd.MM.yyyy";
                        sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                    }

                    SpannableString ss = new SpannableString(sdf.format(startDate));
                    // Underlining the whole text marks it as a tappable link.
                    ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
                    eventHolder.mShiftStartDetail.setText(ss);

                    eventHolder.mShiftStartDetail.setOnClickListener((view) ->
                    {
                        Logger.logF();

                        // Appending "time" and the start in epoch milliseconds to the calendar
                        // provider URI forms the view URI that opens the calendar app at that
                        // moment.
                        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                        builder.appendPath("time");
                        ContentUris.appendId(builder, startDate.getTime());

                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setData(builder.build());
                        mContext.startActivity(intent);
                    });
                }
                else
                {
                    eventHolder.mShiftStartDetail.setText("");
                    // The listener is cleared because holders are recycled. Otherwise a row with
                    // no parsable start would keep the previous row's link.
                    eventHolder.mShiftStartDetail.setOnClickListener(null);
                }

                Date endDate = Global.getInstance().parseFromIso8601(entry.getEnd());
                if (endDate != null)
                {
                    String      pattern;
                    SimpleDateFormat sdf;

                    // The end uses the same length rule as the start, where more than 10
                    // characters means a time is present. It decides on its own, though, so a
                    // date-only start can pair with a timed end.
                    if (entry.getEnd().length() > 10)
                    {
                        pattern	= "EEE dd.MM.yyyy' 'HH:mm";
                        sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                    }
                    else
                    {
                        pattern	= "EEE dd.MM.yyyy";
                        sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                    }
                    eventHolder.mShiftEndDetail.setText(sdf.format(endDate));
                }
                else
                {
                    eventHolder.mShiftEndDetail.setText("");
                }

                String placeName = entry.getPlaceName();
                // Only null is tested, so an empty place name shows as empty text. No default
                // string is used here, unlike the names above.
                if (placeName != null)
                {
                    eventHolder.mShiftVenue.setText(placeName);
                }
                else
                {
                    eventHolder.mShiftVenue.setText("");
                }

                String address = entry.getPlaceAddress();
                // A null address gives empty text with no click handler. An empty string still
                // becomes an underlined, clickable link.
                if (address != null)
                {
                    SpannableString ss = new SpannableString(address);
                    ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
                    eventHolder.mShiftAddress.setText(ss);

                    eventHolder.mShiftAddress.setOnClickListener((view) ->
                    {
                        Logger.logF();
                        // The address is used as a free-text search query around placeholder
                        // coordinates 0,0, encoded so that characters such as '#' or '&' stay in it.
                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // setPackage limits the intent to the Google Maps app instead of offering
                        // every handler for geo URIs.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        mContext.startActivity(mapIntent);
                    });
                }
                else
                {
                    eventHolder.mShiftAddress.setText("");
                    eventHolder.mShiftAddress.setOnClickListener(null);
                }

                // The listener is always attached but does nothing unless both dates parsed. For
                // non-active shifts the button is also hidden in that case.
                eventHolder.mAddCalendarButton.setOnClickListener((view) ->
                {
                    Logger.logF();
                    if ((startDate != null) && (endDate != null))
                    {
                        Calendar startTime = Calendar.getInstance();
                        startTime.setTime(startDate);
                        Calendar endTime = Calendar.getInstance();
                        endTime.setTime(endDate);

                        // These texts are read back from the views, so they already hold the
                        // default names substituted above. Company and venue are joined with ", "
                        // only when both are non-empty: "X" and "Hall" give "X, Hall", while "X"
                        // and an empty venue give just "X".
                        CharSequence company = eventHolder.mCompanyName.getText();
                        if (company == null) { company = ""; }
                        CharSequence shiftVenue = eventHolder.mShiftVenue.getText();
                        if (shiftVenue == null) { shiftVenue = ""; }
                        String separator = "";
                        if ((company.length() > 0) && (shiftVenue.length() > 0))
                        {
                            separator = ", ";
                        }

                        // The calendar entry's title is the event name, " - ", then the shift
                        // name. The address goes in as the location and may be null. The time is
                        // marked busy.
                        Intent intent = new Intent(Intent.ACTION_INSERT)
                                .setData(CalendarContract.Events.CONTENT_URI)
                                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                        startTime.getTimeInMillis())
                                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                                        endTime.getTimeInMillis())
                                .putExtra(CalendarContract.Events.TITLE,
                                        eventHolder.mEventName.getText()
                                                + " - " + eventHolder.mShiftName.getText())
                                .putExtra(CalendarContract.Events.DESCRIPTION,
                                        company + separator + shiftVenue)
                                .putExtra(CalendarContract.Events.EVENT_LOCATION, address)
                                .putExtra(CalendarContract.Events.AVAILABILITY,
                                        CalendarContract.Events.AVAILABILITY_BUSY);
                        mContext.startActivity(intent);
                    }
                });

                // The shift buttons pass only the bound position, so the listener has to look up
                // the Event itself.
                eventHolder.mStartShiftButton.setOnClickListener((view) ->
                {
                    Logger.logF();
                    if (mListener != null) {mListener.onStartShift(position);}
                });

                eventHolder.mEndShiftButton.setOnClickListener((view) ->
                {
                    Logger.logF();
                    if (mListener != null) {mListener.onEndShift(position);}
                });

                eventHolder.mShowShiftButton.setOnClickListener((view) ->
                {
                    Logger.logF();
                    if (mListener != null) {mListener.onShowShift(position);}
                });

                // Set initial visibility of views
                if (MyApplication.EVENT_STATE_ACTIVE.equals(entry.getShift()))
                {
                    // Active shifts are bound already expanded, with the banner and the end and
                    // show buttons. Other shifts are collapsed, with the start button. Setting
                    // expansion on every bind overrides whatever state a recycled holder kept from
                    // an earlier click.
                    eventHolder.mBanner.setVisibility(View.VISIBLE);
                    eventHolder.mExpansion.setVisibility(View.VISIBLE);
                    eventHolder.mAddCalendarButton.setVisibility(View.GONE);
                    eventHolder.mStartShiftButton.setVisibility(View.GONE);
                    eventHolder.mEndShiftButton.setVisibility(View.VISIBLE);
                    eventHolder.mShowShiftButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    eventHolder.mBanner.setVisibility(View.GONE);
                    eventHolder.mExpansion.setVisibility(View.GONE);
                    if ((startDate != null) && (endDate != null))
                    {
                        // Shown only when both dates parsed, matching the check inside its click
                        // listener.
                        eventHolder.mAddCalendarButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        eventHolder.mAddCalendarButton.setVisibility(View.GONE);
                    }
                    eventHolder.mStartShiftButton.setVisibility(View.VISIBLE);
                    eventHolder.mEndShiftButton.setVisibility(View.GONE);
                    eventHolder.mShowShiftButton.setVisibility(View.GONE);
                }

                break;

            case Event.VIEW_TYPE_SEPARATOR:
                SeparatorViewHolder separatorHolder = (SeparatorViewHolder) holder;

                if (entry == null)
                {
                    // A null separator entry hides the label rather than leaving the text of a
                    // recycled row.
                    separatorHolder.mText.setText("");
                    separatorHolder.mText.setVisibility(View.GONE);
                }
                else
                {
                    // The separator's label text is carried in the entry's event name.
                    separatorHolder.mText.setText(entry.getEventName());
                    separatorHolder.mText.setVisibility(View.VISIBLE);
                }
                break;
        }
    }



    @Override
    public int getItemCount()
    {
        return mEntries.size();
    }



    /********************************** Inner Classes ***************************************/

    static class SeparatorViewHolder extends RecyclerView.ViewHolder
    {
        TextView	mText;



        SeparatorViewHolder(View itemView)
        {
            super(itemView);
            Logger.logF();
            mText = itemView.findViewById(R.id.event_selection_separator_text);
        }
    }



    static class EventViewHolder extends RecyclerView.ViewHolder
    {
        View mRootView;
        MaterialCardView mCard;

        TextView	mEventName;
        TextView	mShiftStart;

        TextView	mCompanyName;
        TextView	mShiftName;

        View        mExpansion;

        TextView	mShiftStartDetail;
        TextView	mShiftEndDetail;

        TextView	mShiftVenue;
        TextView	mShiftAddress;

        View    mButtons;
        View    mAddCalendarButton;
        View    mStartShiftButton;
        View    mEndShiftButton;
        View    mShowShiftButton;
        View    mBanner;


        /**
         * Resolves every child view of the item_event_selection_event layout once per holder, so
         * binds do not search the view tree again.
         */
        EventViewHolder(View itemView)
        {
            super(itemView);
            Logger.logF();

            mRootView = itemView.findViewById(R.id.event_selection_event_item_root);
            mCard = itemView.findViewById(R.id.event_selection_card);
            mEventName = itemView.findViewById(R.id.event_selection_event_name);
            mShiftStart = itemView.findViewById(R.id.event_selection_shift_start);

            mCompanyName = itemView.findViewById(R.id.event_selection_organization);
            mShiftName = itemView.findViewById(R.id.event_selection_shift_name);

            mExpansion = itemView.findViewById(R.id.event_selection_card_expansion);

            mShiftStartDetail = itemView.findViewById(R.id.event_selection_shift_start_detail);
            mShiftEndDetail = itemView.findViewById(R.id.event_selection_shift_end_detail);

            mShiftVenue = itemView.findViewById(R.id.event_selection_shift_venue);
            mShiftAddress = itemView.findViewById(R.id.event_selection_shift_address);

            mButtons = itemView.findViewById(R.id.event_selection_buttons);
            mAddCalendarButton = itemView.findViewById(R.id.event_selection_add_calendar_button);
            mStartShiftButton = itemView.findViewById(R.id.event_selection_start_shift_button);
            mEndShiftButton = itemView.findViewById(R.id.event_selection_end_shift_button);
            mShowShiftButton = itemView.findViewById(R.id.event_selection_show_shift_button);

            mBanner = itemView.findViewById(R.id.event_selection_banner);
        }
    }



    /**
     * Every callback receives the adapter position captured when the row was last bound, not the
     * Event.
     */
    public interface EventSelectionAdapterListener
    {
        void onCardExpanded(int position);

        void onStartShift(int position);

        void onEndShift(int position);

        void onShowShift(int position);
    }
}
