/*
 * Runs a paged keyword search and shows the results in a staggered grid with pull-to-refresh. The
 * GetPins task fetches one page per run, appending the search API base to the query string held in
 * NEXT. It writes its outcome into shared activity fields: NEXT, Page_number, pins and errored.
 * Its UI-thread half then either appends the pins to the adapter or shows the error text. onScroll
 * starts the next page only after a successful load has armed mHasRequestedMore. onRefresh resets
 * everything to page one using the query saved in RefreshNext.
 */
package com.elvatec.android.search;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.ConnectivityCheckfunctionality;
import com.elvatec.android.parsingobjects.Pin;
import com.etsy.android.grid.StaggeredGridView;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.trending.TrendingAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends Activity  implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

    private StaggeredGridView mGridView;
    private String NEXT;
    /**
     * Copy of the page-one query taken in onCreate, so onRefresh can restart paging after NEXT has
     * moved on or been nulled.
     */
    private String RefreshNext = null;
    /**
     * Armed by a successful page load and disarmed by onScroll just before it starts another one,
     * so at most one next-page request follows each success.
     */
    private boolean mHasRequestedMore = false;
    private TrendingAdapter adapter;
    private JSONArray objects = null;
    private Activity activity;
    private ActionBar actionBar;
    private ProgressBar progress;
    private TextView network;
    private UserDatabaseHandler userdb;
    private String search_content;
    private String search_keyword;
    private int Page_number;
    private SwipeRefreshLayout swipeLayout;
    private ArrayList<Pin> pins;
    private String errored;
    private LinearLayout pulltorefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_trending_gridview_main);

        activity = this;
        mGridView = (StaggeredGridView) findViewById(R.id.staggrid_view);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.srl_container);
        pulltorefresh = (LinearLayout) findViewById(R.id.pulltorefresh);
        progress = (ProgressBar) findViewById(R.id.progress_trend);
        network = (TextView) findViewById(R.id.network);

        mGridView.setOnScrollListener(this);
        View header = new LinearLayout(this);
        mGridView.addHeaderView(header);
        Bundle b = getIntent().getExtras();
        // Callers must supply a "search_content" string extra; without extras, or without that
        // key, this line or the next throws.
        search_content = b.getString("search_content");
        // Only spaces are percent-encoded; any other character is passed into the query string as
        // typed.
        search_keyword = search_content.replaceAll(" ", "%20");
        enableActionBar(true);

        userdb = new UserDatabaseHandler(this);
        Page_number = 1;
        // For a search of "red shoes" this gives "?q=red%20shoes&page=1&user_id=" followed by the
        // stored user's id. Both NEXT and RefreshNext start from this value.
        RefreshNext = NEXT = "?q=" + search_keyword + "&page=" + Page_number + "&user_id=" + userdb.Get_User().getID();
        progress.setVisibility(View.GONE);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_red_dark, android.R.color.holo_blue_bright, android.R.color.holo_green_dark, android.R.color.holo_purple);
        pins = new ArrayList<>();
        adapter = new TrendingAdapter(activity, pins);
        mGridView.setAdapter(adapter);
        new GetPins(this).execute();
    }

    @Override
    public void onRefresh() {
        // Waits 3000 ms before resetting, then clears the spinner as soon as the new task has been
        // started, not when it finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing errored and re-arming paging from page one lets a search that
                // previously failed or ran out of results load again.
                errored = null;
                pins = new ArrayList<>();
                adapter.clear();
                Page_number = 1;
                NEXT = RefreshNext;
                mHasRequestedMore = false;
                new GetPins(activity).execute();
                swipeLayout.setRefreshing(false);
            }
        }, 3000);
    }

    private class GetPins extends AsyncTask<Void, Void, Void> {

        private final WeakReference<Activity> activityWeakRef;
        Throwable error;

        public GetPins(Activity context) {
            this.activityWeakRef = new WeakReference<Activity>(context);
        }

        @Override
        protected void onPreExecute() {
            // Skips the progress toggle when the activity is already finishing.
            if (activityWeakRef != null && !(activityWeakRef.get().isFinishing())) {
                if (error == null) {
                    progress.setVisibility(View.VISIBLE);
                    pulltorefresh.setVisibility(View.GONE);
                }
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            // The request URL is the search API base followed by the current NEXT query, e.g. the
            // page-one string built in onCreate.
            String elvatec_url = ElvatecSettings.APICall.ELVATEC_SEARCH_API + NEXT;
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(SearchResultActivity.this, elvatec_url, ServiceHandler.GET);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // A server "error_message" or an empty "objects" array both stop paging by
                    // nulling NEXT, and both set errored so onPostExecute shows text instead of
                    // items.
                    if (jsonObj.has("error_message")) {
                        errored = jsonObj.getString("error_message");
                        NEXT = null;
                    } else {
                        objects = jsonObj.getJSONArray("objects");
                        if (objects.length() == 0) {
                            errored = getResources().getString(R.string.no_search_results);
                            NEXT = null;
                        } else {
                            // After page 1 succeeds, Page_number becomes 2, and NEXT is rebuilt so
                            // the next onScroll-triggered task asks for page 2.
                            Page_number = Page_number + 1;
                            NEXT = "?q=" + search_keyword + "&page=" + Page_number + "&user_id=" + userdb.Get_User().getID();
                            // Replaces pins with only this page's items; onPostExecute appends
                            // them to what the adapter already holds.
                            pins = Pin.fromJson(objects);
                            // Sets the adapter's static call flag on every successful page.
                            TrendingAdapter.setNEXTCALL("DontCall");
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is reported with the same no-results message but leaves NEXT
                    // unchanged.
                    errored = getResources().getString(R.string.no_search_results);
                    e.printStackTrace();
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
                progress.setVisibility(View.GONE);
                pulltorefresh.setVisibility(View.VISIBLE);
                // Runs before the errored branch, so an error message from doInBackground replaces
                // the no-network text. The settings click listener set there stays attached.
                networkCheck();
                if (errored != null) {
                    network.setText(errored);
                    network.setVisibility(View.VISIBLE);
                } else {
                    // On error nothing is appended and mHasRequestedMore stays false, so scrolling
                    // will not request another page until a refresh.
                    adapter.addAll(pins);
                    mHasRequestedMore = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void networkCheck() {
            if (ConnectivityCheckfunctionality.makeConnectivityCall(SearchResultActivity.this) == false) {
                network.setText("No Network! Click for settings");
                network.setVisibility(View.VISIBLE);
                network.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                    }
                });
                NEXT = null;
            } else {
                network.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (mHasRequestedMore) {
            int lastInScreen = firstVisibleItem + visibleItemCount;
            // Loads the next page when the last visible position is within four of the total. For
            // example, first 10 plus 6 visible gives 16, and a total of 20 gives 16 >= 16, which
            // triggers.
            if (lastInScreen >= totalItemCount - 4) {
                mHasRequestedMore = false;
                // NEXT is null once the results ran out, an error was returned or the network was
                // down, so no request is made; the flag is still cleared.
                if (NEXT != null) {
                    new GetPins(this).execute();
                }
            }
        }
        if (pulltorefresh != null) {
            // Swipe refresh is enabled only at the top, so pulling down mid-list scrolls
            // instead. This toggle runs on every scroll, whether or not loading is armed.
            if (firstVisibleItem == 0) {
                pulltorefresh.setVisibility(View.VISIBLE);
                swipeLayout.setEnabled(true);
            } else {
                pulltorefresh.setVisibility(View.GONE);
                swipeLayout.setEnabled(false);
            }
        }
    }

    private void enableActionBar(boolean enable) {
        if (enable == true) {
            actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(R.drawable.back);
            // The home icon set here is handled in onOptionsItemSelected, which closes the screen.
            actionBar.setTitle("Search results: " + search_content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onResume() {
        super.onResume();
        // Each resume opens an analytics session, paired with endSession in onPause. The keyword
        // is logged as a search event on every resume, not just the first.
        Amplitude.startSession();
        HashMap<String, String> search = new HashMap<String, String>();
        search.put("keyword", search_content);
        ElvatecEventsClass.LogEvent(activity, ElvatecEventsClass.SEARCH_PRODUCT, search);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Amplitude.endSession();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
