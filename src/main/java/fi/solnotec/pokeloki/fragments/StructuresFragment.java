package fi.solnotec.pokeloki.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.model.Location;
import fi.solnotec.pokeloki.model.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Add new structure user interface. Shares functionality with editor fragments.
 */
public class StructuresFragment extends EditorFragmentBase
    implements EditorDateTimeFragment.EditorDateTimeListener,
               EditorLocationFragment.EditorLocationListener,
               EditorTagsFragment.EditorTagsListener,
               EditorDescriptionFragment.EditorDescriptionListener,
               EditorAttachmentsFragment.EditorAttachmentsListener
{
    /**
     * TAG is used for log output and TAG_FRAGMENT for fragment lookup. Both hold the same string
     * but serve separate purposes.
     */
    private static final String TAG = "StructuresFragment";

    public static final String TAG_FRAGMENT = "StructuresFragment";

    private StructuresFragmentListener mListener;

    Context mContext;

    ScrollView mScrollView;

    /**
     * Root view reference, needed to show SnackBars.
     */
    View mRootView;

    /**
     * The structure data being edited.
     */
    private Structure mStructuresData;

    /**
     * Tag editors for the structure types (target) and the structure subtypes (problem).
     */
    EditorTagsFragment mEditorTagsFragmentTarget;
    EditorTagsFragment mEditorTagsFragmentProblem;

    /**
     * Latest tags received from the tag editors.
     */
    private List<String> mTargetTags;
    private List<String> mProblemTags;

    public StructuresFragment()
    {
        Logger.logF();
    }

    /**
     * Interface to be implemented in the parent activity.
     */
    public interface StructuresFragmentListener
    {
        /**
         * Generate vibration feedback on user actions
         */
        void onVibraFeedbackRequested();

        /**
         * Fine location permission required by the fragment, call if not available.
         */
        void requestFineLocationPermission();

        /**
         * User has decided to add a new structure.
         */
        void onAddNewStructure(Structure structures);
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        Logger.logF();
        try
        {
            mListener = (StructuresFragmentListener) context;
        }
        catch (ClassCastException e)
        {
            Logger.logW(TAG, context.toString() +
                             " does not implement interface " +
                             StructuresFragmentListener.class.getSimpleName());
        }

        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        Logger.logF();

        // Use the global structure data if there is one, otherwise create a new data record.
        mStructuresData = Global.getInstance().getStructure();
        // The structure lives in Global and is shared. A newly created one is stored there right
        // away, so a recreated view edits the same object instead of starting over.
        if( mStructuresData == null )
        {
            mStructuresData = new Structure();

            // Link the new structure to the current event
            if( Global.getInstance().getEvent() != null )
            {
                // A new structure is linked to an event only when one is current. Otherwise the
                // event stays unset.
                mStructuresData.setEvent(Global.getInstance().getEvent().getId());
            }

            // Fill global data holder with this information.
            Global.getInstance().setStructure(mStructuresData);
        }

        FragmentManager fm = getChildFragmentManager();

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_structure, container, false);

        // Needed for adjusting the scroll view when tags card is showing list of tags
        mScrollView = mRootView.findViewById(R.id.structures_scrollview);

        // Initialize the time with current timestamp, if not set
        String dateTime = mStructuresData.getTime();
        // Time is kept as an ISO 8601 string. A null or empty value is replaced with now, and the
        // new value is written back to the structure.
        if( dateTime == null || dateTime.isEmpty() )
        {
            dateTime = Global.getInstance().formatToIso8601(new Date());
            mStructuresData.setTime(dateTime);
        }
        // If parsing fails, the editor shows the current time, but the stored string is left as it
        // was.
        Date dateTimeValue = Global.getInstance().parseFromIso8601(dateTime);
        if( dateTimeValue == null )
        {
            dateTimeValue = new Date();
        }

        // Populate the fragment with data
        EditorDateTimeFragment editorDateTimeFragment =
            (EditorDateTimeFragment) fm.findFragmentById(R.id.structures_editor_datetime);
        if( editorDateTimeFragment != null )
        {
            editorDateTimeFragment.setDateTime(dateTimeValue);
            editorDateTimeFragment.setListener(this);
        }

        // This is the same object as mStructuresData, because both come from or were stored into
        // Global above.
        Location location = Global.getInstance().getStructure().getLocation();
        // Without a stored location, the editor shows the coordinates of a default-constructed
        // Location, while the structure itself keeps no location.
        if( location == null )
        {
            location = new Location();
        }

        // Populate the fragment with data
        EditorLocationFragment editorLocationFragment =
            (EditorLocationFragment) fm.findFragmentById(R.id.structures_editor_location);
        if( editorLocationFragment != null )
        {
            // Use default location if there is no given position for the structure
            android.location.Location platformLocation =
                new android.location.Location("custom");
            platformLocation.setLatitude(location.getLatitude());
            platformLocation.setLongitude(location.getLongitude());

            editorLocationFragment.setLocation(platformLocation);
            editorLocationFragment.setListener(this);
        }

        // Target selection
        mEditorTagsFragmentTarget =
            (EditorTagsFragment) fm.findFragmentById(R.id.structures_editor_tags_target);
        if( mEditorTagsFragmentTarget != null )
        {
            mEditorTagsFragmentTarget.setListener(this);
            mEditorTagsFragmentTarget.setTitle(getString(R.string.structure_tags_target_title));
            mEditorTagsFragmentTarget.setSubtitle(getString(R.string.structure_tags_target_subtitle));
            if( Global.getInstance().getEvent() != null )
            {
                // Initialize the available structure tags using the "buildings" entry fetched with
                // the event.
                // tags.buildings.types[index] - array
                // tags.buildings.subtypes[index] - array
                Map<String,List<String>> tags =
                    (Map<String,List<String>>)(Global.getInstance().getEvent().getTags().get("buildings"));

                // The buildings.types set available tags
                List<String> types = null;
                if( tags != null )
                {
                    types = tags.get("types");
                }
                if( types == null )
                {
                    types = new ArrayList<>();
                }

                mEditorTagsFragmentTarget.setTags(types);
            }
            else
            {
                // Or use some defaults if there is no event
                mEditorTagsFragmentTarget.setTags(Arrays.asList(
                    getString(R.string.structure_tag_option_fence),
                    getString(R.string.structure_tag_option_gate),
                    getString(R.string.structure_tag_option_building),
                    getString(R.string.structure_tag_option_terrain),
                    getString(R.string.structure_tag_option_road),
                    getString(R.string.structure_tag_option_door)
                ));
            }

            // Set selected tags
            mEditorTagsFragmentTarget.setSelectedTags(mStructuresData.getTypes(), true);
        }

        // Problems selection
        mEditorTagsFragmentProblem =
            (EditorTagsFragment) fm.findFragmentById(R.id.structures_editor_tags_problem);
        // Built the same way as the target editor, but it reads the "subtypes" list and its own
        // default options.
        if( mEditorTagsFragmentProblem != null )
        {
            mEditorTagsFragmentProblem.setListener(this);
            mEditorTagsFragmentProblem.setTitle(getString(R.string.structure_tags_problem_title));
            mEditorTagsFragmentProblem.setSubtitle(getString(R.string.structure_tags_problem_subtitle));
            if( Global.getInstance().getEvent() != null )
            {
                // Initialize the available structure tags using the "buildings" entry fetched with
                // the event.
                // tags.buildings.types[index] - array
                // tags.buildings.subtypes[index] - array
                Map<String,List<String>> tags =
                    (Map<String,List<String>>)(Global.getInstance().getEvent().getTags().get("buildings"));

                // The buildings.subtypes set available tags
                List<String> problems = null;
                if( tags != null )
                {
                    problems = tags.get("subtypes");
                }
                if( problems == null )
                {
                    problems = new ArrayList<>();
                }

                mEditorTagsFragmentProblem.setTags(problems);
            }
            else
            {
                // Or use some defaults.
                mEditorTagsFragmentProblem.setTags(Arrays.asList(
                    getString(R.string.structure_tag_option_broken),
                    getString(R.string.structure_tag_option_fallen),
                    getString(R.string.structure_tag_option_hole),
                    getString(R.string.structure_tag_option_unlocked)
                ));
            }

            // Set selected tags
            mEditorTagsFragmentProblem.setSelectedTags(mStructuresData.getSubtypes(), true);
        }

        // Populate the fragment with data
        EditorDescriptionFragment editorDescriptionFragment =
            (EditorDescriptionFragment) fm.findFragmentById(R.id.structures_editor_description);
        if( editorDescriptionFragment != null )
        {
            editorDescriptionFragment.setDescription(mStructuresData.getDescription());
            editorDescriptionFragment.setListener(this);
        }

        // Populate fragment with data
        EditorAttachmentsFragment editorAttachmentFragment =
            (EditorAttachmentsFragment) fm.findFragmentById(R.id.structures_editor_attachments);
        if( editorAttachmentFragment != null )
        {
            editorAttachmentFragment.setListener(this);
        }

        // When creating a new structure without a location, use the last known location.
        if( !Global.getInstance().isEditing() && (mStructuresData.getLocation() == null) )
        {
            // The last known location arrives asynchronously. The listener is bound to the host
            // Activity, so mContext must be an Activity here. When the result arrives, it replaces
            // whatever location the structure holds at that moment and does not set
            // mDataHasChanged.
            Global.getInstance().getLocationClient().getLastLocation()
                .addOnSuccessListener((Activity) mContext, lastLocation ->
                {
                    // Got last known location. In some rare situations this can be null.
                    Logger.logF();

                    if( lastLocation != null )
                    {
                        // Set the location for the new structure
                        Location newLocation = new Location(
                            lastLocation.getLatitude(),
                            lastLocation.getLongitude(),
                            lastLocation.getAccuracy(),
                            lastLocation.getProvider()
                        );
                        // This path stores accuracy and provider. Locations set from the editor
                        // store only latitude and longitude.
                        mStructuresData.setLocation(newLocation);

                        // Show information to the user
                        EditorLocationFragment locationEditor =
                            (EditorLocationFragment) fm.findFragmentById(R.id.structures_editor_location);
                        if( locationEditor != null )
                        {
                            // The platform Location is passed to the editor unchanged.
                            locationEditor.setLocation(lastLocation);
                        }
                    }
                });
        }

        return mRootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so losing the current event while in the background sends the app
        // through a restart.
        Logger.logF();

        // Restart the app if there is no event.
        Global.getInstance().restartAppIfNoEvent(mContext);
    }

    @Override
    public void onPause()
    {
        Logger.logF();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        Logger.logF();
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        Logger.logF();
        mListener = null;
        super.onDetach();
    }

    @Override
    public void setDateTimeFromEditor(Date dateTime)
    {
        Logger.logF();
        if( mListener != null ) mListener.onVibraFeedbackRequested();
        // The base class flag records that the user changed something. Every editor callback sets
        // it.
        mDataHasChanged = true;

        String dateTimeStr = Global.getInstance().formatToIso8601(dateTime);
        mStructuresData.setTime(dateTimeStr);
    }

    @Override
    public void setLocationFromEditor(android.location.Location location)
    {
        Logger.logF();
        if( mListener != null ) mListener.onVibraFeedbackRequested();
        mDataHasChanged = true;

        // Only latitude and longitude are kept. Accuracy and provider from an earlier fix are
        // dropped.
        Location newLocation = new Location();
        newLocation.setLatitude(location.getLatitude());
        newLocation.setLongitude(location.getLongitude());
        mStructuresData.setLocation(newLocation);
    }

    @Override
    public void requestFineLocationPermission()
    {
        Logger.logF();
        // Relay this event to the parent activity.
        if( mListener != null ) mListener.requestFineLocationPermission();
    }

    @Override
    public void setTagsFromEditor(EditorTagsFragment from, int index, List<String> tags)
    {
        // The editor fragment tells if the tags are for the target or for the problem.
        Logger.logF();
        if( mListener != null ) mListener.onVibraFeedbackRequested();
        mDataHasChanged = true;

        // Identity comparison against the editors found in onCreateView. A callback before those
        // fields are set, or from another editor, falls to the error log. index is not
        // examined.
        if( from == mEditorTagsFragmentTarget )
        {
            // The list from the editor is stored by reference in both the field and the structure.
            mTargetTags = tags;
            mStructuresData.setTypes(mTargetTags);
        }
        else if( from == mEditorTagsFragmentProblem )
        {
            mProblemTags = tags;
            mStructuresData.setSubtypes(mProblemTags);
        }
        else
        {
            Logger.logE(TAG, "Unhandled editor type: " + from.getClass().getSimpleName());
        }
    }

    @Override
    public void setDescriptionFromEditor(String description)
    {
        Logger.logF();
        if( mListener != null ) mListener.onVibraFeedbackRequested();
        mDataHasChanged = true;

        mStructuresData.setDescription(description);
    }

    @Override
    public void onCardExpanded(Fragment fragment)
    {
        Logger.logF();

        // Scroll the expanded card into view.
        if( mScrollView == null )
        {
            Logger.logE(TAG, "ScrollView is NULL!");
        }
        else if( fragment.getView() != null )
        {
            // fragment.getView() is null when the card has no view, so the view is checked before
            // scrolling.
            scrollToView(mScrollView, fragment.getView());
        }
        else
        {
            Logger.logE(TAG, "View is NULL!");
        }
    }

    @Override
    public void onVibraFeedbackRequested()
    {
        Logger.logF();

        if( mListener != null )
        {
            mListener.onVibraFeedbackRequested();
        }
    }

    @Override
    public void onEditorEditCompleted()
    {
        Logger.logF();

        // With no listener attached, nothing happens: no validation, no message, no dialog.
        if( mListener != null )
        {
            if( mListener != null ) mListener.onVibraFeedbackRequested();

            // Sanity check before submitting.
            if( (mStructuresData.getTypes() == null) || (mStructuresData.getTypes().size() == 0) )
            {
                // There are no targets selected.
                String message = getString(R.string.editor_target_not_given);
                // Types are checked before subtypes and the method returns after the first
                // failure, so at most one message shows at a time.
                Snackbar.make(mRootView, message, Snackbar.LENGTH_LONG).show();
                return;
            }
            else if( (mStructuresData.getSubtypes() == null) || (mStructuresData.getSubtypes().size() == 0) )
            {
                // There is no problem selected.
                String message = getString(R.string.editor_problem_not_given);
                Snackbar.make(mRootView, message, Snackbar.LENGTH_LONG).show();
                return;
            }

            // Ask the user to confirm before adding the structure.
            AlertDialog.Builder confirmDialog = new MaterialAlertDialogBuilder(mContext);
            {
                // Set dialog title and properties.
                confirmDialog.setTitle(getString((Global.getInstance().isEditing() ? R.string.editor_confirm_update_title : R.string.editor_confirm_create_title)));
                // Cancelling the dialog works like "No": the editor stays open and nothing is
                // submitted.
                confirmDialog.setCancelable(true);

                // "Yes" - add the structure
                confirmDialog.setPositiveButton(getString(R.string.editor_confirm_create_yes), (dialog, id) ->
                {
                    Logger.logF();
                    if( mListener != null )
                    {
                        // The structure object from Global is passed itself, not a copy.
                        mListener.onAddNewStructure(mStructuresData);
                    }
                });

                // "No" - stay in the editor
                confirmDialog.setNegativeButton(getString(R.string.editor_confirm_create_no), (dialog, id) ->
                {
                    Logger.logF();
                    // Just close the dialog, return to the editor screen.
                    dialog.dismiss();
                });

                // Create the dialog and show it.
                AlertDialog dialog = confirmDialog.create();
                if( dialog != null )
                {
                    dialog.show();
                }
            }
        }
    }
}
