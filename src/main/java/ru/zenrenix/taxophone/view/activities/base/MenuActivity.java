/*
 * Base for screens with a navigation drawer. A subclass calls initMenuLayout, which puts its
 * layout inside a shared drawer shell, loads a round company logo that opens the drawer, and wires
 * the header and item clicks. Titles and visibility of the menu items are worked out from several
 * provider singletons on every resume and each time the drawer finishes opening. A click starts
 * the matching screen and closes the drawer; some clicks also report an event to StatisticsFacade,
 * and some are blocked with a toast while an order exists.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.graphics.Bitmap;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.cashless.CashlessManager;
import ru.zenrenix.taxophone.provider.bonus.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.contacts.ContactProvider;
import ru.zenrenix.taxophone.provider.news.NewsProvider;
import ru.zenrenix.taxophone.provider.options.OptionsProvider;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.City;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.analytics.StatisticsFacade;
import ru.zenrenix.taxophone.view.activities.AboutCompanyActivity;
import ru.zenrenix.taxophone.view.activities.AddressHistoryActivity;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.BalanceActivity;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.NewsActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeEnterActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TariffsActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

public class MenuActivity extends LocaleActivity {
    /**
     * Badge view inside the news item's action view; it is looked up again on every
     * updateMenuItems call.
     */
    private TextView newsBadge;
    /**
     * Set in initDrawer. toggleDrawer and closeDrawer check it for null, but lockDrawerMenu and
     * unlockDrawerMenu need initMenuLayout to have run first.
     */
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * These item fields are cached in setupNavigationHeader and only get titles later in
     * updateMenuItems, so they exist only when the shell has a navigation view.
     */
    private MenuItem companyItem;
    private MenuItem userItem;

    private MenuItem cityItem;

    /**
     * Recomputes the menu on every return to this screen, so changes made elsewhere, such as
     * logging in or choosing a city, show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateMenuItems();
    }

    /**
     * Empty hook for subclasses. It runs when the logo is tapped, just before the drawer opens; it
     * does not run when the drawer is swiped open.
     */
    protected void onMenuOpening() {

    }

    /**
     * Empty hook for subclasses, called after the drawer has fully closed, whether it was closed
     * by a click or by a swipe.
     */
    protected void onMenuClosed() {

    }

    /**
     * Use this in place of setContentView. The content must be set up first, because initDrawer
     * looks up views in the shell that setupContentLayout installs.
     */
    protected void initMenuLayout(int layoutResId) {
        setupContentLayout(layoutResId);
        initDrawer();
    }

    private void initDrawer() {
        // Init drawer layout
        drawerLayout = findViewById(R.id.drawer_layout);
        // The shell must contain drawer_layout, because the listener is added to it without a null
        // check.
        setupDrawerListener();

        // Init navigation view
        navigationView = findViewById(R.id.nav_view);
        // Without nav_view the header and click wiring are skipped, and updateMenuItems returns
        // early from then on.
        if (navigationView != null) {
            setupNavigationHeader();
            setupNavigationListener();
        }
    }

    private void setupDrawerListener() {
        DrawerLayout.DrawerListener toggle = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Recomputing here keeps the items current even when the drawer is swiped open,
                // which does not go through onResume.
                updateMenuItems();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                onMenuClosed();
            }

        };

        drawerLayout.addDrawerListener(toggle);
    }

    private void setupContentLayout(int layoutResId) {
        // The shared shell replaces any existing content view, and the subclass layout goes into
        // its content_container.
        setContentView(R.layout.activity_menu);

        // Find content container
        LinearLayout content = findViewById(R.id.content_container);
        LayoutInflater inflater = getLayoutInflater();
        // With a non-null root, inflate attaches the layout and returns the root, so child is
        // content_container itself and the logo lookup searches the subclass layout inside it;
        // that layout must contain taxi_company_logo.
        View child = inflater.inflate(layoutResId, content);

        // Find logo view
        final ImageView logoView = child.findViewById(R.id.taxi_company_logo);

        // Looks up an optional drawable named icon_menu at run time. getIdentifier returns 0 when
        // it does not exist, and the launcher icon is then used with a shadow background behind
        // it.
        int resId = getResources().getIdentifier("icon_menu", "drawable", getPackageName());

        if (resId == 0) {
            resId = R.drawable.ic_launcher;
            logoView.setBackgroundResource(R.drawable.shape_menu_logo_shadow);
        }

        // Load company logo
        Glide.with(this).asBitmap().load(resId)
                .apply(RequestOptions.centerCropTransform())
                .into(new BitmapImageViewTarget(logoView) {
                    @Override
                    protected void setResource(@Nullable Bitmap bitmap) {
                        // Glide hands over the decoded, center-cropped bitmap, which is wrapped in
                        // a drawable drawn as a circle instead of being set directly.
                        RoundedBitmapDrawable circularBitmap = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                        circularBitmap.setCircular(true);
                        logoView.setImageDrawable(circularBitmap);
                    }
                });

        // toggleDrawer only opens the drawer, after calling onMenuOpening.
        logoView.setOnClickListener(view -> toggleDrawer());
    }

    private void setupNavigationHeader() {
        // Same fallback as the content logo, but no shadow background is added here.
        int id = getResources().getIdentifier("icon_menu", "drawable", getPackageName());

        if (id == 0) {
            id = R.drawable.ic_launcher;
        }

        final ImageView imageView;
        // The first header view of the navigation view must contain menu_header_icon.
        imageView = navigationView.getHeaderView(0).findViewById(R.id.menu_header_icon);

        // Load nav bar header icon
        Glide.with(this).asBitmap().load(id)
                .apply(RequestOptions.centerCropTransform())
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(@Nullable Bitmap bitmap) {
                        RoundedBitmapDrawable circularBitmap = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                        circularBitmap.setCircular(true);
                        imageView.setImageDrawable(circularBitmap);
                    }
                });

        // The city, company and user items are cached so updateMenuItems can set their titles from
        // the current selection.
        Menu menu = navigationView.getMenu();
        cityItem = menu.findItem(R.id.nav_item_city);
        companyItem = menu.findItem(R.id.nav_item_company);
        userItem = menu.findItem(R.id.nav_item_user);
    }

    /**
     * Sets every item's title and visibility from provider state each time it runs. The rules:
     * city needs selectable items, news needs a login, balance needs an active client, tariffs
     * needs tariff text, guide needs guide screens, and the two referral items follow the cashless
     * and loyalty flags below.
     */
    private void updateMenuItems() {
        if (navigationView == null) {
            return;
        }

        boolean hasSelectableItems = OrderManager.getInstance().hasSelectableItems();
        boolean isLoggedIn = AuthManager.getInstance().hasAuthToken();
        final boolean hasActiveClient = ClientInfoRepository.getInstance().hasClientInfo();
        boolean hasCashless = CashlessManager.getInstance().isCashlessEnabled();
        boolean hasLoyaltyProgram = CashlessManager.getInstance().hasLoyaltyProgram();
        boolean enableRefereeMode = CashlessManager.getInstance().isRefereeModeEnabled();
        boolean enableReferrerMode = CashlessManager.getInstance().isReferrerModeEnabled();

        Menu menu = navigationView.getMenu();

        // User header
        userItem.setTitle(R.string.menu_top_item_user_anon);

        // Language
        MenuItem langItem = menu.findItem(R.id.nav_item_lang);
        langItem.setTitle(R.string.menu_item_lang);

        // Address history
        MenuItem addressHistoryItem = menu.findItem(R.id.nav_item_address_history);
        addressHistoryItem.setTitle(R.string.menu_item_address_history);

        // Tariffs
        MenuItem tariffsItem = menu.findItem(R.id.menu_item_tariffs);
        tariffsItem.setTitle(R.string.menu_item_tariffs);
        ClientProfile selectedProfile = OrderManager.getInstance().findSelectedOrder();
        // Tariffs is shown only when ContactProvider returns non-empty text for the selected
        // profile; a null profile is passed to it as is.
        boolean hasTariffs = !TextUtils.isEmpty(ContactProvider.getInstance().getTariffs(selectedProfile));
        tariffsItem.setVisible(hasTariffs);

        // City
        MenuItem cityItem = menu.findItem(R.id.nav_item_city);
        cityItem.setVisible(hasSelectableItems);

        // News
        MenuItem newsItem = menu.findItem(R.id.nav_item_news);
        // The badge is looked up again on each call, so newsBadge always belongs to the menu
        // currently shown.
        newsBadge = newsItem.getActionView().findViewById(R.id.unread_new_textview);

        // The count is refreshed only for a logged-in user; otherwise the whole news item is
        // hidden and the badge is left as it was.
        if (isLoggedIn) {
            updateNewsBadge();
        }

        newsItem.setVisible(isLoggedIn);
        newsItem.setTitle(R.string.menu_item_news);

        // Balance
        MenuItem balanceItem = menu.findItem(R.id.nav_item_balance);
        balanceItem.setVisible(hasActiveClient);
        balanceItem.setTitle(R.string.menu_item_balance);

        // Cashless enter referral code
        MenuItem enterCodeItem = menu.findItem(R.id.nav_item_enter_code);
        // Enter code shows when cashless is on, or when a loyalty program exists and referee mode
        // is off. For example, cashless off with loyalty on and referee on hides it, while
        // cashless on shows it whatever the other two are.
        enterCodeItem.setVisible(hasCashless || (hasLoyaltyProgram && !enableRefereeMode));
        enterCodeItem.setTitle(R.string.menu_bottom_item_enter_code);

        // Cashless share referral code
        MenuItem myCodeItem = menu.findItem(R.id.nav_item_my_code);
        // My code needs all three: a loyalty program, an active client and referrer mode.
        myCodeItem.setVisible(hasLoyaltyProgram && hasActiveClient && enableReferrerMode);
        myCodeItem.setTitle(R.string.menu_bottom_item_my_code);

        // Guide
        MenuItem guideItem = menu.findItem(R.id.nav_item_guide);
        guideItem.setTitle(R.string.menu_bottom_item_guide);
        guideItem.setVisible(OptionsProvider.getInstance().hasGuideScreens());

        // About
        MenuItem aboutItem = menu.findItem(R.id.nav_item_about);
        aboutItem.setVisible(true);
        aboutItem.setTitle(R.string.activity_about_company_title);

        // Update current selection
        City selectedCity = OrderManager.getInstance().getCurrentItem();

        // With no selected city or profile, the city and company items keep whatever title they
        // already had.
        if (selectedCity != null) {
            this.cityItem.setTitle(selectedCity.getName());
        }

        selectedProfile = OrderManager.getInstance().findSelectedOrder();

        if (selectedProfile != null) {
            companyItem.setTitle(selectedProfile.getName());
        }

        String userName = AuthManager.getInstance().getUserName();
        String userPhone = AuthManager.getInstance().getPhoneNumber();

        // Shows two lines, name above phone, when logged in and at least one of them is non-empty;
        // otherwise the anonymous title is set again.
        if (isLoggedIn && (!TextUtils.isEmpty(userName) || !TextUtils.isEmpty(userPhone))) {
            userItem.setTitle(userName + "\n" + userPhone);
        } else {
            userItem.setTitle(R.string.menu_top_item_user_anon);
        }
    }

    /**
     * This uses the unread count for the selected profile. 0 hides the badge, 1 to 99 show the number
     * (42 shows "42"), and 100 or more shows "99+" (150 shows "99+").
     */
    private void updateNewsBadge() {
        String profileId = OrderManager.getInstance().getSelectedProfileId();
        long count = NewsProvider.getInstance().getUnreadCount(profileId);

        // A negative count matches none of the three checks and leaves the badge unchanged.
        if (count == 0) {
            newsBadge.setVisibility(View.GONE);
            return;
        }

        if (count > 0 && count < 100) {
            newsBadge.setVisibility(View.VISIBLE);
            newsBadge.setText(String.valueOf(count));
            return;
        }

        if (count >= 100) {
            newsBadge.setVisibility(View.VISIBLE);
            newsBadge.setText("99+");
        }
    }

    /**
     * Returning true tells NavigationView the click was handled, so the item is shown as selected.
     */
    private void setupNavigationListener() {
        // Handle navigation menu item clicks
        navigationView.setNavigationItemSelectedListener(item -> {
            handleMenuItem(item);

            return true;
        });
    }

    /**
     * Ids that match no case open MainActivity. Every path, including one blocked by
     * hasActiveOrderWarning, ends by closing the drawer.
     */
    private void handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_item_lang:
                // Language, address history, user and enter code are refused while an order
                // exists; the break skips starting the screen but still closes the drawer.
                if (hasActiveOrderWarning()) {
                    break;
                }

                StatisticsFacade.getInstance().reportAppLaunch();
                SelectLangActivity.start(MenuActivity.this);

                break;
            case R.id.nav_item_news:
                StatisticsFacade.getInstance().reportMapClosed();
                NewsActivity.start(MenuActivity.this);

                break;
            case R.id.nav_item_address_history:
                if (hasActiveOrderWarning()) {
                    break;
                }

                StatisticsFacade.getInstance().reportQueueLeft();
                AddressHistoryActivity.start(MenuActivity.this);

                break;
            case R.id.nav_item_city:
                StatisticsFacade.getInstance().reportSettingsChanged();
                SelectCityActivity.startFromMenu(MenuActivity.this);

                break;
            case R.id.nav_item_company:
                StatisticsFacade.getInstance().reportSettingsChanged();

                // With a single order the company screen opens directly; otherwise
                // SelectVtmActivity opens.
                if (OrderManager.getInstance().hasSingleOrder()) {
                    TaxiCompanyActivity.start(this);
                } else {
                    SelectVtmActivity.start(this);
                }

                break;
            case R.id.nav_item_user:
                if (hasActiveOrderWarning()) {
                    break;
                }

                AuthActivity.start(this);

                break;
            case R.id.nav_item_about:
                StatisticsFacade.getInstance().reportAppPause();
                AboutCompanyActivity.start(this);

                break;
            case R.id.menu_item_tariffs:
                TariffsActivity.start(this);

                break;
            case R.id.nav_item_balance:
                StatisticsFacade.getInstance().reportMapOpened();
                BalanceActivity.start(this);

                break;
            case R.id.nav_item_enter_code:
                if (hasActiveOrderWarning()) {
                    break;
                }

                StatisticsFacade.getInstance().reportAppStop();
                ReferralCodeEnterActivity.start(this);

                break;
            case R.id.nav_item_my_code:
                StatisticsFacade.getInstance().reportAppResume();
                ReferralCodeSharingActivity.start(this);

                break;
            case R.id.nav_item_guide:
                GuidesActivity.start(this);

                break;
            default:
                MainActivity.start(this);
                break;
        }

        closeDrawer();
    }

    /**
     * Asks the OrderManager in the orderstate package, not the provider.order one imported above.
     * When an order exists it shows a short toast and returns true so the caller can skip the
     * item.
     */
    private boolean hasActiveOrderWarning() {
        if (ru.zenrenix.taxophone.provider.orderstate.OrderManager.getInstance().hasOrder()) {
            Toast.makeText(this, R.string.menu_existing_order_warning, Toast.LENGTH_SHORT)
                    .show();
            return true;
        }

        return false;
    }

    @Keep
    public void lockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Keep
    public void unlockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * onMenuOpening runs even when there is no drawer to open.
     */
    private void toggleDrawer() {
        onMenuOpening();

        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }
}
