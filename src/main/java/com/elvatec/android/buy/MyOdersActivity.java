/*
 * Shows the user's orders as a paged list and loads each page of 20 in a background task whose
 * query string is kept in NEXT_MYORDERS and appended to the orders endpoint. A load starts in four
 * ways: when the screen opens, on a pull-to-refresh, on a timer every two minutes, and when the
 * user scrolls to the end of the list. The first three reset NEXT_MYORDERS, pins, totalpins and
 * the adapter together, so the list starts again from offset 0. A copy of the first page is cached
 * offline and is used when the network call returns nothing. Action-bar items open a WhatsApp chat
 * or a call, driven by cached settings.
 */
package com.elvatec.android.buy;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.AddElvatecContact;
import com.elvatec.android.functionality.ConnectivityCheckfunctionality;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.parsingobjects.PinOrders;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own refresh and scroll listener, so swipe and scroll events land in
 * onRefresh and onScroll below.
 */
public class MyOdersActivity extends Activity implements  SwipeRefreshLayout.OnRefreshListener,AbsListView.OnScrollListener{

	
	private ListView listview;

	private ActionBar actionBar;

	private String errored;

	private LinearLayout pulltorefresh;

	/**
	 * Set true after each page is shown and cleared when a scroll-triggered load starts, so
	 * reaching the end starts at most one fetch per loaded page.
	 */
	private boolean mHasRequestedMore = false;

	private Activity activity;
	private ProgressBar progress;
	
	/**
	 * pins holds only the most recently parsed page, while totalpins collects every page since the
	 * last reset; its size decides whether "No orders placed!" is shown.
	 */
	private ArrayList<PinOrders> pins,totalpins;
	private MyOrdersAdapter adapter;
	
	/**
	 * Query string for the next request; null means the last page has been reached, and the
	 * first-page value "?limit=20&offset=0" is also what getApiData tests to decide caching.
	 */
	private String NEXT_MYORDERS;
	private JSONArray objectsarray = null;
	private JSONObject objects = null;

	/**
	 * Written and parsed on the background thread inside GetMyorders.doInBackground.
	 */
	private String MYORDERS_API_DATA="";
	private HashMap<String, String> logdata=new HashMap<String, String>();
	private MenuItem action_whatsapp_menu;

	private TextView network;

	private SwipeRefreshLayout swipeLayout;

	/**
	 * Created in autoRefreshList and cleared in onDestroy.
	 */
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_view_my_orders);
		activity=this;
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnScrollListener(this);
		network=(TextView)findViewById(R.id.no_products);
		progress=(ProgressBar)findViewById(R.id.progress_people);  
		progress.setVisibility(View.GONE);
		actionBar=getActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		View headers=new View(activity);
		// The empty header row counts toward totalItemCount in onScroll, so a full first page
		// gives 21 items, not 20.
		listview.addHeaderView(headers);
		swipeLayout=(SwipeRefreshLayout)findViewById(R.id.srl_container);
		swipeLayout.setColorScheme(android.R.color.holo_red_dark, android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_purple);

		pulltorefresh=(LinearLayout)findViewById(R.id.pulltorefresh);
		
		NEXT_MYORDERS="?limit=20&offset=0";
		pins=new ArrayList<PinOrders>();
		totalpins=new ArrayList<PinOrders>();
		// Rows reach the adapter only through adapter.addAll in onPostExecute, so it starts empty.
		adapter=new MyOrdersAdapter(activity,pins);
		listview.setAdapter(adapter);

		swipeLayout.setOnRefreshListener(this);
		// The first load starts at once; the timer's first reload follows two minutes later.
		new GetMyorders(activity).execute();
		autoRefreshList();
	}

	/**
	 * Every 120000 ms (2 minutes) it reloads the first page and then reposts itself, so it keeps
	 * repeating until onDestroy removes it. The Handler is created in onCreate, so run() executes
	 * on the main thread.
	 */
	public void autoRefreshList() {
		try {
			handler = new Handler();
			final int delay = 1000 * 120; //milliseconds

			handler.postDelayed(new Runnable(){
				public void run(){

					NEXT_MYORDERS="?limit=20&offset=0";
					pins=new ArrayList<PinOrders>();
					totalpins=new ArrayList<PinOrders>();
					adapter=new MyOrdersAdapter(activity,pins);
					listview.setAdapter(adapter);
					new GetMyorders(activity).execute();

					handler.postDelayed(this, delay);
				}
			}, delay);

		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public void onRefresh()
	{
		// This local Handler is separate from the field, so the one-second delay is posted apart
		// from the auto-refresh timer.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
				// The four resets go together: the first-page query, empty page lists so the "no
				// orders" check starts over, and a fresh adapter so old rows are not kept.
				NEXT_MYORDERS="?limit=20&offset=0";
				pins=new ArrayList<PinOrders>();
				totalpins=new ArrayList<PinOrders>();
				adapter=new MyOrdersAdapter(activity,pins);
				listview.setAdapter(adapter);
				new GetMyorders(activity).execute();
		    	//Stop refresh animation
		    	swipeLayout.setRefreshing(false);
		    }
		}, 1000);
	}
	/**
	 * If a network response is given, it is returned; it is also stored when it is the first page
	 * or no "Myorders" copy is cached yet. If the response is null, the cached copy is returned for
	 * the first page, or "" if there is none or a later page was asked for.
	 */
	private String getApiData(String response) {

		String returnapidataString="";
		try {
			if (GetOfflineData.retriveOfflineResponse("Myorders", MyOdersActivity.this)!=null){
				if(response!=null){
					if("?limit=20&offset=0".equals(NEXT_MYORDERS)) GetOfflineData.saveOfflineResponse("Myorders", response, MyOdersActivity.this);
					returnapidataString= response;
				}else if("?limit=20&offset=0".equals(NEXT_MYORDERS)){
					returnapidataString= GetOfflineData.retriveOfflineResponse("Myorders", MyOdersActivity.this);
				}
			}else{
				if (response!=null){
					GetOfflineData.saveOfflineResponse("Myorders", response, MyOdersActivity.this);
					returnapidataString= response;
				}else{
					returnapidataString= "";
				}
			}
		}catch (Exception E){
			E.printStackTrace();
		}
		return returnapidataString;
	}	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.myorders_menu, menu);
		// Replaces the home icon with a back arrow; selecting it reaches the android.R.id.home
		// case below.
		actionBar.setIcon(R.drawable.back);

  		action_whatsapp_menu = menu.findItem(R.id.whatsappcontact);		
		// WhatsApp shows only when cached settings hold MOBILE_SHOW_WHATSAPP as exactly "true"; a
		// missing key throws JSONException and hides it, and without cached settings the item
		// keeps its menu default.
		if (GetOfflineData.retriveOfflineResponse("elvatec_settings", MyOdersActivity.this)!=null){
			try {
				String cooliyosettings= GetOfflineData.retriveOfflineResponse("elvatec_settings", MyOdersActivity.this);
				JSONObject elvatec_settings = new JSONObject(cooliyosettings);				
				String SHOW_WHATSAPP= elvatec_settings.getString("MOBILE_SHOW_WHATSAPP");
				if (SHOW_WHATSAPP.equals("true")){
					action_whatsapp_menu.setVisible(true);
				}else{
					action_whatsapp_menu.setVisible(false);
				}
			} catch (JSONException e) {
				action_whatsapp_menu.setVisible(false);
				e.printStackTrace();
			}
		}
		return super.onCreateOptionsMenu(menu); 
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id=item.getItemId();
		switch(id)
		{

		case android.R.id.home:

			finish();

			return true;

		case R.id.whatsappcontact:	
			if (GetOfflineData.retriveOfflineResponse("elvatec_settings", MyOdersActivity.this)!=null){
				try {
					String cooliyosettings= GetOfflineData.retriveOfflineResponse("elvatec_settings", MyOdersActivity.this);
					JSONObject elvatec_settings = new JSONObject(cooliyosettings);
					// Uses the first entry of MOBILE_WHATSAPP_SUPPORT_NUMBERS; an empty array or a
					// missing key throws JSONException and shows the toast instead.
					AddElvatecContact.startwhatsapp(MyOdersActivity.this, elvatec_settings.getJSONArray("MOBILE_WHATSAPP_SUPPORT_NUMBERS").get(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyOdersActivity.this, "Unable to open chat!", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.call_elvatec:
			AddElvatecContact.startCall(MyOdersActivity.this);
			break;
		default:
			break;

		}
		// Every case except home ends here, so the superclass also sees the WhatsApp and call
		// selections.
		return super.onOptionsItemSelected(item);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {


	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: firstVisibleItem 15, visibleItemCount 6 and totalItemCount 21 (20 rows plus the
		// header) gives 21 >= 21, so the next page loads; the flag is cleared first so repeated
		// scroll callbacks start no second task.
		if (mHasRequestedMore) {
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if (lastInScreen >= totalItemCount) {
				mHasRequestedMore = false;
				if(NEXT_MYORDERS != null)
				{
					new GetMyorders(activity).execute();
				}
			}

		}
		// Swipe-to-refresh is enabled only while the top row is visible, so the gesture does not
		// compete with scrolling in mid-list.
		if(pulltorefresh !=null){
			if(firstVisibleItem == 0){
				pulltorefresh.setVisibility(View.VISIBLE);
				swipeLayout.setEnabled(true);
			}

			else{
				pulltorefresh.setVisibility(View.GONE);
				swipeLayout.setEnabled(false);
			}

		}

	}

	/**
	 * Fetches and parses one page off the main thread and then appends it to the list in
	 * onPostExecute; it holds the activity only through a WeakReference.
	 */
	private class GetMyorders extends AsyncTask<Void, Void, Void> {
		private final WeakReference<Activity> activityWeakRef;
		Throwable error ;

		public GetMyorders(Activity context) {
			this.activityWeakRef = new WeakReference<Activity>(context);
		}  
		@Override
		protected void onPreExecute() {
			if(this.activityWeakRef != null && !this.activityWeakRef.get().isFinishing() && error==null)
			{
				// The progress bar replaces the pull hint until onPostExecute swaps them back.
				progress.setVisibility(View.VISIBLE);
				pulltorefresh.setVisibility(View.GONE);
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			ServiceHandler sh = new ServiceHandler();
			// The request URL is the orders endpoint plus NEXT_MYORDERS, such as
			// "...?limit=20&offset=0"; a null response falls back to the cache through getApiData.
			MYORDERS_API_DATA = getApiData(sh.makeServiceCall(MyOdersActivity.this,ElvatecSettings.APICall.ELVATEC_CREATE_ORDER + NEXT_MYORDERS,ServiceHandler.GET,null));		//GET API DATA
			Log.d("Orders response ", MYORDERS_API_DATA);
			try 
			{
				// A body that is not a JSON object throws JSONException, which is caught below.
				// That leaves NEXT_MYORDERS and totalpins as they were and empties pins.
				objects=new JSONObject(MYORDERS_API_DATA);
				// With orders present, a "next" of "limit=20&offset=20" becomes
				// "?limit=20&offset=20"; an empty orders array sets null and stops paging.
				if(objects.has("response")){
					int ordersize= objects.getJSONObject("response").getJSONArray("orders").length();
					if(ordersize == 0)
					{
						NEXT_MYORDERS=null;
					}
					else
						NEXT_MYORDERS="?"+objects.getJSONObject("response").getString("next");
				}else{
					// Without a "response" key, paging stops here and the getJSONObject call below
					// throws, so pins ends up empty through the catch.
					NEXT_MYORDERS=null;
				}


				pins=PinOrders.fromJson(objects.getJSONObject("response").getJSONArray("orders"));
				// totalpins keeps every page added since the last reset.
				totalpins.addAll(pins);
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
				pins=new ArrayList<PinOrders>();
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			progress.setVisibility(View.GONE);
			pulltorefresh.setVisibility(View.VISIBLE);
			// The connectivity banner shares the no_products TextView; when offline, tapping it
			// opens the wireless settings screen.
			if(ConnectivityCheckfunctionality.makeConnectivityCall(MyOdersActivity.this)){

				network.setVisibility(View.GONE);

			}else{

				network.setText(R.string.network);
				network.setVisibility(View.VISIBLE);
				network.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);
					}
				});

			}


			try {

				// On this branch no rows are added and mHasRequestedMore stays false, so scrolling
				// does not fetch again.
				if(!(errored==null)){

					network.setText(errored);
					network.setVisibility(View.VISIBLE);


				}else {

					// The message depends on totalpins, so an empty later page does not show "No
					// orders placed!" under rows already loaded.
					if(!(totalpins.size()==0)){

						network.setVisibility(View.GONE);


					}else if(totalpins.size() == 0){

						network.setText("No orders placed!");
						network.setVisibility(View.VISIBLE);
					}
					adapter.addAll(pins);
					// Re-arms the scroll trigger only after the page is in the adapter.
					mHasRequestedMore = true;
					super.onPostExecute(result);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}


	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 113 repeats the WhatsApp launch from the menu, with the same first-number
		// rule and failure toast.
		if(requestCode==113){
			if (GetOfflineData.retriveOfflineResponse("elvatec_settings", MyOdersActivity.this)!=null){
				try {
					String cooliyosettings= GetOfflineData.retriveOfflineResponse("elvatec_settings", MyOdersActivity.this);
					JSONObject elvatec_settings = new JSONObject(cooliyosettings);
					AddElvatecContact.startwhatsapp(MyOdersActivity.this, elvatec_settings.getJSONArray("MOBILE_WHATSAPP_SUPPORT_NUMBERS").get(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyOdersActivity.this, "Unable to open chat!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Amplitude sessions start in onResume and end in onPause, and each resume logs the ORDERS
		// event.
		Amplitude.startSession();
		ElvatecEventsClass.LogEvent(MyOdersActivity.this, ElvatecEventsClass.ORDERS, null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Amplitude.endSession();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops every pending post on the auto-refresh handler, which otherwise reposts itself
		// every two minutes after the activity is gone.
		handler.removeCallbacksAndMessages(null);
	}
}
