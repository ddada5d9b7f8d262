package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.types.TopBarBackground;

/**
 * The base of the app's screens: the whole helper chain (dialog queue, containers, location,
 * locale, menu) plus the fragment and city-change helpers below.
 */
@SuppressLint("Registered")
public class BaseActivity extends MenuActivity {
    /**
     * Sets up the top bar of a secondary screen: the back button, the accent background and the
     * title (none when it is null).
     */
    protected void setupTopBar(String title) {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(v -> onBackPressed());
        topBar.setButtonsVisibility(true, false);
        topBar.setTitle(title);
        topBar.setShouldShowTitle(title != null);
        topBar.setBackgroundType(TopBarBackground.SECONDARY_ACCENT);
    }

    /**
     * Removes every fragment the activity holds, in one transaction.
     */
    protected void removeFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments.isEmpty()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragments) {
            transaction.remove(fragment);
        }
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Drops the previous city's order draft; must run before the map is built for the new city.
     */
    protected void prepareForPendingCity() {
        OrderManager.getInstance().reset();
    }
}
