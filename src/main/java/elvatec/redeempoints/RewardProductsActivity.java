/*
 * Lists redeemable reward products in a staggered grid with pull-to-refresh. onCreate wires the
 * views, sets the query suffix NEXT, and attaches an adapter over an empty pins list. It then
 * starts a GetPins task, which GETs the products URL plus NEXT and parses the response objects
 * into Pin items. Back on the UI thread, the task appends those items to pins and notifies the
 * adapter. A refresh resets NEXT, starts a new fetch, and swaps in a fresh list and adapter. A
 * failed fetch shows a retry message in the network text view.
 */
package elvatec.redeempoints;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.ConnectivityCheckfunctionality;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.util.MiscUtility;
import com.etsy.android.grid.StaggeredGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardProductsActivity extends Activity implements  AbsListView.OnScrollListener,SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so one adapter is shared across instances; onCreate and each refresh replace it, and
     * GetPins notifies whichever adapter is current when it finishes.
     */
    private static RewardProductsAdapter adapter;
    private StaggeredGridView mGridView;
    private SwipeRefreshLayout swipeLayout;
    private ProgressBar progress;
    private TextView network;
    /**
     * Set by the background fetch on failure: "no answer" for a null response, or the server's
     * error_code. Null means the last fetch reported no error.
     */
    private String errored;
    /**
     * Query suffix appended to the products URL; it is reset to the redeemable filter on create
     * and on refresh, and cleared when the network check fails.
     */
    private String NEXT = null;
    private AnimationDrawable frameAnimation;
    private ImageView elvatec_eyes;
    private LinearLayout pulltorefresh;
    /**
     * morepins holds one fetch's parsed items and is filled off the UI thread, while pins is the
     * list the adapter shows and only grows on the UI thread in onPostExecute.
     */
    private ArrayList<Pin> morepins;
    private ArrayList<Pin> pins;

    /**
     * Holds exception text under the single key Exception, so each new exception replaces the
     * previous one.
     */
    private HashMap<String,String > logdata=new HashMap<String,String>();

    private Context context;
    private ActionBar actionBar;

    protected ImageLoader imageLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_products);
        context = this;

        pulltorefresh = (LinearLayout) findViewById(R.id.pulltorefresh);
        mGridView = (StaggeredGridView) findViewById(R.id.staggrid_view);
        network = (TextView) findViewById(R.id.network);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.srl_container);
        swipeLayout.setColorScheme(android.R.color.holo_red_dark,
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_purple);

        progress = (ProgressBar) findViewById(R.id.progress_trend);
        elvatec_eyes = (ImageView) findViewById(R.id.spinning_wheel_image);
        elvatec_eyes.setBackgroundResource(R.drawable.elvatec_eyes_loader);
        network = (TextView) findViewById(R.id.network);
        pulltorefresh=(LinearLayout) findViewById(R.id.pulltorefresh);
        frameAnimation = (AnimationDrawable) elvatec_eyes.getBackground();


        // Makes the request ELVATEC_GET_PRODUCTS + "?redeemable=True".
        NEXT ="?redeemable=True";

        progress.setVisibility(View.GONE);
        pins = new ArrayList<Pin>();

        adapter = new RewardProductsAdapter(context, pins);
        mGridView.setAdapter(adapter);


        swipeLayout.setOnRefreshListener(this);
        mGridView.setOnScrollListener(this);


        fetchpins(false);
        enableActionBar(true);
        logAmplitudeEvents(ElvatecEventsClass.REWARDS_VISIT,null);
    }

    /**
     * With false, nothing is initialized and the title call uses the actionBar from an earlier
     * call, so this must follow at least one call with true.
     */
    private void enableActionBar(boolean enable) {
        if (enable) {
            actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(R.drawable.back);
        }
        actionBar.setTitle(R.string.heading_rewards);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefresh() {
        enableActionBar(true);

        try {
            // The reload runs after a 1000 ms delay. fetchpins starts the task before the list and
            // adapter are replaced. This order still works because onPostExecute is posted to the
            // UI thread and cannot run until run() returns, so the results land in the new list
            // and notify the new adapter.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NEXT ="?redeemable=True";
                    fetchpins(false);
                    pins = new ArrayList<Pin>();
                    adapter = new RewardProductsAdapter(context, pins);
                    mGridView.setAdapter(adapter);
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
     * Runs after every fetch. With no connectivity, it shows the network message, whose tap opens
     * the wireless settings screen, and clears NEXT.
     */
    private void networkCheck(final Context context) {
        try {
            if (!ConnectivityCheckfunctionality.makeConnectivityCall(context)) {
                network.setVisibility(View.VISIBLE);
                network.setText(R.string.network);
                network.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                });
                NEXT = null;

            } else {
                network.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            logdata.put("Exception", "" + e);
        }

    }


    private class GetPins extends AsyncTask<String, Void, Void> {
        private Context callingActivityContext;

        private GetPins(Context context,Boolean calltype) {
            this.callingActivityContext = context;
        }

        @Override
        protected void onPreExecute() {
            // errored is cleared first so that a failure from an earlier fetch does not block this
            // fetch's results.
            errored = null;
            frameAnimation.start();
            elvatec_eyes.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            pulltorefresh.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... url) {
            try {
                // Reset on each run, so when parsing throws, onPostExecute appends an empty list
                // rather than a previous batch.
                morepins = new ArrayList<Pin>();
                ServiceHandler sh = new ServiceHandler();
                String jsnstring = sh.makeServiceCall(context, (ElvatecSettings.APICall.ELVATEC_GET_PRODUCTS + NEXT), ServiceHandler.GET, null);
                if (jsnstring == null) {
                    errored = "no answer";
                    return null;
                }
                Log.d("response * ", jsnstring);
                JSONObject jsonObj = new JSONObject(jsnstring);
                // The body is accepted when error_message is absent or empty, and items are read
                // from response.objects. Otherwise errored takes error_code; if that key is
                // missing, getString throws a JSONException, which is caught, leaving errored null
                // and morepins empty.
                if((!jsonObj.has("error_message")) || (jsonObj.getString("error_message").equals("")))
                {
                JSONArray objects = jsonObj.getJSONObject("response").getJSONArray("objects");
                Log.d("response obj size - ", String.valueOf(objects.length()));
                morepins = Pin.fromJson(objects);
                Log.d("response size - ", String.valueOf(morepins.size()));

            }else{
                errored = jsonObj.getString("error_code");
            }}catch (JSONException e) {
                logdata.put("Exception",""+e);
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

            // Runs before the error branch, so a fetch error's text replaces any connectivity
            // message in the same view.
            networkCheck(callingActivityContext);

            try {
                if (errored != null) {
                    network.setVisibility(View.VISIBLE);
                    pulltorefresh.setVisibility(View.GONE);
                    elvatec_eyes.setVisibility(View.GONE);
                    network.setText("Couldnt get any data. Try again");
                } else {
                    // Appends rather than replaces; a refresh supplies a new empty list first, so
                    // items are not doubled.
                    pins.addAll(morepins);
                    adapter.notifyDataSetChanged();
                    progress.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                logdata.put("Exception",""+e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        MiscUtility.resetSelectedSizeId();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Wraps the single event in its own session, opened and closed around the log call.
     */
    private void logAmplitudeEvents(String eventType,HashMap<String,String> logParams){
        Amplitude.startSession();
        ElvatecEventsClass.LogEvent(context, eventType, logParams);
        Amplitude.endSession();
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Sessions are opened on resume and closed on pause, covering the time the screen is in
        // the foreground.
        Amplitude.startSession();

    }
    @Override
    public void onPause() {
        super.onPause();
        Amplitude.endSession();
        System.gc();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }
}
