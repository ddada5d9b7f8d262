/*
 * Hosts ReferralCodeFragment under a secondary top bar with a title. The activity itself only
 * builds the layout and adds the fragment once.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.fragments.ReferralCodeFragment;

/**
 * Entry of a referral or promo code; ReferralCodeFragment checks it through CashlessManager.
 */
public class ReferralCodeEnterActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ReferralCodeEnterActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_code_enter);

        setupTopBar(getString(R.string.activity_referral_code_enter_title));

        // On recreation the fragment manager restores the fragment it already holds, so adding it
        // only when there is no saved state keeps a single copy in the container.
        if (savedInstanceState == null) {
            replaceFragment(R.id.referral_code_container, new ReferralCodeFragment());
        }
    }
}
