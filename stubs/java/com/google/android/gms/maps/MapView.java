// Stand-in for com.google.android.gms.maps.MapView (play-services-maps): a plain view instead of map tiles.
// It draws a solid background with the markers placed around the camera target, and a tap picks the
// position under the finger and reports it to the map's click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8E4D8);
        setWillNotDraw(false);
        markerPaint.setColor(0xFFD32F2F);
    }

    /**
     * Hands the map to the callback from the main thread's queue, as Play services does.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    // The lifecycle calls that a MapView needs forwarded. This view loads and holds nothing, so they
    // have nothing to do.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    /**
     * Pixels per degree at the camera's zoom: the whole world is 256 dp wide at zoom 0.
     */
    private double pixelsPerDegree() {
        return 256 * getResources().getDisplayMetrics().density * Math.pow(2, map.zoom) / 360;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            return;
        }
        double scale = pixelsPerDegree();
        for (Marker marker : map.markers) {
            float x = (float) (getWidth() / 2.0 + (marker.getPosition().longitude - map.target.longitude) * scale);
            float y = (float) (getHeight() / 2.0 - (marker.getPosition().latitude - map.target.latitude) * scale);
            canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map != null && map.clickListener != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
            double scale = pixelsPerDegree();
            map.clickListener.onMapClick(new LatLng(map.target.latitude - (event.getY() - getHeight() / 2.0) / scale,
                    map.target.longitude + (event.getX() - getWidth() / 2.0) / scale));
        }
        return true;
    }
}
