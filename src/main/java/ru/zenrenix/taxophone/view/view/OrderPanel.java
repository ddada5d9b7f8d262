/*
 * Builds the main-screen order panel from OrderManager, CrewGroupRepository and PaymentManager
 * state, and moves the user through departure selection, arrival selection and requirements,
 * tracked in displayingType. setDisplayingType switches the address and requirement areas, creates
 * or drops the payment list, notifies the listener and refreshes. onRefresh rebuilds the route
 * rows and the car-class carousel from scratch each time. The value from
 * OrderManager.getCrewTypeId serves as the index of the arrival row being edited, with values
 * below 1 meaning none is chosen. The order button validates addresses and fetches an estimate
 * before entering requirements.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.CrewGroupRepository;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.view.dialogs.ArrivalAddressDeleteDialog;
import ru.zenrenix.taxophone.view.dialogs.NonStrictAddressesDialog;
import ru.zenrenix.taxophone.view.dialogs.StrictAddressesDialog;
import ru.zenrenix.taxophone.view.dialogs.TariffIncreasedDialog;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.model.AddressDisplayType;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.model.DisplayingType;
import ru.zenrenix.taxophone.view.view.state.PaymentViewState;

/**
 * Панель заказа главного экрана. В режимах выбора адреса показывает маршрут, классы машин и
 * предварительную стоимость; в режиме требований — способы оплаты и комментарий. Поиск адреса
 * по тексту открывается поверх панели. Карта управляется через {@link OrderPanelListener}.
 */
public class OrderPanel extends BaseView {

    public interface OrderPanelListener {
        void onAddressTypeSelected(AddressType addressType);
        void onDisplayingTypeChanged(DisplayingType displayingType);
        void openAddCard();
        void selectArrivalMode();
        void showArrivalSelection();
        void showArrivalMapOnly();
        void selectDepartureMode();
        void onArrivalCrewMode();
        void onDepartureCrewMode();
        void onCrewSelectionRequested();
        void checkCrewAndRoute();
        void openOrders();
    }

    /** A car class (crew group) as an item of the swipe carousel. */
    private static class CarClass implements HorizontalSwipeStackView.Identifiable {
        final CrewGroup group;

        CarClass(CrewGroup group) {
            this.group = group;
        }

        @Override
        public int getId() {
            return group.getId();
        }
    }

    private View content;
    private ViewGroup searchContainer;
    private LinearLayout routeContainer;
    private View addressArea;
    private HorizontalSwipeStackView<CarClass> carClasses;
    private MenuPreliminaryCostView costView;
    private View requirementsArea;
    private ViewGroup paymentContainer;
    private EditText commentInput;
    private TextView ordersLink;
    private Button orderButton;

    private AddressView departureRow;
    private final List<AddressView> arrivalRows = new ArrayList<>();
    private AddressSearchView searchView;
    private PaymentOptionsListView paymentList;

    /**
     * Starts in departure selection, which handleBackPressed treats as the end of the back chain.
     */
    private DisplayingType displayingType = DisplayingType.SELECTING_DEPARTURE_ADDRESS;
    private OrderPanelListener listener;
    /**
     * Holds the estimate request; release clears it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @SuppressWarnings("unchecked")
    public OrderPanel(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_order_panel, this, true);
        content = findViewById(R.id.order_panel_content);
        searchContainer = findViewById(R.id.order_panel_search_container);
        routeContainer = findViewById(R.id.order_panel_route);
        addressArea = findViewById(R.id.order_panel_address_area);
        carClasses = findViewById(R.id.order_panel_car_classes);
        costView = findViewById(R.id.order_panel_cost);
        requirementsArea = findViewById(R.id.order_panel_requirements);
        paymentContainer = findViewById(R.id.order_panel_payments);
        commentInput = findViewById(R.id.order_panel_comment);
        ordersLink = findViewById(R.id.order_panel_orders);
        orderButton = findViewById(R.id.order_panel_order_button);

        carClasses.setItemLayoutResource(R.layout.list_item_car_class);
        // The adapter only sets the name; CarClass exposes the group id so the carousel can match
        // items.
        carClasses.setAdapter((view, item) ->
                ((TextView) view.findViewById(R.id.car_class_name)).setText(item.group.getName()));
        // The choice is saved in the repository first, so costView.refresh recalculates for the
        // new group.
        carClasses.setSelectionListener(item -> {
            CrewGroupRepository.getInstance().saveSelectedGroup(item.group);
            costView.refresh();
        });
        ordersLink.setOnClickListener(v -> listener.openOrders());
        orderButton.setOnClickListener(v -> onOrderButtonClick());
    }

    public void setListener(OrderPanelListener listener) {
        this.listener = listener;
    }

    public void setDisplayingType(DisplayingType type) {
        displayingType = type;
        boolean requirements = type == DisplayingType.SELECTING_REQUIREMENTS;
        addressArea.setVisibility(requirements ? GONE : VISIBLE);
        requirementsArea.setVisibility(requirements ? VISIBLE : GONE);
        orderButton.setText(requirements ? R.string.order_panel_order : R.string.order_panel_next);
        // The payment list exists only in requirements mode. It is built on entry and dropped on
        // leaving, so entering again rebuilds it and reloads the comment from OrderManager.
        if (requirements && paymentList == null) {
            showPayments();
        } else if (!requirements && paymentList != null) {
            paymentContainer.removeAllViews();
            paymentList = null;
        }
        if (listener != null) listener.onDisplayingTypeChanged(type);
        refresh();
    }

    private void showPayments() {
        paymentList = new PaymentOptionsListView(getContext());
        paymentList.setViewState(PaymentViewState.MAIN_SCREEN);
        paymentList.setListener(new PaymentOptionsListView.PaymentOptionsListener() {
            @Override
            public void onOptionsUpdated() {
                costView.refresh();
            }

            @Override
            public void onFinishOrderOptionSelected() {
            }

            @Override
            public void onAddCardConfirmed() {
                listener.openAddCard();
            }
        });
        // The comment field is filled from OrderManager each time the list is built, and
        // onOrderButtonClick writes it back.
        commentInput.setText(OrderManager.getInstance().getComment());
        paymentContainer.addView(paymentList);
    }

    /**
     * Back to the departure choice: the search is closed and the departure row is selected.
     */
    public void resetToDeparture() {
        closeSearch();
        // -1 clears the edited arrival index before the mode change rebuilds the rows.
        OrderManager.getInstance().setCrewTypeId(-1);
        setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
    }

    public void setOrderButtonEnabled(boolean enabled) {
        orderButton.setEnabled(enabled);
    }

    /**
     * The spinner goes on the row whose address the map is choosing.
     */
    public void setAddressLoading(boolean loading) {
        AddressView row = departureRow;
        // In arrival mode the spinner goes on the edited arrival row, and an index outside 1..size
        // falls back to the last row. For example, with two arrival rows, index 2 picks
        // arrivalRows.get(1) and index -1 picks the last row. Every other mode uses the departure
        // row.
        if (displayingType == DisplayingType.SELECTING_ARRIVAL_ADDRESS && !arrivalRows.isEmpty()) {
            int index = OrderManager.getInstance().getCrewTypeId();
            row = index >= 1 && index <= arrivalRows.size() ? arrivalRows.get(index - 1)
                    : arrivalRows.get(arrivalRows.size() - 1);
        }
        if (row != null) row.setLoadingIndicator(loading);
    }

    /**
     * A card added on the card screen: the list, if shown, waits for the new card list.
     */
    public void refreshPaymentMethods() {
        // When the list is shown it handles the new card itself; otherwise PaymentManager
        // recalculates directly.
        if (paymentList != null) {
            paymentList.onCardAdded();
        } else {
            PaymentManager.getInstance().startCalculation();
        }
    }

    /**
     * @return true when the press was used here: the search is closed, or the panel goes one
     * step back towards the departure choice.
     */
    public boolean handleBackPressed() {
        // An open search is closed and the map is told which address type is active. This uses the
        // press without changing the mode.
        if (searchView != null) {
            closeSearch();
            listener.onAddressTypeSelected(displayingType == DisplayingType.SELECTING_ARRIVAL_ADDRESS
                    ? AddressType.ARRIVAL : AddressType.DEPARTURE);
            return true;
        }
        switch (displayingType) {
            // From requirements, the listener decides how to go back to the crew choice; the mode
            // is not changed here.
            case SELECTING_REQUIREMENTS:
                listener.onCrewSelectionRequested();
                return true;
            case SELECTING_ARRIVAL_ADDRESS:
                setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
                listener.onAddressTypeSelected(AddressType.DEPARTURE);
                return true;
            // Departure selection is the first step, so the press is left to the caller.
            default:
                return false;
        }
    }

    /**
     * Ends the search's, the cost view's and the estimate's subscriptions, so it belongs where the
     * panel is torn down.
     */
    public void release() {
        closeSearch();
        costView.clearSubscriptions();
        disposables.clear();
    }

    public void showPanel() {
        // Slides the content into place and fades it in over 200 ms; hidePanel does the reverse,
        // moving the content down by its own height.
        content.animate().translationY(0).alpha(1).setDuration(200);
    }

    public void hidePanel() {
        content.animate().translationY(content.getHeight()).alpha(0).setDuration(200);
    }

    public void pause() {
        // Hides the keyboard and stops cost updates, but unlike release it keeps the search open
        // and the estimate request running.
        if (searchView != null) searchView.hideKeyboard();
        costView.clearSubscriptions();
    }

    @Override
    protected void onViewReady() {
        onRefresh();
    }

    @Override
    protected void onRefresh() {
        bindRoute();
        bindCarClasses();
        costView.refresh();
        ordersLink.setVisibility(OrderManager.getInstance().hasOrders() ? VISIBLE : GONE);
    }

    private void bindRoute() {
        // Rows are rebuilt from scratch on each refresh, so the arrivalRows indexes always match
        // the current route.
        routeContainer.removeAllViews();
        arrivalRows.clear();
        // The departure row has index 0 and is selected only in departure mode.
        departureRow = addRow(AddressDisplayType.DEPARTURE, 0,
                displayingType == DisplayingType.SELECTING_DEPARTURE_ADDRESS);
        departureRow.setOnEntranceClickListener(v -> openSearch(AddressType.DEPARTURE_ENTRANCE_IN_FOCUS));

        int editedIndex = OrderManager.getInstance().getCrewTypeId();
        // There is one row for each point after the departure, and at least one row. A route of 3
        // points gives arrival rows 1 and 2; a route of 0 or 1 points still gives row 1.
        int lastIndex = Math.max(1, OrderManager.getInstance().getSession().getPointCount() - 1);
        boolean arrivalMode = displayingType == DisplayingType.SELECTING_ARRIVAL_ADDRESS;
        for (int i = 1; i <= lastIndex; i++) {
            // In arrival mode the edited row is selected, or the last row when no index is edited
            // (below 1). For example, an edited index of -1 with lastIndex 2 selects row 2.
            boolean selected = arrivalMode && (i == editedIndex || editedIndex < 1 && i == lastIndex);
            AddressView row = addRow(AddressDisplayType.ARRIVAL, i, selected);
            // index copies i because the lambdas need an effectively final value.
            final int index = i;
            row.setDeleteAddressClickListener(v -> confirmDelete(index));
            row.setOnAddAddressClickListener(v -> {
                // Adding a stop sets the edited index one past this row, so the new point is the
                // one chosen on the map.
                OrderManager.getInstance().setCrewTypeId(index + 1);
                setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
                listener.showArrivalMapOnly();
            });
            arrivalRows.add(row);
        }
    }

    private AddressView addRow(AddressDisplayType type, int index, boolean selected) {
        AddressView row = new AddressView(getContext());
        row.setDisplayingType(type);
        row.setArrivalAddressIndex(index);
        row.setSelectedStatus(selected);
        // selected is captured when the row is built, which is why the rows are rebuilt after
        // every mode change.
        row.setOnAddressClickListener(v -> onRowClick(type, index, selected));
        routeContainer.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * The first tap on a row lets the map choose its address, a tap on the selected row opens
     * the text search.
     */
    private void onRowClick(AddressDisplayType type, int index, boolean selected) {
        boolean arrival = type == AddressDisplayType.ARRIVAL;
        // The edited index is set before either branch, so both the search and the map selection
        // work on this row.
        if (arrival) OrderManager.getInstance().setCrewTypeId(index);
        if (selected) {
            openSearch(arrival ? AddressType.ARRIVAL : AddressType.DEPARTURE);
            return;
        }
        setDisplayingType(arrival ? DisplayingType.SELECTING_ARRIVAL_ADDRESS
                : DisplayingType.SELECTING_DEPARTURE_ADDRESS);
        if (arrival) {
            listener.showArrivalSelection();
        } else {
            listener.onAddressTypeSelected(AddressType.DEPARTURE);
        }
    }

    /**
     * The only arrival is cleared, a stop is taken out of the route.
     */
    private void confirmDelete(int index) {
        ArrivalAddressDeleteDialog dialog = new ArrivalAddressDeleteDialog();
        Bundle args = new Bundle();
        args.putInt("ARRIVAL_ADDRESS_DELETE_INDEX", index);
        dialog.setArguments(args);
        dialog.setListener(deleteIndex -> {
            OrderManager orderManager = OrderManager.getInstance();
            // With more than two points the stop is removed from the route list; with two, the
            // point is set to null and its row stays, empty. For example, deleting point 2 from a
            // 3-point route leaves 2 points.
            if (orderManager.getSession().getPointCount() > 2) {
                orderManager.getSession().getRoutePoints().remove(deleteIndex);
            } else {
                orderManager.setRoutePoint(deleteIndex, null);
            }
            // Clearing the edited index keeps it from pointing past the shortened route.
            orderManager.setCrewTypeId(-1);
            refresh();
        });
        showDialog(dialog);
    }

    private void bindCarClasses() {
        CrewGroups groups = CrewGroupRepository.getInstance().getFilteredCrewGroups();
        List<CarClass> items = new ArrayList<>();
        CarClass selected = null;
        CrewGroup selectedGroup = CrewGroupRepository.getInstance().getSelectedGroup();
        // Without groups the carousel is empty. selected stays null when the saved group is not
        // among the filtered ones.
        if (groups != null && groups.getGroups() != null) {
            for (CrewGroup group : groups.getGroups()) {
                CarClass item = new CarClass(group);
                items.add(item);
                // The ids are compared with equals, as objects rather than with ==.
                if (selectedGroup != null && group.getId().equals(selectedGroup.getId())) selected = item;
            }
        }
        carClasses.setItems(items, null);
        carClasses.setSelectedItem(selected);
    }

    private void openSearch(AddressType type) {
        // Any earlier search is closed first, so only one AddressSearchView is attached and
        // subscribed at a time.
        closeSearch();
        // The panel content is hidden while the search fills searchContainer; closeSearch shows it
        // again.
        content.setVisibility(GONE);
        // Every type other than ARRIVAL, including DEPARTURE_ENTRANCE_IN_FOCUS, puts the map in
        // departure mode.
        if (type == AddressType.ARRIVAL) {
            listener.selectArrivalMode();
        } else {
            listener.selectDepartureMode();
        }
        searchView = new AddressSearchView(getContext());
        searchView.setSelectionType(type);
        searchView.setListener(new AddressSearchView.Listener() {
            @Override
            public void onSearchTypeChanged(AddressType selectedType) {
                // Switching the type inside the search closes it and moves the panel to the
                // matching selection mode.
                closeSearch();
                boolean arrival = selectedType == AddressType.ARRIVAL;
                setDisplayingType(arrival ? DisplayingType.SELECTING_ARRIVAL_ADDRESS
                        : DisplayingType.SELECTING_DEPARTURE_ADDRESS);
                if (arrival) {
                    listener.onArrivalCrewMode();
                } else {
                    listener.onDepartureCrewMode();
                }
            }

            @Override
            public void onSubmit() {
                closeSearch();
                // The entrance type is reported as DEPARTURE here.
                listener.onAddressTypeSelected(type == AddressType.ARRIVAL
                        ? AddressType.ARRIVAL : AddressType.DEPARTURE);
            }
        });
        // Attaching the view shows it, and AddressSearchView loads its lists when shown.
        searchContainer.addView(searchView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void closeSearch() {
        // Does nothing when no search is open, so callers do not need to check first.
        if (searchView == null) return;
        searchView.hideKeyboard();
        // Subscriptions are disposed before the view is detached, so no late result reaches it.
        searchView.disposeSubscriptions();
        searchContainer.removeAllViews();
        searchView = null;
        content.setVisibility(VISIBLE);
    }

    private void onOrderButtonClick() {
        OrderManager orderManager = OrderManager.getInstance();
        if (displayingType == DisplayingType.SELECTING_REQUIREMENTS) {
            // In requirements mode the button saves the comment and hands the order over to the
            // listener.
            orderManager.setComment(commentInput.getText().toString());
            listener.checkCrewAndRoute();
            return;
        }
        // A failed strict check stops here with a dialog. A failed route check can be accepted in
        // its dialog, which then continues to the estimate.
        if (!orderManager.validateAddresses()) {
            showDialog(new StrictAddressesDialog());
        } else if (!orderManager.validateRouteAddresses()) {
            NonStrictAddressesDialog dialog = new NonStrictAddressesDialog();
            dialog.setListener(this::checkSurge);
            showDialog(dialog);
        } else {
            checkSurge();
        }
    }

    /**
     * Fetches a fresh estimate and goes on to the requirements; an increased tariff is shown first
     * and has to be accepted.
     */
    private void checkSurge() {
        OrderManager orderManager = OrderManager.getInstance();
        // The estimate is stored before the tariff check so the requirements step can use it. If
        // fetching fails, the error is logged and the flow still reaches the requirements.
        disposables.add(orderManager.buildEstimateRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(estimate -> {
                    orderManager.setEstimate(estimate);
                    if (estimate.isTariffIncreased()) {
                        TariffIncreasedDialog dialog = new TariffIncreasedDialog();
                        dialog.setListener(this::showRequirements);
                        showDialog(dialog);
                    } else {
                        showRequirements();
                    }
                }, error -> {
                    ErrorLogger.getInstance().logError(error);
                    showRequirements();
                }));
    }

    private void showRequirements() {
        setDisplayingType(DisplayingType.SELECTING_REQUIREMENTS);
    }

    private void showDialog(BaseDialog dialog) {
        // The panel's Context has to be a FragmentActivity; each dialog is tagged with its class
        // name.
        FragmentActivity activity = (FragmentActivity) getContext();
        dialog.show(activity.getSupportFragmentManager(), dialog.getClass().getSimpleName(), activity);
    }
}
