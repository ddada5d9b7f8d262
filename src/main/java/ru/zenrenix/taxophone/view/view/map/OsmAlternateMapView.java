/*
 * Builds the OSM map on the alternate XYTileSource from LocationProvider instead of the default
 * tiles, using one tile provider for both the map and its tiles overlay.
 */
package ru.zenrenix.taxophone.view.view.map;

import android.app.Activity;
import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.taxophone.provider.map.LocationProvider;

public class OsmAlternateMapView extends OsmMapView {

    public OsmAlternateMapView(Context context) {
        super(context);
    }

    @Override
    protected void configureTileSource(MapView mapView) {
        // The context is cast to Activity, so this view must be created with an Activity context
        // or this line throws ClassCastException.
        org.osmdroid.tileprovider.tilesource.XYTileSource alternateSource = LocationProvider.getInstance().getAlternateTileSource((Activity) getContext());
        MapTileProviderBasic mapTileProviderArray = new MapTileProviderBasic(getContext(), alternateSource);
        TilesOverlay mapTileOverlay = new TilesOverlay(mapTileProviderArray, getContext());
        // The map and the overlay share the same provider, so the tiles drawn come from the
        // alternate source.
        mapView.setTileProvider(mapTileProviderArray);

        mapView.getOverlayManager().setTilesOverlay(mapTileOverlay);
    }
}
