package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.options.OptionsProvider;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The current discounts page of the options: the bundled asset named in its URL when the app has
 * it, else the page itself. Opening it counts as a show, so the page is due again only after the
 * period or when the page changes.
 */
public class DiscountsActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, DiscountsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discounts);

        setupTopBar(getString(R.string.activity_discounts_title));

        OptionsProvider options = OptionsProvider.getInstance();
        String url = options.getCurrentOptionsUrl();
        String asset = options.getAssetName(url);

        WebView webView = findViewById(R.id.discounts_web);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                findViewById(R.id.discounts_progress).setVisibility(View.GONE);
            }
        });
        webView.loadUrl(!TextUtils.isEmpty(asset) && options.assetExists(asset) ? options.getAssetPath(asset) : url);

        options.updateDiscountTime();
        options.setDiscountFileName(options.getCurrentFileName());
    }
}
