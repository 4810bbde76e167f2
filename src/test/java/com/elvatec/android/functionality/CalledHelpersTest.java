/*
 * Tests helper classes that other screens call, each against the in-process backend store reached
 * through BackendServer.store(). It covers the URL edit dialog, the share-app call, bulk saving of
 * a pin list, the size picker for a pin and building post data on several threads at once. The
 * tests rely on AppTest's signIn and waitFor, and on nextStarted for the intents the app launches.
 */
package com.elvatec.android.functionality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.util.MiscUtility;
import com.elvatec.android.webview.WebViewActivity;

import elvatec.backend.BackendServer;
import elvatec.backend.Store;
import elvatec.jsonparsing.R;
import elvatec.testing.AppTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.NameValuePair;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Helpers other screens call. */
public class CalledHelpersTest extends AppTest {

    /**
     * For each product id, the store's pin JSON for that product (built with null as the second
     * argument) is appended to one JSONArray. Pin.fromJson then parses that array, so the pins
     * arrive in the same order as the ids, just as the app would parse a backend answer.
     */
    private static ArrayList<Pin> pins(int... ids) throws Exception {
        JSONArray json = new JSONArray();
        for (int id : ids) json.put(BackendServer.store().pinJson(BackendServer.store().product(id), null));
        return Pin.fromJson(json);
    }

    @Test
    public void editDialogOpensTheUrlAndShareAppOffersTheStoreLink() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EditDialog dialog = EditDialog.newInstance("Submit Url", "submit");
        dialog.show(host.getSupportFragmentManager(), "url");
        // Idling the main looper lets the dialog fragment's transaction run, so getDialog() and
        // its views exist before the test types into the field.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.getDialog().findViewById(R.id.editTextDialogUserInput)).setText("http://shop.example/lamp");
        dialog.getDialog().findViewById(R.id.post).performClick();
        // Tapping post with a URL entered should launch the web view screen, carrying that URL in
        // its "origin" extra.
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://shop.example/lamp", web.getStringExtra("origin"));

        ShareFunctionality.share_app(host);
        // The intent share_app starts wraps the actual share intent in EXTRA_INTENT; that inner
        // intent's text must end with the store link, and a toast confirms the share.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(ElvatecSettings.ELVATEC_PLAYSTORE_URL));
        assertEquals("Share elvatec", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bulkSaveSavesEveryProduct() throws Exception {
        signIn("chitra");
        // Only the constructor is called, so the saves it starts run asynchronously and the test
        // must poll the store instead of asserting at once.
        new SaveFunctionality(Robolectric.buildActivity(FragmentActivity.class).get(), new HashMap<String, String>(), pins(2, 4, 5));
        Store store = BackendServer.store();
        // The store's count of saves for user 3 is polled first, then each of the three products
        // is checked individually as saved by chitra.
        waitFor(() -> store.count("saves", "user", 3) == 4);
        for (int id : new int[] {2, 4, 5}) assertTrue(store.saved(store.userByName("chitra"), store.product(id)));
    }

    @Test
    public void onlyASizeInStockCanBeSelected() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // objPin and the selected size id are static, so the selection is reset first to keep an
        // earlier test's choice from leaking in.
        MiscUtility.resetSelectedSizeId();
        MiscUtility.objPin = pins(1).get(0);
        LinearLayout row = new LinearLayout(host);
        MiscUtility.showAvailableSizes(host, row);
        // Product 1's pin produces three size views in the row.
        assertEquals(3, row.getChildCount());
        // Clicking the third size leaves selected_size_id at 0, so that size cannot be chosen;
        // clicking the second sets 12 both on PaymentOptions and on the shared pin.
        row.getChildAt(2).performClick();
        assertEquals(0, PaymentOptions.selected_size_id);
        row.getChildAt(1).performClick();
        assertEquals(12, PaymentOptions.selected_size_id);
        assertEquals(12, MiscUtility.objPin.getSelected_size_id());
    }

    @Test
    public void postDataBuiltOnSeveralThreadsAtOnceStaysApart() throws Exception {
        signIn("alice");
        // Forty jobs on four threads make getPostData run concurrently, each with its own pin_id;
        // lists mixed up between calls would show a wrong size or a wrong value at index 7.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<List<NameValuePair>>> lists = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            HashMap<String, String> fields = new HashMap<>();
            fields.put("pin_id", String.valueOf(i));
            lists.add(threads.submit(() -> Postdata.getPostData(RuntimeEnvironment.getApplication(), fields)));
        }
        for (int i = 0; i < 40; i++) {
            List<NameValuePair> sent = lists.get(i).get();
            // Each list holds eight pairs; index 6 carries the signed-in user's value
            // ("test-alice") and index 7 the single field the caller passed.
            assertEquals(8, sent.size());
            assertEquals("test-alice", sent.get(6).getValue());
            assertEquals(String.valueOf(i), sent.get(7).getValue());
        }
        threads.shutdown();
    }
}
