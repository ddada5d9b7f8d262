/*
 * Stand-in for Google Maps (play-services-maps), which is not served for the support library:
 * only the members that the app's GoogleMapView calls. The map keeps its camera and markers and
 * draws a plain view; it renders no tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A change of the camera: turns the current position into the new one. */
public final class CameraUpdate {

    interface Change {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
