/*
 * Shows popular trending pins in a staggered grid that loads ten at a time, appending each page as
 * the user nears the end and starting over on swipe-to-refresh. onCreateView and onRefresh set the
 * NEXT query and a fresh pins list, then start a GetPins task. Its background step posts location
 * data to the popular endpoint and routes the reply through getApiData, which writes or reads an
 * offline cache. It then parses the JSON into morepins and the next NEXT, and its UI step appends
 * them and re-arms onScroll through mHasRequestedMore. Fields such as NEXT, morepins and errored
 * are written by the background step and read on the UI thread afterwards.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingPopular extends Fragment implements AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = TrendingPopular.class.getName();
    private com.etsy.android.grid.StaggeredGridView mGridView;
    private ProgressBar progress;
    private LinearLayout pulltorefresh;
    private TrendingAdapter adapter;
    /**
     * Declared but not assigned in this class; images are loaded, if at all, by TrendingAdapter.
     */
    protected ImageLoader imageLoader;
    private String lat = "";
    private String longt = "";
    private TextView network;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Last JSON body chosen for parsing; it keeps its old value when a cached read finds nothing.
     */
    private String trending_popular_api = "";
    private ImageView elvatec_eyes;
    private AnimationDrawable frameAnimation;
    /**
     * Gate for infinite scroll: set only after a fetch without an "error" key, cleared as soon as
     * onScroll fires a request or a refresh begins, so one scroll burst triggers at most one
     * fetch.
     */
    private boolean mHasRequestedMore = false;
    private View rootview = null;
    private ArrayList<Pin> pins;
    private ArrayList<Pin> morepins;
    private ArrayList<Pin> morereleasedpins;
    private ArrayList<Pin> newrelease;
    private TextView newproducts;
    private String errored;
    /**
     * Query string for the next page, appended to the endpoint URL; null means no more pages and
     * stops onScroll from fetching.
     */
    private String NEXT = null;
    private Context context;
    private ActionBar actionBar;
    private int pollingnumber;
    private int restorenumber = 1;
    private Boolean pollingflag = true;
    /**
     * Collects caught exception text under the single key "Exception", so each new failure
     * overwrites the last; it is sent with the analytics event in onResume.
     */
    private HashMap<String, String> logdata = new HashMap<String, String>();
    private long timesincepoch;


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // With the instance retained, fields survive a configuration change, but this method still
        // runs again and resets NEXT and pins, so a recreated view always reloads from offset 0.
        setRetainInstance(true);
        context = getActivity();

        rootview = inflater.inflate(R.layout.c_trending_gridview_main, container,
                false);
        actionBar = getActivity().getActionBar();
        // Only the latitude entry is checked; if it is missing, both coordinates stay empty
        // strings and are posted as such.
        if (GetOfflineData.retriveOfflineResponse("Userlatitude", getActivity()) != null) {
            lat = GetOfflineData.retriveOfflineResponse("Userlatitude", getActivity());
            longt = GetOfflineData.retriveOfflineResponse("Userlongitude", getActivity());
        }
        pulltorefresh = (LinearLayout) rootview.findViewById(R.id.pulltorefresh);
        mGridView = (com.etsy.android.grid.StaggeredGridView) rootview.findViewById(R.id.staggrid_view);
        network = (TextView) rootview.findViewById(R.id.network);

        // An empty view as header, so the grid's item count includes one row that is not a pin.
        mGridView.addHeaderView(new LinearLayout(getActivity()));

        newproducts = (TextView) rootview.findViewById(R.id.newproducts);
        swipeLayout = (SwipeRefreshLayout) rootview.findViewById(R.id.srl_container);
        swipeLayout.setColorScheme(android.R.color.holo_red_dark,
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_purple);

        progress = (ProgressBar) rootview.findViewById(R.id.progress_trend);

        elvatec_eyes = (ImageView) rootview.findViewById(R.id.spinning_wheel_image);
        elvatec_eyes.setBackgroundResource(R.drawable.elvatec_eyes_loader);
        // Get the background, which has been compiled to an AnimationDrawable
        // object.
        frameAnimation = (AnimationDrawable) elvatec_eyes.getBackground();

        // First page: ten pins from offset 0 with the popular filter; later pages come from the
        // server's meta.next.
        NEXT = "?limit=10&offset=0&otherfilter=popular";
        progress.setVisibility(View.GONE);
        pins = new ArrayList<Pin>();
        morereleasedpins = new ArrayList<Pin>();

        adapter = new TrendingAdapter(context, pins);
        mGridView.setAdapter(adapter);
        swipeLayout.setOnRefreshListener(this);
        mGridView.setOnScrollListener(this);
        // Starts the network fetch (calltype false); the grid stays empty until onPostExecute
        // appends the first page.
        fetchpins(false);

        return rootview;
    }


    @Override
    public void onRefresh() {
        try {
            // The reset runs after a one-second delay on the UI thread, and the swipe spinner
            // keeps showing until the last line below.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    NEXT = "?limit=10&offset=0&otherfilter=popular";
                    mHasRequestedMore = false;
                    // The task is started before pins is replaced, yet its onPostExecute can only
                    // run after this runnable returns on the same thread, so the first page lands
                    // in the new list and adapter.
                    fetchpins(false);
                    network = (TextView) rootview.findViewById(R.id.network);
                    pulltorefresh = (LinearLayout) rootview.findViewById(R.id.pulltorefresh);
                    pins = new ArrayList<Pin>();
                    morereleasedpins = new ArrayList<Pin>();

                    adapter = new TrendingAdapter(context, pins);
                    mGridView.setAdapter(adapter);
                    actionBar.setTitle("");

                    swipeLayout.setRefreshing(false);
                }
            }, 1000);
        } catch (Exception e) {
            logdata.put("Exception", "" + e);
        }
    }

    private void fetchpins(Boolean calltype) {
        new GetPins(context, calltype).execute();
    }

    /**
     * Loads one page in the background and shows it on the UI thread; calltype false asks the
     * network for the NEXT page, true reads the "Trending" cache instead.
     */
    private class GetPins extends AsyncTask<String, Void, Void> {

        private Context callingActivityContext;
        private Boolean calltype = true;

        private GetPins(Context context, Boolean calltype) {
            callingActivityContext = context;
            this.calltype = calltype;
        }

        @Override
        protected void onPreExecute() {
            // Shows the animated loader and hides the pull-to-refresh hint while the request is in
            // flight.
            frameAnimation.start();
            elvatec_eyes.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            pulltorefresh.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... url) {
            try {
                // Reset on every run, so a failed or errored response adds nothing when
                // onPostExecute appends morepins to pins.
                morepins = new ArrayList<Pin>();
                errored = null;
                final ServiceHandler sh = new ServiceHandler();
                HashMap<String, String> trending_extradata = new HashMap<String,String>();
                trending_extradata.put("latitude", lat);
                trending_extradata.put("longitude", longt);
                // Post body built from the shared helper plus the latitude and longitude read in
                // onCreateView.
                List<NameValuePair> trending_postdata = Postdata.getPostData(callingActivityContext, trending_extradata);
                final String jsnstring;
                
                if (calltype == false) {
	            jsnstring = sh.makeServiceCall(
	                    getActivity(),
	                    ElvatecSettings.APICall.ELVATEC_TRENDING_API_POPULAR + NEXT, ServiceHandler.POST, trending_postdata);
                
	                // Passes the raw reply, which may be null, through the cache logic before
	                // parsing.
	                trending_popular_api = getApiData(callingActivityContext, jsnstring, calltype);
                }
                else{
                    // use the cached trending data instead of calling the API
                    if (GetOfflineData.retriveOfflineResponse("Trending", context.getApplicationContext()) != null) {
                        trending_popular_api = GetOfflineData.retriveOfflineResponse("Trending", context.getApplicationContext());
                    }
                }

                // An empty string, returned when there is no network response and no cache to
                // use, makes this throw JSONException. That is caught below and leaves morepins empty.
                final JSONObject jsonObj = new JSONObject(
                		trending_popular_api);
                // A reply with an "error" key sets errored, leaving morepins empty and NEXT
                // unchanged.
                if (jsonObj.has("error")) {
                    errored = jsonObj.getString("error");

                } else {
                    final JSONArray objects = jsonObj.getJSONArray("objects");
                    final JSONObject meta = jsonObj.getJSONObject("meta");
                    // A missing or null "next" in meta ends paging. The value is also handed to
                    // TrendingAdapter so both see the same next-page query.
                    NEXT = meta.isNull("next") ? null : meta.getString("next");
                    TrendingAdapter.setNEXTCALL(NEXT);
                    morepins = Pin.fromJson(objects);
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
            // Runs before the errored check, so when both apply the error text below replaces the
            // offline text while the settings click listener stays.
            networkCheck(callingActivityContext, calltype);
            try{
                if (errored != null) {
                    network.setVisibility(View.VISIBLE);
                    network.setText("Couldnt get any data. Try again");
                } else {
                    // After a JSONException errored is null and morepins empty, so nothing is
                    // added, yet mHasRequestedMore is re-armed with NEXT unchanged and the next
                    // scroll re-requests the same page.
                    pins.addAll(morepins);
                    adapter.notifyDataSetChanged();

                    progress.setVisibility(View.GONE);
                    // Re-armed only on success; after an "error" reply scrolling fetches nothing
                    // more until a refresh succeeds.
                    mHasRequestedMore = true;
                }
            }
            catch(Exception e){
                logdata.put("Exception", "" + e);
                e.printStackTrace();
            }
        }
    }
    // PICK BETWEEN THE API RESPONSE AND THE CACHED RESPONSE, CACHING THE FIRST ONE
    
    private String getApiData(Context context, String jsnstring, Boolean calltype) {
        // The cache is written while no "Trendingpopular" entry exists, and then by each response
        // that fills an empty grid, so it holds the first page fetched last. Being a first page,
        // it stands in for a missing response only while the grid is empty.
        String returnapidataString = "";
        // Cases: cache present and calltype true gives the cache; cache present and calltype false
        // gives the reply, or the cache only if the reply is null and the grid is empty; no cache
        // saves and returns a non-null reply, else "".
        try {
            if (GetOfflineData.retriveOfflineResponse("Trendingpopular", context.getApplicationContext()) != null) {
                if (calltype) {
                    returnapidataString = GetOfflineData.retriveOfflineResponse("Trendingpopular", context.getApplicationContext());
                } else {

                    if (jsnstring != null) {
                        // Example: with 20 pins shown and page three returned, the reply is used
                        // but not saved, because pins is not empty.
                        if (pins.isEmpty())
                            GetOfflineData.saveOfflineResponse("Trendingpopular", jsnstring, context.getApplicationContext());
                        returnapidataString = jsnstring;
                    } else if (pins.isEmpty()) {
                        // When the reply is null and pins already holds items, the result stays
                        // "", which parses to nothing.
                        returnapidataString = GetOfflineData.retriveOfflineResponse("Trendingpopular", context.getApplicationContext());
                    }

                }
            } else {
                if (jsnstring != null) {
                    GetOfflineData.saveOfflineResponse("Trendingpopular", jsnstring, context.getApplicationContext());
                    returnapidataString = jsnstring;
                } else {
                    returnapidataString = "";
                }

            }
        } catch (Exception exp) {

        }
        return returnapidataString;
    }

    

    
    // NETWORK CONNECTIVITY CHECKING
    private void networkCheck(Context context, Boolean calltype) {
        try {
            // The message view doubles as a link that opens the system wireless settings.
            if (!ConnectivityCheckfunctionality.makeConnectivityCall(context)) {
                network.setVisibility(TextView.VISIBLE);
                network.setText(R.string.network);
                network.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(
                                android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                    }
                });
                // Offline, paging stops by clearing NEXT; onPostExecute shows this run's pins.
                NEXT = null;
            } else {
                // Online again hides the message but leaves NEXT as it is; a refresh restores
                // paging after an offline stop.
                network.setVisibility(TextView.GONE);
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
        // Home is consumed with no action; every other item goes to the superclass. These menu
        // callbacks run because setHasOptionsMenu(true) was called.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // INFINITE SCROLLING WITH DEFAULT 4 PIN AS PRELOADED

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (mHasRequestedMore) {
            int lastInScreen = firstVisibleItem + visibleItemCount;
            // Example: totalItemCount 20, firstVisibleItem 12 and visibleItemCount 5 give
            // lastInScreen 17, which is at least 16, so the next page is requested.
            if (lastInScreen >= totalItemCount - 4) {
                // Cleared even when NEXT is null, so after the last page further scrolling does
                // nothing until a fetch or refresh re-arms it.
                mHasRequestedMore = false;
                if (NEXT != null) {
                    fetchpins(false);
                }
            }
        }
        if (pulltorefresh != null) {

            // Pull-to-refresh is enabled and its hint shown only while the first item is visible,
            // so a downward swipe mid-list scrolls instead of refreshing.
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
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void
    onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics session spans resume to pause; each resume also logs the popular-trending
        // event with the exceptions gathered so far.
        Amplitude.startSession();
        ElvatecEventsClass.LogEvent(getActivity(), ElvatecEventsClass.TRENDING_POPULAR, logdata);
        timesincepoch = 0;
        // Seconds since the epoch, recorded on each resume.
        timesincepoch = System.currentTimeMillis() / 1000;
        pollingflag = true;
        // Copies pollingnumber, which this class never assigns, so it stays at its default 0.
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
        pollingflag = false;
        restorenumber = pollingnumber;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.context = getActivity();
        } catch (Exception e) {
            // Falls back to the application context only if the activity lookup throws.
            this.context = getActivity().getApplicationContext();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, context holds the application context rather than the activity.
        this.context = getActivity().getApplicationContext();
    }
}
