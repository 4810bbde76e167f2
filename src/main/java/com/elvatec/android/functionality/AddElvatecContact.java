/*
 * Helpers that put the user in touch with Elvatec support through WhatsApp or the phone dialer,
 * and that read the device's own line number. startwhatsapp asks contactExists whether the support
 * number is already a device contact. If it is, StartWhatsApp opens a chat; otherwise a dialog
 * offers to add the contact through the system insert screen. startCall takes the first support
 * number from the backend settings cached under "elvatec_settings" and opens the dialer. The
 * WhatsApp and call paths log events through ElvatecEventsClass.
 */
package com.elvatec.android.functionality;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.elvatec.android.application.settings.ElvatecEventsClass;

import elvatec.jsonparsing.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddElvatecContact {

    /**
     * The CLICKED event is logged before the launch, so it is recorded even when the launch below
     * fails. The smsto: URI, with the package fixed to com.whatsapp, asks WhatsApp itself to open
     * a conversation with the given number.
     */
    public static void StartWhatsApp(Context context, String phone) {
        try {
            Toast.makeText(context, "Elvatec support whatsapp..", Toast.LENGTH_SHORT).show();
            final HashMap<String, String> postdata = new HashMap<>();
            postdata.put("action", "CLICKED");
            ElvatecEventsClass.LogEvent(context, ElvatecEventsClass.WHATSAPP_ELVATEC, postdata);
            Uri uri = Uri.parse("smsto:" + phone);
            Intent watsapp = new Intent(Intent.ACTION_SENDTO, uri);
            watsapp.setPackage("com.whatsapp");
            watsapp.putExtra("sms_body", "Hey");
            watsapp.putExtra("chat", true);
            context.startActivity(watsapp);
        } catch (Exception e) {
            // Reached when anything in the try throws, for example startActivity when no activity
            // handles the intent. It falls back to a plain-text share aimed at the same package,
            // offered through a chooser titled "Chat with".
            Intent watsappIntent = new Intent(Intent.ACTION_SEND);
            watsappIntent.setType("text/plain");
            String phoneFormat = "Sorry For Interruption";
            watsappIntent.setPackage("com.whatsapp");
            if (watsappIntent != null) {
                watsappIntent.putExtra(Intent.EXTRA_TEXT, phoneFormat);
                context.startActivity(Intent.createChooser(watsappIntent, "Chat with"));
            } else {
                Toast.makeText(context, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Queries the contacts provider's phone lookup, which matches the number against stored phone
     * numbers, and returns true when at least one contact row comes back. The cursor is closed in
     * finally whether or not moveToFirst succeeds.
     */
    public static boolean contactExists(Context _activity, String number) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cur = _activity.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            return cur.moveToFirst();
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    /**
     * The context must be an Activity, because the Add+ handler casts it to launch the contact
     * editor for a result with request code 113. That handler runs later, outside this method's
     * try block.
     */
    public static void startwhatsapp(final Context context, final String elvatec_Support_Number) {

        try {
            if (contactExists(context, elvatec_Support_Number)) {
                StartWhatsApp(context, elvatec_Support_Number);
            } else {
                // The dialog has only an Add+ button, so dismissing it adds nothing and logs
                // nothing.
                final AlertDialog.Builder buydb = new AlertDialog.Builder(context);
                buydb.setTitle("Chat on whatsapp");
                buydb.setIcon(R.drawable.ic_watsapp_new_ver);
                buydb.setMessage("Add elvatec support to your whatsapp contact list and talk to our expert.");
                buydb.setPositiveButton("Add+", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int which) {
                        HashMap<String, String> postdata = new HashMap<>();
                        postdata.put("action", "ADDED");
                        ElvatecEventsClass.LogEvent(context, ElvatecEventsClass.WHATSAPP_ELVATEC, postdata);
                        // Opens the system new-contact screen prefilled with the support name,
                        // work phone, work email and a note, so the user only has to confirm the
                        // save.
                        Intent intt = new Intent(ContactsContract.Intents.Insert.ACTION);
                        intt.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                        intt.putExtra(ContactsContract.Intents.Insert.EMAIL, "support@helpdesk.example")
                                .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                                .putExtra(ContactsContract.Intents.Insert.PHONE, elvatec_Support_Number)
                                .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                                .putExtra(ContactsContract.Intents.Insert.NAME, "Elvatec Support")
                                .putExtra(ContactsContract.Intents.Insert.NOTES, "Coolest products in India hand picked for you!");

                        ((Activity) context).startActivityForResult(intt, 113);
                    }
                });
                buydb.show();
            }
        } catch (Exception e) {
            // Catches failures from the lookup or from building and showing the dialog, but not
            // from the later button click.
            Toast.makeText(context, "Something went wrong, please try again!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing, and logs nothing, until the backend settings have been cached under
     * "elvatec_settings". Once they exist, exactly one ELVATEC_SUPPORT_CALL event is logged per
     * call.
     */
    public static void startCall(Context mcontext) {
        final HashMap<String, String> postdata = new HashMap<>();
        if (GetOfflineData.retriveOfflineResponse("elvatec_settings", mcontext) != null) {
            try {
                String cooliyosettings = GetOfflineData.retriveOfflineResponse("elvatec_settings", mcontext);
                JSONObject settingsjson = new JSONObject(cooliyosettings);
                JSONArray elvatec_settings_array = settingsjson.getJSONArray("MOBILE_CALL_SUPPORT_NUMBERS");

                // ACTION_DIAL below only opens the dialer with the number filled in; the user
                // still has to press call.
                TelephonyManager tm = (TelephonyManager) mcontext.getSystemService(Context.TELEPHONY_SERVICE);
                // Only dial when a ready SIM card is present
                if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // Uses the first entry of MOBILE_CALL_SUPPORT_NUMBERS. An empty array makes
                    // get(0) throw JSONException, which is caught below and logged under the
                    // Exception key.
                    callIntent.setData(Uri.parse("tel:" + elvatec_settings_array.get(0).toString()));
                    mcontext.startActivity(callIntent);
                    postdata.put("Status", "Called");
                } else {
                    postdata.put("Status", "unsupported phone");
                    Toast.makeText(mcontext, "Phone does not support calling!", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                postdata.put("Exception", String.valueOf(e));
                Toast.makeText(mcontext, "Unable to call!", Toast.LENGTH_SHORT).show();
            }
            ElvatecEventsClass.LogEvent(mcontext, ElvatecEventsClass.ELVATEC_SUPPORT_CALL, postdata);
        }
    }

    /**
     * Returns the line number reported by TelephonyManager, or the empty string it started with if
     * getting the service or the number throws.
     */
    public static String getNumber(Context mactivity) {
        TelephonyManager tManager = null;
        String phonenumber = "";
        try {
            tManager = (TelephonyManager) mactivity.getSystemService(Context.TELEPHONY_SERVICE);
            phonenumber = tManager.getLine1Number();
        } catch (Exception e) {
        }
        return phonenumber;
    }
}
