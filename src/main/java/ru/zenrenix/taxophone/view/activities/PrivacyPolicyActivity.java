package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.fragments.WebContentHost;
import ru.zenrenix.taxophone.view.fragments.WebFragment;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.types.TopBarBackground;

/**
 * The privacy policy opened from the About screen: the company text in a WebFragment.
 */
public class PrivacyPolicyActivity extends BaseActivity implements WebContentHost {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PrivacyPolicyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);

        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(v -> onBackPressed());
        topBar.setButtonsVisibility(true, false);
        topBar.setTitle(getString(R.string.activity_privacy_policy_title));
        topBar.setBackgroundType(TopBarBackground.SECONDARY_ACCENT);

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
