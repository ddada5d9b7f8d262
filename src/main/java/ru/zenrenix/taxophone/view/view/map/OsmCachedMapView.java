/*
 * Builds the OSM map on the cached XYTileSource from LocationProvider, with a tiles overlay that
 * LocationProvider creates around the same tile provider.
 */
package ru.zenrenix.taxophone.view.view.map;

import android.app.Activity;
import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.map.LocationProvider;

public class OsmCachedMapView extends OsmMapView {

    public OsmCachedMapView(Context context) {
        super(context);
    }

    @Override
    protected void configureTileSource(MapView mapView) {
        // The context is cast to Activity, so this view needs an Activity context.
        org.osmdroid.tileprovider.tilesource.XYTileSource cachedSource = LocationProvider.getInstance().getCachedTileSource((Activity) getContext());
        // The provider is built with the application instance, not the view's context, and its
        // tile source is set afterwards.
        MapTileProviderBasic mapTileProviderArray = new MapTileProviderBasic(TaxophoneApplication.getInstance());
        mapTileProviderArray.setTileSource(cachedSource);
        // The map's own completion handler is attached, so the map redraws as tiles arrive.
        mapTileProviderArray.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        mapView.setTileProvider(mapTileProviderArray);

        // LocationProvider builds the overlay around this same provider, so map and overlay read
        // the same tiles.
        TilesOverlay mapTileOverlay = LocationProvider.getInstance().createCacheOverlay(mapTileProviderArray, (Activity) getContext());
        mapView.getOverlayManager().setTilesOverlay(mapTileOverlay);
    }
}
