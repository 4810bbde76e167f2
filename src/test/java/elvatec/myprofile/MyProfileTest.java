package elvatec.myprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;

import elvatec.backend.BackendServer;
import elvatec.backend.Store;
import elvatec.jsonparsing.R;
import elvatec.testing.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J20 the profile, its lists and settings, and J22 feedback, as the app opens them. */
public class MyProfileTest extends AppTest {

    /** One's own profile as the main screen's drawer opens it (no extras), its counts loaded. */
    public static MyProfileActivity ownProfile() throws Exception {
        MyProfileActivity profile = start(new Intent(RuntimeEnvironment.getApplication(), MyProfileActivity.class));
        waitFor(() -> text(profile, R.id.myprofile_saves_count).length() > 0);
        return profile;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        return nextStarted();
    }

    @Test
    public void ownProfileShowsItsCountsAndOpensItsLists() throws Exception {
        signIn("alice");
        MyProfileActivity profile = ownProfile();
        assertEquals("Alice Rao", text(profile, R.id.myprofile_name));
        assertEquals("1 4 2 1", text(profile, R.id.myprofile_saves_count) + " " + text(profile, R.id.myprofile_submits_count)
                + " " + text(profile, R.id.myprofile_followers_count) + " " + text(profile, R.id.myprofile_following_count));
        assertEquals(View.GONE, profile.findViewById(R.id.myprofile_follow).getVisibility());

        Intent saves = click(profile, R.id.myprofile_saves);
        assertEquals("1", saves.getStringExtra("sub_id"));
        assertEquals("saves/?limit=20&offset=0", saves.getStringExtra("next"));
        SavesSubmitsActivity list = start(saves);
        StaggeredGridView grid = (StaggeredGridView) list.findViewById(R.id.myprofile_grid_saves);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("₹ 1799", ((TextView) cell.findViewById(R.id.saves_priceL)).getText().toString());

        FollowFollowerActivity followers = start(click(profile, R.id.myprofile_followers));
        ListView people = (ListView) followers.findViewById(R.id.listview);
        waitFor(() -> people.getAdapter().getCount() == 3);
    }

    @Test
    public void anotherUsersProfileFollowsAndUnfollows() throws Exception {
        signIn("alice");
        Store s = BackendServer.store();
        MyProfileActivity bob = start(new Intent(RuntimeEnvironment.getApplication(), MyProfileActivity.class).putExtra("sub_id", "2"));
        TextView follow = (TextView) bob.findViewById(R.id.myprofile_follow);
        waitFor(() -> follow.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, bob.findViewById(R.id.myprofile_own_actions).getVisibility());
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        waitFor(() -> s.follows(s.userByName("alice"), 2));
        assertEquals("Unfollow", follow.getText().toString());
        follow.performClick();
        waitFor(() -> !s.follows(s.userByName("alice"), 2));
    }

    @Test
    public void listsPageByTheirNextAndShowTheEmptyTextWhenEmpty() throws Exception {
        signIn("alice");
        JSONArray users = BackendServer.store().list("users"), follows = BackendServer.store().list("follows");
        for (int i = 100; i < 121; i++) {
            users.put(new JSONObject().put("id", i).put("username", "fan" + i).put("first_name", "Fan").put("last_name", "" + i));
            follows.put(new JSONObject().put("follower", i).put("followed", 1));
        }
        MyProfileActivity profile = ownProfile();
        FollowFollowerActivity fans = start(click(profile, R.id.myprofile_followers));
        ListView list = (ListView) fans.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 21);
        fans.onScroll(list, 0, 21, 21);
        waitFor(() -> list.getAdapter().getCount() == 24);
        fans.onScroll(list, 0, 24, 24);
        assertNull(ShadowToast.getLatestToast());

        Intent empty = new Intent(profile, FollowFollowerActivity.class).putExtra("sub_id", "4")
                .putExtra("next", "followers/?limit=20&offset=0").putExtra("Stat", "No followers yet");
        FollowFollowerActivity none = start(empty);
        waitFor(() -> none.findViewById(R.id.no_products).getVisibility() == View.VISIBLE);
        assertEquals("No followers yet", text(none, R.id.no_products));
    }

    MyProfileSettingsActivity openSettings() throws Exception {
        MyProfileSettingsActivity settings = start(click(ownProfile(), R.id.myprofile_settings));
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
        settings.findViewById(R.id.saveprofile).performClick();
        waitFor(settings::isFinishing);
        assertEquals("Profile changes saved", ShadowToast.getTextOfLatestToast());

        settings = openSettings();
        assertEquals("Mysuru", text(settings, R.id.city));
        assertTrue(((CheckBox) settings.findViewById(R.id.weekly)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.save)).isChecked());
    }

    @Test
    public void settingsRefuseBadFieldsAndSaveNothing() throws Exception {
        signIn("alice");
        MyProfileSettingsActivity settings = openSettings();
        EditText first = (EditText) settings.findViewById(R.id.firstname), email = (EditText) settings.findViewById(R.id.email);
        first.setText("Al1ce");
        settings.findViewById(R.id.saveprofile).performClick();
        assertEquals("Valid Firstname required", ShadowToast.getTextOfLatestToast());
        first.setText("Alicia");
        email.setText("alice@");
        settings.findViewById(R.id.saveprofile).performClick();
        assertNotNull(email.getError());
        email.setText("alice@example.com");
        ((EditText) settings.findViewById(R.id.phonenumber)).setText("12345");
        settings.findViewById(R.id.saveprofile).performClick();
        assertEquals("Valid mobile no. required", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertEquals("Alice", BackendServer.store().userByName("alice").getString("first_name"));
    }

    @Test
    public void feedbackIsCheckedThenSent() throws Exception {
        signIn("alice");
        SendFeedBackActivity feedback = start(click(ownProfile(), R.id.myprofile_feedback));
        EditText title = (EditText) feedback.findViewById(R.id.editTextTitle), message = (EditText) feedback.findViewById(R.id.editTextMessage);
        title.setText("Slow app");
        ((EditText) feedback.findViewById(R.id.editTextSender)).setText("alice");
        message.setText("Checkout_hangs");
        feedback.findViewById(R.id.sendfeedbackmessage).performClick();
        assertNotNull(title.getError());
        assertFalse(feedback.isFinishing());

        title.setText("Slow_app");
        feedback.findViewById(R.id.sendfeedbackmessage).performClick();
        assertTrue(feedback.isFinishing());
        assertEquals("Thanks! Your feedback has been sent.", ShadowToast.getTextOfLatestToast());
        JSONObject[] sent = new JSONObject[1];
        waitFor(() -> (sent[0] = BackendServer.store().find("events", "kind", "feedback")) != null);
        assertEquals("Slow_app alice Checkout_hangs 1", sent[0].getString("title") + " " + sent[0].getString("sender") + " "
                + sent[0].getString("message") + " " + sent[0].get("user"));
    }
}
