package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.fragments.WebFragment;

/**
 * Information about the taxi company: the company text (ContactProvider.getText) in a WebFragment.
 * The privacy policy screens show the same text and extend this one.
 */
public class TaxiCompanyActivity extends BaseActivity implements WebFragment.WebFragmentListener {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TaxiCompanyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);

        setupTopBar(getString(getTitleRes()));

        // The listener's type makes the fragment show the company text.
        WebFragment fragment = new WebFragment();
        fragment.setListener(this);
        replaceFragment(R.id.web_content_container, fragment);
    }

    /**
     * The title of the screen; the other screens of the company text give their own.
     */
    protected int getTitleRes() {
        return R.string.activity_taxi_company_title;
    }

    @Override
    public void onPageLoaded() {
        findViewById(R.id.web_content_progress).setVisibility(View.GONE);
    }

    @Override
    public void onPageError() {
        findViewById(R.id.web_content_progress).setVisibility(View.GONE);
    }
}
