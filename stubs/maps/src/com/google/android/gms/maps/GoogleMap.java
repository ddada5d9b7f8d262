/*
 * Stand-in for Google Maps (play-services-maps), which is not served for the support library:
 * only the members that the app's GoogleMapView calls. The map keeps its camera and markers and
 * draws a plain view; it renders no tiles.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnCameraIdleListener idleListener;
    private CancelableCallback running;
    private Runnable finish;
    private int nextMarkerId;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, markers);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        apply(update);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** Moves the camera at once and reports the end of the animation after its duration. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        stopAnimation();
        apply(update);
        running = callback;
        finish = () -> {
            CancelableCallback done = running;
            running = null;
            finish = null;
            if (done != null) {
                done.onFinish();
            }
        };
        handler.postDelayed(finish, durationMs);
    }

    public void stopAnimation() {
        if (finish != null) {
            handler.removeCallbacks(finish);
            finish = null;
        }
        CancelableCallback cancelled = running;
        running = null;
        if (cancelled != null) {
            cancelled.onCancel();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    /**
     * This stub drops the listener, so marker taps never reach the app; the real GoogleMap calls
     * it for each tapped marker.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    /**
     * Here the idle listener fires synchronously inside moveCamera and animateCamera, before any
     * finish callback; the real map reports idle later, once the camera stops.
     */
    private void apply(CameraUpdate update) {
        camera = update.change.apply(camera, view.getWidth(), view.getHeight());
        view.invalidate();
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }
}
