/*
 * Builds an incident editor from child editor fragments and writes every change back into one
 * Incident object. That object is the incident already held by Global, or a new one stored there,
 * so it outlives the view. onCreateView seeds each editor from the incident and registers this
 * fragment as its listener. The edit callbacks mark the inherited mDataHasChanged flag, ask the
 * host for vibration, and update the incident in place. onEditorEditCompleted checks that persons
 * and action types are present and, after the user confirms, passes the incident to the host
 * through onAddNewIncident.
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
import fi.solnotec.pokeloki.model.Incident;
import fi.solnotec.pokeloki.model.Location;
import fi.solnotec.pokeloki.model.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Fragment for creating new incidents.
 */
public class IncidentFragment
        extends EditorFragmentBase
        implements
        EditorDateTimeFragment.EditorDateTimeListener,
        EditorLocationFragment.EditorLocationListener,
        EditorPersonsFragment.EditorPersonsListener,
        EditorTagsFragment.EditorTagsListener,
        EditorDescriptionFragment.EditorDescriptionListener,
        EditorAttachmentsFragment.EditorAttachmentsListener {

    /**
     * Log tag for the warnings and errors written by this fragment.
     */
    private static final String TAG = "IncidentFragment";

    public static final String TAG_FRAGMENT = "IncidentFragment";

    /**
     * Cached in onAttach. It builds the confirmation dialog, is cast to Activity to scope the
     * location listener, and is passed to Global's restart check.
     */
    Context mContext;
    /**
     * Null when the host does not implement the interface, and again after onDetach, so every call
     * through it is guarded.
     */
    private IncidentFragmentListener mListener;
    View mRootView;
    ScrollView mScrollView;
    /**
     * The three tag editors are kept as fields so that setTagsFromEditor can tell by reference
     * which one sent a selection.
     */
    EditorTagsFragment mEditorTagsFragmentDescription;
    EditorTagsFragment mEditorTagsFragmentDetails;
    EditorTagsFragment mEditorTagsFragmentNotifications;
    /**
     * The same reference as Global's incident, so edits made here are visible through Global
     * without copying.
     */
    private Incident mIncidentData;
    private List<String> mDescriptionTags;
    private List<String> mDetailTags;
    private List<String> mNotificationTags;

    /**
     * Interface that must be implemented by the activity that contains this fragment to make sure a smooth signal path is in place.
     */
    public interface IncidentFragmentListener {
        /**
         * Asked for on each edit and button press as touch feedback.
         */
        void onVibraFeedbackRequested();

        /**
         * Receives the finished incident once the user confirms in the dialog.
         */
        void onAddNewIncident(Incident incident);

        /**
         * Relayed from the location editor, because the host handles permission requests.
         */
        void requestFineLocationPermission();
    }

    /**
     * Empty Constructor
     */
    public IncidentFragment() {
        // The framework needs a public no-argument constructor to recreate the fragment, so it
        // holds no state.
        Logger.logF();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Logger.logF();

        // Attach listener to context
        try {
            // If the cast fails, only a warning is logged and mListener stays null; the fragment
            // still works but does not signal the host.
            mListener = (IncidentFragmentListener) context;
        } catch (ClassCastException e) {
            Logger.logW(TAG, context.toString() + " does not implement interface " + IncidentFragmentListener.class.getSimpleName());
        }

        // Cache context
        mContext = context;

    }

    /**
     * Suppresses the warnings from the raw Map casts of the event's tag data below.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Logger.logF();

        // Take an existing incident data if it is available.
        mIncidentData = Global.getInstance().getIncident();
        // Reusing Global's incident keeps in-progress edits when the view is rebuilt. A new
        // incident gets the current event's id only if an event is set.
        if (mIncidentData == null) {
            // Create new incident data and save it to Global.
            mIncidentData = new Incident();
            if (Global.getInstance().getEvent() != null) {
                mIncidentData.setEvent(Global.getInstance().getEvent().getId());
            }
            // Stored before the editors are set up, so the getIncident() lookup for the location
            // below returns this same object.
            Global.getInstance().setIncident(mIncidentData);
        }

        // Get reference to fragment manager
        FragmentManager fragmentManager = getChildFragmentManager();

        // Inflate root layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_incident, container, false);

        // Get reference to scroll view
        mScrollView = mRootView.findViewById(R.id.incident_scrollview);

        // Configure date time editor
        String time = mIncidentData.getTime();
        // A missing or empty time becomes the current time and is saved at once, so the incident
        // always has a time after the view is created.
        if (time == null || time.isEmpty()) {
            time = Global.getInstance().formatToIso8601(new Date());
            mIncidentData.setTime(time);
        }
        Date dateTime = Global.getInstance().parseFromIso8601(time);
        // If the stored string does not parse, the editor shows the current time, but the stored
        // string stays as it was.
        if (dateTime == null) dateTime = new Date();
        EditorDateTimeFragment editorDateTimeFragment =
                (EditorDateTimeFragment) fragmentManager.findFragmentById(R.id.incident_editor_datetime);
        if (editorDateTimeFragment != null) {
            editorDateTimeFragment.setDateTime(dateTime);
            editorDateTimeFragment.setListener(this);
        }

        // Configure location editor
        Location location = Global.getInstance().getIncident().getLocation();
        // With no stored location, a new Location is used only to fill the editor; it is not saved
        // into the incident.
        if (location == null) location = new Location();
        EditorLocationFragment editorLocationFragment =
                (EditorLocationFragment) fragmentManager.findFragmentById(R.id.incident_editor_location);
        if (editorLocationFragment != null) {
            // The provider name only labels this framework Location; just latitude and longitude
            // are copied into it.
            android.location.Location loc = new android.location.Location("custom");
            loc.setLatitude(location.getLatitude());
            loc.setLongitude(location.getLongitude());
            editorLocationFragment.setLocation(loc);
            editorLocationFragment.setListener(this);
        }
        // Configure persons editor
        EditorPersonsFragment editorPersonsFragment =
                (EditorPersonsFragment) fragmentManager.findFragmentById(R.id.incident_editor_persons);
        if (editorPersonsFragment != null) {
            editorPersonsFragment.setPersons(mIncidentData.getPersons());
            editorPersonsFragment.setListener(this);
        }

        // Configure tags editor for description
        mEditorTagsFragmentDescription =
                (EditorTagsFragment) fragmentManager.findFragmentById(R.id.incident_editor_tags_description);
        if (mEditorTagsFragmentDescription != null) {
            mEditorTagsFragmentDescription.setListener(this);
            mEditorTagsFragmentDescription.setTitle(getString(R.string.incident_tags_description_title));
            mEditorTagsFragmentDescription.setSubtitle(getString(R.string.incident_tags_description_subtitle));
            // Configure tags from event tags
            if (Global.getInstance().getEvent() != null) {
                // The event's tags are expected to hold, under "incidents", a map from "types",
                // "subtypes" and "notifications" to lists of strings. A missing map or key gives
                // an empty list, so the editor shows no options.
                Map<String, List<String>> tags = (Map) Global.getInstance().getEvent().getTags().get("incidents");
                List<String> types = (tags != null ? tags.get("types") : null);
                if (types == null) types = new ArrayList<>();
                mEditorTagsFragmentDescription.setTags(types);
            } else {
                // With no current event, a fixed list built from string resources is offered
                // instead.
                mEditorTagsFragmentDescription.setTags(Arrays.asList(
                        getString(R.string.incident_tag_option_shut_out),
                        getString(R.string.incident_tag_option_detain),
                        getString(R.string.incident_tag_option_eject),
                        getString(R.string.incident_tag_option_check),
                        getString(R.string.incident_tag_option_first_aid)));
            }
            // Set existing selection to fragment
            mEditorTagsFragmentDescription.setSelectedTags(mIncidentData.getTypes(), true);
        }

        // Configure tags editor for details
        mEditorTagsFragmentDetails =
                (EditorTagsFragment) fragmentManager.findFragmentById(R.id.incident_editor_tags_details);
        // Same setup as the description editor, but reading the "subtypes" list and storing into
        // the incident's subtypes.
        if (mEditorTagsFragmentDetails != null) {
            mEditorTagsFragmentDetails.setListener(this);
            mEditorTagsFragmentDetails.setTitle(getString(R.string.incident_tags_details_title));
            mEditorTagsFragmentDetails.setSubtitle(getString(R.string.incident_tags_details_subtitle));
            // Configure tags from event tags
            if (Global.getInstance().getEvent() != null) {
                Map<String, List<String>> tags = (Map) Global.getInstance().getEvent().getTags().get("incidents");
                List<String> subtypes = (tags != null ? tags.get("subtypes") : null);
                if (subtypes == null) subtypes = new ArrayList<>();
                mEditorTagsFragmentDetails.setTags(subtypes);
            } else {
                mEditorTagsFragmentDetails.setTags(Arrays.asList(
                        getString(R.string.incident_tag_option_cuff),
                        getString(R.string.incident_tag_option_gas),
                        getString(R.string.incident_tag_option_ground),
                        getString(R.string.incident_tag_option_hold),
                        getString(R.string.incident_tag_option_baton),
                        getString(R.string.incident_tag_option_bandage),
                        getString(R.string.incident_tag_option_limb),
                        getString(R.string.incident_tag_option_resuscitation)));
            }
            // Set existing selection to fragment
            mEditorTagsFragmentDetails.setSelectedTags(mIncidentData.getSubtypes(), true);
        }

        // Configure tags editor for notifications
        mEditorTagsFragmentNotifications =
                (EditorTagsFragment) fragmentManager.findFragmentById(R.id.incident_editor_tags_notifications);
        // Same setup again, for the "notifications" list and the incident's notifications.
        if (mEditorTagsFragmentNotifications != null) {
            mEditorTagsFragmentNotifications.setListener(this);
            mEditorTagsFragmentNotifications.setTitle(getString(R.string.incident_tags_notifications_title));
            mEditorTagsFragmentNotifications.setSubtitle(getString(R.string.incident_tags_notifications_subtitle));
            // Configure tags from event tags
            if (Global.getInstance().getEvent() != null) {
                Map<String, List<String>> tags = (Map<String, List<String>>) Global.getInstance().getEvent().getTags().get("incidents");
                List<String> notifications = (tags != null ? tags.get("notifications") : null);
                if (notifications == null) notifications = new ArrayList<>();
                mEditorTagsFragmentNotifications.setTags(notifications);
            } else {
                mEditorTagsFragmentNotifications.setTags(Arrays.asList(
                        getString(R.string.incident_tag_option_police),
                        getString(R.string.incident_tag_option_ambulance),
                        getString(R.string.incident_tag_option_rescue),
                        getString(R.string.incident_tag_option_social)));
            }
            // Set existing selection to fragment
            mEditorTagsFragmentNotifications.setSelectedTags(mIncidentData.getNotifications(), true);
        }

        // Configure description editor
        EditorDescriptionFragment editorDescriptionFragment =
                (EditorDescriptionFragment) fragmentManager.findFragmentById(R.id.incident_editor_description);
        if (editorDescriptionFragment != null) {
            editorDescriptionFragment.setDescription(mIncidentData.getDescription());
            editorDescriptionFragment.setListener(this);
        }

        // Configure attachments editor
        EditorAttachmentsFragment editorAttachmentsFragment =
                (EditorAttachmentsFragment) fragmentManager.findFragmentById(R.id.incident_editor_attachments);
        // The attachments editor only gets the listener here; none of the incident's data is
        // loaded into it.
        if (editorAttachmentsFragment != null) {
            editorAttachmentsFragment.setListener(this);
        }

        // Try to find location if it isn't given
        if (!Global.getInstance().isEditing() && mIncidentData.getLocation() == null) {
            // Last location lookup
            Global.getInstance().getLocationClient().getLastLocation().addOnSuccessListener((Activity) mContext, lastLocation -> {
                Logger.logF();
                // The last location can be null when no recent fix is cached; then the incident
                // keeps no location.
                if (lastLocation != null) {
                    Location myLocation = new Location(
                            lastLocation.getLatitude(),
                            lastLocation.getLongitude(),
                            lastLocation.getAccuracy(),
                            lastLocation.getProvider());
                    // Unlike the editor path, this keeps accuracy and provider as well as the
                    // coordinates.
                    mIncidentData.setLocation(myLocation);
                    // Refresh location view (if it is still active).
                    EditorLocationFragment locationEditor =
                            (EditorLocationFragment) fragmentManager.findFragmentById(R.id.incident_editor_location);
                    if (locationEditor != null) {
                        locationEditor.setLocation(lastLocation);
                    }
                }
            });
        }

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logF();

        // Check for active event.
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

        // Detach listener
        mListener = null;

        // Pass to base
        super.onDetach();
    }

    // ====================================
    // EditorDateTimeListener implementation
    // ====================================

    @Override
    public void setDateTimeFromEditor(Date dateTime) {
        Logger.logF();
        // Trigger touch feedback.
        if (mListener != null) mListener.onVibraFeedbackRequested();
        // Update incident data
        mDataHasChanged = true;
        // Stored as an ISO 8601 string, the same format onCreateView parses when the view is
        // rebuilt.
        mIncidentData.setTime(Global.getInstance().formatToIso8601(dateTime));
    }

    // ==================================
    // EditorLocationListener implementation
    // ==================================

    @Override
    public void setLocationFromEditor(android.location.Location location) {
        Logger.logF();
        // Trigger touch feedback.
        if (mListener != null) mListener.onVibraFeedbackRequested();
        // Update incident data
        mDataHasChanged = true;
        // Only latitude and longitude are copied, so accuracy and provider from an earlier lookup
        // are not carried over.
        Location myLocation = new Location();
        myLocation.setLatitude(location.getLatitude());
        myLocation.setLongitude(location.getLongitude());
        mIncidentData.setLocation(myLocation);
    }

    @Override
    public void requestFineLocationPermission() {
        Logger.logF();
        // Relay through
        if (mListener != null) mListener.requestFineLocationPermission();
    }

    // ===================================
    // EditorPersonsListener implementation
    // ===================================

    @Override
    public void setPersonsFromEditor(List<Person> persons) {
        Logger.logF();
        // Trigger touch feedback.
        if (mListener != null) mListener.onVibraFeedbackRequested();
        // Update incident data
        mDataHasChanged = true;
        mIncidentData.setPersons(persons);
    }

    // ==================================
    // EditorTagsListener implementation
    // ==================================

    @Override
    public void setTagsFromEditor(EditorTagsFragment source, int index, List<String> tags) {
        Logger.logF();
        // Trigger touch feedback.
        if (mListener != null) mListener.onVibraFeedbackRequested();
        // Update incident data
        mDataHasChanged = true;
        // Compared by reference against the three editors set in onCreateView. The list is also
        // written to the matching incident field.
        if (source == mEditorTagsFragmentDescription) {
            mDescriptionTags = tags;
            mIncidentData.setTypes(tags);
        } else if (source == mEditorTagsFragmentDetails) {
            mDetailTags = tags;
            mIncidentData.setSubtypes(tags);
        } else if (source == mEditorTagsFragmentNotifications) {
            mNotificationTags = tags;
            mIncidentData.setNotifications(tags);
        } else {
            // A sender that is none of the three editors only logs an error; no incident field
            // changes.
            Logger.logE(TAG, "Unhandled editor type: " + source.getClass().getSimpleName());
        }
    }

    // ========================================
    // EditorDescriptionListener implementation
    // ========================================

    @Override
    public void setDescriptionFromEditor(String description) {
        Logger.logF();
        // Trigger touch feedback.
        if (mListener != null) mListener.onVibraFeedbackRequested();
        // Update incident data
        mDataHasChanged = true;
        mIncidentData.setDescription(description);
    }

    // =======================================
    // Editor card callbacks
    // =======================================

    @Override
    public void onCardExpanded(Fragment fragment) {
        Logger.logF();
        // Either view can be missing if the callback arrives while the layout is torn down; in
        // that case only an error is logged and nothing scrolls.
        if (mScrollView == null) {
            Logger.logE(TAG, "ScrollView is NULL!");
        } else if (fragment.getView() == null) {
            Logger.logE(TAG, "View is NULL!");
        } else {
            // The base class scrolls the scroll view so the expanded card's view is shown.
            scrollToView(mScrollView, fragment.getView());
        }
    }

    @Override
    public void onVibraFeedbackRequested() {
        // Relays touch feedback asked for by a child editor to the host.
        Logger.logF();
        // Give touch feedback
        if (mListener != null) mListener.onVibraFeedbackRequested();
    }

    // =================================================
    // EditorFragmentBase implementation method
    // =================================================

    @Override
    public void onEditorEditCompleted() {
        Logger.logF();
        // Without a host listener, nothing happens: no validation, message or dialog.
        if (mListener != null) {

            // Give touch feedback
            mListener.onVibraFeedbackRequested();

            // Validate
            if (mIncidentData.getPersons() == null || mIncidentData.getPersons().size() == 0) {
                // Participants not given.
                Snackbar.make(mRootView, R.string.editor_persons_not_given, Snackbar.LENGTH_LONG).show();
            } else if (mIncidentData.getTypes() == null || mIncidentData.getTypes().size() == 0) {
                // Action not given.
                Snackbar.make(mRootView, R.string.editor_action_not_given, Snackbar.LENGTH_LONG).show();
            } else {

                // Ask user to confirm creating or updating the incident
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(mContext);
                // The title depends on whether an existing incident is being edited, while the
                // same yes and no labels are used for both.
                alertDialogBuilder
                        .setTitle(getString(Global.getInstance().isEditing() ?
                                R.string.editor_confirm_update_title : R.string.editor_confirm_create_title))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.editor_confirm_create_yes), (dialog, id) -> {
                            Logger.logF();
                            // Checked again because the fragment can be detached while the dialog
                            // is open. The live incident object is handed over, not a copy.
                            if (mListener != null)
                                mListener.onAddNewIncident(mIncidentData);
                        })
                        .setNegativeButton(getString(R.string.editor_confirm_create_no), (dialog, id) -> {
                            Logger.logF();
                            dialog.dismiss();
                        })
                        .show();

            }
        }
    }

}
