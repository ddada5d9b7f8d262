/*
 * Runs a map screen on top of a map supplied by a subclass. It turns camera moves into geocoded
 * addresses that are written into the order state. It also picks which markers (crews, departure,
 * arrival, device location) to hand to the subclass and where to centre the camera, based on the
 * markers display type and on shared singletons such as OrderManager and CrewRepository. initViews
 * must run first: it inflates the layout, lets the subclass initialise its map and assembles the
 * geocoding chain, which startMap then subscribes to and stopMap ends. updateMap redraws markers,
 * button, pin and camera only once the map reports ready, while the first layout centres the
 * camera once on the initial position.
 */
package ru.zenrenix.taxophone.view.view.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crews.CrewRepository;
import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;
import ru.zenrenix.taxophone.provider.geocoding.AddressProvider;
import ru.zenrenix.taxophone.provider.geocoding.model.GeoPoint;
import ru.zenrenix.taxophone.provider.search.AddressFilter;
import ru.zenrenix.taxophone.provider.search.GeocodingConfig;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.location.callback.LocationCallbackHolder;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.map.LocationProvider;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.provider.orderstate.model.address.AddressData;
import ru.zenrenix.taxophone.provider.orderstate.model.address.BaseAddress;
import ru.zenrenix.taxophone.provider.orderstate.model.address.FallbackAddress;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;
import ru.zenrenix.taxophone.provider.orderstate.model.order.OrderSession;
import ru.zenrenix.taxophone.provider.cashless.CashlessManager;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.animation.PropertyAnimator;
import ru.zenrenix.taxophone.animation.RippleWaveAnimator;
import ru.zenrenix.taxophone.animation.ViewAnimations;
import ru.zenrenix.taxophone.utils.geo.GeoUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.model.AddressMarker;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.model.InitiationState;
import ru.zenrenix.taxophone.view.view.model.MapMarker;
import ru.zenrenix.taxophone.view.view.model.MarkersDisplayType;

/**
 * Subclasses provide the concrete map through the abstract camera, marker-click, move and
 * readiness methods. This class makes every decision about what to show and where to look.
 */
public abstract class BaseMapView extends BaseView {

    //<editor-fold desc="Fields">
    protected ViewGroup mapContainer;
    /**
     * Only stored and returned through getMapType; nothing in this class reads it.
     */
    protected LocationProvider.MapType mapType;

    /**
     * Read only when centring in departure-with-ripple mode, where true skips moving to the
     * order's departure. This class itself only ever sets it to false.
     */
    public boolean initialPositionApplied;
    protected View locationPin;
    /**
     * Stored for subclasses; this class never reads it.
     */
    protected boolean useCoordinatesCorrection;
    /**
     * Target of the very first centring, read only while initiationState is FIRST_INITIATING. The
     * constructor supplies a default-constructed marker until setMapInitialPosition replaces it.
     */
    protected AddressMarker mapInitialPosition;
    /**
     * Decides where each geocoded address is written and which pin icon is shown. Several places
     * call equals on it, so it must be set before updateMap runs and before the geocoding
     * subscription delivers a result.
     */
    private AddressType addressTypeToSelectByMoving;
    /**
     * False until the setter enables it. While false, the touch wrapper swallows every event, so
     * the map itself receives no gestures.
     */
    private boolean mapUserInteractionEnabled;
    private boolean showFindLocationButton;
    private boolean showCurrentPositionPin;
    private boolean showMarkers;
    /**
     * Set once the available-crews framing of departure plus crews has been shown. It is never
     * reset, so that framing happens at most once per view instance.
     */
    private boolean fallbackShown;
    private MapViewListener listener;
    /**
     * Switches from FIRST_INITIATING to AFTER_FIRST_INITIATING in the first onLayout and never
     * switches back.
     */
    private InitiationState initiationState;
    /**
     * Chooses both the marker set and the centring rule. Null means no fixed set: the camera then
     * follows session addresses, and updateAvailableCrews may draw plain crew markers.
     */
    private MarkersDisplayType markersDisplayingType;
    /**
     * Ripple on the location button that follows touches; it is built during the first pre-draw
     * pass of that button.
     */
    private PropertyAnimator rippleAnimation;
    /**
     * Ripple around markers in departure-with-ripple mode. It is non-null exactly while running,
     * which keeps start and stop idempotent.
     */
    private RippleWaveAnimator markerAnimator;
    private View findLocationButton;
    private View touchableWrapper;
    private ImageView currentLocationImage;
    /**
     * Collects the crew-update, address-selection and marker-click subscriptions so
     * clearSubscriptions can end them together. dataDisposable is kept outside it.
     */
    private CompositeDisposable disposables;
    private Disposable dataDisposable;
    private Disposable crewsDisposable;
    private Disposable addressSelectionDisposable;
    /**
     * Assembled once by initViews and left unsubscribed; every startMap call subscribes to it
     * anew.
     */
    private Observable<Address> geocodingObservable;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public BaseMapView(final Context context) {
        super(context);
        this.initialPositionApplied = false;
        // The first layout pass uses this state to perform the initial, unanimated centring.
        this.initiationState = InitiationState.FIRST_INITIATING;
        this.mapInitialPosition = new AddressMarker();
        this.disposables = new CompositeDisposable();
    }
    //</editor-fold>

    //<editor-fold desc="Methods. Private">
    private void updateFindLocationButtonVisibility() {
        // GONE rather than INVISIBLE, so a hidden button takes no layout space.
        findLocationButton.setVisibility(showFindLocationButton ? VISIBLE : GONE);
    }

    /**
     * Overwrites only latitude and longitude of the given object, in place, with the
     * LocationProvider's current values. Other fields keep their contents, and null is ignored.
     * Callers use it both on fresh addresses and on the departure returned by the current order.
     */
    private void fillAddressFromLocation(final AddressData address) {
        if (address != null) {
            final LocationProvider locationProvider = LocationProvider.getInstance();
            final double latitude = locationProvider.getLatitude();
            final double longitude = locationProvider.getLongitude();

            address.setLatitude(latitude);
            address.setLongitude(longitude);
        }
    }

    /**
     * Turns an error into a logged FallbackAddress at the given marker, so subscribers receive an
     * address instead of the error.
     */
    private Function<Throwable, Address> fallbackOnError(final AddressMarker position) {
        return throwable -> {
            ErrorLogger.getInstance().logError(throwable);

            return new FallbackAddress(position);
        };
    }

    /**
     * Builds the geocoding chain. Each camera position from the subclass notifies the listener, is
     * debounced, is looked up through AddressProvider and is reduced to one Address. The outer
     * fallback's pin position is read once here, while the chain is built, not when an error
     * occurs. Because of onErrorReturn, the stream emits that fallback and then completes.
     */
    private void subscribeToCameraMovement() {
        // This only assembles the geocoding chain. It is subscribed in
        // startMap, so initViews must run first or that method does nothing.
        geocodingObservable = getCameraPositionObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(position -> {
                    // Runs for every camera emission before debouncing, so onCameraMoveStarted
                    // fires once per raw position even if no lookup follows.
                    ErrorLogger.getInstance().log(getClass(), "geogcoding");

                    if (listener != null) {
                        listener.onCameraMoveStarted();
                    }
                })
                .debounce(1000L, TimeUnit.MILLISECONDS)
                .flatMap(position -> {
                    // Reached only after one second with no newer position. Example: emissions at
                    // 0, 300 and 800 ms produce a single lookup at 1800 ms, for the 800 ms
                    // position.
                    final GeoPoint geoPoint = new GeoPoint(position);

                    // Each lookup runs on the io scheduler and returns to the main thread. Its own
                    // onErrorReturn keeps a failed lookup from ending the outer camera stream.
                    // flatMap does not cancel an earlier lookup when a newer one starts.
                    return AddressProvider.getInstance().findAddresses(geoPoint)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .map(addresses -> {
                                // Only the first result is used. A null or empty list, or a null
                                // first entry, yields a FallbackAddress at the camera centre.
                                if (addresses != null && !addresses.isEmpty()
                                        && addresses.get(0) != null) {
                                    return new Address(addresses.get(0), "map");
                                }

                                return new FallbackAddress(position);
                            })
                            .map(address -> {
                                // Distance between the search point and the found address, which
                                // the log below reports in metres.
                                final double distance = AddressFilter.calculateDistance(
                                        geoPoint.getLatitude(), geoPoint.getLongitude(),
                                        address.getLatitude(), address.getLongitude());
                                final boolean recenterOnAddress;

                                // At or beyond the threshold, the found address keeps its details
                                // but takes the camera centre's coordinates, and no recentring is
                                // requested. A distance exactly equal to the threshold counts as
                                // too far.
                                if (distance >= GeocodingConfig.getDistanceThreshold()) {
                                    // Найденный адрес слишком далеко от центра карты:
                                    // используем координаты центра карты.
                                    address.setLatitude(geoPoint.getLatitude());
                                    address.setLongitude(geoPoint.getLongitude());

                                    recenterOnAddress = false;
                                } else {
                                    recenterOnAddress = true;
                                }

                                ErrorLogger.getInstance().log(getClass(),
                                        "Расстояние между найденным адресом и координатами поиска" +
                                                distance + " м. Подвинуть центр карты: " +
                                                (recenterOnAddress ? "да" : "нет"));

                                // Shared flag consumed by updateCurrentAddressPosition. True lets
                                // the next null-type centring move once to the selected address,
                                // provided no higher-priority target applies.
                                OrderManager.getInstance().setActive(recenterOnAddress);

                                return address;
                            })
                            .onErrorReturn(fallbackOnError(position));
                })
                .onErrorReturn(fallbackOnError(getPinPosition()));
    }

    /**
     * This is a one-shot callback. The first fix stops updates, drops the preliminary arrival and
     * moves the map there as a user move, so the new centre is geocoded.
     */
    private LocationCallbackHolder getLocationListener() {
        return new LocationCallbackHolder(new LocationCallback() {
            @Override
            public void onLocationResult(final LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // getLastLocation gives the most recent fix in the delivered batch.
                final Location location = locationResult.getLastLocation();
                final AppSettings appSettings = AppSettings.getInstance();

                appSettings.stopLocationUpdates();

                OrderManager.getInstance().setArrivalAddress(null);

                final AddressMarker position = new AddressMarker();

                position.setLatitude(location.getLatitude());
                position.setLongitude(location.getLongitude());

                moveToPositionWithFlags(position, true, true);
            }
        });
    }

    private void setupTouchListener() {
        // Replaces any listener set by an earlier updateMap. The wrapper sits over the map and
        // always consumes the event, so gestures reach the map only through the explicit
        // forwarding below.
        touchableWrapper.setOnTouchListener((view, motionEvent) -> {
            if (mapUserInteractionEnabled) {
                // Only DOWN and UP notify the listener and toggle the button ripple; MOVE and
                // other actions are forwarded unchanged.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (listener != null) {
                        listener.onTouchDown();
                    }

                    rippleAnimation.start();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onTouchUp();
                    }

                    rippleAnimation.stop();
                }

                // Forwarded only while interaction is enabled; otherwise the map sees nothing.
                mapContainer.dispatchTouchEvent(motionEvent);
            }

            // Called for every event, including MOVE and events that were not forwarded.
            view.performClick();

            return true;
        });
    }

    /**
     * Rebuilds markers from scratch: null is sent first, then one list built for the current
     * display type, sent only if it is non-empty. With showMarkers off, the work goes to
     * updateAvailableCrews instead.
     */
    private void updateMarkers() {
        onMarkersUpdated(null);

        if (showMarkers) {
            final CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
            // The order's crew and addresses are read once up front; each is null when there is no
            // current order.
            final CrewInfo orderedCrewInfo = (currentOrder != null) ? currentOrder.getCrew() : null;
            final BaseAddress arrivalAddress = (currentOrder != null) ? currentOrder.getArrival() : null;
            final BaseAddress departureAddress = (currentOrder != null) ? currentOrder.getDeparture() : null;

            // Available-crews mode shows every available crew plus the departure, with crew
            // markers built against the attached crew info from OrderManager.
            if (markersDisplayingType.equals(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)) {
                final List<CrewInfo> availableCrewsWithState =
                        CrewRepository.getInstance().getAvailableCrews();
                List<MapMarker> mapMarkers = new ArrayList<>();

                onMarkersUpdated(null);

                if (availableCrewsWithState != null) {
                    mapMarkers = MapMarker.createMarkers(
                            availableCrewsWithState, OrderManager.getInstance().getCrewInfo());
                }

                MapMarker departureAddressMarker = null;

                // The departure falls back from the current order to the route point. With
                // neither, only crew markers are sent.
                if (departureAddress == null) {
                    final Address departureRoutePoint =
                            OrderManager.getInstance().getDepartureRoutePoint();

                    if (departureRoutePoint != null) {
                        departureAddressMarker = new MapMarker(departureRoutePoint, true);
                    }
                } else {
                    departureAddressMarker = new MapMarker(departureAddress, true);
                }

                if (departureAddressMarker != null) {
                    mapMarkers.add(departureAddressMarker);
                }

                // When the list stays empty, the earlier null is the last update the subclass
                // receives.
                if (!mapMarkers.isEmpty()) {
                    onMarkersUpdated(mapMarkers);
                }
            } else if (markersDisplayingType.equals(MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
                // Экипаж, затем адрес назначения либо текущая позиция
                final List<MapMarker> mapMarkers = new ArrayList<>();
                // Arrival mode shows at most one crew marker, preferring the order's crew over the
                // attached one, and at most one target marker.
                final CrewInfo attachedCrewInfo = OrderManager.getInstance().getCrewInfo();
                final Address arrivalAddressOrderMaster =
                        OrderManager.getInstance().getSession().getArrival();

                if (orderedCrewInfo != null && orderedCrewInfo.hasLocation()) {
                    final MapMarker orderedCrewMapMarker = new MapMarker(orderedCrewInfo);

                    mapMarkers.add(orderedCrewMapMarker);
                } else if (attachedCrewInfo != null && attachedCrewInfo.hasLocation()) {
                    final MapMarker attachedCrewMapMarker = new MapMarker(attachedCrewInfo);

                    mapMarkers.add(attachedCrewMapMarker);
                }

                // Target order: the order's arrival, then the session's arrival, then the device
                // location. Example: an ordered crew without coordinates, a located attached crew
                // and no arrival anywhere give the attached crew plus a device-location marker.
                if (arrivalAddress != null && arrivalAddress.hasLocation()) {
                    final MapMarker arrivalAddressMapMarker =
                            new MapMarker(arrivalAddress, false);

                    mapMarkers.add(arrivalAddressMapMarker);
                } else if (arrivalAddressOrderMaster != null
                        && arrivalAddressOrderMaster.hasLocation()) {
                    final MapMarker arrivalAddressMaserMapMarker =
                            new MapMarker(arrivalAddressOrderMaster, false);

                    mapMarkers.add(arrivalAddressMaserMapMarker);
                } else if (orderedCrewInfo == null || !orderedCrewInfo.hasLocation()) {
                    final Address locationAddress = new Address();

                    fillAddressFromLocation(locationAddress);

                    final MapMarker currentLocationMapMarker =
                            new MapMarker(locationAddress, false);

                    mapMarkers.add(currentLocationMapMarker);
                }

                if (!mapMarkers.isEmpty()) {
                    onMarkersUpdated(mapMarkers);
                }
            } else if (markersDisplayingType.equals(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
                // Экипаж, затем адрес отправления
                final List<MapMarker> mapMarkers = new ArrayList<>();
                // Departure mode picks the crew as arrival mode does, then adds the departure.
                final CrewInfo attachedCrewInfo = OrderManager.getInstance().getCrewInfo();

                if (orderedCrewInfo != null && orderedCrewInfo.hasLocation()) {
                    final MapMarker orderedCrewMapMarker = new MapMarker(orderedCrewInfo);

                    mapMarkers.add(orderedCrewMapMarker);
                } else if (attachedCrewInfo != null && attachedCrewInfo.hasLocation()) {
                    final MapMarker attachedCrewMapMarker = new MapMarker(attachedCrewInfo);

                    mapMarkers.add(attachedCrewMapMarker);
                }

                // A departure without coordinates gets the device location written into the object
                // returned by the order before its marker is built.
                if (departureAddress != null) {
                    if (!departureAddress.hasLocation()) {
                        fillAddressFromLocation(departureAddress);
                    }

                    final MapMarker departureAddressMapMarker =
                            new MapMarker(departureAddress, true);

                    mapMarkers.add(departureAddressMapMarker);
                } else if (OrderManager.getInstance().getSession() != null
                        && OrderManager.getInstance().getSession().getDeparture() != null) {
                    // Falls back to the session's departure only when the order has none; it is
                    // used as is, with or without coordinates.
                    final Address departureAddressOrderMaster =
                            OrderManager.getInstance().getSession().getDeparture();
                    final MapMarker departureAddressMaserMapMarker =
                            new MapMarker(departureAddressOrderMaster, true);

                    mapMarkers.add(departureAddressMaserMapMarker);
                }

                if (!mapMarkers.isEmpty()) {
                    onMarkersUpdated(mapMarkers);
                }
            } else if (markersDisplayingType.equals(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS)) {
                // Адрес отправления и экипажи
                final List<MapMarker> composedMarkers = new ArrayList<>();

                // Ripple mode resolves the departure as departure mode does, but checks the
                // session fallback for null separately. Crew markers are appended after it.
                if (departureAddress != null) {
                    if (!departureAddress.hasLocation()) {
                        fillAddressFromLocation(departureAddress);
                    }

                    final MapMarker departureAddressMapMarker =
                            new MapMarker(departureAddress, true);

                    composedMarkers.add(departureAddressMapMarker);
                } else if (OrderManager.getInstance().getSession() != null) {
                    final Address departureAddressOrderMaster =
                            OrderManager.getInstance().getSession().getDeparture();

                    if (departureAddressOrderMaster != null) {
                        final MapMarker departureAddressMaserMapMarker =
                                new MapMarker(departureAddressOrderMaster, true);

                        composedMarkers.add(departureAddressMaserMapMarker);
                    }
                }

                // In order-crews mode, the full crew list is drawn and the data stream kept
                // subscribed. Otherwise available crews are drawn and the crew stream subscribed.
                // Both subscribe calls do nothing when already subscribed.
                if (CrewRepository.getInstance().isOrderCrewsMode()) {
                    final List<CrewInfo> ordersCrews = CrewRepository.getInstance().getCrews();
                    subscribeToDataUpdates();

                    List<MapMarker> markers = new ArrayList<>();
                    if (ordersCrews != null) {
                        markers = MapMarker.createMarkers(ordersCrews);
                    }

                    final List<MapMarker> allMarkers = new ArrayList<>();

                    allMarkers.addAll(composedMarkers);
                    allMarkers.addAll(markers);

                    if (!allMarkers.isEmpty()) {
                        onMarkersUpdated(allMarkers);
                    }
                } else {
                    final List<CrewInfo> availableCrews = CrewRepository.getInstance().getAvailableCrews();
                    subscribeToCrewUpdates();

                    List<MapMarker> markers = new ArrayList<>();
                    if (availableCrews != null) {
                        markers = MapMarker.createMarkers(availableCrews);
                    }

                    final List<MapMarker> allMarkers = new ArrayList<>();

                    allMarkers.addAll(composedMarkers);
                    allMarkers.addAll(markers);

                    if (!allMarkers.isEmpty()) {
                        onMarkersUpdated(allMarkers);
                    }
                }
                // This mode returns here, so the marker ripple and its subscriptions outlive the
                // update; the shared stop code below is skipped.
                startMarkerAnimation();

                return;
            } else {
                // Any other display type returns without sending markers beyond the initial null.
                return;
            }

            // Each update in the other three modes ends the marker ripple and both crew
            // subscriptions, so leaving ripple mode stops them at the next update.
            stopMarkerAnimation();
            unsubscribeDataUpdates();
            unsubscribeCrewUpdates();
        } else {
            // Draws only when no display type is set, since updateAvailableCrews returns early
            // otherwise.
            updateAvailableCrews();
        }
    }


    /**
     * A start after a stop creates a new animator, because stop clears the field.
     */
    private void startMarkerAnimation() {
        if (markerAnimator == null) {
            markerAnimator = ViewAnimations.createRippleAnimator(this);

            markerAnimator.start();
        }
    }

    private void stopMarkerAnimation() {
        if (markerAnimator != null) {
            markerAnimator.stop();

            markerAnimator = null;
        }
    }

    /**
     * Discards its values and only keeps the repository stream subscribed. It is not added to
     * disposables, so clearSubscriptions leaves it running; only unsubscribeDataUpdates, called
     * from updateMarkers and on detach, ends it.
     */
    private void subscribeToDataUpdates() {
        if (dataDisposable == null) {
            dataDisposable = CrewRepository.getInstance().getCrewsObservable()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            ignored -> {
                            },
                            throwable -> ErrorLogger.getInstance().logError(throwable));
        }
    }

    private void unsubscribeDataUpdates() {
        if (dataDisposable != null) {
            dataDisposable.dispose();
            dataDisposable = null;
        }
    }

    /**
     * Picks ordered or available crews by whether an order exists at subscription time. The choice
     * holds until unsubscribeCrewUpdates clears the field, even if the order changes.
     */
    private void subscribeToCrewUpdates() {
        if (crewsDisposable == null) {
            Flowable<?> observable =
                    OrderManager.getInstance().getCurrentOrder() != null
                            ? CrewRepository.getInstance().getOrderedCrewsObservable()
                            : CrewRepository.getInstance().getAvailableCrewsObservable();

            if (observable != null) {
                crewsDisposable = observable
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                ignore -> {
                                },
                                throwable -> ErrorLogger.getInstance().logError(throwable));
                // Also held by the composite, so clearSubscriptions disposes it as well.
                disposables.add(crewsDisposable);
            }
        }
    }

    private void unsubscribeCrewUpdates() {
        if (crewsDisposable != null) {
            crewsDisposable.dispose();
            crewsDisposable = null;
        }
    }

    /**
     * Moves the camera for the current state. The first call, from onLayout, goes to the initial
     * position without animation; later calls pick a target by display type.
     */
    private void updateCurrentAddressPosition() {
        if (initiationState.equals(InitiationState.FIRST_INITIATING)) {
            // Когда карта открывается в первый раз
            moveToPositionWithFlags(mapInitialPosition, false, false);
        } else if (initiationState.equals(InitiationState.AFTER_FIRST_INITIATING)) {
            // Когда карта переоткрывается
            final OrderSession orderMasterSession = OrderManager.getInstance().getSession();
            final CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
            final BaseAddress departureAddress =
                    (currentOrder != null) ? currentOrder.getDeparture() : null;
            final CrewInfo crewInfo =
                    (currentOrder != null) ? currentOrder.getCrew() : null;

            // The nested negations amount to a switch on the display type. Available crews reaches
            // the final else, arrival the else before it, departure the else before that, ripple
            // the innermost if, and null its else-if.
            if (markersDisplayingType == null
                    || !markersDisplayingType.equals(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)) {
                if (markersDisplayingType == null ||
                        !markersDisplayingType.equals(MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
                    if (markersDisplayingType == null ||
                            !markersDisplayingType.equals(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
                        if (markersDisplayingType != null &&
                                markersDisplayingType.equals(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS)) {
                            // Ripple mode centres only on a located order departure, and only
                            // while initialPositionApplied is false.
                            if (departureAddress != null && departureAddress.hasLocation() &&
                                    !initialPositionApplied) {
                                moveToPosition(new AddressMarker(departureAddress));
                            }
                        } else if (markersDisplayingType == null) {
                            final Address orderMasterDepartureAddress =
                                    OrderManager.getInstance().getDepartureAddress();
                            final Address selectedAddress;

                            // Requires addressTypeToSelectByMoving to be set; NONE and the
                            // entrance type select nothing here.
                            if (addressTypeToSelectByMoving.equals(AddressType.ARRIVAL)) {
                                selectedAddress = orderMasterSession.getArrival();
                            } else if (addressTypeToSelectByMoving.equals(AddressType.DEPARTURE)) {
                                selectedAddress = OrderManager.getInstance().getDepartureRoutePoint();
                            } else {
                                selectedAddress = null;
                            }

                            // The preliminary arrival counts only while cashless is enabled.
                            final Address preliminaryAddress =
                                    CashlessManager.getInstance().isCashlessEnabled() ? OrderManager.getInstance().getArrivalAddress() : null;

                            // Targets are tried in order: a pending OrderManager departure, the
                            // preliminary arrival, the selected address, then the last known
                            // device location. The first two are cleared after use, so each moves
                            // the camera only once.
                            if (orderMasterDepartureAddress != null
                                    && orderMasterDepartureAddress.hasLocation()) {
                                moveToPositionWithFlags(new AddressMarker(orderMasterDepartureAddress), true, false);

                                OrderManager.getInstance().setDepartureAddress(null);
                            } else if (preliminaryAddress != null
                                    && preliminaryAddress.hasLocation()) {
                                moveToPositionWithFlags(new AddressMarker(preliminaryAddress), true, false);

                                OrderManager.getInstance().setArrivalAddress(null);
                            } else if (selectedAddress != null
                                    && selectedAddress.hasLocation()) {
                                // A located selected address moves the camera only when the
                                // geocoding chain set the active flag. Resetting the flag keeps
                                // that to one move per close match.
                                if (OrderManager.getInstance().isActive()) {
                                    moveToPositionWithFlags(new AddressMarker(selectedAddress), true, false);

                                    OrderManager.getInstance().setActive(false);
                                }
                            } else if (AppSettings.getInstance().getLastLocation() != null
                                    && orderMasterSession != null && orderMasterSession.getDeparture() == null && (
                                    currentOrder == null || departureAddress == null)) {
                                // This branch and the location callback are the only ones that
                                // request a user move.
                                moveToPositionWithFlags(new AddressMarker(AppSettings.getInstance().getLastLocation()), true, true);
                            }
                        }
                    } else {
                        // Departure mode centres on the crew, else the order's departure, else the
                        // device location, always animated and never as a user move.
                        final BaseAddress orderedDepartureAddress =
                                (currentOrder != null) ? currentOrder.getDeparture() : null;
                        final AddressMarker crewPosition;

                        if (crewInfo != null && crewInfo.hasLocation()) {
                            crewPosition = new AddressMarker(crewInfo);
                        } else if (orderedDepartureAddress != null && orderedDepartureAddress.hasLocation()) {
                            crewPosition = new AddressMarker(orderedDepartureAddress);
                        } else {
                            final LocationProvider locationProvider = LocationProvider.getInstance();
                            final Location location = new Location("");

                            location.setLongitude(locationProvider.getLongitude());
                            location.setLatitude(locationProvider.getLatitude());

                            crewPosition = new AddressMarker(location);
                        }

                        moveToPositionWithFlags(crewPosition, true, false);
                    }
                } else {
                    // Arrival mode frames crew and arrival together when both are located.
                    // Otherwise it centres on whichever one is located, or on the device location
                    // when neither is.
                    final BaseAddress orderedArrivalAddress =
                            (currentOrder != null) ? currentOrder.getArrival() : null;

                    if (crewInfo != null && crewInfo.hasLocation() && orderedArrivalAddress != null
                            && orderedArrivalAddress.hasLocation()) {
                        // The centre is the midpoint that GeoUtils computes between crew and
                        // arrival.
                        final Location location = GeoUtils.computeMidpoint(crewInfo.getLatitude(),
                                crewInfo.getLongitude(), orderedArrivalAddress.getLatitude(),
                                orderedArrivalAddress.getLongitude());
                        final AddressMarker center = new AddressMarker(location);
                        final List<AddressMarker> routePoints = new ArrayList<>();

                        // Route points go lowest latitude first. Example: a crew at 55.70 and an
                        // arrival at 55.80 give crew, then arrival; equal latitudes put the
                        // arrival first.
                        if (orderedArrivalAddress.getLatitude() > crewInfo.getLatitude()) {
                            routePoints.add(new AddressMarker(crewInfo));
                            routePoints.add(new AddressMarker(orderedArrivalAddress));
                        } else {
                            routePoints.add(new AddressMarker(orderedArrivalAddress));
                            routePoints.add(new AddressMarker(crewInfo));
                        }

                        moveToPositionWithRoute(center, routePoints);
                    } else if ((crewInfo == null || !crewInfo.hasLocation())
                            && (orderedArrivalAddress == null
                            || !orderedArrivalAddress.hasLocation())) {
                        // With neither located, a BaseAddress filled from LocationProvider
                        // supplies the centre.
                        final BaseAddress positionAddress = new BaseAddress();

                        fillAddressFromLocation(positionAddress);

                        final AddressMarker position = new AddressMarker(positionAddress);

                        moveToPositionWithFlags(position, true, false);
                    } else {
                        if (orderedArrivalAddress != null && orderedArrivalAddress.hasLocation()
                                && (crewInfo == null || !crewInfo.hasLocation())) {
                            final AddressMarker addressPosition = new AddressMarker(orderedArrivalAddress);

                            moveToPositionWithFlags(addressPosition, true, false);
                        } else if (crewInfo != null && crewInfo.hasLocation()
                                && (orderedArrivalAddress == null || !orderedArrivalAddress.hasLocation())) {
                            final AddressMarker crewPosition = new AddressMarker(crewInfo);

                            moveToPositionWithFlags(crewPosition, true, false);
                        } else {
                            final BaseAddress positionAddress = new BaseAddress();

                            fillAddressFromLocation(positionAddress);

                            final AddressMarker position = new AddressMarker(positionAddress);

                            moveToPositionWithFlags(position, true, false);
                        }
                    }
                }
            } else {
                // In available-crews mode, an attached crew takes precedence and is centred on
                // every call that reaches this branch.
                final CrewInfo attachedCrewInfo = OrderManager.getInstance().getCrewInfo();

                if (attachedCrewInfo != null) {
                    final AddressMarker marker = new AddressMarker(attachedCrewInfo);

                    moveToPositionWithFlags(marker, true, false);

                    return;
                } else if (fallbackShown) {
                    // Without an attached crew, the departure-plus-crews framing is not repeated
                    // once it has been shown.
                    return;
                }

                // Frames the departure route point against every available crew's position. With
                // no located route point or no crews, nothing moves and the flag stays false, so a
                // later call tries again.
                final List<AddressMarker> routePoints = new ArrayList<>();
                final Address departureRoutePoint =
                        OrderManager.getInstance().getDepartureRoutePoint();
                AddressMarker departureMarker = null;

                if (departureRoutePoint != null && departureRoutePoint.hasLocation()) {
                    departureMarker = new AddressMarker(departureRoutePoint);
                }

                final List<CrewInfo> availableCrewsWithState =
                        CrewRepository.getInstance().getAvailableCrews();

                if (availableCrewsWithState != null) {
                    for (CrewInfo crewWithState : availableCrewsWithState) {
                        final AddressMarker marker = new AddressMarker(crewWithState);

                        routePoints.add(marker);
                    }
                }

                if (departureMarker != null && !routePoints.isEmpty()) {
                    moveToPositionWithRoute(departureMarker, routePoints);

                    fallbackShown = true;
                }
            }
        }
    }

    /**
     * Sets the pin image for departure or arrival; other types keep the image from an earlier
     * call. Visibility follows showCurrentPositionPin alone.
     */
    private void updateAddressPinIcon() {
        Drawable pinImageDrawable;

        if (addressTypeToSelectByMoving.equals(AddressType.DEPARTURE)) {
            pinImageDrawable = ContextCompat.getDrawable(TaxophoneApplication.getInstance(), R.drawable.icon_location_from_active);
            currentLocationImage.setImageDrawable(pinImageDrawable);
        }
        else if (addressTypeToSelectByMoving.equals(AddressType.ARRIVAL)) {
            pinImageDrawable = ResourceUtils.getDrawable(R.drawable.icon_location_to_active);
            currentLocationImage.setImageDrawable(pinImageDrawable);
        }

        locationPin.setVisibility(showCurrentPositionPin ? VISIBLE : GONE);
    }

    /**
     * Gate for updateMap; subclasses may override it to add conditions beyond map readiness.
     */
    protected boolean canUpdateMarkers() {
        return isMapReady();
    }

    /**
     * Receives null before each rebuild and a non-empty list from updateMarkers;
     * updateAvailableCrews may also pass an empty list.
     */
    protected abstract void onMarkersUpdated(List<MapMarker> markers);
    //</editor-fold>

    //<editor-fold desc="Methods">
    public void focusAddress(final AddressType addressType) {
        // Centres, animated, on the chosen address type: the departure route point for departure,
        // entrance and NONE, or the session's arrival point for the current crew type. If that
        // point is missing, the order's departure is used; if that is missing too, the camera
        // stays.
        final CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
        Address address = null;

        switch (addressType) {
            case DEPARTURE:
                address = OrderManager.getInstance().getDepartureRoutePoint();
                break;
            case ARRIVAL:
                final int crewTypeId = OrderManager.getInstance().getCrewTypeId();
                address = OrderManager.getInstance().getSession().getArrivalPoint(crewTypeId);
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
            case NONE:
                address = OrderManager.getInstance().getDepartureRoutePoint();
                break;
            default:
                break;
        }

        // A zero latitude or longitude counts as missing, so a point lying exactly on the equator
        // or the prime meridian is skipped as well.
        if (address != null && address.getLatitude() != 0.0 && address.getLongitude() != 0.0) {
            final AddressMarker position = new AddressMarker(address);

            moveToPositionWithFlags(position, true, false);
        } else if (currentOrder != null && currentOrder.getDeparture() != null
                && currentOrder.getDeparture().getLatitude() != 0.0
                && currentOrder.getDeparture().getLongitude() != 0.0) {
            final AddressMarker position = new AddressMarker(currentOrder.getDeparture());

            moveToPositionWithFlags(position, true, false);
        }
    }

    public abstract void moveToPosition(final AddressMarker position);

    protected abstract void moveToPositionWithRoute(final AddressMarker center,
            final List<AddressMarker> routePoints);

    /**
     * Called from many branches here, mostly with animated true and userInteraction false; the
     * first centring passes false for both.
     */
    public abstract void moveToPositionWithFlags(final AddressMarker position,
            final boolean animated, final boolean userInteraction);

    /**
     * Called by initViews after the layout is inflated and before the camera and marker-click
     * streams are requested.
     */
    protected abstract void initializeMap();

    protected abstract void onMapShown();

    /**
     * Backs canUpdateMarkers, so updateMap does nothing until it returns true.
     */
    protected abstract boolean isMapReady();

    public abstract void refreshMap();

    /**
     * Disposes the composite's members and keeps the composite usable for later adds; the data
     * subscription is not among them.
     */
    public void clearSubscriptions() {
        if (disposables != null) {
            disposables.clear();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Methods">
    protected abstract io.reactivex.subjects.PublishSubject<AddressMarker> getCameraPositionObservable();
    //</editor-fold>

    //<editor-fold desc="Getters">

    public LocationProvider.MapType getMapType() {
        return mapType;
    }

    /**
     * Emits marker ids, which subscribeToMarkerClicks passes on to the listener.
     */
    protected abstract io.reactivex.subjects.PublishSubject<Integer> getMarkerClickObservable();
    //</editor-fold>

    //<editor-fold desc="Methods">
    protected abstract AddressMarker getPinPosition();

    /**
     * Must run once before startMap and updateMap. It inflates the map layout into this view,
     * wires the location button and builds the streams.
     */
    public void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_map_view, this, true);
        mapContainer = findViewById(R.id.current_map_container);
        touchableWrapper = findViewById(R.id.map_view_touchable_wrapper);
        findLocationButton = findViewById(R.id.find_current_location_button);

        final ImageView findLocationButtonImage =
                findViewById(R.id.find_current_location_button_img);
        final Drawable imageDrawable =
                ResourceUtils.getDrawable(R.drawable.icon_pointer_active);

        findLocationButtonImage.setImageDrawable(imageDrawable);

        locationPin = findViewById(R.id.layout_location_pin);
        currentLocationImage =
                locationPin.findViewById(R.id.current_location_image_view);

        // Asks the listener for a location with the one-shot callback and true for showDialog;
        // without a listener the click does nothing.
        findLocationButton.setOnClickListener(view -> {
            if (listener != null)
            {
                listener.onLocationRequested(getLocationListener(), true);
            }
        });

        // The listener stays registered and runs before every draw, but builds the ripple only on
        // the first pass, once the button's laid-out right margin is known. Returning true lets
        // each draw go ahead.
        findLocationButton.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (rippleAnimation == null) {
                final int defaultMargin =
                        ViewAnimations.getMargin(
                                ViewAnimations.AnimatedProperty.MARGIN_RIGHT, findLocationButton);

                // Animates MARGIN_RIGHT from that starting margin, with -200 and 500 passed as the
                // remaining arguments.
                rippleAnimation =
                        ViewAnimations.createPropertyAnimator(findLocationButton,
                                ViewAnimations.AnimatedProperty.MARGIN_RIGHT, defaultMargin,
                                -200, 500);
            }

            return true;
        });

        // The subclass map is initialised before the streams are requested from it.
        initializeMap();

        subscribeToCameraMovement();
        subscribeToMarkerClicks();
    }

    /**
     * Each call adds a new subscription without ending the previous one. Pair calls with
     * stopMap.
     */
    public void startMap() {
        if (geocodingObservable != null) {
            addressSelectionDisposable = geocodingObservable
                    .subscribe(
                            address -> {
                                // Each geocoded result first drops any preliminary arrival. It
                                // then becomes the arrival point for the current crew type or the
                                // new departure. With type NONE nothing is stored, but the
                                // listener and camera steps still run.
                                OrderManager.getInstance().setArrivalAddress(null);

                                if (addressTypeToSelectByMoving.equals(AddressType.ARRIVAL)) {
                                    final int crewTypeId = OrderManager.getInstance().getCrewTypeId();

                                    OrderManager.getInstance().getSession().setArrivalPoint(address, crewTypeId);
                                } else if (
                                        addressTypeToSelectByMoving.equals(AddressType.DEPARTURE) ||
                                        addressTypeToSelectByMoving.equals(AddressType.DEPARTURE_ENTRANCE_IN_FOCUS)
                                ) {
                                    OrderManager.getInstance().updateDepartureAddress(address);
                                }

                                if (listener != null) {
                                    listener.onAddressSelected();
                                    // onAddressSelected is always called before onAddressUpdated.
                                    listener.onAddressUpdated();
                                }

                                // Re-centres after every result, which is where, in null-type
                                // mode, the active flag set in the chain is consumed.
                                updateCurrentAddressPosition();
                            },
                            throwable -> ErrorLogger.getInstance().logError(throwable));

            disposables.add(addressSelectionDisposable);
        }
    }

    public void stopMap() {
        // Ends only the handle stored by the latest startMap call.
        if (addressSelectionDisposable != null && !addressSelectionDisposable.isDisposed()) {
            addressSelectionDisposable.dispose();
        }
    }

    protected void subscribeToMarkerClicks() {
        // The display type is checked at click time, not at subscription, and the constant-first
        // equals keeps a null type from throwing. Clicks in modes other than available crews are
        // dropped.
        final Disposable disposable = getMarkerClickObservable().filter(ignored -> MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS.equals(markersDisplayingType)).subscribe(markerId -> {if (listener != null) {listener.onMarkerClicked(markerId);}}, throwable -> ErrorLogger.getInstance().logError(throwable));

        disposables.add(disposable);
    }

    public void updateAvailableCrews() {
        // Applies only when no display type is set; otherwise updateMarkers owns the markers.
        if (markersDisplayingType != null) {
            return;
        }

        // Unlike updateMarkers, this sends an empty crew list after the null. With no crews at
        // all, the markers are left as they were.
        if (CrewRepository.getInstance().hasCrews()) {
            onMarkersUpdated(null);

            final List<CrewInfo> ordersCrews = CrewRepository.getInstance().getCrews();
            List<MapMarker> mapMarkers = new ArrayList<>();

            if (ordersCrews != null) {
                mapMarkers = MapMarker.createMarkers(ordersCrews);
            }

            onMarkersUpdated(mapMarkers);
        }
    }

    public void stopRippleAnimation() {
        rippleAnimation.stop();
    }

    public void startRippleAnimation() {
        rippleAnimation.start();
    }

    public void updateLocationButtonMargins() {
        // getDimension gives pixels as a float, which the cast truncates: 12.75 becomes 12.
        int bottomMargin = (int) this.getResources().getDimension(
                R.dimen.main_activity_map_view_location_button_margin_bottom);

        // With cashless disabled, the button uses the no-preliminary bottom margin instead.
        if (!OrderManager.getInstance().isCashlessEnabled()) {
            bottomMargin = (int) this.getResources().getDimension(
                R.dimen.main_activity_map_view_location_button_margin_bottom_no_preliminary);
        }

        final FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) findLocationButton.getLayoutParams();
        // Left and right share the same small_margin, and top is fixed at zero.
        final int rightMargin = (int) getResources().getDimension(R.dimen.small_margin);
        final int leftMargin = (int) getResources().getDimension(R.dimen.small_margin);

        params.setMargins(leftMargin, 0, rightMargin, bottomMargin);

        findLocationButton.setLayoutParams(params);
    }
    //</editor-fold>

    //<editor-fold desc="Life cycle">
    public void updateMap() {
        // Runs every view update only once the map is ready, in this order: markers, button, pin,
        // camera, touch listener. Before that, even touches are not wired.
        if (canUpdateMarkers()) {
            updateMarkers();
            updateFindLocationButtonVisibility();
            updateAddressPinIcon();
            updateCurrentAddressPosition();
            setupTouchListener();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Ends the marker ripple and both crew subscriptions; the composite and the
        // address-selection subscription are left to clearSubscriptions and stopMap.
        stopMarkerAnimation();
        unsubscribeDataUpdates();
        unsubscribeCrewUpdates();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only the first layout centres the camera, using mapInitialPosition; the state then
        // flips, so later layouts do nothing here.
        if (initiationState.equals(InitiationState.FIRST_INITIATING)) {
            updateCurrentAddressPosition();

            initiationState = InitiationState.AFTER_FIRST_INITIATING;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Setters">

    public void setAddressTypeToSelectByMoving(final AddressType addressTypeToSelectByMoving) {
        this.addressTypeToSelectByMoving = addressTypeToSelectByMoving;
    }

    public void setListener(final MapViewListener listener) {
        this.listener = listener;
    }

    public void setMapInitialPosition(final AddressMarker mapInitialPosition) {
        // Takes effect only if set before the first layout, the one point where it is read.
        this.mapInitialPosition = mapInitialPosition;
    }

    public void setMapType(final LocationProvider.MapType mapType) {
        this.mapType = mapType;
    }

    public void setMapUserInteractionEnabled(final boolean mapUserInteractionEnabled) {
        this.mapUserInteractionEnabled = mapUserInteractionEnabled;
    }

    public void setMarkersDisplayingType(final MarkersDisplayType markersDisplayingType) {
        // Read at each updateMap, camera centring and marker click, so a change applies from the
        // next of those.
        this.markersDisplayingType = markersDisplayingType;
    }

    public void setShouldShowCurrentPositionPin(final boolean shouldShowCurrentPositionPin) {
        this.showCurrentPositionPin = shouldShowCurrentPositionPin;
    }

    public void setShouldShowFindCurrentLocationButton(
            final boolean shouldShowFindCurrentLocationButton) {
        this.showFindLocationButton = shouldShowFindCurrentLocationButton;
    }

    public void setShouldShowMarkers(final boolean showMarkers) {
        this.showMarkers = showMarkers;
    }

    public void setShouldUseCoordinatesCorrection(
            final boolean useCoordinatesCorrection) {
        this.useCoordinatesCorrection = useCoordinatesCorrection;
    }
    //</editor-fold>

    //<editor-fold desc="Map View Listener">
    public interface MapViewListener {
        //<editor-fold desc="Methods">
        void onCameraMoveStarted();

        /**
         * Called from the location button with a one-shot callback and showDialog true.
         */
        void onLocationRequested(final LocationCallbackHolder callbackHolder, boolean showDialog);

        /**
         * Called after onAddressSelected for every geocoded result.
         */
        void onAddressUpdated();

        void onAddressSelected();

        /**
         * Reached only in available-crews mode.
         */
        void onMarkerClicked(final Integer markerId);

        /**
         * Down and up are reported only while map interaction is enabled.
         */
        void onTouchDown();

        void onTouchUp();
        //</editor-fold>
    }
    //</editor-fold>
}
