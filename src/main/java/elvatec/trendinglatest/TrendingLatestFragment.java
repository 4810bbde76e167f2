/*
 * Shows a paged, staggered grid of pins, either the default latest-trending feed or, when launched
 * with a base_url extra, a search result feed. Each page is loaded by a GetPins AsyncTask from
 * base_call + next_call; its background step sets errored, next_call and morepins, and
 * onPostExecute on the UI thread appends morepins to pins or shows the error. onScroll asks for
 * the next page near the end of the grid, but only after a page has succeeded (mHasRequestedMore),
 * and pull-to-refresh cancels the running task, restores the first-page URL from refreshBase and
 * refreshNext, and rebuilds the list and adapter. Responses for the normal feed pass through
 * getApiData, which keeps the first page in an offline cache.
 */
package elvatec.trendinglatest;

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
import com.elvatec.android.search.CategoryresultsActivity;
import com.etsy.android.grid.StaggeredGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.trending.TrendingAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the grid's scroll listener for paging and as the swipe layout's refresh
 * listener.
 */
public class TrendingLatestFragment extends Fragment implements
        AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener{


    // Staggered Grid View Components declared here.
    private Context context;
    private StaggeredGridView mGridView;
    private TrendingLatestAdapter adapter;
    private ArrayList<Pin> pins;
    private ArrayList<Pin> morepins;
    /**
     * next_call is the part of the URL after base_call and is null when there are no more pages;
     * refreshBase and refreshNext keep the first page so refresh and the cache key can rebuild it.
     */
    private String errored,next_call,base_call,refreshNext,refreshBase;
    private String trending_latest_api = "";
    private int refreshmethod;
    private ProgressBar progress;
    private TextView network;
    private LinearLayout pulltorefresh;
    private ImageView elvatec_eyes;
    private AnimationDrawable frameAnimation;
    private ActionBar actionBar;
    private String search_content,search_failure_nexturl;
    /**
     * mHasRequestedMore is true only after a page was appended, and onScroll clears it before
     * fetching, so at most one paging fetch is triggered per successful page.
     */
    private Boolean mHasRequestedMore = false, isImagesearch = false;
    private SwipeRefreshLayout swipeLayout;
    private View rootview = null;
    /**
     * HTTP method handed to ServiceHandler; POST unless the launching intent supplies a "method"
     * extra.
     */
    private int method = ServiceHandler.POST;
    // The page fetch started last; a refresh cancels it so that its page is not shown.
    private GetPins getPins;
    protected ImageLoader imageLoader;
    /**
     * Collects the image-search extras and the Status and Exception entries, and is sent with the
     * analytics event after each fetch; it is never cleared, so later keys overwrite earlier ones.
     */
    HashMap<String, String> logdata = new HashMap<String, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // The fragment instance is retained, but onCreateView still runs for each new view,
        // resetting next_call, creating a new pins list and fetching the first page again.
        setRetainInstance(true);
        context = getActivity();
        rootview = inflater.inflate(R.layout.c_trending_gridview_latest, container, false);

        // A base_url extra marks a launch from search; without it the default latest feed is used.
        if (getActivity().getIntent().getStringExtra("base_url") != null) {

            next_call = getActivity().getIntent().getStringExtra("next_url");
            refreshNext = next_call;
            base_call = getActivity().getIntent().getStringExtra("base_url");
            refreshBase = base_call;
            refreshmethod =   method = getActivity().getIntent().getIntExtra("method", ServiceHandler.POST);
            // Presence of hash_intentdata switches to image-search mode: the raw response is
            // parsed without post data or caching, and an error sends the user to
            // CategoryresultsActivity.
            if (getActivity().getIntent().getSerializableExtra("hash_intentdata") != null) {
                isImagesearch = true;
                logdata.putAll((HashMap<String, String>) getActivity().getIntent().getSerializableExtra("hash_intentdata"));
            }
            search_failure_nexturl = getActivity().getIntent()
                    .getStringExtra("search_failure_nexturl");

            search_content = getActivity().getIntent().getStringExtra("search_content");
            enableActionBar(true);
        } else {
            // First page of the default feed: 11 items from offset 0, mode 1.
            next_call = "?limit=11&offset=0&mode=1";
            refreshNext = next_call;
            base_call = ElvatecSettings.APICall.ELVATEC_TRENDING_API_LATEST;
            refreshBase = base_call;
        }

        pulltorefresh = (LinearLayout) rootview.findViewById(R.id.pulltorefresh);
        mGridView = (StaggeredGridView) rootview.findViewById(R.id.staggrid_view);
        network = (TextView) rootview.findViewById(R.id.network);

        mGridView.addHeaderView(new LinearLayout(getActivity()));

        swipeLayout = (SwipeRefreshLayout) rootview
                .findViewById(R.id.srl_container);

        progress = (ProgressBar)rootview.findViewById(R.id.progress_trend);
        elvatec_eyes = (ImageView)rootview.findViewById(R.id.spinning_wheel_image);

        elvatec_eyes.setBackgroundResource(R.drawable.elvatec_eyes_loader);
        // The background drawable must be an animation list, since it is cast to AnimationDrawable
        // and started in onPreExecute.
        frameAnimation = (AnimationDrawable) elvatec_eyes.getBackground();


        progress.setVisibility(View.GONE);
        pins = new ArrayList<Pin>();
        adapter = new TrendingLatestAdapter(context, pins);
        mGridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        swipeLayout.setOnRefreshListener(this);
        mGridView.setOnScrollListener(this);
        // This is called last because GetPins.onPreExecute uses frameAnimation, elvatec_eyes,
        // progress and pulltorefresh, which are all assigned above.
        fetchpins();
        return rootview;
    }

    /**
     * Called only with true, from the search branch, to show a back icon and the search text as
     * the title.
     */
    private void enableActionBar(boolean enable) {
        if (enable) {
            actionBar = getActivity().getActionBar();

            actionBar.setDisplayShowHomeEnabled(true);

            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(R.drawable.back);
            actionBar.setTitle(search_content);
        }
    }

    @Override
    public void onRefresh() {
        try {
            // After a 1000 ms delay, a page fetch still running is cancelled and paging is reset
            // to the first page. Clearing mHasRequestedMore keeps onScroll from starting a second
            // fetch meanwhile. The new list is created after fetchpins returns, but onPostExecute
            // runs on the UI thread after this Runnable finishes, so the results land in the new
            // list.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // cancel(false) does not interrupt the background work, but AsyncTask then
                    // skips onPostExecute for that task, so its page is never appended.
                    getPins.cancel(false);
                    next_call = refreshNext;
                    base_call = refreshBase;
                    mHasRequestedMore = false;

                    fetchpins();

                    network = (TextView) rootview
                            .findViewById(R.id.network);
                    pulltorefresh = (LinearLayout) rootview
                            .findViewById(R.id.pulltorefresh);

                    pins = new ArrayList<Pin>();
                    adapter = new TrendingLatestAdapter(context, pins);
                    mGridView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    swipeLayout.setRefreshing(false);

                }
            }, 1000);
        }
        catch(Exception e1){
            // Only exceptions raised while posting the Runnable reach this catch; the Runnable
            // itself runs later on the UI thread.
            Amplitude.logEvent("Trending refresh exception");
        }

    }

    /**
     * The URL is plain concatenation, so the server's meta.next value must be exactly the text
     * that follows base_call; for the default feed the first URL is the latest API constant plus
     * "?limit=11&offset=0&mode=1".
     */
    private void fetchpins() {
        getPins = new GetPins(context);
        getPins.execute(base_call + next_call);
    }

    /**
     * Loads the page at the URL it is started with. doInBackground sets errored, next_call and
     * morepins, and onPostExecute reads them.
     */
    private class GetPins extends AsyncTask<String, Void, Void> {

        /**
         * Kept from construction and used for post data, the offline cache and the connectivity
         * check.
         */
        private Context callingActivityContext;

        private GetPins(Context activityContext) {
            callingActivityContext = activityContext;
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

            // Shared results are reset at the start of each fetch so an error or page from the
            // previous task is not carried into this one.
            errored = null;
            trending_latest_api = "";
            morepins = new ArrayList<Pin>();
            ServiceHandler sh = new ServiceHandler();

            HashMap<String, String> trending_extradata = new HashMap<String, String>();

            List<NameValuePair> trending_postdata = Postdata.getPostData(callingActivityContext, trending_extradata);

            try {
                String jsnstring;
                String urls = url[0];
                // In image search a null response becomes "", so new JSONObject throws
                // JSONException and errored becomes "Couldn't get any data", which triggers the
                // redirect in onPostExecute.
                if (isImagesearch) {
                    jsnstring = sh.makeServiceCall(getActivity(), urls, method, null);
                    trending_latest_api = jsnstring != null ? jsnstring : "";
                } else {
                    jsnstring = sh.makeServiceCall(getActivity(), urls, method,
                            trending_postdata);
                    // Normal feeds go through the offline cache, which can substitute a saved
                    // first page when the live call returned null.
                    trending_latest_api = getApiData(callingActivityContext, jsnstring);
                }
                JSONObject jsonObj = new JSONObject(trending_latest_api);

                // A server "error" field takes priority; its text is shown to the user, or in
                // image search it triggers the redirect.
                if (jsonObj.has("error")) {
                    errored = jsonObj.getString("error");

                } else {
                    JSONArray objects = jsonObj.getJSONArray("objects");
                    JSONObject meta = jsonObj.getJSONObject("meta");

                    // A missing or null "next" leaves next_call null, which stops onScroll from
                    // requesting further pages.
                    next_call = meta.isNull("next") ? null : meta
                            .getString("next");

                    // Publishes the next page suffix through TrendingAdapter's static setter.
                    TrendingAdapter.setNEXTCALL(next_call);
                    morepins = Pin.fromJson(objects);

                }
            } catch (JSONException e) {
                errored = "Couldn't get any data";
                logdata.put("Exception", "" + e);
                logdata.put("Status", "Failed");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progress.setVisibility(View.GONE);
            networkCheck(callingActivityContext);
            elvatec_eyes.setVisibility(View.GONE);
            frameAnimation.stop();

            try {
                if (errored != null) {

                    // A failed image search leaves this screen: it opens the category results with
                    // the search text and search_failure_nexturl against the general trending API,
                    // then finishes the activity.
                    if (isImagesearch) {

                        Intent subcat = new Intent(
                                getActivity(),
                                CategoryresultsActivity.class);

                        subcat.putExtra("search_content",
                                search_content);
                        subcat.putExtra("next_url",
                                search_failure_nexturl);
                        subcat.putExtra("base_url",
                                ElvatecSettings.APICall.ELVATEC_TRENDING_API);

                        startActivity(subcat);
                        getActivity().overridePendingTransition(
                                R.anim.right_in, R.anim.left_out);
                        getActivity().finish();

                    } else {
                        network.setVisibility(View.VISIBLE);
                        network.setText(errored);
                        pulltorefresh.setVisibility(View.VISIBLE);

                    }

                } else {

                    logdata.put("Status", "Success");

                    pulltorefresh.setVisibility(View.GONE);
                    // Pages are appended to the current list; only onRefresh starts from an empty
                    // one.
                    pins.addAll(morepins);
                    adapter.notifyDataSetChanged();

                    // Re-arms scroll paging, which onScroll disabled before starting this fetch.
                    mHasRequestedMore = true;

                }

                // The event name depends on the mode; logdata carries Success, or Failed with the
                // exception text.
                if (isImagesearch)
                    ElvatecEventsClass.LogEvent(getActivity(),
                            ElvatecEventsClass.IMAGESEARCH_RESULT, logdata);
                else
                    ElvatecEventsClass.LogEvent(getActivity(),
                            ElvatecEventsClass.TRENDING_LATEST,
                            logdata);
            }
            catch(Exception e){
                logdata.put("Exception",""+e);
                e.printStackTrace();
            }

        }
    }

    /**
     * A live response is returned whenever it is non-null. It is saved, under a key of this
     * screen's first page, when nothing is cached for it yet or the grid is empty, so the cache
     * holds the first page fetched last. With no live response, the cached one is returned while
     * the grid is empty, else "". Any exception also yields "".
     */
    private String getApiData(Context context,String jsonStr){

        String returnapidataString = "";
        // The key is built from the first-page URL, not the page being fetched, e.g.
        // "Trendinglatest" + latest API + "?limit=11&offset=0&mode=1" for the default feed, so
        // every page of one feed uses a single entry.
        String key = "Trendinglatest" + refreshBase + refreshNext;
        try{
            if(GetOfflineData.retriveOfflineResponse(key,context.getApplicationContext())!=null){
                if(jsonStr!=null){
                    if(pins.isEmpty()) GetOfflineData.saveOfflineResponse(key,jsonStr,context.getApplicationContext());
                    returnapidataString = jsonStr;

                }
                else if(pins.isEmpty()){
                    // The cached page is used only while the grid is empty, so a later page that
                    // fails offline does not re-append the first page.
                    returnapidataString = GetOfflineData.retriveOfflineResponse(key,context.getApplicationContext());
                }
            }
            else{
                if(jsonStr!=null){
                    GetOfflineData.saveOfflineResponse(key,jsonStr,context.getApplicationContext());

                    returnapidataString = jsonStr;
                }
                else{
                    // An empty string makes the caller's JSON parse fail, which turns into the
                    // "Couldn't get any data" error.
                    returnapidataString = "";
                }
            }
        }
        catch (Exception e){

        }
        return returnapidataString;
    }

    /**
     * Runs before the success and error handling in onPostExecute. When offline, it shows a
     * message that opens wireless settings on tap and clears next_call so no further pages are
     * requested.
     */
    private void networkCheck(Context context){

        try{
            if(!ConnectivityCheckfunctionality.makeConnectivityCall(context)){
                network.setVisibility(View.VISIBLE);
                network.setText(R.string.network);
                network.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the offline message opens the system wireless settings screen.
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                });

                // With next_call null, onScroll stops fetching; a refresh restores it from
                // refreshNext.
                next_call = null;
            }
            else{
                network.setVisibility(View.GONE);
            }
        }
        catch(Exception e){
            logdata.put("Exception",""+e);

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The home button shows the back icon set in enableActionBar and closes the activity.
            case android.R.id.home:

                getActivity().finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        if (mHasRequestedMore) {
            final int lastInScreen = firstVisibleItem + visibleItemCount;
            // Fetches when the last visible index is within four of the end; e.g. first 5 +
            // visible 6 = 11 and total 14 gives 11 >= 10, so a fetch starts. The flag is cleared
            // even when next_call is null, so paging stays off until a refresh succeeds.
            if (lastInScreen >= totalItemCount - 4) {
                mHasRequestedMore = false;
                if (next_call != null)
                fetchpins();

            }

        }
        if (pulltorefresh != null) {
            // Swipe refresh and the pull hint are enabled only while the first item is at the top;
            // scrolled further, both are turned off.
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
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics session is started here and ended in onPause, so it covers the time the
        // fragment is resumed.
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            context = getActivity();
        }
        catch(Exception e){
            context = getActivity().getApplicationContext();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = getActivity().getApplicationContext();
    }

}
