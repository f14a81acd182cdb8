// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps): a marker on the map; moving
// it redraws the map.
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {

    private final View mapView;
    private LatLng position;

    public Marker(View mapView, LatLng position) {
        this.mapView = mapView;
        this.position = position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
        mapView.invalidate();
    }

    public LatLng getPosition() {
        return position;
    }
}
