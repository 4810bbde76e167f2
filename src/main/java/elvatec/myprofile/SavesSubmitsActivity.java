/*
 * Loads a profile's pins page by page from the stats API and shows them in a staggered grid.
 * onCreate takes the profile id and the first page suffix from the launch extras. fetchpins then
 * starts a GetSaves task, which posts the profile id and parses the reply off the main thread.
 * Back on the main thread, it appends the page to the adapter or shows an error or empty message.
 * onScroll starts the next fetch once the user reaches the last item, and mHasRequestedMore makes
 * sure one page load leads to at most one further request.
 */
package elvatec.myprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.ConnectivityCheckfunctionality;
import com.elvatec.android.functionality.Postdata;
import com.elvatec.android.parsingobjects.Pin;
import com.etsy.android.grid.StaggeredGridView;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavesSubmitsActivity extends Activity implements AbsListView.OnScrollListener {
	private SavesSubmitsAdapter	adapter;

	private ProgressBar		progress;
	private StaggeredGridView	mGridView;
	private String			SAVES_SUBMIT_API_DATA	= "";
	private String			NEXT;
	private String			total_count;
	private String			sub_id;
	boolean					flag_loading			= false;
	private String			errored;
	/**
	 * Set only after a non-empty page has been added, and cleared by onScroll before it fetches,
	 * so scrolling at the bottom cannot queue a second request while one runs; after an error or
	 * empty page it stays false and paging stops.
	 */
	private boolean			mHasRequestedMore		= false;
	/**
	 * Holds only the latest page: it starts as the list handed to the adapter and is then replaced
	 * by each parsed page, which onPostExecute appends to the adapter's own list.
	 */
	private ArrayList<Pin>	pins;
	private Activity		activity				= this;
	private UserDatabaseHandler	logged					= new UserDatabaseHandler(this);
	private TextView		no_products;
	private static final String TAG = SavesSubmitsActivity.class.getName();
	public static final String SAVED_DATA_KEY = "SAVED_DATA";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_myprofile_saves);
		no_products = (TextView) findViewById(R.id.no_products);
		mGridView = (StaggeredGridView) findViewById(R.id.myprofile_grid_saves);
		mGridView.setOnScrollListener(this);
		progress = (ProgressBar) findViewById(R.id.progress_saves);
		progress.setVisibility(View.GONE);
		// The "sub_id" extra selects whose profile is listed. Without it, the logged-in user's
		// id is used.
		sub_id=getIntent().getExtras().getString("sub_id");
		if (sub_id == null) {
			sub_id = String.valueOf(logged.Get_User().getID());
		}
		NEXT = getIntent().getExtras().getString("next");
		pins = new ArrayList<Pin>();
		// The adapter keeps this list object, so pins added through adapter.addAll end up in it
		// and are what getView reads by position.
		adapter = new SavesSubmitsAdapter(activity, pins);
		mGridView.setAdapter(adapter);
		fetchpins();
	}

	private void fetchpins() {
		new GetSaves().execute();
	}

	private class GetSaves extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			SAVES_SUBMIT_API_DATA = "";
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();
			HashMap<String, String> postdatastr = new HashMap<String, String>();
			postdatastr.put("profile_id", sub_id);
			List<NameValuePair> postdatapair = Postdata.getPostData(activity,postdatastr);
			// NEXT starts as the "next" extra and is then replaced by meta.next from each
			// response. A response without "next", or with a null one, sets it to null, which stops
			// further fetches in onScroll.
			String elvatec_url = ElvatecSettings.APICall.ELVATEC_STATS_URL + NEXT;
			SAVES_SUBMIT_API_DATA = sh.makeServiceCall(SavesSubmitsActivity.this,elvatec_url, ServiceHandler.POST, postdatapair);
			if (SAVES_SUBMIT_API_DATA != null) {
				try {
					JSONObject jsonObj = new JSONObject(SAVES_SUBMIT_API_DATA);
					// A reply with an "error" key leaves NEXT unchanged and is shown as a toast in
					// onPostExecute.
					if (jsonObj.has("error")) {
						errored = jsonObj.getString("error");
					} else {
						JSONArray objects = jsonObj.getJSONArray("objects");
						JSONObject meta = jsonObj.getJSONObject("meta");
						total_count = meta.getString("total_count");
						if (!meta.isNull("next")) {
							NEXT = meta.getString("next");
							// Sets the adapter's shared static flag after any page that has a
							// further link.
							SavesSubmitsAdapter.setNEXTCALL("DontCall");
						} else {
							NEXT = null;
						}
						// A missing "objects" or "meta" key throws JSONException and lands in the
						// catch below with the generic message instead.
						pins = Pin.fromJson(objects);
					}
				}

				catch (JSONException e) {
					errored = "Couldn't get any data, try again!";
					e.printStackTrace();
				}
			} else {
				errored = "Couldn't get any data, try again!";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Connectivity is checked after the fetch, whatever its outcome; with no network the
			// message view becomes a shortcut to the wireless settings screen.
			if (!ConnectivityCheckfunctionality.makeConnectivityCall(SavesSubmitsActivity.this)) {
				no_products.setText(R.string.network);
				no_products.setVisibility(View.VISIBLE);
				no_products.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);
					}
				});
			} else {
				no_products.setVisibility(View.GONE);
			}
			progress.setVisibility(View.GONE);
			try {
				if (errored != null) {
					Toast.makeText(SavesSubmitsActivity.this, errored, Toast.LENGTH_LONG).show();
				} else {
					// A page with no pins shows the text passed in the "Stat" extra instead of
					// adding anything.
					if (pins.size() == 0) {
						no_products.setText(getIntent().getExtras().getString("Stat"));
						no_products.setVisibility(View.VISIBLE);
					} else {
						// Setting mHasRequestedMore here re-arms onScroll for the next page.
						adapter.addAll(pins);
						mHasRequestedMore = true;
					}
					super.onPostExecute(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
		Log.d(TAG+" MYPRO", "onScroll firstVisibleItem:" + firstVisibleItem + " visibleItemCount:" + visibleItemCount + " totalItemCount:" + totalItemCount);
		if (mHasRequestedMore) {
			int lastInScreen = firstVisibleItem + visibleItemCount;
			// Fires when the last visible position reaches the item count, e.g. first 6 plus
			// visible 4 gives 10 against a total of 10; if NEXT is null the last page is already
			// loaded, so the flag is spent and nothing more is fetched.
			if (lastInScreen >= totalItemCount) {
				mHasRequestedMore = false;
				if (NEXT != null) {
					fetchpins();
				}
			}
		}
	}
}
