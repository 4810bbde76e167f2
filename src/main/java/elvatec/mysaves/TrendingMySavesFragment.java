/*
 * Shows the logged-in user's saved pins in a staggered grid, loaded page by page by POST, with
 * pull to refresh. GetSaves sends the request off the main thread and passes the response through
 * getApiData for offline fallback. It parses the items into pins and the next-page query into
 * NEXT, then appends the page to the adapter or shows the empty or error state. onScroll requests
 * the next page near the list end, gated by mHasRequestedMore, which only a successful non-empty
 * load sets. finalpins accumulates all loaded pins and drives both the empty state and the cache
 * use.
 */
package elvatec.mysaves;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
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

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingMySavesFragment extends Fragment implements AbsListView.OnScrollListener,SwipeRefreshLayout.OnRefreshListener {
	private StaggeredGridView mGridView;
	/**
	 * True only between a successful load and the next scroll-triggered fetch, so at most one page
	 * request starts per load.
	 */
	private boolean mHasRequestedMore=false;
	/**
	 * pins holds only the latest page parsed by GetSaves, and after the first page it is no longer
	 * the adapter's list; finalpins holds every pin loaded since the last refresh.
	 */
	private ArrayList<Pin> pins,finalpins;
	private ProgressBar progress;
	private TextView network;
	private TrendingMySavesAdapter adapter;
	private LinearLayout nosavesgraphics,pulltorefresh;
	private Button save_now;
	/**
	 * NEXT is the query string appended to the API URL; null means there is no further page.
	 */
	private String NEXT,trending_mysaves_api="";
	private Context context;
	private UserDatabaseHandler logged;
	private View rootview;
	private String errored;
	private HashMap<String,String> logdata=new HashMap<String,String>();
	private ImageView elvatec_eyes;
	private AnimationDrawable frameAnimation;
	private SwipeRefreshLayout swipeLayout;


	public TrendingMySavesFragment() {

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		// Each onCreateView call still rebuilds the lists and adapter and fetches the first page
		// again, even though the instance is retained.
		setRetainInstance(true);
		context=getActivity();
		rootview=inflater.inflate(R.layout.mysaves_new_ver,container,false);
		logged=new UserDatabaseHandler(getActivity());

		swipeLayout = (SwipeRefreshLayout) rootview.findViewById(R.id.srl_container);
		network=(TextView)rootview.findViewById(R.id.black_status_bar);
		pulltorefresh=(LinearLayout)rootview.findViewById(R.id.pulltorefresh);
		nosavesgraphics=(LinearLayout)rootview.findViewById(R.id.nosavesgraphics);
		elvatec_eyes=(ImageView)rootview.findViewById(R.id.spinning_wheel_image);
		elvatec_eyes.setBackgroundResource(R.drawable.elvatec_eyes_loader);
		save_now=(Button)rootview.findViewById(R.id.save_now);
		frameAnimation = (AnimationDrawable) elvatec_eyes.getBackground();
		mGridView=(StaggeredGridView)rootview.findViewById(R.id.myprofile_grid_saves);   
		// The empty header row counts in the totalItemCount that onScroll compares against.
		mGridView.addHeaderView(new LinearLayout(getActivity()));
		mGridView.setOnScrollListener(this);
		progress=(ProgressBar)rootview.findViewById(R.id.progress_saves);
		// First page: 11 items from offset 0; later pages use the query the server returns in
		// meta.next.
		NEXT="?limit=11&offset=0&type=like";

		pins=new ArrayList<Pin>();
		finalpins=new ArrayList<Pin>();

		adapter=new TrendingMySavesAdapter(context,pins);
		mGridView.setAdapter(adapter);
		
		swipeLayout.setOnRefreshListener(this);

		fetchmysavespins(false);

		return rootview;
	}
	// Refreshes the page contents after a short delay
	@Override
	public void onRefresh() {
		try{
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					NEXT="?limit=11&offset=0&type=like";
					finalpins=new ArrayList<Pin>();
					// The fetch starts before the lists and adapter are replaced below, but its
					// onPostExecute runs later on the main thread, so it fills the new adapter
					// created in this same runnable.
					fetchmysavespins(false);
					mHasRequestedMore = false;
					network=(TextView)rootview.findViewById(R.id.black_status_bar);
					nosavesgraphics=(LinearLayout)rootview.findViewById(R.id.nosavesgraphics);
					pulltorefresh=(LinearLayout)rootview.findViewById(R.id.pulltorefresh);
					pins=new ArrayList<Pin>();
					adapter=new TrendingMySavesAdapter(context,pins);
					mGridView.setAdapter(adapter);
					swipeLayout.setRefreshing(false);
				}
			}, 1000);
		}catch(Exception e){
			logdata.put("Exception",""+e);
		}
	}
	// Fetch the pins from the api 
	private void fetchmysavespins(Boolean calltype){
		// The calltype flag is carried into GetSaves and passed on to networkCheck.
		new GetSaves(context,calltype).execute();
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	// Shows the network status bar when there is no connectivity
	private void networkCheck(Context context,Boolean calltype){
		try{
			if(!ConnectivityCheckfunctionality.makeConnectivityCall(context))
			{
				network.setVisibility(View.VISIBLE);
				network.setText(R.string.network);
				network.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}); 
				// Clearing NEXT stops onScroll from requesting more pages until a refresh resets
				// it.
				NEXT=null;
			}else{
				network.setVisibility(View.GONE);
			}
		}catch(Exception e){
			logdata.put("Exception",""+e);
		}
	}

	// Returns the api response, falling back to the cached offline response
	private String getApiData(Context context,String jsonStr,Boolean calltype){
		String returnapidataString="";
		try{
			// If a cached response exists, the live response wins and the cache, a first page, is
			// only a fallback while no page is shown. The cache is written when none exists yet,
			// and by each response that fills an empty list. Otherwise "" is returned; new JSONObject("") then throws JSONException, which
			// is caught below.
			if(GetOfflineData.retriveOfflineResponse("Trendingmysaves", context.getApplicationContext()) != null)
			{
				if(jsonStr!=null){
					if(finalpins.isEmpty()) GetOfflineData.saveOfflineResponse("Trendingmysaves", jsonStr,context.getApplicationContext());
					returnapidataString=jsonStr;
				}else if(finalpins.isEmpty()){
					returnapidataString=GetOfflineData.retriveOfflineResponse("Trendingmysaves", context.getApplicationContext());
				}
			}
			else 
			{
				if(jsonStr!=null){
					GetOfflineData.saveOfflineResponse("Trendingmysaves", jsonStr,context.getApplicationContext());	
					returnapidataString=jsonStr;
				}else{
					returnapidataString="";
				}
			}
		}catch(Exception e){

		}
		return returnapidataString;
	}
	// Loads more pins near the end of the list and toggles the pull to refresh hint
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(mHasRequestedMore){
			int lastInScreen = firstVisibleItem + visibleItemCount;
			// Example: a first visible item of 10 with 6 visible gives 16; with 20 items in total,
			// 16 >= 16 triggers the next fetch.
			if (lastInScreen >= totalItemCount - 4) {
				// Cleared before fetching so further scroll events don't start duplicate requests;
				// onPostExecute sets it again after a non-empty page.
				mHasRequestedMore = false;
				if(NEXT!=null){
					fetchmysavespins(false);
				}
			}
			// The pull-to-refresh hint is updated only while more pages may be requested.
			if(firstVisibleItem == 0 && pulltorefresh!=null) {
				pulltorefresh.setVisibility(View.VISIBLE); 
			} else if(pulltorefresh!=null) {
				pulltorefresh.setVisibility(View.GONE);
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
		Amplitude.getInstance().startSession();
		// logdata carries the text of the most recent caught exception, if any, into the event.
		ElvatecEventsClass.LogEvent(getActivity(),ElvatecEventsClass.TRENDING_MYSAVES,logdata);
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onPause() {
		super.onPause();
		Amplitude.getInstance().endSession();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			context = getActivity();
		}catch(Exception e){
			context = getActivity().getApplicationContext();
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// Once the fragment is detached, later uses of the context field go to the application
		// context; a running GetSaves keeps the context it was built with.
		context = getActivity().getApplicationContext();
	}

	// Async class to fetch the results which are the feed for the mysaves page
	private class GetSaves extends AsyncTask<Void, Void, Void> {
		String jsonStr = null;
		private Context callingActivityContext;
		private Boolean calltype;
		private GetSaves(Context context,Boolean calltype) {
			this.callingActivityContext=context;
			this.calltype=calltype;
		}

		@Override
		protected void onPreExecute() {
			// The loader animation and progress bar stay up until onPostExecute hides them.
			elvatec_eyes.setVisibility(View.VISIBLE);
			frameAnimation.start();
			progress.setVisibility(View.VISIBLE);
			pulltorefresh.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Cleared on each run so an earlier error does not leak into this result.
			errored = null;
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();
			HashMap<String,String> postdatastr=new HashMap<String,String>();

			// The profile id comes from the locally stored user and is posted along with whatever
			// Postdata.getPostData adds.
			postdatastr.put("profile_id", String.valueOf(logged.Get_User().getID()));
			List<NameValuePair> postdatapair= Postdata.getPostData(callingActivityContext, postdatastr);        


			// Making a request to url and getting response
			jsonStr = sh.makeServiceCall(callingActivityContext,ElvatecSettings.APICall.ELVATEC_TRENDING_API_MYSAVES + NEXT, ServiceHandler.POST,postdatapair);
			// The parse below works on the string getApiData returns, which may be the cached
			// first page when the live call returned null and nothing is shown yet.
			trending_mysaves_api = getApiData(callingActivityContext,jsonStr, false);
			if (trending_mysaves_api != null) {
				try {
					JSONObject jsonObj = new JSONObject(trending_mysaves_api);
					if (jsonObj.has("error")) {
						// The server's error text serves only as a flag; onPostExecute shows its
						// own fixed message.
						errored = jsonObj.getString("error");
					} else {
						JSONArray objects = jsonObj.getJSONArray("objects");
						JSONObject meta = jsonObj.getJSONObject("meta");
						// A missing or null "next" sets NEXT to null, which ends paging.
						if(!meta.isNull("next")){
							NEXT=meta.getString("next");
							// Resets the adapter's shared static flag whenever another page
							// exists.
							TrendingMySavesAdapter.setNEXTCALL("DontCall");
						}
						else{
							NEXT=null;
						}
						// Example: after two loaded pages of 11, pins holds the second 11 and
						// finalpins holds 22.
						pins=Pin.fromJson(objects);
						finalpins.addAll(pins);

					}
				} catch (JSONException e) {
					errored="Couldn't get any data from the url, try again!";
					logdata.put("Exception",""+e);
					e.printStackTrace();

				}

			} else {
				errored="Couldn't get any data from the url, try again!";

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progress.setVisibility(View.GONE);
			frameAnimation.stop();
			elvatec_eyes.setVisibility(View.GONE);
			// Runs before the error branch so that, when a load failed, the fixed error text below
			// replaces the offline message.
			networkCheck(callingActivityContext,calltype);
			try{
				if(errored!=null)
				{
					network.setVisibility(View.VISIBLE);
					network.setText("Couldnt get any data. Try again");
					nosavesgraphics.setVisibility(View.GONE);
					pulltorefresh.setVisibility(View.VISIBLE);
				}
				else
				{
					pulltorefresh.setVisibility(View.GONE);
					// Nothing loaded across all pages: show the empty state, whose button switches
					// the pager to its tab at index 2.
					if(finalpins.size()==0){
						nosavesgraphics.setVisibility(View.VISIBLE);
						elvatec_eyes.setVisibility(View.GONE);
						save_now.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								PageTitleStripFragmentActivity.ViewPager_title_strip.setCurrentItem(2);
							}
						});
					}else{
						nosavesgraphics.setVisibility(View.GONE);
						adapter.addAll(pins);
						// A later page that came back empty re-enables the swipe layout while the
						// earlier pins stay shown.
						if(pins.size()==0)
						{
							swipeLayout.setEnabled(true);
						}
						// Re-arms onScroll so that reaching the list end requests the next page,
						// if NEXT is set.
						mHasRequestedMore = true;
					}
					super.onPostExecute(result);	
				}
			}catch(Exception e){
				logdata.put("Exception",""+e);
				e.printStackTrace();
			}
		}

	}
}
