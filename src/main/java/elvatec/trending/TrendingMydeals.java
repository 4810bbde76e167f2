/*
 * Shows a paged grid of deal items that it fetches by POST from the trending API, with
 * pull-to-refresh and more loading as the user scrolls. Building the view first runs
 * GetCampaignInfo, which may switch the query to a campaign tag, and when that task ends it starts
 * the first GetPins. Each GetPins sends the current NEXT query suffix and chooses between the
 * network response and a cached first page. It then parses the items and the server's next suffix,
 * and appends the items to pins on the UI thread. NEXT, pins, morepins, errored and
 * mHasRequestedMore are shared between the fragment and its tasks. The scroll listener asks for
 * another page only after a GetPins task has appended a page without a server error.
 */
package elvatec.trending;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.ConnectivityCheckfunctionality;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.functionality.Postdata;
import com.elvatec.android.parsingobjects.Pin;
import com.etsy.android.grid.StaggeredGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingMydeals extends Fragment implements
		AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

	private StaggeredGridView mGridView;
	private TrendingAdapter adapter;
	/**
	 * pins is the list the adapter shows; morepins holds the page parsed by the running GetPins
	 * until onPostExecute appends it to pins.
	 */
	private ArrayList<Pin> pins, morepins, morereleasedpins, newrelease;
	/**
	 * errored holds the "error" string of the last parsed response, or null. lat and longt are
	 * sent as latitude and longitude, and stay empty when no location was saved.
	 */
	private String trending_mydeals_api = "", errored, lat = "", longt = "";
	/**
	 * Query suffix appended to the trending API URL on each fetch; null means there are no further
	 * pages, set either from the response meta or when offline.
	 */
	private String NEXT;
	/**
	 * Set true only after a page was appended without error. onScroll clears it before fetching,
	 * so a burst of scroll events starts a single request.
	 */
	private boolean mHasRequestedMore = false;
	private TextView newproducts, network;
	private LinearLayout pulltorefresh;
	private long timesincepoch;
	private SwipeRefreshLayout swipeLayout;
	private View rootview = null;
	private Context context;
	private ActionBar actionBar;
	private int restorenumber = 1;
	private ProgressBar progress;
	/**
	 * A put on the same "Exception" key replaces the earlier entry, so only the latest exception
	 * text is kept, and it is sent with the TRENDING_MYDEALS event in onResume.
	 */
	private HashMap<String, String> logdata = new HashMap<String, String>();
	private ImageView elvatec_eyes;
	private AnimationDrawable frameAnimation;
	private UserDatabaseHandler user;
	private int pollingnumber;
	public static final String SAVED_DATA_KEY = "SAVED_DATA";
	protected ImageLoader imageLoader;

	public TrendingMydeals() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining the instance keeps the pins, NEXT and the task state across configuration
		// changes instead of rebuilding them.
		setRetainInstance(true);

		context = getActivity();

		rootview = inflater.inflate(R.layout.c_trending_gridview_main,
				container, false);
		user = new UserDatabaseHandler(getActivity());
		actionBar = getActivity().getActionBar();
		// Longitude is read only when a latitude is saved; otherwise both stay empty strings.
		if (GetOfflineData.retriveOfflineResponse("Userlatitude", getActivity()) != null) {
			lat = GetOfflineData.retriveOfflineResponse("Userlatitude",
					getActivity());
			longt = GetOfflineData.retriveOfflineResponse("Userlongitude",
					getActivity());
		}

		pulltorefresh = (LinearLayout) rootview
				.findViewById(R.id.pulltorefresh);
		mGridView = (StaggeredGridView) rootview
				.findViewById(R.id.staggrid_view);
		network = (TextView) rootview.findViewById(R.id.network);
		mGridView.addHeaderView(new LinearLayout(getActivity()));
		newproducts = (TextView) rootview.findViewById(R.id.newproducts);
		swipeLayout = (SwipeRefreshLayout) rootview
				.findViewById(R.id.srl_container);
		swipeLayout
				.setColorScheme(android.R.color.holo_red_dark,
						android.R.color.holo_blue_bright,
						android.R.color.holo_green_light,
						android.R.color.holo_purple);
		progress = (ProgressBar) rootview.findViewById(R.id.progress_trend);
		elvatec_eyes = (ImageView) rootview
				.findViewById(R.id.spinning_wheel_image);
		elvatec_eyes.setBackgroundResource(R.drawable.elvatec_eyes_loader);
		// The cast needs that background to be an AnimationDrawable; GetPins starts it before each
		// load and stops it after.
		frameAnimation = (AnimationDrawable) elvatec_eyes.getBackground();

		if (ElvatecSettings.isCampaignAvlbl
				&& !"".equals(ElvatecSettings.campaignTag)) {
			// The tag was URL-encoded when GetCampaignInfo stored it, so it goes into the query
			// string as it is.
			NEXT = "?format=json&limit=21&offset=0&tag="
					+ ElvatecSettings.campaignTag;
		} else {
			// Without a campaign, the first page asks for 10 items from offset 0; the campaign
			// query asks for 21.
			NEXT = "?limit=10&offset=0&mode=0&discount=1";
		}
		progress.setVisibility(View.GONE);
		pins = new ArrayList<Pin>();
		morereleasedpins = new ArrayList<Pin>();
		// The adapter keeps this list, so later appends plus notifyDataSetChanged update the grid;
		// replacing pins needs a new adapter, as onRefresh does.
		adapter = new TrendingAdapter(context, pins);
		mGridView.setAdapter(adapter);

		swipeLayout.setOnRefreshListener(this);
		mGridView.setOnScrollListener(this);
		// The first load is not started here: GetCampaignInfo's onPostExecute calls
		// fetchpins(false) whether or not a campaign was found.
		new GetCampaignInfo().execute();
		return rootview;

	}

	@Override
	public void onRefresh() {
		try {
			// The runnable runs on the main thread after 1000 ms and resets NEXT, so a refresh
			// always starts again at offset 0.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (ElvatecSettings.isCampaignAvlbl
							&& !"".equals(ElvatecSettings.campaignTag)) {
						NEXT = "?format=json&limit=21&offset=0&tag="
								+ ElvatecSettings.campaignTag;
					} else {
						NEXT = "?limit=10&offset=0&mode=0&discount=1";
					}
					mHasRequestedMore = false;
					// The task's onPostExecute runs on this same thread only after run() returns,
					// so its page is appended to the new pins list created below.
					fetchpins(false);
					network = (TextView) rootview.findViewById(R.id.network);
					pulltorefresh = (LinearLayout) rootview
							.findViewById(R.id.pulltorefresh);
					pins = new ArrayList<Pin>();
					morereleasedpins = new ArrayList<Pin>();
					adapter = new TrendingAdapter(context, pins);
					mGridView.setAdapter(adapter);
					actionBar.setTitle("");
					// Stops the swipe spinner; GetPins shows its own progress views.
					swipeLayout.setRefreshing(false);
				}
			}, 1000);
		} catch (Exception e) {
			logdata.put("Exception", "" + e);
		}
	}

	/**
	 * calltype false sends a request; true skips the network call and relies on getApiData reading
	 * the cache.
	 */
	private void fetchpins(Boolean calltype) {
		new GetPins(context, calltype).execute();
	}

	/**
	 * The cache is written when no "Trendingmydeals" entry exists yet, and then by each response
	 * that fills an empty grid, so it holds the first page fetched last. With a cache, calltype
	 * true always reads it, and a fresh non-null response wins otherwise. Being a first page, it
	 * stands in for a missing response only while the grid is empty.
	 */
	private String getApiData(Context context, String jsonStr, Boolean calltype) {
		String returnapidataString = "";
		try {
			if (GetOfflineData.retriveOfflineResponse("Trendingmydeals",
					context.getApplicationContext()) != null) {
				if (calltype) {
					returnapidataString = GetOfflineData.retriveOfflineResponse(
							"Trendingmydeals", context.getApplicationContext());
				} else if (jsonStr != null) {
					if (pins.isEmpty())
						GetOfflineData.saveOfflineResponse("Trendingmydeals", jsonStr, context.getApplicationContext());
					returnapidataString = jsonStr;
				} else if (pins.isEmpty()) {
					returnapidataString = GetOfflineData.retriveOfflineResponse(
							"Trendingmydeals", context.getApplicationContext());
				}
				
			} else {
				if (jsonStr != null) {
					GetOfflineData.saveOfflineResponse("Trendingmydeals",jsonStr, context.getApplicationContext());
					returnapidataString = jsonStr;
				} else {
					returnapidataString = "";
				}
			}
		} catch (Exception e) {
			logdata.put("Exception", "" + e);
		}
		return returnapidataString;
	}

	private void networkCheck(Context context, Boolean calltype) {
		try {
			// This runs in onPostExecute, so the banner reflects connectivity when a load
			// finishes, not when it started.
			if (!ConnectivityCheckfunctionality.makeConnectivityCall(context)) {
				network.setVisibility(View.VISIBLE);
				network.setText(R.string.network);
				network.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(
								Settings.ACTION_WIRELESS_SETTINGS));
					}
				});
				// Offline, paging is turned off by clearing NEXT; onPostExecute shows whatever this
				// task parsed (possibly the cached response).
				NEXT = null;
			} else {
				network.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			logdata.put("Exception", "" + e);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: with 10 items above, 8 visible and 21 in total, lastInScreen is 18, which is at
		// least 21 - 4 = 17, so the next page is fetched.
		if (mHasRequestedMore) {
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if (lastInScreen >= totalItemCount - 4) {
				mHasRequestedMore = false;
				// A null NEXT ends paging; the flag stays cleared, so later scrolls do nothing
				// until a refresh.
				if (NEXT != null) {
					fetchpins(false);
				}
			}
		}
		// Pull-to-refresh is enabled only while the first item is at the top, so swiping down
		// mid-list scrolls instead of refreshing.
		if (pulltorefresh != null) {
			if (firstVisibleItem == 0) {
				elvatec_eyes.setVisibility(View.VISIBLE);
				pulltorefresh.setVisibility(View.VISIBLE);
				swipeLayout.setEnabled(true);
			} else {
				elvatec_eyes.setVisibility(View.GONE);
				pulltorefresh.setVisibility(View.GONE);
				swipeLayout.setEnabled(false);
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
		// Paired with endSession in onPause, so each visible period of the fragment is one
		// session.
		Amplitude.startSession();
		ElvatecEventsClass.LogEvent(getActivity(),
				ElvatecEventsClass.TRENDING_MYDEALS, logdata);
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

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			context = getActivity();
		} catch (Exception e) {
			context = getActivity().getApplicationContext();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// GetCampaignInfo reads this field, so a request it makes after detach uses the
		// application context.
		context = getActivity().getApplicationContext();
	}

	@SuppressWarnings("serial")
	private class GetPins extends AsyncTask<String, Void, Void> {
		private Context context;
		private Boolean calltype;

		private GetPins(Context context, Boolean calltype) {
			this.context = context;
			this.calltype = calltype;
		}

		@Override
		protected void onPreExecute() {
			frameAnimation.start();
			elvatec_eyes.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			pulltorefresh.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(String... url) {

			try {
				String jsnstring = "";
				// Reset first, so a failed parse leaves an empty page: onPostExecute appends
				// nothing, and NEXT is unchanged, so the next scroll retries the same suffix.
				morepins = new ArrayList<Pin>();
				// Cleared so that an error from an earlier page does not block this one.
				errored = null;
				ServiceHandler sh = new ServiceHandler();
				HashMap<String, String> trending_extradata = new HashMap<String, String>();
				trending_extradata.put("latitude", lat);
				trending_extradata.put("longitude", longt);
				List<NameValuePair> trending_postdata = Postdata.getPostData(
						context, trending_extradata);
				if (!calltype) {
					jsnstring = sh.makeServiceCall(
							getActivity(),
							ElvatecSettings.APICall.ELVATEC_TRENDING_API_POPULAR
									+ NEXT, ServiceHandler.POST,
							trending_postdata);
				}
				// If there is no response and no cache to use, this is an empty string, which
				// fails to parse as JSON and is logged by the catch below.
				trending_mydeals_api = getApiData(context, jsnstring, calltype);
				JSONObject jsonObj = new JSONObject(trending_mydeals_api);
				if (jsonObj.has("error")) {
					errored = jsonObj.getString("error");
				} else {
					JSONArray objects = jsonObj.getJSONArray("objects");
					JSONObject meta = jsonObj.getJSONObject("meta");
					// The server's "next" value replaces the whole query suffix and is appended to
					// the base URL on the next call; a missing or null one ends paging.
					NEXT = meta.isNull("next") ? null : meta.getString("next");
					TrendingAdapter.setNEXTCALL(NEXT);
					morepins = Pin.fromJson(objects);
					// Each parsed item is marked as coming from deals; set writes the same object
					// back in place.
					for (int i = 0; i < morepins.size(); i++) {
						Pin obj = morepins.get(i);
						obj.setFromDeals(true);
						morepins.set(i, obj);
					}
				}
			} catch (JSONException e) {
				logdata.put("Exception", "" + e);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			frameAnimation.stop();
			elvatec_eyes.setVisibility(View.GONE);
			pulltorefresh.setVisibility(View.VISIBLE);
			// networkCheck may clear NEXT after this task set it, so while offline paging stops
			// even when the page named a next one.
			networkCheck(context, calltype);
			try {
				// On a server error the message replaces any network text, and mHasRequestedMore
				// stays false, so scrolling fetches nothing more until a refresh.
				if (errored != null) {
					network.setVisibility(View.VISIBLE);
					network.setText("Couldnt get any data. Try again");
				} else {
					pins.addAll(morepins);
					adapter.notifyDataSetChanged();
					progress.setVisibility(View.GONE);
					// Re-arms onScroll, which fetches the page named by NEXT when the user nears
					// the end.
					mHasRequestedMore = true;
				}
			} catch (Exception e) {
				logdata.put("Exception", "" + e);
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("serial")
	private class GetCampaignInfo extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... url) {
			try {
				// Current time in milliseconds since the epoch, sent as a decimal string.
				String current_time = String.valueOf(Calendar.getInstance()
						.getTimeInMillis());
				ServiceHandler sh = new ServiceHandler();
				HashMap<String, String> trending_extradata = new HashMap<String, String>();
				trending_extradata.put("current_time", current_time);
				trending_extradata.put("requested", "True");
				List<NameValuePair> trending_postdata = Postdata.getPostData(
						context, trending_extradata);
				String jsnstring = sh
						.makeServiceCall(
								context,
								ElvatecSettings.APICall.ELVATEC_GET_CAMPAIGN_INFO,
								ServiceHandler.POST, trending_postdata);
				if (jsnstring != null) {
					JSONObject jsonObj = new JSONObject(jsnstring);
					if (jsonObj.has("status")) {
						if (jsonObj.getString("status").equals("true")) {
							JSONObject object = jsonObj.getJSONObject("objects");
							ElvatecSettings.isCampaignAvlbl = true;
							ElvatecSettings.campaignTag = object
									.getString("tag");
							ElvatecSettings.campaignTag = Uri
									.encode(ElvatecSettings.campaignTag);
							// This suffix is used by the first fetch, which onPostExecute starts
							// once this task ends.
							NEXT = "?format=json&limit=21&offset=0&tag="
									+ ElvatecSettings.campaignTag;
							ElvatecSettings.campaignTitle = object.getString("description");
						}
					}
				}
			} catch (JSONException e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// This runs even when the response was null or failed to parse, because the JSON
			// exception is caught above, so the grid always gets a first load.
			fetchpins(false);
		}

	}
}
