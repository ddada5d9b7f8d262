/*
 * Runs a single fetchAgreement on the io scheduler. On success it passes the emitted value to
 * setPickupAddress before creating the WebFragment. The progress view stays visible until the page
 * reports loaded or an error. Errors only show a toast and leave the screen open.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.fragments.WebFragment;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.types.TopBarBackground;

/**
 * Fetches a value from PaymentManager, then shows the agreement page in a WebFragment.
 */
public class AgreementActivity extends BaseActivity implements WebFragment.WebFragmentListener {

    /**
     * Set in onCreate by loadAgreement and disposed in onDestroy.
     */
    private Disposable loadDisposable;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AgreementActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agreement);

        setupTopBar();
        loadAgreement();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a fetch still in flight, so its callbacks never touch this destroyed
        // activity.
        loadDisposable.dispose();

        super.onDestroy();
    }

    private void setupTopBar() {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(v -> onBackPressed());
        topBar.setButtonsVisibility(true, false);
        topBar.setShouldShowTitle(false);
        topBar.setBackgroundType(TopBarBackground.SECONDARY_ACCENT);
    }

    private void loadAgreement() {
        loadDisposable = PaymentManager.getInstance()
                .fetchAgreement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(version -> {
                    // The value is stored before the fragment is created and added.
                    PaymentManager.getInstance().setPickupAddress(version);
                    showAgreementFragment();
                }, throwable -> {
                    ErrorLogger.getInstance().logError(throwable);
                    showError();
                });
    }

    private void showAgreementFragment() {
        WebFragment agreementFragment = new WebFragment();
        agreementFragment.setListener(this);
        replaceFragment(R.id.agreement_container, agreementFragment);
    }

    private void hideProgress() {
        findViewById(R.id.agreement_progress).setVisibility(View.GONE);
    }

    /**
     * Hides progress and shows a toast but does not finish, so the user leaves by pressing back.
     */
    private void showError() {
        hideProgress();
        Toast.makeText(this, R.string.activity_agreement_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPageLoaded() {
        hideProgress();
    }

    @Override
    public void onPageError() {
        showError();
    }
}
