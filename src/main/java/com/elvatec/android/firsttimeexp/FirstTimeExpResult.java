/*
 * Saves the chosen products to the server and then moves to the home feed. The pins arrive as an
 * intent extra; their ids are joined with commas and posted with an origin code by a background
 * task. The first two product images are shown meanwhile. On success it opens
 * PageTitleStripFragmentActivity and finishes; on failure it stores the id list offline and shows
 * an error message. In both cases it logs a Done event.
 */
package com.elvatec.android.firsttimeexp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.ConnectivityCheckfunctionality;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.functionality.Postdata;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.util.ResizableImageView;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstTimeExpResult extends Activity {
	
	private ProgressBar progress;
	private ArrayList<Pin> selectedProducts;
	private ResizableImageView imgProduct1, imgProduct2;
	private TextView network;
	private static Context context;
	
	/**
	 * Raw list of pin ids, used only to build the comma-joined prodIds string.
	 */
	private ArrayList productIds = null;
	private HashMap<String, String> logdata = null;
	/**
	 * Set by the background task on a "false" status or a JSON parse failure; null means success.
	 */
	private String errored = null;
	
	private String prodIds = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ftexp_result);
		
		initializeViews();
	}
	
	private void initializeViews() {
		context = this;
		
		productIds = new ArrayList();
		logdata = new HashMap<String, String>();
		
		network = (TextView) findViewById(R.id.network);
		
		imgProduct1 = (ResizableImageView) findViewById(R.id.imgResultImg1);
		imgProduct2 = (ResizableImageView) findViewById(R.id.imgResultImg2);
		
		selectedProducts = new ArrayList<Pin>();
		// Replaces the empty list just created; a missing extra leaves this null and the loop
		// below would throw.
		selectedProducts= (ArrayList) getIntent().getSerializableExtra("selectedProducts");
		
		for (int i = 0; i < selectedProducts.size(); i++) {
			productIds.add(selectedProducts.get(i).getId());
		}
		
		// Ids joined with commas, e.g. ids 12, 45 and 78 become "12,45,78".
		prodIds = TextUtils.join(",", productIds);
		
		new SaveAndGenerateFeed(this).execute();
		
		// Indexes 0 and 1 need at least two selections; FirstTimeExp starts this screen only once
		// three are chosen.
		ElvatecSettings.imageLoader.displayImage(selectedProducts.get(0).getProductSquareImage(), 
				imgProduct1, ElvatecSettings.Options.options );
		
		ElvatecSettings.imageLoader.displayImage(selectedProducts.get(1).getProductSquareImage(), 
				imgProduct2, ElvatecSettings.Options.options);
	}
	
	private class SaveAndGenerateFeed extends AsyncTask<String, Void, Void> {
		private Context callingActivityContext;

		private SaveAndGenerateFeed(Context context) {
			callingActivityContext = context;
		}

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Void doInBackground(String... url) {
			ServiceHandler sh = new ServiceHandler();
			HashMap<String, String> params = new HashMap<String, String>();

			params.put("ids", prodIds);
			params.put("origin", String.valueOf(ElvatecSettings.ORIGIN_FTEXP));
			
			List<NameValuePair> postdata = Postdata.getPostData(
					callingActivityContext, params);

			try {
				String urls = ElvatecSettings.APICall.ELVATEC_FTEXP_SAVE_PROUCTS;
				String jsnstring = sh.makeServiceCall(context, urls,
						ServiceHandler.POST, postdata);

				JSONObject jsonObj = new JSONObject(jsnstring);
				if (jsonObj.has("status")) {
					// Only the literal string "false" counts as failure; a missing status or any
					// other value is success.
					if (jsonObj.getString("status").equals("false")) {
						errored = jsonObj.getString("status");
					} 
				} 

			} catch (JSONException e) {
				errored = "Couldn't get any data";
				logdata.put("exception", "" + e);
				logdata.put("status", "Error");
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs before the branch below, so an offline message can be overwritten by the error
			// text when the save failed.
			networkCheck(context);
			
			try {
				if (errored == null) {
					logdata.put("status", "Success");
					Intent homeIntent = new Intent(context, PageTitleStripFragmentActivity.class);
					homeIntent.putExtra("feedgenerate", ElvatecSettings.PAYMENT_STATUS_SUCCEEDED);
					startActivity(homeIntent);
					((Activity) context).overridePendingTransition(
							R.anim.right_in, R.anim.left_out);
					finish();
				} else {
					// Stores the ids under "ftexp_productIds" so they are kept after a failed
					// save.
					GetOfflineData.saveOfflineResponse("ftexp_productIds",  prodIds, context);
					
					network.setVisibility(View.VISIBLE);
					network.setText(R.string.Api_Null_data);
					logdata.put("status", "Error");
				}
				
				ElvatecEventsClass.LogEvent(context, ElvatecEventsClass.FTEXP_DONE,
						logdata);
				
			} catch (Exception e) {
				logdata.put("exception", "" + e);
				logdata.put("status", "Error");
				e.printStackTrace();
			}
		}

	}
	
	private void networkCheck(Context context) {
		try {
			if (!ConnectivityCheckfunctionality.makeConnectivityCall(context)) {
				network.setVisibility(View.VISIBLE);
				network.setText(R.string.network);
				network.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// open network settings
						startActivity(new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					}
				});
			} else {
				network.setVisibility(View.GONE);
			}
		} catch (Exception e1) {
			logdata.put("exception", "" + e1);
			logdata.put("status", "Error");
		}
	}
	

}
