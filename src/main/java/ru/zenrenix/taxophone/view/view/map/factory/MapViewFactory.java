package ru.zenrenix.taxophone.view.view.map.factory;

import android.content.Context;

import ru.zenrenix.taxophone.provider.map.LocationProvider;
import ru.zenrenix.taxophone.view.view.map.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.OsmAlternateMapView;
import ru.zenrenix.taxophone.view.view.map.OsmCachedMapView;
import ru.zenrenix.taxophone.view.view.map.OsmMapView;
import ru.zenrenix.taxophone.view.view.map.OsmStandardMapView;
import ru.zenrenix.taxophone.view.view.model.AddressType;

/**
 * Создаёт карту того вида, который задан в настройках службы ({@link LocationProvider#getMapType()}).
 */
public class MapViewFactory {

    /**
     * With a listener the map is the main screen's address picker: the pin, the location button
     * and the gestures are on, and the pin position is corrected for the pin's offset from the
     * centre. Without one it only shows. No address is selected until the caller sets one.
     */
    public BaseMapView create(Context context, BaseMapView.MapViewListener listener) {
        LocationProvider.MapType mapType = LocationProvider.getInstance().getMapType();
        BaseMapView mapView;

        switch (mapType) {
            case OSM:
                mapView = new OsmMapView(context);
                break;
            case OSM_STANDARD:
                mapView = new OsmStandardMapView(context);
                break;
            case OSM_ALTERNATE:
                mapView = new OsmAlternateMapView(context);
                break;
            case OSM_CACHED:
                mapView = new OsmCachedMapView(context);
                break;
            default:
                mapView = new GoogleMapView(context);
        }

        mapView.setMapType(mapType);
        mapView.setListener(listener);
        mapView.setAddressTypeToSelectByMoving(AddressType.NONE);
        if (listener != null) {
            mapView.setShouldShowCurrentPositionPin(true);
            mapView.setShouldShowFindCurrentLocationButton(true);
            mapView.setMapUserInteractionEnabled(true);
            mapView.setShouldUseCoordinatesCorrection(true);
        }
        mapView.initViews();

        return mapView;
    }
}
