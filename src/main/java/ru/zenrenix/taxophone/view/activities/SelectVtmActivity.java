package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.City;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.startup.AppInitializer;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * List of the services (VTM) that serve a city: the city just chosen (the pending city) after a
 * city change, else the current city. The chosen service and its copy of the city are selected and
 * the app starts again from InitialActivity.
 */
public class SelectVtmActivity extends BaseActivity {
    private static final String EXTRA_RESTART = "restart";
    private static final String EXTRA_PENDING_CITY = "pendingCity";

    /**
     * Another service for the current city, from the drawer.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectVtmActivity.class).putExtra(EXTRA_RESTART, true));
    }

    /**
     * Forced after a city change on the main screen.
     */
    public static void startSelection(Context context) {
        startSelection(context, true);
    }

    /**
     * restart: a service was already loaded, so its data is dropped before the start over; false
     * for the first choice at start-up.
     */
    public static void startSelection(Context context, boolean restart) {
        context.startActivity(new Intent(context, SelectVtmActivity.class).putExtra(EXTRA_RESTART, restart)
                .putExtra(EXTRA_PENDING_CITY, true));
    }

    private City city;
    private boolean forPendingCity;
    private List<ClientProfile> profiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vtm);
        setTitle(R.string.select_vtm_title);

        OrderManager orderManager = OrderManager.getInstance();
        forPendingCity = getIntent().getBooleanExtra(EXTRA_PENDING_CITY, false);
        city = forPendingCity ? orderManager.getPendingItem() : orderManager.getCurrentItem();
        profiles = orderManager.findOrdersContaining(city);
        if (profiles.isEmpty()) {
            profiles = orderManager.getOrders();
        }
        List<String> names = new ArrayList<>();
        for (ClientProfile profile : profiles) {
            names.add(profile.getName());
        }
        ListView listView = findViewById(R.id.select_vtm_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        listView.setItemChecked(profiles.indexOf(orderManager.findSelectedOrder()), true);
        listView.setOnItemClickListener((parent, view, position, id) -> onProfileSelected(profiles.get(position)));
    }

    private void onProfileSelected(ClientProfile profile) {
        OrderManager orderManager = OrderManager.getInstance();
        boolean changed = forPendingCity || !profile.equals(orderManager.findSelectedOrder());
        orderManager.selectOrder(profile);
        // The same city may have another id in each service, so the service's own copy is selected.
        if (city != null && profile.getCities() != null) {
            for (City item : profile.getCities()) {
                if (item.equals(city)) {
                    orderManager.selectItem(item);
                    break;
                }
            }
        }
        boolean restart = getIntent().getBooleanExtra(EXTRA_RESTART, true);
        if (!restart || changed) {
            if (restart) {
                AppInitializer.getInstance().reset();
            }
            InitialActivity.start(this);
        }
        finish();
    }
}
