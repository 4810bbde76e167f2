/*
 * Checks WebViewActivity as each of its callers opens it. Robolectric's WebView loads nothing, so
 * the tests call onPageStarted, onPageFinished, shouldOverrideUrlLoading and onReceivedError on
 * the client the activity installed. They read the results from the shadow WebView, the action
 * bar, the options menu, toasts and started intents. "origin" alone shows an editable address
 * field, and "origin" with "prod_id" opens a merchant page. The forgot-password and
 * push-notification cases open the activity from the sign-in screen and from a notification.
 */
package com.elvatec.android.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.pushnotification.FCMMessageReceiver;
import com.google.firebase.messaging.RemoteMessage;

import elvatec.jsonparsing.R;
import elvatec.jsonparsing.SigninActivity;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.testing.AppTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The web view as the app opens it (Robolectric's WebView loads nothing; the test plays the page's callbacks). */
public class WebViewTest extends AppTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static WebView web(WebViewActivity a) {
        return a.findViewById(R.id.webViews);
    }

    private static WebViewClient client(WebViewActivity a) {
        // Returns the client the activity set on its view; each test calls it as the page's own
        // events would.
        return shadowOf(web(a)).getWebViewClient();
    }

    private static WebViewActivity open(String url) throws Exception {
        // Starts the activity with only the "origin" extra.
        return start(new Intent(app(), WebViewActivity.class).putExtra("origin", url));
    }

    @Test
    public void forgotPasswordShowsItsTitleAndARecoverPageClosesWithThanks() throws Exception {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        signin.findViewById(R.id.forgotpassword).performClick();
        WebViewActivity page = start(nextStarted());
        String url = "https://www.app-site.example/mobileapp/passreset/";
        // The reset page is loaded through loadUrl, and the address field is hidden for it.
        assertEquals(url, shadowOf(web(page)).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.urlField).getVisibility());
        client(page).onPageFinished(web(page), url);
        // Once the page finishes, the title is the page's name rather than its domain, submit is
        // hidden and share is shown.
        assertEquals("Password Reset", page.getActionBar().getTitle());
        Menu menu = shadowOf(page).getOptionsMenu();
        assertFalse(menu.findItem(R.id.submit).isVisible());
        assertTrue(menu.findItem(R.id.share_elvatec).isVisible());

        // A page starting under recover/done/ closes the screen with a thank-you toast.
        client(page).onPageStarted(web(page), url + "recover/done/", null);
        assertEquals("Thank you", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void linksLoadInTheViewOrAreMailedAndTheTitleIsTheDomain() throws Exception {
        // as My Feed's submit-a-URL dialog opens it: the address alone
        WebViewActivity page = open("http://www.shop.example/a");
        EditText address = page.findViewById(R.id.urlField);
        assertEquals(View.VISIBLE, address.getVisibility());
        client(page).onPageFinished(web(page), "http://www.shop.example/a");
        assertEquals("shop.example", page.getActionBar().getTitle());

        // Returning true means the activity handles the link itself: it loads it in the same view
        // and copies it into the address field.
        assertTrue(client(page).shouldOverrideUrlLoading(web(page), "http://www.shop.example/b"));
        assertEquals("http://www.shop.example/b", shadowOf(web(page)).getLastLoadedUrl());
        assertEquals("http://www.shop.example/b", address.getText().toString());

        // A mailto link becomes an ACTION_SEND with the recipient array and the subject from its
        // query, and the view stays on the previous page.
        client(page).shouldOverrideUrlLoading(web(page), "mailto:help@shop.example?subject=Order");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@shop.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Order", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.shop.example/b", shadowOf(web(page)).getLastLoadedUrl());
    }

    @Test
    public void aMerchantPagePostsOnItsOwnHostOnly() throws Exception {
        // as the buy pop-up opens it: the merchant's address and the product
        WebViewActivity page = start(new Intent(app(), WebViewActivity.class)
                .putExtra("origin", "http://merchant.example/p/3").putExtra("prod_id", "3"));
        // Opening a merchant page shows no toast and hides submit.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(shadowOf(page).getOptionsMenu().findItem(R.id.submit).isVisible());
        // a link on the merchant's host is posted to again, another host is only loaded
        client(page).shouldOverrideUrlLoading(web(page), "http://merchant.example/cart");
        // Nothing has gone through loadUrl, neither the opening page nor this same-host link; only
        // the link to another host is loaded that way.
        assertNull(shadowOf(web(page)).getLastLoadedUrl());
        client(page).shouldOverrideUrlLoading(web(page), "http://pay.example/");
        assertEquals("http://pay.example/", shadowOf(web(page)).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndShowsItsProgressUntilThePageFinishes() throws Exception {
        WebViewActivity page = open("http://www.shop.example/a");
        shadowOf(page).clickMenuItem(R.id.refresh);
        // Refresh calls reload once and puts a progress view on the menu item, which
        // onPageFinished removes.
        assertEquals(1, shadowOf(web(page)).getReloadInvocations());
        assertEquals("Refreshing ...", ShadowToast.getTextOfLatestToast());
        MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        client(page).onPageFinished(web(page), "http://www.shop.example/a");
        assertNull(refresh.getActionView());
    }

    @Test
    public void offlineItOffersTheNetworkSettingsAndAfterALoadErrorSubmitIsRefused() throws Exception {
        // With no active network, opening the page asks whether to visit the network settings.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebViewActivity page = open("http://www.shop.example/a");
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to visit the network settings page?", shadowOf(offline).getMessage().toString());
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button's click queued before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());

        // A host-lookup error marks the page as failed, so submit is refused with a toast and the
        // screen stays open.
        client(page).onReceivedError(web(page), WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://www.shop.example/a");
        shadowOf(page).clickMenuItem(R.id.submit);
        assertEquals("Webpage not available, Try again", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }

    @Test
    public void aPromoPushSharesItsMessageAndBackGoesToTheMainScreen() throws Exception {
        signIn("alice");
        // Push notifications are switched on in the stored offline settings; the message carries
        // the promo_webview type, address, title and share text.
        GetOfflineData.saveOfflineResponse("PushNotifs", "true", app());
        Map<String, String> data = new HashMap<>();
        data.put("notif_type", "promo_webview");
        data.put("promo_url", "http://www.shop.example/sale");
        data.put("promo_title", "Sale");
        data.put("promo_sharemsg", "Half price today");
        Robolectric.setupService(FCMMessageReceiver.class).onMessageReceived(new RemoteMessage(data));
        // The receiver posts the notification under id 7, and its content intent is started as a
        // tap on it would.
        WebViewActivity page = start(shadowOf(shadowOf(app().getSystemService(android.app.NotificationManager.class))
                .getNotification(7).contentIntent).getSavedIntent());

        shadowOf(page).clickMenuItem(R.id.share_elvatec);
        // Share starts a chooser whose wrapped intent carries the promo's share message.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Half price today", share.getStringExtra(Intent.EXTRA_TEXT));
        page.onBackPressed();
        // Back from a page opened by a notification starts the main screen.
        assertEquals(PageTitleStripFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
