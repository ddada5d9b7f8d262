/*
 * Shows the client's own referral code and shares it as plain text through the system chooser. A
 * cached ClientInfo, if present, is shown at once. A fresh load from ClientInfoRepository then
 * runs on the io scheduler and updates the same views on the main thread. Both paths go through
 * showCode, which stores the code that share later sends. The load subscription sits in a
 * CompositeDisposable that onDestroy clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.StatisticsFacade;
import ru.zenrenix.taxophone.provider.bonus.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.bonus.model.ClientInfo;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The client's own referral code, shared through the system chooser.
 */
public class ReferralCodeSharingActivity extends BaseActivity {

    /**
     * Holds the load subscription so onDestroy can stop it before its callback reaches a destroyed
     * screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set only by showCode; share formats this value into the message.
     */
    private String code;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ReferralCodeSharingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_code_sharing);

        setupTopBar(getString(R.string.activity_referral_code_sharing_title));

        findViewById(R.id.referral_share_button).setOnClickListener(v -> share());

        ClientInfoRepository repository = ClientInfoRepository.getInstance();
        // The cached value gives a code without waiting; the load below still runs and overwrites
        // it when it arrives. A load error is only logged, so the cached code, or nothing, stays
        // on screen.
        if (repository.getClientInfo() != null) {
            showCode(repository.getClientInfo());
        }
        disposables.add(repository.loadClientInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCode, ErrorLogger.getInstance()::logError));
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void showCode(ClientInfo info) {
        code = info.getReferralCode();
        ((TextView) findViewById(R.id.referral_my_code)).setText(code);
        // A null or empty code hides the share button, so once a result is shown, an empty code
        // cannot be shared.
        findViewById(R.id.referral_share_button).setVisibility(TextUtils.isEmpty(code) ? View.GONE : View.VISIBLE);
    }

    private void share() {
        StatisticsFacade.getInstance().reportScreenClosed();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The stored code fills the format argument of the share message template.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.activity_referral_share_text, code));
        startActivity(Intent.createChooser(intent, getString(R.string.activity_referral_share_chooser)));
    }
}
