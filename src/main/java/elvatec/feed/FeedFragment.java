/*
 * Shows a paged, two-column feed of pins from the server, with an offline cache for the first
 * page, pull-to-refresh, polling for newer pins every 30 seconds, a follow-suggestions dialog for
 * new users and a dialog for submitting a product URL. fetchpins runs GetPinsFeed, which posts to
 * the feed endpoint with the query held in next and passes the reply through getFeedApiData. It
 * then parses one page into pins and builds the next query from the page's top and bottom ids. Its
 * onPostExecute appends the page to adapter and arms mHasRequestedMore, which onScroll uses up to
 * request the following page. getnewFeeds asks for pins above morepins_high_id and offers them
 * through a banner that inserts them at the top. Fields such as next, high, errored, nofeed and
 * pollingflag are written on background threads and read on the UI thread, and onAttach must set
 * context before onCreateView starts the first load.
 */
package elvatec.feed;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.ConnectivityCheckfunctionality;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.functionality.Postdata;
import com.elvatec.android.parsingobjects.PinFeed;
import com.elvatec.android.parsingobjects.User;
import com.elvatec.android.webview.WebViewActivity;
import com.etsy.android.grid.StaggeredGridView;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.people.FeedPeopleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scroll listener drives paging and the pull-to-refresh hint; the refresh listener reloads the
 * feed from its first page.
 */
public class FeedFragment extends Fragment implements
        AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

    private View rootview;
    private FeedAdapter adapter;

    /**
     * Backs the list in the follow dialog; showPeoplePopup fills it from users.
     */
    private FeedPeopleAdapter Listadapter;
    private StaggeredGridView mGridView_Feed;
    private ProgressBar progress;


    private ArrayList<HashMap<String, String[]>> tp;
    private ArrayList<User> users;
    /**
     * Holds only the most recently parsed page, since GetPinsFeed reassigns it each time; adapter
     * keeps the pins shown so far.
     */
    private ArrayList<PinFeed> pins;
    /**
     * Pins returned by the latest poll, waiting for a tap on the banner to be inserted at the top.
     */
    private ArrayList<PinFeed> newrelease;
    /**
     * Raw JSON of the page being parsed, taken from the server reply or from the cache.
     */
    private String feed_api = "";
    private TextView network;
    //No feeds layout/button
    private Button nofeedgraphicsbutton;

    /**
     * Query string appended to the feed URL. Null means no further page is fetched: an empty page,
     * a parse failure, or a new user who is offline all set it to null.
     */
    private String next;
    /**
     * Error text from the server's error key or a local string resource. Each load task resets it,
     * and a non-null value is shown in place of the feed.
     */
    private String errored;
    /**
     * Arms exactly one page load from onScroll. Set after a page is added and cleared as soon as
     * the load is triggered.
     */
    private boolean mHasRequestedMore = false;
    private String poll = null;
    /**
     * Top id of the first page loaded since the last refresh, and bottom id of the latest page.
     */
    private String high = "";
    private String low = "";
    /**
     * Lower bound for polling. Set from the first page's top id, then advanced to the newest
     * polled id when the banner is tapped.
     */
    private String morepins_high_id = "";
    private Boolean high_save = false;
    private ActionBar actionBar;
    //Context
    private Context context;
    //No feed view
    private Boolean nofeed = false;
    //Polling new feeds
    private Handler handler;
    /**
     * Counts poll attempts; onPause keeps it in restorenumber and onResume puts it back.
     */
    private int pollingnumber;
    /**
     * Id of the first pin in the latest poll result, held until the banner is tapped.
     */
    private String updatemore_pin_id;
    /**
     * Value of the reply's cnt key, shown as the number in the banner.
     */
    private int cnt;
    /**
     * Gates rescheduling of the poll. It is cleared for new users, while paused and after the
     * suggestions load, and set again on resume and by the follow dialog's Done button.
     */
    private Boolean pollingflag;
    private int restorenumber = 1;
    private TextView newfeedstories;

    /**
     * pulltorefresh is the hint shown only while the first row is visible; nofeedgraphics is the
     * empty-feed screen for new users.
     */
    private LinearLayout pulltorefresh, nofeedgraphics;
    private SwipeRefreshLayout swipeLayout;

    // Event log data
    private HashMap<String, String> logdata = new HashMap<String, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootview = inflater.inflate(R.layout.feed_two_colms, container, false);
        setHasOptionsMenu(true);
        // A retained instance keeps these fields, and so the paging state, when the activity is
        // recreated.
        setRetainInstance(true);
        actionBar = getActivity().getActionBar();

        pollingflag = true;

        users = new ArrayList<User>();
        pins = new ArrayList<PinFeed>();

        adapter = new FeedAdapter(getActivity(), pins);
        Listadapter = new FeedPeopleAdapter(getActivity(), users);

        network = (TextView) rootview.findViewById(R.id.network);
        // feed staggered grid view
        mGridView_Feed = (StaggeredGridView) rootview.findViewById(R.id.feed_staggrid_view);

        mGridView_Feed.addHeaderView(
                new LinearLayout(getActivity()));

        pulltorefresh = (LinearLayout) rootview.findViewById(R.id.pulltorefresh);
        newfeedstories = (TextView) rootview.findViewById(R.id.newfeedstories);


        nofeedgraphicsbutton = (Button) rootview.findViewById(R.id.followstaffpeople);

        swipeLayout = (SwipeRefreshLayout) rootview.findViewById(R.id.refreshfeed);
        nofeedgraphics = (LinearLayout) rootview.findViewById(R.id.nofeedgraphics);

        progress = (ProgressBar) rootview.findViewById(R.id.progress_feed);
        // Stays hidden until GetPinsFeed's onPreExecute shows it.
        progress.setVisibility(View.GONE);

        // The first request asks for page 0 with both id bounds at zero.
        next = "?high=0&low=0&page=0";

        mGridView_Feed.setAdapter(adapter);
        mGridView_Feed.setOnScrollListener(this);
        swipeLayout.setOnRefreshListener(this);
        ImageView submitPopUp = (ImageView) rootview.findViewById(R.id.submit);
        submitPopUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitPopUp();
            }
        });

        // get data
        fetchpins();

        return rootview;
    }

    /**
     * Waits 3 seconds, then resets the paging state and reloads from the first page.
     */
    @Override
    public void onRefresh() {
        // The indicator is hidden as soon as the reload starts, not when it finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // emptying the array
                pins = new ArrayList<>();
                // Clearing this means a banner tap after a refresh inserts nothing from the poll
                // made before it.
                newrelease = new ArrayList<>();
                pulltorefresh = (LinearLayout) rootview.findViewById(R.id.pulltorefresh);
                newfeedstories = (TextView) rootview.findViewById(R.id.newfeedstories);
                nofeedgraphicsbutton = (Button) rootview.findViewById(R.id.followstaffpeople);
                next = "?high=0&low=0&page=0";
                // The reloaded first page sets high and the poll's start again.
                high_save = false;
                // Disarmed so that scrolling during the reload cannot start a second fetch;
                // GetPinsFeed arms it again after it adds the new page.
                mHasRequestedMore = false;
                fetchpins();
                // This runs in the same UI-thread task that started the load, before its
                // onPostExecute can run, so the grid is empty when the first page is appended.
                adapter.clear();
                // indicator
                swipeLayout.setRefreshing(false);
            }
        }, 3000);

    }

    /**
     * Each call starts a new task. In paging, the mHasRequestedMore flag keeps this to one request
     * per scroll to the end.
     */
    private void fetchpins() {
        new GetPinsFeed(context).execute();
    }

    /**
     * Called from onResume and at the end of every poll, so polling continues only while the flag
     * stays true.
     */
    private void moreFeedStartPoll() {
        if (pollingflag.equals(true)) {
            getnewFeeds();
        }
    }

    /**
     * Schedules a single poll 30000 ms from now. onPostExecute reschedules through
     * moreFeedStartPoll only while pollingflag is true, and onPause removes the poll queued on
     * handler, so a resume starts the only chain.
     */
    private void getnewFeeds() {
        // onPause clears callbacks only on the handler stored here by the latest call.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                // The request runs on a background thread; the banner and the rescheduling run on
                // the UI thread.
                new AsyncTask<Void, Void, Void>() {

                    protected Void doInBackground(Void... params) {

                        // Reset first, so a failed or erroring poll leaves the list empty and
                        // shows no banner.
                        newrelease = new ArrayList<>();

                        ServiceHandler sh = new ServiceHandler();

                        List<NameValuePair> pollingpostdata = Postdata.getPostData(context, null);

                        //calling updated feeds
                        morepins_high_id = (morepins_high_id.equals("")) ? "0" : morepins_high_id;
                        poll = "?high=" + morepins_high_id + "&low=" + 0 + "&page=0";
                        String url = ElvatecSettings.APICall.ELVATEC_NEW_FEED + poll;
                        // Making a request to url and getting response
                        String pollingjsonStr = sh.makeServiceCall(context, url, ServiceHandler.POST, pollingpostdata);
                        // Counts every attempt, whether or not it succeeds.
                        pollingnumber = pollingnumber + 1;

                        if (pollingjsonStr != null) {
                            try {

                                JSONObject jsonObj = new JSONObject(pollingjsonStr);
                                // getJSONArray throws if feed is absent; the catch then leaves
                                // newrelease empty.
                                JSONArray morefeed = jsonObj.getJSONArray("feed");

                                if (jsonObj.has("error")) {
                                    errored = jsonObj.getString("error");
                                } else {

                                    // loop
                                    for (int i = 0; i < morefeed.length(); i++) {
                                        // Sets updatemore_pin_id from the first pin in the array
                                        // and cnt from the top-level cnt key; with an empty array
                                        // both keep their earlier values.
                                        JSONObject feed_obj_high = morefeed.getJSONObject(0);
                                        updatemore_pin_id = feed_obj_high
                                                .getString("id");
                                        cnt = Integer.valueOf(jsonObj.getString("cnt"));
                                    }

                                    newrelease = PinFeed.fromJson(morefeed);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void msg) {

                        // The banner appears only when the poll returned pins. For example, cnt 1
                        // reads "1 new update" and cnt 3 reads "3 new updates".
                        if (newrelease.size() > 0) {

                            newfeedstories.setVisibility(View.VISIBLE);
                            String s = (cnt > 1) ? " new updates" : " new update";
                            newfeedstories.setText(cnt + s);

                            // Hides the banner after 15 seconds if it is not tapped first.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    newfeedstories.setVisibility(View.GONE);
                                }
                            }, 15000);
                        }
                        // The listener is set again after every poll, so a tap uses whatever
                        // newrelease and updatemore_pin_id hold at tap time.
                        newfeedstories.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // top
                                mGridView_Feed.smoothScrollToPosition(mGridView_Feed.getTop());
                                //insert new feeds in update order
                                for (int i = newrelease.size() - 1; i >= 0; i--) {
                                    adapter.insert(newrelease.get(i), 0);
                                }

                                // assigning new higher id from update
                                morepins_high_id = updatemore_pin_id;

                                // hiding the update bar
                                newfeedstories.setVisibility(View.GONE);

                                // hiding the No feed page
                                nofeedgraphics.setVisibility(View.GONE);

                            }
                        });
                        // Queues the next poll 30 seconds on, if pollingflag is still true.
                        moreFeedStartPoll();
                    }
                }.execute(null, null, null);

            }
        }, 30000);

    }

    /**
     * Network check
     */
    private void networkCheck(Context context) {
        // When offline, the banner becomes a link to the wireless settings screen.
        boolean connectivityCall = ConnectivityCheckfunctionality.makeConnectivityCall(context);
        if (!connectivityCall) {
            network.setVisibility(View.VISIBLE);
            network.setText(R.string.network);
            network.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    startActivity(intent);
                }
            });
            // For a new user who is offline, whatever pins holds is added and paging stops.
            if (nofeed.equals(true)) {
                adapter.addAll(pins);
                next = null;
            }
        } else {
            network.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the page named by next and decides from the reply whether to show an error, the
     * new-user screen or the page.
     */
    private class GetPinsFeed extends AsyncTask<Void, Void, Void> {
        private Context callingActivityContext;

        // constructor
        private GetPinsFeed(Context contex) {
            // fetchpins passes the context field, which onAttach sets.
            callingActivityContext = contex;
        }

        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
            pulltorefresh.setVisibility(View.GONE);
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Reset so that an error from an earlier load is not shown again.
            feed_api = "";
            errored = null;

            try {

                ServiceHandler sh = new ServiceHandler();
                List<NameValuePair> feedpostdata = Postdata.getPostData(getActivity(), null);

                String elvatec_url = ElvatecSettings.APICall.ELVATEC_FEED_API + next;
                // When neither the server nor the cache yields data this is "", which the
                // JSONObject constructor rejects, so the catch sets next to null.
                feed_api = getFeedApiData(callingActivityContext, sh.makeServiceCall(callingActivityContext, elvatec_url, ServiceHandler.POST, feedpostdata));

                JSONObject jsonObj = new JSONObject(feed_api);

                if (jsonObj.has("error")) {
                    errored = jsonObj.getString("error");

                } else {
                    // getString throws if new_user is missing, which also ends paging through the
                    // catch.
                    if (jsonObj.getString("new_user").equals("true")) {

                        // A new user gets the follow screen instead of a feed, and no polling.
                        nofeed = true;
                        pollingflag = false;

                    } else {

                        nofeed = false;

                        JSONArray feed = jsonObj.getJSONArray("feed");

                        // no more pages when the feed is empty
                        if (feed.length() == 0) {
                            next = null;
                        }

                        // loop
                        for (int i = 0; i < feed.length(); i++) {
                            // Every pass reads the first and last pins of the page, so high comes
                            // from the first pin and low from the last, whatever i is.
                            JSONObject feed_obj_high = feed.getJSONObject(0);
                            JSONObject feed_obj_low = feed.getJSONObject(feed.length() - 1);
                            JSONObject feed_obj = feed.getJSONObject(i);


                            // high_save is set to true here and cleared by onRefresh, so high stays
                            // the top id of the first page loaded since the last refresh.
                            if (high_save.equals(false)) {
                                high = feed_obj_high.getString("id");

                                // incase of more feed high will have the new_high_id
                                morepins_high_id = high;

                                high_save = true;
                            }

                            low = feed_obj_low.getString("id");
                            int cnt = Integer.valueOf(jsonObj.getString("new_cnt"));
                            int feed_limit = Integer.valueOf(jsonObj.getString("new_cnt"));

                            // For example, with high "90" and low "71", new_cnt 0 gives
                            // "?high=90&low=0&page=0" and new_cnt 20 gives
                            // "?high=90&low=71&page=1".
                            if (cnt == 0) {
                                next = "?high=" + high + "&low=" + 0 + "&page=" + 0;
                            }
                            else if (cnt < feed_limit) {
                                next = "?high=" + high + "&low=" + 0 + "&page=0";
                            } else {
                                next = "?high=" + high + "&low=" + low + "&page=1";
                            }
                        }

                        //wrapping up all the data into the pins object
                        pins = PinFeed.fromJson(feed);

                    }
                }
            } catch (JSONException e) {
                //no next stop feed
                next = null;
                // Kept in logdata, which onResume sends with the feed-visit event.
                logdata.put("Exception", "" + e);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progress.setVisibility(View.GONE);
            pulltorefresh.setVisibility(View.GONE);

            // This runs first, so an error set below replaces the offline text in the same
            // TextView.
            networkCheck(callingActivityContext);
            try {
                if (errored != null) {
                    network.setText(errored);
                    network.setVisibility(View.VISIBLE);
                    nofeedgraphics.setVisibility(View.GONE);
                } else if (nofeed) {
                    pulltorefresh.setVisibility(View.GONE);
                    nofeedgraphics.setVisibility(View.VISIBLE);
                    nofeedgraphicsbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabled so repeated taps cannot start several loads.
                            // showPeoplePopup, or a failed load, re-enables it.
                            nofeedgraphicsbutton.setEnabled(false);
                            // Suggestions loaded earlier are reused; clearing Listadapter first
                            // stops showPeoplePopup from adding them twice.
                            if (users.size() > 0) {
                                Listadapter.clear();
                                showPeoplePopup();
                            } else {
                                new GetPeopleFeed(callingActivityContext).execute();
                            }
                        }
                    });
                    // The grid is hidden so that only the follow screen shows.
                    mGridView_Feed.setVisibility(View.GONE);
                } else {
                    nofeedgraphics.setVisibility(View.GONE);
                    adapter.addAll(pins);
                    // Arms onScroll to fetch next once the user reaches the end of this page.
                    mHasRequestedMore = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                logdata.put("Exception", "" + e);
            }
        }
    }

    /**
     * Loads the suggested people to follow
     */
    private class GetPeopleFeed extends AsyncTask<Void, Void, Void> {

        private Context callingActivityContext;

        private GetPeopleFeed(Context context) {
            callingActivityContext = context;
        }

        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
            pulltorefresh.setVisibility(View.GONE);
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Reset so that only this request's failure is reported.
            errored = null;
            // Creating service handler class instance

            ServiceHandler sh = new ServiceHandler();
            List<NameValuePair> feedpostdata = Postdata.getPostData(getActivity(), null);
            // Making a request to url and getting response

            String feedpeople = sh.makeServiceCall(getActivity(), ElvatecSettings.APICall.ELVATEC_FEED_FOLLOW_PEOPLE, ServiceHandler.GET);

            // Parsing user details
            if (feedpeople != null) {
                try {
                    // Expects the reply to be a bare JSON array of users.
                    JSONArray feedpeoplesuggest = new JSONArray(feedpeople);

                    // Polling stops once suggestions load; the dialog's Done button sets the flag
                    // again, and the next moreFeedStartPoll call schedules the poll.
                    pollingflag = false;

                    users = User.fromJson(feedpeoplesuggest);

                } catch (JSONException e) {
                    errored = getResources().getString(R.string.Api_Null_data);
                    e.printStackTrace();
                }
            } else {
                // A null reply is reported with the network string.
                errored = getResources().getString(R.string.network);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progress.setVisibility(View.GONE);


            networkCheck(callingActivityContext);
            try {
                if (errored != null) {
                    Toast.makeText(getActivity(), errored, Toast.LENGTH_LONG).show();
                    // Re-enabled so the user can tap again to retry.
                    nofeedgraphicsbutton.setEnabled(true);
                } else {
                    showPeoplePopup();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    // returns the server response, falling back to the cached feed (the first page fetched last)
    // when there is none and the grid is empty
    private String getFeedApiData(Context context, String jsonStr) {

        // Cases: with a cache and a reply, the reply is returned and saved only while the grid is
        // empty. With a cache, no reply and an empty grid, the cache is returned. With a cache, no
        // reply and pins shown, "" is returned. With no cache, any reply is saved and returned.
        // Any exception gives "".
        String returnapidataString = "";

        try {
            if (GetOfflineData.retriveOfflineResponse("Feed", context.getApplicationContext()) != null) {
                //check if server resopnse is null then return local data
                if (jsonStr != null) {
                    if (adapter.isEmpty())
                        GetOfflineData.saveOfflineResponse("Feed", jsonStr, context.getApplicationContext());
                    returnapidataString = jsonStr;
                } else if (adapter.isEmpty()) {
                    returnapidataString = GetOfflineData.retriveOfflineResponse("Feed", context.getApplicationContext());
                }
            } else {
                if (jsonStr != null) {
                    GetOfflineData.saveOfflineResponse("Feed", jsonStr, context.getApplicationContext());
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

    private void showPeoplePopup() {
        // Built on the context field, so onAttach must have set it.
        AlertDialog.Builder poeplebuilder = new AlertDialog.Builder(context);
        poeplebuilder.setTitle("Follow");
        poeplebuilder.setIcon(getResources().getDrawable(R.drawable.c_action_group));
        ListView listViewItems = new ListView(context);
        Listadapter.addAll(users);
        listViewItems.setAdapter(Listadapter);
        poeplebuilder.setView(listViewItems);
        // Done reloads the feed, which now reflects the follows, and allows polling again.
        poeplebuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                fetchpins();
                pollingflag = true;
            }
        });
        AlertDialog poeplebuilderdialog = poeplebuilder.create();
        poeplebuilderdialog.show();
        // Re-enabled once the dialog is up, so the button can open it again.
        nofeedgraphicsbutton.setEnabled(true);
    }

    // concatenates the given arrays
    private JSONArray concatArray(JSONArray... arrs)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

    /**
     * Pages only while a page is armed. For example, firstVisibleItem 10 with 6 visible and 16
     * total gives 16 >= 16, which starts the next fetch.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (mHasRequestedMore) {
            // Also counts the header row added in onCreateView.
            int lastInScreen = firstVisibleItem + visibleItemCount;
            if (lastInScreen >= totalItemCount) {
                mHasRequestedMore = false;
                // At the last page, or for a new user, the flag is still used up, so no later
                // scroll retries.
                if (next != null && !nofeed) {
                    fetchpins();
                }
            }
        }

        if (pulltorefresh != null) {
            // Refresh is enabled only at the top, so a downward swipe in the middle of the list
            // scrolls instead of reloading.
            if (firstVisibleItem == 0) {
                pulltorefresh.setVisibility(View.VISIBLE);
                swipeLayout.setEnabled(true);
            } else {
                pulltorefresh.setVisibility(View.GONE);
                swipeLayout.setEnabled(false);
            }
        }
    }

    /**
     * Method for scrolling state
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {

        switch (item.getItemId()) {
            // The action bar's home button scrolls the grid back to the top.
            case android.R.id.home:
                mGridView_Feed.smoothScrollToPosition(0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Dialog for submitting a product URL
     */
    private void submitPopUp() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.c_custom_dailog, null);
        builder.setView(layout);
        builder.setTitle("Submit product");
        final EditText submitEditText = (EditText) layout.findViewById(R.id.editTextDialogUserInput);

        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Validate url
                Pattern urlPattern = Patterns.WEB_URL;
                Matcher matcher = urlPattern.matcher(submitEditText.getText().toString());
                if (matcher.matches()) {
                    Intent detailpage = new Intent(getActivity(), WebViewActivity.class);
                    String submitted = submitEditText.getText().toString();
                    detailpage.putExtra("origin", (!submitted.startsWith("http://", 0) && !submitted.startsWith("https://", 0)) ? "http://" + submitted : submitted);
                    startActivity(detailpage);
                } else {
                    Toast.makeText(getActivity(), "Invalid URL ,Try again", Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        AlertDialog alert = builder.create();
        // Centered, resized for the soft keyboard and given the custom animation before it is
        // shown.
        alert.getWindow().setGravity(Gravity.CENTER);
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        alert.show();


    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the analytics session and logs the visit together with any exceptions recorded in
        // logdata.
        Amplitude.startSession();
        ElvatecEventsClass.LogEvent(getActivity(), ElvatecEventsClass.FEED_VISIT, logdata);
        pollingflag = true;
        // Only schedules a poll; the first increment of pollingnumber comes 30 seconds later,
        // after the next line has restored it.
        moreFeedStartPoll();
        pollingnumber = restorenumber;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // stops polling while paused
    @Override
    public void onPause() {
        super.onPause();
        Amplitude.endSession();
        // Clearing the flag stops a poll that is already running from rescheduling; removing
        // callbacks drops the poll that is queued.
        pollingflag = false;
        handler.removeCallbacksAndMessages(null);
        restorenumber = pollingnumber;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Stores the hosting activity, which fetchpins and the dialogs use.
            context = getActivity();
        } catch (Exception e) {
            context = getActivity().getApplicationContext();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = getActivity().getApplicationContext();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        System.gc();
    }

}
