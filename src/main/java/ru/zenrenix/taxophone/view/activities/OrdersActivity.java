/*
 * Lists the client's orders from OrderManager: onCreate shows getOrders at once, then shows
 * getOrders again when loadOrders completes, so the refreshed list is read from the manager's
 * state rather than received from the load. Each row shows the order number and a state text with
 * the departure address when there is one. A tap makes the order current in OrderManager, opens
 * the finish or crew screen by its completion, and closes the list. A failed load is only logged
 * and the first list stays.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.address.BaseAddress;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Активные заказы клиента. The list shows the orders known at once and is reloaded from the
 * server; a tap makes the order current and opens it like the main screen does.
 */
public class OrdersActivity extends BaseActivity {
    /**
     * Built on the two-line platform layout; super.getView writes toString into text1 first and
     * getView then overwrites both lines.
     */
    private ArrayAdapter<CurrentOrder> adapter;
    /**
     * Kept so onDestroy can dispose it and a late completion does not touch the adapter.
     */
    private Disposable loading;

    public static void start(Context context) {
        context.startActivity(new Intent(context, OrdersActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        setTitle(R.string.activity_orders_title);

        adapter = new ArrayAdapter<CurrentOrder>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                CurrentOrder order = getItem(position);
                BaseAddress departure = order.getDeparture();
                // Without a departure, or with an empty address, the row shows only the state,
                // e.g. the queue text; otherwise "<state> · <address>".
                String address = departure != null ? departure.getFullAddress() : null;
                ((TextView) view.findViewById(android.R.id.text1))
                        .setText(getString(R.string.activity_orders_item, order.getOrderNumber()));
                ((TextView) view.findViewById(android.R.id.text2))
                        .setText(TextUtils.isEmpty(address) ? getStateText(order) : getStateText(order) + " · " + address);
                return view;
            }
        };
        ListView list = findViewById(R.id.orders_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> openOrder(adapter.getItem(position)));
        showOrders(OrderManager.getInstance().getOrders());

        // The load signals only completion, so the list is read back from OrderManager in the
        // callback.
        loading = OrderManager.getInstance().loadOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> showOrders(OrderManager.getInstance().getOrders()),
                        error -> ErrorLogger.getInstance().logError(error));
    }

    @Override
    protected void onDestroy() {
        loading.dispose();
        super.onDestroy();
    }

    private void showOrders(List<CurrentOrder> orders) {
        // clear then addAll replaces the whole list; the empty label shows when there are no
        // orders.
        adapter.clear();
        adapter.addAll(orders);
        findViewById(R.id.orders_empty).setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A trip that is over goes to the finish screen, any other order to the crew screen.
     */
    private void openOrder(CurrentOrder order) {
        // Must come first: the completion check below takes no order and asks the manager about
        // the current one.
        OrderManager.getInstance().setCurrentOrder(order);
        if (OrderManager.getInstance().isOrderCompleted()) {
            FinishOrderActivity.start(this);
        } else {
            SelectCrewActivity.start(this);
        }
        // The list closes, so back from the opened screen does not return here.
        finish();
    }

    private String getStateText(CurrentOrder order) {
        // A null state is turned into "" so the switch falls to the default text.
        String state = order.getState() != null ? order.getState() : "";
        switch (state) {
            case "in_queue":
                return getString(R.string.order_in_queue);
            case "crew_assigned":
                return getString(R.string.activity_orders_state_assigned);
            case "crew_at_place":
                return getString(R.string.available_crews_status_crew_arrived_to_departure_address);
            case "client_inside":
                return getString(R.string.available_crews_status_on_the_way);
            // Both payment states share one text.
            case "calc_completed":
            case "pay_type_defined":
                return getString(R.string.activity_orders_state_payment);
            // Any other state, including none, shows the checking-availability text.
            default:
                return getString(R.string.available_crews_status_checking_availability);
        }
    }
}
