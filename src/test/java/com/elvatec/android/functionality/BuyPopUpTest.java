/*
 * Calls the buy dialogs' static entry points from a bare host activity and checks their effects. A
 * buy request must pass contact validation before it is stored as an event, saved to the profile
 * and followed by My Orders. A repeat buy first asks for confirmation. The merchant disclaimer
 * appears once, then later calls go straight to the web view.
 */
package com.elvatec.android.functionality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.elvatec.android.buy.MyOdersActivity;
import com.elvatec.android.webview.WebViewActivity;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.R;
import elvatec.testing.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The buy request dialogs, called by their public methods. */
public class BuyPopUpTest extends AppTest {

    @Test
    public void buyRequestIsSentThenOpensMyOrdersAndAsksBeforeBuyingAgain() throws Exception {
        signIn("bob");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The fourth argument is an empty string; the arguments are passed exactly as the dialog's
        // public method takes them.
        BuyPopUp.getBuy_clicked(host, "http://shop.example/p/8", "8", "", "Terracotta planter");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText contact = dialog.findViewById(com.calroto.atlas.R.id.contact);
        // A two-digit contact is rejected: the field gets an error and no screen starts.
        contact.setText("12");
        dialog.findViewById(R.id.checkout).performClick();
        assertNotNull(contact.getError());
        assertNull(nextStarted());

        contact.setText("9123456780");
        ((EditText) dialog.findViewById(R.id.emailid)).setText("bob@example.com");
        dialog.findViewById(R.id.checkout).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(MyOdersActivity.class.getName(), next[0].getComponent().getClassName());
        JSONArray events = BackendServer.store().list("events");
        // The buy request is the newest event, carrying the pin id and the entered number.
        JSONObject request = events.getJSONObject(events.length() - 1);
        assertEquals("8", request.getString("pin_id"));
        assertEquals("9123456780", request.getString("mobile_number"));
        // The number reaches the user's profile asynchronously, so the test waits for it.
        waitFor(() -> "9123456780".equals(BackendServer.store().userByName("bob").optString("mobile_number")));

        // For a product already requested, the dialog first asks for confirmation and has no
        // checkout form. Accepting and then running the main looper's posted work shows the form.
        BuyPopUp.getBuy_clicked(host, "http://shop.example/p/8", "8", "", "Terracotta planter");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(again.findViewById(R.id.checkout));
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkout));
    }

    @Test
    public void disclaimerIsShownOnceBeforeTheMerchantSite() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BuyPopUp.getMerchant_disabled_Disclaimer(host, "http://shop.example/p/8", "8");
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing opens until the disclaimer is accepted.
        assertNull(nextStarted());
        disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper so the web view start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://shop.example/p/8", web.getStringExtra("origin"));

        // A second call shows no new dialog and opens the merchant page directly.
        BuyPopUp.getMerchant_disabled_Disclaimer(host, "http://shop.example/p/8", "8");
        assertEquals(disclaimer, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(WebViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
