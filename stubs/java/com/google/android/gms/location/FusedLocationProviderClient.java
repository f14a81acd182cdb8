// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location): the
// device's position from Android's LocationManager, the newest last known fix of the GPS and network
// providers, through a Task. A missing location permission fails the Task with its SecurityException.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Answers the newest fix, as getLastLocation; a cancelled token cancels the Task.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        return cancellationToken.isCancellationRequested() ? Tasks.forCanceled() : getLastLocation();
    }
}
