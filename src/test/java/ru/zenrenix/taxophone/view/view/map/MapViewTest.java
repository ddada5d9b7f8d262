/*
 * Robolectric tests for the map views that MapViewFactory builds from the stored map_type setting,
 * and for the crew marker list. buildMap writes the setting, starts an AppCompatActivity, puts the
 * new map in it and drains the main looper. Each test then drives the map through touches, button
 * clicks, listener calls or its observables, and reads back the camera, pin or marker state.
 * Listeners are dynamic proxies that record only the calls a test checks. The Google cases run
 * against the stub maps classes, whose camera jumps at once.
 */
package ru.zenrenix.taxophone.view.view.map;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;

import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;
import ru.zenrenix.taxophone.provider.location.callback.LocationCallbackHolder;
import ru.zenrenix.taxophone.provider.map.LocationProvider;
import ru.zenrenix.taxophone.view.view.map.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.model.AddressMarker;
import ru.zenrenix.taxophone.view.view.model.MapMarker;
import ru.zenrenix.taxophone.view.view.model.MarkersDisplayType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.TestSupport.settings;

@RunWith(RobolectricTestRunner.class)
@Config(application = TaxophoneApplication.class)
public class MapViewTest {

    /**
     * The setting must be written before create, because the factory picks the view class from
     * map_type. Idling the looper lets work posted during setup run before a test touches the map.
     * Every call builds a fresh activity.
     */
    private BaseMapView buildMap(String mapType, BaseMapView.MapViewListener listener) {
        settings("{\"map_type\":\"" + mapType + "\"}");
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BaseMapView map = new MapViewFactory().create(activity, listener);
        activity.setContentView(map);
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /** The main screen as map listener: it keeps the location requests and ignores the rest. */
    private BaseMapView.MapViewListener screen(List<LocationCallbackHolder> requests) {
        // One handler implements the whole listener interface, so the test needs no body for each
        // method; every call returns null.
        return (BaseMapView.MapViewListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{BaseMapView.MapViewListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onLocationRequested")) {
                        // The first argument is the callback holder; a test later feeds it a
                        // location result by hand.
                        requests.add((LocationCallbackHolder) a[0]);
                    }
                    return null;
                });
    }

    /** A map move after a touch publishes the point under the pin (above the centre); others don't. */
    @Test
    public void osmMapPublishesPinPositionAfterUserMove() {
        OsmMapView map = (OsmMapView) buildMap("osm", screen(new ArrayList<>()));
        List<AddressMarker> published = new ArrayList<>();
        map.getCameraPositionObservable().subscribe(published::add);

        // A programmatic move followed by a scroll with no touch must publish nothing. Idling two
        // seconds lets any camera animation from the move finish first.
        map.moveToPositionWithFlags(new AddressMarker(55.75, 37.62), false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        map.mapView.scrollBy(0, 40);
        assertTrue(published.isEmpty());

        // A down and up pair marks the next map move as the user's own.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        map.mapView.scrollBy(0, -40);

        // Scrolling back by 40 after the touch yields exactly one published pin.
        assertEquals(1, published.size());
        AddressMarker pin = published.get(0);
        IGeoPoint center = map.mapView.getMapCenter();
        // The pin shares the centre's longitude. It lies more than 1e-4 degrees north of the
        // centre, yet within 1e-3 of 55.75.
        assertEquals(center.getLongitude(), pin.getLongitude(), 1e-9);
        assertTrue(pin.getLatitude() > center.getLatitude() + 1e-4);
        assertEquals(55.75, pin.getLatitude(), 1e-3);
    }

    /** The location button hands the screen a callback; the first fix moves the pin there. */
    @Test
    public void locationFixMovesPinToFix() {
        List<LocationCallbackHolder> requests = new ArrayList<>();
        OsmMapView map = (OsmMapView) buildMap("osm", screen(requests));

        // The click must reach the listener through onLocationRequested, so requests.get(0) below
        // expects at least one recorded holder.
        map.findViewById(R.id.find_current_location_button).performClick();
        Location fix = new Location("gps");
        fix.setLatitude(59.93);
        fix.setLongitude(30.31);
        // A single fix at 59.93, 30.31 is delivered through the holder. The idle then lets the
        // pin's move run.
        requests.get(0).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(59.93, map.getPinPosition().getLatitude(), 1e-3);
        assertEquals(30.31, map.getPinPosition().getLongitude(), 1e-3);
    }

    /** While crews are searched the map centres on the departure, also at a stored zoom of 13 or less. */
    @Test
    public void lowZoomStillCentresOnPosition() {
        // Both map kinds run the same checks. A null listener is enough because nothing here calls
        // back.
        for (String type : Arrays.asList("osm", "google")) {
            BaseMapView map = buildMap(type, null);
            // map_zoom 12 is written after the map is built, so the test relies on the view
            // reading it when it moves.
            settings("{\"map_type\":\"" + type + "\",\"map_zoom\":12}");
            map.moveToPosition(new AddressMarker(59.93, 30.31));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // A one-slot array lets the lambda below store the map it is handed.
            GoogleMap[] google = new GoogleMap[1];
            // The assertion reads google[0] right after getMapAsync, so it relies on the callback
            // arriving before that call returns once the map exists.
            if (map instanceof GoogleMapView) {
                ((SupportMapFragment) ((AppCompatActivity) map.getContext()).getSupportFragmentManager()
                        .findFragmentById(R.id.current_map_container)).getMapAsync(m -> google[0] = m);
            }
            // The type string is the failure message, naming which map missed 59.93.
            assertEquals(type, 59.93, google[0] != null ? google[0].getCameraPosition().target.latitude
                    : ((OsmMapView) map).mapView.getMapCenter().getLatitude(), 1e-3);
        }
    }

    /** A marker tap while no display type is set is dropped, and later taps in the crews mode still arrive. */
    @Test
    public void markerTapsArriveAfterTapWithoutDisplayType() {
        List<Object> clicked = new ArrayList<>();
        OsmMapView map = (OsmMapView) buildMap("osm", (BaseMapView.MapViewListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{BaseMapView.MapViewListener.class}, (p, m, a) -> {
                    // Only onMarkerClicked is recorded, with its first argument.
                    if (m.getName().equals("onMarkerClicked")) clicked.add(a[0]);
                    return null;
                }));
        // This tap comes before any display type is set.
        map.getMarkerClickObservable().onNext(1);
        map.setMarkersDisplayingType(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
        map.getMarkerClickObservable().onNext(2);
        // A list holding only 2 shows the first tap was dropped while the subscription still
        // delivers later taps.
        assertEquals(Collections.singletonList(2), clicked);
    }

    /** The service setting picks the map; an unknown value gives Google Maps. */
    @Test
    public void builderPicksMapBySetting() {
        BaseMapView cached = buildMap("osm_cached", null);
        assertTrue(cached instanceof OsmCachedMapView);
        // Besides the class, the view reports the matching MapType.
        assertEquals(LocationProvider.MapType.OSM_CACHED, cached.getMapType());
        assertTrue(buildMap("osm_alternate", null) instanceof OsmAlternateMapView);
        // "yandex" is not a value the factory handles, so it falls back to GoogleMapView.
        assertTrue(buildMap("yandex", null) instanceof GoogleMapView);
    }

    /** Crews without a position get no marker; only the selected crew shows its car number. */
    @Test
    public void crewMarkersMarkSelectedCrew() {
        Gson gson = new Gson();
        CrewInfo first = gson.fromJson("{\"id\":1,\"car_number\":\"A111AA\",\"lat\":55.7,\"lon\":37.6}", CrewInfo.class);
        CrewInfo second = gson.fromJson("{\"id\":2,\"car_number\":\"B222BB\",\"lat\":55.8,\"lon\":37.7}", CrewInfo.class);
        // This crew has no lat or lon in its JSON.
        CrewInfo nowhere = gson.fromJson("{\"id\":3,\"car_number\":\"C333CC\"}", CrewInfo.class);

        // The second crew is passed as the selected one.
        List<MapMarker> markers = MapMarker.createMarkers(Arrays.asList(first, second, nowhere), second);

        // Three crews give two markers, since the crew without a position is skipped.
        assertEquals(2, markers.size());
        // The unselected crew's marker has no text, while the selected crew's carries its car
        // number and its id, 2.
        assertNull(markers.get(0).getText());
        assertEquals("B222BB", markers.get(1).getText());
        assertEquals(Integer.valueOf(2), markers.get(1).getId());
    }
}
