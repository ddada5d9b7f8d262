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
import ru.zenrenix.taxophone.provider.startup.AppInitializer;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * List of the catalogue's cities. The chosen city is taken as the main screen takes an offered
 * city: with several services in it the user picks one next, otherwise the city is saved and the
 * app starts again from InitialActivity.
 */
public class SelectCityActivity extends BaseActivity {
    private static final String EXTRA_FROM_MENU = "fromMenu";

    /**
     * The first choice at start-up.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    /**
     * Another city from the drawer: the data of the current service is dropped before the start
     * over.
     */
    public static void startFromMenu(Context context) {
        context.startActivity(new Intent(context, SelectCityActivity.class).putExtra(EXTRA_FROM_MENU, true));
    }

    private List<City> cities;
    private boolean fromMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);
        setTitle(R.string.select_city_title);
        fromMenu = getIntent().getBooleanExtra(EXTRA_FROM_MENU, false);

        cities = OrderManager.getInstance().getItems(true);
        List<String> names = new ArrayList<>();
        for (City city : cities) {
            names.add(city.getName());
        }
        ListView listView = findViewById(R.id.select_city_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        for (int i = 0; i < cities.size(); i++) {
            listView.setItemChecked(i, cities.get(i).isSelected());
        }
        listView.setOnItemClickListener((parent, view, position, id) -> onCitySelected(cities.get(position)));
    }

    private void onCitySelected(City city) {
        OrderManager orderManager = OrderManager.getInstance();
        orderManager.setPendingItem(city);
        if (orderManager.hasMultipleItems()) {
            SelectVtmActivity.startSelection(this, fromMenu);
        } else {
            orderManager.selectItem(city);
            orderManager.selectIfSingle();
            if (fromMenu) {
                AppInitializer.getInstance().reset();
            }
            InitialActivity.start(this);
        }
        finish();
    }
}
