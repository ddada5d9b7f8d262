/*
 * Draws the map with the Google Maps SDK inside a SupportMapFragment, turns each MapMarker into a
 * bitmap icon, and reports camera stops and marker taps through two PublishSubjects. initializeMap
 * creates the subjects and requests the map asynchronously. Until the callback stores googleMap,
 * the methods that check it for null skip their map calls. The userTouching flag is set by touch
 * dispatch and by moveToPositionWithFlags, and it decides whether a camera stop is published. When
 * useCoordinatesCorrection is on, the pin position is the camera target plus a latitude delta
 * measured between the map centre and the on-screen locationPin.
 */
package ru.zenrenix.taxophone.view.view.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.map.LocationProvider;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.CustomMarkerView;
import ru.zenrenix.taxophone.view.view.model.AddressMarker;
import ru.zenrenix.taxophone.view.view.model.MapMarker;

public class GoogleMapView extends BaseMapView {

    private GoogleMap googleMap;

    /**
     * Links each Google Marker on the map to the MapMarker it came from, so markers can be removed
     * on the next update and a tapped marker can be traced back to its id.
     */
    private HashMap<Marker, MapMarker> markerDataMap = new HashMap<>();
    private PublishSubject<AddressMarker> cameraPositionSubject;
    private PublishSubject<Integer> markerClickSubject;
    /**
     * Becomes true on any touch this view dispatches, and is overwritten by every
     * moveToPositionWithFlags call; camera-idle events are published only while it is true.
     */
    private boolean userTouching;

    public GoogleMapView(Context context) {
        super(context);
    }

    @Override
    protected void onMarkersUpdated(List<MapMarker> markers) {
        // Old markers are removed and forgotten before the null checks, so passing a null list, or
        // updating before the map exists, leaves no markers behind.
        for (Marker marker : markerDataMap.keySet())
            marker.remove();
        markerDataMap.clear();
        if (googleMap != null && markers != null) {
            for (MapMarker marker : markers) {

                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(marker.getLatitude(), marker.getLongitude()));

                // The custom view is used only to draw the icon: it is configured, laid out,
                // filled and then turned into a bitmap, and it is never added to a layout here.
                CustomMarkerView customView = new CustomMarkerView(getContext());
                customView.setRootViewLayoutResource(marker.getLayoutResource());
                customView.setImageViews(marker.getImageViews());
                customView.setTextViewString(marker.getText());
                customView.initLayout();
                customView.applyViews();
                Bitmap bitmapView = ResourceUtils.viewToBitmap(customView);
                options.icon(BitmapDescriptorFactory.fromBitmap(bitmapView));

                Marker googleMarker = googleMap.addMarker(options);
                // The returned Marker is the key that the click listener later matches against.
                markerDataMap.put(googleMarker, marker);
            }
        }
    }

    @Override
    public void moveToPosition(AddressMarker position) {
        initialPositionApplied = true;
        // The zoom comes from LocationProvider, not from the current camera, so each call restarts
        // from the stored level.
        float currentZoom = LocationProvider.getInstance().getZoom();

        // A stored zoom above 13 starts the animated zoom-out; at 13 or lower the camera only
        // moves to the position at that zoom.
        animateCameraTo(position, currentZoom);
    }

    @Override
    protected void moveToPositionWithRoute(AddressMarker position, List<AddressMarker> route) {
        // The bounds hold the position and every route point, so an empty route still yields a
        // valid box. The padding is 35% of the shorter screen side; for example, 1080x1920 gives
        // (int)(1080 * 0.35) = 378 px.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        builder.include(position.toLatLng());

        for (AddressMarker marker : route)
            builder.include(marker.toLatLng());

        //Отступы от краев экрана
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),
                screenWidth, screenHeight, (int) (Math.min(screenWidth, screenHeight) * 0.35));

        // Without a map, the bounds are built and then dropped.
        if (googleMap != null)
            googleMap.animateCamera(cu);
    }

    @Override
    public void moveToPositionWithFlags(AddressMarker position, boolean animated, boolean userInteraction) {
        // The flag is stored before the validity check, so even a rejected move changes whether
        // later camera stops are published.
        userTouching = userInteraction;
        //не переходим на невалидную точку
        if (googleMap != null && position != null && position.getLatitude() != 0 && position.getLongitude() != 0) {
            // The target is shifted by toCameraTarget, so the given position ends up under the pin
            // rather than at the exact map centre.
            CameraUpdate cameraMove = CameraUpdateFactory.newLatLng(toCameraTarget(position));
            // An animated move glides; otherwise the camera jumps at once.
            if (animated) {
                googleMap.animateCamera(cameraMove);
            } else {
                googleMap.moveCamera(cameraMove);
            }
        }
    }

    @Override
    protected void initializeMap() {

        // Fresh subjects are created on each call, and the getters return whichever is current, so
        // subscribers to earlier subjects receive nothing further.
        cameraPositionSubject = PublishSubject.create();
        markerClickSubject = PublishSubject.create();
        // The fragment is added only in an AppCompatActivity. Otherwise googleMap stays null and
        // isMapReady never returns true.
        if (getContext() != null && getContext() instanceof AppCompatActivity) {
            SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
            ((AppCompatActivity)getContext()).getSupportFragmentManager().beginTransaction().replace(R.id.current_map_container, supportMapFragment).commit();
            // The callback runs later. Its googleMap parameter shadows the field, so the field is
            // written through this. The final move passes userInteraction false, which keeps that
            // programmatic move from being published as a user camera change.
            supportMapFragment.getMapAsync(googleMap -> {
                if (googleMap == null)
                    return;
                this.googleMap = googleMap;
                updateMap();
                this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
                subscribeToCameraMovement();
                onMapShown();
                moveToPositionWithFlags(mapInitialPosition, false, false);
            });
        }
    }

    @Override
    protected void onMapShown() {
        // Only the zoom changes; the camera target stays where it is.
        CameraUpdate cameraMove = CameraUpdateFactory.zoomTo(LocationProvider.getInstance().getZoom());
        if (googleMap != null)
            googleMap.moveCamera(cameraMove);
    }

    protected void subscribeToCameraMovement() {
        if (googleMap == null)
            return;
        // When the user caused the stop, the corrected pin position is published, not the raw
        // camera target.
        googleMap.setOnCameraIdleListener(() -> {
            if (userTouching) {
                cameraPositionSubject.onNext(computePinPosition());
            }
        });
        googleMap.setOnMarkerClickListener(marker -> {
            // The tapped marker is found by comparing ids in a linear scan. The first match with a
            // non-null MapMarker id is published. Returning false lets the map go on with its
            // default marker click handling.
            for (Marker m : markerDataMap.keySet()) {
                if (m.getId().equals(marker.getId())) {
                    MapMarker mapMarker = markerDataMap.get(m);
                    Integer id = mapMarker != null ? mapMarker.getId() : null;
                    if (id != null) {
                        markerClickSubject.onNext(id);
                        break;
                    }
                }
            }
            return false;
        });
    }

    @Override

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch counts, including marker taps and pinch zooms, so the next camera stop is
        // published.
        userTouching = true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected boolean isMapReady() {
        return googleMap != null;
    }

    @Override
    public void refreshMap() {
        // Stopping the animation ends any zoom-out chain started by animateCameraTo, whose cancel
        // handler also clears initialPositionApplied.
        if (googleMap != null)
            googleMap.stopAnimation();
        initialPositionApplied = false;
    }

    @Override
    public void clearSubscriptions() {
        // Only the map reference is dropped. Afterwards isMapReady returns false and the
        // null-guarded methods do nothing.
        googleMap = null;
    }

    @Override
    public PublishSubject<AddressMarker> getCameraPositionObservable() {
        return cameraPositionSubject;
    }

    @Override
    public PublishSubject<Integer> getMarkerClickObservable() {
        return markerClickSubject;
    }

    @Override
    public AddressMarker getPinPosition() {
        return computePinPosition();
    }

    /**
     * Adds up getLeft through the parent chain until the parent is the root view. For example, a
     * pin at left 20 inside a parent at left 100, which sits directly in the root, gives 120. Each
     * parent must be a View for the cast.
     */
    private int getLeftOffset(View view) {
        if (view.getParent() == view.getRootView())
            return view.getLeft();
        else
            return view.getLeft() + getLeftOffset((View) view.getParent());
    }

    /**
     * Same walk as getLeftOffset, vertically.
     */
    private int getTopOffset(View view) {
        if (view.getParent() == view.getRootView())
            return view.getTop();
        else
            return view.getTop() + getTopOffset((View) view.getParent());
    }

    // Zooms out step by step by re-animating until the zoom reaches 13
    private void animateCameraTo(final AddressMarker location, final float zoom) {
        // Each step animates for 2000 ms. onFinish repeats with 0.025 less zoom while the zoom is
        // above 13, so starting at 14 takes about 40 more steps, roughly 80 seconds.
        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(location.toLatLng(), zoom);
        if (googleMap != null)
            googleMap.animateCamera(camera, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (zoom > 13f) {
                        animateCameraTo(location, zoom - 0.025f);
                    }
                }

                @Override
                public void onCancel() {
                    initialPositionApplied = false;
                }
            });
    }

    private LatLng toCameraTarget(AddressMarker position) {
        // Subtracting the pin delta centres the camera so that position lands under the pin;
        // computePinPosition adds the delta back.
        double delta = useCoordinatesCorrection ? getMarkerDelta().latitude : 0;
        // For example, if the pin centre sits 0.002 degrees north of the camera target, the camera
        // aims at position latitude minus 0.002, and the pin then covers position.
        return new LatLng(position.getLatitude() - delta, position.getLongitude());
    }

    /**
     * Projects the pin's on-screen centre to coordinates and keeps only the latitude difference
     * from the camera target; longitude is forced to 0, so only vertical offset is corrected. With
     * no map the delta is (0, 0).
     */
    private LatLng getMarkerDelta() {
        if (googleMap == null)
            return new LatLng(0, 0);

        LatLng mapCenterPoint = googleMap.getCameraPosition().target;
        int markerHeight = locationPin.getHeight();
        int markerWidth = locationPin.getWidth();
        int topOffset = getTopOffset(locationPin);
        int leftOffset = getLeftOffset(locationPin);
        //Находим центр маркера
        Point markerCenterScreenPosition = new Point(leftOffset + markerWidth / 2, topOffset + markerHeight / 2);
        LatLng markerCenterGeoPosition = googleMap.getProjection().fromScreenLocation(markerCenterScreenPosition);
        //Находим дельту от центра карты до центра маркера и возвращаем её
        return new LatLng(markerCenterGeoPosition.latitude - mapCenterPoint.latitude, 0);
    }

    /**
     * Without a map this returns (0, 0), a point moveToPositionWithFlags refuses as invalid.
     */
    private AddressMarker computePinPosition() {
        if (googleMap != null) {
            LatLng mapCenterPoint = googleMap.getCameraPosition().target;
            double delta = useCoordinatesCorrection ? getMarkerDelta().latitude : 0;
            return new AddressMarker(mapCenterPoint.latitude + delta, mapCenterPoint.longitude);

        }
        return new AddressMarker(0, 0);
    }
}
