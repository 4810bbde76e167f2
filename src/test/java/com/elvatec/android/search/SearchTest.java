/*
 * Tests search from the main screen, tag and category results, and the paging, refresh and offline
 * behaviour of the results screens. Result names are read from the staggered grid's adapter
 * through shown. Paging is driven by calling onScroll directly with first visible row, visible
 * count and total, and refresh by onRefresh. The products are the ones the store seeds or
 * moreDecor adds.
 */
package com.elvatec.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.parsingobjects.Pin;
import com.etsy.android.grid.StaggeredGridView;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.R;
import elvatec.page_title_Strip_Style.MainScreenTest;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.testing.AppTest;
import elvatec.trending.ImageDetailedViewPagerActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;

/** Search, and tag and category results. */
public class SearchTest extends AppTest {

    /** The product names the results grid of the activity shows. */
    public static List<String> shown(Activity a) {
        // Only Pin items are collected and any other item type is skipped; a grid with no adapter
        // yet yields an empty list.
        ListAdapter ad = ((StaggeredGridView) a.findViewById(R.id.staggrid_view)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            if (ad.getItem(i) instanceof Pin) names.add(((Pin) ad.getItem(i)).getProductName());
        }
        return names;
    }

    /** Waits until the app starts the activity, and returns its intent. */
    public static Intent waitForStart(Class<? extends Activity> activity) {
        // Peeks without taking, so the intent is only taken once it is the one for the expected
        // activity.
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName());
        });
        return nextStarted();
    }

    private SearchMainFragmentActivity searchFromMainScreen() throws Exception {
        signIn("alice");
        PageTitleStripFragmentActivity main = Robolectric.buildActivity(PageTitleStripFragmentActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        // The activity is started from the intent the search menu item launched and given window
        // focus.
        SearchMainFragmentActivity search = Robolectric.buildActivity(SearchMainFragmentActivity.class, nextStarted()).setup().windowFocusChanged(true).get();
        // shown and focused as on a device, where the field's drop-down can open
        ReflectionHelpers.callInstanceMethod(search.getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        return search;
    }

    @Test
    public void textSearchShowsTheMatchingProductsAndOffersTheRecentQueries() throws Exception {
        SearchMainFragmentActivity search = searchFromMainScreen();
        AutoCompleteTextView field = search.findViewById(R.id.search_text);
        // Running two searches stores both as recent queries; each click launches results with the
        // query in "search_content".
        for (String query : List.of("cotton", "kitchen")) {
            field.setText(query);
            search.findViewById(R.id.search_button).performClick();
            assertEquals(query, nextStarted().getStringExtra("search_content"));
        }
        field.requestFocus();
        // "co" matches only the recent query "cotton", so the drop-down has one entry, and
        // completing it launches results for "cotton".
        field.setText("co");
        waitFor(field::isPopupShowing);
        assertEquals(1, field.getAdapter().getCount());
        field.setListSelection(0);
        field.performCompletion();
        Intent results = nextStarted();
        assertEquals("cotton", results.getStringExtra("search_content"));

        SearchResultActivity shown = start(results);
        // Two products match "cotton", so the wait ends once both are shown.
        waitFor(() -> shown(shown).size() == 2);
        assertTrue(shown(shown).containsAll(List.of("Indigo cotton kurta", "Cotton cushion covers")));
    }

    @Test
    public void aQueryWithNoMatchSaysSoAndAnEmptyOneIsRefused() throws Exception {
        SearchMainFragmentActivity search = searchFromMainScreen();
        EditText field = search.findViewById(R.id.search_text);
        // A blank query sets an error on the field and launches nothing.
        field.setText("  ");
        search.findViewById(R.id.search_button).performClick();
        assertNotNull(field.getError());
        assertNull(nextStarted());

        field.setText("velvet");
        search.findViewById(R.id.search_button).performClick();
        SearchResultActivity results = start(nextStarted());
        TextView network = results.findViewById(R.id.network);
        // With no match, the results screen shows the no_search_results text in its network view
        // and an empty grid.
        waitFor(() -> network.getVisibility() == View.VISIBLE);
        assertEquals(results.getString(R.string.no_search_results), network.getText().toString());
        assertTrue(shown(results).isEmpty());
    }

    @Test
    public void aCategoryRowShowsItsTaggedProducts() throws Exception {
        SearchMainFragmentActivity search = searchFromMainScreen();
        ListView categories = search.findViewById(R.id.search_category_list);
        // Category row 4 opens the Decor results, titled "Decor", with its three tagged products.
        shadowOf(categories).performItemClick(4);
        CategoryresultsActivity decor = start(nextStarted());
        waitFor(() -> shown(decor).size() == 3);
        assertTrue(shown(decor).containsAll(List.of("Terracotta planter", "Cotton cushion covers", "Woven wall hanging")));
        assertEquals("Decor", decor.getActionBar().getTitle());
    }

    @Test
    public void aProductPageTagShowsTheTaggedProducts() throws Exception {
        signIn("alice");
        ImageDetailedViewPagerActivity product = start(new Intent(RuntimeEnvironment.getApplication(), ImageDetailedViewPagerActivity.class).putExtra("product_id", "2"));
        View[] tag = new View[1];
        // The tag view exists only once the product has loaded; the one-element array lets the
        // lambda hand the found view back.
        waitFor(() -> (tag[0] = product.getWindow().getDecorView().findViewWithTag("tag1")) != null);
        assertEquals("summer", ((TextView) tag[0]).getText().toString());
        tag[0].performClick();
        CategoryresultsActivity summer = start(nextStarted());
        waitFor(() -> shown(summer).size() == 1);
        assertEquals(List.of("Red summer dress"), shown(summer));
    }

    /**
     * Starts the activity with its grid's scroll listener taken off before the grid is laid out,
     * so that only the test's scrolls page it (here all its rows count as visible).
     */
    private static <T extends Activity> T withoutGridScrolls(Class<T> type, Intent intent, int grid) {
        // Only create() runs here, so the listener is removed before any layout; the remaining
        // lifecycle steps follow in their usual order.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).create();
        ((AbsListView) screen.get().findViewById(grid)).setOnScrollListener(null);
        return screen.start().postCreate(null).resume().visible().get();
    }

    /** Adds products tagged "decor" beyond the three seeded ones. */
    private static void moreDecor(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Ids start at 500 and every product is tagged "decor"; 22 extra products make 25 with
            // the three seeded ones.
            BackendServer.store().list("products").put(new JSONObject().put("id", 500 + i).put("name", "Decor " + i).put("category", "HOME")
                    .put("tags", new JSONArray().put("decor")).put("submitter", 2).put("ts", 1600000000 + i));
        }
    }

    @Test
    public void tagResultsPageByMetaNextAndRefreshFromTheFirstPage() throws Exception {
        signIn("alice");
        moreDecor(22);
        // A VIEW link to the tag URL opens the tag screen, which takes its title "decor" from the
        // path.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.elvatec.com/tag/decor/"));
        link.setClass(RuntimeEnvironment.getApplication(), CategoryresultsActivity.class);
        CategoryresultsActivity decor = start(link);
        assertEquals("decor", decor.getActionBar().getTitle());
        // The first tag page holds 21 products.
        waitFor(() -> shown(decor).size() == 21);
        // With 22 of 22 rows visible the end is reached, so the next page loads and adds the
        // remaining 4, giving 25.
        decor.onScroll(null, 0, 22, 22);
        waitFor(() -> shown(decor).size() == 25);
        // A scroll after the last page loads nothing; the half-second wait gives any extra page
        // time to appear before 25 is checked.
        decor.onScroll(null, 0, 26, 26);
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(25, shown(decor).size());
        // Refresh reloads from the first page, back to 21.
        decor.onRefresh();
        waitFor(() -> shown(decor).size() == 21);

        decor.onBackPressed();
        // Back from a tag screen opened by link launches the main screen.
        assertEquals(PageTitleStripFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void searchRefreshPagesOnFromPageTwoAndIsOfferedAtTheTopAfterTheLastPage() throws Exception {
        signIn("alice");
        moreDecor(22);
        SearchResultActivity search = withoutGridScrolls(SearchResultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("search_content", "decor"), R.id.staggrid_view);
        // Search pages hold 10, so the 25 products come as 10, 10 and 5.
        waitFor(() -> shown(search).size() == 10);
        // First row 5 plus 6 visible reaches the total of 11, which loads page two, giving 20.
        search.onScroll(null, 5, 6, 11);
        settle();
        assertEquals(20, shown(search).size());
        search.onRefresh();
        MainScreenTest.idle(3);
        settle();
        // Refresh shows only the first page of 10 again.
        assertEquals(10, shown(search).size());
        search.onScroll(null, 5, 6, 11);
        settle();
        // Scrolling after the refresh loads page two again, giving 20 distinct names with no
        // duplicates.
        assertEquals(20, new HashSet<>(shown(search)).size());
        // Reaching the end again loads the last page of 5, giving 25.
        search.onScroll(null, 15, 6, 21);
        settle();
        assertEquals(25, shown(search).size());

        // the page after the last is empty, so paging ends away from the top
        search.onScroll(null, 20, 6, 26);
        SwipeRefreshLayout swipe = search.findViewById(R.id.srl_container);
        // While the first visible row is 20, swipe refresh stays off; it comes back once the first
        // visible row is 0.
        assertFalse(swipe.isEnabled());
        settle();
        search.onScroll(null, 0, 6, 26);
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void offlineAFailedPageAddsNothingAndRefreshRecovers() throws Exception {
        signIn("alice");
        moreDecor(22);
        SearchResultActivity search = start(new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("search_content", "decor"));
        waitFor(() -> shown(search).size() == 10);
        // A tag screen can also be opened with base_url and next_url extras; this first page holds
        // 21.
        CategoryresultsActivity tag = start(new Intent(RuntimeEnvironment.getApplication(), CategoryresultsActivity.class)
                .putExtra("base_url", ElvatecSettings.APICall.ELVATEC_TRENDING_API).putExtra("next_url", "?format=json&limit=21&offset=0&tag=decor"));
        waitFor(() -> shown(tag).size() == 21);

        // offline: the backend cannot be reached
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network info is kept so it can be restored afterwards.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        network.setActiveNetworkInfo(null);
        // Removing "products" leaves the backend nothing to answer with; the removed value is kept
        // so it can be put back.
        Object products = BackendServer.store().db.remove("products");
        // Both screens scroll to their end while offline; each shows the Api_Null_data text and
        // keeps its rows, so the failed page adds nothing.
        search.onScroll(null, 0, 11, 11);
        tag.onScroll(null, 0, 22, 22);
        TextView searchError = search.findViewById(R.id.network);
        TextView tagError = tag.findViewById(R.id.network);
        waitFor(() -> searchError.getText().toString().equals(search.getString(R.string.Api_Null_data))
                && tagError.getText().toString().equals(tag.getString(R.string.Api_Null_data)));
        assertEquals(10, shown(search).size());
        assertEquals(21, shown(tag).size());

        network.setActiveNetworkInfo(online);
        BackendServer.store().db.put("products", products);
        // With the network and products restored, a refresh of the tag screen hides the error and
        // loads the first page of 21 again.
        tag.onRefresh();
        waitFor(() -> tagError.getVisibility() == View.GONE);
        assertEquals(21, shown(tag).size());
    }
}
