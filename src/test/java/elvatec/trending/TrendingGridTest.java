package elvatec.trending;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J30: the trending grid: its pages, the cached page of a first-time user, new products. */
public class TrendingGridTest extends AppTest {

    private static StaggeredGridView show(TrendingFragmentActivity trending) {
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
        trending.onScroll(grid, 8, 4, 12);
        waitFor(() -> grid.getAdapter().getCount() == 13);

        Store store = BackendServer.store();
        long later = System.currentTimeMillis() / 1000 + 100000;
        store.list("products").put(new JSONObject(store.product(3).toString()).put("id", 99).put("ts", later));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        TextView banner = (TextView) trending.getView().findViewById(R.id.newproducts);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("1 new update", banner.getText().toString());
        banner.performClick();
        waitFor(() -> grid.getAdapter().getCount() == 14);
    }

    @Test
    public void aFirstTimeUserSeesTheCachedPage() throws Exception {
        HomeFlipper home = Robolectric.buildActivity(HomeFlipper.class).setup().get();
        waitFor(() -> ElvatecSettings.ELVATEC_TRENDING_FIRST_TIME_USER_VALUE.equals(
                GetOfflineData.retriveOfflineResponse(ElvatecSettings.ELVATEC_TRENDING_RETURNING_USER, home)));
        signIn("bob");
        BackendServer.store().db.put("products", new JSONArray());
        StaggeredGridView grid = show(new TrendingFragmentActivity());
        waitFor(() -> grid.getAdapter().getCount() == 12);
    }
}
