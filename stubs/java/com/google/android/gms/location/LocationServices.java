// Stand-in for com.google.android.gms.location.LocationServices (play-services-location): makes the fused
// location client, which here answers from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
