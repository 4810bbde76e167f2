/*
 * Tests the People screen: its list of users, the follow popup a row opens, the invite form in the
 * list's footer, and the share menu item. openPeople signs the user in and records how they signed
 * in under UserType, which decides which invite buttons act. Rows are built straight from the
 * adapter with row and footer. Effects are checked in BackendServer's store, through toasts, or
 * through the screens the popup starts.
 */
package elvatec.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvatec.android.functionality.GetOfflineData;
import com.facebook.AccessToken;

import elvatec.backend.BackendServer;
import elvatec.backend.Store;
import elvatec.jsonparsing.R;
import elvatec.myprofile.FollowFollowerActivity;
import elvatec.myprofile.MyProfileActivity;
import elvatec.page_title_Strip_Style.MainScreenTest;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.testing.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** People: the list, the follow popup, invites and sharing the app. */
public class PeopleTest extends AppTest {

    static PeopleActivity openPeople(String userType) throws Exception {
        signIn("alice");
        // The saved UserType decides which invite channel the footer accepts.
        GetOfflineData.saveOfflineResponse("UserType", userType, RuntimeEnvironment.getApplication());
        // as the main screen's drawer opens it, with no extras
        PeopleActivity people = start(new Intent(RuntimeEnvironment.getApplication(), PeopleActivity.class));
        ListView list = (ListView) people.findViewById(R.id.listview);
        // More than two rows means at least one person besides the header and the footer.
        waitFor(() -> list.getAdapter().getCount() > 2);
        return people;
    }

    static View footer(PeopleActivity people) {
        ListView list = (ListView) people.findViewById(R.id.listview);
        // The footer holding the invite form sits at the adapter's last position.
        return row(list, list.getAdapter().getCount() - 1);
    }

    /** The row view at position of the list's adapter (header and footer included). */
    static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row on each call, so the returned
        // view is not the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void aPersonFollowedFromThePopupShowsInTheirFollowers() throws Exception {
        PeopleActivity people = openPeople("elvatec");
        ListView list = (ListView) people.findViewById(R.id.listview);
        // most followed first: Chitra, then Bob
        TextView name = (TextView) row(list, 2).findViewById(R.id.usernameL);
        // Chitra's row, followed and so without a button, reused for Bob offers to follow him
        View reused = list.getAdapter().getView(2, row(list, 1), list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.followL).getVisibility());
        assertEquals("Bob Mehta", name.getText().toString());
        // Tapping the name opens the follow popup for that user.
        name.performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        TextView follow = (TextView) popup.findViewById(R.id.follow);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        Store s = BackendServer.store();
        // The store records the follow of user 2.
        waitFor(() -> s.follows(s.userByName("alice"), 2));
        assertEquals("Unfollow", follow.getText().toString());

        // The popup's profile button opens that user's profile by sub_id.
        popup.findViewById(R.id.profile).performClick();
        Intent bobsProfile = nextStarted();
        assertEquals("2", bobsProfile.getStringExtra("sub_id"));
        MyProfileActivity bob = start(bobsProfile);
        // The followers count now includes the new follower.
        waitFor(() -> ((TextView) bob.findViewById(R.id.myprofile_followers_count)).getText().toString().equals("1"));
        bob.findViewById(R.id.myprofile_followers).performClick();
        FollowFollowerActivity followers = start(nextStarted());
        ListView fans = (ListView) followers.findViewById(R.id.listview);
        // Two rows: the header plus the single follower.
        waitFor(() -> fans.getAdapter().getCount() == 2);
        assertEquals("Alice Rao", ((TextView) row(fans, 1).findViewById(R.id.usernameL)).getText().toString());
    }

    @Test
    public void aSecondTapOnThePopupUnfollows() throws Exception {
        PeopleActivity people = openPeople("elvatec");
        ListView list = (ListView) people.findViewById(R.id.listview);
        // Tapping the image on row 1 also opens the popup, here for user 3, whom the signed-in
        // user already follows.
        row(list, 1).findViewById(R.id.userimagedpL).performClick();
        TextView follow = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.follow);
        // Because user 3 is already followed, the popup offers to unfollow.
        assertEquals("Unfollow", follow.getText().toString());
        follow.performClick();
        Store s = BackendServer.store();
        waitFor(() -> !s.follows(s.userByName("alice"), 3));
        follow.performClick();
        // The next tap on the same button follows again.
        waitFor(() -> s.follows(s.userByName("alice"), 3));
    }

    @Test
    public void invitesGoOutToGmailContactsAndByTheFormAndTheAppIsShared() throws Exception {
        PeopleActivity people = openPeople("google");
        ListView list = (ListView) people.findViewById(R.id.listview);
        View form = footer(people);
        // no contacts to read: told so, and the button can be tapped again
        Object contactsKept = BackendServer.store().db.remove("contacts");
        // The store's contacts entry was removed just above, so this tap finds no contacts.
        View gmail = form.findViewById(R.id.gmailinvite);
        gmail.performClick();
        waitFor(() -> "Seems like you have no gmail contacts to invite!".equals(ShadowToast.getTextOfLatestToast()));
        // After that failure the button stays enabled.
        assertTrue(gmail.isEnabled());
        // Putting the same contacts object back restores them for the retry.
        BackendServer.store().db.put("contacts", contactsKept);
        gmail.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The contacts come in a dialog whose view is a ListView.
        ListAdapter contacts = ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getAdapter();
        assertEquals(3, contacts.getCount());
        View divya = contacts.getView(0, null, list);
        assertEquals("Divya Nair ", ((TextView) divya.findViewById(R.id.usernameL)).getText().toString());
        // Each contact's button sends that contact an invite, which the store records by e-mail
        // address.
        divya.findViewById(R.id.followL).performClick();
        Store s = BackendServer.store();
        waitFor(() -> s.find("invites", "email", "divya.nair@example.com") != null);

        EditText name = (EditText) form.findViewById(R.id.name), email = (EditText) form.findViewById(R.id.email);
        name.setText("Karan");
        email.setText("karan@example.com");
        form.findViewById(R.id.sendemail).performClick();
        // Sending the form confirms by name and clears the name field.
        assertEquals("Karan invited!", ShadowToast.getTextOfLatestToast());
        assertEquals("", name.getText().toString());
        waitFor(() -> s.find("invites", "email", "karan@example.com") != null);

        shadowOf(people).clickMenuItem(R.id.sharecooliyo);
        // The share menu item wraps a send intent in a chooser.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void invitesAreRefusedForTheWrongSignInOrBadFields() throws Exception {
        // There is no Facebook token, so the Facebook invite stays unusable throughout this test.
        AccessToken.setCurrentAccessToken(null);
        PeopleActivity people = openPeople("elvatec");
        View form = footer(people);
        // Signed in with the app's own account, both social invite buttons refuse with a hint.
        form.findViewById(R.id.facebookinvite).performClick();
        assertEquals("Sign in with Facebook to invite your Facebook friends", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.gmailinvite).performClick();
        assertEquals("Sign in with google plus to invite your Google friends", ShadowToast.getTextOfLatestToast());
        // UserType now names Facebook, but with no token the button still asks for a Facebook
        // login.
        GetOfflineData.saveOfflineResponse("UserType", "facebook", people);
        form.findViewById(R.id.facebookinvite).performClick();
        assertEquals("Please login with Facebook..", ShadowToast.getTextOfLatestToast());

        EditText name = (EditText) form.findViewById(R.id.name), email = (EditText) form.findViewById(R.id.email);
        name.setText("Karan Shah");
        email.setText("karan@example.com");
        form.findViewById(R.id.sendemail).performClick();
        // A space in the name is refused.
        assertEquals("Invalid Name. Characters allowed: a-zA-Z, _-", ShadowToast.getTextOfLatestToast());
        name.setText("Karan");
        // An address with no dot after the @ is refused.
        email.setText("karan@example");
        form.findViewById(R.id.sendemail).performClick();
        assertEquals("Invalid email", ShadowToast.getTextOfLatestToast());
        // None of the refused invites were stored.
        assertEquals(0, BackendServer.store().list("invites").length());
    }

    @Test
    public void anErrorAnswerForThePeopleListIsShown() throws Exception {
        signIn("alice");
        // With the token expired, the people request answers with an error.
        MainScreenTest.expireSession("alice", true);
        PeopleActivity people = start(new Intent(RuntimeEnvironment.getApplication(), PeopleActivity.class));
        TextView message = (TextView) people.findViewById(R.id.no_products);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        // The empty view shows a sign-in message in place of the list.
        assertEquals("Please sign in", message.getText().toString());
    }

    @Test
    public void backAfterAPushReturnsToTheMainScreen() throws Exception {
        signIn("alice");
        // The notified_user extra marks the screen as opened from a notification.
        PeopleActivity people = start(new Intent(RuntimeEnvironment.getApplication(), PeopleActivity.class).putExtra("notified_user", "yes"));
        people.onBackPressed();
        // Back then starts the main screen as well as closing this one.
        assertEquals(PageTitleStripFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(people.isFinishing());
    }
}
