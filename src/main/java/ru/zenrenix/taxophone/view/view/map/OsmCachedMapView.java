package ru.zenrenix.taxophone.view.view.map;

import android.app.Activity;
import android.content.Context;

import org.osmdroid.c.j;
import org.osmdroid.views.MapView;
import org.osmdroid.views.a.h;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.map.LocationProvider;

public class OsmCachedMapView extends OsmMapView {

    public OsmCachedMapView(Context context) {
        super(context);
    }

    @Override
    protected void configureTileSource(MapView mapView) {
        // Both LocationProvider calls here require the view's context to be an Activity.
        org.osmdroid.c.c.g cachedSource = LocationProvider.getInstance().getCachedTileSource((Activity) getContext());
        // This provider is built from the application instance rather than the view's context,
        // then given the cached source and the map's tile completion handler.
        j mapTileProviderArray = new j(TaxophoneApplication.getInstance());
        mapTileProviderArray.a(cachedSource);
        mapTileProviderArray.a(mapView.getTileRequestCompleteHandler());
        mapView.setTileProvider(mapTileProviderArray);

        h mapTileOverlay = LocationProvider.getInstance().createCacheOverlay(mapTileProviderArray, (Activity) getContext());
        mapView.getOverlayManager().a(mapTileOverlay);
    }
}
