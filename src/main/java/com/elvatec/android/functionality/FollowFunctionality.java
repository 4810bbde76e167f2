/*
 * Sends a follow or unfollow request for one user as soon as the object is built. The constructor
 * picks the endpoint, shows a toast and logs an analytics event, then starts a background task
 * that posts the same map to that endpoint. The task reads the endpoint through the outer
 * instance, so the endpoint must be set before execute is called. The server's reply is not read.
 */
package com.elvatec.android.functionality;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;

import elvatec.jsonparser.ServiceHandler;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public final class FollowFunctionality {
	private String FOLLOW_URL="";
	private Context context;
	HashMap<String, String> postdata;
	public FollowFunctionality(Context context,String action,String user)
	{
		
		this.context=context;
		 // The same user value goes under both follows_id and followed, and this one map is both
		 // the analytics payload and the request body.
		 postdata = new HashMap<String, String>();
         postdata.put("follows_id",user);
  	     postdata.put("followed",user);
  	   
		// Any action other than these two leaves FOLLOW_URL as the empty string and shows no toast
		// or event, but the task below is still started.
		if(action.equals("unfollow"))
		{
			setFOLLOW_URL(ElvatecSettings.APICall.ELVATEC_UNFOLLOW);
			Toast.makeText(context,"Unfollowed",Toast.LENGTH_LONG).show();
			ElvatecEventsClass.LogEvent(context,ElvatecEventsClass.UNFOLLOW,postdata);
		}
		else if(action.equals("follow"))
		{
			setFOLLOW_URL(ElvatecSettings.APICall.ELVATEC_FOLLOW);
			Toast.makeText(context,"Following",Toast.LENGTH_LONG).show();
			ElvatecEventsClass.LogEvent(context,ElvatecEventsClass.FOLLOW,postdata);
		}
		new Follow_async().execute(postdata);
	}
	 private String getFOLLOW_URL() {
		return FOLLOW_URL;
	}

	private void setFOLLOW_URL(String fOLLOW_URL) {
		FOLLOW_URL = fOLLOW_URL;
	}
	public class Follow_async extends AsyncTask<HashMap<String, String>, Void, Void> {

		@Override
		protected Void doInBackground(HashMap<String, String>... passing) {

			// Runs on a background thread. Any exception from building or sending the request is
			// printed and swallowed, so the caller gets no sign of failure.
			try {
				ServiceHandler sh = new ServiceHandler();		
				List<NameValuePair> postdatastr = Postdata.getPostData(context,passing[0]);
               sh.makeServiceCall(context,getFOLLOW_URL(),ServiceHandler.POST,postdatastr);
			} catch (Exception e) {
				e.printStackTrace();
				e.getMessage();
			}

			return null;
			
		}
		
		}
	

}
