/*
 * Stand-in for Google Maps (play-services-maps), which is not served for the support library:
 * only the members that the app's GoogleMapView calls. The map keeps its camera and markers and
 * draws a plain view; it renders no tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            callback.onMapReady(map);
        } else {
            pending.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PlainMapView view = new PlainMapView(inflater.getContext());
        map = new GoogleMap(view);
        view.map = map;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending) {
            callback.onMapReady(map);
        }
        pending.clear();
    }

    /** A plain map: a land-coloured field with a grid, and a dot for each marker. */
    static class PlainMapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        GoogleMap map;

        PlainMapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(232, 236, 224));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setColor(Color.rgb(200, 205, 190));
            for (int x = 0; x < getWidth(); x += 64) {
                canvas.drawLine(x, 0, x, getHeight(), paint);
            }
            for (int y = 0; y < getHeight(); y += 64) {
                canvas.drawLine(0, y, getWidth(), y, paint);
            }
            paint.setColor(Color.rgb(33, 33, 33));
            double degreesPerPixel = 360.0 / (256 * Math.pow(2, map.getCameraPosition().zoom));
            LatLng target = map.getCameraPosition().target;
            for (Marker marker : map.markers) {
                float x = (float) (getWidth() / 2.0 + (marker.getPosition().longitude - target.longitude) / degreesPerPixel);
                // Latitude is spread linearly over pixels here, whereas the real map uses Web
                // Mercator, so away from the target these dots sit off where real markers would.
                float y = (float) (getHeight() / 2.0 - (marker.getPosition().latitude - target.latitude) / degreesPerPixel);
                canvas.drawCircle(x, y, 12, paint);
            }
        }
    }
}
