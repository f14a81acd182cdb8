// Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps): the map's gesture settings.
// The stand-in MapView never pans (a tap only picks a position), so turning panning off changes nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setScrollGesturesEnabled(boolean enabled) {
    }
}
