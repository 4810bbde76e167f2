/*
 * Runs a first-time product picker: a background task posts to the products endpoint for a random
 * page and parses the JSON into pins. It then merges them into a staggered grid, loading more as
 * the user scrolls. Taps on grid images reach the static manageHeartSaves, which keeps the shared
 * selection list, the three heart indicators and the Done button in step. Done needs at least
 * three selections; it passes them to FirstTimeExpResult and closes this screen. The adapter calls
 * back through static fields set in onCreate, so onCreate must run before any tap.
 */
package com.elvatec.android.firsttimeexp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.ConnectivityCheckfunctionality;
import com.elvatec.android.functionality.Postdata;
import com.elvatec.android.parsingobjects.Pin;
import com.etsy.android.grid.StaggeredGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstTimeExp extends Activity implements AbsListView.OnScrollListener {

	private StaggeredGridView mGridView;
	private ArrayList<Pin> pins;
	/**
	 * Static so the list, hearts and Done button stay reachable from the static helpers called by
	 * the adapter.
	 */
	private static FirstTimeExpAdapter adapter;
	private ProgressBar progress;
	/**
	 * Replaced on each fetch by doInBackground and read on the UI thread afterwards, in
	 * onPostExecute and networkCheck.
	 */
	private ArrayList<Pin> morepins;
	private String errored;
	private TextView network;
	private String ftexp_api_data = "";
	/**
	 * Acts as a gate against overlapping fetches: onScroll clears it before fetching, and only a
	 * successful onPostExecute sets it again.
	 */
	private Boolean mHasRequestedMore = false;
	protected ImageLoader imageLoader;
	private int method = ServiceHandler.POST;
	private static Context context;
	private HashMap<String, String> logdata = new HashMap<String, String>();

	/**
	 * Selected pins in selection order; its size drives which hearts are filled and whether Done
	 * shows.
	 */
	private static ArrayList<Pin> selectedProducts = null;
	private static ArrayList<ImageView> arrImgHearts = null;
	private ImageView imgHeart1, imgHeart2, imgHeart3;
	public static ImageView btnDone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ftexp);
		context = this;

		mGridView = (StaggeredGridView) findViewById(R.id.ftexpGridView);
		network = (TextView) findViewById(R.id.network);

		// An empty header view, so the grid's item count includes one extra entry that onScroll's
		// totalItemCount also counts.
		mGridView.addHeaderView(new LinearLayout(context));

		progress = (ProgressBar) findViewById(R.id.progress_trend);
		progress.setVisibility(View.GONE);

		pins = new ArrayList<Pin>();
		adapter = new FirstTimeExpAdapter(context, pins);
		mGridView.setAdapter(adapter);
		mGridView.setOnScrollListener(this);

		// Runs asynchronously, so the selection list and hearts created below exist before its
		// result reaches the UI thread.
		fetchpins();

		selectedProducts = new ArrayList<Pin>();
		arrImgHearts = new ArrayList<ImageView>();

		imgHeart1 = (ImageView) findViewById(R.id.imgHeart1);
		imgHeart2 = (ImageView) findViewById(R.id.imgHeart2);
		imgHeart3 = (ImageView) findViewById(R.id.imgHeart3);
		
		btnDone = (ImageView) findViewById(R.id.btnDone);

		arrImgHearts.add(imgHeart1);
		arrImgHearts.add(imgHeart2);
		arrImgHearts.add(imgHeart3);

		btnDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Three is the minimum; fewer shows the toast and stays on this screen.
				if(selectedProducts.size() < 3)
				{
					Toast.makeText(context, getResources().getString(R.string.ftexp_err_select_product), Toast.LENGTH_SHORT).show();
				}else{
					progress.setVisibility(View.VISIBLE);
					
					Intent resultIntent = new Intent(context, FirstTimeExpResult.class);
					// The ArrayList goes in as a Serializable extra, so the result screen receives
					// a deserialized copy of the pins.
					resultIntent.putExtra("selectedProducts", selectedProducts);
					startActivity(resultIntent);
					((Activity) context).overridePendingTransition(
							R.anim.right_in, R.anim.left_out);
					// Finishing removes the picker from the back stack once the result screen is
					// started.
					finish();
				}
				
			}
		});

	}

	/**
	 * Uses the static btnDone, so it only works after onCreate has assigned it.
	 */
	public static void showHideDone(boolean toShow) {
		if(toShow)
		{
			btnDone.setVisibility(View.VISIBLE);
		}else{
			btnDone.setVisibility(View.GONE);
		}
	}
	
	private void fetchpins() {
		new GetPins(context).execute();
	}

	/**
	 * When offline, it shows a tappable message that opens wireless settings. It also appends the
	 * latest fetched pins to the grid without the duplicate check used in onPostExecute.
	 */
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
				pins.addAll(morepins);
				adapter.notifyDataSetChanged();
			} else {
				network.setVisibility(View.GONE);
			}
		} catch (Exception e1) {
			logdata.put("status", "Error");
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mHasRequestedMore) {
			// Paging stops once 32 pins are held. Example: first visible 10, visible 8, total 20
			// gives 18 >= 18, so a fetch starts.
			if (pins.size() < 32) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if (lastInScreen >= totalItemCount - 2) {
					mHasRequestedMore = false;
					fetchpins();
				}
			}
		}
	}

	private class GetPins extends AsyncTask<String, Void, Void> {
		private Context callingActivityContext;

		private GetPins(Context context) {
			callingActivityContext = context;
		}

		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(String... url) {

			Random random = new Random();
			// nextInt(10) yields 0 to 9, so the requested page ranges from 1 to 10.
			int randomNo = random.nextInt(10) + 1;

			ftexp_api_data = "";
			morepins = new ArrayList<Pin>();
			ServiceHandler sh = new ServiceHandler();
			HashMap<String, String> extradata = new HashMap<String, String>();
			List<NameValuePair> postdata = Postdata.getPostData(
					callingActivityContext, extradata);
			JSONArray objects = null;
			try {
				String urls = ElvatecSettings.APICall.ELVATEC_FTEXP_GET_PRODUCTS
						+ "?pg=" + randomNo;
				ftexp_api_data = sh.makeServiceCall(context, urls, method,
						postdata);
				if (ftexp_api_data != null) {
					JSONObject jsonObj = new JSONObject(ftexp_api_data);
					// A present "error" key counts only when its text is not the string "null";
					// otherwise the "products" array is parsed.
					if (jsonObj.has("error")
							&& !jsonObj.getString("error").equals("null")) {
						errored = jsonObj.getString("error");
					} else {
						objects = jsonObj.getJSONArray("products");
						morepins = Pin.fromJson(objects);
					}
				} else {
					errored = "Couldn't get any data.. Try again..";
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

			progress.setVisibility(View.GONE);
			networkCheck(callingActivityContext);

			try {
				// errored is only assigned here and in doInBackground, never cleared, so after one
				// failure later fetches also take this branch.
				if (errored != null) {
					network.setVisibility(View.VISIBLE);
					network.setText(errored);
				} else {
					logdata.put("status", "Success");

					Iterator<Pin> itr = morepins.iterator();
					while (itr.hasNext()) {
						Pin p = itr.next();
						// contains skips pins already shown, so a repeated random page adds
						// nothing new.
						if (!pins.contains(p)) {
							pins.add(p);
						}
					}
					adapter.notifyDataSetChanged();
					// Re-arms onScroll only after a successful merge.
					mHasRequestedMore = true;
				}
				ElvatecEventsClass.LogEvent(context,
						ElvatecEventsClass.FTEXP_REFRESH, logdata);
			} catch (Exception e) {
				progress.setVisibility(View.GONE);
				logdata.put("exception", "" + e);
				logdata.put("status", "Error");
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		Amplitude.startSession();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		Amplitude.endSession();
	}
	
	//To manage hearted pins and show hide done button
	public static void manageHeartSaves(Pin product) {
		try {
			int productIndex = -1;

			if(selectedProducts.size() > 0)
			{
				for (int i = 0; i < selectedProducts.size(); i++) {
					if (selectedProducts.get(i).getId()
							.equals(product.getId())) {
						productIndex = i;
					}
				}
			}
			
			if (productIndex < 0) {
				selectedProducts.add(product);
			} else {
				selectedProducts.remove(productIndex);
			}
			
			for (int i = 0; i < arrImgHearts.size(); i++) 
				arrImgHearts.get(i).setImageResource(R.drawable.unsaved_btn_new_ver);
			
			for (int i = 0; i < selectedProducts.size(); i++) 
				arrImgHearts.get(i).setImageResource(R.drawable.search_mysaves_unsel_new_ver);
			
			if (selectedProducts.size() < 3) {
				showHideDone(false);
			} else {
				showHideDone(true);
			}
		} catch (Exception _ex) {

		}
	}
	
	@Override
	public void onBackPressed() {
		// Sends the whole task to the background instead of finishing, so back never returns past
		// the picker.
		MoveToBackground();
	}
	
	private void MoveToBackground(){
        moveTaskToBack(true);
    	overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

}
