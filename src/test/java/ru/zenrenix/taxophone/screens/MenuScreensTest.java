/*
 * Drives the menu screens (news, address history, balance, referral code entry and referral
 * sharing) in Robolectric against the stub server held by the StubRule. Each test reaches the
 * server's endpoint groups through server.area to seed data or change how the server answers. The
 * test then builds the activity with setup() and polls with await until the asynchronous load
 * appears on screen. RecyclerView rows only get view holders after an explicit measure and layout,
 * so the list is laid out at 480x800 before a row is looked up by position.
 */
package ru.zenrenix.taxophone.screens;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestSupport.StubRule;
import ru.zenrenix.taxophone.provider.addresses.AddressHistoryProvider;
import ru.zenrenix.taxophone.provider.addresses.store.RecentAddressStore;
import ru.zenrenix.taxophone.provider.cashless.CashlessManager;
import ru.zenrenix.taxophone.provider.database_provider.DatabaseProvider;
import ru.zenrenix.taxophone.view.activities.AddressHistoryActivity;
import ru.zenrenix.taxophone.view.activities.BalanceActivity;
import ru.zenrenix.taxophone.view.activities.NewsActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeEnterActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import stubserver.AccountEndpoints;
import stubserver.ContentEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.TestSupport.PHONE;
import static ru.zenrenix.taxophone.TestSupport.await;
import static ru.zenrenix.taxophone.TestSupport.recentAddress;
import static ru.zenrenix.taxophone.TestSupport.resetInstances;
import static ru.zenrenix.taxophone.TestSupport.selectService;
import static ru.zenrenix.taxophone.TestSupport.signIn;
import static ru.zenrenix.taxophone.TestSupport.text;

/** J15, J18, J19, J20, J40 through their screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Each test gets its own stub server. Its area(...) calls return endpoint groups whose fields
     * the tests edit to shape the answers.
     */
    @Rule
    public final StubRule server = new StubRule();
    private AccountEndpoints accounts;

    @Before
    public void setUp() {
        // Fetched once per test because signIn and the balance and referral tests all read or
        // change the stub clients through this group.
        accounts = server.area(AccountEndpoints.class);
    }

    /** J40: the chosen service's news from the stub; a tap opens the item. */
    @Test
    public void newsListAndDetail() throws Exception {
        // Service "1" is selected before seeding, so only the two items added under "1" should
        // reach the list. The "2" item checks that another service's news is left out.
        selectService("1");
        ContentEndpoints content = server.area(ContentEndpoints.class);
        content.addNews("1", "First", "<b>Alpha</b>");
        content.addNews("1", "Second", "Beta");
        content.addNews("2", "Elsewhere", "Gamma");

        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.news_list_recycler);
        // The adapter fills asynchronously. Waiting for exactly 2 items checks the filtering and
        // keeps the click below from meeting a null holder.
        await(() -> list.getAdapter().getItemCount() == 2);
        // Robolectric runs no layout pass on its own. Without measure and layout,
        // findViewHolderForAdapterPosition returns null and the click throws.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The detail must then show "Beta", the body of the item added second, so this also checks
        // that the second row is that item.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        // The null check lets the wait keep polling while the detail view is not yet inflated,
        // instead of failing inside text().
        await(() -> activity.findViewById(R.id.news_detail_text) != null
                && "Beta".equals(text(activity, R.id.news_detail_text)));
    }

    /** J15: the saved addresses are listed; rows pressed long one right after the other are deleted. */
    @Test
    public void historyListsAndDeletes() throws Exception {
        // Resetting these singletons gives a fresh database and history provider, so addresses
        // from other tests cannot change the counts below.
        resetInstances(DatabaseProvider.class, AddressHistoryProvider.class);
        signIn(accounts);
        for (String title : new String[]{"Home", "Work", "Shop"}) {
            // blockingAwait finishes each insert before the next, so all three rows exist before
            // the screen loads.
            RecentAddressStore.addAddress(recentAddress(title, 1, new Date())).blockingAwait();
        }

        AddressHistoryActivity activity = Robolectric.buildActivity(AddressHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.address_history_recycler);
        await(() -> list.getAdapter().getItemCount() == 3);
        // Row 2 is the one not long-pressed, so its title is the one that must survive. Reading it
        // from the list avoids assuming the list keeps insertion order.
        String kept = rowTitle(list, 2);
        // Both deletes are under way before either finishes.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The second long press on position 1 comes while the first delete is still running.
        // Position 1 must still mean the original second row, or the wrong row goes.
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();

        await(() -> list.getAdapter().getItemCount() == 1);
        // Checks the store itself, not just the adapter, so a row dropped from the list but still
        // saved fails here.
        assertEquals(1, RecentAddressStore.loadAllAddresses().size());
        assertEquals(kept, RecentAddressStore.loadAllAddresses().get(0).getTitle());
        assertEquals(kept, rowTitle(list, 0));
        // Closes the database the provider opened so it is not left open into the next test.
        DatabaseProvider.getInstance().getDatabase().close();
    }

    /**
     * Lays the list out for the same reason as in the news test, then reads the title of the row
     * at the given adapter position. It throws if that position has no holder.
     */
    private static String rowTitle(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((android.widget.TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.address_item_title)).getText().toString();
    }

    /** J18: the stub's balance and bonuses. */
    @Test
    public void balanceShowsServerFigures() throws Exception {
        signIn(accounts);
        // The balance is set after sign-in and before the screen exists, so the screen's load
        // receives 312.5 from the stub.
        accounts.clients.get(PHONE).balance = 312.5;
        BalanceActivity activity = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        // The comma is replaced with a dot because the locale may format the decimal with a comma.
        // The comparison then holds in either format.
        await(() -> "312.5".equals(text(activity, R.id.balance_value).replace(',', '.')));
        // The test does not set the bonus of 40, so the value comes from the stub client's
        // defaults.
        assertEquals("40", text(activity, R.id.balance_bonus_value));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.balance_bonus_group).getVisibility());
    }

    /** J19: a check that fails on the server is left; an unknown code is refused, a known promo code accepted. */
    @Test
    public void referralCodeChecked() throws Exception {
        signIn(accounts);
        ReferralCodeEnterActivity activity = Robolectric.buildActivity(ReferralCodeEnterActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.referral_edit);

        // Marking the client's token expired makes the stub reject the next check, standing for a
        // failed server call.
        accounts.expiredTokens.add(accounts.clients.get(PHONE).token);
        input.setText("OOPS");
        // Even after a failed check, the entered code must be recorded in CashlessManager and the
        // progress indicator hidden, so the screen stays usable.
        await(() -> "OOPS".equals(CashlessManager.getInstance().getEnteredCode())
                && activity.findViewById(R.id.referral_progress).getVisibility() == View.GONE);
        // Clearing the set lets the later checks reach the stub normally.
        accounts.expiredTokens.clear();
        input.setText("NOPE");
        // "NOPE" is not a code the stub knows, so the status must show the wrong-value string.
        await(() -> activity.getString(R.string.fragment_referral_code_wrong_value).equals(text(activity, R.id.referral_status)));
        input.setText("SPRING50");
        // "SPRING50" is a promo code on the stub, so the promo string is expected rather than a
        // referral result.
        await(() -> activity.getString(R.string.fragment_referral_code_promo_value).equals(text(activity, R.id.referral_status)));
    }

    /** J20: the client's own code from the stub, shared through a chooser. */
    @Test
    public void ownCodeShared() throws Exception {
        signIn(accounts);
        ReferralCodeSharingActivity activity = Robolectric.buildActivity(ReferralCodeSharingActivity.class).setup().get();
        // The code is read from the stub client so the test does not depend on its value.
        String code = accounts.clients.get(PHONE).referralCode;
        await(() -> code.equals(text(activity, R.id.referral_my_code)));

        activity.findViewById(R.id.referral_share_button).performClick();
        // Robolectric records the started chooser instead of showing it. The actual send intent is
        // wrapped in the chooser's EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text only has to contain the code, so the wording around it can change.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(code));
    }
}
