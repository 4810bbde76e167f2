/*
 * Drives the profile screen and the screens it opens (the saves grid, the followers list, settings
 * and feedback). Each screen is started with the intent the previous one produced, and the test
 * clicks its views or calls its scroll callback, then checks views, toasts and the records in
 * BackendServer's store. Every test signs a user in first, because ownProfile, click and
 * openSettings chain one screen into the next from that signed-in user. Failures are forced either
 * by expiring the session token or by swapping a route's handler, and each test puts the old state
 * back before it ends.
 */
package elvatec.myprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.etsy.android.grid.StaggeredGridView;

import elvatec.backend.BackendServer;
import elvatec.backend.Store;
import elvatec.jsonparsing.R;
import elvatec.page_title_Strip_Style.MainScreenTest;
import elvatec.testing.AppTest;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The profile, its lists and settings, and feedback, as the app opens them. */
public class MyProfileTest extends AppTest {

    /** One's own profile as the main screen's drawer opens it (no extras), its counts loaded. */
    public static MyProfileActivity ownProfile() throws Exception {
        // Started without extras, the activity shows the signed-in user's own profile.
        MyProfileActivity profile = start(new Intent(RuntimeEnvironment.getApplication(), MyProfileActivity.class));
        // The saves count is filled in only once the profile answer is in, so a non-empty count
        // means every count view can be read.
        waitFor(() -> text(profile, R.id.myprofile_saves_count).length() > 0);
        return profile;
    }

    static String text(android.app.Activity a, int id) {
        // Casting to TextView also covers EditText fields, which the settings tests read through
        // this helper.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent click(android.app.Activity a, int id) {
        // The click runs synchronously, then the intent it started is returned so the caller can
        // pass it to start and follow the navigation.
        a.findViewById(id).performClick();
        return nextStarted();
    }

    @Test
    public void ownProfileShowsItsCountsAndOpensItsLists() throws Exception {
        signIn("alice");
        MyProfileActivity profile = ownProfile();
        assertEquals("Alice Rao", text(profile, R.id.myprofile_name));
        // The four counts are read in layout order (saves, submits, followers, following) and
        // joined by spaces so one assertion covers them all.
        assertEquals("1 4 2 1", text(profile, R.id.myprofile_saves_count) + " " + text(profile, R.id.myprofile_submits_count)
                + " " + text(profile, R.id.myprofile_followers_count) + " " + text(profile, R.id.myprofile_following_count));
        // One's own profile has no follow button.
        assertEquals(View.GONE, profile.findViewById(R.id.myprofile_follow).getVisibility());

        Intent saves = click(profile, R.id.myprofile_saves);
        // The saves screen is told whose saves to load and the first page path, 20 items from
        // offset 0.
        assertEquals("1", saves.getStringExtra("sub_id"));
        assertEquals("saves/?limit=20&offset=0", saves.getStringExtra("next"));
        SavesSubmitsActivity list = start(saves);
        StaggeredGridView grid = (StaggeredGridView) list.findViewById(R.id.myprofile_grid_saves);
        // The grid fills asynchronously; this user has one saved product.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        // Building the cell straight from the adapter checks its binding without the grid having
        // to lay it out.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("₹ 1799", ((TextView) cell.findViewById(R.id.saves_priceL)).getText().toString());

        FollowFollowerActivity followers = start(click(profile, R.id.myprofile_followers));
        ListView people = (ListView) followers.findViewById(R.id.listview);
        // Three rows: the header plus the two followers counted on the profile.
        waitFor(() -> people.getAdapter().getCount() == 3);
    }

    @Test
    public void anotherUsersProfileFollowsAndUnfollows() throws Exception {
        signIn("alice");
        Store s = BackendServer.store();
        // The sub_id extra opens user 2's profile instead of one's own.
        MyProfileActivity bob = start(new Intent(RuntimeEnvironment.getApplication(), MyProfileActivity.class).putExtra("sub_id", "2"));
        TextView follow = (TextView) bob.findViewById(R.id.myprofile_follow);
        // The follow button only becomes visible once the profile has loaded and is known to be
        // someone else's.
        waitFor(() -> follow.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, bob.findViewById(R.id.myprofile_own_actions).getVisibility());
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        // The follow is confirmed in the store, not only by the button text.
        waitFor(() -> s.follows(s.userByName("alice"), 2));
        assertEquals("Unfollow", follow.getText().toString());
        follow.performClick();
        // A second click on the same button unfollows.
        waitFor(() -> !s.follows(s.userByName("alice"), 2));
    }

    @Test
    public void listsPageByTheirNextAndShowTheEmptyTextWhenEmpty() throws Exception {
        signIn("alice");
        // Both arrays are the store's own lists, so rows added to them here are served to the app.
        JSONArray users = BackendServer.store().list("users"), follows = BackendServer.store().list("follows");
        // Adds 21 users with ids 100 to 120, each following user 1, which raises user 1's
        // followers from 2 to 23.
        for (int i = 100; i < 121; i++) {
            users.put(new JSONObject().put("id", i).put("username", "fan" + i).put("first_name", "Fan").put("last_name", "" + i));
            follows.put(new JSONObject().put("follower", i).put("followed", 1));
        }
        MyProfileActivity profile = ownProfile();
        FollowFollowerActivity fans = start(click(profile, R.id.myprofile_followers));
        ListView list = (ListView) fans.findViewById(R.id.listview);
        // The first page of 20 plus the header gives 21 rows.
        waitFor(() -> list.getAdapter().getCount() == 21);
        // The arguments are first visible row, visible count and total count; 0, 21, 21 puts the
        // last row on screen, which asks for the next page.
        fans.onScroll(list, 0, 21, 21);
        // The remaining 3 followers arrive: the header plus 23 followers gives 24.
        waitFor(() -> list.getAdapter().getCount() == 24);
        fans.onScroll(list, 0, 24, 24);
        // With every follower loaded, a scroll to the end must not lead to a failing request, so
        // no toast has been shown at all.
        assertNull(ShadowToast.getLatestToast());

        // Built by hand for user 4, who has no followers; the Stat extra is the text to show when
        // the list comes back empty.
        Intent empty = new Intent(profile, FollowFollowerActivity.class).putExtra("sub_id", "4")
                .putExtra("next", "followers/?limit=20&offset=0").putExtra("Stat", "No followers yet");
        FollowFollowerActivity none = start(empty);
        waitFor(() -> none.findViewById(R.id.no_products).getVisibility() == View.VISIBLE);
        // The empty view shows exactly the Stat text passed in.
        assertEquals("No followers yet", text(none, R.id.no_products));
    }

    /**
     * Starts the activity with its grid's scroll listener taken off before the grid is laid out,
     * so that only the test's scrolls page it (here all its rows count as visible).
     */
    private static <T extends Activity> T withoutGridScrolls(Class<T> type, Intent intent, int grid) {
        // create() alone inflates the layout, so the grid exists before start, resume and visible
        // run its first layout and any scroll callbacks that layout would fire.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).create();
        ((AbsListView) screen.get().findViewById(grid)).setOnScrollListener(null);
        // These are the same lifecycle steps setup() runs, continued once the listener is gone.
        return screen.start().postCreate(null).resume().visible().get();
    }

    /** A one-pin page of the stats path pages/, whose meta names the next page. */
    private static JSONObject page(int product, Object next) throws Exception {
        // Builds the pin for the given product number in the form the store serves it.
        JSONObject pin = BackendServer.store().pinJson(BackendServer.store().product(product), null);
        // total_count is 2 because each chain of pages below holds two pins; next may be
        // JSONObject.NULL to end the chain.
        return new JSONObject().put("objects", new JSONArray().put(pin)).put("meta", new JSONObject().put("total_count", 2).put("next", next));
    }

    @Test
    public void aListStopsAtANullNextAndABrokenPageAddsNothing() throws Exception {
        signIn("alice");
        // route takes a path, so getPath drops the stats URL's scheme and host, and the handler
        // picks its answer by the page query value.
        BackendServer.route(URI.create(ElvatecSettings.APICall.ELVATEC_STATS_URL + "pages/").getPath(), r -> {
            switch (r.get("page")) {
                case "1": return page(1, "pages/?page=2");
                case "2": return page(2, JSONObject.NULL);
                case "3": return page(3, "pages/?page=4");
                // Any other page, here page 4, answers with JSON cut off after its opening
                // bracket, which cannot be parsed.
                default: return "{\"objects\": [";
            }
        });
        // This is a shared base intent; each screen below copies it and adds its own first next.
        Intent pages = new Intent(RuntimeEnvironment.getApplication(), SavesSubmitsActivity.class).putExtra("sub_id", "1");
        SavesSubmitsActivity list = withoutGridScrolls(SavesSubmitsActivity.class, new Intent(pages).putExtra("next", "pages/?page=1"), R.id.myprofile_grid_saves);
        StaggeredGridView grid = (StaggeredGridView) list.findViewById(R.id.myprofile_grid_saves);
        // Page 1 adds one pin.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        // 0, 1, 1 reports the only row as visible, so the list fetches page 2.
        list.onScroll(grid, 0, 1, 1);
        settle();
        // Page 2 named a null next, so this scroll to the end must fetch nothing and raise no
        // error.
        list.onScroll(grid, 0, 2, 2);
        settle();
        assertNull(ShadowToast.getLatestToast());
        // The grid holds exactly the pins of pages 1 and 2.
        assertEquals(2, grid.getAdapter().getCount());

        // This list starts at page 3, whose next leads to the unparsable page 4.
        SavesSubmitsActivity broken = withoutGridScrolls(SavesSubmitsActivity.class, new Intent(pages).putExtra("next", "pages/?page=3"), R.id.myprofile_grid_saves);
        StaggeredGridView brokenGrid = (StaggeredGridView) broken.findViewById(R.id.myprofile_grid_saves);
        waitFor(() -> brokenGrid.getAdapter().getCount() == 1);
        broken.onScroll(brokenGrid, 0, 1, 1);
        settle();
        // The unparsable page is reported with a toast.
        assertEquals("Couldn't get any data, try again!", ShadowToast.getTextOfLatestToast());
        // The failed page adds no row, so page 3's pin stays the only one.
        assertEquals(1, brokenGrid.getAdapter().getCount());
    }

    MyProfileSettingsActivity openSettings() throws Exception {
        // Opens one's own profile first, so a sign-in must come before this call.
        MyProfileSettingsActivity settings = start(click(ownProfile(), R.id.myprofile_settings));
        // The first name field fills once the settings answer is in.
        waitFor(() -> text(settings, R.id.firstname).length() > 0);
        return settings;
    }

    @Test
    public void settingsAreSavedAndComeBackOnTheNextOpen() throws Exception {
        signIn("alice");
        MyProfileSettingsActivity settings = openSettings();
        assertEquals("Bengaluru", text(settings, R.id.city));
        ((EditText) settings.findViewById(R.id.city)).setText("Mysuru");
        ((CheckBox) settings.findViewById(R.id.weekly)).setChecked(true);
        // a save the server refuses is told, and the screen stays to try again
        MainScreenTest.expireSession("alice", true);
        // With the token expired, the server refuses this save.
        settings.findViewById(R.id.saveprofile).performClick();
        waitFor(() -> "Error, please try again!".equals(ShadowToast.getTextOfLatestToast()));
        // A refused save keeps the screen open, so the same edits can be sent again.
        assertFalse(settings.isFinishing());
        MainScreenTest.expireSession("alice", false);
        settings.findViewById(R.id.saveprofile).performClick();
        // A save that goes through closes the screen.
        waitFor(settings::isFinishing);
        assertEquals("Profile changes saved", ShadowToast.getTextOfLatestToast());

        // A fresh open reads the values back, so the edits must have been stored.
        settings = openSettings();
        assertEquals("Mysuru", text(settings, R.id.city));
        assertTrue(((CheckBox) settings.findViewById(R.id.weekly)).isChecked());
        // The other box keeps its earlier value, so only the changed setting was switched.
        assertFalse(((CheckBox) settings.findViewById(R.id.save)).isChecked());
    }

    @Test
    public void settingsRefuseBadFieldsAndSaveNothing() throws Exception {
        signIn("alice");
        MyProfileSettingsActivity settings = openSettings();
        EditText first = (EditText) settings.findViewById(R.id.firstname), email = (EditText) settings.findViewById(R.id.email);
        // A digit in the first name is refused before anything is sent.
        first.setText("Al1ce");
        settings.findViewById(R.id.saveprofile).performClick();
        assertEquals("Valid Firstname required", ShadowToast.getTextOfLatestToast());
        first.setText("Alicia");
        // An address with nothing after the @ is marked on the field itself rather than by a
        // toast.
        email.setText("alice@");
        settings.findViewById(R.id.saveprofile).performClick();
        assertNotNull(email.getError());
        email.setText("alice@example.com");
        ((EditText) settings.findViewById(R.id.phonenumber)).setText("12345");
        // A five-digit phone number is refused with a toast.
        settings.findViewById(R.id.saveprofile).performClick();
        assertEquals("Valid mobile no. required", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        // None of the refused saves reached the server: the first name is still the stored one.
        assertEquals("Alice", BackendServer.store().userByName("alice").getString("first_name"));
    }

    @Test
    public void feedbackIsCheckedThenSent() throws Exception {
        signIn("alice");
        SendFeedBackActivity feedback = start(click(ownProfile(), R.id.myprofile_feedback));
        EditText title = (EditText) feedback.findViewById(R.id.editTextTitle), message = (EditText) feedback.findViewById(R.id.editTextMessage);
        title.setText("Slow app");
        ((EditText) feedback.findViewById(R.id.editTextSender)).setText("alice");
        message.setText("Checkout hangs at payment, every time.");
        // A space in the title puts an error on the title field, and the form stays open.
        feedback.findViewById(R.id.sendfeedbackmessage).performClick();
        assertNotNull(title.getError());
        assertFalse(feedback.isFinishing());

        // An underscore in place of the space passes the check.
        title.setText("Slow_app");
        // feedback the server does not take is told, and the form stays to send again
        BackendServer.Handler taken = answer(ElvatecSettings.APICall.ELVATEC_SEND_FEEDBACK, r -> {
            // Every send now fails because the handler throws.
            throw new IllegalStateException("feedback down");
        });
        try {
            feedback.findViewById(R.id.sendfeedbackmessage).performClick();
            waitFor(() -> "Error, please try again!".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(feedback.isFinishing());
        } finally {
            // answer returns the handler it replaces; restoring it in finally keeps the route
            // working for the send below even if an assertion above fails.
            answer(ElvatecSettings.APICall.ELVATEC_SEND_FEEDBACK, taken);
        }
        feedback.findViewById(R.id.sendfeedbackmessage).performClick();
        // A send that goes through closes the form.
        waitFor(feedback::isFinishing);
        assertEquals("Thanks! Your feedback has been sent.", ShadowToast.getTextOfLatestToast());
        // A one-element array lets the lambda below store what it found, since lambdas capture
        // only effectively final locals.
        JSONObject[] sent = new JSONObject[1];
        waitFor(() -> (sent[0] = BackendServer.store().find("events", "kind", "feedback")) != null);
        // The stored event carries each field as typed, plus the signed-in user's id, 1.
        assertEquals("Slow_app alice Checkout hangs at payment, every time. 1", sent[0].getString("title") + " " + sent[0].getString("sender") + " "
                + sent[0].getString("message") + " " + sent[0].get("user"));
    }
}
