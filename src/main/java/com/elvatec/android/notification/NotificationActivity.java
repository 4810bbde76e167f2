/*
 * Loads and shows the signed-in user's notifications in a list. onCreate checks the local user
 * database: with no stored user name it sends the user to HomeFlipper and finishes, otherwise it
 * sets up the list with an empty adapter and starts GetNotifics. That task POSTs the profile id to
 * the notification API, passes the reply through getApiData so an offline copy stands in when the
 * call returns nothing, and parses it into the errored, objects and pins fields. onPostExecute
 * reads those fields on the UI thread to show an error, an empty message or the new rows. A
 * push-notification launch changes the back behaviour and the data logged on each resume.
 */
package com.elvatec.android.notification;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.elvatec.android.parsingobjects.PinNotif;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.HomeFlipper;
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

/**
 * Handles the list view of the notifications.
 * 
 */
public class NotificationActivity extends Activity {

	// flag for loading status
	boolean flag_loading = false;

	// Progress bar
	private ProgressBar progress;

	// Input Strings
	private String notif_api_data = "";
	/**
	 * Profile id posted as "profile_id"; onCreate fills it from the stored user's ID only while it
	 * is still null.
	 */
	private String sub_id = null;

	// List view
	private ListView listview;

	// Mynotifics Adapter
	private MynotificsAdapter adapter;

	// Listview Array
	private ArrayList<PinNotif> pins;

	/**
	 * Notifications array from the last parse; onPostExecute uses its length to choose between the
	 * empty message and filling the adapter.
	 */
	private JSONArray objects = null;
	/**
	 * Error text from the server reply; while non-null, onPostExecute shows it in place of the
	 * list.
	 */
	private String errored;
	private UserDatabaseHandler userdb;
	private ActionBar actionBar;
	private TextView network;
	private Activity activity;
	// for deep-linking
	private boolean deeplinking = false;
	/**
	 * Event properties sent with NOTIFICATION_VISIT on every onResume; onCreate fills them for
	 * push launches and after any exception.
	 */
	private HashMap<String, String> log_data = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The extra "notified_user" equal to "yes" marks a launch from a push notification, so
			// back navigation opens PageTitleStripFragmentActivity instead of just finishing.
			if (getIntent().getStringExtra("notified_user") != null
					&& getIntent().getStringExtra("notified_user").equals("yes")) {
				log_data.put("type",
						ElvatecEventsClass.PUSH_NOTIFICATION_REGULAR);
				// logging notification from push
				log_data.put("visited", "true");
				log_data.put("promotion", "");

				deeplinking = true;
			}

			activity = this;

			userdb = new UserDatabaseHandler(this);

			// A stored user with a non-null name counts as signed in; without one no layout is set
			// and the activity leaves at once.
			if (userdb.Get_User().getUName() != null) {
				setContentView(R.layout.c_listviewmyprofile);

				listview = (ListView) findViewById(R.id.listview); // Listview
				network = (TextView) findViewById(R.id.no_products); // no
																		// net
																		// textview
				progress = (ProgressBar) findViewById(R.id.progress_people); // Progress
																				// bar
				progress.setVisibility(View.GONE);

				actionBar = getActionBar();
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setHomeButtonEnabled(true);

				// Header

				View headers = new View(activity);
				// With a header added, positions reported by the ListView are one higher than the
				// matching adapter indices.
				listview.addHeaderView(headers);

				if (sub_id == null) {
					sub_id = String.valueOf(userdb.Get_User().getID());
				}

				// adapters creating
				pins = new ArrayList<PinNotif>();
				// The adapter starts empty; fetched notifications are appended to it in
				// onPostExecute.
				adapter = new MynotificsAdapter(activity, pins);
				listview.setAdapter(adapter);

				// Must run after the views are found, because the task's UI-thread callbacks use
				// progress and network.
				fetchpins();
			} else {

				Intent intent = new Intent(this, HomeFlipper.class);
				// CLEAR_TASK with NEW_TASK makes HomeFlipper the only activity in its task, so
				// back cannot return here.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);

				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				this.finish();
			}
		} catch (Exception e) {
			// logging exception
			Toast.makeText(this, "Something went wrong, try again.",
					Toast.LENGTH_SHORT).show();
			// The exception text rides along with the next visit event sent from onResume.
			log_data.put("Exception", "" + e);
		}
	}

	private void fetchpins() {
		new GetNotifics().execute();

	}

	/**
	 * Returns the api response, caching it offline on each success and
	 * falling back to the cached response when the call returned nothing
	 */
	private String getApiData(String jsonStr) {
		String returnapidataString = "";
		try {
			// Each response replaces the cached copy. With no response and no cache the result is
			// "", which fails JSON parsing below.
			if (GetOfflineData.retriveOfflineResponse("Notifications", this) != null) {

				if (jsonStr != null) {
					GetOfflineData.saveOfflineResponse("Notifications",
							jsonStr, this);
					returnapidataString = jsonStr;
				} else {
					returnapidataString = GetOfflineData
							.retriveOfflineResponse("Notifications", this);
				}
			} else {
				if (jsonStr != null) {
					GetOfflineData.saveOfflineResponse("Notifications",
							jsonStr, this);
					returnapidataString = jsonStr;
				} else {
					returnapidataString = "";
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		return returnapidataString;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		actionBar.setIcon(R.drawable.back);

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Background Async Task to get notifs
	 * */
	private class GetNotifics extends AsyncTask<Void, Void, Void> {
		/**
		 * Before starting background thread Show Progress bar
		 * */
		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		/**
		 * getting notifs from url
		 * */
		@Override
		protected Void doInBackground(Void... arg0) {

			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();
			// Building post parameters
			// key and value pair
			HashMap<String, String> postdatastr = new HashMap<String, String>();
			// Postdata.getPostData turns this map into the name-value pairs sent in the POST body.
			postdatastr.put("profile_id", sub_id);

			List<NameValuePair> notif_postdata = Postdata.getPostData(activity,
					postdatastr);

			// get data from the api
			String notifUrl = ElvatecSettings.APICall.ELVATEC_NOTIFICATION_API
					+ "?limit=10&offset=0&version="
					+ String.valueOf(ElvatecSettings.PUSH_NOTIF_VERSION);

			// request type 2: POST
			notif_api_data = getApiData(sh.makeServiceCall(
					NotificationActivity.this, notifUrl,
					ServiceHandler.POST, notif_postdata));

			try {
				JSONObject jsonObj = new JSONObject(notif_api_data);

				// error
				if (jsonObj.has("error")) {
					// An "error" key takes precedence, and objects and pins keep their earlier
					// values.
					errored = jsonObj.getString("error");
				}

				else {
					objects = jsonObj.getJSONArray("notifications");
					// pins now points to a newly parsed list, which the adapter receives in
					// onPostExecute after this method returns.
					pins = PinNotif.fromJson(objects);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;

		}

		/**
		 * After completing background task hide the progress bar
		 * **/
		@Override
		protected void onPostExecute(Void result) {
			progress.setVisibility(View.GONE);

			// Check Internet connection
			if (!ConnectivityCheckfunctionality
					.makeConnectivityCall(NotificationActivity.this)) {

				network.setText(R.string.network);
				network.setVisibility(View.VISIBLE);
				network.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(
								Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);

					}
				});
			}

			else {

				network.setVisibility(View.GONE);
			}

			try {
				// For example, {"error":"x"} shows "x", {"notifications":[]} shows "No new
				// Notifications", and a non-empty array is added to the list.
				if (errored != null) {
					network.setText(errored);
					network.setVisibility(View.VISIBLE);
				} else {

					if (objects.length() == 0) {
						network.setText("No new Notifications");
						network.setVisibility(View.VISIBLE);

					}

					else {

						adapter.addAll(pins);

						flag_loading = false;

					}

					super.onPostExecute(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Only push launches go to PageTitleStripFragmentActivity, and only while a user name is
		// still stored.
		if (deeplinking) {
			if (userdb.Get_User().getUName() != null) {
				Intent intent = new Intent(activity,
						PageTitleStripFragmentActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				this.finish();
			}
		} else {

			this.finish();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// starts amplitude session
		Amplitude.startSession();
		// log notifications visit
		ElvatecEventsClass.LogEvent(activity,
				ElvatecEventsClass.NOTIFICATION_VISIT, log_data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// ends amplitude session
		Amplitude.endSession();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
