/*
 * Follows an in-store product through the form and list screens. SQLiteDemoActivityfrtry shows the
 * last GPS fix and its address, asks for a photo through a dialog, and saves the price, name,
 * locality and tags. The Instore fragment then lists the product in a grid whose cell opens
 * DisplayImageActivity. The first test runs that whole path, including a view rebuilt after detach
 * and attach. The second swaps in a Geocoder shadow with no lookup result and gives a gallery
 * answer without a bitmap.
 */
package com.example.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import elvatec.jsonparsing.R;
import elvatec.testing.AppTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A product photographed and saved in store, listed by Instore and opened. */
public class InstoreTest extends AppTest {

    private static String text(Activity a, int id) {
        // Reads a view's text as a string; EditText fields work too, being TextViews.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aSavedProductIsListedAndOpened() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.5);
        here.setLongitude(77.25);
        // The form reads the last known GPS location while it is set up, so the location is fixed
        // before the activity is built.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SQLiteDemoActivityfrtry form = Robolectric.buildActivity(SQLiteDemoActivityfrtry.class).setup().get();
        assertEquals("12.5", text(form, R.id.TextView02ltsql));
        assertEquals("77.25", text(form, R.id.TextView04lgsql));

        // The photo-source dialog opens with the form; item 0 asks for the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The camera answers with a 4 by 4 bitmap in the "data" extra.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        SeekBar price = (SeekBar) form.findViewById(R.id.seekBarprize);
        price.setProgress(300);
        // The label updates only when the touch ends, so the listener's stop callback is played;
        // progress 300 shows 800 here, while the listing below reads Rs.300.
        shadowOf(price).getOnSeekBarChangeListener().onStopTrackingTouch(price);
        assertEquals("800", text(form, R.id.price2));
        ((EditText) form.findViewById(R.id.namestorenew)).setText("Lamp");
        ((EditText) form.findViewById(R.id.addresssql)).setText("Indiranagar");
        ((EditText) form.findViewById(R.id.tags)).setText("decor");
        form.findViewById(R.id.SavePicturecamnew).performClick();
        // Saving restarts the form as a fresh activity and finishes this one.
        assertEquals(SQLiteDemoActivityfrtry.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(form.isFinishing());

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Instore instore = new Instore();
        // A bare FragmentActivity hosts the fragment, and commitNow creates its view at once so
        // the grid can be read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, instore).commitNow();
        GridView grid = (GridView) instore.getView().findViewById(R.id.list);
        View cell = grid.getAdapter().getView(0, null, grid);
        String name = "Rs.300 - Lamp,Locality:Indiranagar,decor.";
        assertEquals(name, ((TextView) cell.findViewById(R.id.instore_name)).getText().toString());
        grid.performItemClick(cell, 0, 0);
        Intent open = nextStarted();
        assertEquals(DisplayImageActivity.class.getName(), open.getComponent().getClassName());
        // The opening intent's extras are given to both display screens, and each shows the same
        // text and a bitmap.
        for (Class<? extends Activity> screen : new Class[] {DisplayImageActivity.class, TestapiActivity.class}) {
            Activity shown = start(new Intent(open).setClass(host, screen));
            assertEquals(name, text(shown, R.id.description));
            assertNotNull(((BitmapDrawable) ((ImageView) shown.findViewById(R.id.productview)).getDrawable()).getBitmap());
        }

        // the grid's view made again (back from the back stack) lists the product once
        host.getSupportFragmentManager().beginTransaction().detach(instore).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(instore).commitNow();
        // A count of 1 shows that the list is rebuilt, not appended to, when the view is made
        // again.
        assertEquals(1, ((GridView) instore.getView().findViewById(R.id.list)).getAdapter().getCount());
    }

    /** A device with no geocoding backend, whose lookup gives no list. */
    @Implements(Geocoder.class)
    public static class NoGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returning null instead of a list leaves the form with no address to fill.
            return null;
        }
    }

    @Test
    @Config(shadows = NoGeocoder.class)
    public void aPlaceWithNoAddressAndAPickWithNoBitmapLeaveTheFormOpen() throws Exception {
        // Longitude is left at the Location default of 0.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.5);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SQLiteDemoActivityfrtry form = Robolectric.buildActivity(SQLiteDemoActivityfrtry.class).setup().get();
        assertEquals("12.5", text(form, R.id.TextView02ltsql));
        // With no geocoder result the address field stays empty.
        assertEquals("", text(form, R.id.addresssql));

        // the picker answers with the image's address and extras, but no bitmap
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")).putExtra("orientation", 0));
        // Without a bitmap the form is not closed.
        assertFalse(form.isFinishing());
    }
}
