/*
 * Shows a scrollable list of users for one profile and loads further pages from a stats API as the
 * list reaches its end. onCreate reads the profile id and the first page path from the intent
 * extras, then starts GetPeople. The task posts the profile id to the stats URL plus NEXT and
 * stores the parsed error, total count, next path and users in fields. onPostExecute then shows
 * messages or appends the users to the adapter. The mHasRequestedMore flag, set in onScroll and
 * cleared after a page is appended, keeps scrolling from starting more than one fetch at a time.
 */
package elvatec.myprofile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.ConnectivityCheckfunctionality;
import com.elvatec.android.functionality.Postdata;
import com.elvatec.android.parsingobjects.User;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.people.PeopleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class FollowFollowerActivity extends Activity implements OnScrollListener {

	public static final String SAVED_DATA_KEY = "SAVED_DATA";
	private static final String TAG = FollowFollowerActivity.class.getName();
	public String FOLLOW_API_DATA = "";
	private ArrayList<User> users;
	private Activity activity = this;
	private PeopleAdapter adapter;;
	private String sub_id = null;
	private TextView no_products;
	private String total_count, NEXT, errored;
	private UserDatabaseHandler logged;
	private boolean error_msg_shown = false;
	private ListView listview;
	private ProgressBar progress;
	/**
	 * True from the moment onScroll reaches the end of the list until a fetched page has been
	 * added to the adapter.
	 */
	private boolean mHasRequestedMore; // loading data for
										// fetching

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_listviewmyprofile);

		listview = (ListView) findViewById(R.id.listview);
		listview.setOnScrollListener(this);

		no_products = (TextView) findViewById(R.id.no_products);

		progress = (ProgressBar) findViewById(R.id.progress_people);
		progress.setVisibility(View.GONE);

		// This empty header counts as an item, so totalItemCount in onScroll is one higher than
		// the number of users.
		View header = new View(activity);
		listview.addHeaderView(header);

		// getExtras() must not be null here. If there is no "sub_id" extra, the id of the user
		// held in UserDatabaseHandler is used instead.
		sub_id = getIntent().getExtras().getString("sub_id");
		logged = new UserDatabaseHandler(this);

		if (sub_id == null)
			sub_id = String.valueOf(logged.Get_User().getID());

		// Path of the first page. It is appended to ELVATEC_STATS_URL, and each response replaces
		// it with the next page's path.
		NEXT = getIntent().getExtras().getString("next");

		users = new ArrayList<User>();
		adapter = new PeopleAdapter(activity, users);
		listview.setAdapter(adapter);
		fetchpeople();

	}

	private void fetchpeople() {

		new GetPeople().execute();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Leave this empty.
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (!mHasRequestedMore) { // asking more data
			// Calculate the last visible index
			int lastInScreen = firstVisibleItem + visibleItemCount;

			// The end of the list has been reached when the first visible index plus the visible
			// count covers every item. For example, 5 + 10 >= 15 items starts a fetch.
			if (lastInScreen >= totalItemCount) {
				mHasRequestedMore = true;
				// If NEXT is null there are no more pages. The flag stays set, so later scrolls do
				// nothing.
				if (NEXT != null) {
					fetchpeople();
				}
			}

		} // end if(asking more data)

	} // end onScroll

	private class GetPeople extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			progress.setVisibility(View.VISIBLE);
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			FOLLOW_API_DATA = "";
			ServiceHandler sh = new ServiceHandler();
			HashMap<String, String> postdatastr = new HashMap<String, String>();
			postdatastr.put("profile_id", sub_id);
			postdatastr.put("profile_id", sub_id);

			List<NameValuePair> postdatapair = Postdata.getPostData(activity,
					postdatastr); // gets the postarray

			// The server's paging path decides which page is requested.
			String elvatec_url = ElvatecSettings.APICall.ELVATEC_STATS_URL + NEXT;

			FOLLOW_API_DATA = sh.makeServiceCall(FollowFollowerActivity.this,
					elvatec_url, ServiceHandler.POST, postdatapair);

			try {

				if (FOLLOW_API_DATA != null) {
					JSONObject jsonObj = new JSONObject(FOLLOW_API_DATA);
					if (jsonObj.has("error")) {

						errored = jsonObj.getString("error");
					}

					else {
						JSONArray objects = jsonObj.getJSONArray("objects");
						JSONObject meta = jsonObj.getJSONObject("meta");
						total_count = meta.getString("total_count");
						// With no "next" in meta, NEXT becomes null, which stops onScroll from
						// fetching again.
						if (meta.has("next")) {
							NEXT = meta.getString("next");
						} else {
							NEXT = null;

						}

						if (objects.length() != 0) {
							// Holds only this page's users. The list shown grows through
							// adapter.addAll in onPostExecute.
							users = User.fromJson(objects);

						}

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The network state is checked after the request. When offline, tapping the message
			// opens the wireless settings screen.
			if (!ConnectivityCheckfunctionality
					.makeConnectivityCall(FollowFollowerActivity.this)) {
				no_products.setText(R.string.network);
				no_products.setVisibility(View.VISIBLE);

				no_products.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(
								Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);
					}
				});
			}

			else
				no_products.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);

			try {
				if (errored != null) {
					Toast.makeText(activity, errored, Toast.LENGTH_LONG).show();
				}

				else {
					// An empty result shows the "Stat" extra as the message. error_msg_shown makes
					// sure it is shown only once.
					if (total_count.equals("0") && !error_msg_shown) {
						error_msg_shown = true;
						TextView no_products = (TextView) findViewById(R.id.no_products);
						no_products.setText(getIntent().getExtras().getString(
								"Stat"));
						no_products.setVisibility(View.VISIBLE);

					}

					else {
						adapter.addAll(users);
						// Clearing the flag lets the next scroll to the end fetch the following
						// page.
						mHasRequestedMore = false;
					}
					super.onPostExecute(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

}
