/*
 * Shows a full-screen dialog with a map where the user picks a location by tapping, or asks the
 * host for a fresh fix with the locate button, and then returns the choice with OK. The listener
 * comes from setListener rather than onAttach. Each lifecycle callback is forwarded to the
 * MapView, as the map library requires. onMapReady seeds the map from the listener's cached
 * location through updateLocation, which moves the camera and marker and starts an address lookup.
 * updateAddress resolves the address off the UI thread and drops a result if a different Location
 * object has been set in the meantime.
 */
package fi.solnotec.pokeloki.fragments;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.R;

public class MapDialogFragment extends DialogFragment implements OnMapReadyCallback {
    public static final String TAG = "MapDialogFragment";
    public static final String TAG_FRAGMENT = "MapDialogFragment";

    public interface MapDialogListener {
        public void requestLocationUpdate();
        public void setLocationFromMap(Location location);
        public Location getCachedLocation();
    }

    /**
     * Set only through setListener; while null, the locate and OK buttons send nothing and
     * onMapReady places no marker.
     */
    private MapDialogListener mListener;

    Context mContext;

    private GoogleMap mGoogleMap;
    private Marker mMapMarker;

    MapView mMapView;
    TextView mAddressView;
    View mProgressView;

    /**
     * The chosen location: replaced by updateLocation, changed in place by map taps and handed to
     * the listener on OK as the same object.
     */
    private Location mLocation;

    View mRootView;

    public MapDialogFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.logF();
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();

        mRootView = inflater.inflate(R.layout.fragment_dialog_map, container, false);

        // Holds a Location with no coordinates set, so OK has something to return before the map
        // or host supplies a position.
        mLocation = new Location("self");

        mMapView = (MapView) mRootView.findViewById(R.id.map_dialog_map);
        // MapView needs the saved state in onCreate, and getMapAsync calls onMapReady later, once
        // the map is usable.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        mAddressView = (TextView) mRootView.findViewById(R.id.map_dialog_address);
        mProgressView = mRootView.findViewById(R.id.map_dialog_progress);

        View locateButton = mRootView.findViewById(R.id.map_dialog_button_locate);
        locateButton.setOnClickListener(view -> {
            Logger.logF();
            if (mListener != null) {
                // Request location update from listener
                mProgressView.setVisibility(View.VISIBLE);
                // The progress view shown above is hidden only in updateLocation, so the host is
                // expected to answer by calling it.
                mListener.requestLocationUpdate();
            }
        });

        View cancelButton = mRootView.findViewById(R.id.map_dialog_button_cancel);
        cancelButton.setOnClickListener(view -> {
            Logger.logF();
            dismiss();
        });

        View okButton = mRootView.findViewById(R.id.map_dialog_button_ok);
        okButton.setOnClickListener(view -> {
            Logger.logF();
            if (mListener != null) {
                // If nothing was picked, this is the placeholder or cached Location set earlier.
                mListener.setLocationFromMap(mLocation);
            }

            dismiss();
        });

        return mRootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.logF();

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is removed here, before the dialog's content is set up.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logF();

        mMapView.onStart();
    }

    @Override
    public void onResume() {
        Logger.logF();

        // Make the dialog nicely cover the whole screen
        Dialog dialog = getDialog();
        Window window = null;
        if (dialog != null) {
            window = dialog.getWindow();
        }
        if (window != null) {
            // Full width and height are applied before super.onResume and before the map view
            // resumes.
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }

        super.onResume();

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

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.logF();

        // The map view is destroyed in onDestroy, together with the fragment, rather than in
        // onDestroyView.
        mMapView.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.logF();
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.logF();
        mMapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Logger.logF();

        mGoogleMap = googleMap;

        // Take location from listener's cache.
        if (mListener != null) {
            Location location = mListener.getCachedLocation();
            // A null cache gives a fresh Location, so a marker is still placed on the map.
            if (location == null) {
                location = new Location("self");
            }
            updateLocation(location);
        }

        // A tap moves the marker and overwrites mLocation's coordinates in place; since the object
        // stays the same, a lookup already running for it is not treated as stale.
        mGoogleMap.setOnMapClickListener(latLng -> {
            Logger.logF();
            if (mMapMarker != null) {
                mMapMarker.setPosition(latLng);
            }

            if (mLocation != null) {
                mLocation.setLatitude(latLng.latitude);
                mLocation.setLongitude(latLng.longitude);
            }

            updateAddress();
        });
    }

    public void setListener(MapDialogListener listener) {
        Logger.logF();
        mListener = listener;
    }

    /**
     * Stores the passed object itself, hides the progress view, zooms the camera to level 16 and
     * creates the marker on first use; called before the map is ready, it logs an error and the
     * marker is created on a later call.
     */
    public void updateLocation(Location location) {
        Logger.logF();

        mLocation = location;
        mProgressView.setVisibility(View.GONE);

        LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        if (mGoogleMap != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
        }

        if (mMapMarker != null) {
            mMapMarker.setPosition(latLng);
        }
        else {
            if (mGoogleMap != null) {
                MarkerOptions options = new MarkerOptions();
                options.position(latLng);

                mMapMarker = mGoogleMap.addMarker(options);
            }
            else {
                Logger.logE(TAG, "Google Map is NULL! Cannot initialize map marker.");
            }
        }

        updateAddress();
    }

    /**
     * Resolves the address through EditorLocationFragment off the UI thread, as the lookup may go
     * to the network, and shows it unless another location has been set meanwhile. It shows empty
     * text when there is no location.
     */
    private void updateAddress() {
        Logger.logF();

        if (mLocation != null) {
            LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            // Captured so the callback can compare by identity; only a different Location object
            // set through updateLocation makes a pending result be dropped.
            Location location = mLocation;
            EditorLocationFragment.getAddressFromLatLngInBackground(mContext, latLng, address -> {
                if (location != mLocation) {
                    return;
                }
                Logger.logD(TAG, "Address updated to " + address);

                mAddressView.setText(address);
            });
        }
        else {
            mAddressView.setText("");
        }
    }
}
