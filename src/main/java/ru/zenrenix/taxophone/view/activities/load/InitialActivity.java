package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.startup.AppInitializer;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Start screen. Loads the catalogue of services with their cities, has the user choose a city and
 * a service where the catalogue asks for it, starts the initial load for the chosen service and
 * opens the main screen. The choice screens come back here when the choice is made.
 */
public class InitialActivity extends BaseActivity {

    /**
     * The app starts over from here, so every screen left in the task is dropped.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private final CompositeDisposable disposables = new CompositeDisposable();
    private View progressView;
    private View errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial);

        progressView = findViewById(R.id.initial_progress);
        errorView = findViewById(R.id.initial_error_group);
        findViewById(R.id.initial_retry_button).setOnClickListener(v -> loadCatalogue());

        loadCatalogue();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void loadCatalogue() {
        showError(false);
        disposables.add(OrderManager.getInstance().loadState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::route, error -> {
                    ErrorLogger.getInstance().logError(error);
                    showError(true);
                }));
    }

    /**
     * City first, then service. A single city or a single service for the city is taken without
     * asking (OrderManager.tryAutoSelect, resolveSelection).
     */
    private void route() {
        OrderManager orderManager = OrderManager.getInstance();
        if (!orderManager.hasOrders()) {
            // A catalogue without services leaves nothing to start.
            showError(true);
            return;
        }
        if (orderManager.tryAutoSelect()) {
            SelectCityActivity.start(this);
        } else if (orderManager.resolveSelection()) {
            SelectVtmActivity.startSelection(this, false);
        } else {
            // The chosen city is the selected one now. Left pending, the main screen would take it
            // again on its next location fix and start the app over (MainActivity.acceptCity).
            if (orderManager.getPendingItem() != null) {
                orderManager.setPendingItem(null);
            }
            AppInitializer.getInstance().initialize(orderManager.findSelectedOrder());
            MainActivity.start(this);
        }
        finish();
    }

    private void showError(boolean error) {
        progressView.setVisibility(error ? View.GONE : View.VISIBLE);
        errorView.setVisibility(error ? View.VISIBLE : View.GONE);
    }
}
