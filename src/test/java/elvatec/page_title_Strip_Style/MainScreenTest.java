/*
 * Tests the main screen's drawer entries, notification badge, options menu, e-mail prompt and
 * rating prompt. It also provides the static helpers other tab tests import: open and screen build
 * the screen, tab and rows reach a fragment's grid, and idle, goOffline and expireSession shape
 * what the next load sees. Screens are checked through the intents they start, and dialogs through
 * Robolectric's latest-dialog shadow, with the main looper idled after each button. The prompts
 * depend on state kept between starts (the rater's preferences, saved offline answers), so each
 * further call to screen() sees what the previous start left behind.
 */
package elvatec.page_title_Strip_Style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvatec.android.buy.MyOdersActivity;
import com.elvatec.android.chat.ConversationsListActivity;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.hopscotch.Hopscotchpager;
import com.elvatec.android.notification.NotificationActivity;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.parsingobjects.PinFeed;
import com.elvatec.android.search.SearchMainFragmentActivity;
import com.elvatec.android.webview.WebViewActivity;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.HomeFlipper;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.myprofile.MyProfileActivity;
import elvatec.people.PeopleActivity;
import elvatec.testing.AppTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer, menu, e-mail prompt and rating prompt of the main screen; helpers for its tabs. */
public class MainScreenTest extends AppTest {

    /**
     * Signs the user in and, once the app's settings are in (as they are after the splash), opens
     * the main screen with the intent HomeFlipper sends.
     */
    public static ActivityController<PageTitleStripFragmentActivity> open(String username) throws Exception {
        signIn(username);
        return screen();
    }

    /** Opens the main screen again for the user signed in. */
    public static ActivityController<PageTitleStripFragmentActivity> screen() {
        Application app = RuntimeEnvironment.getApplication();
        // Waits until the settings answer has been saved offline, since the screen reads it as it
        // starts.
        waitFor(() -> GetOfflineData.retriveOfflineResponse("elvatec_settings", app) != null);
        // setup() runs create, start, postCreate, resume and visible, so the returned controller
        // holds a fully shown screen.
        return Robolectric.buildActivity(PageTitleStripFragmentActivity.class, new Intent(app, PageTitleStripFragmentActivity.class)).setup();
    }

    public static <T extends Fragment> T tab(FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of the requested type among those the activity holds.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        // A missing tab fails the test here rather than with a null pointer later.
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** A tab's grid rows past its header: product names, or feed actions with their target id. */
    public static List<String> rows(Fragment tab, int gridId) {
        ListAdapter adapter = ((AbsListView) tab.getView().findViewById(gridId)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            // Items of any other type, such as the header, add nothing to the list.
            if (o instanceof Pin) rows.add(((Pin) o).getProductName());
            if (o instanceof PinFeed) rows.add(((PinFeed) o).getAction() + " " + ((PinFeed) o).getTargetId());
        }
        return rows;
    }

    public static String text(Fragment tab, int id) {
        return ((TextView) tab.getView().findViewById(id)).getText().toString();
    }

    /** Drags the grid up, as a finger would, until its last row has been on screen. */
    public static void scrollToEnd(AbsListView grid) {
        // The touches run down the grid's horizontal middle.
        int x = grid.getWidth() / 2;
        // There are always ten drags, each over the full height, with no check of where the grid
        // stopped.
        for (int drag = 0; drag < 10; drag++) {
            long t = SystemClock.uptimeMillis();
            // Each drag starts at the bottom row and moves up 10 pixels per event, pulling the
            // content upward.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, grid.getHeight() - 1, 0));
            for (int y = grid.getHeight() - 1; y > 0; y -= 10) grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
            // Ending with a cancel rather than an up ends the gesture without a tap landing on a
            // row.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, x, 0, 0));
        }
    }

    /** Runs the main looper past a delay the screen posts (the refresh's wait). */
    public static void idle(int seconds) {
        // idleFor advances the looper's clock by the given time and runs every task that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static void goOffline() {
        // With no active network info, the app sees itself as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The stand-in forgets the user's session, so its lists answer with an error. */
    public static void expireSession(String username, boolean expired) throws Exception {
        // Only the store's user record changes: it gets the value expired, or test- followed by
        // the username when the session is restored.
        BackendServer.store().userByName(username).put("access_token", expired ? "expired" : "test-" + username);
    }

    /** The screen started last, or the action of an intent that names none. */
    private static String started(Intent next) {
        // Explicit intents name a class; chooser and dial intents carry only an action, which is
        // returned instead.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    private static String started() {
        return started(nextStarted());
    }

    private static void click(AlertDialog dialog, int button) {
        // Idling the main looper runs whatever the button click posted, so the dialog's effect is
        // visible on return.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerOpensEachScreenAndLogsOut() throws Exception {
        PageTitleStripFragmentActivity main = open("alice").get();
        // The SIM is reported ready before the call entry is tried.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // These are the expected targets of drawer entries 0 to 6 in order; the chooser and the
        // dialer have no component and are matched by action.
        String[] screens = {MyProfileActivity.class.getName(), MyOdersActivity.class.getName(), PeopleActivity.class.getName(),
                NotificationActivity.class.getName(), Intent.ACTION_CHOOSER, WebViewActivity.class.getName(), Intent.ACTION_DIAL};
        for (int i = 0; i < screens.length; i++) {
            shadowOf(drawer).performItemClick(i);
            Intent next = nextStarted();
            assertEquals(screens[i], started(next));
            // Entry 4 shares the app: the text of the wrapped send intent carries the store
            // listing link.
            if (i == 4) assertTrue(((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
            if (i == 5) assertEquals("ABOUT US", next.getStringExtra("Name"));
            // Entry 6 dials the support number.
            if (i == 6) assertEquals("tel:+911234567890", next.getDataString());
        }

        // Entry 7 logs out, after a confirmation dialog.
        shadowOf(drawer).performItemClick(7);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to Logout?", shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("alice logged out", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeFlipper.class.getName(), started());
        // The local user database no longer holds a user name.
        assertNull(new UserDatabaseHandler(main).Get_User().getUName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationBadgeFollowsTheUnseenCount() throws Exception {
        // This is an unseen follow notification for user 1.
        JSONObject n = new JSONObject().put("user", 1).put("seen", false).put("notification_type", "follow")
                .put("time_stamp", "today").put("notification_string", "@bob has started following you.");
        // put stores the object n itself and then a parsed copy, so the list holds two unseen
        // items that change independently.
        BackendServer.store().list("notifications").put(n).put(new JSONObject(n.toString()));
        ActivityController<PageTitleStripFragmentActivity> screen = open("alice");
        ListView drawer = screen.get().findViewById(R.id.left_drawer);
        // Drawer child 3 is the notifications entry; its badge reads a plus sign followed by the
        // unseen count.
        waitFor(() -> "+2".equals(((TextView) drawer.getChildAt(3).findViewById(R.id.notifnumber)).getText().toString()));
        assertEquals(View.VISIBLE, drawer.getChildAt(3).findViewById(R.id.notifnumber).getVisibility());

        // read elsewhere: the count drops to none when the screen comes back
        n.put("seen", true);
        // n is element 0 and was marked seen above; the copy at index 1 has to be marked
        // separately.
        BackendServer.store().list("notifications").getJSONObject(1).put("seen", true);
        // Pausing and resuming makes the screen fetch the count again.
        screen.pause().resume();
        waitFor(() -> drawer.getChildAt(3).findViewById(R.id.notifnumber).getVisibility() == View.GONE);
        // With none unseen, the saved count is removed rather than kept at zero.
        assertNull(GetOfflineData.retriveOfflineResponse("Notification_NO", screen.get()));
    }

    @Test
    public void menuOpensWhatsAppAfterAddingTheContactAndSearchAndChat() throws Exception {
        PageTitleStripFragmentActivity main = open("alice").get();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.whatsappchat).isVisible());

        // the support number is not a contact yet: the app offers to add it first
        shadowOf(main.getContentResolver()).setCursor(new RoboCursor());
        // The empty cursor answers the contact lookup, so a dialog offers to add the number first.
        shadowOf(main).clickMenuItem(R.id.whatsappchat);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The add goes through startActivityForResult, so its result comes back to the screen.
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals("+911234567891", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        RoboCursor added = new RoboCursor();
        // The contact lookup now finds the number.
        added.setResults(new Object[][]{{1L, "+911234567891", "Elvatec Support"}});
        shadowOf(main.getContentResolver()).setCursor(added);
        // Returning RESULT_OK for the insert request starts the chat with that number.
        shadowOf(main).receiveResult(add, android.app.Activity.RESULT_OK, null);
        Intent whatsapp = nextStarted();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("smsto:+911234567891", whatsapp.getDataString());
        // the result of another screen opens no chat
        main.startActivityForResult(new Intent(main, WebViewActivity.class), 7);
        // Request code 7 is not the contact request; the next started intent is that web view
        // request itself, so no chat followed its result.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
        assertEquals(WebViewActivity.class.getName(), started());

        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(SearchMainFragmentActivity.class.getName(), started());
        shadowOf(main).clickMenuItem(R.id.action_chat);
        assertEquals(ConversationsListActivity.class.getName(), started());
    }

    @Test
    public void emailPromptSendsTheAddressOrWaitsAWeekAfterSkip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the sign-in answer had no usable address
        GetOfflineData.saveOfflineResponse("email_address", "", app);
        // With an empty saved address, starting the screen asks for one.
        open("alice");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = prompt.findViewById(R.id.editTextDialogUserInput);
        email.setText("not-an-address");
        // An invalid address is refused by a toast, and the dialog stays open.
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a valid email.", ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        email.setText("alice.new@example.com");
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Thank you.", ShadowToast.getTextOfLatestToast());
        // A valid address thanks the user and starts the tour pager.
        assertEquals(Hopscotchpager.class.getName(), started());
        // The new address reaches the user record on the server.
        waitFor(() -> "alice.new@example.com".equals(BackendServer.store().userByName("alice").optString("email")));

        // Clearing the address again makes the next start prompt again.
        GetOfflineData.saveOfflineResponse("email_address", "", app);
        screen();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog is shown, not the one from before.
        assertNotSame(prompt, again);
        // The negative button skips the prompt.
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(again.isShowing());
        // inside the skip window the next start asks nothing
        screen();
        // No new dialog was created, so the latest one is still the skipped one.
        assertEquals(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratingIsAskedOnTheSeventhStartThreeDaysOn() throws Exception {
        // Records five earlier launches and a first launch 4 days back, that is 345,600,000 ms.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit().putLong("launch_count", 5)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        open("alice");
        // The launch in open() is the sixth, so nothing is asked yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        screen();
        // The seventh start, more than three days on, shows the rating dialog.
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        click(rate, DialogInterface.BUTTON_POSITIVE);
        Intent store = nextStarted();
        // The positive button opens the app's store page by its package name.
        assertEquals("market://details?id=elvatec.jsonparsing", store.getDataString());
        screen();
        // After the rating, a later start asks nothing.
        assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
    }
}
