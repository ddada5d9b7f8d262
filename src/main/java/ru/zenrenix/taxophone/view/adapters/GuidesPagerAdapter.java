/*
 * Builds a page fragment for each guide URL, read from OptionsProvider once when the adapter is
 * constructed. Each fragment carries its URL in its arguments. When its view is created, the
 * fragment loads either the bundled asset path for that URL or the URL itself into a WebView.
 * Because the list is read only once, guide screens that change later in OptionsProvider are not
 * picked up.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.options.OptionsProvider;

/**
 * One page per guide screen of OptionsProvider; a page shows the bundled asset named in its URL
 * when the app has it, else the page at the URL.
 */
public class GuidesPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * May be null. getCount then reports zero pages, so getItem is never asked for a page.
     */
    private final List<String> screens;

    public GuidesPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        screens = OptionsProvider.getInstance().getGuideScreens();
    }

    @Override
    public Fragment getItem(int position) {
        return GuidePageFragment.newInstance(screens.get(position));
    }

    @Override
    public int getCount() {
        return screens == null ? 0 : screens.size();
    }

    public static class GuidePageFragment extends Fragment {
        private static final String ARG_URL = "url";

        /**
         * The URL travels in the argument bundle rather than a field, because the system recreates
         * fragments through the empty constructor and restores only their arguments.
         */
        static GuidePageFragment newInstance(String url) {
            Bundle args = new Bundle();
            args.putString(ARG_URL, url);
            GuidePageFragment fragment = new GuidePageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            WebView page = (WebView) inflater.inflate(R.layout.item_guide_page, container, false);
            OptionsProvider options = OptionsProvider.getInstance();
            // Read from the arguments on each view creation, so a fragment restored by the pager's
            // saved state still knows its page.
            String url = getArguments().getString(ARG_URL);
            String asset = options.getAssetName(url);
            // The asset is used only when OptionsProvider derives a non-empty name from the URL
            // and that asset exists. In every other case the raw URL is loaded.
            String source = !TextUtils.isEmpty(asset) && options.assetExists(asset) ? options.getAssetPath(asset) : url;
            page.loadUrl(source);
            return page;
        }
    }
}
