package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.fragments.WebFragment;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.types.TopBarBackground;

/**
 * Shown at start-up when the server's privacy policy version changed: the policy text in a
 * WebFragment and a button that accepts the new version.
 */
public class PrivacyVersionUpdatedActivity extends BaseActivity implements WebFragment.WebFragmentListener {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PrivacyVersionUpdatedActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);

        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setButtonsVisibility(false, false);
        topBar.setTitle(getString(R.string.activity_privacy_version_updated_title));
        topBar.setBackgroundType(TopBarBackground.SECONDARY_ACCENT);

        Button acceptButton = findViewById(R.id.web_content_accept);
        acceptButton.setText(R.string.activity_privacy_version_updated_accept);
        acceptButton.setVisibility(View.VISIBLE);
        acceptButton.setOnClickListener(v -> {
            AuthManager.getInstance().acceptPrivacyPolicy();
            finish();
        });

        WebFragment fragment = new WebFragment();
        fragment.setListener(this);
        replaceFragment(R.id.web_content_container, fragment);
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
