/*
 * Exercises ImageDetailedViewPagerActivity, the product page, as a signed-in user reaches it by
 * product id, by a web link or from a chat card. byId builds the id intent, and open starts it and
 * polls until the first album image is visible and the similar-products grid holds a card. The
 * grid helpers count and read those cards past the grid's header views. Tests change the backend
 * store before opening a page to shape what it receives. They then check views, toasts, dialogs
 * and recorded intents, starting those intents by hand when the next screen matters.
 */
package elvatec.trending;

import static elvatec.page_title_Strip_Style.MainScreenTest.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.hopscotch.Hopscotchpager;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.search.CategoryresultsActivity;
import com.elvatec.android.search.SearchMainFragmentActivity;
import com.elvatec.android.util.Pinchzoom;
import com.elvatec.android.webview.WebViewActivity;
import com.etsy.android.grid.StaggeredGridView;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.HomeFlipper;
import elvatec.jsonparsing.R;
import elvatec.myprofile.MyProfileActivity;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.testing.AppTest;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Product detail and the album viewer. */
public class ProductDetailTest extends AppTest {

    /**
     * The id travels as a string extra under "product_id", such as "1" or "14".
     */
    static Intent byId(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), ImageDetailedViewPagerActivity.class).putExtra("product_id", id);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static StaggeredGridView grid(Activity a) {
        return (StaggeredGridView) a.findViewById(R.id.staggrid_view);
    }

    /**
     * The adapter count includes the grid's header views, which are subtracted. A grid not yet in
     * the layout counts as zero, so polling can start at once.
     */
    static int similar(Activity a) {
        StaggeredGridView g = grid(a);
        return g == null ? 0 : g.getAdapter().getCount() - g.getHeaderViewsCount();
    }

    static Pin similarPin(Activity a, int i) {
        // Card i sits after the header views in the adapter, so its position is offset by their
        // count.
        return (Pin) grid(a).getAdapter().getItem(grid(a).getHeaderViewsCount() + i);
    }

    /** Opens the page and waits for its album and similar products. */
    static ImageDetailedViewPagerActivity open(Intent i) throws Exception {
        ImageDetailedViewPagerActivity a = start(i);
        // Both conditions are needed: the album and the similar products arrive by separate calls,
        // and tests read either.
        waitFor(() -> similar(a) > 0 && a.findViewById(R.id.i0).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void productIdShowsTheStandInsProduct() throws Exception {
        signIn("alice");
        // The price is changed in the store before the page opens, so the 899.05 checked below can
        // only come from the backend's answer.
        BackendServer.store().product(1).put("price", "899.05");
        ImageDetailedViewPagerActivity a = open(byId("1"));
        assertEquals("Indigo cotton kurta", text(a, R.id.title));
        assertEquals("Indigo cotton kurta", a.getActionBar().getTitle());
        assertTrue(text(a, R.id.priceL).endsWith("899.05"));
        // an empty json_data (a string of its own, as a device's parser gives it) is no details,
        // not a broken product
        assertNotNull(Pin.fromJson(BackendServer.store().pinJson(BackendServer.store().product(1), null).put("json_data", new String(""))));
        assertTrue(text(a, R.id.original_priceL).endsWith("1299"));
        assertTrue(text(a, R.id.merchant_name).contains("Fab Store"));
        assertEquals("Hand-block printed cotton kurta.", text(a, R.id.description));
        assertEquals("Product submitted by Bob Mehta", text(a, R.id.submitter));
        assertEquals("2", text(a, R.id.savecount_details));
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.viewAvlblSize)).getChildCount());
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.LinearlayoutTags)).getChildCount());

        View more = a.findViewById(R.id.more_info_linear);
        // The more-info block starts hidden and each press flips it, so two presses bring it back
        // to GONE.
        assertEquals(View.GONE, more.getVisibility());
        a.findViewById(R.id.more_info_btn).performClick();
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("Ships in 3 days.", text(a, R.id.more_info_txt));
        a.findViewById(R.id.more_info_btn).performClick();
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void similarProductsOfTheCategoryOpenByTheirCard() throws Exception {
        signIn("alice");
        ImageDetailedViewPagerActivity a = open(byId("1"));
        // Five similar cards, each in FASHION and none of them product 1 itself.
        assertEquals(5, similar(a));
        for (int i = 0; i < 5; i++) {
            assertEquals("FASHION", similarPin(a, i).getProductCategory());
            assertFalse("1".equals(similarPin(a, i).getId()));
        }
        Pin card = similarPin(a, 0);
        // A freshly built view of the first card is clicked. The page it starts receives that
        // card's Pin, serialized under "DATA".
        grid(a).getAdapter().getView(grid(a).getHeaderViewsCount(), null, grid(a)).findViewById(R.id.imgurl).performClick();
        Intent next = nextStarted();
        assertEquals(card.getId(), ((Pin) next.getSerializableExtra("DATA")).getId());

        ImageDetailedViewPagerActivity b = start(next);
        assertEquals(card.getProductName(), text(b, R.id.title));
        // Back from a page opened from a card only finishes it and starts nothing, unlike the
        // notified page further on.
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void similarProductsLoadTheirNextPageOnScroll() throws Exception {
        signIn("alice");
        // Twelve copies of product 3 with ids 100 to 111 are added. Together with the first page's
        // five cards, the grid must reach 5 + 12 = 17, all ids distinct.
        for (int i = 0; i < 12; i++) {
            JSONObject p = new JSONObject(BackendServer.store().product(3).toString()).put("id", 100 + i);
            BackendServer.store().list("products").put(p);
        }
        ImageDetailedViewPagerActivity a = open(byId("1"));
        // dragged to the end as a person would, until the next page has come
        waitFor(() -> {
            // The scroll sits inside the poll, so each check drags to the end again until all 17
            // cards have arrived.
            scrollToEnd(grid(a));
            return similar(a) == 17;
        });
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 17; i++) ids.add(similarPin(a, i).getId());
        assertEquals(17, ids.size());
    }

    @Test
    public void linkOpensTheProductAndUpGoesToTheMainScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.elvatec.com/product/3/"));
        // The component is resolved through the package manager, so the link reaches whichever
        // activity the manifest's intent filters name for it.
        link.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        Activity signedOut = start(link);
        // Before anyone signs in, the link starts HomeFlipper and the opened activity finishes.
        assertEquals(HomeFlipper.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(signedOut.isFinishing());

        signIn("alice");
        ImageDetailedViewPagerActivity a = open(link);
        assertEquals("Canvas sneakers", text(a, R.id.title));
        // Up from a linked page starts the main screen, PageTitleStripFragmentActivity, and
        // finishes this one.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(PageTitleStripFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // With the notification extras, back also goes to the main screen rather than just
        // finishing.
        ImageDetailedViewPagerActivity notified = open(byId("3").putExtra("Pin_number", "ONE").putExtra("notified_user", "yes"));
        notified.onBackPressed();
        assertEquals(PageTitleStripFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());

        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.elvatec.com/tag/summer/"));
        // A link that names no product, sent straight to the detail class, ends in the "No such
        // product" message.
        ImageDetailedViewPagerActivity none = start(other.setClass(notified, ImageDetailedViewPagerActivity.class));
        waitFor(() -> none.findViewById(R.id.network).getVisibility() == View.VISIBLE);
        assertEquals("No such product", text(none, R.id.network));
    }

    @Test
    public void albumOpensAtTheTappedImageAndPagesWithZoom() throws Exception {
        signIn("alice");
        ImageDetailedViewPagerActivity a = open(byId("1"));
        // Tapping the third thumbnail, i2, opens the album at index 2; the main image opens it at
        // 0.
        a.findViewById(R.id.i2).performClick();
        Intent album = nextStarted();
        assertEquals(Hopscotchpager.class.getName(), album.getComponent().getClassName());
        Hopscotchpager h = start(album);
        ViewPager pager = (ViewPager) h.findViewById(R.id.hopscotch_pager);
        assertEquals(4, pager.getAdapter().getCount()); // 3 + id % 3 images in the stand-in
        assertEquals(2, pager.getCurrentItem());
        assertTrue(pager.findViewById(R.id.hopscotch_image) instanceof Pinchzoom);
        h.findViewById(R.id.done_hopscotch).performClick();
        assertTrue(h.isFinishing());

        a.findViewById(R.id.productview).performClick();
        Hopscotchpager main = start(nextStarted());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.hopscotch_pager)).getCurrentItem());

        // Started with no extras, the album still shows four pages.
        Hopscotchpager slides = start(new Intent(a, Hopscotchpager.class));
        assertEquals(4, ((ViewPager) slides.findViewById(R.id.hopscotch_pager)).getAdapter().getCount());
    }

    @Test
    public void saveStoresTheSaveOnce() throws Exception {
        signIn("alice");
        ImageDetailedViewPagerActivity a = open(byId("2"));
        assertEquals("1", text(a, R.id.savecount_details));
        a.findViewById(R.id.btsaveprod).performClick();
        // The count rises at once on the click, before the backend records the save; the wait then
        // confirms that save.
        assertEquals("2", text(a, R.id.savecount_details));
        JSONObject alice = BackendServer.store().userByName("alice");
        waitFor(() -> BackendServer.store().saved(alice, BackendServer.store().product(2)));

        ImageDetailedViewPagerActivity again = open(byId("2"));
        // Reopened after the save, the page disables its save button for a product already saved.
        assertFalse(again.findViewById(R.id.btsaveprod).isEnabled());
    }

    @Test
    public void shareOffersTheProductLinkFromTheMenuAndEachPagesHeader() throws Exception {
        signIn("alice");
        ImageDetailedViewPagerActivity a = open(byId("1"));
        // sharedText reads the chooser the menu item starts, then the text of the send intent it
        // wraps, which ends with the product's link path.
        shadowOf(a).clickMenuItem(R.id._share);
        assertTrue(sharedText().endsWith("product/1/"));

        for (int i = 0; i < 2; i++) {
            // For each of the first two cards, the page it opens shares its own link from the
            // share button, not product 1's.
            grid(a).getAdapter().getView(grid(a).getHeaderViewsCount() + i, null, grid(a)).findViewById(R.id.imgurl).performClick();
            ImageDetailedViewPagerActivity page = start(nextStarted());
            page.findViewById(R.id.shareproduct).performClick();
            assertTrue(sharedText().endsWith("product/" + similarPin(a, i).getId() + "/"));
        }
    }

    private static String sharedText() {
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void buyOpensThePaymentSheetUnlessOutOfStockOrShortOfPoints() throws Exception {
        signIn("bob");
        // Bob is given 20 points here, whatever his stored balance. Product 1 then opens the
        // payment sheet, marked by btnCOD.
        GetOfflineData.saveOfflineResponse("total_points", "20", RuntimeEnvironment.getApplication());
        ImageDetailedViewPagerActivity a = open(byId("1"));
        a.findViewById(R.id.btbuyprod).performClick();
        waitFor(() -> a.findViewById(R.id.btnCOD) != null);

        ImageDetailedViewPagerActivity out = open(byId("5"));
        out.findViewById(R.id.btbuyprod).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.out_of_stock), ShadowToast.getTextOfLatestToast());

        // Product 14 costs 300 points, and 300 − 20 = 280. That shortage shows both under the
        // price and in the toast, and the payment sheet does not appear.
        ImageDetailedViewPagerActivity reward = open(byId("14"));
        assertEquals("300 Points", text(reward, R.id.priceL));
        assertEquals("280 pts short", text(reward, R.id.txtShortPoints));
        reward.findViewById(R.id.btbuyprod).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are short by 280 points."));
        assertNull(reward.findViewById(R.id.btnCOD));
    }

    @Test
    public void submitterSaversTagsAndSizeChartLeadOn() throws Exception {
        signIn("alice");
        ImageDetailedViewPagerActivity a = open(byId("1"));
        // Both the peopledp and Tpimageview1 views open a dialog that has a follow button. The
        // first dialog is dismissed so the second is checked on its own.
        a.findViewById(R.id.peopledp).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.follow));
        ShadowDialog.getLatestDialog().dismiss();
        a.findViewById(R.id.Tpimageview1).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.follow));

        a.findViewById(R.id.submitter).performClick();
        Intent profile = nextStarted();
        assertEquals(MyProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the submitter id as the string "2".
        assertEquals("2", profile.getStringExtra("sub_id"));

        ((ViewGroup) a.findViewById(R.id.LinearlayoutTags)).getChildAt(1).performClick();
        // The second tag, at child index 1, opens category results with a query for that tag,
        // starting at offset 0 with a limit of 21.
        Intent tag = nextStarted();
        assertEquals(CategoryresultsActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("?format=json&limit=21&offset=0&tag=cotton", tag.getStringExtra("next_url"));

        // The size chart opens in WebViewActivity under the base URL. Once product 6 loses
        // size_chart_url, the same button only shows the no_size_chart toast.
        a.findViewById(R.id.hdSizeChart).performClick();
        Intent chart = nextStarted();
        assertEquals(WebViewActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(ElvatecSettings.ELVATEC_BASE_URL + "size-chart/tops", chart.getStringExtra("origin"));

        BackendServer.store().product(6).getJSONObject("sizes").remove("size_chart_url");
        ImageDetailedViewPagerActivity noChart = open(byId("6"));
        noChart.findViewById(R.id.hdSizeChart).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_size_chart), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensWhatsAppSupportAndSearch() throws Exception {
        signIn("alice");
        // The page opens only after the settings are stored offline, so they are present when it
        // builds the menu whose whatsappchat item is checked.
        waitFor(() -> GetOfflineData.retriveOfflineResponse("elvatec_settings", RuntimeEnvironment.getApplication()) != null);
        ImageDetailedViewPagerActivity a = open(byId("1"));
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.whatsappchat).isVisible());
        RoboCursor contact = new RoboCursor();
        // One contact row is served to the content resolver, and the chat intent takes that number
        // as an smsto: address for the com.whatsapp package.
        contact.setResults(new Object[][]{{1, "+911234567891", "Elvatec Support"}});
        shadowOf(a.getContentResolver()).setCursor(contact);
        shadowOf(a).clickMenuItem(R.id.whatsappchat);
        Intent whatsapp = nextStarted();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("smsto:+911234567891", whatsapp.getDataString());

        shadowOf(a).clickMenuItem(R.id.action_search);
        assertEquals(SearchMainFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void messageToTheMerchantLeavesThePageWorking() throws Exception {
        signIn("alice");
        ImageDetailedViewPagerActivity a = open(byId("1"));
        EditText box = (EditText) a.findViewById(R.id.msg_text);
        box.setText("Is M in stock?");
        a.findViewById(R.id.send_msg_txt).performClick();
        assertEquals("", box.getText().toString());
        // Two seconds of looper time pass so the send's answer can come back. The page must still
        // be open and showing product 1.
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(a.isFinishing());
        assertEquals("Indigo cotton kurta", text(a, R.id.title));
    }

    @Test
    public void buyFromAChatCardOpensThePaymentSheet() throws Exception {
        signIn("alice");
        // With call_from_chat_message the payment sheet opens without a buy click, so the page is
        // started directly rather than through open.
        ImageDetailedViewPagerActivity a = start(byId("1").putExtra("call_from_chat_message", true));
        waitFor(() -> a.findViewById(R.id.btnCOD) != null);
    }

    @Test
    public void aFailedAlbumCallLeavesTheSimilarProducts() throws Exception {
        signIn("alice");
        String url = ElvatecSettings.APICall.ELVATEC_ALBUM;
        // The album route is swapped for a handler that throws. The previous handler is put back
        // in finally, even if an assertion fails.
        BackendServer.Handler album = answer(url, r -> {
            throw new IllegalStateException("album down");
        });
        try {
            ImageDetailedViewPagerActivity a = start(byId("1"));
            Thread.sleep(1500); // both calls answered before their results are shown
            // The similar grid still fills with five cards while the first album image stays
            // hidden.
            waitFor(() -> similar(a) == 5);
            assertEquals(View.GONE, a.findViewById(R.id.i0).getVisibility());
        } finally {
            answer(url, album);
        }
    }
}
