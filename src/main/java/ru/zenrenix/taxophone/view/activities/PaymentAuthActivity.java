package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.fragments.WebFragment;

/**
 * The bank's card authorisation page (the URL is PaymentManager.getTariffCode()) in a WebFragment.
 * Once the page has loaded, closing the screen returns RESULT_OK for request 525, and the caller
 * checks the payment with the server; a page that fails to load returns RESULT_CANCELED.
 */
public class PaymentAuthActivity extends BaseActivity implements WebFragment.WebFragmentListener {

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), 525);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_auth);

        setupTopBar(null);

        // The listener's type makes the fragment load the authorisation URL.
        WebFragment fragment = new WebFragment();
        fragment.setListener(this);
        replaceFragment(R.id.payment_auth_container, fragment);
    }

    @Override
    public void onPageLoaded() {
        findViewById(R.id.payment_auth_progress).setVisibility(View.GONE);
        setResult(RESULT_OK);
    }

    @Override
    public void onPageError() {
        Toast.makeText(this, R.string.activity_payment_auth_error, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
