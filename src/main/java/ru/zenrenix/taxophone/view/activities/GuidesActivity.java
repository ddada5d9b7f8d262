/*
 * Shows a paged set of guides with dot indicators and a close button, and marks the guides as
 * shown in the options store on every resume. Closing opens the discounts screen and finishes this
 * one when new discounts exist; otherwise it acts as back.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.provider.options.OptionsProvider;
import ru.zenrenix.taxophone.view.adapters.GuidesPagerAdapter;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

public class GuidesActivity extends BaseActivity {

  private ViewPager pager;
  private TabLayout dotsTabLayout;
  private ImageView closeButton;

  public static void start(Context context) {
    context.startActivity(new Intent(context, GuidesActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_guides);

    pager = findViewById(R.id.guides_pager);
    dotsTabLayout = findViewById(R.id.guides_dots);
    closeButton = findViewById(R.id.guides_close);

    setupPager();
    setupCloseButton();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Marked on every resume, so leaving after only the first page still counts as shown.
    OptionsProvider.getInstance().markGuidesShown();
  }

  private void setupPager() {
    // The true flag makes the dots follow later adapter changes, so binding before the adapter is
    // set still shows the pages.
    dotsTabLayout.setupWithViewPager(pager, true);

    GuidesPagerAdapter adapter = new GuidesPagerAdapter(getSupportFragmentManager());
    pager.setAdapter(adapter);
  }

  private void setupCloseButton() {
    closeButton.setImageDrawable(
        ResourceUtils.getDrawable(R.drawable.icon_close_item));
    closeButton.setOnClickListener(
        v -> {
          if (OptionsProvider.getInstance().hasNewDiscounts()) {
            DiscountsActivity.start(GuidesActivity.this);
            finish();
          } else {
            onBackPressed();
          }
        });
  }
}
