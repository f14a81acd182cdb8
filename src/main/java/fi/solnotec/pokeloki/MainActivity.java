/*
 * Runs the app's whole user flow from one activity. It swaps named groups of fragments in and out
 * and answers every callback raised by the fragments and by the Comms network layer, keeping
 * session state in the Global singleton. Start-up runs three steps side by side: the splash, an
 * optional auto-login and a connection test. It moves on to event selection only once all three
 * completion flags are true. Form and counter submissions go to Comms while Global reports online;
 * otherwise, or after Comms reports a connection failure, they are queued in Global's unsent
 * entries under their event id and written out at once. UI work inside Comms callbacks is posted
 * through runOnUiThread, so those callbacks can be invoked from other threads.
 */
package fi.solnotec.pokeloki;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import fi.solnotec.app.ui.SupportFragmentActivityBase;
import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.fragments.AllLogEntriesFragment;
import fi.solnotec.pokeloki.fragments.AssistanceFragment;
import fi.solnotec.pokeloki.fragments.CallToShiftFragment;
import fi.solnotec.pokeloki.fragments.CloseCallFragment;
import fi.solnotec.pokeloki.fragments.CountersFragment;
import fi.solnotec.pokeloki.fragments.EditorBottomNavigation;
import fi.solnotec.pokeloki.fragments.EditorFragmentBase;
import fi.solnotec.pokeloki.fragments.EventMenuFragment;
import fi.solnotec.pokeloki.fragments.EventSelectionFragment;
import fi.solnotec.pokeloki.fragments.IncidentFragment;
import fi.solnotec.pokeloki.fragments.InfoMessagesFragment;
import fi.solnotec.pokeloki.fragments.InspectionsFragment;
import fi.solnotec.pokeloki.fragments.LoginFragment;
import fi.solnotec.pokeloki.fragments.OnShiftFragment;
import fi.solnotec.pokeloki.fragments.OwnLogEntriesFragment;
import fi.solnotec.pokeloki.fragments.SplashFragment;
import fi.solnotec.pokeloki.fragments.StructuresFragment;
import fi.solnotec.pokeloki.fragments.TitleBarFragment;
import fi.solnotec.pokeloki.model.Assistance;
import fi.solnotec.pokeloki.model.CloseCall;
import fi.solnotec.pokeloki.model.Counter;
import fi.solnotec.pokeloki.model.Event;
import fi.solnotec.pokeloki.model.EventLogEntry;
import fi.solnotec.pokeloki.model.Incident;
import fi.solnotec.pokeloki.model.Inspection;
import fi.solnotec.pokeloki.model.Structure;
import fi.solnotec.pokeloki.model.UnsentCounterStatus;
import fi.solnotec.pokeloki.model.UnsentEntries;
import fi.solnotec.pokeloki.model.UnsentEntry;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Implements every fragment listener plus Comms.CommsListener, so fragments and the network layer
 * call straight back into this activity. During onCreate it hands itself to Global as the main
 * activity and to Comms as its context.
 */
public class MainActivity extends SupportFragmentActivityBase implements SplashFragment.SplashFragmentListener, TitleBarFragment.TitleBarFragmentListener,
        LoginFragment.LoginFragmentListener, EventSelectionFragment.EventSelectionFragmentListener, EventMenuFragment.EventMenuFragmentListener,
        AssistanceFragment.AssistanceFragmentListener, IncidentFragment.IncidentFragmentListener, StructuresFragment.StructuresFragmentListener,
        CloseCallFragment.CloseCallFragmentListener, CountersFragment.CountersFragmentListener, CountersFragment.CounterDialogFragment.CounterDialogFragmentListener,
        InspectionsFragment.InspectionsFragmentListener, OwnLogEntriesFragment.OwnLogEntriesFragmentListener, AllLogEntriesFragment.AllLogEntriesFragmentListener,
        OnShiftFragment.OnShiftFragmentListener, CallToShiftFragment.CallToShiftFragmentListener, EditorBottomNavigation.EditorBottomNavigationListener,
        InfoMessagesFragment.InfoMessagesFragmentListener, Comms.CommsListener {
    /**
     * Log tag passed to every Logger call in this class.
     */
    protected static final String TAG = "MainActivity";

    /**
     * First start-up gate. Set by onSplashCompleted or by the 5000 ms fallback in
     * checkSplashLoginCompleted, and cleared again whenever the SPLASH set is shown.
     */
    private boolean mIsSplashCompleted = false;
    /**
     * Second start-up gate. Cleared when doLogin starts an attempt and set on the UI thread in
     * onLoginComplete.
     */
    private boolean mIsLoginCompleted = false;
    /**
     * Third start-up gate. Cleared in onLoginComplete just before the connection test starts, and
     * set in onInitializationConnectionTestSuccess.
     */
    private boolean mIsConnectionTestCompleted = false;

    /**
     * Fragment set to open once the fine location permission dialog returns, whether the answer
     * was yes or no. Null means the result is only logged and reported, with no screen change.
     */
    private SupportFragmentActivityBase.FragmentSet mPermissionTargetFragmentSet;

    /**
     * Activity-private preferences from getPreferences. They hold the dark mode flag and the saved
     * username and password used for auto-login.
     */
    private SharedPreferences mSharedPreferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets that library intercept view inflation for
        // this activity. It has to happen here, before any layout is inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        Logger.logF();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The steps below run in a fixed order: theme, layout, fragment registration, singletons,
        // splash, auto-login, drawer. showFragmentSet and the drawer lookups need the layout and
        // registrations made before them.
        super.onCreate(savedInstanceState);
        Logger.logF();

        Logger.logD(TAG, "This device is using dimens file " + getResources().getDimension(R.dimen.dimens_file));

        // Restore dark mode setting
        mSharedPreferences = getPreferences(MODE_PRIVATE);
        // A missing key reads as false, so the light theme is the default. The value is applied
        // through UiModeManager; if the service is unavailable, the system mode is left unchanged.
        boolean isDarkModeEnabled = mSharedPreferences.getBoolean(getString(R.string.shared_preferences_key_dark_mode), false);
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        if(uiModeManager != null) {
            uiModeManager.setNightMode(isDarkModeEnabled ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
        }

        // Inflated before any findViewById or showFragmentSet call below, since those need the
        // container and drawer views to exist.
        setContentView(R.layout.activity_main);

        // Flag inherited from the base class. Its effect is only reached through
        // super.onBackPressed, which onBackPressed calls on the login and event selection screens.
        mDoubleBackToExitEnabled = true;

        // Containers are registered before the sets that refer to them, and both before the first
        // showFragmentSet. Each array follows its enum's declaration order.
        initFragmentContainer(FragmentContainers.getAsArray());
        initFragmentSet(FragmentSets.getAsArray());

        // Some global stuff
        Global.getInstance().setMainActivity(this);

        // Setup the other singletons
        Comms.getInstance().setContext(this);

        // Create location client
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);
        // One fused location client is created per onCreate and kept in Global; this class never
        // reads it back.
        Global.getInstance().setLocationClient(locationClient);

        // Show initial fragments
        showFragmentSet(FragmentSets.SPLASH.set);

        // Do auto login if possible
        String savedUsername = mSharedPreferences.getString(getString(R.string.shared_preferences_key_username), null);
        // Auto-login needs both values saved and non-empty. The splash is already on screen, and
        // checkSplashLoginCompleted waits for the login outcome before leaving it.
        String savedPassword = mSharedPreferences.getString(getString(R.string.shared_preferences_key_password), null);
        if (savedUsername != null && !savedUsername.isEmpty() && savedPassword != null && !savedPassword.isEmpty()) {
            doLogin(savedUsername, savedPassword);
        }

        // Initialize the navigation drawer
        initNavigationDrawer();

        // Hardware volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If Global.getSingleton returns null at resume time, the full onCreate setup is run again
        // with an empty Bundle: fragments, singletons, splash, auto-login and drawer.
        if(Global.getSingleton() == null) {
            onCreate(new Bundle());
        }

        // Reset on every resume, after the singleton check above has had a chance to rerun
        // onCreate.
        Global.getInstance().setHaveBeenOnlineBefore(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.logF();

        // Only the fine location request code is handled; any other code just reaches the
        // superclass.
        if (requestCode == MyApplication.REQUEST_PERMISSION_ACCESS_FINE_LOCATION) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant only logs; the pending target set below is opened in both branches.
                Logger.logI(TAG, "Fine location permission was granted by user");
            } else {
                Logger.logI(TAG, "Fine location permission was denied by user");

                // On denial a long snackbar on the root view explains why location is missing. It
                // is posted to the UI thread.
                final View view = findViewById(R.id.app_root_view);
                runOnUiThread(() -> {
                    Snackbar.make(view, R.string.permission_error_access_fine_location, Snackbar.LENGTH_LONG).show();
                });
            }

            // The stored target opens after either answer, so an editor opens even without
            // location. requestFineLocationPermission stores null, so its dialog opens nothing.
            if(mPermissionTargetFragmentSet != null) {
                showFragmentSet(mPermissionTargetFragmentSet);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Logger.logF();

        // Get navigation drawer
        DrawerLayout drawer = findViewById(R.id.app_root_view);

        // An open drawer takes the back press first and closes; nothing else happens for that
        // press.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else {
            // The current set comes from the base class. fromValue matches by object identity, so
            // it must be one of the FragmentSets constants' set objects.
            if(mCurrentFragmentSet != null) {
                FragmentSets fragmentSet = FragmentSets.fromValue(mCurrentFragmentSet);

                switch (fragmentSet) {
                    // Back does nothing while the splash is shown.
                    case SPLASH:
                        break;
                    // Only these two screens pass the press to the base class; every other screen
                    // navigates inside the app with a vibration.
                    case LOGIN:
                    case EVENT_SELECTION:
                        super.onBackPressed();
                        vibrate();
                        break;
                    // From the event menu, back returns to event selection with the reverse slide
                    // animation.
                    case EVENT_MENU:
                        vibrate();
                        showFragmentSet(FragmentSets.EVENT_SELECTION.set, R.anim.enter_left, R.anim.exit_right);
                        break;
                    // Editors leave through returnToShiftMenuFromEditor, which lets the open
                    // editor delay or refuse the move.
                    case ASSISTANCE:
                    case STRUCTURES:
                    case INCIDENT:
                    case CLOSE_CALL:
                        vibrate();
                        returnToShiftMenuFromEditor();
                        break;
                    // List and person screens all go straight back to the event menu.
                    case COUNTERS:
                    case INSPECTIONS:
                    case OWN_LOG_ENTRIES:
                    case ALL_LOG_ENTRIES:
                    case ON_SHIFT:
                    case CALL_TO_SHIFT:
                        vibrate();
                        showFragmentSet(FragmentSets.EVENT_MENU.set, R.anim.enter_left, R.anim.exit_right);
                        break;
                    case INFO_MESSAGES:
                        // Info messages can be opened before any shift is chosen. Whether Global
                        // holds an event id therefore picks event selection or the event menu as
                        // the way back.
                        vibrate();

                        // If user is logged in, back to event menu otherwise to event selection
                        if(Global.getInstance().getEventId() == null) {
                            showFragmentSet(FragmentSets.EVENT_SELECTION.set, R.anim.enter_left, R.anim.exit_right);
                        } else {
                            showFragmentSet(FragmentSets.EVENT_MENU.set, R.anim.enter_left, R.anim.exit_right);
                        }
                        break;
                    default:
                        Logger.logW(TAG, "onBackPressed(): unhandled fragment set type: " + FragmentSets.fromValue(mCurrentFragmentSet));
                        break;
                }
            } else {
                // With no current set, the press falls back to the base class handling.
                Logger.logW(TAG, "Current fragment set == NULL!");
                super.onBackPressed();
            }
        }
    }

    /**
     * Finds the editor fragment matching the current set and calls its onLeave. Only the
     * onReadyToLeave callback switches to the event menu, so an editor that reports a user cancel
     * keeps the user where they are.
     */
    private void returnToShiftMenuFromEditor() {
        Logger.logF();

        if(mCurrentFragmentSet != null) {
            FragmentSets fragmentSet = FragmentSets.fromValue(mCurrentFragmentSet);

            // Stays null if the fragment is not found under its tag; in that case nothing happens
            // at all.
            EditorFragmentBase fragment = null;
            switch (fragmentSet) {
                case ASSISTANCE:
                    fragment = (EditorFragmentBase) getFragmentByTag(AssistanceFragment.TAG_FRAGMENT);
                    break;
                case STRUCTURES:
                    fragment = (EditorFragmentBase) getFragmentByTag(StructuresFragment.TAG_FRAGMENT);
                    break;
                case INCIDENT:
                    fragment = (EditorFragmentBase) getFragmentByTag(IncidentFragment.TAG_FRAGMENT);
                    break;
                case CLOSE_CALL:
                    fragment = (EditorFragmentBase) getFragmentByTag(CloseCallFragment.TAG_FRAGMENT);
                    break;
                // Any set other than the four editors logs a warning and returns without
                // navigating.
                default:
                    Logger.logW(TAG, "Unhandled return from an editor!");
                    return;
            }

            if(fragment != null) {
                // The editor decides when to answer, so navigation may happen after this method
                // has already returned.
                fragment.onLeave(new EditorFragmentBase.LeaveEditorListener() {
                    @Override
                    public void onReadyToLeave() {
                        Logger.logF();
                        showFragmentSet(FragmentSets.EVENT_MENU.set, R.anim.enter_left, R.anim.exit_right);
                    }

                    // A cancel only logs, leaving the editor and its data on screen.
                    @Override
                    public void onLeaveCancelledByUser() {
                        Logger.logF();
                    }
                });
            }
        }
    }

    @Override
    protected void preShowFragmentSet(FragmentSet set) {
        // Base-class hook, run here for the SPLASH and EVENT_MENU sets only.
        Logger.logF();

        // fromValue returns null for a set not declared in FragmentSets; the hook then does
        // nothing.
        FragmentSets fragmentSet = FragmentSets.fromValue(set);
        if(fragmentSet != null) {
            switch (fragmentSet) {
                // Showing the splash again clears the first gate, so checkSplashLoginCompleted
                // waits for the splash anew.
                case SPLASH:
                    mIsSplashCompleted = false;
                    Logger.logD(TAG, "Splash completed: " + mIsSplashCompleted);
                    break;
                // Entering the event menu stops the counter polling started by
                // onEventMenuCountersButtonClicked and asks Comms for fresh event data.
                case EVENT_MENU:
                    Comms.getInstance().stopPollingCounters();
                    Comms.getInstance().getEvent();
                    break;
            }
        }
    }

    @Override
    protected void postShowFragmentSet(FragmentSet set) {
        Logger.logF();

        // Base-class hook that sets the drawer's shift items for the set just requested.
        FragmentSets fragmentSet = FragmentSets.fromValue(set);
        if(fragmentSet != null) {
            switch (fragmentSet) {
                // Pre-shift screens hide the shift group in the drawer.
                case SPLASH:
                case LOGIN:
                case EVENT_SELECTION:
                    setShiftItemVisibilityInMenu(false);
                    break;

                // Clears the four editor objects in Global, so a later create starts from an empty
                // form. There is no break, so execution falls into default and shows the shift
                // group too.
                case EVENT_MENU:
                    Global.getInstance().setAssistance(null);
                    Global.getInstance().setIncident(null);
                    Global.getInstance().setStructure(null);
                    Global.getInstance().setCloseCall(null);

                // Every other known set, including the event menu, shows the shift group and
                // re-applies the admin item filter.
                default:
                    setShiftItemVisibilityInMenu(true);
                    break;
            }
        }
    }

    /**
     * Sets the drawer scrim and wires one listener that handles every drawer item.
     */
    private void initNavigationDrawer() {
        Logger.logF();

        // The root view is the DrawerLayout; the same id is used for snackbars throughout this
        // class.
        final DrawerLayout drawerLayout = findViewById(R.id.app_root_view);
        if(drawerLayout != null) {
            drawerLayout.setScrimColor(getResources().getColor(R.color.navigation_drawer_fade));
        }

        // Check if there is a navigation drawer
        NavigationView navigationView = findViewById(R.id.navigation_drawer);
        if(navigationView != null) {
            // Each tap vibrates, runs the matching action and then closes the drawer, whichever
            // item was chosen.
            navigationView.setNavigationItemSelectedListener(item -> {
                    Logger.logD(TAG, "onNavigationItemSelected: " + item.getItemId());

                    // Vibrate for a moment
                    vibrate();

                    // Drawer navigation always uses the forward slide animation, except the return
                    // to the shift menu, which slides back.
                    if(item.getItemId() == R.id.navigation_drawer_shift_menu) {
                        showFragmentSet(FragmentSets.EVENT_MENU.set, R.anim.enter_left, R.anim.exit_right);
                    } else if(item.getItemId() == R.id.navigation_drawer_event_log) {
                        showFragmentSet(FragmentSets.OWN_LOG_ENTRIES.set, R.anim.enter_right, R.anim.exit_left);
                    } else if(item.getItemId() == R.id.navigation_drawer_all_log_entries) {
                        showFragmentSet(FragmentSets.ALL_LOG_ENTRIES.set, R.anim.enter_right, R.anim.exit_left);
                    } else if(item.getItemId() == R.id.navigation_drawer_map) {
                        // The map item only shows a toast.
                        Toast.makeText(this, getString(R.string.not_implemented_hint), Toast.LENGTH_LONG).show();
                    } else if(item.getItemId() == R.id.navigation_drawer_on_shift) {
                        showFragmentSet(FragmentSets.ON_SHIFT.set, R.anim.enter_right, R.anim.exit_left);
                    } else if(item.getItemId() == R.id.navigation_drawer_call_to_shift) {
                        showFragmentSet(FragmentSets.CALL_TO_SHIFT.set, R.anim.enter_right, R.anim.exit_left);
                    } else if(item.getItemId() == R.id.navigation_drawer_end_shift) {
                        // Ending a shift needs the loaded event from Global; without one, only a
                        // failure snackbar appears.
                        final Event event = Global.getInstance().getEvent();
                        if(event != null) {
                            queryEndShift(event);
                        } else {
                            Snackbar.make(findViewById(R.id.app_root_view),
                                    R.string.shift_end_failed_message, Snackbar.LENGTH_LONG).show();
                        }
                    } else if(item.getItemId() == R.id.navigation_drawer_theme) {
                        queryThemeChange();
                    } else if(item.getItemId() == R.id.navigation_drawer_logout) {
                        queryLogout();
                    }

                    if(drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }

                    // Returning false tells NavigationView not to mark the tapped item as
                    // selected.
                    return false;
                });
        }
    }

    /**
     * Shows or hides the drawer's shift group. When showing it, the admin-only items are then set
     * again from the current event by updateAdminItemsToMenu.
     */
    private void setShiftItemVisibilityInMenu(boolean shiftItemsVisibility) {
        Logger.logF();

        NavigationView navigationView = findViewById(R.id.navigation_drawer);
        if(navigationView != null) {
            // With no navigation view found, nothing changes and an error is logged.
            navigationView.getMenu().setGroupVisible(R.id.navigation_drawer_shift, shiftItemsVisibility);

            if(shiftItemsVisibility) {
                updateAdminItemsToMenu();
            }
        } else {
            Logger.logE(TAG, "Cannot change shift item visibility in menu:  navigation view is NULL!");
        }
    }

    /**
     * Splash done. If credentials are saved, the start-up gates decide when to leave the splash;
     * otherwise the login page opens at once.
     */
    @Override
    public void onSplashCompleted() {
        Logger.logF();
        mIsSplashCompleted = true;
        Logger.logD(TAG, "Splash completed: " + mIsSplashCompleted);

        // Check if user has already logged in. On that case, do the login "silently", otherwise proceed to login view
        String savedUsername = mSharedPreferences.getString(getString(R.string.shared_preferences_key_username), null);
        String savedPassword = mSharedPreferences.getString(getString(R.string.shared_preferences_key_password), null);
        // Either a saved username or a saved password is enough to take the gated path here.
        // onCreate only starts a login when both are present.
        if((savedUsername != null && !savedUsername.isEmpty()) || (savedPassword != null && !savedPassword.isEmpty())) {
            checkSplashLoginCompleted();
        } else {
            // Showing the login page also locks the drawer closed.
            showLoginPage();
        }
    }

    /**
     * Opens the drawer from the start edge; a missing DrawerLayout is only logged.
     */
    @Override
    public void onTitleBarMenuButtonClicked() {
        Logger.logF();
        final DrawerLayout drawerLayout = findViewById(R.id.app_root_view);
        if(drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        } else {
            Logger.logE(TAG, "Cannot open the menu, DrawerLayout is NULL!");
        }
    }

    /**
     * The title bar warning button re-shows the offline warning snackbar.
     */
    @Override
    public void onTitleBarWarningButtonClicked() {
        Logger.logF();
        showOfflineWarning();
    }

    /**
     * Opened with the set's own animations rather than an explicit slide.
     */
    @Override
    public void onTitleBarInfoMessagesButtonClicked() {
        showFragmentSet(FragmentSets.INFO_MESSAGES.set);
    }

    /**
     * Copies Global's username into the drawer header. After logout that value is null and the
     * label shows empty.
     */
    private void updateLoggedInUsernameToMenu() {
        Logger.logF();

        TextView usernameText = findViewById(R.id.navi_header_username);
        if(usernameText != null) {
            usernameText.setText(Global.getInstance().getUsername());
        }
    }

    /**
     * The all-log-entries, map and call-to-shift items are visible only when Global's current
     * event reports isAdmin. With no event loaded, isUserAdmin is false and they are hidden.
     */
    private void updateAdminItemsToMenu() {
        Logger.logF();

        NavigationView navigationView = findViewById(R.id.navigation_drawer);
        if(navigationView != null) {
            Menu navMenu = navigationView.getMenu();

            // Check is user is admin for this event
            boolean isUserAdmin = Global.getInstance().getEvent() == null ? false : Global.getInstance().getEvent().isAdmin();

            // Set visibility on admin menu items
            navMenu.findItem(R.id.navigation_drawer_all_log_entries).setVisible(isUserAdmin);
            navMenu.findItem(R.id.navigation_drawer_map).setVisible(isUserAdmin);
            navMenu.findItem(R.id.navigation_drawer_call_to_shift).setVisible(isUserAdmin);
        }
    }

    /**
     * Asks for confirmation first; only the positive button reaches doThemeChange, while the
     * negative button or a cancel just dismisses.
     */
    private void queryThemeChange() {
        Logger.logF();

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(getString(R.string.theme_confirmation_title))
                .setMessage(getString(R.string.theme_confirmation_description))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.theme_confirmation_accept), (dialogInterface, which) -> {
                    Logger.logF();
                    doThemeChange();
                })
                .setNegativeButton(getString(R.string.theme_confirmation_decline), (dialogInterface, which) -> {
                    Logger.logF();
                    dialogInterface.dismiss();
                }).show();
    }

    /**
     * Flips a stored theme flag and restarts the app from its launch intent so the new value takes
     * effect from onCreate.
     */
    private void doThemeChange() {
        Logger.logF();

        // Toggle between light/dark theme
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously, so the flipped value is stored before the activity is
        // relaunched below.
        boolean darkMode = preferences.getBoolean("nightMode", false);
        editor.putBoolean("nightMode", !darkMode);
        editor.commit();

        // Relaunches through the package's launch intent with CLEAR_TOP and CLEAR_TASK, replacing
        // the current activity stack. A null intent skips the restart, leaving the value saved but
        // unapplied until the next launch.
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        if(intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Confirms ending the shift of the given event. It is built inside runOnUiThread, so it can be
     * called from any thread.
     */
    private void queryEndShift(final Event event) {
        Logger.logF();

        runOnUiThread(() -> {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
            dialog.setTitle(getString(R.string.shift_end_confirmation_title))
                    .setMessage(getString(R.string.shift_end_confirmation_msg))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.shift_end_confirmation_yes), (dialogInterface, which) -> {
                        Logger.logF();
                        // endShift takes no argument, so the chosen event's id is stored in Global
                        // before the call.
                        Global.getInstance().setEventId(event.getId());
                        Comms.getInstance().endShift();
                    })
                    .setNegativeButton(getString(R.string.shift_end_confirmation_no), (dialogInterface, which) -> {
                        Logger.logF();
                        dialogInterface.dismiss();
                    }).show();
        });
    }

    /**
     * Confirmation dialog for logout; only the positive button reaches doLogout.
     */
    private void queryLogout() {
        Logger.logF();

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(getString(R.string.logout_confirmation_title))
                .setMessage(getString(R.string.logout_confirmation_description))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.logout_confirmation_accept), (dialogInterface, which) -> {
                    Logger.logF();
                    doLogout();
                })
                .setNegativeButton(getString(R.string.logout_confirmation_decline), (dialogInterface, which) -> {
                    Logger.logF();
                    dialogInterface.dismiss();
                }).show();
    }

    /**
     * Clears the session from Global and from preferences, refreshes the drawer and returns to the
     * login page with the drawer locked.
     */
    private void doLogout() {
        Logger.logF();

        // Clear stuff
        Global.getInstance().setUsername(null);
        Global.getInstance().setPassword(null);
        Global.getInstance().setIdToken(null);
        Global.getInstance().setSub(null);
        Global.getInstance().setEventId(null);

        // Clear stored login info
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Removing the saved credentials stops auto-login at the next start. apply writes in the
        // background.
        editor.remove(getString(R.string.shared_preferences_key_username));
        editor.remove(getString(R.string.shared_preferences_key_password));
        editor.apply();

        // Refreshed after clearing, so the header shows no name and the admin items follow
        // whatever event Global still holds.
        updateLoggedInUsernameToMenu();
        updateAdminItemsToMenu();

        // Show login page
        showLoginPage();
    }

    /**
     * Shows the login set, re-enables its button when the fragment already exists by tag, and
     * locks the drawer.
     */
    private void showLoginPage() {
        Logger.logF();
        showFragmentSet(FragmentSets.LOGIN.set);

        // Null when the fragment cannot be found under its tag; the button is then left as the
        // fragment set it.
        LoginFragment loginFragment = (LoginFragment) getFragmentByTag(LoginFragment.TAG_FRAGMENT);
        if(loginFragment != null) {
            loginFragment.enableLoginButton();
        }

        // Disable menu while not logged in
        final DrawerLayout drawerLayout = findViewById(R.id.app_root_view);
        if(drawerLayout != null) {
            // Locked closed until checkSplashLoginCompleted unlocks it after a full start-up.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Called whenever one start-up step reports in. It checks the gates in a fixed order (splash,
     * login, connection test) and leaves the splash only when all three are true.
     */
    private void checkSplashLoginCompleted() {
        Logger.logF();

        // While the splash is pending, a 5000 ms fallback is scheduled; each call made in this
        // state schedules one more.
        if(!mIsSplashCompleted) {
            Logger.logD(TAG, "Waiting for splash to complete...");

            // Proceed anyway if the splash does not complete in time
            new Handler().postDelayed(() -> {
                // The timer checks again, so it does nothing if onSplashCompleted already ran.
                // Example: login and test finish 1 s in, the splash never reports, and at 6 s the
                // gate is forced open and the rerun opens event selection.
                if(!mIsSplashCompleted) {
                    Logger.logW(TAG, "Splash not completed within expected time!");
                    mIsSplashCompleted = true;
                    checkSplashLoginCompleted();
                }
            }, 5000L);
        } else if(!mIsLoginCompleted) {
            Logger.logD(TAG, "Waiting for login to complete...");
        } else if(!mIsConnectionTestCompleted) {
            Logger.logD(TAG, "Waiting for connection test to complete...");
        } else {
            Logger.logD(TAG, "Splash, login & connection test completed, proceeding");
            // All three gates are true: event selection is shown and the drawer, locked by
            // showLoginPage, is unlocked.
            showFragmentSet(FragmentSets.EVENT_SELECTION.set);

            // Enable menu after logging in
            final DrawerLayout drawerLayout = findViewById(R.id.app_root_view);
            if(drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    /**
     * The online flag is set on the calling thread, while the gate and the follow-up check run on
     * the UI thread, where the other gates are also changed.
     */
    @Override
    public void onInitializationConnectionTestSuccess() {
        Logger.logF();
        Global.getInstance().setOnline(true);

        runOnUiThread(() -> {
            mIsConnectionTestCompleted = true;
            Logger.logD(TAG, "Connection test completed: " + mIsConnectionTestCompleted);

            checkSplashLoginCompleted();
        });

        // Firebase token registration and the info message fetch only happen when Global is not in
        // production mode.
        if(!Global.getInstance().isProductionMode()) {
            // Register Firebase
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // A successful token task sends the token through Comms; a failed one only
                    // logs the exception's stack trace.
                    if (task.isSuccessful()) {
                        String registrationToken = task.getResult();
                        Comms.getInstance().sendFirebaseToken(registrationToken);
                    } else {
                        Logger.logD(TAG, "firebase registrationToken request failed: " + ExceptionUtils.getStackTrace(task.getException()));
                    }
                }
            });

            Comms.getInstance().getInfoMessages();
        }
    }

    /**
     * A failed start-up test sends the user to the login page with an error snackbar; the gate
     * stays false.
     */
    @Override
    public void onInitializationConnectionTestFailed() {
        Logger.logF();

        runOnUiThread(() -> {
            // Connection failed: show login fragment and inform error
            showLoginPage();
            Snackbar.make(findViewById(R.id.app_root_view), R.string.login_connection_test_error_message, Snackbar.LENGTH_LONG).show();
        });
    }

    /**
     * Routed through doLogin so the login gate is reset exactly as for auto-login.
     */
    @Override
    public void onLoginButtonClicked(String username, String password) {
        Logger.logF();

        doLogin(username, password);
    }

    /**
     * Clearing mIsLoginCompleted before Comms.login makes checkSplashLoginCompleted wait for this
     * attempt's outcome rather than an earlier one.
     */
    private void doLogin(String username, String password) {
        Logger.logF();

        // Login started: mark completion to false
        mIsLoginCompleted = false;
        Logger.logD(TAG, "Login completed: " + mIsLoginCompleted);

        Comms.getInstance().login(username, password);
    }

    /**
     * Opens the production or development password-reset link, chosen by Global's production mode,
     * through the base class showInBrowser.
     */
    @Override
    public void onLoginForgotPasswordClicked() {
        Logger.logF();

        if(Global.getInstance().isProductionMode()) {
            showInBrowser(getString(R.string.forgot_password_link_prod));
        } else {
            showInBrowser(getString(R.string.forgot_password_link_dev));
        }
    }

    /**
     * Saves the credentials held in Global, marks login done, clears the connection-test gate and
     * refreshes the drawer header and admin items, all on the UI thread.
     */
    @Override
    public void onLoginComplete() {
        Logger.logF();

        runOnUiThread(() -> {
            // Store user credentials to be used for auto login next time. However, passwords should be stored in a more secure way
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // Written back so that onCreate and onSplashCompleted find them at the next launch.
            editor.putString(getString(R.string.shared_preferences_key_username), Global.getInstance().getUsername());
            editor.putString(getString(R.string.shared_preferences_key_password), Global.getInstance().getPassword());
            editor.apply();

            // Login completed: mark completion
            mIsLoginCompleted = true;
            Logger.logD(TAG, "Login completed: " + mIsLoginCompleted);

            // Initiate connection test
            mIsConnectionTestCompleted = false;
            Logger.logD(TAG, "Connection test completed: " + mIsConnectionTestCompleted);

            updateLoggedInUsernameToMenu();
            updateAdminItemsToMenu();
        });

        // The connection test is started from the calling thread, not from the posted block above.
        Comms.getInstance().testConnection(true);
    }

    /**
     * Login rejected: the login page comes back with its button re-enabled and a snackbar, and the
     * drawer header is refreshed.
     */
    @Override
    public void onLoginFailed(String error) {
        Logger.logE(TAG, "onLoginFailed() " + error);

        runOnUiThread(() -> {
            // Login failed: show login page with warning (on UI thread)
            showLoginPage();
            Snackbar.make(findViewById(R.id.app_root_view), R.string.login_failed_error_message, Snackbar.LENGTH_LONG).show();

            updateLoggedInUsernameToMenu();
            updateAdminItemsToMenu();
        });
    }

    /**
     * Passes the method name, object and position straight back to Comms.retryAfterLogin after a
     * re-login succeeds.
     */
    @Override
    public void onLoginRetryComplete(final String method, final Object object, final int position) {
        Logger.logF();
        Comms.getInstance().retryAfterLogin(method, object, position);
    }

    /**
     * A failed re-login clears the in-memory session but leaves the saved credentials in
     * preferences, then shows the login page.
     */
    @Override
    public void onLoginRetryFailed(String error) {
        Logger.logE(TAG, "onLoginRetryFailed() " + error);

        // Clear stuff
        Global.getInstance().setUsername(null);
        // Cleared on the calling thread before the UI work is posted.
        Global.getInstance().setPassword(null);
        Global.getInstance().setIdToken(null);
        Global.getInstance().setSub(null);
        Global.getInstance().setEventId(null);

        runOnUiThread(() -> {
            // Login failed: show login page with warning
            showLoginPage();
            Snackbar.make(findViewById(R.id.app_root_view), R.string.login_retry_failed_error_message, Snackbar.LENGTH_LONG).show();
        });
    }

    /**
     * Stores the list in Global first, so the fragment reads the new list when it refreshes.
     */
    @Override
    public void onEventListRetrieved(final List<Event> events) {
        Logger.logF();
        Global.getInstance().setEvents(events);

        // An existing selection fragment refreshes in place; if none is found by tag, the
        // selection set is shown with the forward animation.
        runOnUiThread(() -> {
            EventSelectionFragment eventSelectionFragment = (EventSelectionFragment) getFragmentByTag(EventSelectionFragment.TAG_FRAGMENT);
            if (eventSelectionFragment != null) {
                eventSelectionFragment.updateEventsList();
            } else {
                showFragmentSet(FragmentSets.EVENT_SELECTION.set, R.anim.enter_right, R.anim.exit_left);
            }
        });
    }

    /**
     * A failed event list sends the user back to the login page with a snackbar.
     */
    @Override
    public void onEventListRetrievalFailed(String error) {
        Logger.logE(TAG, "eventListFailed(): " + error);

        runOnUiThread(() -> {
            // Event list retrieval failed: show login page with warning.
            showLoginPage();
            Snackbar.make(findViewById(R.id.app_root_view), R.string.login_event_list_retrieval_failed_message, Snackbar.LENGTH_LONG).show();
        });
    }

    /**
     * Refreshes each of the six event-driven fragments currently found by tag; fragments not found
     * are skipped.
     */
    @Override
    public void onEventUpdated() {
        Logger.logF();

        runOnUiThread(() -> {
            // Update event info
            EventMenuFragment eventMenuFragment = (EventMenuFragment) getFragmentByTag(EventMenuFragment.TAG_FRAGMENT);
            if (eventMenuFragment != null) {
                eventMenuFragment.updateEvent();
            }

            InspectionsFragment inspectionsFragment = (InspectionsFragment) getFragmentByTag(InspectionsFragment.TAG_FRAGMENT);
            if (inspectionsFragment != null) {
                inspectionsFragment.updateInspections();
            }

            // Update event log entries
            OwnLogEntriesFragment ownLogEntriesFragment = (OwnLogEntriesFragment) getFragmentByTag(OwnLogEntriesFragment.TAG_FRAGMENT);
            if (ownLogEntriesFragment != null) {
                ownLogEntriesFragment.updateEntries();
            }

            // Update event log entries
            AllLogEntriesFragment allLogEntriesFragment = (AllLogEntriesFragment) getFragmentByTag(AllLogEntriesFragment.TAG_FRAGMENT);
            if (allLogEntriesFragment != null) {
                allLogEntriesFragment.updateEntries();
            }

            // Update on shift persons
            OnShiftFragment onShiftFragment = (OnShiftFragment) getFragmentByTag(OnShiftFragment.TAG_FRAGMENT);
            if (onShiftFragment != null) {
                onShiftFragment.updatePersons();
            }

            // Update call to shift persons
            CallToShiftFragment callToShiftFragment = (CallToShiftFragment) getFragmentByTag(CallToShiftFragment.TAG_FRAGMENT);
            if (callToShiftFragment != null) {
                callToShiftFragment.updatePersons();
            }
        });
    }

    /**
     * Only marks Global offline; the screens keep their current data.
     */
    @Override
    public void onEventUpdateFailed(String error) {
        Logger.logE(TAG, "onEventUpdateFailed(): " + error);
        Global.getInstance().setOnline(false);
    }

    /**
     * Selects the new shift's event in Global, requests its event data and users, then opens the
     * event menu with a confirmation snackbar.
     */
    @Override
    public void onStartShift(final Event event) {
        Logger.logF();
        Global.getInstance().setEventId(event.getId());
        Comms.getInstance().getEvent();
        Comms.getInstance().getUsers();
        runOnUiThread(() -> {
            showFragmentSet(FragmentSets.EVENT_MENU.set, R.anim.enter_right, R.anim.exit_left);
            Snackbar.make(findViewById(R.id.app_root_view), R.string.shift_started_message, Snackbar.LENGTH_LONG).show();
        });
    }

    /**
     * Same steps as onStartShift, but the menu opens with the set's own animations and a different
     * message.
     */
    @Override
    public void onShiftAlreadyInProgress(final Event event) {
        Logger.logF();
        Global.getInstance().setEventId(event.getId());
        Comms.getInstance().getEvent();
        Comms.getInstance().getUsers();
        runOnUiThread(() -> {
            showFragmentSet(FragmentSets.EVENT_MENU.set);
            Snackbar.make(findViewById(R.id.app_root_view), R.string.shift_already_started_message, Snackbar.LENGTH_LONG).show();
        });
    }

    /**
     * Reloads the event list so the selection screen reflects the server state after the failure.
     */
    @Override
    public void onStartShiftFailed(final String error) {
        Logger.logE(TAG, "onStartShiftFailed(): " + error);
        Comms.getInstance().getEventList();
        runOnUiThread(() -> Snackbar.make(findViewById(R.id.app_root_view), R.string.shift_start_failed_message, Snackbar.LENGTH_LONG).show());
    }

    /**
     * Clears the selected event and reloads the list; the screen change is left to
     * onEventListRetrieved.
     */
    @Override
    public void onEndShift() {
        Logger.logF();
        Global.getInstance().setEventId(null);
        Comms.getInstance().getEventList();
        runOnUiThread(() -> Snackbar.make(findViewById(R.id.app_root_view), R.string.shift_ended_message, Snackbar.LENGTH_LONG).show());
    }

    /**
     * Handled like a successful end: the event id is cleared and the list reloaded, with only the
     * snackbar text differing.
     */
    @Override
    public void onEndShiftFailed(final String error) {
        Logger.logE(TAG, "endShiftFailed(): " + error);
        Global.getInstance().setEventId(null);
        Comms.getInstance().getEventList();
        runOnUiThread(() -> Snackbar.make(findViewById(R.id.app_root_view), R.string.shift_end_failed_message, Snackbar.LENGTH_LONG).show());
    }

    /**
     * All four editor buttons go through the permission helper with the caller's admin flag.
     */
    @Override
    public void onEventMenuAssistanceButtonClicked(boolean isUserAdmin) {
        Logger.logF();

        showFragmentSetWithFineLocationPermission(isUserAdmin, FragmentSets.ASSISTANCE.set);
    }

    @Override
    public void onEventMenuIncidentButtonClicked(boolean isUserAdmin) {
        Logger.logF();

        showFragmentSetWithFineLocationPermission(isUserAdmin, FragmentSets.INCIDENT.set);
    }

    @Override
    public void onEventMenuStructureButtonClicked(boolean isUserAdmin) {
        Logger.logF();

        showFragmentSetWithFineLocationPermission(isUserAdmin, FragmentSets.STRUCTURES.set);
    }

    @Override
    public void onEventMenuCloseCallButtonClicked(boolean isUserAdmin) {
        Logger.logF();

        showFragmentSetWithFineLocationPermission(isUserAdmin, FragmentSets.CLOSE_CALL.set);
    }

    /**
     * Opens an editor set, requesting fine location first when it is not yet granted. With the
     * permission present and isUserAdmin true, Global's incident and editing flag are cleared
     * before the editor opens.
     */
    private void showFragmentSetWithFineLocationPermission(boolean isUserAdmin, SupportFragmentActivityBase.FragmentSet fragmentSet) {
        Logger.logF();

        // If "fine location" permission is already granted, continue immediately
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // Create a new object if the previous was not cleared, otherwise user entry that fails will leave unrelated data on the form
            if(isUserAdmin) {
                Global.getInstance().setIncident(null);
                Global.getInstance().setEditing(false);
            }

            // Callers from the log list pass false, so the object they just put in Global and the
            // editing flag stay in place for the editor.
            showFragmentSet(fragmentSet, R.anim.enter_right, R.anim.exit_left);
        } else {
            // Else we need to request the permissions first. Result will be received on onRequestPermissionsResult()
            mPermissionTargetFragmentSet = fragmentSet;
            // The target is stored before the request, so onRequestPermissionsResult can open it.
            // The clearing step above is not run on this path.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MyApplication.REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Counter polling only starts while online; preShowFragmentSet stops it again when the event
     * menu is shown.
     */
    @Override
    public void onEventMenuCountersButtonClicked() {
        Logger.logF();

        if(Global.getInstance().isOnline()) {
            Comms.getInstance().startPollingCounters();
        }

        showFragmentSet(FragmentSets.COUNTERS.set, R.anim.enter_right, R.anim.exit_left);
    }

    /**
     * Inspections open directly, without the location permission step.
     */
    @Override
    public void onEventMenuInspectionsButtonClicked() {
        Logger.logF();

        showFragmentSet(FragmentSets.INSPECTIONS.set, R.anim.enter_right, R.anim.exit_left);
    }

    /**
     * Stores the tapped counter as Global's current counter and opens the full-screen counter
     * dialog under its tag, which doUpdateCounterValue later looks up.
     */
    @Override
    public void onActivateCounterModeClicked(Counter counter) {
        Logger.logF();
        Global.getInstance().setCounter(counter);

        FragmentManager fragmentManager = getSupportFragmentManager();
        CountersFragment.CounterDialogFragment counterDialog = new CountersFragment.CounterDialogFragment();
        // Dialog_FullScreen style with STYLE_NORMAL, so the dialog keeps its normal frame while
        // filling the screen.
        counterDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);

        counterDialog.show(fragmentManager, CountersFragment.CounterDialogFragment.TAG_FRAGMENT);
    }

    /**
     * Dialog taps reuse the list's add handler, so online and offline behaviour match.
     */
    @Override
    public void onCounterDialogAddClicked(Counter counter) {
        Logger.logF();
        onCounterAddClicked(counter);
    }

    /**
     * Dialog taps reuse the list's subtract handler.
     */
    @Override
    public void onCounterDialogSubtractClicked(Counter counter) {
        Logger.logF();
        onCounterSubtractClicked(counter);
    }

    /**
     * Pushes Global's current counter into the list fragment and the counter dialog, whichever
     * exist. It runs on the UI thread, so the offline and callback paths can call it from any
     * thread.
     */
    private void doUpdateCounterValue() {
        Logger.logF();

        runOnUiThread(() -> {

            CountersFragment countersFragment = (CountersFragment) getFragmentByTag(CountersFragment.TAG_FRAGMENT);
            if(countersFragment != null) {
                countersFragment.updateCounterValue(Global.getInstance().getCounter());
            }

            CountersFragment.CounterDialogFragment counterDialogFragment = (CountersFragment.CounterDialogFragment)
                    getFragmentByTag(CountersFragment.CounterDialogFragment.TAG_FRAGMENT);
            if(counterDialogFragment != null) {
                counterDialogFragment.updateCounterValue(Global.getInstance().getCounter());
            }
        });

    }

    /**
     * One tap on add. Online, only the counter id goes to Comms; offline, the change is recorded
     * as a pending counter status for the current event and shown at once.
     */
    @Override
    public void onCounterAddClicked(Counter counter) {
        Logger.logF();

        vibrate();

        // The tapped counter becomes Global's current counter, which the online call, the offline
        // seed and doUpdateCounterValue all read.
        Global.getInstance().setCounter(counter);

        // The online path leaves the displayed value unchanged here.
        if(Global.getInstance().isOnline()) {
            Comms.getInstance().counterAdd(Global.getInstance().getCounter().getId());
        } else {
            // Global's unsent map is keyed by event id; a bucket for the current event is created
            // on first use.
            UnsentEntries unsentEntries = Global.getInstance().getUnsentEntries().get(Global.getInstance().getEvent().getId());
            if(unsentEntries == null) {
                unsentEntries = new UnsentEntries();
                Global.getInstance().getUnsentEntries().put(Global.getInstance().getEvent().getId(), unsentEntries);
            }

            // The first offline change for a counter seeds a pending status with the value
            // currently shown. Later taps reuse that status until onCounterDeltaUpdated removes
            // it.
            UnsentCounterStatus unsent = unsentEntries.getCounters().get(counter.getId());
            if(unsent == null) {
                unsent = new UnsentCounterStatus();
                unsent.setId(counter.getId());
                unsent.setEventId(Global.getInstance().getEvent().getId());
                unsent.setValue(Global.getInstance().getCounter().getValue());

                unsentEntries.getCounters().put(counter.getId(), unsent);
            }
            // Example: the counter shows 10 and no status exists. A status seeded with 10 is
            // stored, add() is applied, the map is written, and the counter takes the status
            // value. A second tap skips the seed and applies add() again.
            unsent.add();
            Global.getInstance().writeUnsentEntries();
            Global.getInstance().getCounter().setValue(unsent.getValue());

            doUpdateCounterValue();
        }
    }

    /**
     * Mirror of onCounterAddClicked, applying substract() to the pending status instead of add().
     */
    @Override
    public void onCounterSubtractClicked(Counter counter) {
        Logger.logF();

        vibrate();

        // Same current-counter rule as the add path; the online call, seed and refresh all read
        // it.
        Global.getInstance().setCounter(counter);

        if(Global.getInstance().isOnline()) {
            Comms.getInstance().counterSubstract(Global.getInstance().getCounter().getId());
        } else {
            UnsentEntries unsentEntries = Global.getInstance().getUnsentEntries().get(Global.getInstance().getEvent().getId());
            if(unsentEntries == null) {
                unsentEntries = new UnsentEntries();
                Global.getInstance().getUnsentEntries().put(Global.getInstance().getEvent().getId(), unsentEntries);
            }

            UnsentCounterStatus unsent = unsentEntries.getCounters().get(counter.getId());
            if(unsent == null) {
                unsent = new UnsentCounterStatus();
                unsent.setId(counter.getId());
                unsent.setEventId(Global.getInstance().getEvent().getId());
                unsent.setValue(Global.getInstance().getCounter().getValue());

                unsentEntries.getCounters().put(counter.getId(), unsent);
            }
            // The status is changed, persisted, then copied back into the displayed counter, in
            // the same order as the add path.
            unsent.substract();
            Global.getInstance().writeUnsentEntries();
            Global.getInstance().getCounter().setValue(unsent.getValue());

            doUpdateCounterValue();
        }
    }

    /**
     * Applies the value to Global's current counter, the one last tapped or opened, and refreshes
     * both counter views.
     */
    @Override
    public void onCounterUpdated(int value) {
        Logger.logF();
        Global.getInstance().getCounter().setValue(value);
        doUpdateCounterValue();
    }

    /**
     * Copies values from the given counters onto the current event's own counter objects, matching
     * by id. Example: the event holds A=3 and B=5, and the update carries only B=7; afterwards A=3
     * and B=7, and ids not in the event are ignored.
     */
    @Override
    public void onCountersUpdated(List<Counter> counters) {
        Logger.logF();

        // Get the counters of the current event
        List<Counter> updatedCounters = Global.getInstance().getEvent().getCounters();

        // Update counter values
        for(Counter counter : updatedCounters) {
            // Compare to each counter in the list
            for(Counter updatedCounter : counters) {
                // If match is found, set count to new value
                if(counter.getId().equals(updatedCounter.getId())) {
                    // Each pair is compared, so an id repeated in the update leaves the last
                    // match's value.
                    counter.setValue(updatedCounter.getValue());
                }
            }
        }

        // The event's own list, now updated in place, is handed to the fragment on the UI thread.
        runOnUiThread(() -> {
            CountersFragment countersFragment = (CountersFragment) getFragmentByTag(CountersFragment.TAG_FRAGMENT);
            if(countersFragment != null) {
                countersFragment.setCounters(updatedCounters);
            }
        });

    }

    /**
     * An online add that could not reach the server. Global is marked offline and the same pending
     * status as an offline tap is recorded under the id Comms reports.
     */
    @Override
    public void onCounterAddConnectionFailed(final String id) {
        Logger.logF();
        Global.getInstance().setOnline(false);

        // Uses the current event from Global, not an id from the callback.
        UnsentEntries unsentEntries = Global.getInstance().getUnsentEntries().get(Global.getInstance().getEvent().getId());
        if(unsentEntries == null) {
            unsentEntries = new UnsentEntries();
            Global.getInstance().getUnsentEntries().put(Global.getInstance().getEvent().getId(), unsentEntries);
        }

        // The seed comes from Global's current counter value, which the online path did not
        // change.
        UnsentCounterStatus unsent = unsentEntries.getCounters().get(id);
        if(unsent == null) {
            unsent = new UnsentCounterStatus();
            unsent.setId(id);
            unsent.setEventId(Global.getInstance().getEvent().getId());
            unsent.setValue(Global.getInstance().getCounter().getValue());

            unsentEntries.getCounters().put(id, unsent);
        }
        // Persisted before the displayed value is updated, in the same order as the tap handlers.
        unsent.add();
        Global.getInstance().writeUnsentEntries();
        Global.getInstance().getCounter().setValue(unsent.getValue());

        doUpdateCounterValue();
    }

    /**
     * Subtract twin of onCounterAddConnectionFailed: marks Global offline and records substract()
     * in the pending status.
     */
    @Override
    public void onCounterSubtractConnectionFailed(final String id) {
        Logger.logF();
        Global.getInstance().setOnline(false);

        UnsentEntries unsentEntries = Global.getInstance().getUnsentEntries().get(Global.getInstance().getEvent().getId());
        if(unsentEntries == null) {
            unsentEntries = new UnsentEntries();
            Global.getInstance().getUnsentEntries().put(Global.getInstance().getEvent().getId(), unsentEntries);
        }

        UnsentCounterStatus unsent = unsentEntries.getCounters().get(id);
        if(unsent == null) {
            unsent = new UnsentCounterStatus();
            unsent.setId(id);
            unsent.setEventId(Global.getInstance().getEvent().getId());
            unsent.setValue(Global.getInstance().getCounter().getValue());

            unsentEntries.getCounters().put(id, unsent);
        }
        unsent.substract();
        Global.getInstance().writeUnsentEntries();
        Global.getInstance().getCounter().setValue(unsent.getValue());

        doUpdateCounterValue();
    }

    /**
     * A pending counter status has been delivered. Removing it from its event's bucket means the
     * next offline change seeds afresh; if the bucket is missing, nothing happens.
     */
    @Override
    public void onCounterDeltaUpdated(UnsentCounterStatus unsent) {
        Logger.logF();

        UnsentEntries unsentEntries = Global.getInstance().getUnsentEntries().get(unsent.getEventId());
        // The event id stored in the status selects the bucket, so this works after the user has
        // switched events.
        if(unsentEntries != null) {
            unsentEntries.getCounters().remove(unsent.getId());
            Logger.logD(TAG, "Removed unsent counter: " + unsent.getId());
            Global.getInstance().writeUnsentEntries();
        }
    }

    /**
     * Only marks Global offline; pending counter statuses stay stored.
     */
    @Override
    public void onCounterDeltaConnectionFailed() {
        Logger.logF();
        Global.getInstance().setOnline(false);
    }

    /**
     * Stamps the inspection with the current event id and the current time formatted by Global,
     * keeps it in Global, then sends it or queues it.
     */
    @Override
    public void onInspectionCompleted(Inspection inspection) {
        Logger.logF();

        inspection.setEvent(Global.getInstance().getEvent().getId());
        inspection.setTime(Global.getInstance().formatToIso8601(new Date()));

        Global.getInstance().setInspection(inspection);

        // Offline inspections are queued with the "inspection" type and their own timestamp.
        if(Global.getInstance().isOnline()) {
            Comms.getInstance().createInspection(Global.getInstance().getInspection());
        } else {
            final UnsentEntry unsentEntry = new UnsentEntry();
            unsentEntry.setEventId(Global.getInstance().getEvent().getId());
            unsentEntry.setTimestamp(Global.getInstance().getInspection().getTime());
            unsentEntry.setType("inspection");
            unsentEntry.setInspection(Global.getInstance().getInspection());

            handleOfflineEntry(unsentEntry);
        }
    }

    /**
     * Reports the stored inspection and refreshes the event so the inspection list updates.
     */
    @Override
    public void onCreateInspectionSuccess(Inspection inspection) {
        Logger.logF();

        runOnUiThread(() -> {
            // A not-OK result gets an indefinite snackbar that stays until its OK action is
            // tapped; other values get a long one.
            View view = findViewById(R.id.app_root_view);

            // Value 2 marks a target that was not OK
            if(inspection.getValue() != 2) {
                Snackbar.make(view, R.string.inspection_item_created_target_ok, Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(view, R.string.inspection_item_created_target_nok, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.action_ok, v -> Logger.logF()).show();
            }

            // Fresh event data refreshes the inspection list and log entries through
            // onEventUpdated.
            Comms.getInstance().getEvent();
        });
    }

    /**
     * A failure here only shows a snackbar; unlike the connection-failure path, nothing is queued.
     */
    @Override
    public void createInspectionFailed(Inspection inspection, final String error) {
        Logger.logE(TAG, "createInspectionFailed(): " + error);

        runOnUiThread(() -> Snackbar.make(findViewById(R.id.app_root_view),
                R.string.inspection_item_creation_failed, Snackbar.LENGTH_LONG).show());
    }

    /**
     * Marks Global offline, queues the inspection for later and tells the user. handleOfflineEntry
     * also returns to the event menu.
     */
    @Override
    public void createInspectionConnectionFailed(Inspection inspection) {
        Logger.logF();
        Global.getInstance().setOnline(false);

        final UnsentEntry unsentEntry = new UnsentEntry();
        unsentEntry.setEventId(Global.getInstance().getEvent().getId());
        unsentEntry.setTimestamp(inspection.getTime());
        unsentEntry.setType("inspection");
        unsentEntry.setInspection(inspection);

        // Uses the current event from Global for the queue key, while the timestamp comes from the
        // inspection.
        handleOfflineEntry(unsentEntry);

        runOnUiThread(() -> Snackbar.make(findViewById(R.id.app_root_view),
                R.string.inspection_item_connection_failed, Snackbar.LENGTH_LONG).show());
    }

    /**
     * Passes the saved object to Global.checkUnsent, then returns to the event menu only while
     * Global still holds an event.
     */
    @Override
    public void createAssistanceSuccess(final Assistance assistance) {
        // Called on the calling thread before any UI work is posted.
        Global.getInstance().checkUnsent(assistance);
        if(Global.getInstance().getEvent() != null) {
            runOnUiThread(() -> {
                Logger.logF();
                showFragmentSet(FragmentSets.EVENT_MENU.set);
                Toast.makeText(MainActivity.this, "Palvelutilanne luotu.", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * The error code is shown in a long toast; the editor stays open and nothing is queued.
     */
    @Override
    public void createAssistanceFailed(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Palvelutilannetta ei saatu luotua. Vikakoodi: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A create that could not reach the server is queued as a new entry (update false) and the app
     * goes offline.
     */
    @Override
    public void createAssistanceConnectionFailed(final Assistance assistance) {
        Logger.logF();
        Global.getInstance().setOnline(false);

        final UnsentEntry unsentEntry = new UnsentEntry();
        unsentEntry.setEventId(assistance.getEvent());
        unsentEntry.setTimestamp(assistance.getTime());
        unsentEntry.setType("assistance");
        // The update flag decides whether the queued entry is replayed as a create or an update.
        unsentEntry.setUpdate(false);
        unsentEntry.setAssistance(assistance);

        handleOfflineEntry(unsentEntry);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Yhteysongelma. Palvelutilanne tallennetaan kun yhteys saadaan muodostettua.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as the create success, with a different toast.
     */
    @Override
    public void updateAssistanceSuccess(final Assistance assistance) {
        Global.getInstance().checkUnsent(assistance);
        if(Global.getInstance().getEvent() != null) {
            runOnUiThread(() -> {
                Logger.logF();
                showFragmentSet(FragmentSets.EVENT_MENU.set);
                Toast.makeText(MainActivity.this, "Palvelutilanne päivitetty.", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Update errors are only shown; the edited data stays in the editor.
     */
    @Override
    public void updateAssistanceFailed(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Palvelutilannetta ei saatu päivitettyä. Vikakoodi: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Queued as an update (update true), so the replay edits the existing record instead of
     * creating another.
     */
    @Override
    public void updateAssistanceConnectionFailed(final Assistance assistance) {
        Logger.logF();
        Global.getInstance().setOnline(false);

        final UnsentEntry unsentEntry = new UnsentEntry();
        unsentEntry.setEventId(assistance.getEvent());
        unsentEntry.setTimestamp(assistance.getTime());
        unsentEntry.setType("assistance");
        unsentEntry.setUpdate(true);
        unsentEntry.setAssistance(assistance);

        handleOfflineEntry(unsentEntry);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Yhteysongelma. Palvelutilanne päivitetään kun yhteys saadaan muodostettua.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Incident create succeeded: Global.checkUnsent runs, then the menu shows if an event is
     * loaded.
     */
    @Override
    public void createIncidentSuccess(Incident incident) {
        Global.getInstance().checkUnsent(incident);
        if(Global.getInstance().getEvent() != null) {
            runOnUiThread(() -> {
                Logger.logF();
                showFragmentSet(FragmentSets.EVENT_MENU.set);
                Toast.makeText(MainActivity.this, "Toimenpide luotu.", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Only a toast with the error code; nothing is queued.
     */
    @Override
    public void createIncidentFailed(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Toimenpidettä ei saatu luotua. Vikakoodi: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Incident create queued with update false after a connection failure.
     */
    @Override
    public void createIncidentConnectionFailed(Incident incident) {
        Logger.logF();
        Global.getInstance().setOnline(false);

        final UnsentEntry unsentEntry = new UnsentEntry();
        unsentEntry.setEventId(incident.getEvent());
        unsentEntry.setTimestamp(incident.getTime());
        unsentEntry.setType("incident");
        unsentEntry.setUpdate(false);
        unsentEntry.setIncident(incident);

        handleOfflineEntry(unsentEntry);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Yhteysongelma. Toimenpide tallennetaan kun yhteys saadaan muodostettua.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Incident update succeeded; same flow as the create.
     */
    @Override
    public void updateIncidentSuccess(Incident incident) {
        Global.getInstance().checkUnsent(incident);
        if(Global.getInstance().getEvent() != null) {
            runOnUiThread(() -> {
                Logger.logF();
                showFragmentSet(FragmentSets.EVENT_MENU.set);
                Toast.makeText(MainActivity.this, "Toimenpide päivitetty.", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Incident update errors are only shown.
     */
    @Override
    public void updateIncidentFailed(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Toimenpidettä ei saatu päivitettyä. Vikakoodi: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Incident update queued with update true.
     */
    @Override
    public void updateIncidentConnectionFailed(Incident incident) {
        Logger.logF();
        Global.getInstance().setOnline(false);

        final UnsentEntry unsentEntry = new UnsentEntry();
        unsentEntry.setEventId(incident.getEvent());
        unsentEntry.setTimestamp(incident.getTime());
        unsentEntry.setType("incident");
        unsentEntry.setUpdate(true);
        unsentEntry.setIncident(incident);

        handleOfflineEntry(unsentEntry);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Yhteysongelma. Toimenpide päivitetään kun yhteys saadaan muodostettua.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Structure create succeeded; same flow as the other editors.
     */
    @Override
    public void createStructureSuccess(Structure structure) {
        Global.getInstance().checkUnsent(structure);
        if(Global.getInstance().getEvent() != null) {
            runOnUiThread(() -> {
                Logger.logF();
                showFragmentSet(FragmentSets.EVENT_MENU.set);
                Toast.makeText(MainActivity.this, "Rakenne luotu.", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Structure create errors are only shown.
     */
    @Override
    public void createStructureFailed(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Rakennetta ei saatu luotua. Vikakoodi: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Structures are queued under the "building" type, the same string onOwnLogEntryItemClicked
     * matches for structures.
     */
    @Override
    public void createStructureConnectionFailed(Structure structure) {
        Logger.logF();
        Global.getInstance().setOnline(false);

        final UnsentEntry unsentEntry = new UnsentEntry();
        unsentEntry.setEventId(structure.getEvent());
        unsentEntry.setTimestamp(structure.getTime());
        // The type string must match the one used in onAddNewStructure and the log entry switch.
        unsentEntry.setType("building");
        unsentEntry.setUpdate(false);
        unsentEntry.setStructure(structure);

        handleOfflineEntry(unsentEntry);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Yhteysongelma. Rakenne tallennetaan kun yhteys saadaan muodostettua.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Structure update succeeded.
     */
    @Override
    public void updateStructureSuccess(Structure structure) {
        Global.getInstance().checkUnsent(structure);
        if(Global.getInstance().getEvent() != null) {
            runOnUiThread(() -> {
                Logger.logF();
                showFragmentSet(FragmentSets.EVENT_MENU.set);
                Toast.makeText(MainActivity.this, "Rakenne päivitetty.", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Structure update errors are only shown.
     */
    @Override
    public void updateStructureFailed(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Rakennetta ei saatu päivitettyä. Vikakoodi: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Structure update queued with the "building" type and update true.
     */
    @Override
    public void updateStructureConnectionFailed(final Structure structure) {
        Logger.logF();
        Global.getInstance().setOnline(false);

        final UnsentEntry unsentEntry = new UnsentEntry();
        unsentEntry.setEventId(structure.getEvent());
        unsentEntry.setTimestamp(structure.getTime());
        unsentEntry.setType("building");
        unsentEntry.setUpdate(true);
        unsentEntry.setStructure(structure);

        handleOfflineEntry(unsentEntry);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Yhteysongelma. Rakenne päivitetään kun yhteys saadaan muodostettua.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Close call create succeeded.
     */
    @Override
    public void createCloseCallSuccess(CloseCall closeCall) {
        Global.getInstance().checkUnsent(closeCall);
        if(Global.getInstance().getEvent() != null) {
            runOnUiThread(() -> {
                Logger.logF();
                showFragmentSet(FragmentSets.EVENT_MENU.set);
                Toast.makeText(MainActivity.this, "Läheltä piti luotu.", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Close call create errors are only shown.
     */
    @Override
    public void createCloseCallFailed(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Läheltäpitiä ei saatu luotua. Vikakoodi: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Close calls are queued under the "close_call" type.
     */
    @Override
    public void createCloseCallConnectionFailed(final CloseCall closeCall) {
        Logger.logF();
        Global.getInstance().setOnline(false);

        final UnsentEntry unsentEntry = new UnsentEntry();
        unsentEntry.setEventId(closeCall.getEvent());
        unsentEntry.setTimestamp(closeCall.getTime());
        // Same type string as in onAddNewCloseCall and the log entry switch.
        unsentEntry.setType("close_call");
        unsentEntry.setUpdate(false);
        unsentEntry.setCloseCall(closeCall);

        handleOfflineEntry(unsentEntry);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Yhteysongelma. Läheltäpiti tallennetaan kun yhteys saadaan muodostettua.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Close call update succeeded.
     */
    @Override
    public void updateCloseCallSuccess(CloseCall closeCall) {
        Global.getInstance().checkUnsent(closeCall);
        if(Global.getInstance().getEvent() != null) {
            runOnUiThread(() -> {
                Logger.logF();
                showFragmentSet(FragmentSets.EVENT_MENU.set);
                Toast.makeText(MainActivity.this, "Läheltä piti päivitetty.", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Close call update errors are only shown.
     */
    @Override
    public void updateCloseCallFailed(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Läheltäpitiä ei saatu päivitettyä. Vikakoodi: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Close call update queued with update true.
     */
    @Override
    public void updateCloseCallConnectionFailed(final CloseCall closeCall) {
        Logger.logF();
        Global.getInstance().setOnline(false);

        final UnsentEntry unsentEntry = new UnsentEntry();
        unsentEntry.setEventId(closeCall.getEvent());
        unsentEntry.setTimestamp(closeCall.getTime());
        unsentEntry.setType("close_call");
        unsentEntry.setUpdate(true);
        unsentEntry.setCloseCall(closeCall);

        handleOfflineEntry(unsentEntry);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Yhteysongelma. Läheltäpiti päivitetään kun yhteys saadaan muodostettua.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Invites sent: back to the event menu with a short toast.
     */
    @Override
    public void callToShiftSuccess() {
        Logger.logF();
        runOnUiThread(() -> {
            Logger.logF();
            showFragmentSet(FragmentSets.EVENT_MENU.set);
            Toast.makeText(MainActivity.this, "Kutsut lähetetty.", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Marks Global offline and tells the user to try later. Invites are not queued, unlike editor
     * entries.
     */
    @Override
    public void callToShiftFailed(final String error) {
        Global.getInstance().setOnline(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Yhteysongelma. Kutsujen lähetetys epäonnistui. Yritä myöhemmin uudelleen.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Later connection tests only set the online flag; they do not touch the start-up gates.
     */
    @Override
    public void onConnectionTestSuccess() {
        Logger.logF();
        Global.getInstance().setOnline(true);
    }

    /**
     * A failed later test changes nothing; offline status is set by the failing calls themselves.
     */
    @Override
    public void onConnectionTestFailed() {
        Logger.logF();
    }

    /**
     * Reloads the event list; the result arrives through onEventListRetrieved.
     */
    @Override
    public void onUpdateEventsRequested() {
        Logger.logF();
        Comms.getInstance().getEventList();
    }

    /**
     * Confirms before starting a shift; only the positive button calls Comms.beginShift with the
     * chosen event.
     */
    @Override
    public void onEventStartShiftButtonClicked(final Event event) {
        Logger.logF();

        runOnUiThread(() -> {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(MainActivity.this);
            dialog.setTitle(getString(R.string.shift_start_confirmation_title))
                    .setMessage(getString(R.string.shift_start_confirmation_msg))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.shift_start_confirmation_yes), (dialogInterface, which) -> {
                        Logger.logF();
                        Comms.getInstance().beginShift(event);
                    })
                    .setNegativeButton(getString(R.string.shift_start_confirmation_no), (dialogInterface, which) -> {
                        Logger.logF();
                        dialogInterface.dismiss();
            }).show();
        });
    }

    /**
     * Uses the same confirmation as the drawer's end-shift item.
     */
    @Override
    public void onEventEndShiftButtonClicked(final Event event) {
        Logger.logF();
        queryEndShift(event);
    }

    /**
     * Opens an already running shift without starting one: selects its event in Global, requests
     * the event and its users, and shows the menu with the forward animation.
     */
    @Override
    public void onEventShowShiftButtonClicked(Event event) {
        Logger.logF();

        Global.getInstance().setEventId(event.getId());
        Comms.getInstance().getEvent();

        Comms.getInstance().getUsers();

        showFragmentSet(FragmentSets.EVENT_MENU.set, R.anim.enter_right, R.anim.exit_left);
    }

    /**
     * Sends a finished assistance form. Global's editing flag picks update or create online;
     * offline, the form is queued with that flag and the user returns to the event menu.
     */
    @Override
    public void onAddNewAssistance(final Assistance assistance) {
        Logger.logF();

        if(Global.getInstance().isOnline()) {
            // The editing flag is set by onOwnLogEntryItemClicked and cleared by the permission
            // helper when called with true.
            if(Global.getInstance().isEditing()) {
                Comms.getInstance().updateAssistance(assistance);
            } else {
                Comms.getInstance().createAssistance(assistance);
            }
        } else {
            final UnsentEntry unsentEntry = new UnsentEntry();
            unsentEntry.setEventId(assistance.getEvent());
            unsentEntry.setTimestamp(assistance.getTime());
            unsentEntry.setType("assistance");
            // The queued entry keeps the editing flag so its later replay matches the online
            // choice.
            unsentEntry.setUpdate(Global.getInstance().isEditing());
            unsentEntry.setAssistance(assistance);

            handleOfflineEntry(unsentEntry);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The editing flag is read again when the toast runs, to pick between the two
                    // wordings.
                    Toast.makeText(MainActivity.this, "Yhteysongelma. Palvelutilanne " + (Global.getInstance().isEditing() ? "päivitetään" : "tallennetaan") + " kun yhteys saadaan muodostettua.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Opens the matching editor for a tapped log entry in edit mode. The entry's object is cast to
     * the model type its type string names and stored in Global.
     */
    @Override
    public void onOwnLogEntryItemClicked(EventLogEntry eventLogEntry) {
        Global.getInstance().setEditing(true);

        // The type strings are the same ones used for queued entries. An unknown type opens
        // nothing, yet the editing flag stays true.
        switch (eventLogEntry.getType()) {
            case "assistance":
                Global.getInstance().setAssistance((Assistance) eventLogEntry.getObject());
                // Passing false keeps the permission helper from clearing the object just stored
                // and the editing flag.
                onEventMenuAssistanceButtonClicked(false);
                break;
            case "incident":
                Global.getInstance().setIncident((Incident) eventLogEntry.getObject());
                onEventMenuIncidentButtonClicked(false);
                break;
            case "building":
                Global.getInstance().setStructure((Structure) eventLogEntry.getObject());
                onEventMenuStructureButtonClicked(false);
                break;
            case "close_call":
                Global.getInstance().setCloseCall((CloseCall) eventLogEntry.getObject());
                onEventMenuCloseCallButtonClicked(false);
                break;
        }
    }

    /**
     * Structure version of onAddNewAssistance: update or create by the editing flag, or queue
     * under "building".
     */
    @Override
    public void onAddNewStructure(Structure structure) {
        Logger.logF();

        if(Global.getInstance().isOnline()) {
            if(Global.getInstance().isEditing()) {
                Comms.getInstance().updateStructure(structure);
            } else {
                Comms.getInstance().createStructure(structure);
            }
        } else {
            final UnsentEntry unsentEntry = new UnsentEntry();
            unsentEntry.setEventId(structure.getEvent());
            unsentEntry.setTimestamp(structure.getTime());
            unsentEntry.setType("building");
            unsentEntry.setUpdate(Global.getInstance().isEditing());
            unsentEntry.setStructure(structure);

            handleOfflineEntry(unsentEntry);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Yhteysongelma. Rakenne " + (Global.getInstance().isEditing() ? "päivitetään" : "tallennetaan") + " kun yhteys saadaan muodostettua.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Incident version of onAddNewAssistance; offline entries are queued under "incident".
     */
    @Override
    public void onAddNewIncident(Incident incident) {
        Logger.logF();

        if(Global.getInstance().isOnline()) {
            if(Global.getInstance().isEditing()) {
                Comms.getInstance().updateIncident(incident);
            } else {
                Comms.getInstance().createIncident(incident);
            }
        } else {
            final UnsentEntry unsentEntry = new UnsentEntry();
            unsentEntry.setEventId(incident.getEvent());
            unsentEntry.setTimestamp(incident.getTime());
            unsentEntry.setType("incident");
            unsentEntry.setUpdate(Global.getInstance().isEditing());
            unsentEntry.setIncident(incident);

            handleOfflineEntry(unsentEntry);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Yhteysongelma. Toimenpide " + (Global.getInstance().isEditing() ? "päivitetään" : "tallennetaan") + " kun yhteys saadaan muodostettua.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Close call version of onAddNewAssistance; offline entries are queued under "close_call".
     */
    @Override
    public void onAddNewCloseCall(CloseCall closeCall) {
        Logger.logF();
        Logger.logF();

        if(Global.getInstance().isOnline()) {
            if(Global.getInstance().isEditing()) {
                Comms.getInstance().updateCloseCall(closeCall);
            } else {
                Comms.getInstance().createCloseCall(closeCall);
            }
        } else {
            final UnsentEntry unsentEntry = new UnsentEntry();
            unsentEntry.setEventId(closeCall.getEvent());
            unsentEntry.setTimestamp(closeCall.getTime());
            unsentEntry.setType("close_call");
            unsentEntry.setUpdate(Global.getInstance().isEditing());
            unsentEntry.setCloseCall(closeCall);

            handleOfflineEntry(unsentEntry);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Yhteysongelma. Läheltäpiti " + (Global.getInstance().isEditing() ? "päivitetään" : "tallennetaan") + " kun yhteys saadaan muodostettua.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The selected list is passed to Comms unchanged.
     */
    @Override
    public void onCallToShiftClicked(List<String> callList) {
        Logger.logF();
        Comms.getInstance().callToShift(callList);
    }

    /**
     * Each list refresh fetches the whole event; onEventUpdated then refreshes every open list.
     */
    @Override
    public void onUpdateOwnLogEntriesRequested() {
        Logger.logF();
        Comms.getInstance().getEvent();
    }

    /**
     * Same full event fetch as the own-entries refresh.
     */
    @Override
    public void onUpdateAllLogEntriesRequested() {
        Logger.logF();
        Comms.getInstance().getEvent();
    }

    /**
     * Same full event fetch; CallToShiftFragment refreshes from it.
     */
    @Override
    public void onUpdateCallToShiftRequested() {
        Logger.logF();
        Comms.getInstance().getEvent();
    }

    /**
     * Same full event fetch; OnShiftFragment refreshes from it.
     */
    @Override
    public void onUpdateOnShiftRequested() {
        Logger.logF();
        Comms.getInstance().getEvent();
    }

    /**
     * Returns the user to the event menu and appends the entry to its event's bucket in Global's
     * unsent map, then persists the whole map.
     */
    private void handleOfflineEntry(UnsentEntry unsentEntry) {
        Logger.logF();

        // Return to the event menu
        runOnUiThread(() -> showFragmentSet(FragmentSets.EVENT_MENU.set));

        // The entry's own event id picks the bucket; a missing bucket is created and stored first.
        UnsentEntries unsentEntries = Global.getInstance().getUnsentEntries().get(unsentEntry.getEventId());
        if(unsentEntries == null) {
            unsentEntries = new UnsentEntries();
            Global.getInstance().getUnsentEntries().put(unsentEntry.getEventId(), unsentEntries);
        }
        // Entries are appended in call order, so a create and a later update of the same record
        // stay in sequence.
        unsentEntries.getEntries().add(unsentEntry);
        // Written immediately after each append, so a queued entry is stored even if the app stops
        // right afterwards.
        Global.getInstance().writeUnsentEntries();
    }

    /**
     * Only logged.
     */
    @Override
    public void onEditorBasicInfoClicked() {
        Logger.logF();
    }

    /**
     * Attachments are not available yet; each attach button shows the same hint toast.
     */
    @Override
    public void onEditorAttachPhotoClicked() {
        Logger.logF();
        Toast.makeText(this, R.string.not_implemented_hint, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onEditorAttachVoiceMemoClicked() {
        Logger.logF();
        Toast.makeText(this, R.string.not_implemented_hint, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onEditorAttachTextNoteClicked() {
        Logger.logF();
        Toast.makeText(this, R.string.not_implemented_hint, Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the editor fragment for the current set, with the same lookup as
     * returnToShiftMenuFromEditor, and forwards the completion to it.
     */
    @Override
    public void onEditorEditCompleted() {
        Logger.logF();

        if (mCurrentFragmentSet != null) {
            FragmentSets fragmentSet = FragmentSets.fromValue(mCurrentFragmentSet);

            EditorFragmentBase editorFragment = null;
            // Sets other than the four editors log a warning and return.
            switch (fragmentSet) {
                case ASSISTANCE:
                    editorFragment = (EditorFragmentBase) getFragmentByTag(AssistanceFragment.TAG_FRAGMENT);
                    break;
                case STRUCTURES:
                    editorFragment = (EditorFragmentBase) getFragmentByTag(StructuresFragment.TAG_FRAGMENT);
                    break;
                case INCIDENT:
                    editorFragment = (EditorFragmentBase) getFragmentByTag(IncidentFragment.TAG_FRAGMENT);
                    break;
                case CLOSE_CALL:
                    editorFragment = (EditorFragmentBase) getFragmentByTag(CloseCallFragment.TAG_FRAGMENT);
                    break;
                default:
                    Logger.logW(TAG, "Unhandled return from an editor!");
                    return;
            }

            // A missing fragment or a null current set is only logged.
            if(editorFragment != null) {
                editorFragment.onEditorEditCompleted();
            } else {
                Logger.logE(TAG, "Editor fragment not found!");
            }
        } else {
            Logger.logE(TAG, "Fragment set is NULL!");
        }
    }

    /**
     * Lets fragments trigger the same short vibration used for navigation.
     */
    @Override
    public void onVibraFeedbackRequested() {
        vibrate();
    }

    /**
     * Requests fine location for a fragment that stays on screen. The null target makes the result
     * open nothing; if the permission is already granted, this only logs.
     */
    @Override
    public void requestFineLocationPermission() {
        Logger.logF();

        // If "fine location" permission is already granted, continue immediately
        if (ActivityCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            Logger.logD(TAG, "Fine location permission is already granted!");
        } else {
            // No need to set the permission dialog to be targeted fragment (no object is added/edited)
            mPermissionTargetFragmentSet = null;

            // Else we need to request the permissions first. Result will be received on onRequestPermissionsResult()
            ActivityCompat.requestPermissions(MainActivity.this, new String [] {Manifest.permission.ACCESS_FINE_LOCATION},
                    MyApplication.REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * One short haptic tick, used for every navigation and counter tap.
     */
    public void vibrate() {
        Logger.logF();

        // Vibrate for a moment
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator != null) {
            // API 29 (Q) and newer use the predefined click effect; older versions vibrate for 50
            // ms.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
            } else {
                vibrator.vibrate(50);
            }
        } else {
            Logger.logE(TAG, "Vibrator is NULL!");
        }
    }

    /**
     * Shows the title bar warning button and an indefinite snackbar that stays until its OK action
     * is tapped.
     */
    public void showOfflineWarning() {
        Logger.logF();

        TitleBarFragment titleBarFragment = (TitleBarFragment) getFragmentByTag(TitleBarFragment.TAG_FRAGMENT);
        if(titleBarFragment != null) {
            runOnUiThread(() -> {
                titleBarFragment.setWarningButtonVisibility(true);
            });
        }

        // The snackbar is built directly here, not through runOnUiThread like the button change
        // above.
        Snackbar.make(findViewById(R.id.app_root_view), R.string.offline_warning_message_disconnected, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.offline_warning_button_ok, v -> Logger.logF()).show();
    }

    /**
     * Hides the title bar warning and shows an indefinite snackbar reporting the connection is
     * back.
     */
    public void hideOfflineWarning() {
        Logger.logF();

        TitleBarFragment titleBarFragment = (TitleBarFragment) getFragmentByTag(TitleBarFragment.TAG_FRAGMENT);
        if(titleBarFragment != null) {
            runOnUiThread(() -> {
                titleBarFragment.setWarningButtonVisibility(false);
            });
        }

        // Stays until its OK action is tapped, as in showOfflineWarning.
        Snackbar.make(findViewById(R.id.app_root_view), R.string.offline_warning_message_connected, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.offline_warning_button_ok, v -> Logger.logF()).show();
    }

    /**
     * Public so that code outside this class can ask the title bar to refresh its info message
     * count on the UI thread.
     */
    public void updateInfoMessagesNumber() {
        Logger.logF();

        TitleBarFragment titleBarFragment = (TitleBarFragment) getFragmentByTag(TitleBarFragment.TAG_FRAGMENT);
        if(titleBarFragment != null) {
            runOnUiThread(() -> {
                titleBarFragment.updateInfoMessagesNumber();
            });
        }
    }

    /**
     * Binds each layout container id to its fragment class and tag. The same tags are what
     * getFragmentByTag looks up throughout this class.
     */
    private enum FragmentContainers {
        SPLASH(new SupportFragmentActivityBase.FragmentContainer(R.id.splash_container, SplashFragment.class, SplashFragment.TAG_FRAGMENT)),
        TITLE_BAR(new SupportFragmentActivityBase.FragmentContainer(R.id.title_bar_container, TitleBarFragment.class, TitleBarFragment.TAG_FRAGMENT)),
        LOGIN(new SupportFragmentActivityBase.FragmentContainer(R.id.login_container, LoginFragment.class, LoginFragment.TAG_FRAGMENT)),
        EVENT_SELECTION(new SupportFragmentActivityBase.FragmentContainer(R.id.event_selection_container, EventSelectionFragment.class, EventSelectionFragment.TAG_FRAGMENT)),
        EVENT_MENU(new SupportFragmentActivityBase.FragmentContainer(R.id.event_menu_container, EventMenuFragment.class, EventMenuFragment.TAG_FRAGMENT)),
        ASSISTANCE(new SupportFragmentActivityBase.FragmentContainer(R.id.assistance_container, AssistanceFragment.class, AssistanceFragment.TAG_FRAGMENT)),
        INCIDENT(new SupportFragmentActivityBase.FragmentContainer(R.id.incident_container, IncidentFragment.class, IncidentFragment.TAG_FRAGMENT)),
        STRUCTURES(new SupportFragmentActivityBase.FragmentContainer(R.id.structures_container, StructuresFragment.class, StructuresFragment.TAG_FRAGMENT)),
        CLOSE_CALL(new SupportFragmentActivityBase.FragmentContainer(R.id.close_call_container, CloseCallFragment.class, CloseCallFragment.TAG_FRAGMENT)),
        COUNTERS(new SupportFragmentActivityBase.FragmentContainer(R.id.counters_container, CountersFragment.class, CountersFragment.TAG_FRAGMENT)),
        INSPECTIONS(new SupportFragmentActivityBase.FragmentContainer(R.id.inspections_container, InspectionsFragment.class, InspectionsFragment.TAG_FRAGMENT)),
        OWN_LOG_ENTRIES(new SupportFragmentActivityBase.FragmentContainer(R.id.own_log_entries_container, OwnLogEntriesFragment.class, OwnLogEntriesFragment.TAG_FRAGMENT)),
        ALL_LOG_ENTRIES(new SupportFragmentActivityBase.FragmentContainer(R.id.all_log_entries_container, AllLogEntriesFragment.class, AllLogEntriesFragment.TAG_FRAGMENT)),
        ON_SHIFT(new SupportFragmentActivityBase.FragmentContainer(R.id.on_shift_container, OnShiftFragment.class, OnShiftFragment.TAG_FRAGMENT)),
        CALL_TO_SHIFT(new SupportFragmentActivityBase.FragmentContainer(R.id.call_to_shift_container, CallToShiftFragment.class, CallToShiftFragment.TAG_FRAGMENT)),
        EDITOR_BOTTOM_NAVIGATION(new SupportFragmentActivityBase.FragmentContainer(R.id.bottom_navigation_container, EditorBottomNavigation.class, EditorBottomNavigation.TAG_FRAGMENT)),
        INFO_MESSAGES(new SupportFragmentActivityBase.FragmentContainer(R.id.info_messages_container, InfoMessagesFragment.class, InfoMessagesFragment.TAG_FRAGMENT));

        /**
         * Held by reference; FragmentSets refers to these exact objects and fromValue compares by
         * identity.
         */
        public SupportFragmentActivityBase.FragmentContainer container;

        FragmentContainers(SupportFragmentActivityBase.FragmentContainer container) {
            this.container = container;
        }

        /**
         * Linear search by reference equality; returns null when the object is not one of these
         * constants.
         */
        public static FragmentContainers fromValue(SupportFragmentActivityBase.FragmentContainer container) {
            for (FragmentContainers value : FragmentContainers.values()) {
                if (value.container == container) {
                    return value;
                }
            }

            return null;
        }

        /**
         * Builds the array in enum declaration order for initFragmentContainer.
         */
        public static SupportFragmentActivityBase.FragmentContainer [] getAsArray() {
            SupportFragmentActivityBase.FragmentContainer [] array = new SupportFragmentActivityBase.FragmentContainer [FragmentContainers.values().length];
            for (int i = 0; i < FragmentContainers.values().length; i++) {
                array[i] = FragmentContainers.values()[i].container;
            }

            return array;
        }
    }

    /**
     * Public screens, each a group of containers shown together. Every screen after login includes
     * the title bar, and the four editors add the bottom navigation.
     */
    public enum FragmentSets {
        /**
         * The first two arguments are animation resources, with 0 for SPLASH's second. Sets built
         * without them use the base class defaults.
         */
        SPLASH(new SupportFragmentActivityBase.FragmentSet(R.anim.fade_in_splash, 0, new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.SPLASH.container})),
        LOGIN(new SupportFragmentActivityBase.FragmentSet(R.anim.slide_down, R.anim.slide_up, new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.LOGIN.container})),
        EVENT_SELECTION(new SupportFragmentActivityBase.FragmentSet(R.anim.fade_in, R.anim.fade_out, new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.TITLE_BAR.container, FragmentContainers.EVENT_SELECTION.container})),
        EVENT_MENU(new SupportFragmentActivityBase.FragmentSet(R.anim.fade_in, R.anim.fade_out, new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.TITLE_BAR.container, FragmentContainers.EVENT_MENU.container})),
        /**
         * Editor sets stack title bar, editor and bottom navigation, in that order.
         */
        ASSISTANCE(new SupportFragmentActivityBase.FragmentSet(new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.TITLE_BAR.container, FragmentContainers.ASSISTANCE.container, FragmentContainers.EDITOR_BOTTOM_NAVIGATION.container})),
        INCIDENT(new SupportFragmentActivityBase.FragmentSet(new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.TITLE_BAR.container, FragmentContainers.INCIDENT.container, FragmentContainers.EDITOR_BOTTOM_NAVIGATION.container})),
        STRUCTURES(new SupportFragmentActivityBase.FragmentSet(new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.TITLE_BAR.container, FragmentContainers.STRUCTURES.container, FragmentContainers.EDITOR_BOTTOM_NAVIGATION.container})),
        CLOSE_CALL(new SupportFragmentActivityBase.FragmentSet(new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.TITLE_BAR.container, FragmentContainers.CLOSE_CALL.container, FragmentContainers.EDITOR_BOTTOM_NAVIGATION.container})),
        COUNTERS(new SupportFragmentActivityBase.FragmentSet(new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.TITLE_BAR.container, FragmentContainers.COUNTERS.container})),
        INSPECTIONS(new SupportFragmentActivityBase.FragmentSet(new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.TITLE_BAR.container, FragmentContainers.INSPECTIONS.container})),
        OWN_LOG_ENTRIES(new SupportFragmentActivityBase.FragmentSet(new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.TITLE_BAR.container, FragmentContainers.OWN_LOG_ENTRIES.container})),
        ALL_LOG_ENTRIES(new SupportFragmentActivityBase.FragmentSet(new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.TITLE_BAR.container, FragmentContainers.ALL_LOG_ENTRIES.container})),
        ON_SHIFT(new SupportFragmentActivityBase.FragmentSet(new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.TITLE_BAR.container, FragmentContainers.ON_SHIFT.container})),
        CALL_TO_SHIFT(new SupportFragmentActivityBase.FragmentSet(new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.TITLE_BAR.container, FragmentContainers.CALL_TO_SHIFT.container})),
        INFO_MESSAGES(new SupportFragmentActivityBase.FragmentSet(new SupportFragmentActivityBase.FragmentContainer[]{FragmentContainers.TITLE_BAR.container, FragmentContainers.INFO_MESSAGES.container}));

        /**
         * Compared by identity in fromValue and in the base class's current set, so it must never
         * be replaced with a new object.
         */
        public SupportFragmentActivityBase.FragmentSet set;

        FragmentSets(SupportFragmentActivityBase.FragmentSet set) {
            this.set = set;
        }

        /**
         * Linear search by reference equality. It returns null for any set not declared here,
         * which preShowFragmentSet and postShowFragmentSet check for.
         */
        public static FragmentSets fromValue(SupportFragmentActivityBase.FragmentSet set) {
            for (FragmentSets value : FragmentSets.values()) {
                if (value.set == set) {
                    return value;
                }
            }

            return null;
        }

        /**
         * Builds the array in declaration order for initFragmentSet.
         */
        public static SupportFragmentActivityBase.FragmentSet [] getAsArray() {
            SupportFragmentActivityBase.FragmentSet [] array = new SupportFragmentActivityBase.FragmentSet [FragmentSets.values().length];
            for (int i = 0; i < FragmentSets.values().length; i++) {
                array[i] = FragmentSets.values()[i].set;
            }

            return array;
        }
    }
}
