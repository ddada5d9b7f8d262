package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.order.OrderStore;
import ru.zenrenix.taxophone.utils.StringHelper;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.SelectCrewButtonsView;
import ru.zenrenix.taxophone.view.view.SelectCrewStatusView;
import ru.zenrenix.taxophone.view.view.state.SelectCrewViewState;

/**
 * Экран заказа: следит за состоянием текущего заказа от поиска машины до конца поездки.
 * The status footer (SelectCrewStatusView) follows the server states; the buttons (call, auto
 * search, cancel) serve the search; accelerations open over the screen. A cancelled or failed order
 * returns to the previous screen, a completed trip goes on to FinishOrderActivity.
 */
public class SelectCrewActivity extends BaseActivity
        implements SelectCrewStatusView.Listener, SelectCrewButtonsView.SelectCrewListener {

    private SelectCrewStatusView statusView;
    private SelectCrewButtonsView buttonsView;
    private OrderAccelerationsView accelerationsView;
    private ViewGroup accelerationsContainer;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectCrewActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_crew);
        accelerationsContainer = findViewById(R.id.select_crew_accelerations_container);

        buttonsView = new SelectCrewButtonsView(this);
        buttonsView.setListener(this);
        buttonsView.applyViews();
        buttonsView.setCallButtonVisible(!TextUtils.isEmpty(getServicePhone()));
        ((ViewGroup) findViewById(R.id.select_crew_buttons_container)).addView(buttonsView);

        statusView = new SelectCrewStatusView(this);
        statusView.setListener(this);
        ((ViewGroup) findViewById(R.id.select_crew_status_container)).addView(statusView);

        // An order made on the main screen is followed from its server state; without one the
        // view creates the order from the draft first.
        statusView.setCurrentViewState(OrderManager.getInstance().hasOrder()
                ? SelectCrewViewState.RESTORE_EXISTING_ORDER : SelectCrewViewState.CHECKING_CREW_AVAILABILITY);
        statusView.updateView();
    }

    @Override
    protected void onDestroy() {
        statusView.clearSubscriptions();
        hideAccelerations();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (accelerationsView != null) {
            hideAccelerations();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The first phone of the selected taxi service, or "" when there is none.
     */
    private String getServicePhone() {
        ClientProfile profile = ru.zenrenix.taxophone.provider.order.OrderManager.getInstance().findSelectedOrder();
        return profile != null ? StringHelper.splitPhones(profile.getPhone())[0] : "";
    }

    private void hideAccelerations() {
        if (accelerationsView != null) {
            accelerationsView.dispose();
            accelerationsContainer.removeView(accelerationsView);
            accelerationsContainer.setVisibility(View.GONE);
            accelerationsView = null;
        }
    }

    private void openFinishOrder() {
        if (!isFinishing()) {
            FinishOrderActivity.start(this);
            finish();
        }
    }

    @Override
    public void onCallClicked() {
        StringHelper.callPhone(this, getServicePhone());
    }

    @Override
    public void onAutoSearchClicked() {
        statusView.setCurrentViewState(OrderManager.getInstance().hasOrder()
                ? SelectCrewViewState.AUTO_SEARCH_FOR_EXISTING_ORDER : SelectCrewViewState.AUTO_SEARCH);
        statusView.updateView();
    }

    @Override
    public void onCancelOrderConfirmed() {
        leaveCancelledOrder();
    }

    @Override
    public void onCrewAvailable() {
    }

    @Override
    public void onAutoSearchTimeout() {
        buttonsView.setNoAvailableCrewTextViewVisible(true);
    }

    /**
     * Once a crew drives to the client the search buttons are done; the status footer has its own
     * cancel button.
     */
    @Override
    public void onCrewAssigned() {
        buttonsView.setVisibility(View.GONE);
    }

    @Override
    public void onAwaitingArrival() {
    }

    @Override
    public void onCrewArrived() {
    }

    @Override
    public void onCrewOnTheWay() {
    }

    @Override
    public void onOrderCalculationCompleted() {
        openFinishOrder();
    }

    @Override
    public void onPayTypeDefined() {
        openFinishOrder();
    }

    @Override
    public void onTripCompleted() {
        openFinishOrder();
    }

    @Override
    public void onCheckingStarted() {
        buttonsView.setNoAvailableCrewTextViewVisible(false);
    }

    @Override
    public void onCheckingFinished() {
    }

    @Override
    public void onOrderRestored() {
    }

    @Override
    public void onAutoSearchOrdersRequested() {
        OrdersActivity.start(this);
        finish();
    }

    @Override
    public void onAccelerationRequested() {
        if (accelerationsView != null) {
            return;
        }
        accelerationsView = new OrderAccelerationsView(this);
        accelerationsView.setAccelerationCompletedListener(this::hideAccelerations);
        accelerationsContainer.addView(accelerationsView);
        accelerationsContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onOrderCancelledByUser() {
        leaveCancelledOrder();
    }

    @Override
    public void onOrderCanceled() {
        leaveCancelledOrder();
    }

    /** A cancelled order, by the client or the server, is no longer the current or an active order. */
    private void leaveCancelledOrder() {
        OrderStore.getInstance().closeCurrentOrder();
        finish();
    }

    @Override
    public void onCreateOrderErrorDismissed() {
        finish();
    }

    @Override
    public void onAutoSearchUpdated() {
    }

    @Override
    public void onAutoSearchCanceled() {
        leaveCancelledOrder();
    }

    @Override
    public void onCheckingAvailabilityStarted() {
    }

    @Override
    public void onCheckingAvailabilityCanceled() {
        finish();
    }
}
