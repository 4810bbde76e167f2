/*
 * Shows a pull-to-refresh list of people loaded from a server, with a footer for Facebook app
 * invites, Google contact invites and a name-and-email invite form. onCreateView first checks for
 * a stored user name: if there is one, it builds the list, header and footer and starts
 * GetPeopleofcooliyo; if not, it opens HomeFlipper and finishes the activity. The two AsyncTask
 * subclasses share fragment fields with the UI thread: doInBackground writes errored, NEXT,
 * elvatecUsers or gmailinviteusers, and onPostExecute reads them to pick between an error message
 * and new data. context is set in onAttach, which runs before onCreateView, so the fetch it starts
 * has a context. Analytics properties gathered from the launch intent are sent with a page-visit
 * event on each onResume.
 */
package elvatec.people;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.elvatec.android.functionality.SendEmailFunctionality;
import com.elvatec.android.parsingobjects.User;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.HomeFlipper;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set back to false after each successful people load in GetPeopleofcooliyo.onPostExecute.
     */
    boolean flag_loading = false;
    public static final String SAVED_DATA_KEY = "SAVED_DATA";
    private static final String TAG = PeopleFragment.class.getName();
    private View rootview;
    private ListView listview;
    private TextView network;
    /**
     * adapter binds the users list to the main ListView; Listadapter binds gmailinvitefriends to
     * the list inside the Google invite dialog.
     */
    private CustomPeopleAdapter adapter, Listadapter;
    private LayoutInflater layoutInflater;
    private ProgressBar progress;
    /**
     * users backs the visible list; elvatecUsers holds the page parsed on the background thread
     * until it is appended on the UI thread; gmailinviteusers caches the fetched contacts so later
     * taps reuse them; gmailinvitefriends is what the dialog shows and is refilled each time it
     * opens.
     */
    private ArrayList<User> users, elvatecUsers, fbcooliyoUsers,fbcooliyoUsersinvite,gmailinvitefriends,gmailinviteusers;
    /**
     * errored is shared by both tasks: reset to null in onPreExecute, set in doInBackground on
     * failure, and checked in onPostExecute to choose between showing a message and using the
     * data.
     */
    private String auth_type, errored, nameString, emailString;
    private ActionBar actionBar;
    private Context context;
    private EditText emailname, emailid;
    //swipe Refresh
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout pulltorefresh,gmailinvite;
    /**
     * Query suffix appended to the people URL; set to the first page before each fetch and cleared
     * once a response parses as JSON.
     */
    private String NEXT = null;
    private Activity activity;
    private UserDatabaseHandler user;
    private Boolean gotFBinviteSession = false;
    private Date apicalltime;
    private Date rendercalltime;
     /**
      * True when the fragment was opened from a push notification; it changes what the Up button
      * does in onOptionsItemSelected.
      */
     private boolean deeplinking = false;
    /**
     * Event properties sent with the page-visit event on every onResume; onCreateView also adds an
     * "Exception" entry when setup fails.
     */
    private HashMap<String, String> log_data = new HashMap<String, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            // The null check comes before equals so a launch without the notified_user extra does
            // not throw; only the value "yes" marks the visit as coming from a notification.
            if (getActivity().getIntent().getStringExtra("notified_user")!=null && (getActivity().getIntent().getStringExtra("notified_user").equals("yes"))){
                log_data.put("type", ElvatecEventsClass.PUSH_NOTIFICATION_PEOPLE);
                log_data.put("visited", "true");
                log_data.put("promotion", "");
                deeplinking = true;
            }
            activity = getActivity();
            user = new UserDatabaseHandler(activity);
            // A non-null user name from the local database counts as signed in; any other result
            // takes the redirect branch.
            if (user.Get_User().getUName() != null) {

                rootview = inflater.inflate(R.layout.c_listview, container, false);
                enableActionBar(true);
                network = (TextView) rootview.findViewById(R.id.no_products);
                listview = (ListView) rootview.findViewById(R.id.listview);
                progress = (ProgressBar) rootview.findViewById(R.id.progress_people);
                // layoutInflater must be set before setHeaderFooter runs, because that method
                // inflates the footer with it.
                layoutInflater = getLayoutInflater(savedInstanceState);
                swipeLayout = (SwipeRefreshLayout) rootview.findViewById(R.id.srl_container);
                swipeLayout.setColorScheme(android.R.color.holo_red_dark, android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_purple);
                pulltorefresh = (LinearLayout) rootview.findViewById(R.id.pulltorefresh);
                // First page: 21 entries starting at offset 0.
                NEXT = "?limit=21&offset=0";
                gmailinvitefriends = new ArrayList<User>();
                gmailinviteusers = new ArrayList<User>();
                // Created once; showpeoplepopup reuses it by changing gmailinvitefriends and
                // notifying it, not by building a new adapter.
                Listadapter= new CustomPeopleAdapter(getActivity(),gmailinvitefriends);

                users = new ArrayList<User>();
                // Header and footer are added before setAdapter, which older ListView versions
                // require for header and footer views.
                setHeaderFooter(getActivity());
                adapter = new CustomPeopleAdapter(getActivity(), users);

                listview.setAdapter(adapter);
                //swipe
                swipeLayout.setOnRefreshListener(this);
                // The list stays empty until the task's onPostExecute appends the parsed users.
                fetchpeople();
            } else {
                Intent i = new Intent(getActivity(), HomeFlipper.class);
                // These flags start HomeFlipper in a fresh task and clear the current one, so Back
                // does not return to this screen.
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                getActivity().finish();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Something went wrong, try again.", Toast.LENGTH_SHORT).show();
            log_data.put("Exception",""+e);
        }
        return rootview;


    }

    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    private void fetchpeople() {
        // Each call builds a new task, since an AsyncTask instance can be executed only once; it
        // uses the context stored in onAttach.
        new GetPeopleofcooliyo(context).execute();
    }


    /**
     * Loads one page of people: posts the common post data to the people URL plus NEXT, parses the
     * "objects" array into User objects, and appends them to users on the UI thread.
     */
    private class GetPeopleofcooliyo extends AsyncTask<Void, Void, Void> {

        private Context callingActivityContext;

        private GetPeopleofcooliyo(Context callingActivityContext) {
            this.callingActivityContext = callingActivityContext;

        }


        @Override
        protected void onPreExecute() {
            // Cleared so that an error from an earlier load does not hide this load's result.
            errored = null;
            progress.setVisibility(View.VISIBLE);
            // The pull-to-refresh hint is hidden while the request runs and shown again in
            // onPostExecute.
            pulltorefresh.setVisibility(View.GONE);
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            List<NameValuePair> people_postdata = null;

            people_postdata = Postdata.getPostData(callingActivityContext, null);
            // For example, the first request goes to ELVATEC_PEOPLE_URL followed by
            // "?limit=21&offset=0".
            String elvatec_url = ElvatecSettings.APICall.ELVATEC_PEOPLE_URL + NEXT;
            // Issuing Post with People of elvatec URL
            String jsonStr= sh.makeServiceCall(callingActivityContext, elvatec_url, ServiceHandler.POST, people_postdata);

            if (jsonStr != null) {
                try {
                    // Get the JSON Object
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Cleared as soon as the body parses, even when it carries an "error" key;
                    // onRefresh sets the first-page value again.
                    NEXT = null;


                    // A server-side failure arrives as an "error" string, which onPostExecute
                    // shows in the network TextView.
                    if (jsonObj.has("error")) {
                        errored = jsonObj.getString("error");
                    } else {
                        // Getting JSON Array node
                        JSONArray objects = jsonObj.getJSONArray("objects");
                        // User Model
                        elvatecUsers = User.fromJson(objects);
                    }

                } catch (JSONException e) {
                    // A parse failure is only logged to Amplitude and does not set errored.
                    Amplitude.logEvent("People of elvatec error:" + e.getMessage());
                }
            } else {
                errored = "Couldn't get any data from the url. Try again";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pulltorefresh.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            // networkCheck runs first and may show or hide the network TextView; the error branch
            // below then sets its own text, so a server error message wins over the offline text.
            networkCheck(callingActivityContext);
            try {


                // A JSONException in doInBackground leaves errored null, so this branch adds
                // whatever elvatecUsers holds. Any exception here is printed and swallowed, and
                // the list stays as it was.
                if (errored != null) {
                    network.setText(errored);
                    network.setVisibility(View.VISIBLE);

                } else {

                    // Appends to whatever list users refers to now; after onRefresh that is the
                    // new list bound to the new adapter.
                    users.addAll(elvatecUsers);
                    adapter.notifyDataSetChanged();
                    flag_loading = false;
                    super.onPostExecute(result);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Adds an empty header view and an inflated footer holding the Facebook invite, Google invite
     * and email invite controls; the click handlers use the context passed in here.
     */
    private void setHeaderFooter(final Context context) {
        LinearLayout header = new LinearLayout(getActivity());
        listview.addHeaderView(header);

        View footer = layoutInflater.inflate(R.layout.emailinvite, null);
         LinearLayout facebookinvite = (LinearLayout)footer.findViewById(R.id.facebookinvite);
        facebookinvite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The stored UserType decides the action: only "facebook" opens the app invite,
                // other types get a toast, and a missing type makes the tap do nothing.
                if (GetOfflineData.retriveOfflineResponse("UserType", context) != null) {
                    auth_type = GetOfflineData.retriveOfflineResponse("UserType", context);
                    if (auth_type.equals("facebook")) {
                        getSession();
                    }
                    else {
                        Toast.makeText(context, "Sign in with Facebook to invite your Facebook friends", Toast.LENGTH_LONG).show();
                    }
                }
             }
        });
         gmailinvite = (LinearLayout)footer.findViewById(R.id.gmailinvite);
        gmailinvite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	          // Disabled so repeated taps cannot start several contact loads. It is re-enabled by
	          // showpeoplepopup, by a failed contacts load or when the user is not a Google user.
	          gmailinvite.setEnabled(false);
                if (GetOfflineData.retriveOfflineResponse("UserType", context) != null) {
                    auth_type = GetOfflineData.retriveOfflineResponse("UserType", context);
                    // Only "google" users may invite; if contacts were fetched earlier they are
                    // reused, otherwise the contact task loads them and opens the dialog itself.
                    if (auth_type.equals("google")) {
                        if((gmailinviteusers.size()>0)){
                            // Cleared first because showpeoplepopup appends the cached contacts,
                            // so each entry appears once per dialog.
                            gmailinvitefriends.clear();
                            showpeoplepopup("Invite your Google friends");
                        }
                        else
                            new GetGmailFriendsoncooliyo(context).execute();


                        }
                        else {
		              gmailinvite.setEnabled(true);	
                            Toast.makeText(context, "Sign in with google plus to invite your Google friends", Toast.LENGTH_LONG).show();
                        }
                    }
                }

        });

        Button sendemail = (Button) footer.findViewById(R.id.sendemail);
        emailname = (EditText) footer.findViewById(R.id.name);
        emailid = (EditText) footer.findViewById(com.calroto.atlas.R.id.email);
        emailname.setText("");
        emailid.setText("");
        // The footer is added after its child views are looked up and still before setAdapter is
        // called in onCreateView.
        listview.addFooterView(footer);

        sendemail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                nameString = emailname.getText().toString();
                emailString = emailid.getText().toString();

                // The name is checked before the email, so a tap shows at most one error toast.
                if (!isValidUsername(nameString)) {
                    Toast.makeText(context, "Invalid Name. Characters allowed: a-zA-Z, _-", Toast.LENGTH_LONG).show();

                } else if (!isValidEmail(emailString)) {
                    Toast.makeText(context, "Invalid email", Toast.LENGTH_LONG).show();

                } else {
                    HashMap<String, String> sendemail = new HashMap<String, String>();
                    sendemail.put("name", nameString);
                    sendemail.put("email", emailString);
                    SendEmailFunctionality sendemailobject = new SendEmailFunctionality(context, sendemail);
                    // The fields are emptied right after the request object is built, so another
                    // invite can be typed at once.
                    emailname.setText("");
                    emailid.setText("");


                }
            }
        });
    }

    private boolean isValidEmail(String email) {
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * An empty name is rejected; otherwise the whole string must be letters, underscores or
     * hyphens, so "John_Doe" passes and "John Doe" or "John2" fail.
     */
    private boolean isValidUsername(String uname) {
        boolean status;
        if (!uname.equals("")) {
            String Uname_PATTERN = "[_a-zA-Z-]*";
            Pattern pattern = Pattern.compile(Uname_PATTERN);
            Matcher matcher = pattern.matcher(uname);
            status = matcher.matches();
        } else
            status = false;
        return status;
    }

    /**
     * Does nothing when passed false; when true it stores the action bar that onCreateOptionsMenu
     * later changes.
     */
    private void enableActionBar(boolean showUpEnabled) {
        if (showUpEnabled) {
            actionBar = getActivity().getActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

    }

    /**
     * Builds a dialog whose list shows gmailinvitefriends after the cached contacts are copied
     * into it; callers must leave that list empty beforehand or entries repeat, which the click
     * handler does by clearing it.
     */
    private void showpeoplepopup(String title) {
        AlertDialog.Builder peoplebuilder = new AlertDialog.Builder(context);

        peoplebuilder.setTitle(title);
        peoplebuilder.setIcon(
                getResources().getDrawable(R.drawable.c_action_group));
        ListView listViewItems = new ListView(context);
        gmailinvitefriends.addAll(gmailinviteusers);
        Listadapter.notifyDataSetChanged();
        listViewItems.setAdapter(Listadapter);

        peoplebuilder.setView(listViewItems);
        peoplebuilder.setNegativeButton("Cancel", null);

        AlertDialog peoplebuilderdialog = peoplebuilder.create();
        peoplebuilderdialog.show();
        // Re-enables the Google invite control that its click handler disabled.
        gmailinvite.setEnabled(true);
    }

    
    @Override
    public void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater) {
        inflater.inflate(R.menu.share_menu, menu);
        // actionBar was stored by enableActionBar in onCreateView; the icon is replaced with a
        // back arrow.
        actionBar.setIcon(R.drawable.back);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Opens a chooser to share a plain-text app message and logs a SHARE_APP event tagged
            // with this page.
            case R.id.sharecooliyo:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out the elvatec app");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Discover the coolest products in India handpicked for you-https://play.google.com/store/apps/details?id=elvatec.jsonparsing");
                startActivity(Intent.createChooser(shareIntent, "Share elvatec"));

                HashMap<String, String> data_app = new HashMap<String, String>();
                data_app.put("type", "App");
                data_app.put("action", "people_page");
                ElvatecEventsClass.LogEvent(getActivity(), ElvatecEventsClass.SHARE_APP, data_app);
                return true;

            case android.R.id.home:
                // When opened from a notification, Up opens PageTitleStripFragmentActivity for a
                // signed-in user and finishes this one; without a user name it only consumes the
                // event. Otherwise Up just finishes the activity.
                if (deeplinking) {
                    if (user.Get_User().getUName() != null) {
                        Intent i = new Intent(getActivity(), PageTitleStripFragmentActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        getActivity().finish();
                    }
                    return true;
                }else
                    getActivity().finish();
                return true;
            default:

                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        //amplitude start session
        Amplitude.startSession();
        ElvatecEventsClass.LogEvent(getActivity(), ElvatecEventsClass.PEOPLE_PAGE_VISIT, log_data);

    }

    @Override
    public void onPause() {
        super.onPause();
        Amplitude.endSession();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // context is taken from the host activity at attach time; the catch falls back to the
            // application context.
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

    /**
     * When offline, shows the network message and makes a tap on it open the wireless settings;
     * when online, hides the TextView, which also hides any earlier error text.
     */
    private void networkCheck(Context context) {
        if (!ConnectivityCheckfunctionality.makeConnectivityCall(context)) {
            progress.setVisibility(View.GONE);
            network.setText(R.string.network);
            network.setVisibility(View.VISIBLE);
            network.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent in = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    startActivity(in);
                }
            });
        } else
            network.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        // After a 3000 ms delay, restarts from the first page: users is replaced before
        // fetchpeople so the task appends into the new list, and the new adapter is bound to that
        // same list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NEXT = "?limit=21&offset=0";
                users = new ArrayList<User>();
                fetchpeople();
                adapter = new CustomPeopleAdapter(getActivity(), users);
                listview.setAdapter(adapter);
                // The swipe spinner stops as soon as the fetch starts; the progress bar shows the
                // load from then on.
                swipeLayout.setRefreshing(false);

            }
        }, 3000);
    }

    /**
     * Needs a current Facebook access token; with one, it initialises the SDK, builds app invite
     * content around the app link and shows the invite dialog. Only success shows a toast; cancel
     * and error do nothing.
     */
    public void getSession() {
        if (AccessToken.getCurrentAccessToken() == null) {
            Toast.makeText(context, "Please login with Facebook..", Toast.LENGTH_SHORT).show();
        }

        else {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
            final CallbackManager callbackManager;
            callbackManager = CallbackManager.Factory.create();

            FacebookCallback<AppInviteDialog.Result> callback = new FacebookCallback<AppInviteDialog.Result>() {
                @Override

                public  void onSuccess(AppInviteDialog.Result result) {
                    Toast.makeText(context, "Invite sent..", Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                }
            };
            String appLinkUrl;
            appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
            AppInviteDialog appInviteDialog = new AppInviteDialog(activity);

            // When the invite dialog cannot be shown on this device, the tap has no visible
            // effect.
            if (AppInviteDialog.canShow()) {
                AppInviteContent.Builder content = new AppInviteContent.Builder();
                content.setApplinkUrl(appLinkUrl);

                AppInviteContent appInviteContent = content.build();
                appInviteDialog.registerCallback(callbackManager, callback);
                AppInviteDialog.show(activity, appInviteContent);
            }



        }
    }

    /**
     * Fetches the user's Google contacts: posts the common post data to the contact URL, expects a
     * bare JSON array, and stores the parsed users in the gmailinviteusers cache before opening
     * the invite dialog.
     */
    private class GetGmailFriendsoncooliyo extends AsyncTask<Void, Void, Void> {

        private Context callingActivityContext;

        private GetGmailFriendsoncooliyo(Context callingActivityContext) {
            this.callingActivityContext = callingActivityContext;

        }


        @Override
        protected void onPreExecute() {
            errored = null;
            progress.setVisibility(View.VISIBLE);
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            List<NameValuePair> people_postdata = null;

            people_postdata = Postdata.getPostData(callingActivityContext, null);
            String  elvatec2_url = ElvatecSettings.APICall.ELVATEC_GMAIL_CONTACT;
            // Issuing Post with the Gmail contacts URL
            String jsonStr= sh.makeServiceCall(callingActivityContext, elvatec2_url, ServiceHandler.POST, people_postdata);

            // A null response leaves errored null and the cache unchanged, so onPostExecute opens
            // the dialog with whatever was cached before.
            if (jsonStr != null) {
                try {
                    // Getting JSON Array node
                    final JSONArray objects = new JSONArray(jsonStr);

                    // User Model
                    gmailinviteusers = User.fromJsonGmail(objects);

                } catch (JSONException e) {
                    // A body that is not a JSON array is reported as having no contacts to invite.
                    errored = "Seems like you have no gmail contacts to invite!";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            progress.setVisibility(View.GONE);
            networkCheck(callingActivityContext);
            try {


                if (errored != null) {
                    Toast.makeText(callingActivityContext, "" + errored, Toast.LENGTH_LONG).show();
                    // The control is re-enabled here because no dialog will be shown to re-enable
                    // it.
                    gmailinvite.setEnabled(true);

                } else {

                    // The dialog opens only when parsing gave a list; showpeoplepopup then
                    // re-enables the control.
                    if (gmailinviteusers != null)
                        showpeoplepopup("Invite your Google friends");
                    super.onPostExecute(result);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        }



}
