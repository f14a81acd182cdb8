/*
 * Hosts the form for creating or updating an assistance record, built from child editor fragments
 * (date-time, location, persons, tags, attachments, description) found in the inflated layout. The
 * record is held by the Global singleton and shared with this fragment as mAssistanceData.
 * onCreateView seeds each editor from it, and each editor reports edits back through a listener
 * method that writes the value into the record, sets mDataHasChanged and asks the host for
 * vibration feedback. onEditorEditCompleted checks that persons and types are given, then confirms
 * with a dialog before handing the record to the host. onAttach must run first so mContext and
 * mListener are set.
 */
package fi.solnotec.pokeloki.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import fi.solnotec.pokeloki.model.Assistance;
import fi.solnotec.pokeloki.model.Location;
import fi.solnotec.pokeloki.model.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements the listener interfaces of the six child editors so that each editor reports its
 * edits to this one object.
 */
public class AssistanceFragment extends EditorFragmentBase implements EditorDateTimeFragment.EditorDateTimeListener, EditorLocationFragment.EditorLocationListener, EditorPersonsFragment.EditorPersonsListener, EditorTagsFragment.EditorTagsListener, EditorDescriptionFragment.EditorDescriptionListener, EditorAttachmentsFragment.EditorAttachmentsListener {

    private static final String TAG = AssistanceFragment.class.getSimpleName();

    public static final String TAG_FRAGMENT = TAG;

    /**
     * Callbacks the host activity must implement. onAttach casts the context to this type; when
     * the cast fails mListener stays null and every call to the host is skipped.
     */
    public interface AssistanceFragmentListener {
        void requestFineLocationPermission();
        void onAddNewAssistance(Assistance data);
        void onVibraFeedbackRequested();
    }

    View mRootView;
    Context mContext;
    ScrollView mScrollView;
    /**
     * Same object that onCreateView stores in Global, so edits made here are visible through
     * Global.getInstance().getAssistance().
     */
    private Assistance mAssistanceData;
    private AssistanceFragmentListener mListener;

    public AssistanceFragment() {
        Logger.logF();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.logF();

        // Activities containing this fragment must implement its callbacks.
        try {
            // A ClassCastException is only logged, so the fragment still works but cannot notify
            // the host.
            mListener = (AssistanceFragmentListener) context;
        } catch (ClassCastException e) {
            Logger.logW(TAG, context.toString()
                    + " does not implement interface " + AssistanceFragmentListener.class.getSimpleName());
        }

        mContext = context;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();

        // Reuses the assistance already held in Global. Otherwise it creates a new one, links it
        // to the current event's id when there is an event, and stores it back so later reads of
        // Global see this same object.
        mAssistanceData = Global.getInstance().getAssistance();
        if (mAssistanceData == null) {
            mAssistanceData = new Assistance();
            if (Global.getInstance().getEvent() != null) {
                mAssistanceData.setEvent(Global.getInstance().getEvent().getId());
            }
            Global.getInstance().setAssistance(mAssistanceData);
        }

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment;

        mRootView = inflater.inflate(R.layout.fragment_assistance, container, false);

        mScrollView = mRootView.findViewById(R.id.assistance_scrollview);

        String timeString = mAssistanceData.getTime();
        // A missing or empty time defaults to now and is written into the record, so the record
        // has a time even if the user never touches the date editor.
        if (timeString == null || timeString.isEmpty()) {
            timeString = Global.getInstance().formatToIso8601(new Date());
            mAssistanceData.setTime(timeString);
        }
        Date assistanceDateTime = Global.getInstance().parseFromIso8601(timeString);
        // If the stored string cannot be parsed, the editor shows the current time, but the record
        // keeps its original string until the user edits it.
        if (assistanceDateTime == null) {
            assistanceDateTime = new Date();
        }

        // Add DateTime editor fragment
        fragment = (EditorDateTimeFragment) fm.findFragmentById(R.id.assistance_editor_datetime);
        // Child editors are declared in the layout, and each one is configured only if the child
        // fragment manager finds it.
        if (fragment != null) {
            ((EditorDateTimeFragment) fragment).setDateTime(assistanceDateTime);
            ((EditorDateTimeFragment) fragment).setListener(this);
        }

        // Reading through Global gives the same object as mAssistanceData. A new Location is used
        // when none is set, so the location editor still receives coordinates.
        Location location = Global.getInstance().getAssistance().getLocation();
        if (location == null) {
            location = new Location();
        }

        // Add Location editor fragment
        fragment = (EditorLocationFragment) fm.findFragmentById(R.id.assistance_editor_location);
        if (fragment != null) {
            // The editor works with android.location.Location, so the model's latitude and
            // longitude are copied into one with the provider name custom.
            android.location.Location temp = new android.location.Location("custom");
            temp.setLatitude(location.getLatitude());
            temp.setLongitude(location.getLongitude());
            ((EditorLocationFragment) fragment).setLocation(temp);
            ((EditorLocationFragment) fragment).setListener(this);
        }

        // Add Persons editor fragment
        fragment = (EditorPersonsFragment) fm.findFragmentById(R.id.assistance_editor_persons);
        if (fragment != null) {
            ((EditorPersonsFragment)fragment).setPersons(mAssistanceData.getPersons());
            ((EditorPersonsFragment)fragment).setListener(this);
        }

        // Add Tags editor fragment
        fragment = (EditorTagsFragment) fm.findFragmentById(R.id.assistance_editor_tags);
        if (fragment != null) {
            ((EditorTagsFragment) fragment).setListener(this);
            ((EditorTagsFragment) fragment).setTitle(getString(R.string.assistance_tags_title));
            ((EditorTagsFragment) fragment).setSubtitle(getString(R.string.assistance_tags_subtitle));

            List<String> tags;
            // With an event, the options come from its tags map under assistances, then types; a
            // missing category or list gives an empty option list. Without an event, four built-in
            // options from string resources are used.
            if (Global.getInstance().getEvent() != null) {
                Map tagCategories = Global.getInstance().getEvent().getTags();
                Map categoryMap = (Map)tagCategories.get("assistances");
                if (categoryMap == null || (tags = (List<String>)categoryMap.get("types")) == null) {
                    tags = new ArrayList<>();
                }
            } else {
                tags = Arrays.asList(getString(R.string.assistance_tag_option_opening), getString(R.string.assistance_tag_option_guiding), getString(R.string.assistance_tag_option_escort), getString(R.string.assistance_tag_option_advice));
            }
            ((EditorTagsFragment) fragment).setTags(tags);
            ((EditorTagsFragment) fragment).setSelectedTags(mAssistanceData.getTypes(), true);
        }

        // Add Attachments editor fragment
        fragment = (EditorAttachmentsFragment) fm.findFragmentById(R.id.assistance_editor_attachments);
        if (fragment != null) {
            ((EditorAttachmentsFragment) fragment).setListener(this);
        }

        // Add Description editor fragment
        fragment = (EditorDescriptionFragment) fm.findFragmentById(R.id.assistance_editor_description);
        if (fragment != null) {
            ((EditorDescriptionFragment) fragment).setDescription(mAssistanceData.getDescription());
            ((EditorDescriptionFragment) fragment).setListener(this);
        }

        // If editing, there is location already in the editable, otherwise get it from GPS
        if (!Global.getInstance().isEditing() && mAssistanceData.getLocation() == null) {
            Global.getInstance().getLocationClient().getLastLocation()
                    .addOnSuccessListener((Activity)mContext, lastLocation -> {
                        Logger.logF();

                        if (lastLocation != null) {
                            mAssistanceData.setLocation(new Location(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), lastLocation.getProvider()));

                            // Unlike locations set from the editor, this model Location also keeps
                            // accuracy and provider.
                            EditorLocationFragment locationFragment = (EditorLocationFragment) fm.findFragmentById(R.id.assistance_editor_location);
                            if (locationFragment != null) {
                                locationFragment.setLocation(lastLocation);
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
        // Delegates to Global on every resume; whether the app restarts depends on Global's event
        // state.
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
        // Cleared so that later callbacks, such as the dialog buttons or editor listeners, skip
        // the host instead of reaching a detached activity.
        mListener = null;
        super.onDetach();
    }

    // EditorDateTimeListener
    @Override
    public void setDateTimeFromEditor(Date newDateTime) {
        Logger.logF();
        if (mListener != null) {
            mListener.onVibraFeedbackRequested();
        }
        mDataHasChanged = true;
        // Stored as an ISO 8601 string, the same format onCreateView parses back.
        mAssistanceData.setTime(Global.getInstance().formatToIso8601(newDateTime));
    }

    // EditorLocationListener
    @Override
    public void setLocationFromEditor(android.location.Location location) {
        Logger.logF();
        if (mListener != null) {
            mListener.onVibraFeedbackRequested();
        }
        mDataHasChanged = true;
        // Only latitude and longitude are copied into a new model Location; accuracy and provider
        // from the editor are not kept.
        Location newLocation = new Location();
        newLocation.setLatitude(location.getLatitude());
        newLocation.setLongitude(location.getLongitude());
        mAssistanceData.setLocation(newLocation);
    }
    @Override
    public void requestFineLocationPermission() {
        Logger.logF();
        if (mListener != null) {
            mListener.requestFineLocationPermission();
        }
    }

    // EditorPersonsListener
    @Override
    public void setPersonsFromEditor(List<Person> persons) {
        Logger.logF();
        if (mListener != null) {
            mListener.onVibraFeedbackRequested();
        }
        mDataHasChanged = true;
        mAssistanceData.setPersons(persons);
    }

    // EditorTagListener
    @Override
    public void setTagsFromEditor(EditorTagsFragment source, int index, List<String> selectedTags) {
        Logger.logF();
        if (mListener != null) {
            mListener.onVibraFeedbackRequested();
        }
        mDataHasChanged = true;
        // The selected tags replace the record's types, which onEditorEditCompleted requires to be
        // non-empty; source and index are not used.
        mAssistanceData.setTypes(selectedTags);
    }

    // EditorDescriptionListener
    @Override
    public void setDescriptionFromEditor(String newDescription) {
        Logger.logF();
        if (mListener != null) {
            mListener.onVibraFeedbackRequested();
        }
        mDataHasChanged = true;
        mAssistanceData.setDescription(newDescription);
    }

    /**
     * Scrolls so that an expanded editor card is visible. A null scroll view or null card view is
     * logged and the scroll is skipped.
     */
    @Override
    public void onCardExpanded(Fragment fragment) {
        Logger.logF();
        if (mScrollView == null) {
            Logger.logE(TAG, "ScrollView is NULL!");
        } else if (fragment.getView() == null) {
            Logger.logE(TAG, "View is NULL!");
        } else {
            scrollToView(mScrollView, fragment.getView());
        }
    }

    @Override
    public void onVibraFeedbackRequested() {
        Logger.logF();
        if (mListener != null) {
            mListener.onVibraFeedbackRequested();
        }
    }

    @Override
    public void onEditorEditCompleted() {
        Logger.logF();
        if (mListener != null) {
            mListener.onVibraFeedbackRequested();

            // Persons are checked before types, so when both are missing only the persons message
            // is shown. Each failure shows a snackbar and returns without opening the dialog;
            // nothing here runs when no host is attached.
            if (mAssistanceData.getPersons() == null || mAssistanceData.getPersons().size() == 0) {
                Snackbar.make(mRootView, R.string.editor_persons_not_given, Snackbar.LENGTH_LONG).show();
                return;
            }

            if (mAssistanceData.getTypes() == null || mAssistanceData.getTypes().size() == 0) {
                Snackbar.make(mRootView, R.string.editor_action_not_given, Snackbar.LENGTH_LONG).show();
                return;
            }

            // Yes hands the shared record to the host; the fragment itself neither saves nor
            // clears it.
            DialogInterface.OnClickListener actionYesListener = (dialog, which) -> {
                Logger.logF();
                if (mListener != null) {
                    mListener.onAddNewAssistance(mAssistanceData);
                }
            };

            DialogInterface.OnClickListener actionNoListener = (dialog, which) -> {
                Logger.logF();
                dialog.dismiss();
            };
            // The title depends on Global's editing mode, while the yes and no labels use the
            // create strings in both modes.
            new MaterialAlertDialogBuilder(mContext)
                    .setTitle(getString(Global.getInstance().isEditing() ? R.string.editor_confirm_update_title : R.string.editor_confirm_create_title))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.editor_confirm_create_yes), actionYesListener)
                    .setNegativeButton(getString(R.string.editor_confirm_create_no), actionNoListener)
                    .show();
        }
    }
}
