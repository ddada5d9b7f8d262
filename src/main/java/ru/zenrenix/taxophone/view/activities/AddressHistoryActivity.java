/*
 * Shows the user's recent addresses from AddressHistoryProvider in a RecyclerView, with progress,
 * list and empty views switched by visibility. A tap stores the chosen address in the provider and
 * opens AddressHistoryDialog. The dialog calls back onDeparture or onArrival, which write the
 * address into OrderManager, record the selecting type and finish. A long press deletes that
 * address on the io scheduler. The addresses list is shared by the load, tap and delete handlers,
 * and the adapter is reset from it after every change.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.addresses.AddressHistoryProvider;
import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.adapters.AddressHistoryAdapter;
import ru.zenrenix.taxophone.view.dialogs.AddressHistoryDialog;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.types.TopBarBackground;

public class AddressHistoryActivity extends BaseActivity implements AddressHistoryDialog.AddressActionListener {

    private TopBarView topBar;
    private ProgressBar progressBar;
    private RecyclerView recycler;
    private TextView emptyView;

    private AddressHistoryAdapter adapter;

    /**
     * Null until a load returns a non-empty result. The tap handlers index it with adapter
     * positions, so it must stay the same list the adapter was last given.
     */
    private List<RecentAddress> addresses;

    private CompositeDisposable disposables = new CompositeDisposable();

    public static void start(Context context) {
        context.startActivity(new Intent(context, AddressHistoryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_address_history);

        topBar = findViewById(R.id.top_bar_view);
        emptyView = findViewById(R.id.address_history_empty);
        progressBar = findViewById(R.id.address_history_progress);

        setupTopBar();
        setupRecycler();
        loadAddresses();

        // The empty-state text is set up front, whichever way the load ends.
        updateEmptyText();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onDeparture(Address departureAddress) {
        // The new departure is set and the arrival is cleared, then the screen closes.
        OrderManager.getInstance().setDepartureAddress(departureAddress);
        AddressHistoryProvider.getInstance().setSelectingAddressType(AddressType.DEPARTURE);
        OrderManager.getInstance().setArrivalAddress(null);
        finish();
    }

    @Override
    public void onArrival(Address arrivalAddress) {
        OrderManager.getInstance().getSession().setArrival(arrivalAddress);
        AddressHistoryProvider.getInstance().setSelectingAddressType(AddressType.ARRIVAL);
        OrderManager.getInstance().setArrivalAddress(null);
        finish();
    }

    private void updateTitle() {
        if (topBar != null) {
            topBar.setTitle(getString(R.string.activity_address_history_title));
            topBar.updateTitle();
        }
    }

    private void updateEmptyText() {
        if (emptyView != null) {
            emptyView.setText(R.string.activity_address_history_empty_msg);
        }
    }

    private void setupTopBar() {
        topBar.setClickListener(v -> AddressHistoryActivity.this.onBackPressed());
        topBar.setButtonsVisibility(true, false);
        topBar.setShouldShowTitle(true);
        updateTitle();
        topBar.setBackgroundType(TopBarBackground.SECONDARY_ACCENT);
    }

    private void setupRecycler() {
        recycler = findViewById(R.id.address_history_recycler);
        adapter = new AddressHistoryAdapter();
        adapter.setOnItemClickListener(position -> {
            // The pressed address is stored in the provider before the dialog opens.
            AddressHistoryProvider.getInstance().setSelectedAddress(addresses.get(position));

            AddressHistoryDialog historyDialog = new AddressHistoryDialog();
            historyDialog.setListener(AddressHistoryActivity.this);
            historyDialog.show(getSupportFragmentManager(), "ADDRESS_HISTORY_DIALOG_TAG");
        });
        adapter.setOnItemLongClickListener(position -> {
            // The item is removed from the list and the adapter only after the delete completes.
            // On error it is only logged and the item stays. The item is the one pressed, so
            // deletes that finish in any order each remove their own.
            RecentAddress address = addresses.get(position);
            Disposable disposable = AddressHistoryProvider.getInstance().deleteAddress(address)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        addresses.remove(address);
                        adapter.setItems(addresses);
                        // Removing the last address switches to the empty state instead of showing
                        // an empty list.
                        if (addresses.size() == 0) {
                            showEmptyState();
                        }
                    }, e -> ErrorLogger.getInstance().logError(e));
            disposables.add(disposable);
        });
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
    }

    private void loadAddresses() {
        // Without an auth token no request is made and the empty state shows at once.
        if (!AuthManager.getInstance().hasAuthToken()) {
            showEmptyState();
            return;
        }
        Disposable disposable = AddressHistoryProvider.getInstance().getRecentAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // An empty result shows the empty state, and so does a load error.
                    if (result.size() > 0) {
                        addresses = result;
                        adapter.setItems(result);
                        progressBar.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                        recycler.setVisibility(View.VISIBLE);
                    } else
                        showEmptyState();
                }, e -> {
                    ErrorLogger.getInstance().logError(e);
                    showEmptyState();
                });

        disposables.add(disposable);
    }

    /**
     * Also hides the progress bar, so it ends every path that finds nothing to show.
     */
    private void showEmptyState() {
        progressBar.setVisibility(View.GONE);
        recycler.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }
}
