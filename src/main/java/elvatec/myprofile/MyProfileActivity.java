/*
 * Shows one user's profile, loaded by the GetProfile task, which posts profile_id to the stats URL
 * and parses the answer into a User. onCreate works out whose profile it is, fills what is known
 * locally (the own name and stored points), wires the buttons and starts the load. The background
 * step writes profile and errored, and onPostExecute reads them on the main thread, so the follow
 * button only acts once a User has been parsed. Each count opens its list through openStat,
 * passing this profile's id and that list's first-page path. A push-opened screen logs push data
 * with each visit, and its back leads to the main screen.
 */
package elvatec.myprofile;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.ConnectivityCheckfunctionality;
import com.elvatec.android.functionality.FollowFunctionality;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.functionality.Postdata;
import com.elvatec.android.parsingobjects.User;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.redeempoints.RewardProductsActivity;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's profile: the logged-in user's own, or another user's given by the "sub_id" extra. It
 * shows the user with their saves, submits, followers and following; each count opens its list.
 * The own profile also leads to settings, rewards and feedback; another user's can be followed.
 */
public class MyProfileActivity extends Activity {

	private static final String TAG = MyProfileActivity.class.getName();
	/**
	 * First page of each list, the path after the stats URL; the lists replace it with each
	 * answer's meta "next", which keeps the path.
	 */
	private static final String NEXT_SAVES = "saves/?limit=20&offset=0";
	private static final String NEXT_SUBMITS = "submits/?limit=20&offset=0";
	private static final String NEXT_FOLLOWERS = "followers/?limit=20&offset=0";
	private static final String NEXT_FOLLOWING = "following/?limit=20&offset=0";

	/**
	 * The anonymous listeners and the AsyncTask need the Activity as a Context; inside them, this
	 * would be the inner object instead.
	 */
	private Activity activity = this;
	private ActionBar actionBar;
	private UserDatabaseHandler logged;
	private String sub_id;
	/**
	 * True when sub_id equals the logged-in user's id as a string. It picks between the
	 * own-actions row and the follow button, which is shown only for another user.
	 */
	private boolean own_profile;
	/**
	 * Set only when the notified_user extra is exactly "yes"; it changes where onBackPressed
	 * leads.
	 */
	private boolean deeplinking = false;
	/**
	 * Null until a load parses a User. The background thread writes it; the main thread reads it
	 * in onPostExecute and in the follow listener.
	 */
	private User profile;
	/**
	 * Reset at the start of each load. When it is non-null, onPostExecute shows it as a toast and
	 * stops before reading profile.
	 */
	private String errored;
	/**
	 * The push keys are added once in onCreate and profile_id on each resume, so every visit event
	 * carries the same map.
	 */
	private HashMap<String, String> log_data = new HashMap<String, String>();

	private ProgressBar progress;
	private TextView network, name, username, saves_count, submits_count, followers_count,
			following_count;
	private ImageView user_image;
	private Button follow;
	private LinearLayout own_actions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myprofile);
		enableActionBar(true);

		// Any other value, or no extra, leaves log_data without the push keys and deeplinking
		// false.
		if (getIntent().getStringExtra("notified_user") != null
				&& getIntent().getStringExtra("notified_user").equals("yes")) {
			log_data.put("type", ElvatecEventsClass.PUSH_NOTIFICATION_FRIENDS);
			log_data.put("visited", "true");
			log_data.put("promotion", "");
			deeplinking = true;
		}

		logged = new UserDatabaseHandler(this);
		// The numeric id becomes a string so it can be compared with the string extra. With id 42,
		// a sub_id of "42" gives own_profile true, but "042" would not, since the comparison is
		// plain string equality.
		String own_id = String.valueOf(logged.Get_User().getID());
		// Without a "sub_id" extra the profile is the logged-in user's.
		sub_id = getIntent().getStringExtra("sub_id");
		if (sub_id == null)
			sub_id = own_id;
		own_profile = sub_id.equals(own_id);

		progress = (ProgressBar) findViewById(R.id.myprofile_progress);
		network = (TextView) findViewById(R.id.myprofile_network);
		user_image = (ImageView) findViewById(R.id.myprofile_image);
		name = (TextView) findViewById(R.id.myprofile_name);
		username = (TextView) findViewById(R.id.myprofile_username);
		saves_count = (TextView) findViewById(R.id.myprofile_saves_count);
		submits_count = (TextView) findViewById(R.id.myprofile_submits_count);
		followers_count = (TextView) findViewById(R.id.myprofile_followers_count);
		following_count = (TextView) findViewById(R.id.myprofile_following_count);
		follow = (Button) findViewById(R.id.myprofile_follow);
		own_actions = (LinearLayout) findViewById(R.id.myprofile_own_actions);

		// The follow button stays hidden until a load succeeds, and then it appears only on
		// another user's profile.
		progress.setVisibility(View.GONE);
		follow.setVisibility(View.GONE);
		own_actions.setVisibility(own_profile ? View.VISIBLE : View.GONE);
		if (own_profile) {
			// The own name comes from the local database at once. A successful load later
			// overwrites it with the server's names.
			name.setText(logged.Get_User().getFname() + " " + logged.Get_User().getLname());
			// The points are those stored at login and lowered by each redeem.
			String total_points = GetOfflineData.retriveOfflineResponse("total_points", activity);
			// When no points are stored, the rewards label keeps its layout text.
			if (total_points != null)
				((TextView) findViewById(R.id.myprofile_rewards)).setText(getString(R.string.myprofile_rewards_points, total_points));
		}

		// All four counts go through openStat with the same sub_id. Saves and submits share one
		// list screen, and followers and following share another; the next path tells the lists
		// apart.
		findViewById(R.id.myprofile_saves).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStat(SavesSubmitsActivity.class, NEXT_SAVES, getString(R.string.myprofile_no_saves));
			}
		});
		findViewById(R.id.myprofile_submits).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStat(SavesSubmitsActivity.class, NEXT_SUBMITS, getString(R.string.myprofile_no_submits));
			}
		});
		findViewById(R.id.myprofile_followers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStat(FollowFollowerActivity.class, NEXT_FOLLOWERS, getString(R.string.myprofile_no_followers));
			}
		});
		findViewById(R.id.myprofile_following).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStat(FollowFollowerActivity.class, NEXT_FOLLOWING, getString(R.string.myprofile_no_following));
			}
		});

		findViewById(R.id.myprofile_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, MyProfileSettingsActivity.class));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		findViewById(R.id.myprofile_rewards).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, RewardProductsActivity.class));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		findViewById(R.id.myprofile_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, SendFeedBackActivity.class));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});

		follow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (profile == null)
					return;
				// The label and the local state change first; the request is not awaited.
				String action;
				// Only the exact string "true" counts as following. A null or any other value
				// reads as not following, so the first tap sends "follow".
				if ("true".equals(profile.getUserFollowing())) {
					profile.setFollowing("false");
					action = "unfollow";
				} else {
					profile.setFollowing("true");
					action = "follow";
				}
				setFollowLabel();
				// Each tap flips the local state before sending, so two quick taps send "follow"
				// and then "unfollow".
				new FollowFunctionality(activity, action, sub_id);
			}
		});

		// The load runs on every onCreate, including a recreation after rotation.
		new GetProfile().execute();
	}

	/**
	 * Opens a list of this profile (saves, submits, followers or following). Stat is the text
	 * shown when the list is empty.
	 */
	private void openStat(Class<?> target, String next, String stat) {
		Intent intent = new Intent(activity, target);
		intent.putExtra("sub_id", sub_id);
		intent.putExtra("next", next);
		intent.putExtra("Stat", stat);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * Reads profile without a null check. Both callers guarantee it: the follow listener returns
	 * on null, and onPostExecute gets here only when errored is null.
	 */
	private void setFollowLabel() {
		if ("true".equals(profile.getUserFollowing()))
			follow.setText(R.string.myprofile_unfollow);
		else
			follow.setText(R.string.myprofile_follow);
	}

	/**
	 * Only true is ever passed here; false leaves the action bar as it is.
	 */
	private void enableActionBar(boolean state) {
		if (state) {
			actionBar = getActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.back);
			actionBar.setTitle(R.string.myprofile_title);
		}
	}

	/**
	 * Reads the profile and its counts from the stats URL itself (no list path) for profile_id.
	 */
	private class GetProfile extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Clearing errored first keeps a failure from an earlier run from hiding this run's
			// result.
			errored = null;
			ServiceHandler sh = new ServiceHandler();
			HashMap<String, String> postdatastr = new HashMap<String, String>();
			postdatastr.put("profile_id", sub_id);
			// profile_id is the only field this class puts into the POST.
			List<NameValuePair> postdatapair = Postdata.getPostData(activity, postdatastr);
			// A null answer is handled below with the same generic message as a parse failure.
			String jsonStr = sh.makeServiceCall(activity, ElvatecSettings.APICall.ELVATEC_STATS_URL, ServiceHandler.POST, postdatapair);
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					// An "error" key wins over any profile data, and its text is shown as it came.
					if (jsonObj.has("error")) {
						errored = jsonObj.getString("error");
					} else {
						profile = User.fromJson(jsonObj);
						if (profile == null)
							errored = "Couldn't get any data, try again!";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errored = "Couldn't get any data, try again!";
				}
			} else {
				errored = "Couldn't get any data, try again!";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progress.setVisibility(View.GONE);
			// Connectivity is checked apart from the load's outcome, so the error toast and the
			// network banner can both show. Tapping the banner opens the wireless settings.
			if (!ConnectivityCheckfunctionality.makeConnectivityCall(activity)) {
				network.setText(R.string.network);
				network.setVisibility(View.VISIBLE);
				network.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				});
			} else {
				network.setVisibility(View.GONE);
			}

			// On an error the earlier texts stay: the own name from onCreate and the counts from
			// the layout.
			if (errored != null) {
				Toast.makeText(activity, errored, Toast.LENGTH_LONG).show();
				return;
			}
			name.setText(profile.getFname() + " " + profile.getLname());
			username.setText("@" + profile.getUName());
			saves_count.setText(profile.getSavestats());
			submits_count.setText(profile.getSubmitstats());
			followers_count.setText(profile.getFollowerstats());
			following_count.setText(profile.getFollowingstats());
			// The image goes through the app-wide image loader with the shared display options.
			ElvatecSettings.imageLoader.displayImage(profile.getUserImg(), user_image, ElvatecSettings.Options.options);
			if (!own_profile) {
				setFollowLabel();
				follow.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home goes through onBackPressed, so a push-opened screen also returns to the main
			// screen from here.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Opened from a push, back goes to the main screen instead of leaving the app.
		if (deeplinking) {
			Intent intent = new Intent(activity, PageTitleStripFragmentActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings back an existing main screen, closing what lies
			// above it, instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
		// The screen finishes in both cases; without a push, back simply leaves it.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The session starts on resume and ends on pause, so each visible stretch counts as one
		// session.
		Amplitude.startSession();
		// profile_id is added on every resume, so each return to this screen logs another visit.
		// It carries the push keys when the screen was opened from a push.
		log_data.put("profile_id", sub_id);
		ElvatecEventsClass.LogEvent(this, ElvatecEventsClass.PROFILE_VISIT, log_data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Amplitude.endSession();
	}
}
