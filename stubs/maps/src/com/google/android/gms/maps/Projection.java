/*
 * Stand-in for Google Maps (play-services-maps), which is not served for the support library:
 * only the members that the app's GoogleMapView calls. The map keeps its camera and markers and
 * draws a plain view; it renders no tiles.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A flat projection around the camera target: 256 * 2^zoom pixels span 360 degrees. */
public final class Projection {

    private final CameraPosition camera;
    private final int widthPx;
    private final int heightPx;

    Projection(CameraPosition camera, int widthPx, int heightPx) {
        this.camera = camera;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }

    public LatLng fromScreenLocation(Point point) {
        double degreesPerPixel = 360.0 / (256 * Math.pow(2, camera.zoom));
        return new LatLng(camera.target.latitude - (point.y - heightPx / 2.0) * degreesPerPixel,
                camera.target.longitude + (point.x - widthPx / 2.0) * degreesPerPixel);
    }
}
