package com.elvatec.android.functionality;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import elvatec.jsonparser.ServiceHandler;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Posts form data to the URL stored under "api_call" in the map, then calls onAnswered on the main
 * thread.
 */
public class SubmitSaveprofileFunctionality {
	private Context context;
	private HashMap<String, String> hashdata;
	private String status;

	public SubmitSaveprofileFunctionality(Context context1, HashMap<String, String> tempidHashMap) {
		context = context1;
		hashdata = tempidHashMap;
		new Saved_async().execute(hashdata);
	
	}
	

	
	// Posts the data to the "api_call" URL in the background
	private class Saved_async extends AsyncTask<HashMap<String, String>, Void, Void> {

		@Override
		protected Void doInBackground(HashMap<String, String>... passing) {
			try {
			
				ServiceHandler sh = new ServiceHandler();
				List<NameValuePair> postdatastr = Postdata
						.getPostData(context,passing[0]);
				// The whole map goes to getPostData, so api_call is also sent as a form field.
				String elvatec_url 				= passing[0].get("api_call");
				
				String jsonStr = sh.makeServiceCall(context,elvatec_url,ServiceHandler.POST, postdatastr);
				 
				// Any response containing "error" anywhere counts as failure. A null response
				// throws, is caught below, and leaves status unchanged.
				if(jsonStr.contains("error")){
					status="Error, please try again!";
				}else{
					// A URL containing "edit" means an edit, which gets the short message.
					if(elvatec_url.contains("edit")){
						status="Saved";
					}else{
						status="Thanks! Your submission is being reviewed by our panel of stylists for displaying on elvatec.";
					}
				}
				
				Log.d("SAVE PROFILE RESPONSE", "=> "+ jsonStr);
				
			} catch (Exception e) {
				e.printStackTrace();
				e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onAnswered(status != null && !status.startsWith("Error"));
		}

	}

	/**
	 * Called once the call has ended: saved is false when no answer came or the answer holds
	 * "error". Does nothing unless a caller overrides it.
	 */
	protected void onAnswered(boolean saved) {
	}
}
