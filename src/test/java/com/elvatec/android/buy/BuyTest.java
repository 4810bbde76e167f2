/*
 * Robolectric tests of buying, run against the in-process BackendServer store. The product page's
 * Buy opens an options sheet; a payment choice leads to the contact and address form or straight
 * to PlaceOrderActivity, then to the PayU gateway or My Orders. Each test signs a user in, drives
 * the screens through clicks, and then checks both the screens and the records left in the store.
 * The helpers find the sheet, read texts and backgrounds, detect the overlay spinner and wait for
 * the next started intent.
 */
package com.elvatec.android.buy;

import static elvatec.page_title_Strip_Style.MainScreenTest.expireSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.parsingobjects.PinOrders;
import com.elvatec.android.payment.BuyUserProfileActivity;
import com.elvatec.android.payment.PaymentStatusActivity;
import com.elvatec.android.payment.payu.PayUActivity;
import com.payu.india.Model.PayuConfig;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.R;
import elvatec.testing.AppTest;
import elvatec.trending.ImageDetailedViewPagerActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The options sheet, contact and address; placing orders and online payment; My Orders. */
public class BuyTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the product page, taps its Buy and waits for the options sheet. */
    private Activity sheetFor(String productId) {
        Intent intent = new Intent(app, ImageDetailedViewPagerActivity.class).putExtra("product_id", productId).putExtra("Pin_number", "ONE");
        Activity page = Robolectric.buildActivity(ImageDetailedViewPagerActivity.class, intent).setup().get();
        // The page loads the product in the background, so the Buy button does not exist at once.
        waitFor(() -> page.findViewById(R.id.btbuyprod) != null);
        page.findViewById(R.id.btbuyprod).performClick();
        // The order text is shown once the options sheet is open.
        waitFor(() -> page.findViewById(R.id.order_text) != null && page.findViewById(R.id.order_text).isShown());
        return page;
    }

    /** The sheet, which DialogPlus lays over the page's content. */
    private static View sheet(Activity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        // The sheet is added after the page's own views, so it is the last child of the content
        // frame.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static int background(View parent, int id) {
        // Gives the drawable resource the background was built from, so a test can compare it with
        // R.drawable ids.
        return shadowOf(parent.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Searches the whole window, including views laid over the content.
        return text(a.getWindow().getDecorView(), id);
    }

    private static Intent waitForNext() {
        // A lambda cannot assign a local, so a one-slot array keeps the intent that the condition
        // saw and returns that same intent.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    /** Types Bob's address into the address form. */
    private static void fillAddress(Activity form) {
        ((EditText) form.findViewById(R.id.edtAddress1)).setText("4 FC Road");
        ((EditText) form.findViewById(R.id.edtZipcode)).setText("411004");
        ((EditText) form.findViewById(R.id.edtCity)).setText("Pune");
        ((EditText) form.findViewById(R.id.edtState)).setText("Maharashtra");
        ((EditText) form.findViewById(R.id.edtCountry)).setText("India");
    }

    /** Whether the spinner laid over the screen's content (ProgressBarHandler) shows. */
    private static boolean spinning(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Only a visible ProgressBar placed directly in the content frame counts; a hidden one
            // means the spinner was taken down.
            if (content.getChildAt(i) instanceof ProgressBar && content.getChildAt(i).getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }

    private static JSONObject lastOrder() throws Exception {
        JSONArray orders = BackendServer.store().list("orders");
        // New orders are appended, so the last entry is the one just placed.
        return orders.getJSONObject(orders.length() - 1);
    }

    @Test
    public void newBuyerGivesContactAndAddressThenPlacesACodOrder() throws Exception {
        signIn("bob");
        // A buyer with no mobile number is sent from COD to the contact form instead of to the
        // order screen.
        sheetFor("8").findViewById(R.id.btnCOD).performClick();
        Intent next = nextStarted();
        assertEquals(BuyUserProfileActivity.class.getName(), next.getComponent().getClassName());
        Activity form = start(next);
        ((EditText) form.findViewById(R.id.edtMobileNo)).setText("9123456780");
        // a save the server refuses is told and keeps the form
        expireSession("bob", true);
        // With the session expired, the save fails: a toast appears and the form stays.
        form.findViewById(R.id.btnSave).performClick();
        settle();
        assertEquals("Error, please try again!", ShadowToast.getTextOfLatestToast());
        assertTrue(form.findViewById(R.id.edtMobileNo).isShown());
        // The same save succeeds once the session is valid again, and the store keeps the number.
        expireSession("bob", false);
        form.findViewById(R.id.btnSave).performClick();
        settle();
        assertEquals("9123456780", BackendServer.store().userByName("bob").optString("mobile_number"));

        // The same screen now asks for the address, and saving it moves on to the order screen.
        fillAddress(form);
        form.findViewById(R.id.btnSave).performClick();
        PlaceOrderActivity order = start(waitForNext());
        assertEquals("Bob Mehta", text(order, R.id.txtContactName));
        // The address reads as line, city, state and country, followed by the zip code.
        assertEquals("4 FC Road, Pune, Maharashtra, India 411004", text(order, R.id.txtDeliveryAddress));
        assertEquals("579", text(order, R.id.txtOrderTotal));
        order.findViewById(R.id.txtEasyReturn).performClick();
        // The easy-return link opens the return policy screen.
        assertEquals(ReturnPolicyActivity.class.getName(), nextStarted().getComponent().getClassName());

        order.findViewById(R.id.btnPayNow).performClick();
        Intent myOrders = waitForNext();
        // A COD order gives a toast and then opens My Orders.
        assertEquals(app.getString(R.string.msg_cod_order_placed), ShadowToast.getTextOfLatestToast());
        JSONObject placed = lastOrder();
        assertEquals(2, placed.getInt("user"));
        assertEquals("COD", placed.getString("payment_method"));
        // The order points to the address just saved through its address_id.
        assertEquals("Pune", BackendServer.store().find("addresses", "address_id", placed.get("address")).getString("city"));

        MyOdersActivity orders = start(myOrders);
        ListView list = orders.findViewById(R.id.listview);
        // The list's adapter includes a header, so a count of 2 is the header plus one order, and
        // position 1 is that order.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Terracotta planter", text(row, R.id.cbol_pin_name));
        assertEquals("Order placed", text(row, R.id.cbol_order_status));
    }

    @Test
    public void pointsOrderLowersThePoints() throws Exception {
        signIn("alice");
        // 500 points are stored locally, as at login.
        GetOfflineData.saveOfflineResponse("total_points", "500", app);
        Activity page = sheetFor("13");
        // This product offers no COD, only redemption.
        assertEquals(View.GONE, page.findViewById(R.id.btnCOD).getVisibility());
        page.findViewById(R.id.btnRedeem).performClick();
        PlaceOrderActivity order = start(nextStarted());
        assertEquals("100 Points", text(order, R.id.txtProductPrice));
        // sold out meanwhile: the user is told, and can pay once it is back
        BackendServer.store().product(13).put("out_of_stock", true);
        // With the product out of stock, paying only shows the toast: the spinner is gone and no
        // screen opens.
        order.findViewById(R.id.btnPayNow).performClick();
        settle();
        assertEquals(app.getString(R.string.Api_Null_data), ShadowToast.getTextOfLatestToast());
        assertFalse(spinning(order));
        assertNull(nextStarted());
        // Back in stock, the same button places the order, and 500 minus 100 leaves 400 both in
        // the store and locally.
        BackendServer.store().product(13).put("out_of_stock", false);
        order.findViewById(R.id.btnPayNow).performClick();
        assertEquals(MyOdersActivity.class.getName(), waitForNext().getComponent().getClassName());
        assertEquals("POINTS", lastOrder().getString("payment_method"));
        assertEquals(400, BackendServer.store().userByName("alice").getInt("points"));
        assertEquals("400", GetOfflineData.retriveOfflineResponse("total_points", app));
    }

    /** Posts the payment request as the gateway page would and lets the WebView reach where it leads. */
    private static void answerPaymentPage(PayUActivity payu) throws Exception {
        PayuConfig config = payu.getIntent().getParcelableExtra("payuConfig");
        // Posts the gateway form data to the payment URL, as the gateway page's own form would.
        HttpURLConnection c = (HttpURLConnection) new URL(payu.getIntent().getStringExtra("payment_url")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(config.getData().getBytes("UTF-8"));
        String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
        // Keeps the text after url= up to the next quote and turns &amp; back into &, so
        // a/b?x=1&amp;y=2 becomes a/b?x=1&y=2.
        String target = page.replaceAll("(?s).*url=([^\"]*)\".*", "$1").replace("&amp;", "&");
        WebView web = payu.findViewById(R.id.payu_webview);
        // Calls the WebViewClient as if the WebView had started loading that target, which is
        // where the activity reads the outcome.
        shadowOf(web).getWebViewClient().onPageStarted(web, target, null);
    }

    @Test
    public void unpaidOnlinePaymentEndsOnTheFailurePanelWithItsTwoWaysOn() throws Exception {
        signIn("alice");
        Activity page = sheetFor("1");
        page.findViewById(R.id.btnOnlinePayment).performClick();
        // Online payment for a product with sizes is refused until a size is picked.
        assertEquals(app.getString(R.string.msg_size_mandatory), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        // Each size's view id is its size id; 12 is the size stored on the order below.
        sheet(page).findViewById(R.id.viewAvlblSize).findViewById(12).performClick();
        page.findViewById(R.id.btnOnlinePayment).performClick();
        PlaceOrderActivity order = start(nextStarted());
        assertEquals("Size: M", text(order, R.id.txtSelectedSize));
        assertEquals("949", text(order, R.id.txtOrderTotal));

        order.findViewById(R.id.btnPayNow).performClick();
        Intent toGateway = waitForNext();
        PayUActivity payu = start(toGateway);
        answerPaymentPage(payu);
        assertTrue(payu.isFinishing());
        // PayU finished itself; its result is handed to the order screen as its activity result.
        shadowOf(order).receiveResult(toGateway, shadowOf(payu).getResultCode(), shadowOf(payu).getResultIntent());
        JSONObject unpaid = lastOrder();
        assertEquals("FAILED", unpaid.getString("payment_state"));
        // The unpaid order is kept as FAILED, with the chosen size.
        assertEquals(12, unpaid.getInt("size_id"));

        Intent toStatus = nextStarted();
        PaymentStatusActivity status = start(toStatus);
        assertEquals(View.GONE, status.findViewById(R.id.viewSuccess).getVisibility());
        // After a failed payment, the status screen shows the failure panel and not the success
        // one.
        assertEquals(View.VISIBLE, status.findViewById(R.id.viewFailure).getVisibility());
        status.findViewById(R.id.btnTryAgain).performClick();
        // Try again reopens the order screen for the same order, with the size kept once its
        // loader hides.
        PlaceOrderActivity again = start(nextStarted());
        waitFor(() -> again.findViewById(R.id.placeOrderLoader).getVisibility() == View.GONE);
        assertEquals("Size: M", text(again, R.id.txtSelectedSize));
        again.findViewById(R.id.btnPayNow).performClick();
        Intent toRetry = waitForNext();
        PayuConfig retry = toRetry.getParcelableExtra("payuConfig");
        // The retry's transaction id is built from the unpaid order's id with -2; for id 9 it
        // would read ELV9-2.
        assertTrue(retry.getData().contains("txnid=ELV" + unpaid.getInt("id") + "-2"));
        // the gateway screen is closed with no result: the status screen still follows
        shadowOf(again).receiveResult(toRetry, Activity.RESULT_CANCELED, null);
        assertEquals(PaymentStatusActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The first status intent is started again to test its other way out, COD.
        status = start(toStatus);
        assertEquals(View.VISIBLE, status.findViewById(R.id.txtFailureCOD).getVisibility());
        status.findViewById(R.id.txtFailureCOD).performClick();
        PlaceOrderActivity cod = start(nextStarted());
        assertEquals("979", text(cod, R.id.txtOrderTotal));
        cod.findViewById(R.id.btnPayNow).performClick();
        // The COD order keeps size 12 from the unpaid order.
        assertEquals(MyOdersActivity.class.getName(), waitForNext().getComponent().getClassName());
        assertEquals("COD", lastOrder().getString("payment_method"));
        assertEquals(12, lastOrder().getInt("size_id"));
    }

    /** The row of the order with this id, as the list draws it. */
    private static View row(ListView list, int orderId) {
        // The list wraps its adapter for the header, so the order adapter is unwrapped to look
        // items up by order id.
        MyOrdersAdapter adapter = (MyOrdersAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh view is drawn each time, so it shows the item's current state and not a
            // recycled row's.
            if (adapter.getItem(i).getOrder_id() == orderId) return adapter.getView(i, null, list);
        }
        // Fails the test when no item has that order id.
        throw new AssertionError("no order " + orderId);
    }

    @Test
    public void myOrdersCancelDeliverAndPayNow() throws Exception {
        signIn("alice");
        MyOdersActivity orders = start(new Intent(app, MyOdersActivity.class));
        ListView list = orders.findViewById(R.id.listview);
        // The count goes through the header-wrapping adapter.
        waitFor(() -> list.getAdapter().getCount() == 7);

        // another row is drawn while each request waits: the tapped order is the one changed,
        // and its row keeps the new state when drawn again
        View cancellable = row(list, 5);
        cancellable.findViewById(R.id.btn_cancel_order).performClick();
        // Drawing another row between the tap and the confirm checks that the dialog acts on order
        // 5 and not on the last row drawn.
        row(list, 6);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(cancellable, R.id.cbol_order_status).equals("Cancelled"));
        // Only the confirmed order changes; order 6 keeps its status.
        assertEquals("CANCELLED", BackendServer.store().find("orders", "id", 5).getString("status"));
        assertEquals("RECEIVED", BackendServer.store().find("orders", "id", 6).getString("status"));
        assertEquals(View.GONE, row(list, 5).findViewById(R.id.btn_cancel_order).getVisibility());

        View placed = row(list, 1);
        assertEquals(app.getString(R.string.btn_mark_deliver), text(placed, R.id.cbol_delivered_button));
        CountDownLatch gate = new CountDownLatch(1);
        // A task that waits on the latch holds the serial executor, so the deliver request is
        // certainly still queued while row 4 is drawn.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        placed.findViewById(R.id.cbol_delivered_button).performClick();
        row(list, 4);
        // Releasing the latch lets the queued request run.
        gate.countDown();
        waitFor(() -> text(placed, R.id.cbol_order_status).equals("Delivered"));
        // Marking an order delivered also sets its payment state to SUCCEEDED.
        assertEquals("SUCCEEDED", BackendServer.store().find("orders", "id", 1).getString("payment_state"));
        assertEquals("Delivered", text(row(list, 1), R.id.cbol_order_status));
        // Redrawn, the row keeps Delivered and hides the button.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.cbol_delivered_button).getVisibility());

        row(list, 1).findViewById(R.id.cbol_pin_image).performClick();
        assertEquals("1", nextStarted().getStringExtra("product_id"));
        row(list, 1).findViewById(R.id.shareorder).performClick();
        // Share opens a chooser whose wrapped intent's text ends with the product's path.
        assertTrue(nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).endsWith("product/1/"));
        shadowOf(orders).clickMenuItem(R.id.call_elvatec);
        assertEquals("tel:+911234567890", nextStarted().getDataString());

        View unpaid = row(list, 2);
        assertEquals(app.getString(R.string.btn_pay_now), text(unpaid, R.id.cbol_delivered_button));
        // For an unpaid order the same button reads Pay now and opens the order screen for it.
        unpaid.findViewById(R.id.cbol_delivered_button).performClick();
        PlaceOrderActivity order = start(nextStarted());
        waitFor(() -> order.findViewById(R.id.placeOrderLoader).getVisibility() == View.GONE);
        assertEquals("Leather tote bag", text(order, R.id.txtProductName));
        assertEquals("2549", text(order, R.id.txtOrderTotal));

        // the payment request fails (the order is cancelled elsewhere): the user is told, and
        // can pay once it is open again
        JSONObject tote = BackendServer.store().find("orders", "id", 2).put("status", "CANCELLED");
        order.findViewById(R.id.btnPayNow).performClick();
        settle();
        assertEquals(app.getString(R.string.Api_Null_data), ShadowToast.getTextOfLatestToast());
        assertFalse(spinning(order));
        assertNull(nextStarted());
        // With the order open again, paying reaches the gateway.
        tote.put("status", "PENDING");
        order.findViewById(R.id.btnPayNow).performClick();
        assertEquals(PayUActivity.class.getName(), waitForNext().getComponent().getClassName());
    }

    @Test
    public void ordersPageOnRefreshAndAreListedOnceWhenOffline() throws Exception {
        signIn("alice");
        JSONArray all = BackendServer.store().list("orders");
        // Adds 20 copies of one order, ids 100 to 119, so the list has more than one page.
        for (int i = 0; i < 20; i++) all.put(new JSONObject(all.getJSONObject(2).toString()).put("id", 100 + i));
        MyOdersActivity orders = start(new Intent(app, MyOdersActivity.class));
        ListView list = orders.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 21);
        // Scrolling to the last row loads the next page.
        list.setSelection(20);
        waitFor(() -> list.getAdapter().getCount() == 27);
        all.put(new JSONObject(all.getJSONObject(0).toString()).put("id", 200).put("ts", 1800000000));
        // A refresh reloads from the first page, and the new order 200 appears first, at position
        // 1 after the header.
        orders.onRefresh();
        waitFor(() -> list.getAdapter().getCount() > 1 && ((PinOrders) list.getAdapter().getItem(1)).getOrder_id() == 200);

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // the orders call fails, as it does with no network: the offline copy is shown
        BackendServer.store().db.remove("orders");
        ActivityController<MyOdersActivity> controller = Robolectric.buildActivity(MyOdersActivity.class, new Intent(app, MyOdersActivity.class)).setup();
        MyOdersActivity offline = controller.get();
        ListView offlineList = offline.findViewById(R.id.listview);
        waitFor(() -> offlineList.getAdapter().getCount() > 1);
        // The offline copy is the first page saved by the latest load, the same 21 rows as before
        // the scroll.
        assertEquals(21, offlineList.getAdapter().getCount());
        assertEquals(app.getString(R.string.network), text(offline, R.id.no_products));
        // it is the latest first page, and the next page, not at hand, adds nothing
        assertEquals(200, ((PinOrders) offlineList.getAdapter().getItem(1)).getOrder_id());
        offlineList.setSelection(20);
        // Two settles give any next-page load time to run; the offline list still adds nothing.
        settle();
        settle();
        assertEquals(21, offlineList.getAdapter().getCount());

        // once the screen is gone it reloads nothing
        ListAdapter shown = offlineList.getAdapter();
        controller.pause().stop().destroy();
        // Three minutes pass on the main looper after destruction; the same adapter means nothing
        // reloaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertSame(shown, offlineList.getAdapter());
    }

    @Test
    public void sheetRefusesWhatTheMerchantOrTheSizesDoNotAllow() throws Exception {
        signIn("alice");
        sheetFor("3").findViewById(R.id.btnCOD).performClick();
        // Each refusal is a toast, and neither sheet starts a screen.
        assertEquals(app.getString(R.string.msg_no_cod), ShadowToast.getTextOfLatestToast());
        sheetFor("8").findViewById(R.id.btnOnlinePayment).performClick();
        assertEquals(app.getString(R.string.msg_no_online_payment), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // a long size name keeps its rectangle when another size is picked; a size chosen on one
        // product's sheet is not the next product's
        BackendServer.store().product(1).getJSONObject("sizes").getJSONArray("available_sizes").getJSONObject(1).put("name", "Free size");
        View sizes = sheet(sheetFor("1")).findViewById(R.id.viewAvlblSize);
        sizes.findViewById(11).performClick();
        // Picking another size leaves the long name on its rectangle shape, with the available
        // background.
        assertEquals(R.drawable.size_available_rectangle, background(sizes, 12));
        sizes.findViewById(12).performClick();
        assertEquals(R.drawable.size_selected_rectangle, background(sizes, 12));
        // Picking the long size selects its rectangle and returns the other size to an available
        // circle.
        assertEquals(R.drawable.size_available_circle, background(sizes, 11));
        Activity next = sheetFor("6");
        assertEquals(View.VISIBLE, sheet(next).findViewById(R.id.layoutAvailableSizes).getVisibility());
        next.findViewById(R.id.btnOnlinePayment).performClick();
        // The next product still asks for a size, so the earlier pick did not carry over.
        assertEquals(app.getString(R.string.msg_size_mandatory), ShadowToast.getTextOfLatestToast());

        // a merchant the app cannot read: no sheet, and no spinner left over the page
        BackendServer.store().merchant(2).remove("merchant_visit_allowed");
        Intent intent = new Intent(app, ImageDetailedViewPagerActivity.class).putExtra("product_id", "8").putExtra("Pin_number", "ONE");
        Activity page = Robolectric.buildActivity(ImageDetailedViewPagerActivity.class, intent).setup().get();
        waitFor(() -> page.findViewById(R.id.btbuyprod) != null);
        page.findViewById(R.id.btbuyprod).performClick();
        // A merchant record missing that field makes Buy show the no-data toast instead of a
        // sheet.
        waitFor(() -> app.getString(R.string.error_no_data).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(spinning(page));
    }

    @Test
    public void incompleteAddressIsAskedForAndAFailedSaveOrdersNothing() throws Exception {
        signIn("alice");
        // A blank city makes the saved address incomplete.
        BackendServer.store().find("addresses", "address_id", 1).put("city", "");
        sheetFor("8").findViewById(R.id.btnCOD).performClick();
        Intent next = nextStarted();
        assertEquals(BuyUserProfileActivity.class.getName(), next.getComponent().getClassName());
        // The form opens directly on the address part.
        assertTrue(next.getBooleanExtra("showAddress", false));

        Activity form = start(next);
        ((EditText) form.findViewById(R.id.edtCity)).setText("Bengaluru");
        ((Switch) form.findViewById(R.id.isPrimaryAddress)).setChecked(true);
        // meanwhile the address is removed elsewhere: saving it as the default fails
        BackendServer.store().list("addresses").remove(0);
        int count = BackendServer.store().list("orders").length();
        form.findViewById(R.id.btnSave).performClick();
        settle();
        // With the address gone, saving it as the default shows the server's error.
        assertEquals("No such address", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertEquals(View.GONE, form.findViewById(R.id.addressLoader).getVisibility());
        // No screen opens, the loader hides, and no order is added.
        assertEquals(count, BackendServer.store().list("orders").length());
    }

    /** The addresses the stand-in holds for the user. */
    private static int addresses(int user) throws Exception {
        int n = 0;
        JSONArray all = BackendServer.store().list("addresses");
        // A record without a user field counts as user 0, so it is never matched.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optInt("user") == user) n++;
        return n;
    }

    @Test
    public void formsLeftWhileTheySaveCrashNothingAndAddressIsSavedOnce() throws Exception {
        signIn("bob");
        sheetFor("8").findViewById(R.id.btnCOD).performClick();
        Intent next = nextStarted();
        // closed before the save is answered
        ActivityController<BuyUserProfileActivity> contact = Robolectric.buildActivity(BuyUserProfileActivity.class, next).setup();
        ((EditText) contact.get().findViewById(R.id.edtMobileNo)).setText("9123456780");
        contact.get().findViewById(R.id.btnSave).performClick();
        // The contact form is closed and destroyed before its save is answered; settle then lets
        // the answer arrive, and the test passes only if nothing crashes.
        contact.get().onBackPressed();
        contact.pause().stop().destroy();
        settle();

        // left for another app before the save is answered: the address form is there on return
        ActivityController<BuyUserProfileActivity> address = Robolectric.buildActivity(BuyUserProfileActivity.class, next).setup();
        address.get().findViewById(R.id.btnSave).performClick();
        // The address form is stopped with its state saved before the answer, then resumed to fill
        // it in.
        address.pause().stop().saveInstanceState(new Bundle());
        settle();
        address.restart().start().resume();
        Activity form = address.get();
        fillAddress(form);
        form.findViewById(R.id.btnSave).performClick();
        // The second tap comes before the first save is answered, and the form is then left at
        // once.
        form.findViewById(R.id.btnSave).performClick();
        form.onBackPressed();
        address.pause().stop().destroy();
        settle();
        assertNull(nextStarted());
        // Two taps still leave one address for user 2, the new buyer whose order the first test
        // places.
        assertEquals(1, addresses(2));
    }
}
