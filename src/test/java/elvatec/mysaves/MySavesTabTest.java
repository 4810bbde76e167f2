/*
 * Checks the My Saves tab of the main screen: its grid of saved products, unsaving,
 * pull-to-refresh, and what it shows when a load fails, goes offline or comes back empty. The tab
 * is reached through MainScreenTest's helpers. Each refresh is followed by idle(1) so that its
 * delayed reload runs before the test waits on the grid.
 */
package elvatec.mysaves;

import static elvatec.page_title_Strip_Style.MainScreenTest.expireSession;
import static elvatec.page_title_Strip_Style.MainScreenTest.goOffline;
import static elvatec.page_title_Strip_Style.MainScreenTest.idle;
import static elvatec.page_title_Strip_Style.MainScreenTest.open;
import static elvatec.page_title_Strip_Style.MainScreenTest.rows;
import static elvatec.page_title_Strip_Style.MainScreenTest.screen;
import static elvatec.page_title_Strip_Style.MainScreenTest.tab;
import static elvatec.page_title_Strip_Style.MainScreenTest.text;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecSettings;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.R;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.testing.AppTest;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** My Saves tab. */
public class MySavesTabTest extends AppTest {

    /**
     * The tab's grid uses the same id as the grid on the profile's saves screen.
     */
    private static final int GRID = R.id.myprofile_grid_saves;

    @Test
    public void mySavesShowEachSavePricedOnceAndUnsaveThenRefreshOffersSaveNow() throws Exception {
        PageTitleStripFragmentActivity main = open("alice").get();
        TrendingMySavesFragment saves = tab(main, TrendingMySavesFragment.class);
        // rows skips the header, so any entry means the first load has arrived.
        waitFor(() -> !rows(saves, GRID).isEmpty());
        assertEquals(Arrays.asList("Brass table lamp"), rows(saves, GRID));
        // Child 0 is the grid header, so child 1 is the first saved product.
        View lamp = ((AbsListView) saves.getView().findViewById(GRID)).getChildAt(1);
        // The price appears once in the cell, as the rupee sign followed by the amount.
        assertEquals("\u20b9 1799", ((TextView) lamp.findViewById(R.id.saves_priceL)).getText().toString());

        lamp.findViewById(R.id.unsave).performClick();
        assertEquals("Unsaved", ShadowToast.getTextOfLatestToast());
        // Unsaving removes user 1's save record on the server.
        waitFor(() -> BackendServer.store().count("saves", "user", 1) == 0);

        saves.onRefresh();
        idle(1);
        View empty = saves.getView().findViewById(R.id.nosavesgraphics);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // The empty panel's button switches the pager to the tab at index 2.
        saves.getView().findViewById(R.id.save_now).performClick();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void refreshAfterAFailureAndOfflineShowEachSaveOnce() throws Exception {
        signIn("alice");
        // With the token expired, the first load answers with an error.
        expireSession("alice", true);
        TrendingMySavesFragment saves = tab(screen().get(), TrendingMySavesFragment.class);
        waitFor(() -> "Couldnt get any data. Try again".equals(text(saves, R.id.black_status_bar)));
        expireSession("alice", false);
        saves.onRefresh();
        idle(1);
        waitFor(() -> !rows(saves, GRID).isEmpty());
        // A successful refresh hides the error bar again.
        assertEquals(View.GONE, saves.getView().findViewById(R.id.black_status_bar).getVisibility());

        // Offline, the refresh must still show the saves from the last load.
        goOffline();
        saves.onRefresh();
        idle(1);
        waitFor(() -> !rows(saves, GRID).isEmpty());
        // The product appears once, not once per load.
        assertEquals(Arrays.asList("Brass table lamp"), rows(saves, GRID));
    }

    @Test
    public void aLoadWithNoAnswerShowsTheErrorNotTheSaveNowPanel() throws Exception {
        String url = ElvatecSettings.APICall.ELVATEC_TRENDING_API_MYSAVES;
        // Every request for the saves URL now throws, so the load gets no answer.
        BackendServer.Handler own = answer(url, r -> {
            throw new IllegalStateException("saves down");
        });
        try {
            TrendingMySavesFragment saves = tab(open("alice").get(), TrendingMySavesFragment.class);
            waitFor(() -> "Couldnt get any data. Try again".equals(text(saves, R.id.black_status_bar)));
            // A failed load is not taken for an empty list, so the save-now panel stays hidden.
            assertEquals(View.GONE, saves.getView().findViewById(R.id.nosavesgraphics).getVisibility());
        } finally {
            // The previous handler is put back even if an assertion failed.
            answer(url, own);
        }
    }
}
