/*
 * Robolectric tests of the Latest tab, and of TrendingLatestActivity used as a search-results
 * screen, against the backend stub. They cover newest-first paging and what is shown when the
 * device is offline or the latest URL fails. They also cover the image-search fallback and a
 * refresh that starts while a page is still loading. Handlers are swapped with answer and restored
 * in finally. One test uses two latches to hold a page's answer on the server until the refresh
 * has started.
 */
package elvatec.trendinglatest;

import static elvatec.page_title_Strip_Style.MainScreenTest.goOffline;
import static elvatec.page_title_Strip_Style.MainScreenTest.idle;
import static elvatec.page_title_Strip_Style.MainScreenTest.open;
import static elvatec.page_title_Strip_Style.MainScreenTest.rows;
import static elvatec.page_title_Strip_Style.MainScreenTest.scrollToEnd;
import static elvatec.page_title_Strip_Style.MainScreenTest.tab;
import static elvatec.page_title_Strip_Style.MainScreenTest.screen;
import static elvatec.page_title_Strip_Style.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.search.CategoryresultsActivity;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.R;
import elvatec.testing.AppTest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Latest tab. */
public class LatestTabTest extends AppTest {

    private static final int GRID = R.id.staggrid_view;

    @Test
    public void latestPagesNewestFirstAndOfflineShowsThePageOnce() throws Exception {
        TrendingLatestFragment latest = tab(open("alice").get(), TrendingLatestFragment.class);
        // The first page holds 11 rows, and scrollToEnd asks for the second, which holds the
        // twelfth.
        waitFor(() -> rows(latest, GRID).size() == 11);
        scrollToEnd(latest.getView().findViewById(GRID));
        waitFor(() -> rows(latest, GRID).size() == 12);
        List<String> newest = Arrays.asList("Woven wall hanging", "Wooden serving tray", "Cotton cushion covers", "Copper water bottle",
                "Terracotta planter", "Brass table lamp", "Denim jacket", "Silk scarf", "Leather tote bag", "Canvas sneakers",
                "Red summer dress", "Indigo cotton kurta");
        assertEquals(newest, rows(latest, GRID));

        goOffline();
        latest.onRefresh();
        idle(1);
        waitFor(() -> !rows(latest, GRID).isEmpty());
        // Offline, only the first 11 rows come back, and only once.
        assertEquals(newest.subList(0, 11), rows(latest, GRID));
    }

    @Test
    public void anImageSearchWithNoAnswerFallsBackToTheSubcategory() throws Exception {
        signIn("alice");
        HashMap<String, String> image = new HashMap<>();
        image.put("qimg", "q1");
        // base_url with next_url forms the first call, and search_failure_nexturl carries the tag
        // query for the fallback.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), TrendingLatestActivity.class)
                .putExtra("base_url", ElvatecSettings.APICall.ELVATEC_IMAGE_SEARCH).putExtra("next_url", "?qimg=q1&limit=11&offset=0")
                .putExtra("hash_intentdata", image).putExtra("search_failure_nexturl", "?format=json&limit=21&offset=0&tag=kitchen");
        String url = ElvatecSettings.APICall.ELVATEC_IMAGE_SEARCH;
        // Every image-search call fails with a server error, so the activity has to finish and
        // hand over to the category results screen.
        BackendServer.Handler own = answer(url, r -> {
            throw new IllegalStateException("image search down");
        });
        try {
            TrendingLatestActivity results = start(search);
            waitFor(results::isFinishing);
        } finally {
            answer(url, own);
        }
        assertEquals(CategoryresultsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aRefreshWhileAPageLoadsShowsTheFirstPageOnly() throws Exception {
        // three pages: the second names the third
        for (int i = 0; i < 11; i++) {
            // Eleven copies of product 3 bring the 12 products to 23, so pages of 11 give three
            // pages of 11, 11 and 1.
            BackendServer.store().list("products").put(new JSONObject(BackendServer.store().product(3).toString()).put("id", 100 + i));
        }
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        String url = ElvatecSettings.APICall.ELVATEC_TRENDING_API_LATEST;
        BackendServer.Handler[] own = new BackendServer.Handler[1];
        own[0] = answer(url, r -> {
            // Only later pages wait: the handler signals asked, then holds its answer until
            // answered is released, for at most 20 seconds.
            if (!r.get("offset").equals("0")) {
                asked.countDown();
                answered.await(20, TimeUnit.SECONDS);
            }
            return own[0].handle(r);
        });
        try {
            TrendingLatestFragment latest = tab(open("alice").get(), TrendingLatestFragment.class);
            waitFor(() -> rows(latest, GRID).size() == 11);
            List<String> first = rows(latest, GRID);
            scrollToEnd(latest.getView().findViewById(GRID));
            // Waits until the second page's call is on the server and held there.
            assertTrue(asked.await(20, TimeUnit.SECONDS));
            // the second page is still on its way when the refresh starts
            latest.onRefresh();
            idle(1);
            // Releasing the held page only now makes it arrive after the refresh began. The stub
            // answers calls one at a time under one lock, so any call the refresh has made is
            // served after it.
            answered.countDown();
            waitFor(() -> !rows(latest, GRID).isEmpty());
            settle();
            // The late second page must be dropped, leaving only the refreshed first page.
            assertEquals(first, rows(latest, GRID));
        } finally {
            // Counting down again in finally frees the server thread if an assertion failed
            // earlier; on a latch already at zero it does nothing.
            answered.countDown();
            answer(url, own[0]);
        }
    }

    @Test
    public void theLatestTabWithNoAnswerShowsNoCachedSearch() throws Exception {
        signIn("alice");
        Intent search = new Intent(RuntimeEnvironment.getApplication(), TrendingLatestActivity.class)
                .putExtra("base_url", ElvatecSettings.APICall.ELVATEC_TRENDING_API).putExtra("next_url", "?format=json&limit=21&offset=0&tag=kitchen");
        TrendingLatestFragment kitchen = tab((TrendingLatestActivity) start(search), TrendingLatestFragment.class);
        waitFor(() -> rows(kitchen, GRID).size() == 2);
        String url = ElvatecSettings.APICall.ELVATEC_TRENDING_API_LATEST;
        // Only the latest URL fails, since the search used a different URL.
        BackendServer.Handler own = answer(url, r -> {
            throw new IllegalStateException("latest down");
        });
        try {
            TrendingLatestFragment latest = tab(screen().get(), TrendingLatestFragment.class);
            waitFor(() -> "Couldn't get any data".equals(text(latest, R.id.network)));
            // No rows: the kitchen results must not stand in for Latest's own stored page.
            assertTrue(rows(latest, GRID).isEmpty());
        } finally {
            answer(url, own);
        }
    }

    @Test
    public void withNoAnswerTheLatestTabShowsTheFirstPageFetchedLast() throws Exception {
        TrendingLatestFragment first = tab(open("alice").get(), TrendingLatestFragment.class);
        waitFor(() -> rows(first, GRID).size() == 11);
        // A new product changes Latest's first page, so the second screen fetches a different page
        // from the first.
        BackendServer.store().list("products").put(new JSONObject(BackendServer.store().product(3).toString()).put("id", 100).put("name", "Jute rug"));
        TrendingLatestFragment again = tab(screen().get(), TrendingLatestFragment.class);
        waitFor(() -> rows(again, GRID).contains("Jute rug"));
        String url = ElvatecSettings.APICall.ELVATEC_TRENDING_API_LATEST;
        BackendServer.Handler own = answer(url, r -> {
            throw new IllegalStateException("latest down");
        });
        try {
            TrendingLatestFragment offline = tab(screen().get(), TrendingLatestFragment.class);
            waitFor(() -> !rows(offline, GRID).isEmpty());
            // With Latest down, the third screen shows the page fetched by the second screen, Jute
            // rug included.
            assertEquals(rows(again, GRID), rows(offline, GRID));
        } finally {
            answer(url, own);
        }
    }
}
