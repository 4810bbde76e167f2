/*
 * Drives the image-search flow end to end through Robolectric and the backend test server. A
 * picture taken or picked on ImageSearchActivity passes a crop step and is uploaded. Its upload
 * key then travels in a HashMap extra to SubcategoryActivity, whose submit starts
 * TrendingLatestActivity. The @Before method signs a user in and reports a camera to the package
 * manager. The crop and choose helpers answer the crop request and pick a subcategory row, and
 * they must run in that order within a flow, because the crop answer is what leads to the upload
 * and the subcategory screen.
 */
package com.elvatec.android.search.imagesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.search.CategoryresultsActivity;
import com.elvatec.android.search.SearchMainFragmentActivity;
import com.elvatec.android.search.SearchTest;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.R;
import elvatec.testing.AppTest;
import elvatec.trendinglatest.TrendingLatestActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Image search: picture, crop, upload, subcategory, results. */
public class ImageSearchTest extends AppTest {

    @Before
    public void aSignedInUserWithACamera() throws Exception {
        signIn("alice");
        // With the camera feature present ImageSearchActivity stays open; the last test clears it
        // to show that the screen closes itself without one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** Returns the crop step's answer: a picture of the given size. */
    private static void crop(Activity a, int size) {
        // Takes the pending start-for-result, so crop may be called only after the camera or
        // gallery result has led the activity to request cropping; the action check fails the test
        // otherwise.
        Intent cropping = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", cropping.getAction());
        Bitmap picture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The seeded noise gives the same pixels on every run instead of one flat colour; OR-ing
        // 0xff000000 sets the alpha byte of each ARGB_8888 pixel, so every pixel is opaque.
        java.util.Random noise = new java.util.Random(1);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) picture.setPixel(x, y, noise.nextInt() | 0xff000000);
        // The cropped bitmap comes back in the "data" extra; this helper returns nothing, and the
        // upload or the size refusal follows from this result.
        shadowOf(a).receiveResult(cropping, Activity.RESULT_OK, new Intent().putExtra("data", picture));
    }

    /** Picks the subcategory row at the position and submits it. */
    private static Intent choose(SubcategoryActivity subcategories, int position) {
        RecyclerView rows = subcategories.findViewById(R.id.recyclerView);
        rows.scrollToPosition(position);
        // RecyclerView has no holder for a position until a layout pass binds it after scrolling,
        // so clicking any earlier would dereference null.
        waitFor(() -> rows.findViewHolderForAdapterPosition(position) != null);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Submitting with no row picked shows a toast instead of starting anything, as the
        // fallback test checks.
        subcategories.findViewById(R.id.submit_search_btn).performClick();
        return nextStarted();
    }

    @Test
    public void aPhotoIsUploadedAndItsSubcategoryProductsShown() throws Exception {
        SearchMainFragmentActivity search = Robolectric.buildActivity(SearchMainFragmentActivity.class).setup().get();
        search.findViewById(R.id.image_search).performClick();
        ImageSearchActivity image = start(nextStarted());
        View guidelines = image.findViewById(R.id.done_instructions_linear);
        // Dismissing the instructions hides the guidelines panel before the camera can be used.
        image.findViewById(R.id.done_instructions_btn).performClick();
        assertEquals(View.GONE, guidelines.getVisibility());

        image.findViewById(R.id.camera).performClick();
        Intent camera = shadowOf(image).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data; the activity moves on to its crop request, which crop
        // answers.
        shadowOf(image).receiveResult(camera, Activity.RESULT_OK, null);
        // A 40 by 40 picture is small enough to be sent, while the 400 by 400 picture in the last
        // test is refused.
        crop(image, 40);
        // The upload runs off the main thread, so the test waits for the subcategory screen to
        // start before reading the store.
        Intent next = SearchTest.waitForStart(SubcategoryActivity.class);
        JSONObject upload = BackendServer.store().list("uploads").getJSONObject(0);
        assertEquals(BackendServer.store().userByName("alice").get("id"), upload.get("user"));
        // The upload's qimg key is what the subcategory screen receives under "qimg" in the
        // "intent_extraa" map.
        assertEquals(upload.getString("qimg"), ((HashMap<?, ?>) next.getSerializableExtra("intent_extraa")).get("qimg"));

        // Row 1 leads to results fetched from the image-search endpoint, and exactly two products
        // are expected once loading finishes.
        Intent results = choose(start(next), 1);
        assertEquals(ElvatecSettings.APICall.ELVATEC_IMAGE_SEARCH, results.getStringExtra("base_url"));
        TrendingLatestActivity tops = start(results);
        waitFor(() -> SearchTest.shown(tops).size() == 2);
        assertTrue(SearchTest.shown(tops).containsAll(List.of("Indigo cotton kurta", "Denim jacket")));
    }

    @Test
    public void aFailedImageSearchFallsBackToTheSubcategoryTag() throws Exception {
        // A map naming an upload that was never made is passed straight to the subcategory screen,
        // so the image search for it fails.
        HashMap<String, String> unknown = new HashMap<>();
        unknown.put("qimg", "gone");
        unknown.put("hid", "0");
        SubcategoryActivity subcategories = start(new Intent(RuntimeEnvironment.getApplication(), SubcategoryActivity.class).putExtra("intent_extraa", unknown));
        subcategories.findViewById(R.id.submit_search_btn).performClick();
        assertEquals("Please select a subcategory", ShadowToast.getTextOfLatestToast());

        // Row 8 starts the results screen, which finishes and starts CategoryresultsActivity with
        // the subcategory URL at the same index 8.
        TrendingLatestActivity none = start(choose(subcategories, 8));
        Intent next = SearchTest.waitForStart(CategoryresultsActivity.class);
        assertEquals(ElvatecSettings.subcategoryurl[8], next.getStringExtra("next_url"));
        assertTrue(none.isFinishing());
        CategoryresultsActivity kitchen = start(next);
        waitFor(() -> SearchTest.shown(kitchen).size() == 2);
        assertTrue(SearchTest.shown(kitchen).containsAll(List.of("Copper water bottle", "Wooden serving tray")));
    }

    @Test
    public void aGalleryPictureTooLargeIsNotSentAndNoCameraClosesTheScreen() throws Exception {
        ImageSearchActivity image = Robolectric.buildActivity(ImageSearchActivity.class).setup().get();
        image.findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(image).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A gallery pick answers with a content URI, after which the activity asks for a crop just
        // as on the camera path.
        shadowOf(image).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // A 400 by 400 noise picture is over the upload limit: a toast tells the user and nothing
        // reaches the server.
        crop(image, 400);
        assertEquals("Try uploading a low size image!", ShadowToast.getTextOfLatestToast());
        // The store may have no uploads list at all when nothing was sent, so null counts as zero.
        assertEquals(0, BackendServer.store().list("uploads") == null ? 0 : BackendServer.store().list("uploads").length());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        // Without a camera the activity finishes during its own setup.
        assertTrue(Robolectric.buildActivity(ImageSearchActivity.class).setup().get().isFinishing());
    }
}
