/*
 * Builds the name/value form pairs sent with API requests. Every method starts with seven base
 * pairs: the app token, client id, platform and version from settings, then the stored user's id,
 * username and access token. It then appends each entry of the caller's map. getPostData also logs
 * the base pairs, while getPostGoogleData and getPostFBData build the same list without logging.
 * Any exception while filling the list is printed, and the pairs added so far are returned, so
 * callers get a shorter list rather than an error.
 */
package com.elvatec.android.functionality;

import android.content.Context;
import android.util.Log;

import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecSettings;

import elvatec.jsonparsing.UserDatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class Postdata {
	/**
	 * Static, so one handler reference is shared by every caller; each method replaces it on entry
	 * and reads it only after that.
	 */
	private static UserDatabaseHandler userdb;
	private static JSONObject jsonObjectamplitude;
	 private Context context;

    public Postdata(Context context) {
        this.context = context;
    }

    /**
     * Uses the context argument, not the one kept by the constructor, and passes a null map so no
     * extra pairs follow the base ones.
     */
    public List<NameValuePair> getPostData(Context context) {
        return getPostData(context, null);
    }
	   
    /////Function to create postdata 
	public static List<NameValuePair> getPostData(Context context, HashMap<String,String> passeddata) {
		
		// Each call builds its own list, so a list returned by an earlier call, or by a call on
		// another thread, is not changed by later ones.
		List<NameValuePair> postdata = new ArrayList<NameValuePair>();
		try{
		userdb = new UserDatabaseHandler(context);
		postdata.add(new BasicNameValuePair("app_token",ElvatecSettings.APP_TOKEN));
		postdata.add(new BasicNameValuePair("client_id", GlobalApplication.getELVATEC_CLIENT_ID()));
		postdata.add(new BasicNameValuePair("platform", ElvatecSettings.PLATFORM));
		postdata.add(new BasicNameValuePair("version", ElvatecSettings.VERSION));
		postdata.add(new BasicNameValuePair("user_id", String.valueOf(userdb.Get_User().getID())));
		postdata.add(new BasicNameValuePair("user_username", userdb.Get_User().getUName()));
		postdata.add(new BasicNameValuePair("access_token", userdb.Get_User().getToken()));
		
		
	
		// token values are masked so they never reach the log
		for (int i = 0; i < postdata.size(); i++) {
			// Runs before the caller's pairs are appended, so only the base pairs are ever logged;
			// for example, app_token and access_token print as *** while client_id prints its
			// value.
			Log.d("postdata - ",""+ postdata.get(i).getName()+ " - "+ (postdata.get(i).getName().endsWith("_token") ? "***" : postdata.get(i).getValue()));
		}
	
		// A null map adds nothing. Keys come in HashMap order, and a key equal to a base name such
		// as user_id adds a second pair rather than replacing the first.
		if(passeddata != null){
			Iterable<String> keys= passeddata.keySet();
			for (String key : keys)
			  {
			    String value = passeddata.get(key);
			    postdata.add(new BasicNameValuePair(key, value));

			  }
		}
		}catch(Exception e){
			// The exception stops the list where it failed, and nothing is rethrown.
			e.printStackTrace();
		 
		}
		return postdata;
}
	
	/**
	 * Same pairs and order as getPostData with a map, but nothing is logged.
	 */
	public static List<NameValuePair> getPostGoogleData(Context context, HashMap<String,String> passeddata) {
		
		List<NameValuePair> postdata = new ArrayList<NameValuePair>();
		try{
		userdb = new UserDatabaseHandler(context);
		postdata.add(new BasicNameValuePair("app_token",ElvatecSettings.APP_TOKEN));
		postdata.add(new BasicNameValuePair("client_id", GlobalApplication.getELVATEC_CLIENT_ID()));
		postdata.add(new BasicNameValuePair("platform", ElvatecSettings.PLATFORM));
		postdata.add(new BasicNameValuePair("version", ElvatecSettings.VERSION));
		postdata.add(new BasicNameValuePair("user_id", String.valueOf(userdb.Get_User().getID())));
		postdata.add(new BasicNameValuePair("user_username", userdb.Get_User().getUName()));
		postdata.add(new BasicNameValuePair("access_token", userdb.Get_User().getToken()));
		
		if(passeddata != null){
			Iterable<String> keys= passeddata.keySet();
			for (String key : keys)
			  {
			    String value = passeddata.get(key);
			    postdata.add(new BasicNameValuePair(key, value));

			  }
		}
		}catch(Exception e){
			e.printStackTrace();
		 
		}
		return postdata;
	}
	
	/**
	 * Builds exactly the same list as getPostGoogleData.
	 */
	public static List<NameValuePair> getPostFBData(Context context, HashMap<String,String> passeddata) {
		
		List<NameValuePair> postdata = new ArrayList<NameValuePair>();
		try{
		userdb = new UserDatabaseHandler(context);
		postdata.add(new BasicNameValuePair("app_token",ElvatecSettings.APP_TOKEN));
		postdata.add(new BasicNameValuePair("client_id", GlobalApplication.getELVATEC_CLIENT_ID()));
		postdata.add(new BasicNameValuePair("platform", ElvatecSettings.PLATFORM));
		postdata.add(new BasicNameValuePair("version", ElvatecSettings.VERSION));
		postdata.add(new BasicNameValuePair("user_id", String.valueOf(userdb.Get_User().getID())));
		postdata.add(new BasicNameValuePair("user_username", userdb.Get_User().getUName()));
		postdata.add(new BasicNameValuePair("access_token", userdb.Get_User().getToken()));
		
		if(passeddata != null){
			Iterable<String> keys= passeddata.keySet();
			for (String key : keys)
			  {
			    String value = passeddata.get(key);
			    postdata.add(new BasicNameValuePair(key, value));

			  }
		}
		}catch(Exception e){
			e.printStackTrace();
		 
		}
		return postdata;
	}
}
