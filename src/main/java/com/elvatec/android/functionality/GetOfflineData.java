/*
 * Wraps the app's default SharedPreferences as a string cache keyed by page or setting name, plus
 * a string-set store for buy ids. Each method fetches the preferences again from the given context
 * into shared static fields, and each save commits synchronously. getdata combines the read and
 * the write to choose between a fresh server response and the cached copy.
 */
package com.elvatec.android.functionality;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GetOfflineData {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;


    public static String retriveOfflineResponse(String preferenceName, Context context) {

        // Get SharedPreferences
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the key was never saved, and getdata relies on that null to tell a
        // missing cache from a stored value.
        String jsonString = prefs.getString(preferenceName, null);
        return jsonString;
    }

    public static void saveOfflineResponse(String preferenceName, String jsonString, Context context) {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        prefsEditor.putString(preferenceName, jsonString);
        prefsEditor.commit();
    }


    public static Set<String> retriveBuyIds(String preferenceName, Context context) {

        // Get SharedPreferences
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the key is absent, not an empty set.
        Set<String> buyIds = prefs.getStringSet(preferenceName, null);
        return buyIds;
    }

    public static void saveBuyIds(String preferenceName, ArrayList<String> prefName, Context context) {
        // Copying into a HashSet drops duplicate ids and does not keep the list order.
        Set<String> buyIds = new HashSet<String>(prefName);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        prefsEditor.putStringSet(preferenceName, buyIds);
        prefsEditor.commit();
    }


    /**
     * A true calltype prefers the cache. Example with cached "A" and jsonStr "B": true returns
     * "A", and false returns "B" without overwriting the cache. With no cache, "B" is saved and
     * returned, and a null jsonStr gives "". An exception returns whatever was set before it.
     */
    public static String getdata(Context context, String pagename, String jsonStr, Boolean calltype) {
        String returnapidataString = "";

        try {
            if (GetOfflineData.retriveOfflineResponse(pagename,
                    context.getApplicationContext()) != null) {
                if (calltype) {
                    returnapidataString = GetOfflineData.retriveOfflineResponse(pagename,
                            context.getApplicationContext());
                } else {
                    if (jsonStr != null) {
                        returnapidataString = jsonStr;

                    } else {
                        returnapidataString = GetOfflineData.retriveOfflineResponse(pagename,
                                context.getApplicationContext());

                    }
                }
            } else {
                if (jsonStr != null) {
                    GetOfflineData.saveOfflineResponse(pagename, jsonStr,
                            context.getApplicationContext());
                    returnapidataString = jsonStr;

                } else {
                    returnapidataString = "";
                }
            }

        } catch (Exception e) {

        }
        return returnapidataString;
    }

}
