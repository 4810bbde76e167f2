/*
 * Tests that an install referrer broadcast is kept in the "trackingDetail" preferences until the
 * next sign-in reports it. After the broadcast the referrer is stored. Signing in through the form
 * then records a "download_tracking" event whose query holds the referrer and the username, and
 * the stored referrer is removed.
 */
package com.elvatec.android.referrer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.SigninActivity;
import elvatec.testing.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The install referrer is kept until the next sign-in reports it. */
public class InstallReferrerTest extends AppTest {

    /**
     * Returns the first "download_tracking" event in the store's events, or null while there is
     * none.
     */
    private static JSONObject tracking() {
        JSONArray events = BackendServer.store().list("events");
        for (int i = 0; i < events.length(); i++) {
            if ("download_tracking".equals(events.optJSONObject(i).optString("kind"))) return events.optJSONObject(i);
        }
        return null;
    }

    @Test
    public void theReferrerIsReportedAtTheNextSignIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        // The broadcast is delivered on the main looper, so it is idled before the preference is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences kept = app.getSharedPreferences("trackingDetail", Context.MODE_PRIVATE);
        assertEquals("utm_source=friend", kept.getString("referrer", null));

        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        ((EditText) signin.findViewById(R.id.editTextUserNameToLogin)).setText("alice");
        ((EditText) signin.findViewById(R.id.editTextPasswordToLogin)).setText("alice123");
        signin.findViewById(R.id.buttonSignIn).performClick();
        // Both the event and the removal of the kept referrer are awaited, since they can land at
        // different moments.
        waitFor(() -> tracking() != null && !kept.contains("referrer"));
        JSONObject query = tracking().getJSONObject("query");
        assertEquals("utm_source=friend", query.getString("referrer"));
        assertEquals("alice", query.getString("username"));
    }
}
