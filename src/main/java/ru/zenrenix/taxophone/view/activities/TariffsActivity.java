/*
 * Shows the tariffs that ContactProvider returns for the selected service, parsed as HTML into one
 * TextView whose links can be tapped.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.contacts.ContactProvider;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Tariffs of the selected service, as the taxi company's config gives them (text or HTML).
 */
public class TariffsActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TariffsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_content);

        setupTopBar(getString(R.string.activity_tariffs_title));

        String tariffs = ContactProvider.getInstance().getTariffs(OrderManager.getInstance().findSelectedOrder());
        TextView textView = findViewById(R.id.text_content);
        // LinkMovementMethod lets the links produced by the HTML parse respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Null tariffs leave the view empty. API 24 and later use the overload with the legacy
        // flag, and older devices use the one-argument form. Plain text passes through the parser
        // too, where line breaks collapse as HTML whitespace.
        textView.setText(tariffs == null ? "" : Build.VERSION.SDK_INT >= 24
                ? Html.fromHtml(tariffs, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(tariffs));
    }
}
