package com.elvatec.android.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.parsingobjects.Address;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J12 options sheet, contact and address; J13 placing orders and online payment; J14 My Orders. */
public class BuyTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the product page, taps its Buy and waits for the options sheet. */
    private Activity sheetFor(String productId) {
        Intent intent = new Intent(app, ImageDetailedViewPagerActivity.class).putExtra("product_id", productId).putExtra("Pin_number", "ONE");
        Activity page = Robolectric.buildActivity(ImageDetailedViewPagerActivity.class, intent).setup().get();
        waitFor(() -> page.findViewById(R.id.btbuyprod) != null);
        page.findViewById(R.id.btbuyprod).performClick();
        waitFor(() -> page.findViewById(R.id.order_text) != null && page.findViewById(R.id.order_text).isShown());
        return page;
    }

    /** The sheet, which DialogPlus lays over the page's content. */
    private static View sheet(Activity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static int background(View parent, int id) {
        return shadowOf(parent.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static Intent waitForNext() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    private static JSONObject lastOrder() throws Exception {
        JSONArray orders = BackendServer.store().list("orders");
        return orders.getJSONObject(orders.length() - 1);
    }

    @Test
    public void newBuyerGivesContactAndAddressThenPlacesACodOrder() throws Exception {
        signIn("bob");
        sheetFor("8").findViewById(R.id.btnCOD).performClick();
        Intent next = nextStarted();
        assertEquals(BuyUserProfileActivity.class.getName(), next.getComponent().getClassName());
        Activity form = start(next);
        ((EditText) form.findViewById(R.id.edtMobileNo)).setText("9123456780");
        form.findViewById(R.id.btnSave).performClick();
        waitFor(() -> "9123456780".equals(BackendServer.store().userByName("bob").optString("mobile_number")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ((EditText) form.findViewById(R.id.edtAddress1)).setText("4 FC Road");
        ((EditText) form.findViewById(R.id.edtZipcode)).setText("411004");
        ((EditText) form.findViewById(R.id.edtCity)).setText("Pune");
        ((EditText) form.findViewById(R.id.edtState)).setText("Maharashtra");
        ((EditText) form.findViewById(R.id.edtCountry)).setText("India");
        form.findViewById(R.id.btnSave).performClick();
        PlaceOrderActivity order = start(waitForNext());
        assertEquals("Bob Mehta", text(order, R.id.txtContactName));
        assertEquals("4 FC Road, Pune, Maharashtra, India 411004", text(order, R.id.txtDeliveryAddress));
        assertEquals("579", text(order, R.id.txtOrderTotal));
        order.findViewById(R.id.txtEasyReturn).performClick();
        assertEquals(ReturnPolicyActivity.class.getName(), nextStarted().getComponent().getClassName());

        order.findViewById(R.id.btnPayNow).performClick();
        Intent myOrders = waitForNext();
        assertEquals(app.getString(R.string.msg_cod_order_placed), ShadowToast.getTextOfLatestToast());
        JSONObject placed = lastOrder();
        assertEquals(2, placed.getInt("user"));
        assertEquals("COD", placed.getString("payment_method"));
        assertEquals("Pune", BackendServer.store().find("addresses", "address_id", placed.get("address")).getString("city"));

        MyOdersActivity orders = start(myOrders);
        ListView list = orders.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Terracotta planter", text(row, R.id.cbol_pin_name));
        assertEquals("Order placed", text(row, R.id.cbol_order_status));
    }

    @Test
    public void pointsOrderLowersThePoints() throws Exception {
        signIn("alice");
        GetOfflineData.saveOfflineResponse("total_points", "500", app);
        Activity page = sheetFor("13");
        assertEquals(View.GONE, page.findViewById(R.id.btnCOD).getVisibility());
        page.findViewById(R.id.btnRedeem).performClick();
        PlaceOrderActivity order = start(nextStarted());
        assertEquals("100 Points", text(order, R.id.txtProductPrice));
        order.findViewById(R.id.btnPayNow).performClick();
        assertEquals(MyOdersActivity.class.getName(), waitForNext().getComponent().getClassName());
        assertEquals("POINTS", lastOrder().getString("payment_method"));
        assertEquals(400, BackendServer.store().userByName("alice").getInt("points"));
        assertEquals("400", GetOfflineData.retriveOfflineResponse("total_points", app));
    }

    /** Posts the payment request as the gateway page would and lets the WebView reach where it leads. */
    private static void answerPaymentPage(PayUActivity payu) throws Exception {
        PayuConfig config = payu.getIntent().getParcelableExtra("payuConfig");
        HttpURLConnection c = (HttpURLConnection) new URL(payu.getIntent().getStringExtra("payment_url")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(config.getData().getBytes("UTF-8"));
        String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
        String target = page.replaceAll("(?s).*url=([^\"]*)\".*", "$1").replace("&amp;", "&");
        WebView web = payu.findViewById(R.id.payu_webview);
        shadowOf(web).getWebViewClient().onPageStarted(web, target, null);
    }

    @Test
    public void unpaidOnlinePaymentEndsOnTheFailurePanelWithItsTwoWaysOn() throws Exception {
        signIn("alice");
        Activity page = sheetFor("1");
        page.findViewById(R.id.btnOnlinePayment).performClick();
        assertEquals(app.getString(R.string.msg_size_mandatory), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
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
        shadowOf(order).receiveResult(toGateway, shadowOf(payu).getResultCode(), shadowOf(payu).getResultIntent());
        JSONObject unpaid = lastOrder();
        assertEquals("FAILED", unpaid.getString("payment_state"));
        assertEquals(12, unpaid.getInt("size_id"));

        Intent toStatus = nextStarted();
        PaymentStatusActivity status = start(toStatus);
        assertEquals(View.GONE, status.findViewById(R.id.viewSuccess).getVisibility());
        assertEquals(View.VISIBLE, status.findViewById(R.id.viewFailure).getVisibility());
        status.findViewById(R.id.btnTryAgain).performClick();
        PlaceOrderActivity again = start(nextStarted());
        waitFor(() -> again.findViewById(R.id.placeOrderLoader).getVisibility() == View.GONE);
        assertEquals("Size: M", text(again, R.id.txtSelectedSize));
        again.findViewById(R.id.btnPayNow).performClick();
        PayuConfig retry = waitForNext().getParcelableExtra("payuConfig");
        assertTrue(retry.getData().contains("txnid=ELV" + unpaid.getInt("id") + "-2"));

        status = start(toStatus);
        assertEquals(View.VISIBLE, status.findViewById(R.id.txtFailureCOD).getVisibility());
        status.findViewById(R.id.txtFailureCOD).performClick();
        PlaceOrderActivity cod = start(nextStarted());
        assertEquals("979", text(cod, R.id.txtOrderTotal));
        cod.findViewById(R.id.btnPayNow).performClick();
        assertEquals(MyOdersActivity.class.getName(), waitForNext().getComponent().getClassName());
        assertEquals("COD", lastOrder().getString("payment_method"));
        assertEquals(12, lastOrder().getInt("size_id"));
    }

    /** The row of the order with this id, as the list draws it. */
    private static View row(ListView list, int orderId) {
        MyOrdersAdapter adapter = (MyOrdersAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getOrder_id() == orderId) return adapter.getView(i, null, list);
        }
        throw new AssertionError("no order " + orderId);
    }

    @Test
    public void myOrdersCancelDeliverAndPayNow() throws Exception {
        signIn("alice");
        MyOdersActivity orders = start(new Intent(app, MyOdersActivity.class));
        ListView list = orders.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 7);

        View cancellable = row(list, 5);
        cancellable.findViewById(R.id.btn_cancel_order).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(cancellable, R.id.cbol_order_status).equals("Cancelled"));
        assertEquals("CANCELLED", BackendServer.store().find("orders", "id", 5).getString("status"));

        View placed = row(list, 1);
        assertEquals(app.getString(R.string.btn_mark_deliver), text(placed, R.id.cbol_delivered_button));
        placed.findViewById(R.id.cbol_delivered_button).performClick();
        waitFor(() -> text(placed, R.id.cbol_order_status).equals("Delivered"));
        assertEquals("SUCCEEDED", BackendServer.store().find("orders", "id", 1).getString("payment_state"));

        row(list, 1).findViewById(R.id.cbol_pin_image).performClick();
        assertEquals("1", nextStarted().getStringExtra("product_id"));
        row(list, 1).findViewById(R.id.shareorder).performClick();
        assertTrue(nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).endsWith("product/1/"));
        shadowOf(orders).clickMenuItem(R.id.call_elvatec);
        assertEquals("tel:+911234567890", nextStarted().getDataString());

        View unpaid = row(list, 2);
        assertEquals(app.getString(R.string.btn_pay_now), text(unpaid, R.id.cbol_delivered_button));
        unpaid.findViewById(R.id.cbol_delivered_button).performClick();
        PlaceOrderActivity order = start(nextStarted());
        waitFor(() -> order.findViewById(R.id.placeOrderLoader).getVisibility() == View.GONE);
        assertEquals("Leather tote bag", text(order, R.id.txtProductName));
        assertEquals("2549", text(order, R.id.txtOrderTotal));
    }

    @Test
    public void ordersPageOnRefreshAndAreListedOnceWhenOffline() throws Exception {
        signIn("alice");
        JSONArray all = BackendServer.store().list("orders");
        for (int i = 0; i < 20; i++) all.put(new JSONObject(all.getJSONObject(2).toString()).put("id", 100 + i));
        MyOdersActivity orders = start(new Intent(app, MyOdersActivity.class));
        ListView list = orders.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 21);
        list.setSelection(20);
        waitFor(() -> list.getAdapter().getCount() == 27);
        all.put(new JSONObject(all.getJSONObject(0).toString()).put("id", 200).put("ts", 1800000000));
        orders.onRefresh();
        waitFor(() -> list.getAdapter().getCount() > 1 && ((PinOrders) list.getAdapter().getItem(1)).getOrder_id() == 200);

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MyOdersActivity offline = start(new Intent(app, MyOdersActivity.class));
        ListView offlineList = offline.findViewById(R.id.listview);
        waitFor(() -> offlineList.getAdapter().getCount() > 1);
        assertEquals(21, offlineList.getAdapter().getCount());
        assertEquals(app.getString(R.string.network), text(offline, R.id.no_products));
    }

    @Test
    public void sheetRefusesWhatTheMerchantOrTheSizesDoNotAllow() throws Exception {
        signIn("alice");
        sheetFor("3").findViewById(R.id.btnCOD).performClick();
        assertEquals(app.getString(R.string.msg_no_cod), ShadowToast.getTextOfLatestToast());
        sheetFor("8").findViewById(R.id.btnOnlinePayment).performClick();
        assertEquals(app.getString(R.string.msg_no_online_payment), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // a long size name keeps its rectangle when another size is picked; a size chosen on one
        // product's sheet is not the next product's
        BackendServer.store().product(1).getJSONObject("sizes").getJSONArray("available_sizes").getJSONObject(1).put("name", "Free size");
        View sizes = sheet(sheetFor("1")).findViewById(R.id.viewAvlblSize);
        sizes.findViewById(11).performClick();
        assertEquals(R.drawable.size_available_rectangle, background(sizes, 12));
        sizes.findViewById(12).performClick();
        assertEquals(R.drawable.size_selected_rectangle, background(sizes, 12));
        assertEquals(R.drawable.size_available_circle, background(sizes, 11));
        Activity next = sheetFor("6");
        assertEquals(View.VISIBLE, sheet(next).findViewById(R.id.layoutAvailableSizes).getVisibility());
        next.findViewById(R.id.btnOnlinePayment).performClick();
        assertEquals(app.getString(R.string.msg_size_mandatory), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incompleteAddressIsAskedForAndAFailedSaveOrdersNothing() throws Exception {
        signIn("alice");
        BackendServer.store().find("addresses", "address_id", 1).put("city", "");
        sheetFor("8").findViewById(R.id.btnCOD).performClick();
        Intent next = nextStarted();
        assertEquals(BuyUserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("showAddress", false));

        Activity form = start(next);
        ((EditText) form.findViewById(R.id.edtCity)).setText("Bengaluru");
        ((Switch) form.findViewById(R.id.isPrimaryAddress)).setChecked(true);
        // meanwhile the address is removed elsewhere: saving it as the default fails
        BackendServer.store().list("addresses").remove(0);
        form.findViewById(R.id.btnSave).performClick();
        Intent toOrder = waitForNext();
        assertEquals(0, ((Address) toOrder.getSerializableExtra("addressObj")).getAddress_id());
        PlaceOrderActivity order = start(toOrder);
        int count = BackendServer.store().list("orders").length();
        order.findViewById(R.id.btnPayNow).performClick();
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(nextStarted());
        assertEquals(count, BackendServer.store().list("orders").length());
    }
}
