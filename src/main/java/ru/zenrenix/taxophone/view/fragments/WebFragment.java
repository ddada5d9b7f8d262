/*
 * Hosts a WebView that shows either a remote page or inline HTML, depending on which field
 * setListener filled in. setListener inspects the listener's concrete type to set urlToLoad or
 * htmlContent, so it must be called before onCreateView, which reads those fields once to
 * configure and load the view. Page completion and load errors are passed back through
 * WebFragmentListener. When inline HTML is set, http, https and mailto links are handed to other
 * apps instead of opening in the WebView.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.contacts.ContactProvider;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import ru.zenrenix.taxophone.view.fragments.base.BaseInputFragment;

public class WebFragment extends BaseInputFragment {
    private WebFragmentListener listener;

    /**
     * onCreateView loads this URL whenever it is non-null and falls back to htmlContent otherwise.
     */
    private String urlToLoad;
    private String htmlContent;

    private boolean hasUrl() {
        return urlToLoad != null;
    }

    private boolean hasHtml() {
        return htmlContent != null;
    }

    public void setListener(WebFragmentListener listener) {
        this.listener = listener;
        // The checks are independent, so a listener that matches several types ends up with the
        // value from the last matching check.
        if (listener instanceof AgreementActivity)
            htmlContent = PaymentManager.getInstance().getPickupAddress();
        if (listener instanceof TaxiCompanyActivity || listener instanceof WebContentHost || listener instanceof PrivacyVersionUpdatedActivity)
            htmlContent = ContactProvider.getInstance().getText();
        if (listener instanceof AddCardActivity)
            urlToLoad = PaymentManager.getInstance().getDestinationAddress();
        if (listener instanceof PaymentAuthActivity)
            urlToLoad = PaymentManager.getInstance().getTariffCode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Asks Google Play services to update the device's security provider before any page
            // loads; either failure is ignored and creation continues.
            ProviderInstaller.installIfNeeded(getContext());
        } catch (GooglePlayServicesRepairableException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);

        WebView webView = (WebView) view;
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new WebChromeClient());

        // setSafeBrowsingEnabled exists from API 26, so older versions skip the call.
        if (android.os.Build.VERSION.SDK_INT >= 26)
            webView.getSettings().setSafeBrowsingEnabled(false);

        // Remote pages get JavaScript, DOM storage and pinch zoom without on-screen buttons; a
        // wide viewport with an initial scale of 0 leaves the starting zoom to the WebView's
        // default.
        if (hasUrl()) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.setInitialScale(0);
            webView.loadUrl(urlToLoad);
        } else {
            // The inline HTML is wrapped in a font tag that sets its text color, and the wrapped
            // string is stored back in htmlContent.
            htmlContent = "<font color='#3e4446'>" + htmlContent + "</font>";

            // An alpha of 1 out of 255 makes the white background almost fully transparent, so the
            // layout behind the WebView shows through.
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
            webView.getSettings().setDefaultFontSize(12);
            webView.getSettings().setStandardFontFamily("Roboto-Regular");
            // With a null base URL, the WebView uses about:blank as the document's base.
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
        }

        return view;
    }

    private class WebClient extends WebViewClient {
        // Links inside inline HTML content are opened outside the WebView.
        private boolean handleUrl(String url) {
            if (hasHtml()) {
                Intent intent;

                // Returning true tells the WebView the link was handled, so it does not navigate.
                // Any other scheme, or any link when no inline HTML is set, returns false and the
                // WebView loads it itself.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                } else if (url.startsWith("mailto:")) {
                    // For mailto links only the recipient is passed, wrapped in a one-element
                    // EXTRA_EMAIL array, and the message/rfc822 type marks the intent as an email
                    // message.
                    MailTo mailTo = MailTo.parse(url);
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                    intent.setType("message/rfc822");

                } else {
                    return false;
                }

                startActivity(intent);
                return true;
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The listener may be unset, so page callbacks are dropped until setListener is
            // called.
            if (listener != null) {
                listener.onPageLoaded();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            if (listener != null) {
                listener.onPageError();
            }
        }

        /**
         * Newer WebViews call the request overload and older ones call the string overload; both
         * go through handleUrl, so the same rules apply.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }
    }

    public interface WebFragmentListener {
        void onPageLoaded();

        void onPageError();
    }
}
