/*
 * Runs the main map screen. It places a map view and an order panel into two layout containers,
 * and routes the callbacks from dialogs, the panel and the map back into this activity. On
 * creation it subscribes to three startup streams: data readiness, init readiness, and
 * customization combined with the company config. Their handlers decide, in a fixed priority
 * order, whether to move on to authentication, policy, guides, discounts, news, an order screen or
 * a blocking dialog. Crew loading and polling start on resume and are disposed on pause. The other
 * subscriptions collect in one composite that is cleared on destroy. Two classes named
 * OrderManager are used: the imported one for session, order and crew calls, the fully qualified
 * one for city items.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.addresses.AddressHistoryProvider;
import ru.zenrenix.taxophone.provider.contacts.ContactProvider;
import ru.zenrenix.taxophone.provider.appinfo.model.TimedConfig;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.order.model.City;
import ru.zenrenix.taxophone.provider.state.BaseModel;
import ru.zenrenix.taxophone.provider.crews.CrewsProvider;
import ru.zenrenix.taxophone.provider.customization.CustomizationProvider;
import ru.zenrenix.taxophone.provider.customization.model.CustomizationInfo;
import ru.zenrenix.taxophone.provider.geolocation.GeolocationProvider;
import ru.zenrenix.taxophone.provider.location.callback.LocationCallbackHolder;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.map.LocationProvider;
import ru.zenrenix.taxophone.provider.options.OptionsProvider;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.provider.push_provider.PushManager;
import ru.zenrenix.taxophone.provider.time.ServerTimeSync;
import ru.zenrenix.taxophone.provider.startup.AppInitializer;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.StringHelper;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.dialogs.CallAndExitDialog;
import ru.zenrenix.taxophone.view.dialogs.CityOfferDialog;
import ru.zenrenix.taxophone.view.dialogs.DeprecatedVersionDialog;
import ru.zenrenix.taxophone.view.dialogs.EmailInformingDialog;
import ru.zenrenix.taxophone.view.dialogs.VtmChangeDialog;
import ru.zenrenix.taxophone.view.view.OrderPanel;
import ru.zenrenix.taxophone.view.view.map.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.model.AddressMarker;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.model.DisplayingType;

/**
 * Acts as the listener for the deprecated-version dialog, the call-and-exit dialog, the order
 * panel and the map view, so each of their callbacks below lands on this one instance.
 */
public class MainActivity extends BaseActivity implements DeprecatedVersionDialog.DeprecatedVersionListener,
        CallAndExitDialog.CallAndExitDialogListener, OrderPanel.OrderPanelListener, BaseMapView.MapViewListener {

    /**
     * Starts the screen with a plain intent and no flags, so an existing instance is reached
     * through onNewIntent only if the manifest launch mode allows it.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    /**
     * Built by MapViewFactory in onCreate and nulled in onDestroy. onNewIntent replaces it when
     * the configured map type no longer matches its type.
     */
    private BaseMapView mapFragment;
    private OrderPanel orderPanel;
    private Handler handler;
    /**
     * Posted 1250 ms after a map touch ends; it shows the panel again and clears mapHidden. It is
     * cancelled on a new touch and on pause.
     */
    private Runnable resetRunnable;
    /**
     * True from the first touch down until resetRunnable runs, so repeated touch-downs hide the
     * panel only once.
     */
    private boolean mapHidden = false;
    /**
     * Set when new discounts arrive before the main screen has loaded. observeWorkStatus reads it
     * later and shows discounts only if no order screen takes priority.
     */
    private boolean pendingDiscounts;
    /**
     * Becomes true at the end of a data-stream emission that is not consumed by push navigation.
     * Until then checkStartupScreen defers discounts.
     */
    private boolean mainScreenLoaded;

    /**
     * Holds the startup, auth and order-creation subscriptions. onDestroy calls clear rather than
     * dispose, so the container itself stays usable.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Null means no crew subscription is active. loadCrews checks this so that repeated resumes do
     * not stack subscriptions, and disposeSubscriptions resets it on pause.
     */
    private Disposable crewsDisposable;

    /**
     * Same null-guard contract as crewsDisposable, applied to the polling timer.
     */
    private Disposable timerDisposable;


    /**
     * combineLatest emits only after all three sources have emitted at least once, then again
     * whenever any of them emits. The three latest values are packed into a string-keyed map and
     * cast back in the consumer. The keys used here must match the ones read there, or the casts
     * receive null. An error is logged and ends this subscription.
     */
    private void subscribeCustomization() {
        Disposable disposable = Flowable.combineLatest(
                CustomizationProvider.getInstance().observeCustomization(),
                ContactProvider.getInstance().observeTaxiCompany(),
                AppInitializer.getInstance().getReloadSubject(),
                (customizationInfo, taxiCompanyTimestamped, serverTimeCheckSucceed) -> {
                    Map<String, Object> map = new HashMap<>();

                    map.put("customization", customizationInfo);
                    map.put("taxiCompanyTimestamped", taxiCompanyTimestamped);
                    map.put("serverTimeCheckSucceed", serverTimeCheckSucceed);

                    return map;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(map ->
                        handleStartupStatus(
                                (CustomizationInfo) map.get("customization"),
                                (TimedConfig) map.get("taxiCompanyTimestamped"),
                                (Boolean) map.get("serverTimeCheckSucceed")
                        ), e -> ErrorLogger.getInstance().logError(e));
        // Registered in the composite so that onDestroy stops further dialogs from opening on a
        // destroyed activity.
        disposables.add(disposable);
    }


    /**
     * Existing fragments are removed before the views are added again, because this runs both from
     * onCreate and from onNewIntent after the map is rebuilt. setupOrdersButton fills the fields
     * that updateOrdersButton dereferences. The stream handlers subscribed earlier in onCreate
     * deliver through observeOn(mainThread), which queues to the main looper, so they run after
     * this has completed.
     */
    private void setupMapAndPanel() {
        removeFragments();

        if (mapFragment != null) {
            addToContainer(R.id.main_activity_map_view_container, mapFragment);
        }

        if (orderPanel != null) {
            orderPanel.setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
            addToContainer(R.id.main_activity_view_container, orderPanel);
        }

        setupOrdersButton();
    }

    /**
     * Each init emission walks a priority list: registration or email verification, outdated
     * privacy policy, guides, new discounts, pending news, the email-informing dialog, and finally
     * a paused order flow. The first matching branch returns, so later checks wait for a future
     * emission. Every branch that leaves for another screen stops the map first.
     */
    private void checkStartupScreen() {
        OrderManager orderManager = OrderManager.getInstance();
        Disposable disposable = AppInitializer.getInstance().getInitSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(readyStatus -> {
                    // Each pass decides anew: discounts deferred by an earlier pass (e.g. before a
                    // sign-in) stay pending only if this pass reaches them again.
                    pendingDiscounts = false;

                    updateOrdersButton();

                    AuthManager authInfoProvider = AuthManager.getInstance();

                    // Both conditions send the user to the same auth screen.
                    if (authInfoProvider.needsRegistration() || authInfoProvider.isEmailVerifyNeeded()) {
                        mapFragment.stopMap();
                        AuthActivity.start(this);
                        return;
                    }

                    // The policy screen is shown only to users who already hold a token.
                    // Unregistered users are caught by the branch above.
                    if (authInfoProvider.hasAuthToken() && authInfoProvider.isPrivacyPolicyOutdated()) {
                        mapFragment.stopMap();
                        PrivacyVersionUpdatedActivity.start(this);
                        return;
                    }

                    if (OptionsProvider.getInstance().hasGuideScreens() && OptionsProvider.getInstance().shouldShowGuides()) {
                        mapFragment.stopMap();
                        GuidesActivity.start(this);
                        return;
                    }

                    // Both inner cases return, so news, the email dialog and the paused-flow
                    // resume are skipped on any pass that sees new discounts.
                    if (OptionsProvider.getInstance().hasNewDiscounts()) {

                        // Discounts are shown once the main screen has loaded
                        if (!mainScreenLoaded) {
                            pendingDiscounts = true;
                            return;
                        }

                        // With any active order, observeWorkStatus opens the order screens
                        // instead, so discounts are not shown over them.
                        if (orderManager.hasSingleOrder() || orderManager.hasOrders()) {
                            return;
                        }
                        mapFragment.stopMap();
                        DiscountsActivity.start(this);
                        return;
                    }

                    if (PushManager.getInstance().hasPendingNews()) {
                        mapFragment.stopMap();
                        NewsActivity.startWithDetail(this);
                        return;
                    }

                    // The dialog needs both conditions. showAuthDialog marks the user as informed
                    // as soon as it is displayed.
                    if (authInfoProvider.isEmailSetupNeeded() && authInfoProvider.isEmailInformingDue()) {
                        showAuthDialog();
                        return;
                    }

                    // The paused flag is cleared before order creation resumes, so a later
                    // emission does not start checkCrewAndRoute a second time.
                    if (authInfoProvider.isPaused()) {
                        authInfoProvider.setPaused(false);
                        checkCrewAndRoute();
                    }
                }, e -> ErrorLogger.getInstance().logError(e));

        disposables.add(disposable);
    }

    /**
     * Subscribes without subscribeOn, then handles results on the main thread. Push navigation
     * comes first. After it, exactly one order opens that order, several orders open the list, and
     * no orders lets deferred discounts show. A handled push returns before mainScreenLoaded is
     * set.
     */
    private void observeWorkStatus() {
        Disposable disposable = AppInitializer.getInstance().getDataSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(readyStatus -> {
                    updateOrdersButton();

                    if (handlePushNavigation()) {
                        return;
                    }

                    // Exactly one active order is opened directly.
                    if (OrderManager.getInstance().hasSingleOrder()) {
                        // hasSingleOrder guards this, so index 0 is the only order in the list.
                        OrderManager.getInstance().setCurrentOrder(
                                OrderManager.getInstance().getOrders().get(0));
                        navigateToOrder();
                    } else if (OrderManager.getInstance().hasOrders()) {
                        OrdersActivity.start(this);
                    } else if (pendingDiscounts && OptionsProvider.getInstance().hasNewDiscounts()) {
                        mapFragment.stopMap();
                        DiscountsActivity.start(this);
                    }
                    mainScreenLoaded = true;
                }, e -> ErrorLogger.getInstance().logError(e));
        disposables.add(disposable);
    }

    /**
     * Returns true when a push decided the navigation, so callers skip the rest of their steps.
     * The VTM-change push is marked handled before the dialog opens, so later calls do not show it
     * again. Declining does nothing. Confirming selects the order given in the push data, resets
     * initialization and restarts from InitialActivity. An order push is consumed by clearing its
     * id and data before navigating.
     */
    private boolean handlePushNavigation() {
        if (PushManager.getInstance().hasVtmChangePush() && !PushManager.getInstance().isVtmChangePushHandled()) {
            PushManager.getInstance().setVtmChangePushHandled(true);
            showOfferDialog(confirmed -> { if (!confirmed) return;
                ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().selectOrderById(PushManager.getInstance().getVtmChangePushData());
                AppInitializer.getInstance().reset();
                InitialActivity.start(this);
                finish();
            });
            return true;
        } else if (PushManager.getInstance().hasOrderPush()) {
            OrderManager.getInstance().setOrderId(PushManager.getInstance().getOrderPushId());
            PushManager.getInstance().setOrderPushData(null);
            PushManager.getInstance().setOrderPushId(null);
            navigateToOrder();
            return true;
        }
        return false;
    }

    /**
     * An order that is neither completed nor not completed leads nowhere. Only the finished-order
     * path closes this activity.
     */
    private void navigateToOrder() {
        if (OrderManager.getInstance().isOrderNotCompleted()) {
            SelectCrewActivity.start(this);
        } else if (OrderManager.getInstance().isOrderCompleted()) {
            FinishOrderActivity.start(this);
            finish();
        }
    }

    /**
     * This activity receives the dialog's onPositive, onNegative and onNeutral callbacks below.
     */
    private void showDeprecatedVersionDialog() {
        DeprecatedVersionDialog dialog = new DeprecatedVersionDialog();
        dialog.setListener(MainActivity.this);
        dialog.show(getSupportFragmentManager(), "DEPRECATED_VERSION_DIALOG_TAG", this);
    }

    /**
     * Detaches the old map view from its current parent, if that parent is a ViewGroup, before a
     * replacement is created and added.
     */
    private void detachMapFragment() {
        if (mapFragment.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapFragment.getParent()).removeView(mapFragment);
        }
    }

    private View ordersButton;
    private TextView ordersCountView;

    /**
     * Looks up the button views and binds the click handler; it must run before
     * updateOrdersButton.
     */
    private void setupOrdersButton() {
        ordersButton = findViewById(R.id.orders_button);
        ordersButton.setOnClickListener(v -> OrdersActivity.start(MainActivity.this));
        ordersCountView = findViewById(R.id.orders_count);
        ImageView imageView = findViewById(R.id.orders_img);
        imageView.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_orders));
    }

    /**
     * The button is visible only when the feature is enabled and at least one order exists. The
     * count text is updated in every case, including zero.
     */
    private void updateOrdersButton() {
        ordersButton.setVisibility(OrderManager.getInstance().isOrdersButtonEnabled()
                && OrderManager.getInstance().hasOrders() ? View.VISIBLE : View.GONE);
        ordersCountView.setText(String.valueOf(OrderManager.getInstance().getOrderCount()));
    }

    private void showDepartureSelection() {
        setDepartureMode();
        orderPanel.resetToDeparture();
    }

    /**
     * The order button is enabled again whatever the answer, because checkCrewAndRoute disabled it
     * before creating the order. Only a confirmation switches to departure mode and opens crew
     * selection.
     */
    private void confirmCrewAndSelect() {
        showOfferDialog(confirmed -> {
            orderPanel.setOrderButtonEnabled(true);
            if (confirmed) {
                setDepartureMode();
                SelectCrewActivity.start(MainActivity.this);
            }
        });
    }

    /**
     * The city is stored as pending first. With several items the user picks one on
     * SelectVtmActivity; otherwise the city is selected directly and the app restarts from
     * InitialActivity. This activity finishes in both cases.
     */
    private void acceptCity(City city) {
        ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().setPendingItem(city);
        if (ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().hasMultipleItems()) {
            SelectVtmActivity.startSelection(this);
        } else {
            ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().selectItem(city);
            ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().selectIfSingle();
            AppInitializer.getInstance().reset();
            InitialActivity.start(this);
        }
        finish();
    }

    /**
     * With no city near the given location, no dialog appears. The dialog cannot be cancelled, so
     * the user must either accept the city or choose a reset and restart.
     */
    private void showCityOfferDialog(Location location) {
        City city = ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().findNearest(location);
        if (city == null) {
            return;
        }
        CityOfferDialog dialog = new CityOfferDialog();
        dialog.setListener(new CityOfferDialog.CityOfferDialogListener() {
            @Override
            public void onYes() {
                acceptCity(city);
            }

            @Override
            public void onCityOffer() {
                resetAndRestart();
            }
        });
        dialog.setCity(city.getName());
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", this);
    }

    /**
     * Uses the same fragment tag as the city offer dialog. The dialog cannot be cancelled, so the
     * listener always receives an answer.
     */
    private void showOfferDialog(VtmChangeDialog.OfferDialogListener listener) {
        VtmChangeDialog dialog = new VtmChangeDialog();
        dialog.setListener(listener);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", this);
    }

    /**
     * Does nothing unless both the map and the panel exist.
     */
    private void setDepartureMode() {
        if (mapFragment != null && orderPanel != null) {
            mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapFragment.focusAddress(AddressType.DEPARTURE);
            orderPanel.setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
        }
    }

    /**
     * Re-enables the order button that checkCrewAndRoute disabled, so the user can try again after
     * the toast.
     */
    private void showCreateOrderError() {
        orderPanel.setOrderButtonEnabled(true);
        Toast.makeText(this, R.string.available_crews_status_create_order_error_message, Toast.LENGTH_LONG).show();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing ExitActivity in the task,
     * if there is one.
     */
    private void openExitScreen() {
        Intent intent = new Intent(this, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Clears the city state and the initialization state, then starts over from InitialActivity
     * and closes this screen.
     */
    private void resetAndRestart() {
        ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().reset();
        AppInitializer.getInstance().reset();
        InitialActivity.start(this);
        finish();
    }

    /**
     * The listener runs only when the user chooses to go on to authentication. markEmailInformed
     * is called right after show, whether the user proceeds or dismisses.
     */
    private void showAuthDialog() {
        EmailInformingDialog dialog = new EmailInformingDialog();
        dialog.setListener(() -> {
            mapFragment.stopMap();
            AuthActivity.start(MainActivity.this);
        });
        dialog.show(getSupportFragmentManager(), null, this);
        AuthManager.getInstance().markEmailInformed();
    }

    /**
     * Skipped without an auth token or when crew display is turned off. Authentication completes
     * first; only its success starts loading and polling. Errors are only logged, so no crews
     * appear until the next resume.
     */
    private void subscribeCrews() {

        if (!AuthManager.getInstance().hasAuthToken())
            return;

        if (!CrewsProvider.getInstance().isCrewsDisplayEnabled())
            return;

        Completable request = AuthManager.getInstance().authenticate()
                .ignoreElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        Disposable disposable = request
                .subscribe(
                        () -> {
                            loadCrews();
                            startPolling();
                        },
                        ErrorLogger.getInstance()::logError
                );
        disposables.add(disposable);
    }

    /**
     * Emitted crews are discarded here and only errors are logged. The null check keeps a second
     * resume from opening a second subscription.
     */
    private void loadCrews() {
        if (crewsDisposable == null) {
            crewsDisposable = CrewsProvider.getInstance()
                    .observeCrews()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(d -> {
                    }, e -> ErrorLogger.getInstance().logError(e));
        }
    }

    /**
     * The first tick comes after 2000 ms, then one arrives every getCrewsRefreshInterval
     * milliseconds. For example, with an interval of 10000 the ticks land at 2 s, 12 s, 22 s and
     * so on. Each tick asks the map to refresh crews if it still exists.
     */
    private void startPolling() {
        if (timerDisposable == null) {
            timerDisposable = Flowable.interval(
                    2000L,
                    CrewsProvider.getInstance().getCrewsRefreshInterval(),
                    TimeUnit.MILLISECONDS
            ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        if (mapFragment != null) {
                            mapFragment.updateAvailableCrews();
                        }
                    });
        }
    }

    /**
     * Both are nulled after disposing so that the next subscribeCrews call creates fresh ones.
     */
    private void disposeSubscriptions() {
        if (crewsDisposable != null) {
            crewsDisposable.dispose();
            crewsDisposable = null;
        }
        if (timerDisposable != null) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
    }

    /**
     * On each fix the address spinner is cleared. A pending city, if any, is accepted at once,
     * which finishes this activity. Otherwise the nearest city is offered and the map moves to the
     * fix.
     */
    private LocationCallbackHolder createLocationCallback() {
        return new LocationCallbackHolder(new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                orderPanel.setAddressLoading(false);
                Location location = locationResult.getLastLocation();
                if (ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().getPendingItem() != null) {
                    acceptCity(ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().getPendingItem());
                } else {
                    showCityOfferDialog(location);
                    updateMapPosition(location);
                }
            }
        });
    }

    /**
     * The deadline is the last location time plus 30 minutes. For example, a fix at 12:00 gives a
     * deadline of 12:30.
     */
    private Calendar getOrderDeadline() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(GeolocationProvider.getInstance().getLastLocationTime());
        calendar.add(Calendar.MINUTE, 30);
        return calendar;
    }

    /**
     * Calendar.compareTo compares instants, so this is true up to and including the deadline. With
     * a deadline of 12:30, the current time 12:29 gives true and 12:31 gives false.
     */
    private boolean isWithinDeadline() {
        Calendar deadlineCal = getOrderDeadline();
        Calendar currentCal = Calendar.getInstance();
        int result = currentCal.compareTo(deadlineCal);
        return result <= 0;
    }

    /**
     * Within the deadline the map only re-centres on the saved departure. Past it, a fresh
     * location is requested only when the session has no route points; with route points nothing
     * happens here.
     */
    private void checkPendingOrder() {
        if (isWithinDeadline()) {
            updateMapPosition(null);
            return;
        }
        List<Address> addresses = OrderManager.getInstance().getSession().getRoutePoints();
        if (addresses == null || addresses.isEmpty()) {
            updateMapPosition(null);
            requestSingleLocation(createLocationCallback(), true);
        }
    }

    private void selectDepartureAddress() {
        orderPanel.setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
        mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
        mapFragment.focusAddress(AddressType.DEPARTURE);
    }

    private void selectArrivalAddress() {
        orderPanel.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        mapFragment.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        mapFragment.focusAddress(AddressType.ARRIVAL);
    }

    /**
     * False when there is no map. Otherwise it compares the configured map type with the type of
     * the current view, which onNewIntent uses to decide whether to rebuild it.
     */
    private boolean isDefaultMapType() {
        LocationProvider.MapType configMapType = LocationProvider.getInstance().getMapType();
        if (mapFragment == null) {
            return false;
        }
        return configMapType == mapFragment.getMapType();
    }

    /**
     * The saved address type is honoured only within the deadline; otherwise departure is
     * selected. updateMap is called only on the restored-type path.
     */
    private void restoreAddressSelection() {
        AddressType addressType = AddressHistoryProvider.getInstance().getSelectingAddressType();
        if (addressType == null || !isWithinDeadline()) {
            selectDepartureAddress();
        } else {
            switch (addressType) {
                case DEPARTURE:
                    selectDepartureAddress();
                    break;
                case ARRIVAL:
                    selectArrivalAddress();
                    break;
            }
            mapFragment.updateMap();
        }
    }

    /**
     * The saved selecting type is cleared on both paths. If it was anything other than departure,
     * the map is left in place. Otherwise the session departure is used while within the deadline,
     * falling back to the given location, which is then marked as used. With neither available the
     * map does not move.
     */
    private void updateMapPosition(Location location) {
        AddressHistoryProvider addressHistoryProvider = AddressHistoryProvider.getInstance();

        AddressType currentSelectingAddressType = addressHistoryProvider.getSelectingAddressType();

        if (currentSelectingAddressType != null && currentSelectingAddressType != AddressType.DEPARTURE) {
            addressHistoryProvider.setSelectingAddressType(null);
            return;
        } else {
            addressHistoryProvider.setSelectingAddressType(null);
        }

        AddressMarker addressMarker = null;
        Address address = OrderManager.getInstance().getSession().getDeparture();

        if (address != null && isWithinDeadline()) {
            addressMarker = new AddressMarker(address);
        } else if (location != null) {
            addressMarker = new AddressMarker(location);
            GeolocationProvider.getInstance().markLocationUsed();
        }

        if (mapFragment != null && addressMarker != null) {
            mapFragment.moveToPositionWithFlags(addressMarker, true, true);
            mapFragment.setMapInitialPosition(addressMarker);
        }
    }

    /**
     * The dialog reads the work status as its integer code and the phone through these bundle
     * keys. It cannot be cancelled, so the user must answer through the listener.
     */
    private void showCallAndExitDialog(CustomizationInfo.WorkStatus workStatus, String phone) {
        Bundle args = new Bundle();
        args.putInt("workStatus", workStatus.getCode());
        args.putString("phone", phone);

        final CallAndExitDialog dialog = new CallAndExitDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "CALL_AND_EXIT_DIALOG_TAG", this);
    }

    /**
     * A phone number is passed only for the three statuses listed. For example,
     * TemorarilyUnavailable carries the company phone, while any other non-Ok status gets null.
     */
    private void showWorkStatusDialog(CustomizationInfo.WorkStatus workStatus, String phone) {
        showCallAndExitDialog(workStatus, (workStatus != CustomizationInfo.WorkStatus.TemorarilyUnavailable
                && workStatus != CustomizationInfo.WorkStatus.ServiceClosedForNonpayment
                && workStatus != CustomizationInfo.WorkStatus.ServiceAbandonedApplication) ? null : phone);
    }

    /**
     * A failed server time check forces TemorarilyUnavailable. A successful check with the
     * customization or the company config not yet ready yields null, and nothing happens until the
     * next combined emission. Ok triggers only the version check; every other status opens the
     * blocking call-and-exit dialog.
     */
    private void handleStartupStatus(final CustomizationInfo customizationInfo,
                                     final TimedConfig taxiCompanyTimestamped,
                                     final Boolean serverTimeCheckSucceed) {

        boolean readyCustomizationInfo = BaseModel.isCustomizationReady(customizationInfo);
        boolean readyTaximeterPhone = BaseModel.isTaxiCompanyReady(taxiCompanyTimestamped);
        // Only the first number from the company phone list is used; a config without data gives
        // none.
        String taximeterPhone = taxiCompanyTimestamped.getData() != null
                ? StringHelper.splitPhones(taxiCompanyTimestamped.getData().getPhones())[0] : null;

        CustomizationInfo.WorkStatus workStatus =
                serverTimeCheckSucceed ?
                        readyCustomizationInfo && readyTaximeterPhone ?
                                customizationInfo.getWorkStatus()
                                : null
                        : CustomizationInfo.WorkStatus.TemorarilyUnavailable;

        if (workStatus == null) {
            return;
        }

        if (workStatus == CustomizationInfo.WorkStatus.Ok) {
            boolean isAppVersionSupported = AppInitializer.isAppVersionSupported(this);
            if (!isAppVersionSupported) {
                showDeprecatedVersionDialog();
            }
        } else {
            showWorkStatusDialog(workStatus, taximeterPhone);
        }
    }

    /**
     * Leaves through the exit screen and returns RESULT_FIRST_USER to the caller.
     */
    @Override
    public void onPositive() {
        finishWithResult();
    }

    @Override
    public void onNegative() {
        // Opens the store page for this package. Finishing is posted to the main looper so that
        // the store intent is dispatched before this activity closes.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", getPackageName()))));
        new Handler().post(this::finishWithResult);
    }

    @Override
    public void onNeutral() {
        finishWithResult();
    }

    /**
     * Clears the order and init state and restarts the app from its initial screen.
     */
    @Override
    public void onNewCityOrService() {
        resetAndRestart();
    }

    public void finishWithResult() {
        openExitScreen();
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void onMarkerClicked(Integer id) {

    }

    /**
     * Starts a call to the number, then leaves through the exit screen.
     */
    @Override
    public void onCall(String phone) {
        StringHelper.callPhone(this, phone);
        finishWithResult();
    }

    @Override
    public void onLocationRequested(LocationCallbackHolder callback, boolean showDialog) {
        // A null callback is ignored, so the map can ask without a holder and nothing is
        // requested.
        if (callback != null) subscribeLocation(callback, showDialog);
    }

    /**
     * Unlike selectArrivalMode and selectDepartureMode, this enables map dragging and the
     * find-location button for the chosen address type.
     */
    @Override
    public void onAddressTypeSelected(AddressType addressType) {
        mapFragment.setShouldShowFindCurrentLocationButton(true);
        mapFragment.setAddressTypeToSelectByMoving(addressType);
        mapFragment.setMapUserInteractionEnabled(true);
        mapFragment.focusAddress(addressType);
        mapFragment.updateMap();
    }

    @Override
    public void onDisplayingTypeChanged(DisplayingType displayingType) {
        // The drawer is unlocked only while an address is being selected. The requirements step
        // resizes the window for the keyboard; the other types pan instead.
        switch (displayingType) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_ARRIVAL_ADDRESS:
                unlockDrawerMenu();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                break;
            case SELECTING_REQUIREMENTS:
                lockDrawerMenu();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                break;
            default:
                lockDrawerMenu();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void openAddCard() {
        AddCardActivity.start(this);
    }

    @Override
    public void selectArrivalMode() {
        // The find-location button and map dragging are switched off, so the arrival point is set
        // from the panel rather than by moving the map.
        mapFragment.setShouldShowFindCurrentLocationButton(false);
        mapFragment.setMapUserInteractionEnabled(false);
        mapFragment.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        mapFragment.updateMap();
        mapFragment.focusAddress(AddressType.ARRIVAL);
    }

    @Override
    public void showArrivalSelection() {
        // Leaves the interaction settings and the find-location button as they are, and only
        // switches the target to arrival and focuses it.
        mapFragment.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        mapFragment.updateMap();
        mapFragment.focusAddress(AddressType.ARRIVAL);
    }

    @Override
    public void showArrivalMapOnly() {
        // Same as showArrivalSelection, but the camera is not focused on the arrival marker.
        mapFragment.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        mapFragment.updateMap();
    }

    @Override
    public void selectDepartureMode() {
        // The departure counterpart of selectArrivalMode: dragging and the find-location button
        // are switched off.
        mapFragment.setShouldShowFindCurrentLocationButton(false);
        mapFragment.setMapUserInteractionEnabled(false);
        mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
        mapFragment.updateMap();
        mapFragment.focusAddress(AddressType.DEPARTURE);
    }

    @Override
    public void onAddressUpdated() {
        orderPanel.refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results are only passed to the base class.
        if (requestCode == 421 && resultCode == RESULT_OK) {
            if (orderPanel != null) {
                orderPanel.refreshPaymentMethods();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The panel gets the back press first. The activity handles it only when the panel reports
        // that it did not consume it.
        boolean isInputDisplaying = orderPanel != null && orderPanel.handleBackPressed();
        if (!isInputDisplaying) {
            super.onBackPressed();
        }
    }

    /**
     * A pending city is prepared before the views are built. Both flags are reset before the
     * startup streams subscribe, since their handlers read them. restoreAddressSelection runs last
     * because it uses the map and panel that are set up just before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initMenuLayout(R.layout.activity_main);

        if (ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().getPendingItem() != null) {
            prepareForPendingCity();
        }

        mapFragment = new MapViewFactory().create(this, this);
        orderPanel = new OrderPanel(this);
        orderPanel.setListener(this);

        handler = new Handler();

        resetRunnable = () -> {
            orderPanel.showPanel();
            mapHidden = false;
        };

        mainScreenLoaded = false;
        pendingDiscounts = false;

        observeWorkStatus();
        checkStartupScreen();
        subscribeCustomization();

        setupMapAndPanel();

        restoreAddressSelection();
    }

    @Override
    protected void onDestroy() {

        // Clearing the composite first stops stream handlers from touching the panel and map after
        // they are released below. The crew and timer subscriptions were already disposed in
        // onPause.
        ErrorLogger.getInstance().log(MainActivity.class, "onDestroy");

        disposables.clear();

        orderPanel.release();
        mapFragment.clearSubscriptions();

        mapFragment = null;
        super.onDestroy();
    }

    /**
     * The existing views are detached, and the map is rebuilt only if its type no longer matches
     * the configuration. The screen then always returns to departure selection. A pending push
     * takes precedence over the guides check at the end.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        removeFragments();

        if (ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().getPendingItem() != null) {
            prepareForPendingCity();
        }

        if (!isDefaultMapType()) {
            mapFragment.clearSubscriptions();
            detachMapFragment();
            mapFragment = new MapViewFactory().create(this, this);
            setupMapAndPanel();

        }


        removeFragments();
        mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
        orderPanel.setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);

        if (orderPanel != null) {
            orderPanel.refresh();
        }

        if (handlePushNavigation()) return;

        OptionsProvider optionsProvider = OptionsProvider.getInstance();
        if (optionsProvider.hasGuideScreens() && optionsProvider.shouldShowGuides()) {
            GuidesActivity.start(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending reset is cancelled and the panel shown at once, so it is not left hidden
        // while paused. Crew polling stops here and restarts in onResume.
        handler.removeCallbacks(resetRunnable);
        orderPanel.showPanel();
        orderPanel.pause();
        disposeSubscriptions();
    }

    @Override
    protected void onResume() {
        // A panel hidden by map touches is shown again. Crews are subscribed only when a map
        // exists. checkPendingOrder may start a location request, and the orders button is
        // refreshed last.
        super.onResume();

        if (orderPanel != null) {
            if (mapHidden) {
                orderPanel.showPanel();
            }
            orderPanel.refresh();
        }

        if (mapFragment != null) {
            mapFragment.updateMap();
            subscribeCrews();
        }


        checkPendingOrder();

        updateOrdersButton();
    }

    @Override
    protected void onStart() {
        // Starting and stopping the map follows the activity's visibility; onStart also refreshes
        // the map once.
        super.onStart();
        mapFragment.startMap();
        mapFragment.updateMap();
        mapFragment.refreshMap();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapFragment.stopMap();
    }

    @Override
    public void onArrivalCrewMode() {
        // Dragging is enabled for the arrival point without refocusing the camera, unlike
        // onDepartureCrewMode.
        mapFragment.setShouldShowFindCurrentLocationButton(true);
        mapFragment.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        mapFragment.setMapUserInteractionEnabled(true);
        mapFragment.updateMap();
    }

    @Override
    public void onDepartureCrewMode() {
        mapFragment.setShouldShowFindCurrentLocationButton(true);
        mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
        mapFragment.focusAddress(AddressType.DEPARTURE);
        mapFragment.setMapUserInteractionEnabled(true);
        mapFragment.updateMap();
    }

    @Override
    public void onCameraMoveStarted() {
        // The panel shows address loading while the camera moves. onAddressSelected or a location
        // result clears it.
        orderPanel.setAddressLoading(true);
    }

    @Override
    public void onAddressSelected() {
        orderPanel.setAddressLoading(false);
    }

    @Override
    public void onTouchDown() {
        // Hides the panel only on the first touch and cancels any pending reset, so the panel
        // stays hidden while the finger is down.
        if (!mapHidden) {
            orderPanel.hidePanel();
        }
        mapHidden = true;
        handler.removeCallbacks(resetRunnable);
    }

    @Override
    public void onTouchUp() {
        // Restarts the 1250 ms delay on every release. For example, a release at 0 ms followed by
        // a new touch at 1000 ms cancels the reset, and the panel stays hidden.
        handler.removeCallbacks(resetRunnable);
        handler.postDelayed(resetRunnable, 1250);
    }

    @Override
    protected void onMenuOpening() {
        // The panel is hidden and a ripple plays on the map while the menu is open; onMenuClosed
        // reverses both.
        orderPanel.hidePanel();
        mapFragment.startRippleAnimation();
    }

    @Override
    protected void onMenuClosed() {
        orderPanel.showPanel();
        mapFragment.stopRippleAnimation();
    }

    @Override
    public void onCrewSelectionRequested() {
        showDepartureSelection();
    }

    /**
     * An unfinished order that already has a crew goes straight back to departure selection.
     * Otherwise the order button is disabled, and the chain authenticates, syncs server time,
     * creates the order and requests available crews before asking for confirmation. The filter
     * runs on the main thread because it may start AuthActivity. When it drops the value, the
     * chain completes empty and reaches neither handler. Any error re-enables the button through
     * showCreateOrderError.
     */
    @Override
    public void checkCrewAndRoute() {

        if (OrderManager.getInstance().hasOrder() &&
                OrderManager.getInstance().isOrderNotCompleted() &&
                OrderManager.getInstance().hasCrew()
        ) {
            showDepartureSelection();
        } else {
            orderPanel.setOrderButtonEnabled(false);

            Disposable d = AuthManager.getInstance().authenticate()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(authorized -> {
                        boolean didAuth = AuthManager.getInstance().hasAuthToken();
                        boolean shouldSetupEmail = AuthManager.getInstance().isEmailVerifyNeeded();

                        if (!didAuth || shouldSetupEmail) {
                            AuthActivity.startFromOrder(this);
                            return false;
                        }
                        return true;
                    })
                    .observeOn(Schedulers.io())
                    .flatMap(authorized -> ServerTimeSync.getInstance().syncServerTime().toMaybe())
                    .flatMap(date -> OrderManager.getInstance().createOrder().ignoreElement().toSingleDefault(true).toMaybe())
                    .flatMap(created -> CrewsProvider.getInstance().requestAvailableCrews().toMaybe())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(crews -> confirmCrewAndSelect(), throwable -> {
                        showCreateOrderError();
                    });
            disposables.add(d);
        }
    }

    @Override
    public void openOrders() {
        // Opens the order list without finishing this screen.
        OrdersActivity.start(this);
    }
}
