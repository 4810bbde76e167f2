/*
 * Handles the install-referrer broadcast by logging a "Referrer" event through ElvatecEventsClass
 * and saving any referrer string in the private "trackingDetail" preferences. The event carries
 * the referrer under "camp", or Result=NULL when the action or the extra does not match. Any
 * exception in the try block is caught and logged as a "Referrer" event holding the exception
 * text.
 */
package com.elvatec.android.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvatec.android.application.settings.ElvatecEventsClass;

import java.util.HashMap;

public final class InstallReferrerReceiver extends BroadcastReceiver {
	
	public InstallReferrerReceiver(){
		Log.v("on receive ", "installer");
		
	}
    @Override
    public void onReceive(Context context, Intent intent) {
    	try{
        HashMap<String, String> data_extra = new HashMap<String, String>();
        // The result is discarded, but an intent with no extras throws here, which sends control
        // to the catch branch.
        intent.getExtras().toString();
        String playstoreCampaignReferrer = intent.getStringExtra("referrer");
        // Both the action check and a non-null extra are needed for "camp"; every other
        // combination logs Result=NULL.
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && playstoreCampaignReferrer != null) {
            data_extra.put("camp",playstoreCampaignReferrer);
            ElvatecEventsClass.LogEvent(context, "Referrer", data_extra);
        } else {
        	data_extra.put("Result","NULL");
        	ElvatecEventsClass.LogEvent(context, "Referrer", data_extra);
           
        }
        // Saving depends only on the referrer being present and not on the action, so a referrer
        // that arrives with another action is still stored.
        if(playstoreCampaignReferrer != null)
        {
        	SharedPreferences sharedPreferences = context.getSharedPreferences("trackingDetail",Context.MODE_PRIVATE);
        	SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            // clear() removes every key in "trackingDetail" first, so the file holds only the
            // latest referrer; commit() writes synchronously before onReceive returns.
            sharedPreferencesEditor.clear();
            sharedPreferencesEditor.putString("referrer", playstoreCampaignReferrer);
	       	sharedPreferencesEditor.commit();
        }

        }
        catch (Exception e) {
        	HashMap<String, String> data_extra = new HashMap<String, String>();
        	data_extra.put("Exception", ""+e);
         	ElvatecEventsClass.LogEvent(context, "Referrer", data_extra);
		}
    }

}
