package elvatec.trendinglatest;

import static elvatec.page_title_Strip_Style.MainScreenTest.goOffline;
import static elvatec.page_title_Strip_Style.MainScreenTest.idle;
import static elvatec.page_title_Strip_Style.MainScreenTest.open;
import static elvatec.page_title_Strip_Style.MainScreenTest.rows;
import static elvatec.page_title_Strip_Style.MainScreenTest.scrollToEnd;
import static elvatec.page_title_Strip_Style.MainScreenTest.tab;
import static org.junit.Assert.assertEquals;

import elvatec.jsonparsing.R;
import elvatec.testing.AppTest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** J8 Latest tab. */
public class LatestTabTest extends AppTest {

    private static final int GRID = R.id.staggrid_view;

    @Test
    public void latestPagesNewestFirstAndOfflineShowsThePageOnce() throws Exception {
        TrendingLatestFragment latest = tab(open("alice").get(), TrendingLatestFragment.class);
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
        assertEquals(newest.subList(0, 11), rows(latest, GRID));
    }
}
