package ru.zenrenix.taxophone.view.view.map;

import android.app.Activity;
import android.content.Context;

import org.osmdroid.c.j;
import org.osmdroid.views.MapView;
import org.osmdroid.views.a.h;

import ru.zenrenix.taxophone.provider.map.LocationProvider;

public class OsmStandardMapView extends OsmMapView {

    public OsmStandardMapView(Context context) {
        super(context);
    }

    @Override
    protected void configureTileSource(MapView mapView) {
        // Requires the view's context to be an Activity; any other context throws
        // ClassCastException here.
        org.osmdroid.c.c.g standardSource = LocationProvider.getInstance().getStandardTileSource((Activity) getContext());
        j mapTileProviderArray = new j(getContext(), standardSource);
        h mapTileOverlay = new h(mapTileProviderArray, getContext());
        // The same provider backs both mapView and the overlay added below.
        mapView.setTileProvider(mapTileProviderArray);

        mapView.getOverlayManager().a(mapTileOverlay);
    }
}
