/*
 * Shows the company text using TaxiCompanyActivity's layout, title and fragment, and makes it
 * something the user must accept. The top bar buttons are hidden, and the layout's accept button
 * is made visible. Its click records acceptance through AuthManager and closes the screen.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.view.view.TopBarView;

/**
 * Shown at start-up when the server's privacy policy version changed: the policy text in a
 * WebFragment and a button that accepts the new version.
 */
public class PrivacyVersionUpdatedActivity extends TaxiCompanyActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PrivacyVersionUpdatedActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate builds the layout and fragment first, so the views looked up below
        // exist. Its setupTopBar turned the back button on, which the next line turns off again.
        super.onCreate(savedInstanceState);
        ((TopBarView) findViewById(R.id.top_bar_view)).setButtonsVisibility(false, false);

        Button acceptButton = findViewById(R.id.web_content_accept);
        acceptButton.setText(R.string.activity_privacy_version_updated_accept);
        acceptButton.setVisibility(View.VISIBLE);
        acceptButton.setOnClickListener(v -> {
            AuthManager.getInstance().acceptPrivacyPolicy();
            finish();
        });
    }

    @Override
    protected int getTitleRes() {
        // Overrides the parent's title; the parent reads it in onCreate when it sets up the top
        // bar.
        return R.string.activity_privacy_version_updated_title;
    }
}
