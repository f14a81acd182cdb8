/*
 * Edits one close-call record shared through the Global singleton, using child editor fragments
 * found in the layout. Each editor is filled from the record and wired back to this fragment as
 * its listener. onCreateView reuses Global's current CloseCall or creates one tied to the current
 * event, and fills in a missing time with the current time. When not editing and no location is
 * stored, it also asks the location client for the last known position. Each editor callback
 * requests vibration from the host, sets mDataHasChanged and writes the new value straight into
 * the shared record. onEditorEditCompleted checks that persons and a description are given, then
 * asks for confirmation before handing the record to the host activity.
 */
package fi.solnotec.pokeloki.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.model.CloseCall;
import fi.solnotec.pokeloki.model.Location;
import fi.solnotec.pokeloki.model.Person;

import java.util.Date;
import java.util.List;

public class CloseCallFragment extends EditorFragmentBase implements EditorDateTimeFragment.EditorDateTimeListener,
        EditorLocationFragment.EditorLocationListener, EditorPersonsFragment.EditorPersonsListener,
        EditorDescriptionFragment.EditorDescriptionListener, EditorAttachmentsFragment.EditorAttachmentsListener{

    private static final String TAG = "CloseCallFragment";
    public static final String TAG_FRAGMENT = "CloseCallFragment";

    /**
     * Host activity, set in onAttach; it stays null if the activity does not implement the
     * interface, and it is cleared in onDetach, so every use below is null-checked.
     */
    private CloseCallFragmentListener mListener;

    /**
     * Same object that Global holds, so edits made here change the shared record directly, and
     * that record is what onAddNewCloseCall receives.
     */
    private CloseCall mCloseCallData;

    View mRootView;
    ScrollView mScrollView;
    Context mContext;

    public CloseCallFragment() {
        Logger.logF();
        // Required empty public constructor
    }

    public interface CloseCallFragmentListener {
        void onAddNewCloseCall(CloseCall closeCall);
        void onVibraFeedbackRequested();
        void requestFineLocationPermission();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.logF();
        try {
            // A failed cast is only logged, so the fragment still runs but skips every call to the
            // host.
            mListener = (CloseCallFragmentListener) context;
        } catch (ClassCastException e) {
            Logger.logW(TAG, context.toString()
                    + " does not implement interface " + CloseCallFragmentListener.class.getSimpleName());
        }
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();
        // Reusing Global's record keeps edits in progress when the view is recreated; a new record
        // gets the current event's id only if an event exists, and it is stored back so the reads
        // through Global below return this same object.
        mCloseCallData = Global.getInstance().getCloseCall();
        if (mCloseCallData == null) {
            mCloseCallData = new CloseCall();
            if (Global.getInstance().getEvent() != null)
                mCloseCallData.setEvent(Global.getInstance().getEvent().getId());
            Global.getInstance().setCloseCall(mCloseCallData);
        }

        FragmentManager fragmentManager = getChildFragmentManager();

        mRootView = inflater.inflate(R.layout.fragment_close_call, container, false);

        mScrollView = mRootView.findViewById(R.id.close_call_scrollview);

        // Date & Time
        String time = mCloseCallData.getTime();
        // A null or empty time is replaced with now in ISO 8601 and written back, so the record
        // has a time even if the date editor is never touched.
        if (time == null  ||  time.isEmpty()) {
            time = Global.getInstance().formatToIso8601(new Date());
            mCloseCallData.setTime(time);
        }
        Date dateTime = Global.getInstance().parseFromIso8601(time);
        // If parsing fails, the editor shows the current time, but the stored string is left
        // unchanged.
        if (dateTime == null)
            dateTime = new Date();

        EditorDateTimeFragment dateTimeFragment = (EditorDateTimeFragment) fragmentManager.findFragmentById(R.id.close_call_editor_datetime);
        if (dateTimeFragment != null) {
            dateTimeFragment.setDateTime(dateTime);
            dateTimeFragment.setListener(this);
        }

        // Location
        Location location = Global.getInstance().getCloseCall().getLocation();
        if (location == null)
            location = new Location();

        EditorLocationFragment locationFragment = (EditorLocationFragment) fragmentManager.findFragmentById(R.id.close_call_editor_location);
        if (locationFragment != null) {
            // With no stored location, the editor gets the coordinates of a freshly constructed
            // Location; only latitude and longitude are copied, and "custom" is just the provider
            // label of the Android Location.
            android.location.Location locationTmp = new android.location.Location("custom");
            locationTmp.setLatitude(location.getLatitude());
            locationTmp.setLongitude(location.getLongitude());
            locationFragment.setLocation(locationTmp);
            locationFragment.setListener(this);
        }

        // Persons
        EditorPersonsFragment personsFragment = (EditorPersonsFragment) fragmentManager.findFragmentById(R.id.close_call_editor_persons);
        if (personsFragment != null) {
            personsFragment.setPersons(mCloseCallData.getPersons());
            personsFragment.setListener(this);
        }

        // Description
        EditorDescriptionFragment descriptionFragment = (EditorDescriptionFragment)fragmentManager.findFragmentById(R.id.close_call_editor_description);
        if (descriptionFragment != null) {
            descriptionFragment.setDescription(mCloseCallData.getDescription());
            descriptionFragment.setListener(this);
        }

        // Attachments
        EditorAttachmentsFragment pictureFragment = (EditorAttachmentsFragment) fragmentManager.findFragmentById(R.id.close_call_editor_attachments);
        if (pictureFragment != null) {
            pictureFragment.setListener(this);
        }

        // Get current location if we are not editing...
        if (!Global.getInstance().isEditing()  &&  mCloseCallData.getLocation() == null) {
            Global.getInstance().getLocationClient().getLastLocation()
                    .addOnSuccessListener((Activity)mContext, lastLocation -> {
                        Logger.logF();
                        // getLastLocation can succeed with a null result when no fix is known, and
                        // then nothing changes; this path keeps accuracy and provider but does not
                        // set mDataHasChanged or request vibration.
                        if (lastLocation != null) {
                            mCloseCallData.setLocation(
                                    new Location(
                                            lastLocation.getLatitude(),
                                            lastLocation.getLongitude(),
                                            lastLocation.getAccuracy(),
                                            lastLocation.getProvider()));
                            EditorLocationFragment locationEditor = (EditorLocationFragment) fragmentManager.findFragmentById(R.id.close_call_editor_location);
                            if (locationEditor != null)
                                locationEditor.setLocation(lastLocation);
                        }
                    });
        }

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
        // Runs on every resume, so returning to this screen always goes through Global's check for
        // a missing event.
        Global.getInstance().restartAppIfNoEvent(mContext);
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
        // After this, callbacks from editors or the dialog no longer reach the old activity.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void setDateTimeFromEditor(Date dateTime) {
        Logger.logF();
        if (mListener != null)
            mListener.onVibraFeedbackRequested();
        // mDataHasChanged comes from EditorFragmentBase; each editor callback sets it before
        // storing the value.
        mDataHasChanged = true;
        mCloseCallData.setTime(Global.getInstance().formatToIso8601(dateTime));
    }

    @Override
    public void setLocationFromEditor(android.location.Location location) {
        Logger.logF();
        if (mListener != null)
            mListener.onVibraFeedbackRequested();
        mDataHasChanged = true;
        // Only latitude and longitude are kept here, so a location picked in the editor drops the
        // accuracy and provider that the last-location path stores.
        Location locationTmp = new Location();
        locationTmp.setLatitude(location.getLatitude());
        locationTmp.setLongitude(location.getLongitude());
        mCloseCallData.setLocation(locationTmp);
    }

    @Override
    public void requestFineLocationPermission() {
        Logger.logF();
        if (mListener != null)
            mListener.requestFineLocationPermission();
    }

    @Override
    public void setPersonsFromEditor(List<Person> persons) {
        Logger.logF();
        if (mListener != null)
            mListener.onVibraFeedbackRequested();
        mDataHasChanged = true;
        mCloseCallData.setPersons(persons);
    }

    @Override
    public void setDescriptionFromEditor(String description) {
        Logger.logF();
        if (mListener != null)
            mListener.onVibraFeedbackRequested();
        mDataHasChanged = true;
        mCloseCallData.setDescription(description);
    }

    @Override
    public void onCardExpanded(Fragment fragment) {
        Logger.logF();
        // The scroll uses scrollToView from the base class, and it needs both the scroll view and
        // the expanded card's view to be present.
        if (mScrollView == null) {
            Logger.logE(TAG, "ScrollView is NULL!");
        } else if (fragment.getView() == null) {
            Logger.logE(TAG, "View is NULL!");
        } else {
            scrollToView(mScrollView, fragment.getView());
        }
    }

    @Override
    public void onEditorEditCompleted() {
        Logger.logF();
        // Without a host listener, completion does nothing at all, not even the validation
        // messages.
        if (mListener != null) {
            mListener.onVibraFeedbackRequested();

            // Check all required data is given!

            // Persons
            if (mCloseCallData.getPersons() == null  ||  mCloseCallData.getPersons().size() == 0) {
                Snackbar.make(mRootView, R.string.editor_persons_not_given, Snackbar.LENGTH_LONG).show();
                return;
            }

            // Description
            if (mCloseCallData.getDescription() == null  ||  mCloseCallData.getDescription().isEmpty()) {
                Snackbar.make(mRootView, R.string.editor_description_not_given, Snackbar.LENGTH_LONG).show();
                return;
            }

            // Confirm submitting
            new MaterialAlertDialogBuilder(mContext)
                .setTitle(getString(Global.getInstance().isEditing() ?
                        R.string.editor_confirm_update_title :
                        R.string.editor_confirm_create_title))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.editor_confirm_create_yes),
                        (dialog, which) -> {
                            Logger.logF();
                            // Checked again because the fragment may have detached while the
                            // dialog was open.
                            if (mListener != null)
                                mListener.onAddNewCloseCall(mCloseCallData);
                        })
                .setNegativeButton(getString(R.string.editor_confirm_create_no),
                        (dialog, which) -> {
                            Logger.logF();
                            dialog.dismiss();
                        })
                .show();
        }
    }
}
