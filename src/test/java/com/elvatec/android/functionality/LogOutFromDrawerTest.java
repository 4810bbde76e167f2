/*
 * Drives logout from the main screen's drawer and checks all that it clears. The test signs in,
 * stores an "is_new_user" offline response and an access token, and waits for the layer client to
 * authenticate. It then taps the logout entry and confirms the dialog, and checks the toast, the
 * final screen, that the activity finishes, that the user, response and token are gone, that
 * "hopscotch_displayed" reads "true" and that the layer client ends unauthenticated.
 */
package com.elvatec.android.functionality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.elvatec.android.application.GlobalApplication;
import com.facebook.AccessToken;

import elvatec.jsonparsing.HomeFlipper;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Logout from the main screen's drawer. */
public class LogOutFromDrawerTest extends AppTest {

    @Test
    public void logoutForgetsTheUserAndReturnsToTheSplash() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        signIn("alice");
        GetOfflineData.saveOfflineResponse("is_new_user", "false", app);
        AccessToken.setCurrentAccessToken(new AccessToken("facebook-token"));
        PageTitleStripFragmentActivity main = Robolectric.buildActivity(PageTitleStripFragmentActivity.class).setup().get();
        // Waiting until authenticated first means the closing check for deauthentication proves
        // that logout changed it.
        waitFor(() -> GlobalApplication.getLayerClient().isAuthenticated());

        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Drawer position 7 is the logout entry, which asks for confirmation in an alert dialog
        // before doing anything.
        drawer.performItemClick(null, 7, 7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work the confirm handler posted run before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("alice logged out", ShadowToast.getTextOfLatestToast());
        Intent started, last = null;
        while ((started = nextStarted()) != null) last = started;
        assertEquals(HomeFlipper.class.getName(), last.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(new UserDatabaseHandler(app).Get_User().getUName());
        assertNull(GetOfflineData.retriveOfflineResponse("is_new_user", app));
        assertEquals("true", GetOfflineData.retriveOfflineResponse("hopscotch_displayed", app));
        assertNull(AccessToken.getCurrentAccessToken());
        waitFor(() -> !GlobalApplication.getLayerClient().isAuthenticated());
    }
}
