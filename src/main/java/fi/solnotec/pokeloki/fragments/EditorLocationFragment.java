/*
 * Edits one location as an expandable card: the collapsed part shows coordinates and a shortened
 * address, and the expanded part adds the full address and a map preview with a marker. The
 * location comes either from a map picker dialog, which calls back through MapDialogListener, or
 * from a typed address that is geocoded and picked from a list. Each route ends in setLocation,
 * which stores the Location and refreshes the texts and map, and user choices are then passed on
 * to the EditorLocationListener. The MapView receives the fragment's lifecycle events, and its map
 * loads on first expansion.
 */
package fi.solnotec.pokeloki.fragments;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Expandable card fragment for editing a location in the editor view hierarchy,
 * either from a map picker dialog or from a geocoded address.
 */
public class EditorLocationFragment extends Fragment
                                    implements OnMapReadyCallback,
                                               MapDialogFragment.MapDialogListener{
    private static final String TAG = EditorLocationFragment.class.getSimpleName();

    public static final String TAG_FRAGMENT = "EditorLocationFragment";

    /**
     * Host callbacks: permission requests, the location the user chose in the editor, and
     * expansion of the card.
     */
    public interface EditorLocationListener {
        void requestFineLocationPermission();
        void setLocationFromEditor(Location location);
        void onCardExpanded(Fragment fragment);
    }

    Context mContext;
    View mRootView;
    TextView mCoordinatesView;
    TextView mAddressView;
    View mSetFromMapButtonView;
    View mSetFromAddressButtonView;

    MaterialCardView mCardView;
    View mExpansionView;
    MapView mMapView;

    TextView mCoordinatesDetailView;
    TextView mAddressDetailView;

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Kept in a field rather than in the view, so it outlives view recreation; onCreateView only
     * creates a placeholder when it is still null.
     */
    private Location mLocation;
    /**
     * Non-null only between onMapReady and onDestroyView; updateMapView does nothing while it is
     * null.
     */
    private GoogleMap mGoogleMap;
    /**
     * A single marker per map, created on the first update and then only moved.
     */
    private Marker mMarker;
    /**
     * The map loads on first expansion only, and this flag keeps getMapAsync from running twice
     * for one view.
     */
    private boolean mMapInitialized = false;

    /**
     * Supplies the cancellation token for each current-location request.
     */
    private final CancellationTokenSource mCancellationTokenSource = new CancellationTokenSource();

    private EditorLocationListener mListener;

    public EditorLocationFragment() {
        Logger.logF();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.logF();
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Logger.logF();
        // Init location framework
        mFusedLocationClient = Global.getInstance().getLocationClient();

        // Build UI
        mRootView = inflater.inflate(R.layout.fragment_editor_location, parent, false);
        mCardView = mRootView.findViewById(R.id.editor_location_card);

        // Init location cache
        if (mLocation == null) {
            // A fresh Location has latitude and longitude 0.0, so until a real location is set the
            // card shows 0.000, 0.000 and a map centred there.
            mLocation = new Location("");
        }

        // Init main view
        mCoordinatesView = mRootView.findViewById(R.id.editor_location_card_coordinates);
        // Tapping the coordinates text opens the same map picker as the set-coordinates button.
        mCoordinatesView.setOnClickListener((view) -> {
            Logger.logF();
            showFromMapPickerDialog();
        });

        mAddressView = mRootView.findViewById(R.id.editor_location_card_address);
        // Tapping the address text opens the same address search as the set-address button.
        mAddressView.setOnClickListener((view) -> {
            Logger.logF();
            showFromAddressPickerDialog();
        });

        mExpansionView = mRootView.findViewById(R.id.editor_location_card_expansion);
        mCardView.setOnClickListener(view -> {
            Logger.logD(TAG, "User clicked card");
            if (mExpansionView.getVisibility() != View.VISIBLE) {
                // The card's layout change animates over 250 ms, and the listener is told only
                // when the animation ends, when the card has its expanded size.
                TransitionManager.beginDelayedTransition(mCardView,
                        new AutoTransition()
                                .setDuration(250)
                                .addListener(
                                        new TransitionListenerAdapter() {
                                            @Override
                                            public void onTransitionEnd(@NonNull Transition transition) {
                                                Logger.logF();
                                                if (mListener != null) {
                                                    mListener.onCardExpanded(EditorLocationFragment.this);
                                                }
                                            }
                                        }));
                mExpansionView.setVisibility(View.VISIBLE);
                // mMapView is assigned further down in onCreateView; this lambda only runs on a
                // click, after that method has returned. The map is requested once per view, and
                // onMapReady stores it.
                if (!mMapInitialized) {
                    mMapView.getMapAsync(this);
                    mMapInitialized = true;
                }
            } else {
                mExpansionView.setVisibility(View.GONE);
            }
        });

        // Init expansion view
        mCoordinatesDetailView = mRootView.findViewById(R.id.editor_location_card_coordinates_detail);
        mAddressDetailView = mRootView.findViewById(R.id.editor_location_card_address_detail);

        // Init map view
        mMapView = mRootView.findViewById(R.id.editor_location_card_map);
        // MapView must receive the fragment lifecycle calls itself, starting with onCreate and the
        // saved state; the overrides below forward the rest.
        mMapView.onCreate(savedInstanceState);

        mSetFromMapButtonView = mRootView.findViewById(R.id.editor_location_card_button_set_coordinates);
        mSetFromMapButtonView.setOnClickListener((view) -> {
            Logger.logF();
            showFromMapPickerDialog();
        });

        // Init address picker dialog triggers
        mSetFromAddressButtonView = mRootView.findViewById(R.id.editor_location_card_button_set_address);
        mSetFromAddressButtonView.setOnClickListener((view) -> {
            Logger.logF();
            showFromAddressPickerDialog();
        });

        // Reset visuals with defaults
        updateCoordinatesViews();
        // Starts a background address lookup for the current location; the address texts fill in
        // once it returns on the main thread.
        updateAddressViews();

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logF();
        // Forwards start to the MapView; pause and stop below mirror resume and start in reverse
        // order.
        mMapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        Logger.logF();
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.logF();
        mMapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Logger.logF();
        // A new view brings a new MapView, whose map loads again on its first expansion.
        mMapInitialized = false;
        // Dropping the map and marker makes updateMapView skip until onMapReady runs for the next
        // view's map.
        mGoogleMap = null;
        mMarker = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.logF();
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Logger.logF();
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.logF();
        // Lets the MapView store its own state in the fragment's bundle, which onCreate later
        // passes back to it.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.logF();
        mMapView.onLowMemory();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        Logger.logF();
        mGoogleMap = googleMap;
        // Scrolling is turned off so the preview stays centred on the location and does not pan.
        mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
        // setLocation may have run before the map was ready, so the camera and marker are placed
        // now from the cached location.
        updateMapView();
    }

    // ----------------------------------------------------------------------
    // Map dialog callback (location flows from dialog into the editor entry).
    // ----------------------------------------------------------------------

    @Override
    public Location getCachedLocation() {
        // The map dialog reads the editor's current location from here to start from.
        Logger.logF();
        return mLocation;
    }

    @Override
    public void requestLocationUpdate() {
        Logger.logF();
        // The result does not come back from this call; requestCurrentLocation later pushes it
        // into the open dialog through updateLocation.
        requestCurrentLocation();
    }

    @Override
    public void setLocationFromMap(Location location) {
        Logger.logF();
        // Updates this card first, then forwards the same Location object to the host.
        setLocation(location);
        if (mListener != null) {
            mListener.setLocationFromEditor(location);
        }
    }

    // ------------------------------------------------
    // State builders and other generic functionalities
    // ------------------------------------------------

    public void setListener(EditorLocationListener listener) {
        Logger.logF();
        mListener = listener;
    }

    public void setLocation(Location location) {
        // location must be non-null, since toString is called on it before anything is stored.
        Logger.logD(TAG, "Setting location to editor: " + location.toString());
        mLocation = location;
        updateCoordinatesViews();
        updateAddressViews();
        updateMapView();
    }

    private void updateCoordinatesViews() {
        Logger.logF();
        if (mLocation != null) {
            // Three decimals per coordinate in the device locale, for example 60.1234 and 24.5678
            // give 60.123, 24.568 where a dot is the decimal sign.
            String coordsDefault = String.format(
                    Locale.getDefault(),"%3.3f, %3.3f",
                    mLocation.getLatitude(), mLocation.getLongitude());
            SpannableString content = new SpannableString(coordsDefault);
            // The collapsed text is underlined over its whole length, while the detail view gets
            // the same text plain.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            mCoordinatesView.setText(content);
            mCoordinatesDetailView.setText(coordsDefault);
        } else {
            mCoordinatesView.setText("");
            mCoordinatesDetailView.setText("");
        }
    }

    private void updateAddressViews() {
        Logger.logF();
        if (mLocation != null) {
            LatLng latLng = new LatLng(
                    mLocation.getLatitude(), mLocation.getLongitude());
            // The address is shown unless another location has been set meanwhile.
            Location location = mLocation;
            getAddressFromLatLngInBackground(mContext, latLng, address -> {
                // Reference comparison: if setLocation stored another Location before this lookup
                // finished, the stale address is dropped so that it cannot overwrite newer text.
                if (location != mLocation) {
                    return;
                }
                // The lookup returns an empty string rather than null when it finds nothing or
                // fails, so that case takes this branch and shows an empty underlined text.
                if (address != null) {
                    // Update default view
                    int limit = 24;
                    String trail = "";
                    int comma = address.indexOf(",");
                    if (0 < comma && comma < limit) {
                        limit = comma;
                    } else {
                        trail = "…";
                    }
                    String shortened = address;
                    // Text no longer than the limit is shown whole, without an ellipsis.
                    if (address.length() > limit) {
                        shortened = address.substring(0, Math.min(limit, address.length()))
                                + trail;
                    }
                    SpannableString content = new SpannableString(shortened);
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    mAddressView.setText(content);
                    // Update expansion view
                    mAddressDetailView.setText(address);
                } else {
                    mAddressView.setText("");
                    mAddressDetailView.setText("");
                }
            });
        } else {
            mAddressView.setText("");
            mAddressDetailView.setText("");
        }
    }

    private void updateMapView() {
        Logger.logF();
        // Both the map and a location are required; until then the map is left untouched and
        // updated later from onMapReady or setLocation.
        if (mGoogleMap != null && mLocation != null) {
            LatLng coords = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            // Moves instantly to zoom level 11 without animating, then places or moves the single
            // marker.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coords, 11f));

            if (mMarker == null) {
                MarkerOptions options = new MarkerOptions();
                options.position(coords);
                mMarker = mGoogleMap.addMarker(options);
            } else {
                mMarker.setPosition(coords);
            }
        }
    }

    private void showFromMapPickerDialog() {
        Logger.logF();
        FragmentManager fm = getChildFragmentManager();
        // A new dialog is created each time. It is shown under the tag that requestCurrentLocation
        // later uses to find it.
        MapDialogFragment dialog = new MapDialogFragment();
        dialog.setListener(this);
        dialog.show(fm, MapDialogFragment.TAG_FRAGMENT);
    }

    private void showFromAddressPickerDialog() {
        Logger.logF();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated with no parent because the dialog builder hosts the view.
        View view = inflater.inflate(R.layout.fragment_dialog_address, null, false);
        TextInputLayout textLayout = view.findViewById(R.id.address_dialog_address);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
        builder.setTitle(getString(R.string.address_dialog_address_title))
                .setView(view)
                .setPositiveButton(getString(R.string.action_ok),
                        (dialog, which) -> {
                            Logger.logF();
                            EditText editText = textLayout.getEditText();
                            // Blank input is ignored, and the dialog simply closes without a
                            // search.
                            if (editText != null) {
                                String address = editText.getText().toString();
                                if (address != null && address.length() > 0) {
                                    showAddressSelectorDialog(address);
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.action_cancel),
                        (dialog, which) -> {
                            Logger.logF();
                        })
                .show();
    }

    /**
     * Geocodes the given query and lets the user pick one of the matching addresses.
     */
    private void showAddressSelectorDialog(String query) {
        Logger.logF();
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        try {
            // Asks for at most 10 matches. This runs on the calling thread, and an IOException
            // skips both dialogs and is only logged.
            final List<Address> addresses = geocoder.getFromLocationName(query, 10);
            List<String> content = new ArrayList<>();
            // The geocoder may answer null instead of an empty list when nothing matches.
            if (addresses != null) {
                for (Address address: addresses) {
                    // Exactly one entry is added per Address, so list position which in the item
                    // click maps directly to addresses.get(which).
                    content.add(address.getAddressLine(0));
                }
            }
            String[] adaptable = new String[content.size()];
            content.toArray(adaptable);
            if (adaptable.length == 0) {
                // With no matches, a snackbar stays until the user taps OK, and the location is
                // left unchanged.
                Snackbar.make(mRootView, R.string.address_dialog_not_found,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.action_ok,
                                (v) -> {
                                    Logger.logF();
                                })
                        .show();
            } else {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
                builder.setTitle(getString(R.string.address_dialog_selector_title))
                        .setItems(adaptable,
                                (dialog, which) -> {
                                    Logger.logF();
                                    Address address = addresses.get(which);
                                    // The new Location carries only latitude and longitude from
                                    // the chosen match; it is stored here and then passed to the
                                    // host.
                                    Location cache = new Location("GeoCoder");
                                    cache.setLatitude(address.getLatitude());
                                    cache.setLongitude(address.getLongitude());
                                    setLocation(cache);
                                    if (mListener != null) {
                                        mListener.setLocationFromEditor(cache);
                                    }
                                })
                        .setNegativeButton(getString(R.string.action_cancel),
                                (dialog, which) -> {
                                    Logger.logF();
                                })
                        .show();
            }
        } catch (IOException e) {
            Logger.logE(TAG, "Failed to decode address " + query, e);
        }
    }

    /**
     * Reverse-geocodes to the first address line of the single best match. It returns an empty
     * string when nothing is found, and any exception is logged and also yields an empty string.
     */
    public static String getAddressFromLatLng(Context context, LatLng latLng) {
        Logger.logF();
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String addressText = "";

        try {
            List<Address> addresses = geocoder.getFromLocation(
                    latLng.latitude,
                    latLng.longitude,
                    1);
            if (addresses.size() > 0) {
                Address address = addresses.get(0);
                addressText = address.getAddressLine(0);
            }
        } catch (Exception exc) {
            Logger.logE(TAG, "Failed to convert coordinates to address: " + latLng, exc);
        }

        return addressText;
    }

    /**
     * Looks the address up as getAddressFromLatLng does, off the UI thread, as the lookup may go to
     * the network, and hands it to onAddress on the main thread.
     */
    public static void getAddressFromLatLngInBackground(Context context, LatLng latLng,
                                                        Consumer<String> onAddress) {
        // Each call starts its own thread; the blocking lookup runs there, and only the result is
        // posted to the main looper for onAddress.
        new Thread(() -> {
            String address = getAddressFromLatLng(context, latLng);
            new Handler(Looper.getMainLooper()).post(() -> onAddress.accept(address));
        }).start();
    }

    private void requestCurrentLocation() {
        Logger.logF();
        // Without fine-location permission no request is made; the host is asked to obtain the
        // permission instead.
        if (ActivityCompat.checkSelfPermission(mContext, ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            // Asks for one high-accuracy fix. The result is only logged here, and a non-null
            // location is handed to the map dialog if it is still open.
            mFusedLocationClient.getCurrentLocation(
                    LocationRequest.PRIORITY_HIGH_ACCURACY,
                    mCancellationTokenSource.getToken())
                    .addOnCompleteListener(task -> {
                Logger.logF();
                String resultText;
                if (task.isSuccessful()) {
                    Location location = task.getResult();
                    if (location != null) {
                        resultText = "Location (success): " + location.getLatitude() + ", " + location.getLongitude();
                        // The dialog is looked up again on completion because it, or this
                        // fragment, may have closed while the request ran.
                        MapDialogFragment fragment = isAdded() ? (MapDialogFragment)getChildFragmentManager()
                                .findFragmentByTag(MapDialogFragment.TAG_FRAGMENT) : null;
                        if (fragment != null) {
                            fragment.updateLocation(location);
                        }
                    } else {
                        resultText = "Location (failed): null";
                    }
                } else {
                    Exception exception = task.getException();
                    resultText = "Exception thrown: " + exception;
                }
                Logger.logD(TAG, "Location request result: " + resultText);
            });
        } else {
            Logger.logE(TAG, "Fine location permission not granted, querying from user...");
            if (mListener != null) {
                mListener.requestFineLocationPermission();
            }
        }
    }

}
