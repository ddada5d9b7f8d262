/*
 * Lets the user pick a departure or arrival address, either by typing a query or by choosing from
 * a list. The list first shows filtered recent addresses from history. Typed titles are debounced
 * and sent to AddressProvider, and each result set replaces both the list and the parallel
 * suggestions array. Picking a street switches later searches to houses on that street. A final
 * choice is written to OrderManager, which holds the departure point, or to its session's arrival
 * point for the current crew type. submitSelectedAddress then checks the entrance rule and
 * notifies the Listener. All subscriptions share one CompositeDisposable.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.geocoding.AddressProvider;
import ru.zenrenix.taxophone.provider.geocoding.model.Address;
import ru.zenrenix.taxophone.provider.geocoding.model.AddressQuery;
import ru.zenrenix.taxophone.provider.search.AddressFilter;
import ru.zenrenix.taxophone.provider.search.AddressSearchProvider;
import ru.zenrenix.taxophone.provider.search.GeocodingConfig;
import ru.zenrenix.taxophone.provider.search.QueryParser;
import ru.zenrenix.taxophone.provider.analytics.StatisticsFacade;
import ru.zenrenix.taxophone.provider.addresses.AddressHistoryProvider;
import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.config.flags.FeatureFlags;
import ru.zenrenix.taxophone.view.adapters.AddressAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.model.AddressDisplayModel;
import ru.zenrenix.taxophone.view.view.model.AddressDisplayType;
import ru.zenrenix.taxophone.view.view.model.AddressType;

public class AddressSearchView extends BaseView {

    /**
     * Input widget that supplies the title, entrance and submit streams, and displays the chosen
     * route point and search progress.
     */
    private EditAddressView addressView;

    private RecyclerView recyclerView;
    private TextView noAddressesText;
    private AddressAdapter adapter;
    /**
     * Decides which OrderManager point is read and written. DEPARTURE_ENTRANCE_IN_FOCUS saves like
     * departure but only focuses the entrance field.
     */
    private AddressType selectionType;
    /**
     * Addresses in the same order as the adapter's items. Item clicks look up the clicked index
     * here, so this list must be replaced whenever the adapter items are.
     */
    private ArrayList<Address> suggestions;
    private Listener listener;

    /**
     * Wall-clock milliseconds of the last accepted submit. It starts at 0, so the first submit
     * always passes the one-second throttle.
     */
    private long lastSubmitTime;

    /**
     * Street picked from the list. While hasSelectedStreet is true, new titles search for houses
     * on it instead of free text.
     */
    private Address streetAddress;
    private boolean hasSelectedStreet;
    /**
     * Structured query built from streetAddress. Its text is used to notice when the user edits
     * away from the chosen street.
     */
    private AddressQuery searchQuery;

    /**
     * Every subscription in this view is added here, so disposeSubscriptions can cancel them all
     * at once.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * init runs right away, so the title and entrance streams are subscribed before refresh is
     * ever called.
     */
    public AddressSearchView(Context context) {
        super(context);
        init();
    }

    /**
     * Wraps the address with the "search" source tag. It writes the departure point only when that
     * point is missing or not equal, which avoids redundant updates.
     */
    private void saveAddress(Address address) {
        ru.zenrenix.taxophone.provider.orderstate.model.address.Address addressToSave = new ru.zenrenix.taxophone.provider.orderstate.model.address.Address(address, "search");
        ru.zenrenix.taxophone.provider.orderstate.model.address.Address oldAddress = OrderManager.getInstance().getDepartureRoutePoint();
        if (oldAddress == null || !oldAddress.equals(addressToSave)) {
            OrderManager.getInstance().updateDepartureAddress(addressToSave);
        }
    }

    /**
     * Loads history on the io scheduler and filters on the main thread, where selectionType is
     * read. The hasStreet flag comes from isStreetSearchOnly.
     */
    private Single<ArrayList<AddressDisplayModel>> getAddressesFromHistoryAsDisplayingAddresses() {
        return AddressHistoryProvider.getInstance().getRecentAddresses()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .map(addresses -> {
                boolean hasStreet = isStreetSearchOnly();
                ArrayList<RecentAddress> addressList = new ArrayList<>();

                for (RecentAddress address : addresses) {
                    if (AddressFilter.isSuitableRecent(address, hasStreet, false)) addressList.add(address);
                }

                return addressList;
            })
            .flatMap(addresses -> {
                ArrayList<AddressDisplayModel> displayModels = new ArrayList<>();

                if (addresses != null) {
                    for (RecentAddress address : addresses) {
                        displayModels.add(new AddressDisplayModel(address));
                    }
                }

                return Single.just(displayModels);
            });
    }

    /**
     * Uses the same filter as the display-model version. The two lists therefore match index for
     * index, which the click handler relies on when refresh pairs them.
     */
    private Single<ArrayList<Address>> getAddressesFromHistoryAsSuggestedAddresses() {
        return AddressHistoryProvider.getInstance().getRecentAddresses()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .map(addresses -> {
                ArrayList<RecentAddress> resultList = new ArrayList<>();

                boolean hasStreet = isStreetSearchOnly();

                for (RecentAddress address : addresses) {
                    if (AddressFilter.isSuitableRecent(address, hasStreet, false)) resultList.add(address);
                }

                return resultList;
            })
            .flatMap(addresses -> {
                ArrayList<Address> addressList = new ArrayList<>();

                if (addresses != null) {
                    for (RecentAddress address : addresses) {
                        addressList.add(new Address(address));
                    }
                }

                return Single.just(addressList);
            });
    }

    /**
     * Entrance edits apply only to departure types. They are written straight onto the current
     * departure point object. When no departure point exists yet, the edit is dropped.
     */
    private void subscribeEntranceChanges() {
        io.reactivex.disposables.Disposable disposable = addressView.getEntranceChangeObservable()
            .distinctUntilChanged()
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                entrance -> {
                    if (selectionType != AddressType.ARRIVAL) {
                        ru.zenrenix.taxophone.provider.orderstate.model.address.Address departureAddress = OrderManager.getInstance().getDepartureRoutePoint();
                        if (departureAddress == null) return;

                        departureAddress.setEntrance(entrance);
                    }
                },
                error -> {
                    ErrorLogger.getInstance().logError(error);
                }
            );

        disposables.add(disposable);
    }

    /**
     * Submitting the entrance finishes the selection. Because of distinctUntilChanged, submitting
     * the same entrance value twice in a row fires only once.
     */
    private void subscribeEntranceSubmit() {
        io.reactivex.disposables.Disposable disposable = addressView.getEntranceSubmitObservable()
            .distinctUntilChanged()
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                entrance -> {
                    submitSelectedAddress();
                },
                error -> {
                    ErrorLogger.getInstance().logError(error);
                }
            );

        disposables.add(disposable);
    }

    /**
     * Passed as the hasStreet flag to the filters. It is true for DEPARTURE, follows the feature
     * flag for ARRIVAL, and is false otherwise, including DEPARTURE_ENTRANCE_IN_FOCUS.
     */
    private boolean isStreetSearchOnly() {
        switch (selectionType) {
            case DEPARTURE: return true;
            case ARRIVAL: return FeatureFlags.isArrivalRequiredEnabled();
            default: return false;
        }
    }

    /**
     * Inflates the layout into this view itself, because attachToRoot is true. The submit stream
     * is not subscribed here; refresh does that.
     */
    public void init() {
        suggestions = new ArrayList<>();

        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_suggested_addresses_view, this, true);
        addressView = root.findViewById(R.id.edit_address_view);
        recyclerView = root.findViewById(R.id.suggested_addresses_recycler_view);
        noAddressesText = root.findViewById(R.id.text_view_no_addresses);

        subscribeAddressTitle();
        subscribeEntranceChanges();
        subscribeEntranceSubmit();
    }

    /**
     * Creates a fresh adapter on each call. The list stays hidden until the history arrives, and
     * is then filled and shown.
     */
    public void setupAddressList() {
        adapter = new AddressAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setVisibility(GONE);

        io.reactivex.disposables.Disposable disposable = getAddressesFromHistoryAsDisplayingAddresses().subscribe(addresses -> {
            adapter.setItems(addresses);
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(VISIBLE);

            // Hides the keyboard as soon as the user starts dragging the list. The listener is
            // kept in a field so onDetachedFromWindow can remove it.
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        hideKeyboardFrom(addressView);
                    }

                    super.onScrollStateChanged(recyclerView, newState);
                }
            };

            recyclerView.addOnScrollListener(scrollListener);
        }, error -> {
            ErrorLogger.getInstance().logError(error);
        });
        disposables.add(disposable);

        // Shows the current point and sets focus for the type. The entrance-in-focus case leaves
        // address focus as it was and only focuses the entrance.
        switch (selectionType) {
            case DEPARTURE:
                addressView.showRoutePoint(OrderManager.getInstance().getDepartureRoutePoint(), AddressDisplayType.DEPARTURE);
                addressView.setAddressFocused(true);
                addressView.setEntranceFocused(false);
                break;
            case ARRIVAL:
                // Arrival points are stored per crew type, so the current crew type id selects
                // which one to show.
                int crewTypeId = OrderManager.getInstance().getCrewTypeId();
                addressView.showRoutePoint(OrderManager.getInstance().getSession().getArrivalPoint(crewTypeId), AddressDisplayType.ARRIVAL);
                addressView.setAddressFocused(true);
                addressView.setEntranceFocused(false);
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                addressView.showRoutePoint(OrderManager.getInstance().getDepartureRoutePoint(), AddressDisplayType.DEPARTURE);
                addressView.setEntranceFocused(true);
                break;
            default:
                break;
        }

        // The map button does nothing without a listener. Otherwise it drops input focus, reports
        // the statistic and hands control to onSubmit.
        addressView.setListenerToSelectOnMapButton(v -> {
            if (listener != null) {
                addressView.clearInputFocus();

                StatisticsFacade.getInstance().reportOrderCreated();
                listener.onSubmit();
            }
        });
    }
    
    /**
     * The pipeline drops titles under backpressure and waits 500 ms after the last keystroke. For
     * example, quickly typing "Lenina 5" yields one search. It then trims the text and skips
     * repeats, so an added trailing space triggers no new search. Titles shorter than the
     * configured minimum are ignored.
     */
    public void subscribeAddressTitle() {
        io.reactivex.disposables.Disposable disposable = addressView.getAddressTitleObservable()
                .onBackpressureDrop()
                .debounce(500, TimeUnit.MILLISECONDS)
                .map(String::trim)
                .distinctUntilChanged()
                .filter(title -> title.length() >= GeocodingConfig.getMinQueryLength())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(title -> {
                    // If the typed title differs from the stored point's title, the subtitle is
                    // cleared. Every non-DEPARTURE type, including the entrance-in-focus one,
                    // reads the arrival point here.
                    ru.zenrenix.taxophone.provider.orderstate.model.address.Address routePoint;

                    if (selectionType.equals(AddressType.DEPARTURE)) routePoint = OrderManager.getInstance().getDepartureRoutePoint();
                    else {
                        int crewTypeId = OrderManager.getInstance().getCrewTypeId();
                        routePoint = OrderManager.getInstance().getSession().getArrivalPoint(crewTypeId);
                    }

                    if (routePoint != null) {
                        String pointTitle = routePoint.getTitle();
                        if (pointTitle != null && !pointTitle.equals(title)) {
                            addressView.setSubtitle("");
                        }
                    }
                })
                .doOnNext(title -> {
                    // Turns the progress indicator on before the search. It is turned off after
                    // results arrive or on error.
                    addressView.setSearchProgress(true, false);
                })
                .switchMapSingle(title -> {
                    // Если нашли улицу, ищем по ней дома.
                    if (searchQuery != null && !title.contains(searchQuery.getText())) {
                        // Leaving the street's text ends house mode. For example, if the query
                        // text is "Lenina" and the user types "Pushkina", the flag and query are
                        // reset, but streetAddress itself is kept.
                        hasSelectedStreet = false;
                        searchQuery = null;
                    }


                    // switchMapSingle drops the pending search when a newer title arrives, so
                    // stale results never overwrite newer ones.
                    Single<ArrayList<Address>> searchObservable;
                    Function<Throwable, ArrayList<Address>> errorMap;

                    // House mode sends a structured query. The street name comes from the address,
                    // or is parsed from its description when that is empty. A house number is
                    // added only when one can be parsed from the title.
                    if (streetAddress != null && hasSelectedStreet) {
                        String streetName = streetAddress.getStreet();
                        if (TextUtils.isEmpty(streetName))
                            streetName = QueryParser.extractStreet(streetAddress.getDescription());
                        searchQuery = new AddressQuery();
                        searchQuery.setStreet(streetName);
                        searchQuery.setText(streetAddress.getName());

                        String houseNumber = QueryParser.extractHouseNumber(title);
                        if (houseNumber != null && !houseNumber.isEmpty())
                            searchQuery.setHouse(houseNumber);

                        searchObservable = AddressProvider.getInstance().search(null, searchQuery, selectionType)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

                        // A failed search turns into an empty list, so this title shows "nothing
                        // found" and the stream keeps running.
                        errorMap = errorItem -> new ArrayList<>();
                    }
                    else {
                        // Free-text search with the raw title, used when no street has been
                        // picked.
                        searchObservable = AddressProvider.getInstance().search(title, null, selectionType)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

                        errorMap = errorItem -> new ArrayList<>();
                    }

                    return searchObservable.onErrorReturn(errorMap);
                })
                .onErrorReturn(error -> new ArrayList<>())
                .doOnNext(addresses -> {
                    if (addresses == null) return;

                    // Если в выдаче только дома выбранной улицы, убираем из неё саму улицу.
                    boolean hasOnlyHouses = true;
                    for (Address address : addresses) {
                        if (address.getType() == null || !hasSelectedStreet || !address.getType().equals(Address.AddressType.HOUSE) && address.getName() != null && streetAddress != null && !address.getName().equals(streetAddress.getName())) {
                            hasOnlyHouses = false;
                            break;
                        }
                    }

                    if (hasOnlyHouses) {
                        // Finds the item named like the chosen street. If several match, the last
                        // one wins and only that one is removed.
                        Address streetResult = null;
                        for (Address address : addresses) {
                            if (address.getName() != null && streetAddress != null && address.getName().equals(streetAddress.getName())) {
                                streetResult = address;
                            }
                        }
                        if (streetResult != null) addresses.remove(streetResult);
                    }
                })
                .doOnNext(addresses -> {
                    // Stops the spinner before the list is updated.
                    addressView.setSearchProgress(false, true);
                })
                .subscribe(addresses -> {
                    if (addresses == null) return;
                    // Suggestions are replaced with exactly the list shown below, so click indices
                    // stay aligned.
                    suggestions = addresses;

                    ArrayList<AddressDisplayModel> displayModels = new ArrayList<>();
                    for (Address address : addresses) {
                        displayModels.add(new AddressDisplayModel(address));
                    }

                    adapter.setItems(displayModels);
                    recyclerView.setAdapter(adapter);

                    // An empty result hides the list and shows the "nothing found" text that
                    // refresh sets.
                    if (displayModels.size() == 0) {
                        recyclerView.setVisibility(GONE);
                        noAddressesText.setVisibility(VISIBLE);
                    }
                    else {
                        recyclerView.setVisibility(VISIBLE);
                        noAddressesText.setVisibility(GONE);
                    }
                }, error -> {
                    // Only reached if the subscriber itself throws, since upstream errors were
                    // already mapped to empty lists.
                    addressView.setSearchProgress(false, true);
                    ErrorLogger.getInstance().logError(error);
                });
        disposables.add(disposable);
    }

    /**
     * Subscribes the submit stream again on each call. refresh calls it, and the disposables
     * receive each subscription.
     */
    public void saveAddressFromSubmit() {
        io.reactivex.disposables.Disposable disposable = addressView.getAddressSubmitObservable()
                // небольшое ограничение, защита от спама.
                .filter(address -> {
                    // Throttle example: with lastSubmitTime at 5000, a submit at 5800 is dropped
                    // (800 ≤ 1000) and the timestamp is kept. A submit at 6100 passes and becomes
                    // the new timestamp.
                    long currentTime = new Date().getTime();
                    //noinspection SimplifiableIfStatement
                    if (currentTime - lastSubmitTime > 1000) {
                        lastSubmitTime = currentTime;
                        return true;
                    } else {
                        return false;
                    }
                })
                // частная фильтрация, если плохой адрес должен быть отсечен до продолжения цепочки
                .filter(address -> {
                    // A valid address with an empty name is accepted without the suitability
                    // check. Any other valid address must also be suitable.
                    if (AddressFilter.isValid(address, isStreetSearchOnly())) {
                        if (address.getName().isEmpty()) return true;
                        return AddressFilter.isSuitable(address, isStreetSearchOnly(), false);
                    }
                    return false;
                })
                .map(address -> {
                    // An empty name is rebuilt through the single-string constructor, so other
                    // fields of the submitted object are not passed along.
                    if (address.getName().isEmpty()) return new Address("");

                    return address;
                })
                .subscribe(
                        address -> {
                            // For departure, if calls and SMS are allowed but no entrance is set,
                            // focus moves to the entrance and the listener waits. The entrance
                            // submit stream later finishes the selection.
                            switch (selectionType) {
                                case DEPARTURE:
                                    saveAddress(address);

                                    if (OrderManager.getInstance().isCallAllowed() && OrderManager.getInstance().isSmsAllowed() && !addressView.hasEntrance()) {
                                        addressView.focusEntrance();
                                        return;
                                    }

                                    break;
                                case ARRIVAL:
                                    // Arrival is saved on the session under the current crew type,
                                    // with the same "search" source tag.
                                    ru.zenrenix.taxophone.provider.orderstate.model.address.Address addressForSaving = new ru.zenrenix.taxophone.provider.orderstate.model.address.Address(address, "search");

                                    int crewTypeId = OrderManager.getInstance().getCrewTypeId();

                                    OrderManager.getInstance().getSession().setArrivalPoint(addressForSaving, crewTypeId);
                                    break;
                                // Saved without focusing the entrance. submitSelectedAddress still
                                // shows the entrance warning if one is required.
                                case DEPARTURE_ENTRANCE_IN_FOCUS:
                                    saveAddress(address);
                                    break;
                            }
                            submitSelectedAddress();
                        },
                        error -> {
                            ErrorLogger.getInstance().logError(error);
                        }
                );
        disposables.add(disposable);
    }

    /**
     * Rebinds the click handler on the current adapter. The bounds check covers a list that was
     * replaced with fewer items.
     */
    public void setupItemClickListener() {
        adapter.setOnItemClickListener(index -> {
            if (index >= suggestions.size()) return;

            Address address = suggestions.get(index);

            AddressDisplayType addressDisplayType = AddressDisplayType.DEPARTURE;

            // A street only fills the field and waits for a house number, without saving anything.
            // House mode is enabled only for the three listed sources; any other source clears it.
            if (address.getType() != null && address.getType().equals(Address.AddressType.STREET)) {
                if (address.getSource().equals(AddressSearchProvider.SearchMode.TAXI_MASTER) || address.getSource().equals(AddressSearchProvider.SearchMode.LOCAL) || address.getSource().equals(AddressSearchProvider.SearchMode.GOOGLE)) {
                    streetAddress = address;
                    hasSelectedStreet = true;
                }
                else {
                    streetAddress = null;
                    hasSelectedStreet = false;
                }

                // Chooses the display type from the selection type; it stays DEPARTURE unless the
                // selection type is ARRIVAL.
                switch (selectionType) {
                    case DEPARTURE:
                    case DEPARTURE_ENTRANCE_IN_FOCUS:
                        addressDisplayType = AddressDisplayType.DEPARTURE; break;
                    case ARRIVAL:
                        addressDisplayType = AddressDisplayType.ARRIVAL; break;
                }

                addressView.showAddress(address, addressDisplayType);
                addressView.refresh();

                return;
            }

            // Any non-street pick is saved directly with the "search" source tag.
            ru.zenrenix.taxophone.provider.orderstate.model.address.Address newAddress = new ru.zenrenix.taxophone.provider.orderstate.model.address.Address(address, "search");

            switch (selectionType) {
                case DEPARTURE:
                    // Updates the departure point without saveAddress's equality check. It returns
                    // early to wait for an entrance when calls and SMS are allowed and none is
                    // set.
                    OrderManager.getInstance().updateDepartureAddress(newAddress);

                    addressView.showAddress(address, AddressDisplayType.DEPARTURE);
                    addressView.setAddressFocused(false);
                    addressView.setEntranceFocused(false);
                    addressView.refresh();

                    if (OrderManager.getInstance().isCallAllowed() && OrderManager.getInstance().isSmsAllowed()) {

                        if (!addressView.hasEntrance()) {
                            addressView.focusEntrance();
                            return;
                        }

                    }

                    submitSelectedAddress();

                    return;
                case ARRIVAL:

                    int crewTypeId = OrderManager.getInstance().getCrewTypeId();

                    OrderManager.getInstance().getSession().setArrivalPoint(newAddress, crewTypeId);

                    addressDisplayType = AddressDisplayType.ARRIVAL; break;
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                    OrderManager.getInstance().updateDepartureAddress(newAddress);
                    addressDisplayType = AddressDisplayType.DEPARTURE;
                    break;
                // Any other selection type submits without saving.
                default:
                    submitSelectedAddress();
                    return;
            }

            addressView.showAddress(address, addressDisplayType);
            addressView.setAddressFocused(false);
            addressView.setEntranceFocused(false);
            addressView.refresh();

            submitSelectedAddress();
        });
    }

    public void hideKeyboard() {
        hideKeyboardFrom(addressView);
    }

    /**
     * clear disposes every subscription but keeps the container usable, so refresh can add new
     * subscriptions afterwards.
     */
    public void disposeSubscriptions() {
        if (disposables != null) disposables.clear();
    }

    /**
     * Returns false only when the view is inactive or has no listener. When an entrance is
     * required for a departure but missing, it shows a toast and still returns true. The toast
     * names the entrance and, if a tariff is available, the comment field too. Otherwise it clears
     * focus and reports the selection type.
     */
    public boolean submitSelectedAddress() {
        if (!isActive() || listener == null) return false;

        if (!selectionType.equals(AddressType.ARRIVAL) && OrderManager.getInstance().isCallAllowed() && OrderManager.getInstance().isSmsAllowed() && !addressView.hasEntrance()) {
            String fill = getContext().getString(R.string.address_editable_entrance);
            if (OrderManager.getInstance().isTariffAvailable())
                fill += ", " + getContext().getString(R.string.address_editable_entrance_comment);

            Toast.makeText(getContext(), getContext().getString(R.string.entrance_required_warning, fill), Toast.LENGTH_SHORT).show();
            return true;
        }

        addressView.clearInputFocus();

        listener.onSearchTypeChanged(selectionType);
        return true;
    }

    /**
     * The listener from the latest history load. It stays null until setupAddressList has received
     * history.
     */
    private RecyclerView.OnScrollListener scrollListener;

    @Override
    protected void onDetachedFromWindow() {
        // Detaching removes the scroll listener and hides any keyboard left open for the address
        // field.
        recyclerView.removeOnScrollListener(scrollListener);
        hideKeyboardFrom(addressView);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Hiding the view clears input focus so the field does not keep it while invisible.
        if (visibility == VISIBLE)  onShown();
        else addressView.clearInputFocus();
    }

    @Override
    public void refresh() {
        noAddressesText.setText(R.string.address_search_nothing_found);

        setupAddressList();

        io.reactivex.disposables.Disposable disposable = getAddressesFromHistoryAsSuggestedAddresses()
                .subscribe(addresses -> {
                    suggestions = addresses;

                    setupItemClickListener();
                },
                        error -> {
                            ErrorLogger.getInstance().logError(error);
                        }
                );

        saveAddressFromSubmit();

        disposables.add(disposable);
    }

    /**
     * onSearchTypeChanged reports a completed selection for the given type, and onSubmit is called
     * from the map button.
     */
    public interface Listener {
        void onSearchTypeChanged(AddressType type);
        void onSubmit();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before refresh, because setupAddressList and the filters switch on this
     * value.
     */
    public void setSelectionType(AddressType type) {
        selectionType = type;
    }

}
