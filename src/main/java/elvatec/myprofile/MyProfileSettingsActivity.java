/*
 * Loads a user profile from the edit-profile API into a form, lets the user change it, checks the
 * entries and posts them back. Each onResume starts GetProfileSettings, which fetches on a
 * background thread and then uses getApiData to cache the response or fall back to a cached copy.
 * It then fills the views and wires the save button. Saving checks the fields in a fixed order,
 * stores push, contact and name data locally, and hands a map of form values to
 * SubmitSaveprofileFunctionality, whose onAnswered callback reports the result. MAIN_API_DATA
 * carries the response from the background step to the UI step.
 */
package elvatec.myprofile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.ConnectivityCheckfunctionality;
import com.elvatec.android.functionality.FormValidators;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.functionality.Postdata;
import com.elvatec.android.functionality.SubmitSaveprofileFunctionality;
import com.elvatec.android.parsingobjects.User;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileSettingsActivity extends Activity {

	private UserDatabaseHandler objDB;
	private CheckBox weekly, weekly_follow, weekly_save, weekly_prod_release,
			pushnotifs;
	private EditText zipcode, phonenumber, bio, firstname, lastname, email, age,
			country, state, city, addr, streetaddress, streetaddress2;
	/**
	 * MAIN_API_DATA is written in doInBackground and read only in onPostExecute, which AsyncTask
	 * runs after the background step finishes, so the UI thread sees the finished value.
	 */
	private String MAIN_API_DATA, edittext;
	private LocationManager locationManager;
	private String provider;

	private RadioButton male, female, rather;
	private RadioButton radioButton;
	private TextView network;
	private ProgressBar progressBar_settings;
	private Button saveprofile;
	/**
	 * Rebuilt on each valid save click, so values from an earlier attempt never carry into the
	 * next request.
	 */
	private HashMap<String, String> tempidHashMap;

	private ActionBar actionBar;

	/**
	 * Set only by the OK button of the onEditTextClick dialog, and it keeps its last value from
	 * one dialog to the next.
	 */
	private String finalstring = null;
	private RadioGroup radioGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_mysettings);

		enableActionBar(true);
		// The handler is used later in the save click to read the stored user and update its
		// names.
		objDB = new UserDatabaseHandler(this);

		streetaddress = (EditText) findViewById(R.id.streetaddress);
		streetaddress2 = (EditText) findViewById(R.id.streetaddress2);
		weekly = (CheckBox) findViewById(R.id.weekly);
		weekly_follow = (CheckBox) findViewById(R.id.follow);
		weekly_save = (CheckBox) findViewById(R.id.save);
		weekly_prod_release = (CheckBox) findViewById(R.id.released);
		pushnotifs = (CheckBox) findViewById(R.id.pushnotifications);
		network = (TextView) findViewById(R.id.network);
		progressBar_settings = (ProgressBar) findViewById(R.id.progress_settings);

		saveprofile = (Button) findViewById(R.id.saveprofile);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		male = (RadioButton) findViewById(R.id.male);
		female = (RadioButton) findViewById(R.id.female);
		rather = (RadioButton) findViewById(R.id.rather);

		firstname = (EditText) findViewById(R.id.firstname);
		lastname = (EditText) findViewById(R.id.lastname);
		// This id comes from com.calroto.atlas.R rather than the app's R, so c_mysettings must
		// contain a view with that id.
		email = (EditText) findViewById(com.calroto.atlas.R.id.email);
		age = (EditText) findViewById(R.id.age);
		city = (EditText) findViewById(R.id.city);
		state = (EditText) findViewById(R.id.state);
		country = (EditText) findViewById(R.id.country);
		bio = (EditText) findViewById(R.id.bio);
		addr = (EditText) findViewById(R.id.address);
		phonenumber = (EditText) findViewById(R.id.phonenumber);
		zipcode = (EditText) findViewById(R.id.zipcode);

	}

	/***
	 * Sets up the action bar with home button, title and back icon when
	 * enabled.
	 */
	private void enableActionBar(boolean state) {
		// Only the true case does anything; passing false leaves the action bar as the theme made
		// it.
		if (state) {
			actionBar = getActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// With the home button enabled, a tap on this icon reaches onOptionsItemSelected as
			// android.R.id.home, which finishes the activity.
			actionBar.setIcon(R.drawable.back);

		}
	}

	/**
	 * Returns the live response when there is one, else the copy cached on an earlier success,
	 * else an empty string. Example: when the call gives null and nothing is cached, "" comes
	 * back, the JSON parse in onPostExecute throws, and the form stays empty.
	 */
	private String getApiData(String jsonStr) {
		String returnapidataString = "";
		try {

			if (jsonStr != null) {

				// A non-null response overwrites the cache under the key
				// "MyProfileSettingsActivity", so the offline copy is the latest one this screen
				// fetched.
				GetOfflineData.saveOfflineResponse(
						"MyProfileSettingsActivity", jsonStr, this);
				returnapidataString = jsonStr;

			} else {
				// The cache is read twice, once to test it for null and once to use the value.
				if (GetOfflineData.retriveOfflineResponse(
						"MyProfileSettingsActivity", this) != null)
					returnapidataString = GetOfflineData.retriveOfflineResponse(
							"MyProfileSettingsActivity", this);
				else
					returnapidataString = "";

			}

		} catch (Exception e) {
			// On any exception the method returns whatever value was set before it, "" if none.
			e.printStackTrace();

		}

		return returnapidataString;
	}

	/**
	 * The dialog does not block, so the method returns finalstring as it stood before the dialog
	 * appeared. The OK handler sets finalstring and shows it in a toast only later, when the user
	 * taps OK. The field text goes into the title, and editfieldhdr fills the input box.
	 */
	public String onEditTextClick(final View v, String field,
			String editfieldhdr) {

		final Context context = this;
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Edit your " + field);
		alert.setIcon(this.getResources().getDrawable(
				R.drawable.c_action_warning));
		final EditText input = new EditText(context);
		input.setText(editfieldhdr);
		alert.setView(input);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finalstring = input.getEditableText().toString();

				Toast.makeText(getApplicationContext(), finalstring,
						Toast.LENGTH_LONG).show();
			}
		});

		// Cancel has no listener, so it only closes the dialog and leaves finalstring unchanged.
		alert.setNegativeButton("CANCEL", null);
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
		return finalstring;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * When makeConnectivityCall returns false, the banner is shown and a tap on it opens wireless
	 * settings; otherwise the banner is hidden. It runs after each fetch, so the banner shows
	 * whether the form may hold cached rather than live data.
	 */
	private void networkCheck() {
		if (!ConnectivityCheckfunctionality.makeConnectivityCall(this)) {


			network.setText(R.string.network);
			network.setVisibility(View.VISIBLE);
			network.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the wireless settings screen
					Intent dialogIntent = new Intent(
							Settings.ACTION_WIRELESS_SETTINGS);

					startActivity(dialogIntent);
				}
			});
		} else {
			network.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume() {

		// The profile is fetched again on every resume, so coming back from wireless settings
		// reloads the form and refreshes the network banner.
		super.onResume();

		// Starts a new session
		Amplitude.startSession();

		// Logs an event along with properties

		ElvatecEventsClass.LogEvent(this, ElvatecEventsClass.PROFILE_SETTINGS,
				null);
		// The app's own event logger and Amplitude both record the same PROFILE_SETTINGS event.
		Amplitude.logEvent(ElvatecEventsClass.PROFILE_SETTINGS);

		// Get all profile settings
		new GetProfileSettings().execute();

	}

	@Override
	protected void onPause() {

		// The session opened in onResume is closed here, so each time the screen is visible forms
		// one session.
		super.onPause();

		// END a  session
		Amplitude.endSession();
	}

	/**
	 * onPreExecute shows the spinner, doInBackground fetches into MAIN_API_DATA, and onPostExecute
	 * hides the spinner, fills the form and sets the save listener.
	 */
	private class GetProfileSettings extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			progressBar_settings.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();

			// Making a request to url and getting response
			HashMap<String, String> postdata = new HashMap<String, String>();
			// The same edit-profile URL serves both reads and saves. A request_type of GET in the
			// body marks this call as a read, even though the HTTP method is POST.
			postdata.put("request_type", "GET");
			// Postdata.getPostData turns the map into the form pairs sent with the request.
			List<NameValuePair> postdatastr = Postdata.getPostData(
					MyProfileSettingsActivity.this, postdata);
			String elvatec_url = ElvatecSettings.APICall.ELVATEC_EDIT_PROFILE_URL;
			MAIN_API_DATA = getApiData(sh.makeServiceCall(
					MyProfileSettingsActivity.this, elvatec_url,
					ServiceHandler.POST, postdatastr));

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressBar_settings.setVisibility(View.GONE);

			networkCheck();

			try {
				// Every key is read with getString, which throws when a key is missing. The catch
				// then skips all later fields, so one absent key leaves the rest of the form
				// unfilled.
				JSONObject user = new JSONObject(MAIN_API_DATA).getJSONObject("user");

				firstname.setText(user.getString("first_name"));
				lastname.setText(user.getString("last_name"));
				email.setText(user.getString("email"));
				age.setText(user.getString("age"));
				city.setText(user.getString("city"));
				state.setText(user.getString("state"));
				country.setText(user.getString("country"));
				bio.setText(user.getString("about"));

				// A gender of "m" checks male and "f" checks female; any other value, including an
				// empty string, checks rather.
				if (user.getString("gender").equals("m")) {
					male.setChecked(true);

				} else if (user.getString("gender").equals("f")) {
					female.setChecked(true);

				} else {
					rather.setChecked(true);
				}

				// The push choice is kept on the device, not read from the API response. With no
				// stored value the box starts checked, and any stored value other than "true"
				// unchecks it.
				if (GetOfflineData.retriveOfflineResponse("PushNotifs",
						MyProfileSettingsActivity.this) != null) {
					if (GetOfflineData.retriveOfflineResponse("PushNotifs",
							MyProfileSettingsActivity.this).equals("true")) {
						pushnotifs.setChecked(true);
					} else {
						pushnotifs.setChecked(false);
					}

				} else {
					pushnotifs.setChecked(true);
				}

				// Each of the four weekly boxes is checked only for the exact string "true"; any
				// other value, such as "1", leaves the box unchecked.
				if (user.getString("weekly").equals("true")) {
					weekly.setChecked(true);
				} else {
					weekly.setChecked(false);
				}

				if (user.getString("weekly_save").equals("true")) {
					weekly_save.setChecked(true);
				} else {
					weekly_save.setChecked(false);
				}
				if (user.getString("weekly_follow").equals("true")) {
					weekly_follow.setChecked(true);
				} else {
					weekly_follow.setChecked(false);
				}
				if (user.getString("weekly_prod_release").equals("true")) {
					weekly_prod_release.setChecked(true);
				} else {
					weekly_prod_release.setChecked(false);
				}

				streetaddress.setText(user.getString("address_line_1"));
				streetaddress2.setText(user.getString("address_line_2"));
				phonenumber.setText(user.getString("mobile_number"));
				zipcode.setText(user.getString("zipcode"));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The listener is set even when parsing failed, and it is replaced on every fetch.
			saveprofile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					{
						// The first failing check shows its message and stops, so later fields are
						// not checked. Example: a bad first name and a bad email show only the
						// first-name toast. Email is the one field that gets setError on its box
						// instead of a toast.
						radioButton = (RadioButton) findViewById(radioGroup
								.getCheckedRadioButtonId());
						if (FormValidators.isValidName(firstname.getText()
								.toString()) == false) {

							Toast.makeText(MyProfileSettingsActivity.this,
									"Valid Firstname required",
									Toast.LENGTH_SHORT).show();
						} else if (FormValidators.isValidName(lastname
								.getText().toString()) == false) {

							Toast.makeText(MyProfileSettingsActivity.this,
									"Valid Lastname required",
									Toast.LENGTH_SHORT).show();

						} else if (FormValidators.isValidEmail(email.getText()
								.toString()) == false) {
							email.setError("Valid email required");

						} else if (FormValidators.isValidAge(age.getText()
								.toString()) == false) {

							Toast.makeText(MyProfileSettingsActivity.this,
									"Valid age required", Toast.LENGTH_SHORT)
									.show();

						} else if (FormValidators.isValidZipcode(zipcode
								.getText().toString()) == false) {

							Toast.makeText(MyProfileSettingsActivity.this,
									"Valid zipcode required", Toast.LENGTH_SHORT)
									.show();

						} else if (bio.getText().toString().length() > 200) {

							// The bio limit is 200 characters: 200 passes, while 201 shows this
							// message.
							Toast.makeText(MyProfileSettingsActivity.this,
									"Character limit reached.",
									Toast.LENGTH_SHORT).show();
						} else if (FormValidators.isValidPhone(phonenumber
								.getText().toString().trim()) == false) {

							// Only the phone number is trimmed for validation; the untrimmed text
							// is what gets sent and stored.
							Toast.makeText(MyProfileSettingsActivity.this,
									"Valid mobile no. required",
									Toast.LENGTH_SHORT).show();

						} else {

							// The push choice is saved locally before the request, so it sticks
							// even if the server save fails.
							GetOfflineData.saveOfflineResponse("PushNotifs",
									pushnotifs.isChecked() ? "true" : "false",
									MyProfileSettingsActivity.this);

							// The checked radio button is looked up again here, and its hint text,
							// not its label, becomes the gender value sent.
							radioButton = (RadioButton) findViewById(radioGroup
									.getCheckedRadioButtonId());
							radioButton.getHint().toString();
							tempidHashMap = new HashMap<String, String>();

							tempidHashMap.put("first_name", firstname.getText()
									.toString());
							tempidHashMap.put("last_name", lastname.getText()
									.toString());
							tempidHashMap.put("email", email.getText()
									.toString());
							tempidHashMap.put("gender", radioButton.getHint()
									.toString());
							// An empty age box is sent as "0".
							tempidHashMap.put("age",
									age.getText().toString().equals("") ? "0"
											: age.getText().toString());
							tempidHashMap
									.put("city", city.getText().toString());
							tempidHashMap.put("state", state.getText()
									.toString());
							tempidHashMap.put("country", country.getText()
									.toString());
							tempidHashMap
									.put("about", bio.getText().toString());
							tempidHashMap.put("mobile_number", phonenumber
									.getText().toString());
							tempidHashMap.put("address_line_1", streetaddress
									.getText().toString());
							tempidHashMap.put("address_line_2", streetaddress2
									.getText().toString());
							tempidHashMap
									.put("zipcode", zipcode.getText().toString());
							// request_type POST and the api_call URL go in the same map as the
							// form fields.
							tempidHashMap.put("request_type", "POST");
							tempidHashMap
									.put("api_call",
											ElvatecSettings.APICall.ELVATEC_EDIT_PROFILE_URL);

							// Checkboxes are sent as "1"/"0"; the server answers them as
							// "true"/"false", which the fetch above reads.
							tempidHashMap.put("weekly",
									weekly.isChecked() ? "1" : "0");
							tempidHashMap.put("weekly_save",
									weekly_save.isChecked() ? "1" : "0");
							tempidHashMap.put("weekly_follow",
									weekly_follow.isChecked() ? "1" : "0");
							tempidHashMap.put("weekly_prod_release",
									weekly_prod_release.isChecked() ? "1" : "0");

							// Besides this combined string, email and phone are also stored under
							// their own keys below, so readers of either key see the new values.
							GetOfflineData.saveOfflineResponse("User_details",
									"{'mobile_number':'"
											+ phonenumber.getText().toString()
											+ "','email_address':'"
											+ email.getText().toString() + "'}",
									MyProfileSettingsActivity.this);

							GetOfflineData.saveOfflineResponse(
									"email_address", email.getText().toString(),
									MyProfileSettingsActivity.this);
							GetOfflineData.saveOfflineResponse(
									"mobile_number", phonenumber.getText()
											.toString(),
									MyProfileSettingsActivity.this);

							// The local user's first and last names are updated before the server
							// answers, so the new names stay even when the save fails.
							User tempuser = objDB.Get_User();
							tempuser.setID(tempuser.getID());
							tempuser.setFname(firstname.getText().toString());
							tempuser.setLname(lastname.getText().toString());
							objDB.Update_User(tempuser);

							new SubmitSaveprofileFunctionality(
									MyProfileSettingsActivity.this,
									tempidHashMap) {
								// The toast and finish wait for the server's answer; a failed
								// save is told and keeps the screen open to try again.
								@Override
								protected void onAnswered(boolean saved) {

									Toast.makeText(
											MyProfileSettingsActivity.this,
											saved ? "Profile changes saved" : "Error, please try again!",
											Toast.LENGTH_SHORT).show();
									progressBar_settings
											.setVisibility(View.GONE);
									if (saved)
										MyProfileSettingsActivity.this.finish();

								}

							};
							// The spinner is shown once the request object exists and is hidden
							// again in onAnswered, whether the save worked or not.
							progressBar_settings.setVisibility(View.VISIBLE);

						}
					}

				}

			});
			super.onPostExecute(result);
		}
	}

}
