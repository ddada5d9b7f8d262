/*
 * Draws the map with osmdroid: a MapView is inflated into current_map_container, and subclasses
 * choose tiles through configureTileSource (MAPNIK by default). initializeMap must run first,
 * because it creates mapView, the subjects, the marker map and the click listener. Markers live in
 * one ItemizedOverlayWithFocus that is rebuilt on each update, and taps are resolved through
 * markerDataMap to ids on markerClickSubject. User scrolls publish the map centre on
 * cameraPositionSubject. The pin correction comes from dimension resources and the ground
 * resolution, not from the pin view.
 */
package ru.zenrenix.taxophone.view.view.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.subjects.PublishSubject;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Overlay;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.map.LocationProvider;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.geo.DistanceUtils;
import ru.zenrenix.taxophone.view.view.CustomMarkerView;
import ru.zenrenix.taxophone.view.view.model.AddressMarker;
import ru.zenrenix.taxophone.view.view.model.MapMarker;

public class OsmMapView extends BaseMapView {

    protected MapView mapView;

    private PublishSubject<AddressMarker> cameraPositionSubject;
    private PublishSubject<Integer> markerClickSubject;
    /**
     * Created in subscribeToCameraMovement and passed to each overlay built afterwards; after
     * clearSubscriptions, new overlays get null.
     */
    private OnItemGestureListener<org.osmdroid.views.overlay.OverlayItem> markerClickListener;
    private Overlay markerOverlay;
    private HashMap<org.osmdroid.views.overlay.OverlayItem, MapMarker> markerDataMap;
    /**
     * Integer working zoom for the stepped zoom-out, lowered by one on each animateCameraTo step.
     */
    private int zoomLevel;
    private boolean userTouching;

    public OsmMapView(Context context) {
        super(context);
    }

    @Override
    protected void onMarkersUpdated(List<MapMarker> markers) {
        // The previous overlay is removed before a new one is built, so a null list leaves the map
        // with no markers.
        if (markerOverlay != null) {
            mapView.getOverlays().remove(markerOverlay);
            markerDataMap.clear();
            markerOverlay = null;
        }
        if (markers != null) {
            List<org.osmdroid.views.overlay.OverlayItem> items = new ArrayList<>();
            for (MapMarker marker : markers) {
                GeoPoint markerLocation = new GeoPoint(marker.getLatitude(), marker.getLongitude());
                // The title and subtitle are fixed strings, not taken from the marker.
                org.osmdroid.views.overlay.OverlayItem item = new org.osmdroid.views.overlay.OverlayItem("title", "subtitle", markerLocation);
                CustomMarkerView customView = new CustomMarkerView(getContext());
                customView.setRootViewLayoutResource(marker.getLayoutResource());
                customView.setImageViews(marker.getImageViews());
                customView.setTextViewString(marker.getText());
                customView.initLayout();
                customView.applyViews();
                Bitmap bitmapView = ResourceUtils.viewToBitmap(customView);
                item.setMarker(new BitmapDrawable(getResources(), bitmapView));
                items.add(item);
                // The same item instance given to the overlay is the key, so onItemSingleTapUp
                // finds its MapMarker.
                markerDataMap.put(item, marker);
            }
            // An empty list still produces an empty overlay.
            markerOverlay = new ItemizedOverlayWithFocus<>(getContext(), items,this.markerClickListener);
            mapView.getOverlays().add(markerOverlay);
            // Forces a redraw so the new overlay shows at once.
            mapView.invalidate();
        }
    }

    /**
     * Default tile source; the subclasses replace this.
     */
    protected void configureTileSource(MapView mapView) {
        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
    }

    @Override
    public void moveToPosition(AddressMarker position) {
        initialPositionApplied = true;
        zoomLevel = LocationProvider.getInstance().getZoom();
        // A stored zoom above 13 starts the stepped zoom-out; at 13 or lower the camera only
        // moves to the position at that zoom.
        animateCameraTo(position);
    }

    @Override
    protected void moveToPositionWithRoute(AddressMarker position, List<AddressMarker> route) {
        // The box holds only the route points. The map is centred on position, and zoomToSpan then
        // picks a zoom from the route's latitude and longitude span.
        ArrayList<GeoPoint> geoRoute = new ArrayList<>();
        for (AddressMarker marker : route) {
            geoRoute.add(marker.toGeoPoint());
        }
        org.osmdroid.util.BoundingBox latLngBounds = org.osmdroid.util.BoundingBox.fromGeoPoints(geoRoute);
        mapView.getController().setCenter(position.toGeoPoint());
        this.mapView.getController().zoomToSpan(latLngBounds.getLatitudeSpan(), latLngBounds.getLongitudeSpan());
    }

    @Override
    public void moveToPositionWithFlags(AddressMarker position, boolean animated, boolean userInteraction) {
        // The flag is stored before the validity check, as in the Google version.
        userTouching = userInteraction;

        //не переходим на невалидную точку
        if (position == null || position.getLongitude() == 0 || position.getLatitude() == 0)
            return;

        GeoPoint mapPoint;
        // computeOffsetPoint with false moves the latitude south by the pin offset, the reverse of
        // getPinPosition, so position lands under the pin.
        if (useCoordinatesCorrection) {
            AddressMarker offsetMarker = computeOffsetPoint(position, false);
            mapPoint = new GeoPoint(offsetMarker.getLatitude(), offsetMarker.getLongitude());
        } else mapPoint = new GeoPoint(position.getLatitude(), position.getLongitude());

        mapView.getController().animateTo(mapPoint);
    }

    @Override
    protected void initializeMap() {
        // The marker map and subjects exist only after this runs.
        markerDataMap = new HashMap<>();
        cameraPositionSubject = PublishSubject.create();
        markerClickSubject = PublishSubject.create();
        ViewGroup rootView = findViewById(R.id.current_map_container);
        // The OSM layout is attached to the container before mapView can be looked up by id.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_osm_map_view, rootView, true);
        mapView = findViewById(R.id.osm_map_view);

        // Pinch gestures zoom the map, and no on-screen zoom buttons are shown.
        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);

        // The zoom is applied and the listeners set before the tile source, and all of this needs
        // mapView from the lines above.
        onMapShown();
        subscribeToCameraMovement();
        configureTileSource(mapView);
    }

    @Override
    protected void onMapShown() {
        mapView.getController().setZoom(LocationProvider.getInstance().getZoom());
    }

    protected void subscribeToCameraMovement() {
        mapView.setMapListener(new org.osmdroid.events.MapListener() {
            @Override
            public boolean onScroll(org.osmdroid.events.ScrollEvent event) {
                AddressMarker newPosition = new AddressMarker();

                // With correction, the centre is first shifted north to the pin's point; in both
                // branches nothing is published unless the user touched the map.
                if (useCoordinatesCorrection) {
                    newPosition.setLatitude(mapView.getMapCenter().getLatitude());
                    newPosition.setLongitude(mapView.getMapCenter().getLongitude());
                    newPosition = computeOffsetPoint(newPosition, true);
                    if (!userTouching)
                        return false;
                }
                else {
                    if (!userTouching)
                        return false;
                }

                cameraPositionSubject.onNext(newPosition);
                return false;
            }

            @Override
            public boolean onZoom(org.osmdroid.events.ZoomEvent event) {
                return false;
            }
        });
        markerClickListener = new OnItemGestureListener<org.osmdroid.views.overlay.OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(int index, org.osmdroid.views.overlay.OverlayItem item) {
                // Items without a MapMarker or without an id publish nothing; returning false
                // reports the tap as not handled.
                MapMarker mapMarker = markerDataMap.get(item);
                if (mapMarker != null && mapMarker.getId() != null) {
                    markerClickSubject.onNext(mapMarker.getId());
                }
                return false;
            }

            @Override
            public boolean onItemLongPress(int index, org.osmdroid.views.overlay.OverlayItem item) {
                return false;
            }
        };
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        userTouching = true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected boolean isMapReady() {
        // mapView is built at once in initializeMap, so there is no waiting for a callback.
        return true;
    }

    @Override
    public void refreshMap() {
        // With false, the camera stops where it is instead of jumping to the animation's end
        // point.
        mapView.getController().stopAnimation(false);
        initialPositionApplied = false;
    }

    @Override
    public void clearSubscriptions() {
        // The listeners are dropped and the tile provider detached, so this map view should not
        // load tiles afterwards.
        markerClickListener = null;
        mapView.setMapListener(null);
        mapView.getTileProvider().detach();
    }

    @Override
    protected PublishSubject<AddressMarker> getCameraPositionObservable() {
        return cameraPositionSubject;
    }

    @Override
    protected PublishSubject<Integer> getMarkerClickObservable() {
        return markerClickSubject;
    }

    @Override
    protected AddressMarker getPinPosition() {
        // The centre is shifted north (true adds latDelta), giving the point under the pin.
        org.osmdroid.api.IGeoPoint mapCenter = mapView.getMapCenter();
        return computeOffsetPoint(new AddressMarker(mapCenter.getLatitude(), mapCenter.getLongitude()), true);
    }

    // Shifts the latitude by the screen distance between the map center and the pin
    private AddressMarker computeOffsetPoint(AddressMarker source, boolean subtract) {
        // Ground resolution is metres per pixel at this latitude and zoom. For example, a 1600 px
        // tall view with 200 px of pin margin and icon gives 800 - 200 = 600 px. At 1 m/px that is
        // 600 m, truncated to whole metres, then turned into a latitude delta.
        double initialResolution = TileSystem.GroundResolution(source.getLatitude(), mapView.getZoomLevel());
        int markerHeightWithMargins = Math.round(getResources().getDimension(R.dimen.main_activity_map_view_pin_top_margin)) +
                Math.round(getResources().getDimension(R.dimen.large_icon_size));
        int offsetInMetres = (int)((getHeight() / 2 - markerHeightWithMargins) * initialResolution);

        double latDelta = DistanceUtils.metresToLatitudeDelta(offsetInMetres, source.getLatitude());
        AddressMarker offsetPoint = new AddressMarker();
        offsetPoint.setLongitude(source.getLongitude());
        offsetPoint.setLatitude( source.getLatitude() - (subtract ? -latDelta : latDelta) );
        return offsetPoint;
    }

    // Centers on the position and lowers the zoom by one step every 15 seconds down to 13
    private void animateCameraTo(final AddressMarker position) {
        // The Handler uses the calling thread's looper, and each call creates its own handler and
        // chain.
        final Handler handler = new Handler();

        final Runnable r = new Runnable() {
            public void run() {
                GeoPoint point = new GeoPoint(position.getLatitude(), position.getLongitude());

                // Each step sets zoomLevel and recentres. Starting at 16, steps run at 0, 15, 30
                // and 45 s with zooms 16, 15, 14 and 13, and then the chain stops.
                mapView.getController().setZoom(zoomLevel);
                mapView.getController().animateTo(point);

                if (zoomLevel > 13) {
                    zoomLevel--;
                    handler.postDelayed(this, 15000);
                }
                else {
                    // This clears only what is still queued on this call's handler; chains from
                    // other calls keep running.
                    handler.removeCallbacksAndMessages(null);
                }
            }
        };

        // The first step is queued instead of run directly, so it runs on the looper's next pass.
        handler.post(r);
    }
}
