/*
 * Tests product submission from a page fetched over HTTP. Before each test a
 * com.sun.net.httpserver server starts on a free local port and serves one fixed product page,
 * from which SubmitActivity reads the name, description, price and images. The form is reached
 * either from WebViewActivity's submit menu item or by starting it with the page address in
 * "post_url". Its own submit menu item sends the product to the backend test server, whose
 * products collection the stored helper searches by name. The server is stopped after every test,
 * so the host string and its port differ between tests and must be read from the field.
 */
package com.elvatec.android.submit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Switch;

import com.elvatec.android.webview.WebViewActivity;
import com.sun.net.httpserver.HttpServer;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.R;
import elvatec.page_title_Strip_Style.MainScreenTest;
import elvatec.testing.AppTest;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A product page on this machine submitted from the web view's menu. */
public class SubmitTest extends AppTest {
    private HttpServer shop;
    /**
     * Holds the host as "localhost:port"; the web view's title is expected to equal it.
     */
    private String host;
    /**
     * Holds the raw query of the last request the page handler received, still percent-encoded,
     * and stays null until the page is asked for.
     */
    private String asked;

    /** A shop's product page, served apart from the stand-in, which reads it. */
    @Before
    public void serveAShopPage() throws Exception {
        // Port 0 lets the OS choose a free port, and a backlog of 0 takes the system default.
        shop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by path prefix, so "/kurta" with any query lands here, while "/gone"
        // matches no context and the server answers 404.
        shop.createContext("/kurta", ex -> {
            asked = ex.getRequestURI().getRawQuery();
            byte[] page = ("<html><head><title>Block print kurta</title><meta name=\"description\" content=\"Hand printed cotton.\">"
                    + "</head><body><p>Rs. 1,299</p><img src=\"/img/front.jpg\"><img src=\"/img/back.jpg\"></body></html>").getBytes("UTF-8");
            // The length given is the byte count of the UTF-8 encoding, which must match exactly
            // what is written.
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        shop.start();
        host = "localhost:" + shop.getAddress().getPort();
    }

    @After
    public void stopTheShop() {
        // Stops at once, so the port is free for the next test.
        shop.stop(0);
    }

    private static JSONObject stored(String name) {
        // Returns the product with that name, or null when none is stored, which the last test
        // relies on.
        return BackendServer.store().find("products", "name", name);
    }

    @Test
    public void aPageOpenedInTheWebViewIsSubmittedAsTheUsersProduct() throws Exception {
        signIn("alice");
        String url = "http://" + host + "/kurta";
        WebViewActivity web = start(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("origin", url));
        WebView view = web.findViewById(R.id.webViews);
        // Robolectric's WebView loads nothing, so the page-finished callback is played by hand;
        // the title then becomes the host with its port.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertEquals(host, web.getActionBar().getTitle());
        // Submit from the web view closes it and starts SubmitActivity for the page.
        shadowOf(web).clickMenuItem(R.id.submit);
        assertTrue(web.isFinishing());

        SubmitActivity submit = start(nextStarted());
        EditText name = submit.findViewById(R.id.name);
        // The form is filled only after the page is fetched off the main thread, so the test waits
        // for the name.
        waitFor(() -> name.getText().length() > 0);
        assertEquals("Block print kurta", name.getText().toString());
        assertEquals("Hand printed cotton.", ((EditText) submit.findViewById(R.id.about)).getText().toString());
        // The price text "Rs. 1,299" keeps only its digits.
        assertEquals("1299", ((EditText) submit.findViewById(R.id.price)).getText().toString());
        GridView images = submit.findViewById(R.id.feed_staggrid_view);
        // The grid has three entries for a page with two img tags; clicking position 1 chooses the
        // picture stored below as image_url, the back image resolved against the page's host.
        assertEquals(3, images.getAdapter().getCount());
        images.performItemClick(null, 1, 0);

        ((Switch) submit.findViewById(R.id.cat)).setChecked(true);
        Spinner subcategories = submit.findViewById(R.id.spinner);
        assertEquals("Art & Decor", subcategories.getAdapter().getItem(0));
        // Selecting the second subcategory while the cat switch is on gives category HOME and
        // first tag "bed & bath" in the stored product.
        subcategories.setSelection(1);
        waitFor(() -> true); // the spinner tells its selection at the next layout
        ((Switch) submit.findViewById(R.id.discount)).setChecked(true);
        shadowOf(submit).clickMenuItem(R.id.submit);
        // A successful submit finishes the form and thanks the user.
        waitFor(submit::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thanks! Your submission"));

        // The product reaches the store asynchronously; its submitter, discount flag "Y" and
        // numeric price are then asserted.
        waitFor(() -> stored("Block print kurta") != null);
        JSONObject product = stored("Block print kurta");
        assertEquals(1, product.getInt("submitter"));
        assertEquals("HOME", product.getString("category"));
        assertEquals("bed & bath", product.getJSONArray("tags").getString(0));
        assertEquals("Y", product.getString("ondiscount"));
        assertEquals("http://" + host + "/img/back.jpg", product.getString("image_url"));
        assertEquals(1299, product.getInt("price"));
    }

    @Test
    public void aPageWithItsOwnQueryIsReadWholeAndARefusedSubmitKeepsTheForm() throws Exception {
        signIn("alice");
        String url = "http://" + host + "/kurta?colour=indigo%20blue&size=m";
        SubmitActivity submit = start(new Intent(RuntimeEnvironment.getApplication(), SubmitActivity.class).putExtra("post_url", url));
        EditText name = submit.findViewById(R.id.name);
        waitFor(() -> name.getText().length() > 0);
        // The handler saw the query exactly as given, so the page address is requested whole,
        // without decoding or re-encoding.
        assertEquals("colour=indigo%20blue&size=m", asked);

        // With the session expired the backend refuses the submit: a toast appears and the form
        // stays open with its fields, so a second submit succeeds once the session is valid again.
        MainScreenTest.expireSession("alice", true);
        shadowOf(submit).clickMenuItem(R.id.submit);
        waitFor(() -> "Something went wrong, try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(submit.isFinishing());
        MainScreenTest.expireSession("alice", false);
        shadowOf(submit).clickMenuItem(R.id.submit);
        waitFor(submit::isFinishing);
        // The stored base_url is the full address with its query.
        assertEquals(url, stored("Block print kurta").getString("base_url"));
    }

    @Test
    public void anUnreadablePageIsToldAndSubmitChecksItsFields() throws Exception {
        signIn("alice");
        SubmitActivity submit = start(new Intent(RuntimeEnvironment.getApplication(), SubmitActivity.class)
                .putExtra("post_url", "http://" + host + "/gone"));
        // The "/gone" address gets a 404, after which the form shows a read-error toast.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());

        // Fields are checked in order, name then about, each refusal naming the first empty one;
        // with both filled the submit still fails and nothing is stored under the typed name.
        shadowOf(submit).clickMenuItem(R.id.submit);
        assertEquals("Name field is missing!", ShadowToast.getTextOfLatestToast());
        ((EditText) submit.findViewById(R.id.name)).setText("Kurta");
        shadowOf(submit).clickMenuItem(R.id.submit);
        assertEquals("About field is missing!", ShadowToast.getTextOfLatestToast());
        ((EditText) submit.findViewById(R.id.about)).setText("Cotton");
        shadowOf(submit).clickMenuItem(R.id.submit);
        assertEquals("Something went wrong, try again", ShadowToast.getTextOfLatestToast());
        assertFalse(submit.isFinishing());
        assertEquals(null, stored("Kurta"));
    }
}
