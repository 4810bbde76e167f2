/*
 * Tests the My Feed tab of the main screen against the in-process backend. Each test seeds or
 * edits the backend store, opens the screen signed in, takes the FeedFragment tab, then waits on
 * the grid's rows, banners and dialogs. Endpoints replaced through answer with failing or counting
 * handlers are put back in a finally block, so later tests see the normal backend. Dialog steps
 * read ShadowAlertDialog's latest dialog, so each one must run before the next dialog is opened.
 */
package elvatec.feed;

import static elvatec.page_title_Strip_Style.MainScreenTest.expireSession;
import static elvatec.page_title_Strip_Style.MainScreenTest.idle;
import static elvatec.page_title_Strip_Style.MainScreenTest.open;
import static elvatec.page_title_Strip_Style.MainScreenTest.rows;
import static elvatec.page_title_Strip_Style.MainScreenTest.screen;
import static elvatec.page_title_Strip_Style.MainScreenTest.scrollToEnd;
import static elvatec.page_title_Strip_Style.MainScreenTest.tab;
import static elvatec.page_title_Strip_Style.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.parsingobjects.PinFeed;
import com.elvatec.android.webview.WebViewActivity;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.R;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.testing.AppTest;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My Feed: the followed people's saves, submits and follows, paging, polling, new users. */
public class FeedTabTest extends AppTest {

    /**
     * All grid lookups and row reads go through this id: the staggered grid that holds the feed's
     * stories.
     */
    private static final int GRID = R.id.feed_staggrid_view;

    /**
     * One follow is added before the screen opens. The first load fills 10 rows, scrolling to the
     * end adds 3 more, and a save stored afterwards arrives through the poll banner.
     */
    @Test
    public void feedPagesThroughFollowedPeopleAndInsertsNewOnes() throws Exception {
        // The follow is stored before open, so the very first feed request already reflects it.
        BackendServer.store().list("follows").put(new JSONObject().put("follower", 1).put("followed", 2));
        PageTitleStripFragmentActivity main = open("alice").get();
        FeedFragment feed = tab(main, FeedFragment.class);
        // Rows are read as text labels made of a kind and a product id, so the assertions compare
        // those pairs in display order.
        waitFor(() -> rows(feed, GRID).size() == 10);
        assertEquals(Arrays.asList("SAVE 2", "SAVE 1", "SAVE 1"), rows(feed, GRID).subList(0, 3));
        assertEquals("Saved", ((TextView) feed.getView().findViewById(R.id.target)).getText().toString());
        // The item behind row 1 is a PinFeed, and its cast list is expected to be the empty
        // string, not null.
        assertEquals("", ((PinFeed) ((AbsListView) feed.getView().findViewById(GRID)).getAdapter().getItem(1)).getCastList());

        // Reaching the end of the grid requests the next page, which brings the count from 10 to
        // 10 + 3 = 13.
        scrollToEnd(feed.getView().findViewById(GRID));
        waitFor(() -> rows(feed, GRID).size() == 13);
        assertTrue(rows(feed, GRID).containsAll(Arrays.asList("FOLLOW 1", "SUBMIT 10", "SUBMIT 11")));

        // chitra saves another product; the next poll offers it
        BackendServer.store().list("saves").put(new JSONObject().put("user", 3).put("product", 4).put("ts", System.currentTimeMillis() / 1000));
        // Lets the scheduled new-story poll run. The save's ts is the current time in seconds, so
        // it is newer than anything already loaded.
        idle(30);
        View banner = feed.getView().findViewById(R.id.newfeedstories);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // With one new story the banner uses the singular wording.
        assertEquals("1 new update", text(feed, R.id.newfeedstories));
        // The click puts the new story at the top and keeps the 13 rows already loaded, giving 14.
        banner.performClick();
        assertEquals("SAVE 4", rows(feed, GRID).get(0));
        assertEquals(14, rows(feed, GRID).size());
    }

    /**
     * Emptying the follows table leaves the feed with nobody to show, so the empty graphic
     * appears. Following one suggested person and confirming the people dialog reloads the feed to
     * 6 rows.
     */
    @Test
    public void newUserFollowsSuggestedPeopleThenSeesTheirFeed() throws Exception {
        BackendServer.store().db.put("follows", new JSONArray());
        PageTitleStripFragmentActivity main = open("alice").get();
        FeedFragment feed = tab(main, FeedFragment.class);
        View empty = feed.getView().findViewById(R.id.nofeedgraphics);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        // The suggested people are fetched from the backend before the dialog is built, so the
        // test waits for the dialog to exist.
        feed.getView().findViewById(R.id.followstaffpeople).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog people = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(people).getView();
        // chitra is the second suggestion: her avatar opens her popup, whose Follow follows her
        assertEquals("Chitra Iyer", ((TextView) list.getChildAt(1).findViewById(R.id.usernameL)).getText().toString());
        // The avatar opens a second dialog, which becomes the latest one. The people dialog stays
        // underneath, so its positive button can still be pressed later.
        list.getChildAt(1).findViewById(R.id.userimagedpL).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        popup.findViewById(R.id.follow).performClick();
        // The follow request completes asynchronously, so the test polls the store until the
        // follow edge is there.
        waitFor(() -> BackendServer.store().follows(BackendServer.store().userByName("alice"), 3));
        popup.dismiss();

        // Confirming the people dialog starts the reload. Afterwards the empty graphic must be
        // gone and the grid shown.
        people.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(feed, GRID).size() == 6);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, feed.getView().findViewById(GRID).getVisibility());
    }

    /**
     * Opens the submit dialog, types into its field and confirms. It then drains the main looper
     * so the toast or the started activity is recorded before the caller checks for it.
     */
    private static void submit(FeedFragment feed, String typed) {
        feed.getView().findViewById(R.id.submit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void submitTakesAWebAddressToTheWebView() throws Exception {
        FeedFragment feed = tab(open("alice").get(), FeedFragment.class);
        submit(feed, "not a link");
        assertEquals("Invalid URL ,Try again", ShadowToast.getTextOfLatestToast());
        // A null result shows that no activity was started by the rejected input.
        assertEquals(null, nextStarted());
        submit(feed, "shop.example/red-dress");
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://shop.example/red-dress", web.getStringExtra("origin"));
    }

    /**
     * An expired session makes the first load fail with the sign-in message. Once the session is
     * valid again, onRefresh reloads the grid and hides the message view.
     */
    @Test
    public void refreshAfterAFailedLoadShowsTheFeed() throws Exception {
        signIn("alice");
        expireSession("alice", true);
        PageTitleStripFragmentActivity main = screen().get();
        FeedFragment feed = tab(main, FeedFragment.class);
        // Both conditions are checked because the message could appear while the progress bar is
        // still showing.
        waitFor(() -> "Please sign in".equals(text(feed, R.id.network)) && feed.getView().findViewById(R.id.progress_feed).getVisibility() == View.GONE);

        expireSession("alice", false);
        // Calls the refresh listener directly instead of simulating a swipe, then lets the posted
        // work run.
        feed.onRefresh();
        idle(3);
        waitFor(() -> rows(feed, GRID).size() == 7);
        assertEquals(View.GONE, feed.getView().findViewById(R.id.network).getVisibility());
    }

    /**
     * The people endpoint is made to throw, so the button's request ends in the network toast. The
     * button must stay enabled so a second click reaches the restored endpoint and opens the
     * dialog.
     */
    @Test
    public void aFailedPeopleLoadCanBeTriedAgain() throws Exception {
        BackendServer.store().db.put("follows", new JSONArray());
        PageTitleStripFragmentActivity main = open("alice").get();
        FeedFragment feed = tab(main, FeedFragment.class);
        View empty = feed.getView().findViewById(R.id.nofeedgraphics);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        View button = feed.getView().findViewById(R.id.followstaffpeople);
        String url = ElvatecSettings.APICall.ELVATEC_FEED_FOLLOW_PEOPLE;
        // answer installs this handler for the URL and returns the one it replaced, kept in people
        // for the restore in finally.
        BackendServer.Handler people = answer(url, r -> {
            throw new IllegalStateException("people down");
        });
        try {
            button.performClick();
            waitFor(() -> main.getString(R.string.network).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restoring inside finally keeps the real handler in place even if the wait above
            // times out.
            answer(url, people);
        }
        // A failed request has to leave the button usable; if it stayed disabled, the retry below
        // could not open the dialog.
        assertTrue(button.isEnabled());
        button.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    /**
     * After every page has been requested, scrolling back to the first row must enable
     * pull-to-refresh again.
     */
    @Test
    public void pullToRefreshComesBackAtTheTopAfterTheLastPage() throws Exception {
        BackendServer.store().list("follows").put(new JSONObject().put("follower", 1).put("followed", 2));
        FeedFragment feed = tab(open("alice").get(), FeedFragment.class);
        AbsListView grid = feed.getView().findViewById(GRID);
        View progress = feed.getView().findViewById(R.id.progress_feed);
        waitFor(() -> rows(feed, GRID).size() == 10 && progress.getVisibility() == View.GONE);
        // the end of each page asks for the next: the second, then the third, empty, the last
        for (int i = 0; i < 3; i++) {
            int total = grid.getAdapter().getCount();
            // The arguments are first visible, visible count and total. Setting first to total
            // minus 5 with 5 visible puts the last row on screen; with a total of 10 that is rows
            // 5 to 9.
            feed.onScroll(grid, total - 5, 5, total);
            // Each request shows the progress bar. Waiting for it to hide keeps the next scroll
            // from landing while a load is still in flight.
            waitFor(() -> progress.getVisibility() == View.GONE);
        }
        // 10 rows from the first page plus 3 from the second. The empty third page and the last
        // request add nothing.
        assertEquals(13, rows(feed, GRID).size());
        // back at the top
        feed.onScroll(grid, 0, 5, grid.getAdapter().getCount());
        assertTrue(feed.getView().findViewById(R.id.refreshfeed).isEnabled());
    }

    /**
     * After a refresh and a pause/resume cycle, exactly one request reaches the new-feed endpoint
     * in the idle window. The refresh already loaded the latest save, so that poll finds nothing
     * and the banner stays hidden.
     */
    @Test
    public void aRefreshAndAResumeLeaveOnePollThatFindsNothingNew() throws Exception {
        BackendServer.store().list("follows").put(new JSONObject().put("follower", 1).put("followed", 2));
        ActivityController<PageTitleStripFragmentActivity> screen = open("alice");
        FeedFragment feed = tab(screen.get(), FeedFragment.class);
        waitFor(() -> rows(feed, GRID).size() == 10);
        // chitra saves another product; the refresh shows it first
        BackendServer.store().list("saves").put(new JSONObject().put("user", 3).put("product", 4).put("ts", System.currentTimeMillis() / 1000));
        // The refresh replaces the rows with the newest page. The count stays at 10 while the new
        // save moves to the top.
        feed.onRefresh();
        idle(3);
        waitFor(() -> rows(feed, GRID).size() == 10 && "SAVE 4".equals(rows(feed, GRID).get(0)));

        AtomicInteger polls = new AtomicInteger();
        String url = ElvatecSettings.APICall.ELVATEC_NEW_FEED;
        // A one-element array lets the lambda call the replaced handler, which is only known after
        // answer returns.
        BackendServer.Handler[] newFeed = new BackendServer.Handler[1];
        // Wraps the real handler so each poll is counted while still getting its normal answer.
        newFeed[0] = answer(url, r -> {
            polls.incrementAndGet();
            return newFeed[0].handle(r);
        });
        try {
            // Resuming must not leave a second poll timer running; an extra timer would push the
            // count above 1.
            screen.pause().resume();
            idle(30);
            settle();
        } finally {
            answer(url, newFeed[0]);
        }
        assertEquals(1, polls.get());
        assertEquals(View.GONE, feed.getView().findViewById(R.id.newfeedstories).getVisibility());
    }
}
