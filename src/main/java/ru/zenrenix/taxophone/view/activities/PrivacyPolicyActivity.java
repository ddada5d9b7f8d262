package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.fragments.WebContentHost;

/**
 * The privacy policy opened from the About screen: the company text in a WebFragment.
 */
public class PrivacyPolicyActivity extends TaxiCompanyActivity implements WebContentHost {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PrivacyPolicyActivity.class));
    }

    @Override
    protected int getTitleRes() {
        return R.string.activity_privacy_policy_title;
    }
}
