/*
 * Robolectric tests of the trending grid fragment, run against the in-memory backend stub. Each
 * test signs a user in, hosts a fresh TrendingFragmentActivity through show, then polls the grid
 * adapter's count with waitFor until the expected value appears. Paging is driven by calling
 * onScroll directly with the first visible row plus the visible count equal to the total. Tests
 * that count backend calls replace the handler with a wrapper that delegates to the old one, and
 * put the old one back in finally.
 */
package elvatec.trending;

import static elvatec.page_title_Strip_Style.MainScreenTest.expireSession;
import static elvatec.page_title_Strip_Style.MainScreenTest.goOffline;
import static elvatec.page_title_Strip_Style.MainScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.GetOfflineData;
import com.etsy.android.grid.StaggeredGridView;

import elvatec.backend.BackendServer;
import elvatec.backend.Store;
import elvatec.jsonparsing.HomeFlipper;
import elvatec.jsonparsing.R;
import elvatec.testing.AppTest;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The trending grid: its pages, the cached page of a first-time user, new products. */
public class TrendingGridTest extends AppTest {

    private static StaggeredGridView show(TrendingFragmentActivity trending) {
        // The fragment needs a started host activity, and commitNow attaches it synchronously, so
        // getView already returns the view on the next line.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, trending).commitNow();
        return (StaggeredGridView) trending.getView().findViewById(R.id.staggrid_view);
    }

    @Test
    public void pagesLoadAndNewProductsAreOffered() throws Exception {
        signIn("bob");
        TrendingFragmentActivity trending = new TrendingFragmentActivity();
        StaggeredGridView grid = show(trending);
        // the grid's first row is its header; 12 products in pages of 11
        waitFor(() -> grid.getAdapter().getCount() >= 12);
        // First visible row 8 plus 4 visible rows equals the total of 12, so the grid counts as
        // scrolled to its end and asks for the next page, which holds the twelfth product.
        trending.onScroll(grid, 8, 4, 12);
        waitFor(() -> grid.getAdapter().getCount() == 13);

        Store store = BackendServer.store();
        long later = System.currentTimeMillis() / 1000 + 100000;
        // Copying through toString gives a separate object, so changing its id and ts leaves
        // product 3 untouched. A ts 100000 seconds ahead makes it newer than anything already
        // shown.
        store.list("products").put(new JSONObject(store.product(3).toString()).put("id", 99).put("ts", later));
        // Advancing the main looper's clock by 40 seconds lets the fragment's scheduled check for
        // new products run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        TextView banner = (TextView) trending.getView().findViewById(R.id.newproducts);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("1 new update", banner.getText().toString());
        // Clicking the banner loads the new product into the grid, which gives one row more than
        // the 13 before.
        banner.performClick();
        waitFor(() -> grid.getAdapter().getCount() == 14);
    }

    @Test
    public void aFirstTimeUserSeesTheCachedPage() throws Exception {
        HomeFlipper home = Robolectric.buildActivity(HomeFlipper.class).setup().get();
        // The wait ends once the offline response stored under the returning-user key holds the
        // first-time-user value, so the page is in place before the trending fragment starts.
        waitFor(() -> ElvatecSettings.ELVATEC_TRENDING_FIRST_TIME_USER_VALUE.equals(
                GetOfflineData.retriveOfflineResponse(ElvatecSettings.ELVATEC_TRENDING_RETURNING_USER, home)));
        signIn("bob");
        // With the backend's product list emptied, any products the grid shows can only come from
        // that stored page.
        BackendServer.store().db.put("products", new JSONArray());
        StaggeredGridView grid = show(new TrendingFragmentActivity());
        waitFor(() -> grid.getAdapter().getCount() == 12);
    }

    @Test
    public void refreshAfterAFailureAndOfflineShowEachProductOnce() throws Exception {
        signIn("bob");
        // While the session is marked expired, the first load fails and the fragment shows its
        // error text instead of rows.
        expireSession("bob", true);
        TrendingFragmentActivity trending = new TrendingFragmentActivity();
        StaggeredGridView grid = show(trending);
        TextView network = (TextView) trending.getView().findViewById(R.id.network);
        waitFor(() -> "Couldnt get any data. Try again".equals(network.getText().toString()));
        expireSession("bob", false);
        // Once the session is valid again, the refresh must replace the error with a full page and
        // hide the network message.
        trending.onRefresh();
        idle(1);
        waitFor(() -> grid.getAdapter().getCount() == 12);
        assertEquals(View.GONE, network.getVisibility());

        goOffline();
        trending.onRefresh();
        idle(1);
        waitFor(() -> grid.getAdapter().getCount() > 1);
        // The wait above ends at the first rows to appear. Asserting exactly 12 afterwards checks
        // that the offline page was not added on top of the rows already shown.
        assertEquals(12, grid.getAdapter().getCount());
    }

    @Test
    public void aLastPageWhoseNextIsNullEndsThePaging() throws Exception {
        signIn("bob");
        AtomicInteger asked = new AtomicInteger();
        String url = ElvatecSettings.APICall.ELVATEC_TRENDING_API;
        // A one-slot array lets the lambda reach the handler that answer returns, which is the one
        // it replaces. The wrapper therefore only counts calls and edits the page the old handler
        // built.
        BackendServer.Handler[] own = new BackendServer.Handler[1];
        own[0] = answer(url, r -> {
            asked.incrementAndGet();
            JSONObject page = (JSONObject) own[0].handle(r);
            // A page without a next link gets an explicit JSON null, so the fragment has to treat
            // null as the end of paging.
            if (page.has("meta") && !page.getJSONObject("meta").has("next")) page.getJSONObject("meta").put("next", JSONObject.NULL);
            return page;
        });
        try {
            TrendingFragmentActivity trending = new TrendingFragmentActivity();
            StaggeredGridView grid = show(trending);
            waitFor(() -> grid.getAdapter().getCount() >= 12);
            trending.onScroll(grid, 8, 4, 12);
            waitFor(() -> grid.getAdapter().getCount() == 13);
            // Reaching the end of the 13-row grid again would ask for a third page unless the null
            // next stops it, so asked must stay at 2.
            trending.onScroll(grid, 9, 4, 13);
            settle();
        } finally {
            // Restoring the previous handler in finally keeps the wrapper out of later tests even
            // when the body fails.
            answer(url, own[0]);
        }
        assertEquals(2, asked.get());
    }

    @Test
    public void aScreenPausedAndResumedPollsOnce() throws Exception {
        signIn("bob");
        AtomicInteger polls = new AtomicInteger();
        String url = ElvatecSettings.APICall.ELVATEC_NEW_TRENDING;
        BackendServer.Handler[] own = new BackendServer.Handler[1];
        own[0] = answer(url, r -> {
            polls.incrementAndGet();
            return own[0].handle(r);
        });
        try {
            ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
            host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TrendingFragmentActivity()).commitNow();
            // Pausing and resuming the host must not start a second polling loop: after idling,
            // exactly one call to the new-products URL is expected.
            host.pause().resume();
            idle(40);
            settle();
        } finally {
            answer(url, own[0]);
        }
        assertEquals(1, polls.get());
    }
}
