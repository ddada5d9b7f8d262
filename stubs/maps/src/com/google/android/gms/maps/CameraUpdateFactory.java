/*
 * Stand-in for Google Maps (play-services-maps), which is not served for the support library:
 * only the members that the app's GoogleMapView calls. The map keeps its camera and markers and
 * draws a plain view; it renders no tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(target, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(target, zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(current.target, zoom));
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padded area. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((current, w, h) -> {
            double lonSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
            double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-9);
            double fitW = Math.max(width - 2 * padding, 1) * 360.0 / (256 * lonSpan);
            double fitH = Math.max(height - 2 * padding, 1) * 360.0 / (256 * latSpan);
            float zoom = (float) (Math.log(Math.min(fitW, fitH)) / Math.log(2));
            return new CameraPosition(bounds.getCenter(), Math.max(2f, Math.min(21f, zoom)));
        });
    }
}
