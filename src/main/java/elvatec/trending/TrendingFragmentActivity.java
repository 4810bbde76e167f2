/*
 * Shows a scrolling grid of trending pins that loads page by page, can be pulled to refresh, can
 * fall back to a cached response, and polls for newly released items while it is resumed.
 * onCreateView builds the views and calls fetchpins, which runs GetPins. GetPins posts to the
 * trending API with the NEXT suffix, routes the reply through getApiData for caching, and parses
 * it into morepins and a new NEXT. On the UI thread it appends morepins to pins and clears
 * mHasRequestedMore, which lets onScroll ask for the next page. onResume starts a polling chain
 * that gathers unseen items into morereleasedpins and shows a count banner; onPause ends the
 * chain.
 */
package elvatec.trending;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the grid's scroll listener and the swipe layout's refresh listener; onCreateView
 * registers both.
 */
public class TrendingFragmentActivity extends Fragment implements
		AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
	public static final String SAVED_DATA_KEY = "SAVED_DATA";
	private static final String TAG = TrendingFragmentActivity.class.getName();
	private StaggeredGridView mGridView;
	/**
	 * Gate for paging: onScroll starts a fetch only while this is false. It is cleared only by a
	 * successful GetPins.onPostExecute, so it stays true after an error response.
	 */
	private boolean mHasRequestedMore;
	/**
	 * Replaced, together with pins, on refresh and on a banner tap, so the adapter always wraps
	 * the current pins list.
	 */
	private static TrendingAdapter adapter;
	/**
	 * pins backs the adapter; morepins holds the page parsed by the latest GetPins;
	 * morereleasedpins holds polled items not yet in the grid; newrelease holds the last poll's
	 * parse.
	 */
	private ArrayList<Pin> pins, morereleasedpins, morepins, newrelease;
	protected ImageLoader imageLoader;
	/** TextView to display when failed to receive JSON data */
	private TextView network;
	private ProgressBar progress;
	private ImageView elvatec_eyes;
	private AnimationDrawable frameAnimation;
	private TextView newproducts;

	/** JSON Data from the URI */
	private String TREND_API_DATA = "";

	/** JSON errors */
	private String errored;
	/**
	 * Stay empty unless the offline store has a latitude; both are sent with every trending
	 * request.
	 */
	private String lat = "", longt = "";
	private UserDatabaseHandler user;

	private Context context;
	private View rootview = null;

	private SwipeRefreshLayout swipeLayout;
	/**
	 * Query suffix appended to the trending API URL. It starts as the first page of 11, is
	 * replaced by meta.next after each response, and null means there are no more pages.
	 */
	private String NEXT = null;
	private LinearLayout pulltorefresh;
	private ActionBar actionBar;
	/**
	 * pollingnumber counts poll requests; onResume and onPause copy it into restorenumber.
	 */
	private int restorenumber = 1, pollingnumber;
	/**
	 * Seconds since the epoch at onResume; the first poll asks for items newer than this.
	 */
	private long timesincepoch;
	private Date apicalltime, rendercalltime;
	private Handler handler_10;
	private Handler handler_40;
	private Boolean pollingflag = true;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		// Keeps this fragment instance across configuration changes, so the fields above survive
		// them.
		setRetainInstance(true);
		context = getActivity();
		rootview = inflater.inflate(R.layout.c_trending_gridview_main,
				container, false);
		user = new UserDatabaseHandler(getActivity());
		actionBar = getActivity().getActionBar();
		// Longitude is read under the latitude check alone, so both are set from the store or both
		// stay empty.
		if (GetOfflineData.retriveOfflineResponse("Userlatitude", getActivity()) != null) {
			lat = GetOfflineData
					.retriveOfflineResponse("Userlatitude", getActivity());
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
		swipeLayout.setColorScheme(android.R.color.holo_red_dark,
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_purple);
		progress = (ProgressBar) rootview.findViewById(R.id.progress_trend);
		elvatec_eyes = (ImageView) rootview
				.findViewById(R.id.spinning_wheel_image);
		elvatec_eyes.setBackgroundResource(R.drawable.elvatec_eyes_loader);
		frameAnimation = (AnimationDrawable) elvatec_eyes.getBackground();
		// First page: 11 items from offset 0 in mode 0.
		NEXT = "?limit=11&offset=0&mode=0&otherfilter=";
		progress.setVisibility(View.GONE);
		pins = new ArrayList<Pin>();
		morereleasedpins = new ArrayList<Pin>();
		// The adapter wraps pins itself, so pins.addAll followed by notifyDataSetChanged in
		// GetPins is enough to show new items.
		adapter = new TrendingAdapter(context, pins);
		mGridView.setAdapter(adapter);
		swipeLayout.setOnRefreshListener(this);
		// Setting the listener calls onScroll at once; the first page is fetched below.
		mHasRequestedMore = true;
		mGridView.setOnScrollListener(this);
		// A stored returning-user value equal to the first-time value makes fetchpins(true) render
		// the cached response with no network call. Any other value, or none, fetches from the
		// network.
		if (GetOfflineData.retriveOfflineResponse(
				ElvatecSettings.ELVATEC_TRENDING_RETURNING_USER,
				context.getApplicationContext()) != null) {
			if (GetOfflineData.retriveOfflineResponse(
					ElvatecSettings.ELVATEC_TRENDING_RETURNING_USER,
					context.getApplicationContext()).equals(
					ElvatecSettings.ELVATEC_TRENDING_FIRST_TIME_USER_VALUE)) {
				fetchpins(true);
			} else {
				fetchpins(false);
			}
		} else {
			fetchpins(false);
		}

		return rootview;
	}

	@Override
	public void onRefresh() {
		try {
			// The Handler is made on the main thread, so this runnable runs there too. fetchpins
			// starts first, but GetPins.onPostExecute cannot run until this runnable returns, so
			// its results land in the new pins list.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					NEXT = "?limit=11&offset=0&mode=0&otherfilter=";
					fetchpins(false);
					network = (TextView) rootview.findViewById(R.id.network);
					pins = new ArrayList<Pin>();
					morereleasedpins = new ArrayList<Pin>();
					adapter = new TrendingAdapter(context, pins);
					mGridView.setAdapter(adapter);
					actionBar.setTitle("");
					// Stops the swipe layout's spinner once the reset is done.
					swipeLayout.setRefreshing(false);
				}
			}, 1000);
		} catch (Exception e) {
			Amplitude.logEvent("Trending refresh exception");
		}
	}

	/**
	 * Polling continues only while pollingflag is true. onPause clears it and removes the
	 * runnables queued on handler_40 and handler_10, so the chain stops there.
	 */
	private void StartPolling(long timesincepoch) {
		if (pollingflag.equals(true)) {
			getnewReleasedProducts(timesincepoch);
		}
	}

	/**
	 * Each call makes fresh handlers and schedules one poll 40 s out; 10 s after that,
	 * StartPolling schedules the next. Example: resume at t=0, request at 40 s with the resume
	 * time, new timestamp at 50 s, next request at 90 s.
	 */
	private void getnewReleasedProducts(final long timesincepoch) {
		handler_40 = new Handler();
		handler_10 = new Handler();
		handler_40.postDelayed(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						newrelease = new ArrayList<Pin>();
						ServiceHandler sh = new ServiceHandler();
						List<NameValuePair> pollingpostdata = Postdata
								.getPostData(getActivity(), null);
						// time is in epoch seconds and uid comes from the local user database.
						String elvatec_url = ElvatecSettings.APICall.ELVATEC_NEW_TRENDING
								+ "?time="
								+ timesincepoch
								+ "&uid="
								+ String.valueOf(user.Get_User().getID());
						String pollingjsonStr = sh.makeServiceCall(
								getActivity(), elvatec_url,
								ServiceHandler.POST, pollingpostdata);
						// Counts every attempt, including ones that got no response.
						pollingnumber++;
						if (pollingjsonStr != null) {
							try {
								JSONObject jsonObj = new JSONObject(
										pollingjsonStr);
								JSONArray moreobjects = jsonObj
										.getJSONArray("objects");
								// On a null response or a JSON error, newrelease stays the empty
								// list made above.
								newrelease = Pin.fromJson(moreobjects);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						try {
							// Adds only items found in neither morereleasedpins nor pins, using
							// Pin equality. Example: the poll returns A and B, A is already shown,
							// so only B is added and the banner reads "1 new update".
							if (newrelease.size() > 0) {
								for (int i = 0; i < newrelease.size(); i++) {
									if (!morereleasedpins
											.contains(newrelease.get(i))
											&& !pins.contains(newrelease.get(i))) {
										morereleasedpins.add(newrelease.get(i));
									}
								}
							}
							// Shows the banner with a pluralised count and hides it again after 15
							// s.
							if (morereleasedpins.size() > 0) {
								newproducts.setVisibility(View.VISIBLE);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										newproducts.setVisibility(View.GONE);
									}
								}, 15000);
								String s;
								if (morereleasedpins.size() > 1) {
									s = " new updates";
								} else {
									s = " new update";

								}
								newproducts.setText(morereleasedpins.size()
										+ s);
								newproducts
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												// A tap resets the grid, fetches a first page of 21
												// in mode 1, scrolls to the top and drops the
												// pending items.
												NEXT = "";
												pins = new ArrayList<Pin>();
												morereleasedpins = new ArrayList<Pin>();
												adapter = new TrendingAdapter(
														getActivity(), pins);
												mGridView.setAdapter(adapter);
												NEXT = "?limit=21&offset=0&mode=1";
												fetchpins(false);
												mGridView.scrollTo(0, 0);
												morereleasedpins.clear();
												newproducts
														.setVisibility(View.GONE);
											}
										});
							}
						} catch (Exception e) {
						}
					}
				}.execute(null, null, null);
				// Posted as soon as the 40 s runnable runs, without waiting for the poll task to
				// finish.
				handler_10.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Seconds, matching the time parameter of the poll URL.
						long newtimesincepoch = System
								.currentTimeMillis() / 1000;
						StartPolling(newtimesincepoch);
					}
				}, 10000);
			}
		}, 40000);
	}

	/**
	 * calltype true reads only the cached response; false requests NEXT from the API.
	 */
	private void fetchpins(Boolean calltype) {
		// No scroll asks for a page while one is loading: the tasks share morepins.
		mHasRequestedMore = true;
		new GetPins(context, calltype).execute();
	}

	/**
	 * Shows the loading indicators, then fetches and parses off the UI thread, then merges the
	 * page into the grid on the UI thread.
	 */
	private class GetPins extends AsyncTask<String, Void, Void> {
		private Context callingActivityContext;
		private Boolean calltype;

		private GetPins(Context context, Boolean calltype) {
			callingActivityContext = context;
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
				// Reset at the start of each run, so a failed run adds no items and reports no
				// stale error.
				morepins = new ArrayList<Pin>();
				errored = null;
				ServiceHandler sh = new ServiceHandler();
				HashMap<String, String> trending_extradata = new HashMap<String, String>();
				trending_extradata.put("latitude", lat);
				trending_extradata.put("longitude", longt);
				List<NameValuePair> trending_postdata = Postdata.getPostData(
						callingActivityContext, trending_extradata);
				// With calltype true no request is made; jsnstring stays "", and getApiData
				// returns the cache.
				if (!calltype) {
					jsnstring = sh.makeServiceCall(
							getActivity(),
							ElvatecSettings.APICall.ELVATEC_TRENDING_API
									+ NEXT, ServiceHandler.POST,
							trending_postdata);
				}
				TREND_API_DATA = getApiData(callingActivityContext, jsnstring,
						calltype);

				// If getApiData returned "" (no cache and no response), this throws JSONException,
				// which is caught. errored stays null and morepins stays empty, so onPostExecute
				// adds nothing but still clears mHasRequestedMore.
				JSONObject jsonObj = new JSONObject(TREND_API_DATA);
				// A top-level error field is stored and shown to the user instead of items.
				if (jsonObj.has("error")) {
					errored = jsonObj.getString("error");
				} else {
					JSONArray objects = jsonObj.getJSONArray("objects");
					JSONObject meta = jsonObj.getJSONObject("meta");
					// A response without meta.next, or with a null one, sets NEXT to null.
					// onScroll then stops requesting further pages.
					NEXT = meta.isNull("next") ? null : meta.getString("next");
					// Passes the new cursor on to TrendingAdapter as well.
					TrendingAdapter.setNEXTCALL(NEXT);
					morepins = Pin.fromJson(objects);
				}
			} catch (JSONException e) {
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
			// Runs before the result is applied; when offline it also sets NEXT to null.
			networkCheck(callingActivityContext, calltype);
			try {
				// On an error the progress bar stays visible and mHasRequestedMore stays true.
				if (errored != null) {
					network.setVisibility(View.VISIBLE);
					network.setText("Couldnt get any data. Try again");
				} else {
					pins.addAll(morepins);
					adapter.notifyDataSetChanged();
					progress.setVisibility(View.GONE);
					mHasRequestedMore = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The cache is written when no cached response exists yet, and then by each fresh response
	 * that fills an empty grid, so it holds the first page fetched last. With a cache present,
	 * calltype true always returns the cache, and a null network response falls back to it while
	 * the grid is empty. Otherwise, with no response, the result is "".
	 */
	private String getApiData(Context context, String jsonStr, Boolean calltype) {
		String returnapidataString = "";
		try {
			if (GetOfflineData.retriveOfflineResponse("Trending",
					context.getApplicationContext()) != null) {
				if (calltype) {
					returnapidataString = GetOfflineData.retriveOfflineResponse(
							"Trending", context.getApplicationContext());
				} else if (jsonStr != null) {
					if (pins.isEmpty())
						GetOfflineData.saveOfflineResponse("Trending", jsonStr, context.getApplicationContext());
					returnapidataString = jsonStr;
				} else if (pins.isEmpty()) {
					returnapidataString = GetOfflineData.retriveOfflineResponse(
							"Trending", context.getApplicationContext());
				}
			} else {
				if (jsonStr != null) {
					GetOfflineData.saveOfflineResponse("Trending", jsonStr,
							context.getApplicationContext());
					returnapidataString = jsonStr;
				} else {
					returnapidataString = "";
				}

			}
		} catch (Exception e) {

		}
		return returnapidataString;
	}

	/**
	 * When the connectivity check fails, shows the network message and makes it open the wireless
	 * settings screen.
	 */
	private void networkCheck(Context context, Boolean calltype) {
		try {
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
				// When offline, NEXT is cleared so scrolling will not page further; onPostExecute
				// shows whatever morepins holds.
				NEXT = null;
			} else {
				network.setVisibility(View.GONE);
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

	}

	/**
	 * The home item is consumed with no action; every other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Does two jobs: it triggers paging near the end of the grid and it toggles pull-to-refresh at
	 * the top.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (!mHasRequestedMore) {
			int lastInScreen = firstVisibleItem + visibleItemCount;
			// Fires when at most four items remain below the screen. Example: first 10, visible 6,
			// total 20 gives lastInScreen 16 >= 16, so a page is requested.
			if (lastInScreen >= totalItemCount - 4) {
				// Set even when NEXT is null, so once pages run out no further check passes until
				// a later fetch succeeds.
				mHasRequestedMore = true;
				if (NEXT != null) {
					fetchpins(false);
				}
			}
		}
		if (pulltorefresh != null) {
			// Refresh is enabled only when the first item is visible, so pulling down in mid-list
			// scrolls instead of refreshing.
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
		Amplitude.startSession();
		ElvatecEventsClass.LogEvent(getActivity(),
				ElvatecEventsClass.TRENDING_VISIT, null);
		// Polling restarts from the current time in seconds, with the flag raised again.
		timesincepoch = 0;
		timesincepoch = System.currentTimeMillis() / 1000;
		pollingflag = true;
		StartPolling(timesincepoch);
		restorenumber = pollingnumber;
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onPause() {
		super.onPause();
		Amplitude.endSession();
		// Lowering the flag stops StartPolling from scheduling more polls, and removing the
		// callbacks drops any that are already queued.
		pollingflag = false;
		handler_40.removeCallbacksAndMessages(null);
		handler_10.removeCallbacksAndMessages(null);
		restorenumber = pollingnumber;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Uses the attached activity as the context for views, tasks and the offline store.
			context = getActivity();

		} catch (Exception e) {
			context = getActivity().getApplicationContext();

		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Swaps in the application context when the fragment detaches from its activity.
		context = getActivity().getApplicationContext();
	}
}
