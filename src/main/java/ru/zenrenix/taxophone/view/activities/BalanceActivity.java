/*
 * Shows the client's balance and bonus amounts and the limit notes that apply to them. onCreate
 * first passes the stored ClientInfo to showInfo when the repository has one, then each value
 * loadClientInfo emits; showInfo rewrites every field, so the later value replaces the earlier. A
 * failed load is only logged and the stored values stay on screen. The subscription is held in
 * disposables and cleared in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.bonus.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.bonus.model.ClientInfo;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The client's balance and bonuses with the limits that apply to them. The stored client info is
 * shown at once and replaced by a fresh one from the server.
 */
public class BalanceActivity extends BaseActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Drops trailing zeros: 150.0 shows "150", 150.5 "150.5", 150.456 "150.46", with the default
     * locale's separator.
     */
    private final DecimalFormat amountFormat = new DecimalFormat("0.##");

    public static void start(Context context) {
        context.startActivity(new Intent(context, BalanceActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);

        setupTopBar(getString(R.string.activity_balance_title));

        ClientInfoRepository repository = ClientInfoRepository.getInstance();
        // On a first run there may be no stored info, and the screen stays empty until the load
        // delivers.
        if (repository.getClientInfo() != null) {
            showInfo(repository.getClientInfo());
        }
        disposables.add(repository.loadClientInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showInfo, ErrorLogger.getInstance()::logError));
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void showInfo(ClientInfo info) {
        ((TextView) findViewById(R.id.balance_value)).setText(amountFormat.format(info.getBalance()));
        ((TextView) findViewById(R.id.balance_bonus_value)).setText(amountFormat.format(info.getBonusBalance()));
        // The bonus value is set even when the group is hidden, so it is right if bonuses are
        // switched on later.
        findViewById(R.id.balance_bonus_group).setVisibility(info.isUseBonus() ? View.VISIBLE : View.GONE);

        List<String> notes = new ArrayList<>();
        // Each note is added only when its flag is on; the cashless and bonus limits also need
        // that feature on. E.g. useBonus and useMaxBonusSum alone give one line, the maximum
        // bonus.
        if (info.isUseMinBalance()) {
            notes.add(getString(R.string.activity_balance_min_balance, amountFormat.format(info.getMinBalance())));
        }
        if (info.isUseCashless() && info.isUseMinBalanceForCashless()) {
            notes.add(getString(R.string.activity_balance_min_for_cashless, amountFormat.format(info.getMinBalanceForCashless())));
        }
        if (info.isUseBonus() && info.isUseMinBalanceForBonus()) {
            notes.add(getString(R.string.activity_balance_min_for_bonus, amountFormat.format(info.getMinBalanceForBonus())));
        }
        if (info.isUseBonus() && info.isUseMaxBonusSum()) {
            notes.add(getString(R.string.activity_balance_max_bonus, amountFormat.format(info.getMaxBonusSum())));
        }
        TextView notesView = findViewById(R.id.balance_notes);
        notesView.setText(android.text.TextUtils.join("\n", notes));
        // With no applicable limit the notes view is hidden rather than left blank.
        notesView.setVisibility(notes.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
