/*
 * Sends product save and unsave requests to the backend on AsyncTask threads. One constructor
 * handles a single map and picks the endpoint from a type string; the other saves a list of pins
 * with one request each. Both set SAVE_URL before starting tasks. Every task builds its form with
 * Postdata.getPostData, so the base user pairs come first.
 */
package com.elvatec.android.functionality;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.parsingobjects.Pin;

import elvatec.jsonparser.ServiceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public final class SaveFunctionality {
	private Context context;
	// URL to save the product
	private String SAVE_URL = "";

	public SaveFunctionality(Context context1, HashMap<String, String> save_data, String type) {
		context = context1;
		// The toast and analytics event fire before the request runs, whatever the server answers.
		// A type other than "save" or "unsave" leaves SAVE_URL empty and skips both, yet the task
		// still starts.
		if(type.equals("save")){
			setSAVE_URL(ElvatecSettings.APICall.ELVATEC_SAVE_PRODUCT);
			Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
			ElvatecEventsClass.LogEvent(context,ElvatecEventsClass.PRODUCT_SAVE,save_data);
		}else if(type.equals("unsave")){
			setSAVE_URL(ElvatecSettings.APICall.ELVATEC_UNSAVE_PRODUCT);
			Toast.makeText(context, "Unsaved", Toast.LENGTH_SHORT).show();
			ElvatecEventsClass.LogEvent(context,ElvatecEventsClass.PRODUCT_UNSAVE,save_data);
		}
		new save_async().execute(save_data);
	}

	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SaveFunctionality(Context context1, HashMap<String, String> save_data, ArrayList<Pin> arrProduct) {
		context = context1;
		setSAVE_URL(ElvatecSettings.APICall.ELVATEC_SAVE_PRODUCT);
		// From API 11, plain execute runs tasks one after another, so the thread pool is asked for
		// explicitly to send the pins in parallel; older versions already run execute on a pool.
		if(Build.VERSION.SDK_INT>=11)
        {
		for(int t=0;t<arrProduct.size();t++)
		{
			HashMap<String, String> trend_save = new HashMap<String, String>();
			// item_id and pin_id both take the pin's id.
			trend_save.put("submitter_id", arrProduct.get(t).getSubmitterId());
			trend_save.put("item_id", arrProduct.get(t).getId());
			trend_save.put("pin_id", arrProduct.get(t).getId());
	    	new save_async().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,trend_save);
			
			
		}
        }else{
        	for(int t=0;t<arrProduct.size();t++)
    		{
    			HashMap<String, String> trend_save = new HashMap<String, String>();
    			trend_save.put("submitter_id", arrProduct.get(t).getSubmitterId());
    			trend_save.put("item_id", arrProduct.get(t).getId());
    			trend_save.put("pin_id", arrProduct.get(t).getId());
    	    	new save_async().execute(trend_save);
    			
    			
    		}
        	
        }
		
	}
	
	// Posts the save request in the background
	public class save_async extends AsyncTask<HashMap<String, String>, Void, Void> {

		@Override
		protected Void doInBackground(HashMap<String, String>... passing) {
			try {
				
			
				ServiceHandler sh = new ServiceHandler();
				// Only the first map is used, so one task sends one request.
				List<NameValuePair> postdatastr = Postdata.getPostData(context,passing[0]);
				
				String jsonStr = sh.makeServiceCall(context,getSAVE_URL(),ServiceHandler.POST, postdatastr);
				Log.d("ftexp SAVED ", "prod saved " + jsonStr);
			} catch (Exception e) {
				e.printStackTrace();
				e.getMessage();
			}
			return null;
		}
	}

	/**
	 * @return the sAVE_URL
	 */
	private String getSAVE_URL() {
		return SAVE_URL;
	}

	/**
	 * @param sAVE_URL the sAVE_URL to set
	 */
	private void setSAVE_URL(String sAVE_URL) {
		SAVE_URL = sAVE_URL;
	}
}
