/*
 * Shows a paged staggered grid of pins for a tag or a caller-supplied query, loaded from a JSON
 * API. onCreate sends users with no stored user name to HomeFlipper. Otherwise it derives base_url
 * and next_call from a deep-link URI or from intent extras, keeps copies in
 * RefreshBase/RefreshNext, and starts GetPins. GetPins fetches base_url+next_call, stores the
 * response's "meta.next" back into next_call and appends the page to the adapter. onScroll starts
 * the next page when the end is visible, and onRefresh rebuilds the adapter and reloads from the
 * saved first page.
 */
package com.elvatec.android.search;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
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

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.HomeFlipper;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.trending.TrendingAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryresultsActivity extends Activity implements
		AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

	private StaggeredGridView mGridView;
	private ArrayList<Pin> pins;
	private ProgressBar progress;
	private Activity activity;
	/**
	 * Paging gate: set after a page is added and cleared when onScroll starts a load, so only one
	 * scroll-triggered load starts per completed page.
	 */
	private boolean mHasRequestedMore = false;
	/**
	 * next_call is the suffix appended to base_url for the next request; null means there is no
	 * further page to fetch.
	 */
	private String next_call, base_url,search_content;
	private ActionBar actionBar;
	private TextView network;
	/**
	 * errored holds the message from the last failed load and is reset only in onRefresh;
	 * RefreshNext/RefreshBase keep the first-page values that onRefresh restores.
	 */
	private String errored, RefreshNext = null, RefreshBase = null;
	private TrendingAdapter adapter;
	private LinearLayout pulltorefresh;
	private Uri targetUri;
	/**
	 * True when opened from a push notification or a URI; back and home then go to
	 * PageTitleStripFragmentActivity instead of just closing.
	 */
	private Boolean deeplinking = false;
	/**
	 * HTTP method given to ServiceHandler; only the extras path can change it from POST.
	 */
	private int Method = ServiceHandler.POST;
	/**
	 * Analytics fields sent with TAG_PRODUCT_VISIT on every onResume; load failures add an
	 * "Exception" entry here.
	 */
	private HashMap<String,String> log_data =new HashMap<String, String>();
	private SwipeRefreshLayout swipeLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserDatabaseHandler user = new UserDatabaseHandler(this);
		// Only a stored user name lets the screen load; otherwise the else branch clears the task
		// and opens HomeFlipper.
		if (user.Get_User().getUName() != null) {
		
			if (getIntent().getStringExtra("notified_user") != null) {
				if (getIntent().getStringExtra("notified_user").equals("yes")) {
					
					log_data.put("type", ElvatecEventsClass.PUSH_NOTIFICATION_TAGS);
					log_data.put("visited", "true");
					log_data.put("promotion", "");
					deeplinking = true;
				}
			}
			try {
				if (getIntent().getAction() == Intent.ACTION_VIEW) {
					targetUri = getIntent().getData();
				}
				if (targetUri != null) {
					deeplinking = true;
					String link = targetUri.toString();
					// Example: for a link ending in "tag/shoes/more", index lands on the slash
					// after "tag", substring(index + 1) gives "shoes/more", and the cut at the
					// first "/" leaves "shoes".
					int index = link.indexOf("tag/") + 3;
					if (index != -1) {
						String subString = link
								.substring(index + 1);
						if (subString.contains("/")) {
							 search_content = subString.substring(0, subString.indexOf("/"));
						} else {
							 search_content = subString;
						}
					}
					// The first deep-link page is always offset 0, limit 21; "red shoes" becomes
					// tag=red%20shoes and any "#" is dropped.
					next_call =
							"?format=json&limit=21&offset=0&tag="+ search_content.replaceAll(" ", "%20").replace("#","");
					RefreshNext = next_call;
					base_url = ElvatecSettings.APICall.ELVATEC_TRENDING_API;
					RefreshBase = base_url;
				} else {
					// Without a URI, the caller supplies the URL parts, the method, an extra
					// analytics map and the title text.
					next_call = getIntent().getStringExtra("next_url");
					RefreshNext = next_call;
					base_url = getIntent().getStringExtra("base_url");
					RefreshBase = base_url;
					Method=getIntent().getIntExtra("method", ServiceHandler.POST);
					if(getIntent().getSerializableExtra("hash_intentdata")!=null)
					{
						log_data.putAll((HashMap<String,String>)getIntent().getSerializableExtra("hash_intentdata"));
					}
					 search_content= getIntent().getStringExtra("search_content");
				}

			} catch (Exception e) {
				// A failure here only shows this toast; the layout is still built and GetPins
				// still runs with whatever fields were set.
				Toast.makeText(this, "Couldn't get any data",
						Toast.LENGTH_LONG).show();
			}
			setContentView(R.layout.c_trending_gridview_main);
			activity = this;
			swipeLayout=(SwipeRefreshLayout)this.findViewById(R.id.srl_container);
			progress = (ProgressBar) findViewById(R.id.progress_trend);
			pulltorefresh = (LinearLayout) findViewById(R.id.pulltorefresh);
			network = (TextView) findViewById(R.id.network);
			enableActionBar(true);
			mGridView = (StaggeredGridView) findViewById(R.id.staggrid_view);
			final View header = new LinearLayout (this);
			mGridView.addHeaderView(header);
			mGridView.setOnScrollListener(this);
			progress.setVisibility(View.GONE);
			swipeLayout.setOnRefreshListener(this);
			// The adapter is built on this list, and later pages are appended through
			// adapter.addAll.
			pins = new ArrayList<Pin>();
			adapter = new TrendingAdapter(this, pins);
			mGridView.setAdapter(adapter);
			new GetPins(activity).execute();
		} else {
			Intent home = new Intent(this, HomeFlipper.class);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(home);
			finish();
		}
	}

	@Override
	public void onRefresh() {
		// After 3000 ms a new list and adapter replace the old ones, the first-page URL is
		// restored, and paging stays off until the reload completes.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				errored = null;
				pins= new ArrayList<Pin>();
				adapter = new TrendingAdapter(CategoryresultsActivity.this,pins);
				mGridView.setAdapter(adapter);
				next_call = RefreshNext;
				base_url=RefreshBase;
				mHasRequestedMore=false;
				new GetPins(activity).execute();
				swipeLayout.setRefreshing(false);
			}
    },3000);
	}
	
	private void enableActionBar(boolean enable) {
		if (enable) {
			actionBar = getActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.back); 
			// The title is the tag from the URI or the "search_content" extra.
			actionBar.setTitle(search_content); 
		}
	}

	@Override
	public void onBackPressed() {
		if (deeplinking) {
			// CLEAR_TOP with SINGLE_TOP reuses an existing PageTitleStripFragmentActivity in the
			// task instead of stacking a new one.
			Intent s = new Intent(activity, PageTitleStripFragmentActivity.class);
			s.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(s);
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			finish();
		} else {
			
			finish();
		}
	}

	/**
	 * Reads and writes the outer activity's next_call, base_url, pins and errored. Network and
	 * parsing run in doInBackground, and view changes happen only in onPreExecute and
	 * onPostExecute.
	 */
	private class GetPins extends AsyncTask<Void, Void, Void> {

		private final WeakReference<Activity> activityWeakRef;
		Throwable error;

		public GetPins(Activity context) {
			activityWeakRef = new WeakReference<Activity>(context);
		}

		@Override
		protected void onPreExecute() {
			// While the activity is not finishing, the spinner is shown and the pull-to-refresh
			// hint hidden for the duration of the load.
			if (activityWeakRef != null && !activityWeakRef.get().isFinishing()
					&& error == null) {
				progress.setVisibility(View.VISIBLE);
				pulltorefresh.setVisibility(View.GONE);
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			ServiceHandler sh = new ServiceHandler();
			// Post data is always built but sent only for POST; GET passes null.
			final List<NameValuePair> Categorypostdata = Postdata.getPostData(CategoryresultsActivity.this,null);
			String elvatec_url = base_url + next_call;
			String jsonStr;
			if(Method==ServiceHandler.GET)
			{
				jsonStr = sh.makeServiceCall(CategoryresultsActivity.this, elvatec_url,Method, null);
			}
			else
			{
				jsonStr = sh.makeServiceCall( CategoryresultsActivity.this, elvatec_url,Method, Categorypostdata);
			}	
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					// A response with an "error" key shows that message instead of pins.
					if (jsonObj.has("error")) {
						errored = jsonObj.getString("error");
					} else {
						JSONArray result = jsonObj.getJSONArray("objects");
						JSONObject meta = jsonObj.getJSONObject("meta");
						// Spaces in the next link are encoded; a missing "next" leaves next_call
						// null, which stops onScroll from loading more.
						next_call = meta.has("next") ? meta.getString("next").replaceAll(" ", "%20")
								: null;
						TrendingAdapter.setNEXTCALL(next_call);
						// pins now holds only this page, while the adapter accumulates every page.
						pins = Pin.fromJson(result);
					}

				} catch (JSONException e) {
					// Unparseable JSON and a null response both produce the Api_Null_data message.
					errored = getResources().getString(R.string.Api_Null_data);
					e.printStackTrace();
					log_data.put("Exception", ""+e);
				}
			} else {
				errored = getResources().getString(R.string.Api_Null_data);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				pulltorefresh.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				// Runs before the error check: when offline it clears next_call to stop paging,
				// and any errored text then replaces the network message.
				networkCheck();
				if (errored != null) {
					network.setText(errored);
					network.setVisibility(View.VISIBLE);
				} else {
					adapter.addAll(pins);
					// Re-arms paging so the next scroll to the end requests the following page.
					mHasRequestedMore = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				log_data.put("Exception", ""+e);
			 }
		}
	}

	private void networkCheck() {
		// When there is no connection, the message links to the wireless settings screen.
		if (!ConnectivityCheckfunctionality.makeConnectivityCall(this)) {

			network.setText("No Network! Click for settings");
			network.setVisibility(View.VISIBLE);
			network.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					startActivity(intent);
				}
			});
			next_call = null;
		} else {
			network.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu); 
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuresult;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Unlike onBackPressed, the deep-link branch here does not call finish().
			if (deeplinking) {
				Intent s = new Intent(activity, PageTitleStripFragmentActivity.class);
				s.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(s);
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			} else {
				finish();
			}
			menuresult = true;
			break;

		default:
			menuresult = super.onOptionsItemSelected(item);
		}
		return menuresult;
	}

	@Override
	public void onScroll(AbsListView lw, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {

		if (mHasRequestedMore) {
			// Example: firstVisibleItem 10, visibleItemCount 11 and totalItemCount 21 give 21 >=
			// 21, so a load starts; clearing the flag first stops repeated scroll callbacks from
			// starting duplicates.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if (lastInScreen >= totalItemCount) {
				mHasRequestedMore = false;
				if (next_call != null) {
					new GetPins(activity).execute();
				}
			}
		}
		if (pulltorefresh != null) {
			// Swipe-to-refresh is allowed only while the first item is at the top.
			if (firstVisibleItem == 0) {
				pulltorefresh.setVisibility(View.VISIBLE);
				swipeLayout.setEnabled(true);
			} else {
				pulltorefresh.setVisibility(View.GONE);
				swipeLayout.setEnabled(false);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	    
	 @Override
	 protected void onStart() {
		 super.onStart();
	 }
	   
	 @Override
	 protected void onResume() {
		 super.onResume();
		 // The Amplitude session follows resume/pause, and each resume logs a visit with the
		 // current keyword.
		 Amplitude.startSession();
		 log_data.put("keyword", search_content);
		 ElvatecEventsClass.LogEvent(activity,ElvatecEventsClass.TAG_PRODUCT_VISIT,log_data);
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
	 public void onDestroy() {
	     super.onDestroy();
	     System.gc();
	 }
}
