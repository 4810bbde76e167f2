/*
 * Tests the notification list screen against notification records held in the backend store. A
 * follow and a save by one user raise another user's unseen count, the count shown from the main
 * screen and the list rows with their taps. Stored records of each type render and route their
 * taps, and the list falls back to the copy fetched last when the backend has no list. Logged-out
 * and push launches route home or to the main screen. Small helpers count unseen records, open the
 * screen and wait for its rows, and read one row's views.
 */
package com.elvatec.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvatec.android.buy.MyOdersActivity;
import com.elvatec.android.functionality.FollowFunctionality;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.functionality.LoginFunctionality;
import com.elvatec.android.functionality.SaveFunctionality;
import com.elvatec.android.parsingobjects.User;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.HomeFlipper;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.SigninActivity;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.testing.AppTest;
import elvatec.trending.ImageDetailedViewPagerActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Notifications written by the stand-in as things happen, counted, listed by type, tapped. */
public class NotificationsTest extends AppTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Scans the store's "notifications" array and counts records for the given user that are not
     * marked seen; opening the list should mark them, dropping this to 0.
     */
    private static int unseen(int user) {
        JSONArray all = BackendServer.store().list("notifications");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o.optInt("user") == user && !o.optBoolean("seen")) n++;
        }
        return n;
    }

    private static NotificationActivity open(Intent intent, int rows) throws Exception {
        NotificationActivity a = start(intent);
        ListView list = a.findViewById(R.id.listview);
        // The adapter's count includes the empty header row, so n notifications give n + 1
        // entries.
        waitFor(() -> list.getAdapter().getCount() == rows + 1);
        return a;
    }

    /** Row i of the list, as its adapter lays it out (the list's first row is an empty header). */
    private static View row(NotificationActivity a, int i) {
        ListView list = a.findViewById(R.id.listview);
        // Passing null as the recycled view makes the adapter build a fresh view for the row; the
        // offset of one skips the header, and clicks on the view still reach the adapter's
        // handlers.
        return list.getAdapter().getView(i + 1, null, list);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.actor)).getText().toString();
    }

    @Test
    public void followAndSaveShowInTheCountThenInTheListWithTheirTaps() throws Exception {
        User alice = signIn("alice");
        // alice follows user 2 and saves item 4; each action makes the store add one unseen
        // notification for user 2, who turns out to be bob below.
        new FollowFunctionality(app(), "follow", "2");
        waitFor(() -> unseen(2) == 1);
        HashMap<String, String> save = new HashMap<>();
        save.put("item_id", "4");
        new SaveFunctionality(app(), save, "save");
        waitFor(() -> unseen(2) == 2);

        new UserDatabaseHandler(app()).Delete_User(alice.getID());
        signIn("bob");
        PageTitleStripFragmentActivity main = Robolectric.buildActivity(PageTitleStripFragmentActivity.class).setup().get();
        // The main screen stores the fetched count as the offline response "Notification_NO"; "2"
        // matches the follow and the save.
        waitFor(() -> "2".equals(GetOfflineData.retriveOfflineResponse("Notification_NO", main)));
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer position 3 launches the notification list.
        drawer.performItemClick(null, 3, 3);
        Intent toList = nextStarted();
        assertEquals(NotificationActivity.class.getName(), toList.getComponent().getClassName());

        // Opening the list marks bob's notifications seen, so the unseen count drops to 0.
        NotificationActivity notifs = open(toList, 2);
        assertEquals(0, unseen(2));
        // Rows are newest first, so the save is row 0 and the follow row 1.
        View saved = row(notifs, 0);
        assertEquals("@alice has saved your product.", text(saved));
        assertFalse(((TextView) saved.findViewById(R.id.time)).getText().toString().isEmpty());
        // Tapping a save's product image opens that product with item 4's id as "product_id".
        saved.findViewById(R.id.target_img).performClick();
        Intent product = nextStarted();
        assertEquals(ImageDetailedViewPagerActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("4", product.getStringExtra("product_id"));

        View followed = row(notifs, 1);
        assertEquals("@alice has started following you.", text(followed));
        // A follow row keeps the target image in the layout but INVISIBLE, and tapping the actor
        // image shows a dialog.
        assertEquals(View.INVISIBLE, followed.findViewById(R.id.target_img).getVisibility());
        followed.findViewById(R.id.actor_notify_img).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aNewAccountsPointsArriveAsItsFirstNotification() throws Exception {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        HashMap<String, String> signup = new HashMap<>();
        signup.put("username", "dev");
        signup.put("password", "dev12345");
        signup.put("email", "dev@example.com");
        signup.put("new_user", "yes");
        signup.put("auth_type", "elvatec");
        // Signing up with new_user "yes" through LoginFunctionality makes the store add a welcome
        // points notification to the new account; the wait ends once the local user row has a
        // name.
        new LoginFunctionality(signin, signup);
        waitFor(() -> new UserDatabaseHandler(app()).Get_User().getUName() != null);

        NotificationActivity notifs = open(new Intent(app(), NotificationActivity.class), 1);
        View row = row(notifs, 0);
        assertEquals("Welcome to Elvatec! You have earned 50 points.", text(row));
        // The welcome row shows text only: both the actor and target images are GONE.
        assertEquals(View.GONE, row.findViewById(R.id.actor_notify_img).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.target_img).getVisibility());
    }

    /**
     * Appends an unseen notification for user 1 with a fixed timestamp, plus extra keys read from
     * the arguments as key, value pairs; fields must come in pairs or the loop reads past the end.
     */
    private static void stored(String type, String text, String... fields) throws Exception {
        JSONObject n = new JSONObject().put("user", 1).put("seen", false).put("notification_type", type)
                .put("time_stamp", "1 May 2025, 10:00").put("notification_string", text);
        for (int i = 0; i < fields.length; i += 2) n.put(fields[i], fields[i + 1]);
        BackendServer.store().list("notifications").put(n);
    }

    @Test
    public void eachTypeShowsItsRowAndOpensItsTarget() throws Exception {
        signIn("alice");
        // stored oldest first, listed newest first
        stored("badge_earned", "You earned a badge.", "self_id", "1", "self_username", "alice");
        stored("badge_earned", "You earned the saver badge.", "self_id", "1", "self_username", "alice", "badge_name", "saver");
        stored("product_rejected", "Your product was not released.", "prod_image", "products/4.png");
        // An empty notification_string is given here: row 1's text is built from points_earned
        // instead, giving the approval sentence with 10 points.
        stored("product_released", "", "prod_id", "6", "prod_image", "products/6.png", "points_earned", "10");
        stored("order_status_update", "Your order ELV7 is delivered.", "prod_id", "3", "prod_image", "products/3.png");
        NotificationActivity notifs = open(new Intent(app(), NotificationActivity.class), 5);

        // The order status update, stored last, is row 0, and tapping its actor image opens the
        // orders screen.
        row(notifs, 0).findViewById(R.id.actor_notify_img).performClick();
        assertEquals(MyOdersActivity.class.getName(), nextStarted().getComponent().getClassName());

        View released = row(notifs, 1);
        assertEquals("Your product has been approved and released on elvatec. You have earned 10 points.", text(released));
        released.findViewById(R.id.actor_notify_img).performClick();
        assertEquals("6", nextStarted().getStringExtra("product_id"));

        // Tapping a rejected product's image starts nothing.
        row(notifs, 2).findViewById(R.id.actor_notify_img).performClick();
        assertNull(nextStarted());

        ImageView badge = row(notifs, 3).findViewById(R.id.actor_notify_img);
        // badge_name "saver" selects the badge_saver drawable, and tapping the badge opens a
        // dialog.
        assertEquals(R.drawable.badge_saver, shadowOf(badge.getDrawable()).getCreatedFromResId());
        badge.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // a badge notification without its name shows no icon
        assertNull(((ImageView) row(notifs, 4).findViewById(R.id.actor_notify_img)).getDrawable());
    }

    @Test
    public void withNoAnswerTheListIsTheOneFetchedLast() throws Exception {
        signIn("alice");
        stored("badge_earned", "You earned a badge.", "self_id", "1", "self_username", "alice");
        open(new Intent(app(), NotificationActivity.class), 1);
        stored("badge_earned", "You earned the saver badge.", "self_id", "1", "self_username", "alice", "badge_name", "saver");
        // Each open fetches again, so the second sees both stored records.
        open(new Intent(app(), NotificationActivity.class), 2);
        // the backend gives no answer (its list is gone), as when offline
        BackendServer.store().db.remove("notifications");
        // With the backend list removed, the screen still shows two rows, the copy fetched last,
        // not the single row of the first fetch.
        open(new Intent(app(), NotificationActivity.class), 2);
    }

    @Test
    public void openedLoggedOutGoesHomeAndFromAPushBackGoesToTheMainScreen() throws Exception {
        // Created without a signed-in user, the screen finishes at once and launches HomeFlipper.
        NotificationActivity out = Robolectric.buildActivity(NotificationActivity.class).create().get();
        assertTrue(out.isFinishing());
        assertEquals(HomeFlipper.class.getName(), nextStarted().getComponent().getClassName());

        signIn("bob");
        // notified_user "yes" marks a launch from a push; bob's list is empty here, so the empty
        // message shows, and back launches the main screen.
        NotificationActivity pushed = start(new Intent(app(), NotificationActivity.class).putExtra("notified_user", "yes"));
        TextView none = pushed.findViewById(R.id.no_products);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("No new Notifications", none.getText().toString());
        pushed.onBackPressed();
        assertEquals(PageTitleStripFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Without that extra, back just finishes the screen.
        NotificationActivity plain = start(new Intent(app(), NotificationActivity.class));
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
    }
}
