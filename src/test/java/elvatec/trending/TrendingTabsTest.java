/*
 * Robolectric tests of the Popular, Deals and My Saves tabs on the main screen, with card actions
 * checked against the backend stub's store. Each test edits that store before or during the run.
 * Tests open the screen as a signed-in user, find a tab fragment with tab, and compare its card
 * titles from rows once waitFor sees the expected size. Deals depends on campaign values held in
 * static settings, so every Deals test calls freshRun first. Tests that count or break backend
 * calls wrap the handler that answer returns and restore it in finally.
 */
package elvatec.trending;

import static elvatec.page_title_Strip_Style.MainScreenTest.expireSession;
import static elvatec.page_title_Strip_Style.MainScreenTest.goOffline;
import static elvatec.page_title_Strip_Style.MainScreenTest.idle;
import static elvatec.page_title_Strip_Style.MainScreenTest.open;
import static elvatec.page_title_Strip_Style.MainScreenTest.rows;
import static elvatec.page_title_Strip_Style.MainScreenTest.screen;
import static elvatec.page_title_Strip_Style.MainScreenTest.tab;
import static elvatec.page_title_Strip_Style.MainScreenTest.text;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecSettings;

import elvatec.backend.BackendServer;
import elvatec.backend.Store;
import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.myprofile.MyProfileActivity;
import elvatec.mysaves.TrendingMySavesFragment;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.testing.AppTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Popular and Deals tabs, and the actions on their cards. */
public class TrendingTabsTest extends AppTest {

    private static final int GRID = R.id.staggrid_view;

    /** The campaign found by an earlier start is kept in static settings; a new run starts without. */
    private static void freshRun() {
        ElvatecSettings.isCampaignAvlbl = false;
        ElvatecSettings.campaignTag = "";
        ElvatecSettings.campaignTitle = "";
    }

    @Test
    public void popularPagesThroughTheMostSavedFirst() throws Exception {
        TrendingPopular popular = tab(open("alice").get(), TrendingPopular.class);
        waitFor(() -> rows(popular, GRID).size() == 12);
        // Expected titles of all 12 products, most-saved first. Popular holds them all before the
        // first wait ends.
        assertEquals(Arrays.asList("Indigo cotton kurta", "Brass table lamp", "Red summer dress", "Woven wall hanging",
                "Wooden serving tray", "Cotton cushion covers", "Copper water bottle", "Terracotta planter", "Denim jacket",
                "Silk scarf", "Leather tote bag", "Canvas sneakers"), rows(popular, GRID));

        // as many saves as the kurta, and newer: the sneakers come first
        BackendServer.store().list("saves").put(new JSONObject().put("user", 1).put("product", 3)).put(new JSONObject().put("user", 2).put("product", 3));
        // A refresh reloads from the first page, so the two new saves can change the order. idle
        // lets the refresh's work start before the wait.
        popular.onRefresh();
        idle(1);
        waitFor(() -> rows(popular, GRID).size() == 12);
        assertEquals(Arrays.asList("Canvas sneakers", "Indigo cotton kurta"), rows(popular, GRID).subList(0, 2));
    }

    @Test
    public void dealsShowTheCampaignElseTheDiscounts() throws Exception {
        freshRun();
        PageTitleStripFragmentActivity main = open("alice").get();
        TrendingMydeals deals = tab(main, TrendingMydeals.class);
        waitFor(() -> !rows(deals, GRID).isEmpty());
        // With the seeded campaign, the Deals tab lists only the campaign's product.
        assertEquals(Arrays.asList("Red summer dress"), rows(deals, GRID));
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(4);
        // The page at index 4 is the Deals page, whose title shows the campaign title while a
        // campaign is known.
        assertEquals("SUMMER SALE", pager.getAdapter().getPageTitle(4));

        BackendServer.store().db.remove("campaign");
        // Removing the campaign from the store is not enough on its own. Without this second
        // freshRun, the campaign found by the first screen would stay in static settings and the
        // new screen would show it again.
        freshRun();
        TrendingMydeals discounts = tab(screen().get(), TrendingMydeals.class);
        // Without a campaign, the tab falls back to the six discounted products.
        waitFor(() -> rows(discounts, GRID).size() == 6);
        assertEquals(Arrays.asList("Indigo cotton kurta", "Brass table lamp", "Wooden serving tray", "Copper water bottle",
                "Silk scarf", "Canvas sneakers"), rows(discounts, GRID));
        // The title is read from the first screen's pager, after the second start found no
        // campaign.
        assertEquals("DEALS", pager.getAdapter().getPageTitle(4));
    }

    @Test
    public void cardsSaveShareBuyAndOpenTheSubmitter() throws Exception {
        Store store = BackendServer.store();
        // Marking product 7 out of stock is what makes the lamp's Buy button give the out-of-stock
        // toast further down.
        store.product(7).put("out_of_stock", true);
        PageTitleStripFragmentActivity main = open("alice").get();
        TrendingPopular popular = tab(main, TrendingPopular.class);
        waitFor(() -> rows(popular, GRID).size() == 12);
        AbsListView grid = popular.getView().findViewById(GRID);
        // Child 0 is the header row, so children 1 and 2 are the first two products in Popular's
        // order: the kurta and the lamp.
        View kurta = grid.getChildAt(1);
        View lamp = grid.getChildAt(2);
        assertEquals("Indigo cotton kurta", ((TextView) kurta.findViewById(R.id.pin_name)).getText().toString());

        kurta.findViewById(R.id.save).performClick();
        // The count is checked with no wait, so the card has to update it on the click itself. The
        // backend's record of the save is awaited on the next lines.
        assertEquals("3", ((TextView) kurta.findViewById(R.id.likeL)).getText().toString());
        JSONObject alice = store.userByName("alice");
        waitFor(() -> store.saved(alice, store.product(1)));
        TrendingMySavesFragment saves = tab(main, TrendingMySavesFragment.class);
        // The saves tab uses its own grid id and shows the new save only after a refresh.
        saves.onRefresh();
        idle(1);
        waitFor(() -> rows(saves, R.id.myprofile_grid_saves).contains("Indigo cotton kurta"));
        // chitra follows alice: her feed starts with the save
        store.userByName("chitra").put("access_token", "test-chitra");
        // Calls the feed API directly with chitra's token, which was set on her record just
        // before, so the feed is the one she sees.
        String feed = new ServiceHandler().makeServiceCallPushToken(main, ElvatecSettings.APICall.ELVATEC_FEED_API + "?high=0&low=0&page=0", 2, "test-chitra", null);
        JSONObject first = new JSONObject(feed).getJSONArray("feed").getJSONObject(0);
        // SAVE by actor 1 on target 1 means alice saving the kurta, product 1.
        assertEquals("SAVE 1 1", first.getString("action") + " " + first.getString("actor_id") + " " + first.getString("target_id"));

        kurta.findViewById(R.id.share).performClick();
        // Share starts a chooser, and the actual send intent sits inside it as EXTRA_INTENT.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the product page of the kurta, id 1.
        assertEquals("I discovered this awesome product at " + ElvatecSettings.ELVATEC_BASE_URL + "product/1/", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", send.getType());

        kurta.findViewById(R.id.buy).performClick();
        // The order view is searched in the decor view, and the wait allows time for it to appear
        // after the click.
        waitFor(() -> main.getWindow().getDecorView().findViewById(R.id.order_text) != null);
        assertEquals("Indigo cotton kurta", ((TextView) main.getWindow().getDecorView().findViewById(R.id.order_text)).getText().toString());
        lamp.findViewById(R.id.buy).performClick();
        assertEquals(main.getString(R.string.out_of_stock), ShadowToast.getTextOfLatestToast());

        kurta.findViewById(R.id.submitter).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // The kurta's submitter is Bob, user 2, whose follow state the popup toggles.
        assertEquals("Bob Mehta", ((TextView) popup.findViewById(R.id.username)).getText().toString());
        TextView follow = popup.findViewById(R.id.follow);
        follow.performClick();
        // Each follow click goes to the backend, and the label flips between Unfollow and Follow
        // along with the stored state.
        waitFor(() -> store.follows(alice, 2));
        assertEquals("Unfollow", follow.getText().toString());
        follow.performClick();
        waitFor(() -> !store.follows(alice, 2));
        assertEquals("Follow", follow.getText().toString());
        popup.findViewById(R.id.profile).performClick();
        Intent profile = nextStarted();
        assertEquals(MyProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The submitter id reaches the profile screen as a string extra.
        assertEquals("2", profile.getStringExtra("sub_id"));
    }

    @Test
    public void popularRefreshAfterAFailureAndOfflineShowEachProductOnce() throws Exception {
        signIn("alice");
        expireSession("alice", true);
        PageTitleStripFragmentActivity main = screen().get();
        TrendingPopular popular = tab(main, TrendingPopular.class);
        waitFor(() -> "Couldnt get any data. Try again".equals(text(popular, R.id.network)));
        expireSession("alice", false);
        popular.onRefresh();
        idle(1);
        // Once the session works again, the refresh fills 12 rows and the network message is
        // hidden.
        waitFor(() -> rows(popular, GRID).size() == 12);
        assertEquals(View.GONE, popular.getView().findViewById(R.id.network).getVisibility());

        goOffline();
        popular.onRefresh();
        idle(1);
        waitFor(() -> !rows(popular, GRID).isEmpty());
        // Offline, the tab must show exactly 10 rows. That is neither the 12 shown before nor a
        // second copy added on top of them.
        assertEquals(10, rows(popular, GRID).size());
        assertEquals(main.getString(R.string.network), text(popular, R.id.network));
        // The network message also works as a link to the wireless settings screen.
        popular.getView().findViewById(R.id.network).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void dealsRefreshAfterAFailureAndOfflineShowEachProductOnce() throws Exception {
        freshRun();
        signIn("alice");
        expireSession("alice", true);
        TrendingMydeals deals = tab(screen().get(), TrendingMydeals.class);
        waitFor(() -> "Couldnt get any data. Try again".equals(text(deals, R.id.network)));
        expireSession("alice", false);
        deals.onRefresh();
        idle(1);
        waitFor(() -> !rows(deals, GRID).isEmpty());
        assertEquals(View.GONE, deals.getView().findViewById(R.id.network).getVisibility());

        goOffline();
        deals.onRefresh();
        idle(1);
        waitFor(() -> !rows(deals, GRID).isEmpty());
        // Offline, the Deals tab shows the campaign product once, with no duplicate row.
        assertEquals(Arrays.asList("Red summer dress"), rows(deals, GRID));
    }

    /** Lets the screens lay out and the background calls started so far finish. */
    private static void layOutAndSettle() throws Exception {
        idle(1);
        settle();
    }

    private static void scrollNearEnd(Fragment tab) {
        AbsListView grid = tab.getView().findViewById(GRID);
        // total includes the header. Passing total-4 as the first visible row with 4 visible puts
        // the last row on screen; for example, 13 rows gives onScroll(9, 4, 13). The tab must
        // implement OnScrollListener or the cast fails.
        int total = grid.getAdapter().getCount();
        ((AbsListView.OnScrollListener) tab).onScroll(grid, total - 4, 4, total);
    }

    @Test
    public void aLastPageWhoseNextIsNullEndsPopularAndDeals() throws Exception {
        freshRun();
        // A synchronized list, because the stub runs handlers on its own server threads while the
        // test thread reads the size.
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        String url = ElvatecSettings.APICall.ELVATEC_TRENDING_API_POPULAR;
        BackendServer.Handler[] own = new BackendServer.Handler[1];
        own[0] = answer(url, r -> {
            asked.add(r.path);
            JSONObject page = (JSONObject) own[0].handle(r);
            if (page.has("meta") && !page.getJSONObject("meta").has("next")) page.getJSONObject("meta").put("next", JSONObject.NULL);
            return page;
        });
        try {
            PageTitleStripFragmentActivity main = open("alice").get();
            TrendingPopular popular = tab(main, TrendingPopular.class);
            TrendingMydeals deals = tab(main, TrendingMydeals.class);
            // popular's second page is its last
            waitFor(() -> rows(popular, GRID).size() == 12 && rows(deals, GRID).size() == 1);
            // Both tabs reach their ends, and layOutAndSettle lets any call this starts finish
            // before the count is read.
            scrollNearEnd(popular);
            scrollNearEnd(deals);
            layOutAndSettle();
        } finally {
            answer(url, own[0]);
        }
        // Three calls: Popular's two pages and Deals' single page, both served by the popular URL.
        // A fourth call would mean a tab paged past a null next.
        assertEquals(3, asked.size());
    }

    @Test
    public void aLaterPageThatFailsOnceAddsNoCachedPageToPopularOrDeals() throws Exception {
        freshRun();
        // Removing the campaign makes Deals list discounts. The five copies of product 1, the
        // discounted kurta, with ids 100 to 104, add five rows to each tab.
        BackendServer.store().db.remove("campaign");
        for (int i = 0; i < 5; i++) {
            BackendServer.store().list("products").put(new JSONObject(BackendServer.store().product(1).toString()).put("id", 100 + i));
        }
        // 17 products, 11 of them discounted: each tab's second page fails once, then comes
        Set<String> failed = Collections.synchronizedSet(new HashSet<>());
        String url = ElvatecSettings.APICall.ELVATEC_TRENDING_API_POPULAR;
        BackendServer.Handler[] own = new BackendServer.Handler[1];
        own[0] = answer(url, r -> {
            // Any page past offset 0 fails the first time for each discount value. Popular and
            // Deals send different discount values, so each tab's later page fails once. On the
            // retry, add returns false and the call reaches the real handler.
            if (!r.get("offset").equals("0") && failed.add(r.get("discount"))) throw new IllegalStateException("later page down");
            return own[0].handle(r);
        });
        try {
            PageTitleStripFragmentActivity main = open("alice").get();
            TrendingPopular popular = tab(main, TrendingPopular.class);
            TrendingMydeals deals = tab(main, TrendingMydeals.class);
            // Scrolling inside the wait starts paging again on every poll, so the retry happens.
            // Exact totals of 17 and 11 show that the failure added no cached rows.
            waitFor(() -> {
                scrollNearEnd(popular);
                scrollNearEnd(deals);
                return failed.size() == 2 && rows(popular, GRID).size() == 17 && rows(deals, GRID).size() == 11;
            });
        } finally {
            answer(url, own[0]);
        }
    }

    @Test
    public void aCampaignTagWithASpaceStaysOnRefresh() throws Exception {
        freshRun();
        BackendServer.store().db.getJSONObject("campaign").put("tag", "summer dress");
        // Product 2 gets the tag with the space so that it matches the campaign.
        BackendServer.store().product(2).getJSONArray("tags").put("summer dress");
        TrendingMydeals deals = tab(open("alice").get(), TrendingMydeals.class);
        waitFor(() -> !rows(deals, GRID).isEmpty());
        deals.onRefresh();
        idle(1);
        waitFor(() -> !rows(deals, GRID).isEmpty());
        // After the refresh, the campaign tag, space included, must still select only that
        // product.
        assertEquals(Arrays.asList("Red summer dress"), rows(deals, GRID));
    }
}
