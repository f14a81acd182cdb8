// Stand-in for com.google.android.gms.location.LocationRequest (play-services-location): the priority
// constant given to getCurrentLocation (same value as in Play services).
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
}
