/*
 * Shows one or more products in a swipeable pager. onCreate gets a product id from an ACTION_VIEW
 * link or from the intent extras, then either shows a Pin passed in the extras or fetches the
 * product with GetPins, and hands the pin list to ImagePagerAdapter. For each page it builds, the
 * adapter fills a header with price, sizes, more info, tags, album thumbnails, save, buy and share
 * buttons and a message box, then starts async loads of similar products, album images and the HD
 * product image. The activity fields pins, pinshare, selectedIndex, NEXT, errored and pinstrending
 * are shared between onCreate, the AsyncTasks and PageListener. The adapter fields pin and
 * spinner, and several view fields, are reassigned by each page as it is built and read by its
 * click handlers and by sendMessage.
 */
package elvatec.trending;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.chat.MessagesListActivity;
import com.elvatec.android.chat.util.Log;
import com.elvatec.android.chat.util.Util;
import com.elvatec.android.functionality.AddElvatecContact;
import com.elvatec.android.functionality.ConnectivityCheckfunctionality;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.functionality.PaymentOptions;
import com.elvatec.android.functionality.Postdata;
import com.elvatec.android.functionality.SaveFunctionality;
import com.elvatec.android.functionality.ShareFunctionality;
import com.elvatec.android.hopscotch.Hopscotchpager;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.parsingobjects.User;
import com.elvatec.android.search.CategoryresultsActivity;
import com.elvatec.android.search.SearchMainFragmentActivity;
import com.elvatec.android.util.MiscUtility;
import com.elvatec.android.util.ResizableImageView;
import com.elvatec.android.util.RoundedImageView;
import com.elvatec.android.webview.WebViewActivity;
import com.etsy.android.grid.StaggeredGridView;
import com.calroto.sdk.messaging.Conversation;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.HomeFlipper;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.myprofile.MyProfileActivity;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.people.PeopleFunctionality;
import elvatec.trendinglatest.TrendingLatestAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works only with a signed-in user from UserDatabaseHandler; otherwise onCreate sends the user to
 * HomeFlipper and finishes.
 */
public class ImageDetailedViewPagerActivity extends Activity
{
	private ViewPager pager;
	/**
	 * Progress bar of the page ImagePagerAdapter built most recently; the similar-product loads
	 * and sendMessage show and hide it.
	 */
	private ProgressBar spinner;
	private TextView Title;
	private ImagePagerAdapter imageadapter;
	/**
	 * Set from the link path, from the intent extras, or from the passed pin's id; it is logged as
	 * pin_id and appended to the product-detail URL for GetPins.
	 */
	private String product_id;
	private UserDatabaseHandler user;
	private ActionBar actionBar;
	private static final String TAG = ImageDetailedViewPagerActivity.class
			.getName();
	/**
	 * mPageEnd is raised by PageListener when the selected page is four from the end; callHappened
	 * is set once that end is reached and is cleared again by GetMorePins after it appends.
	 */
	private boolean mPageEnd, callHappened;
	/**
	 * Data URI of an ACTION_VIEW launch; a non-null value marks the launch as a deep link.
	 */
	private Uri targetUri;
	private void setProduct_id(String product_id)
	{
		this.product_id = product_id;
	}

	private String getProduct_id()
	{
		return product_id;
	}

	private TextView description;
	private TextView link;
	private TextView imagelink;
	private ResizableImageView product_image;
	private TextView network;
	private LinearLayout viewAvlblSize;
    private LinearLayout layoutAvailableSizes;
	/**
	 * Error text written by GetMorePins and GetPins when a call or its parsing fails and read in
	 * their onPostExecute; GetMorePins clears it before each call.
	 */
	private String errored;
	private TextView hdSizeChart;

	/**
	 * Bundle key under which onSaveInstanceState stores the current pager index.
	 */
	private final String STATE_POSITION = "STATE_POSITION";

	private Activity activity;
	/**
	 * Pin of the page being built or last clicked; instantiateItem and the click handlers reassign
	 * it, and sendMessage reads it to choose between support chat and merchant chat.
	 */
	private Pin pin;
	/**
	 * Pin passed in the DATA extra; when it is present the screen shows it directly and no product
	 * request is made.
	 */
	private Pin intentpin;
	/**
	 * Start page read from the IMAGE_POSITION extra, 0 when the extra is absent.
	 */
	private int pagerPosition = 0;
	private MenuItem action_whatsapp_menu;
	/**
	 * Paging suffix that GetMorePins appends to the trending API URL; it is replaced by the
	 * response's meta.next and becomes null on the last page or when networkCheck finds no
	 * connection.
	 */
	private String NEXT = "";
	private int selectedIndex;
	/**
	 * Pin that the share menu action sends; it follows the page that PageListener reports as
	 * selected.
	 */
	private Pin pinshare = new Pin();
	/**
	 * List behind the adapter when a pin was passed in; PageListener reads titles from it and
	 * GetMorePins appends to it.
	 */
	private ArrayList<Pin> pins = null;
	/**
	 * Result buffer that GetPins and GetMorePins fill in doInBackground and consume in
	 * onPostExecute.
	 */
	private ArrayList<Pin> pinstrending = null;
	/**
	 * Given to each ImagePagerAdapter as showarrows; a non-null value makes each page show its
	 * swipe arrows for 3 seconds.
	 */
	private String showswipearrowString = null;
	/**
	 * Starting values for the topsaverimageviews array in instantiateItem; the found views go into
	 * the array slots, and these fields keep their values.
	 */
	private RoundedImageView tpview0 = null, tpview1 = null, tpview2 = null,
			tpview3 = null, tpview4 = null, tpview5 = null, tpview6 = null,
			tpview7 = null, tpview8 = null, tpview9 = null;
	/**
	 * Starting values for the albumimageviews array in the album task; as above, only the array
	 * slots receive the found views.
	 */
	private ImageView albview0 = null, albview1 = null, albview2 = null,
			albview3 = null, albview4 = null, albview5 = null, albview6 = null,
			albview7 = null, albview8 = null, albview9 = null, albview10 = null;

	/**
	 * Expanded state of the More Information section; shared by all pages and set back to false
	 * whenever a page that has more info is built.
	 */
	private Boolean show_details;

	/**
	 * True for link launches, for notification launches and when reading the extras throws; it
	 * decides where back and up navigate.
	 */
	private Boolean deeplinking = false;
	/**
	 * Event properties logged with PRODUCT_DETAIL_VISIT on every onResume, so coming back to this
	 * screen logs the visit again.
	 */
	private HashMap<String, String> log_data = new HashMap<String, String>();
	/**
	 * Used to hide the soft keyboard after a message is sent with the send button.
	 */
	InputMethodManager ipManager = null;
	/**
	 * True while the message box holds text; shared by all pages and reset to false each time a
	 * page is built.
	 */
	private Boolean send_enabled = false;
	/**
	 * When true, GetPins opens the payment options dialog for the fetched product as soon as it is
	 * shown.
	 */
	private boolean call_from_chat_message = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_image_pager);
		activity = this;
		pager = (ViewPager) findViewById(R.id.pager);
		network = (TextView) findViewById(R.id.network);
        // Local record of the signed-in user; a null user name means nobody is logged in.
        user=new UserDatabaseHandler(this);
		// Must run before anything uses actionBar, because enableActionBar is where that field is
		// assigned.
		enableActionBar(true);
		ipManager=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any exception in this sequence is only printed, so a failure part way leaves the screen
		// partly set up.
		try
		{
			// The else branch below handles the case with no stored user name.
			if (user.Get_User().getUName()!=null) {
			// Only ACTION_VIEW launches read the data URI; any other action takes the extras path.
			if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			    targetUri = getIntent().getData();
			}

			if (targetUri != null) {
                deeplinking = true;
                // Deep link: the product id is the path segment after "product/"
                String targetLink = targetUri.toString();
                // Worked example: for "x/product/42/", indexOf gives 2 and +8 gives 10, just past
                // "product/". substring(10) is "42/", and cutting at the next '/' gives "42".
                // The id must be followed by another '/'; without one, substring throws and the
                // outer catch absorbs it.
                int firstindex = targetLink.indexOf("product/");

                // A link with no "product/" segment leaves product_id null, so the request below
                // is made with "null" appended.
                if (firstindex != -1) {
                    String afterProduct = targetLink.substring(firstindex + 8);
                    setProduct_id(afterProduct.substring(0, afterProduct.indexOf("/")));
                    }
                }
                else
                {
			        // Normal launch from inside the app: the product id and optionally the full
			        // Pin arrive as extras.
			        deeplinking = false;
			        Bundle extras = getIntent().getExtras();
			        assert extras != null;
			        // Seeded with an empty Pin, then replaced by the DATA extra; a missing DATA
			        // extra makes it null, which sends the code to GetPins below.
			        intentpin = new Pin();
			        try
			        {
			            // A null extras bundle or a failed cast lands in the catch below, which
			            // reads product_id as a plain string and treats the launch as a deep link.
			            setProduct_id((String) extras.getSerializable("product_id"));
			            intentpin = (Pin) extras.getSerializable("DATA");
			            // notified_user equal to "yes" marks a push notification launch: log_data
			            // is tagged as PUSH_NOTIFICATION_POPULAR_PRODUCT and back behaves as for a
			            // deep link.
			            if (getIntent().getStringExtra("notified_user") != null)
					    {
						    if (getIntent().getStringExtra("notified_user").toString().equals("yes"))
						    {
							    log_data.put("type", ElvatecEventsClass.PUSH_NOTIFICATION_POPULAR_PRODUCT);
							    log_data.put("visited", "true");
							    log_data.put("promotion", "");
							    deeplinking = true;
						    }
					    }
			        } catch (Exception e)
			        {

			            deeplinking = true;
			            setProduct_id(getIntent().getStringExtra("product_id"));
			            if (getIntent().getStringExtra("notified_user") != null)
					    {
						    if (getIntent().getStringExtra("notified_user").toString().equals("yes"))
						    {
							    log_data.put("type", ElvatecEventsClass.PUSH_NOTIFICATION_POPULAR_PRODUCT);
							    log_data.put("visited", "true");
							    log_data.put("promotion", "");
						    }
					    }
			        }

			    // Trending paging cursor and start page are read only on the extras path; a link
			    // launch keeps NEXT empty and the page at 0.
			    NEXT = (String) extras.getSerializable("NEXT");
			    pagerPosition = extras.getInt("IMAGE_POSITION", 0);
			}

			// Can still be null here, for a link without a product/ segment.
			log_data.put("pin_id", getProduct_id());

			// intentpin is null on the link path and when the DATA extra was missing.
			if (intentpin != null)
				{
					// Products opened from deals carry the current campaign title into the visit
					// event.
					if (intentpin.getFromDeals() && ElvatecSettings.campaignTitle != "") {
						log_data.put("campaignTitle", ElvatecSettings.campaignTitle);
					}

					// The adapter gets a one-item list seeded with the passed pin; GetMorePins
					// appends to this same list object.
					pins = new ArrayList<Pin>();
					pins.add(0, intentpin);
					imageadapter = new ImagePagerAdapter(this, pins,
							showswipearrowString);
					// The passed pin's own id overrides any product_id extra.
					setProduct_id(intentpin.getId());
					pager.setAdapter(imageadapter);

					if (pager.getCurrentItem() != pagerPosition)
					{
						pager.setCurrentItem(pagerPosition);
					}

					// Title, share target and the page listener are set here because GetPins is
					// not used on this path.
					actionBar.setTitle(intentpin.getProductName());
					pinshare = intentpin;
					PageListener pageListener = new PageListener();
					pager.setOnPageChangeListener(pageListener);
				}
				else {
					// The chat flag is read only here, on the fetch path, and GetPins acts on it
					// after the product arrives.
					Log.d("chat getdetails ********** " + String.valueOf(getIntent().getBooleanExtra("call_from_chat_message", false)));
					if (getIntent().hasExtra("call_from_chat_message")) {
						call_from_chat_message = getIntent().getBooleanExtra("call_from_chat_message", false);
					} else {
						call_from_chat_message = false;
					}

					// The URL is the product-detail endpoint followed directly by the id, for
					// example id 42 gives ELVATEC_PRODUCT_DETAIL + "42".
					new GetPins()
							.execute(ElvatecSettings.APICall.ELVATEC_PRODUCT_DETAIL
									+getProduct_id() );
				}
			}
			else
			{
				// No signed-in user: the task is cleared, HomeFlipper is started as a fresh task,
				// and this screen closes.
				Intent splash=new Intent(ImageDetailedViewPagerActivity.this,HomeFlipper.class);
				splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ImageDetailedViewPagerActivity.this.startActivity(splash);
				ImageDetailedViewPagerActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
				ImageDetailedViewPagerActivity.this.finish();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Assigns actionBar and sets the back icon as the home button; with enabled false nothing is
	 * done and actionBar keeps its old value.
	 */
	private void enableActionBar(boolean enabled)
	{
		if (enabled)
		{
			actionBar = activity.getActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.back);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the current page index under STATE_POSITION before the framework saves the rest.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.detailedpage_menu, menu);
		action_whatsapp_menu = menu.findItem(R.id.whatsappchat);
		// The whatsappchat item follows MOBILE_SHOW_WHATSAPP in the cached settings JSON: only the
		// string "true" shows it, other values or a parse error hide it, and with no cached
		// settings the menu XML's visibility stays.
		String elvatec_settings = GetOfflineData.retriveOfflineResponse("elvatec_settings",this);
		if(elvatec_settings!=null){
			try {
				elvatec_settings = GetOfflineData.retriveOfflineResponse("elvatec_settings",this);
				JSONObject response = new JSONObject(elvatec_settings);
				String whatsapp_enabled = response.getString("MOBILE_SHOW_WHATSAPP");
				if(whatsapp_enabled.equals("true")){
					action_whatsapp_menu.setVisible(true);
				}else {
					action_whatsapp_menu.setVisible(false);
				}
			} catch (JSONException e) {
				action_whatsapp_menu.setVisible(false);
				e.printStackTrace();
			}
		}
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Link and notification launches go to PageTitleStripFragmentActivity and clear the
			// activities above it; with no stored user name nothing happens, though the event is
			// still consumed.
			if (deeplinking == true)
			{
				if (user.Get_User().getUName()!=null) {
				    Intent splash = new Intent(activity, PageTitleStripFragmentActivity.class);
					splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(splash);
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
					finish();
				}

			} else
			{
				finish();
			}
			return true;
		// Opens a chat with the first entry of MOBILE_WHATSAPP_SUPPORT_NUMBERS; a missing key, an
		// empty array or bad JSON throws a JSONException and shows the toast.
		case R.id.whatsappchat:
			String elvatec_settings = GetOfflineData.retriveOfflineResponse("elvatec_settings",this);
			if(elvatec_settings!=null){
				try {
					elvatec_settings = GetOfflineData.retriveOfflineResponse("elvatec_settings",this);
					JSONObject response = new JSONObject(elvatec_settings);
					JSONArray mobile_whatsapp_support_numbers = response.getJSONArray("MOBILE_WHATSAPP_SUPPORT_NUMBERS");
					Object supportNumber = mobile_whatsapp_support_numbers.get(0);
					AddElvatecContact.startwhatsapp(this, supportNumber.toString());
					} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, "Unable to open chat!", Toast.LENGTH_SHORT).show();
				}
			}

			// The chat case breaks instead of returning, so the item also goes to the superclass
			// handler.
			break;
		case R.id._share:
			// Shares pinshare, the pin of the selected page, unlike the share icon in each header,
			// which uses its own page's pin.
			ShareFunctionality.share(this, pinshare, "productdetail");
			return true;
		case R.id.action_search:
			Intent intent = new Intent(ImageDetailedViewPagerActivity.this,
					SearchMainFragmentActivity.class);
			ImageDetailedViewPagerActivity.this.startActivity(intent);
			ImageDetailedViewPagerActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

@Override
public void onBackPressed() {
	// Clears the size selection that MiscUtility keeps statically before leaving, then navigates
	// the same way as the home button.
	MiscUtility.resetSelectedSizeId();
	
	if (deeplinking == true)
	{
		if (user.Get_User().getUName()!=null) {
		    Intent splash = new Intent(activity, PageTitleStripFragmentActivity.class);
			splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(splash);
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			finish();
		}

	} else
	{
		finish();
	}
		
}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A session is opened on every resume and closed in onPause, and each resume logs the
		// visit with log_data.
		Amplitude.startSession();
		ElvatecEventsClass.LogEvent(activity, ElvatecEventsClass.PRODUCT_DETAIL_VISIT, log_data);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Amplitude.endSession();
		System.gc();

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		System.gc();

	}

	/**
	 * When there is no connection, shows a tappable banner that opens wireless settings and sets
	 * NEXT to null; when connected it hides the banner.
	 */
	private void networkCheck()
	{
		if (!ConnectivityCheckfunctionality.makeConnectivityCall(this))
		{
			network.setText(R.string.network);
			network.setVisibility(View.VISIBLE);
			network.setOnClickListener(new android.view.View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					final Intent intent = new Intent(
							Settings.ACTION_WIRELESS_SETTINGS);
					startActivity(intent);
				}
			});
			// With NEXT null, GetMorePins would append "null" to its URL until a later response
			// sets a new cursor.
			NEXT = null;
		} else
		{
			network.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a list of pins as a single-column staggered grid inside a dialog titled Similar
	 * products.
	 */
	private void showAlertDialog(ArrayList<Pin> arraypins)
	{
		StaggeredGridView gridView = new StaggeredGridView(this);
		gridView.setAdapter(new TrendingLatestAdapter(this, arraypins));
		gridView.setColumnCountPortrait(1);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setView(gridView);
		ad.setTitle("Similar products");
		ad.show();
	}

	/**
	 * Fetches the trending page at NEXT and appends its pins to pins, the list the adapter shows
	 * on the passed-pin path.
	 */
	private class GetMorePins extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// A fresh buffer and a cleared error each run, so results from an earlier call are not
			// appended twice.
			pinstrending = new ArrayList<Pin>();
			errored = null;
			ServiceHandler sh = new ServiceHandler();
			String elvatec_url = ElvatecSettings.APICall.ELVATEC_TRENDING_API
					+ NEXT;
			List<NameValuePair> detail_postdata = Postdata.getPostData(
					activity, null);
			String GETMORE_DATA = sh.makeServiceCall(
					ImageDetailedViewPagerActivity.this, elvatec_url,
					ServiceHandler.POST, detail_postdata);
			if (GETMORE_DATA != null)
			{
				try
				{
					JSONObject jsonObj = new JSONObject(GETMORE_DATA);
					// An error key in the response wins; a response without meta leaves the buffer
					// empty and errored null, so nothing is appended.
					if (jsonObj.has("error"))
					{
						errored = jsonObj.getString("error");
					} else
					{
						if (jsonObj.has("meta"))
						{
							JSONArray objects = jsonObj.getJSONArray("objects");
							pinstrending = Pin.fromJson(objects);
							JSONObject meta = jsonObj.getJSONObject("meta");
							// A null meta.next means this was the last page.
							if (!meta.isNull("next"))
							{
								NEXT = meta.getString("next");
							} else
							{
								NEXT = null;
							}
						}
					}
				} catch (JSONException e)
				{
					// Unparseable JSON is reported with the generic no-data string from resources.
					errored = getResources().getString(R.string.Api_Null_data);
					e.printStackTrace();
				}
			} else
			{
				errored = getResources().getString(R.string.Api_Null_data);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// networkCheck runs first so that an error message set below replaces its offline text
			// in the same banner.
			networkCheck();
			try
			{
				if (errored != null)
				{
					network.setText(errored);
					network.setVisibility(View.VISIBLE);
				} else
				{
					// On the passed-pin path the adapter holds this same list, so notifying it
					// makes the new pins appear as extra pages.
					pins.addAll(pinstrending);
					imageadapter.notifyDataSetChanged();
					// Clearing the flag lets PageListener react to the next approach to the end.
					callHappened = false;
					super.onPostExecute(result);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches one product from the URL in params[0] and, on success, replaces the pager's adapter
	 * with a single page for it.
	 */
	private class GetPins extends AsyncTask<String, Void, Void>
	{
		private Pin pinasync;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			// pinasync stays an empty Pin if the call fails, and onPostExecute then shows the
			// error instead of a page.
			pinasync = new Pin();
			pinstrending = new ArrayList<Pin>();
			ServiceHandler sh = new ServiceHandler();
			List<NameValuePair> detail_postdata = Postdata.getPostData(
					activity, null);
			String PRODUCT_API_DATA = sh
					.makeServiceCall(activity, params[0],
							ServiceHandler.POST, detail_postdata);
			if (PRODUCT_API_DATA != null)
			{

				try
				{
					JSONObject jsonObj = new JSONObject(PRODUCT_API_DATA);
					// An error key in the response is shown as is; otherwise the whole object is
					// parsed as one Pin.
					if (jsonObj.has("error"))
					{
						errored = jsonObj.getString("error");
					} else
					{
						pinasync = Pin.fromJson(jsonObj);
						pinstrending.add(pinasync);
					}
				} catch (JSONException e)
				{
					errored = getResources().getString(R.string.Api_Null_data);
				}
			} else
			{
				errored = getResources().getString(R.string.Api_Null_data);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				// networkCheck runs before the error check so that a server error replaces the
				// offline text.
				networkCheck();
				if (errored != null)
				{
					network.setText(errored);
					network.setVisibility(View.VISIBLE);
				} else
				{
					// The adapter is handed the pinstrending list itself, which holds only the
					// fetched pin; GetMorePins later assigns a new list to that field and does not
					// touch this one.
					imageadapter = new ImagePagerAdapter(
							ImageDetailedViewPagerActivity.this, pinstrending,
							showswipearrowString);
					pager.setAdapter(imageadapter);
					pager.setCurrentItem(0);
					// The title is set only when the fetched product has a name, so a nameless
					// product keeps the previous title.
					if (pinasync.getProductName() != null)
					{
						actionBar.setTitle(pinasync.getProductName());
					}
					// The share action and the page listener are set up here because onCreate
					// skipped them on this path.
					pinshare = pinasync;
					PageListener pageListener = new PageListener();
					pager.setOnPageChangeListener(pageListener);
					// The page (its spinner and pin) may not be built yet, so the loaded pin is used.
					if (call_from_chat_message) {
						// Launched from a chat message: the payment options dialog opens at once
						// for the fetched product.
						PaymentOptions paymentOptions = new PaymentOptions(activity);
						paymentOptions.showPaymentOptionsDialog(pinasync);
					}
					super.onPostExecute(result);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one full product page per pin in Productpins; each page is an inflated layout whose
	 * staggered grid carries the product header as its header view and similar products as its
	 * items. Fields such as similarGridView, similarAdapter, similarpins, NEXT_SIMILAR, the
	 * arrows, merchant_name and the point totals hold whatever the most recently built page set.
	 */
	private class ImagePagerAdapter extends PagerAdapter
	{
		private Context context;
		private ArrayList<Pin> Productpins;
		private ArrayList<Pin> similarpins;
		private LayoutInflater inflater;
		private Pin OneProductpins;
		private TrendingLatestAdapter similarAdapter;
		/**
		 * Query suffix of the next similar-products page; null once the server reports no next
		 * page.
		 */
		private String NEXT_SIMILAR;
		private StaggeredGridView similarGridView;
		private String showarrows;
		private ImageView leftarrow, rightarrow;
		private TextView merchant_name;
		/**
		 * The user's cached points and how many more the current pin needs; both stay 0 when
		 * nothing is cached.
		 */
		int total_points = 0;
		int difference_points = 0;



		/**
		 * Passed to Util.getOrCreateConversation as the existing conversation when SendMessage
		 * opens a merchant chat.
		 */
		private Conversation mActiveConversation;
		/**
		 * Raw response of the latest album request made by any page.
		 */
		private String ALBUM_API_DATA = "", SIMILAR_API_DATA = "";

		/**
		 * Keeps the caller's list instead of copying it, so items added to that list show after
		 * notifyDataSetChanged.
		 */
		public ImagePagerAdapter(Context context, ArrayList<Pin> _pins,
				String showswipearrowString)
		{
			this.context = context;
			this.showarrows = showswipearrowString;
			this.Productpins = _pins;
		}

		private String getNEXT_SIMILAR()
		{
			return NEXT_SIMILAR;
		}

		private void setNEXT_SIMILAR(String next)
		{
			this.NEXT_SIMILAR = next;
		}

		@Override
		public int getCount()
		{
			return Productpins.size();
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
		}

		/**
		 * Builds the page for position and returns its view, which isViewFromObject later matches.
		 * Header content comes from Productpins.get(position); then three loads start: similar
		 * products, album images and the HD product image.
		 */
		@Override
		public Object instantiateItem(ViewGroup view, final int position)
		{
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			pin = new Pin();
			View imageLayout = inflater.inflate(
					R.layout.c_image_detailed_page_pinterest, view, false);
			similarGridView = (StaggeredGridView) imageLayout
					.findViewById(R.id.staggrid_view);
			spinner = (ProgressBar) imageLayout
					.findViewById(R.id.progress_img_detail);

			final View product_detail_header = inflater.inflate(
					R.layout.c_image_detailed_page_pinterest_header, null);

			// First similar page: offset 0, limit 10, filtered by the product's category; for
			// example category 7 gives "?offset=0&limit=10&cat=7".
			setNEXT_SIMILAR("?offset=0&limit=10&cat="
					+ Productpins.get(position).getProductCategory());
			// The product details sit in the grid's header, so they scroll together with the
			// similar products below them.
			similarGridView.addHeaderView(product_detail_header);
			// A fresh empty list per page; getMore_SimilarPins grows the adapter through addAll as
			// pages arrive.
			similarpins = new ArrayList<Pin>();
			similarAdapter = new TrendingLatestAdapter(context, similarpins);
			similarGridView.setAdapter(similarAdapter);
			similarGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
				private int currentVisibleItemCount;
				private int currentScrollState;
				private int currentFirstVisibleItem;
				private int totalItem;
				private LinearLayout lBelow;

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
									 int visibleItemCount, int totalItemCount) {
					// Load the next page of similar products when close to the end
					if (mHasRequestedMore) {
						// For example with first visible item 12, 5 visible and 20 in total,
						// lastInScreen is 17 and 17 >= 16 asks for more; the flag is cleared first
						// so later scroll events do not request the same page again before the
						// load sets it back.
						int lastInScreen = firstVisibleItem + visibleItemCount;
						if (lastInScreen >= totalItemCount - 4) {
							mHasRequestedMore = false;
							// A null suffix means the last similar page has been loaded.
							if (getNEXT_SIMILAR() != null) {
								getMore_SimilarPins(Productpins.get(position), position);
							}

						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					this.currentScrollState = scrollState;
					this.isScrollCompleted();
				}

				private void isScrollCompleted() {
					if (this.totalItem - this.currentFirstVisibleItem == this.currentVisibleItemCount
							&& this.currentScrollState == SCROLL_STATE_IDLE) {

					}
				}
			});

			merchant_name = (TextView)product_detail_header.findViewById(R.id.merchant_name);
			// From here on pin is this page's product; the click handlers below fetch it again by
			// position because other pages may reassign the field.
			pin = Productpins.get(position);

			LinearLayout viewMoreInfo = (LinearLayout)product_detail_header.findViewById(R.id.viewMoreInfo);
			final TextView more_info_btn = (TextView)product_detail_header.findViewById(R.id.more_info_btn);
			final LinearLayout more_info_linear = (LinearLayout)product_detail_header.findViewById(R.id.more_info_linear);
			TextView more_info_txt = (TextView)product_detail_header.findViewById(R.id.more_info_txt);
			TableLayout tbl_more_info = (TableLayout)product_detail_header.findViewById(R.id.tbl_more_info);

			layoutAvailableSizes = (LinearLayout) product_detail_header.findViewById(R.id.layoutAvailableSizes);
			viewAvlblSize = (LinearLayout) product_detail_header.findViewById(R.id.viewAvlblSize);

			// The size section appears only when the pin lists at least one available size.
			if(pin.getAvailable_sizes().size() > 0){

				layoutAvailableSizes.setVisibility(View.VISIBLE);

				// MiscUtility.showAvailableSizes works on the static MiscUtility.objPin, so the
				// pin is passed in through it and read back afterwards in case it was replaced.
				MiscUtility.objPin = pin;
				MiscUtility.showAvailableSizes(activity, viewAvlblSize);
				pin = MiscUtility.objPin;
				hdSizeChart = (TextView) product_detail_header.findViewById(R.id.hdSizeChart);
				hdSizeChart.setPaintFlags(hdSizeChart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				hdSizeChart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no chart URL a centred toast is shown; otherwise WebViewActivity
						// opens with the URL as origin and "Size Chart" as Name.
						if(pin.getSize_chart_url() == null || pin.getSize_chart_url().isEmpty()){
							Toast toast = Toast.makeText(context, R.string.no_size_chart , Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
							toast.show();
						}
						else{
							Intent webview = new Intent(ImageDetailedViewPagerActivity.this, WebViewActivity.class);
							webview.putExtra("origin", pin.getSize_chart_url());
							webview.putExtra("Name", "Size Chart");
							startActivity(webview);
						}
					}
				});
			}
			else{
				layoutAvailableSizes.setVisibility(View.GONE);
			}
			// Shown when the free-text more info is neither empty nor the literal string "null",
			// or when the key/value map has entries.
			if ((!pin.getProduct_moreinfo().equals("") && !pin.getProduct_moreinfo().equals("null") && !pin.getProduct_moreinfo().equals(null))
					|| pin.getMoreinfo_jsondata().size() > 0) {
				viewMoreInfo.setVisibility(View.VISIBLE);
				more_info_txt.setText(pin.getProduct_moreinfo());
				HashMap<String, String> m = new HashMap<String, String>();
				HashMap<String, String> json_data = pin.getMoreinfo_jsondata();
				// Each map entry becomes a two-cell row, key then value; a HashMap's iteration
				// order is unspecified, so row order can differ from the server's.
				if(json_data.size() > 0){
					for (Map.Entry<String, String> entry : json_data.entrySet()) {
						TableRow tableRow = new TableRow(activity);
						TextView key = new TextView(activity);
						key.setText(entry.getKey());
						key.setTextColor(activity.getResources().getColor(R.color.blackgrey));
						key.setPadding(5, 0, 15, 0);
						TextView value = new TextView(activity);
						value.setText(entry.getValue());
						value.setTextColor(activity.getResources().getColor(R.color.blackgrey));
						value.setPadding(15, 0, 5, 0);
						tableRow.addView(key);
						tableRow.addView(value);
						tbl_more_info.addView(tableRow);
					}
				}
				show_details = false;
				more_info_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The first tap logs MORE_INFO_CLICKED, expands the section and changes
						// the label to "( - )"; the next tap collapses it back to "( + )".
						if (!show_details) {
							HashMap<String, String> postdata = new HashMap<String, String>();
							postdata.put("action", "MORE_INFO_CLICKED");
							postdata.put("pin_id", pin.getId());
							ElvatecEventsClass.LogEvent(
									ImageDetailedViewPagerActivity.this,
									ElvatecEventsClass.PRODUCT_DETAIL_VISIT,
									postdata);
							more_info_linear.setVisibility(View.VISIBLE);
							more_info_btn.setText("More Information ( - )");
							show_details = true;
						} else {
							more_info_linear.setVisibility(View.GONE);
							more_info_btn.setText("More Information ( + )");
							show_details = false;
						}
					}
				});
			} else {
				viewMoreInfo.setVisibility(View.GONE);
			}


			send_enabled = false;
			final EditText msg_text = (EditText)product_detail_header.findViewById(R.id.msg_text);
			final TextView send_msg_btn = (TextView)product_detail_header.findViewById(R.id.send_msg_txt);
			msg_text.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					// Any edit darkens the button at once; afterTextChanged then sets the final
					// colour from the text length.
					send_msg_btn.setTextColor(getResources().getColor(R.color.black));
				}

				@Override
				public void afterTextChanged(Editable editable) {
					// An empty box disables sending and greys the button; any text enables it.
					if(editable.length()==0){
						send_enabled = false;
						send_msg_btn.setTextColor(getResources().getColor(R.color.blackgrey));
					}else{
						send_enabled = true;
						send_msg_btn.setTextColor(getResources().getColor(R.color.black));
					}
				}
			});
			msg_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
					boolean handled = false;
					// Handles only the keyboard's send action while the box has text; otherwise it
					// returns false and leaves the key to the default handling.
					if (actionId == EditorInfo.IME_ACTION_SEND && send_enabled) {
						// Sends the typed text for the id of the adapter's current pin field, then
						// clears the box.
						sendMessage(textView.getText().toString(), pin.getId());
						handled = true;
						msg_text.setText("");
					}
					return handled;
				}
			});
			send_msg_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(send_enabled){
						// The keyboard is hidden before sending; with an empty box a toast is
						// shown instead.
						ipManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
						sendMessage(msg_text.getText().toString(), pin.getId());
						msg_text.setText("");
					}else{
						Toast.makeText(context, "Action not allowed", Toast.LENGTH_LONG).show();
					}
				}
			});

			ImageView share = (ImageView)product_detail_header.findViewById(R.id.shareproduct);
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shares this page's own pin, looked up by position at click time.
					ShareFunctionality.share(activity, Productpins.get(position), "productdetail");
				}
			});
			leftarrow = (ImageView) product_detail_header
					.findViewById(R.id.leftarrow);
			rightarrow = (ImageView) product_detail_header
					.findViewById(R.id.rightarrow);
			ImageView buy = (ImageView) imageLayout.findViewById(R.id.btbuyprod);
			TextView txtShortPoints = (TextView) imageLayout.findViewById(R.id.txtShortPoints);

			// Hidden by default and shown below only when a redeemable pin needs more points than
			// the user has.
			txtShortPoints.setVisibility(View.GONE);

			// Cached points are parsed as an int, and difference_points is required minus owned;
			// for example 500 required and 320 owned gives 180.
			if (GetOfflineData.retriveOfflineResponse("total_points", context) != null)
			{
				total_points = Integer.parseInt(GetOfflineData.retriveOfflineResponse("total_points", context));
				difference_points = pin.getRequired_points() - total_points;
			}

			// Only redeemable pins with a positive point price use the points path; all others are
			// a normal purchase showing the out-of-stock or buy image.
			if (!(pin.isRedeemable() && pin.getRequired_points() > 0))
			{
				if (pin.getOut_of_stock())
				{
					buy.setImageResource(R.drawable.out_of_stock);
				} else
				{
					buy.setImageResource(R.drawable.buy_float_btn_new_ver);
				}

			}
			else
			{

				// Short of points: grey circle plus the shortage text; enough points: redeem icon.
				if (total_points < pin.getRequired_points())
				{
					buy.setBackgroundResource(R.drawable.circle_grey);

					txtShortPoints.setText(MiscUtility.getShortagePointOnDetail(difference_points));
					txtShortPoints.setVisibility(View.VISIBLE);
				} else
				{
					buy.setImageResource(R.drawable.redeem_icon);
				}
			}

			// Repeats the same checks on the position's pin at tap time: a shortfall or
			// out-of-stock shows a toast, otherwise PaymentOptions opens its dialog.
			buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pin = Productpins.get(position);
					if (pin.isRedeemable() && pin.getRequired_points() > 0) {
						if (total_points < pin.getRequired_points()) {
							String points_short_msg = MiscUtility.getShortagePointText(difference_points);
							Toast toast = Toast.makeText(context, points_short_msg , Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
							toast.show();
						} else {
							PaymentOptions paymentOptions = new PaymentOptions(activity);
							paymentOptions.showPaymentOptionsDialog(pin);
						}
					} else {
						if (pin.getOut_of_stock()) {
							Toast.makeText(context, context.getResources().getString(R.string.out_of_stock), Toast.LENGTH_LONG).show();
						} else {
							PaymentOptions paymentOptions = new PaymentOptions(activity);
							paymentOptions.showPaymentOptionsDialog(pin);
						}
					}
				}
			});

			final ImageView save = (ImageView) imageLayout
					.findViewById(R.id.btsaveprod);
			final TextView save_numb = (TextView) product_detail_header
					.findViewById(R.id.savecount_details);
			// A pin the user already saved starts with the saved image and a disabled button.
			if (pin != null) {
				if (pin.getUserLiked().equals("true")) {
					save.setImageResource(R.drawable.saved_btn_new_ver);
					save.setEnabled(false);
				} else {
					save.setImageResource(R.drawable.unsaved_btn_new_ver);
					save.setEnabled(true);
				}

				save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The count comes from the visible label, with the literal "null" read as
						// 0; for example "12" becomes 13 on the pin, on the label and in the saved
						// state.
						int save_number = Integer
								.valueOf(String.valueOf(save_numb.getText())
										.equals("null") ? "0"
										: String.valueOf(save_numb.getText()));

						pin = Productpins.get(position);
						pin.setLiked("true");
						pin.setSave(String.valueOf(save_number + 1));

						save_numb.setText(String.valueOf(save_number + 1));
						save.setImageResource(R.drawable.saved_btn_new_ver);
						// Made unclickable after one save so a second tap cannot add to the count
						// again.
						save.setClickable(false);
						HashMap<String, String> detail_save = new HashMap<String, String>();
						detail_save.put("submitter_id", pin.getSubmitterId());
						detail_save.put("item_id", pin.getId());
						detail_save.put("pin_id", pin.getId());
						// Constructed with the submitter, item and pin ids and the "save" action;
						// no further call is made on it here.
						new SaveFunctionality(ImageDetailedViewPagerActivity.this,
								detail_save, "save");
					}
				});

				RoundedImageView submitter_dp = (RoundedImageView) product_detail_header.findViewById(R.id.peopledp);
				ElvatecSettings.imageLoader.displayImage(pin.getSubmitterImg(), submitter_dp, ElvatecSettings.Options.options);
				submitter_dp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pin = Productpins.get(position);
						// Submitter popups are offered only for products that are not redeemable.
						if(!pin.isRedeemable()){
							PeopleFunctionality.getPopup(context, pin.getSubmitterUserobj());
						}
					}
				});

				description = (TextView) product_detail_header
						.findViewById(R.id.description);
				description.setText(pin.getProductDesc());

				link = (TextView) product_detail_header.findViewById(R.id.link);
				link.setText(pin.getProductDetail());

				imagelink = (TextView) product_detail_header
						.findViewById(R.id.imagelink);
				imagelink.setText(pin.getProductUrl());

				TextView submittertext = (TextView) product_detail_header
						.findViewById(R.id.submitter);
				User user = pin.getSubmitterUserobj();
				// Shows first and last name, or the user name when the first name is empty; for
				// example an empty first name with user name "ab" gives "Product submitted by ab".
				submittertext
						.setText("Product submitted by "
								+ (user.getFname().equals("")?user.getUName():(user.getFname()+" "+user.getLname())));

				submittertext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pin = Productpins.get(position);
						if(!pin.isRedeemable()){
							Intent myprofile = new Intent(activity, MyProfileActivity.class);
							myprofile.putExtra("sub_id", pin.getSubmitterId());
							startActivity(myprofile);
						}
					}
				});

				TextView savecount_details = (TextView) product_detail_header
						.findViewById(R.id.savecount_details);
				// The save count label starts from the pin's like count, which the save handler
				// above later increments.
				savecount_details.setText(pin.getLikes());

				Title = (TextView) product_detail_header
						.findViewById(R.id.title);
				Title.setText(pin.getProductName());

				TextView priceL = (TextView) product_detail_header
						.findViewById(R.id.priceL);
				TextView original_priceL = (TextView)product_detail_header.findViewById(R.id.original_priceL);

				// The merchant name appears only when it is non-empty and the product is not
				// redeemable.
				if (!pin.getMerchant_name().equals("") && !pin.isRedeemable())
				{
					merchant_name.setVisibility(View.VISIBLE);
					merchant_name.setText(pin.getMerchant_name());
				}

				// Redeemable pins show their point price, such as "250 Points", and hide the
				// original price.
				if (pin.isRedeemable() && pin.getRequired_points() > 0)
				{
					original_priceL.setVisibility(View.GONE);
					priceL.setText(String.valueOf(pin.getRequired_points() + " Points"));


				} else
				{
					original_priceL.setPaintFlags(original_priceL.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					if (pin.getOndiscount().equals("Y"))
					{
						// The original price is shown only for discount flag "Y" with a value that
						// is non-empty and not "null"; it is appended to the label's existing
						// text.
						if (pin.getOriginal_price() != "" && !pin.getOriginal_price().equals(null) && !pin.getOriginal_price().equals("null") && pin.getOriginal_price().length() != 0)
						{
							original_priceL.setText(original_priceL.getText() + pin.getOriginal_price());
							original_priceL.setVisibility(View.VISIBLE);
						} else
						{
							original_priceL.setVisibility(View.GONE);
						}

					} else
					{
						original_priceL.setVisibility(View.GONE);

					}
					priceL.setText(pin.getPrice());


				}

				final ImageView multipleImageIcon = (ImageView) product_detail_header
						.findViewById(R.id.multipleImageIcon);

				// View ids for up to ten top-saver avatars, taken by index.
				final int[] tpids = { R.id.Tpimageview0, R.id.Tpimageview1,
						R.id.Tpimageview2, R.id.Tpimageview3, R.id.Tpimageview4,
						R.id.Tpimageview5, R.id.Tpimageview6, R.id.Tpimageview7,
						R.id.Tpimageview8, R.id.Tpimageview9 };
				RoundedImageView[] topsaverimageviews = { ImageDetailedViewPagerActivity.this.tpview0,
						ImageDetailedViewPagerActivity.this.tpview1, ImageDetailedViewPagerActivity.this.tpview2, ImageDetailedViewPagerActivity.this.tpview3,
						ImageDetailedViewPagerActivity.this.tpview4, ImageDetailedViewPagerActivity.this.tpview5, ImageDetailedViewPagerActivity.this.tpview6,
						ImageDetailedViewPagerActivity.this.tpview7, ImageDetailedViewPagerActivity.this.tpview8, ImageDetailedViewPagerActivity.this.tpview9 };
				// Each top saver gets the avatar at the same index in tpids, with its image, id
				// and User taken from the pin's parallel lists.
				if (pin.getTopSaversLen() > 0)
				{
					for (int tp = 0; tp < pin.getTopSaversLen(); tp++)
					{
						pin = Productpins.get(position);
						topsaverimageviews[tp] = (RoundedImageView) product_detail_header
								.findViewById(tpids[tp]);

						final String s = pin.getTopSaversId().get(tp);
						final int t = tp;
						final User userobj = pin.getTopsavers().get(t);
						ElvatecSettings.imageLoader.displayImage(pin.getTopSaversImg().get(t),
								topsaverimageviews[t],
								ElvatecSettings.Options.options);
						topsaverimageviews[t]
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v)
									{
										// Ids are compared as integers; the popup opens unless the
										// saver is also the submitter of a redeemable pin.
										if (Integer.parseInt(pin.getSubmitterId()) != Integer.parseInt(userobj.getSubid())
												|| !pin.isRedeemable())
										{
											PeopleFunctionality.getPopup(context, userobj);
										}
									}
								});
					}
				}



				// Loads the first similar page using the NEXT_SIMILAR set earlier in this method.
				getMore_SimilarPins(Productpins.get(position), position);

				// Fetching albumimages
				new AsyncTask<String, Void, Void>() {
					// Its own, so a failed album call does not hide the similar products
					private String errored;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					protected Void doInBackground(String... params) {
						ServiceHandler sh = new ServiceHandler();
						List<NameValuePair> album_postdata = Postdata
								.getPostData(activity, null);
						// Asks for the product's default album, for example container_id 42 with
						// limit 10 from offset 0.
						String url = ElvatecSettings.APICall.ELVATEC_ALBUM
								+ "?container_id=" + Productpins.get(position).getId()
								+ "&" + "limit=10&offset=0&container_type=PIN&name=default";
						ALBUM_API_DATA = sh.makeServiceCall(
								ImageDetailedViewPagerActivity.this, url,
								ServiceHandler.POST, album_postdata);
						if (ALBUM_API_DATA != null)
						{
							try
							{
								JSONObject jsonObj = new JSONObject(ALBUM_API_DATA);
								Pin p = Productpins.get(position);
								// The parsed album is stored on the pin in the list, which lets
								// product image clicks open it later.
								p.setPinalbum(jsonObj);
								Productpins.set(position, p);
							} catch (JSONException e)
							{
								errored = "Couldnt get any data.";
							}
						} else
						{
							errored = "Couldnt get any data.";
						}
						return null;
					}

					// Draws thumbnails only when this task's own errored is still null.
					protected void onPostExecute(Void ret)
					{
						networkCheck();
						try
						{
							if (errored == null)
							{
								// Eleven view ids, used by index for the album thumbnails.
								final int[] albumids = { R.id.i0, R.id.i1,
										R.id.i2, R.id.i3, R.id.i4, R.id.i5,
										R.id.i6, R.id.i7, R.id.i8, R.id.i9,
										R.id.i10 };
								ImageView[] albumimageviews = {
										ImageDetailedViewPagerActivity.this.albview0, ImageDetailedViewPagerActivity.this.albview1,
										ImageDetailedViewPagerActivity.this.albview2, ImageDetailedViewPagerActivity.this.albview3,
										ImageDetailedViewPagerActivity.this.albview4, ImageDetailedViewPagerActivity.this.albview5,
										ImageDetailedViewPagerActivity.this.albview6, ImageDetailedViewPagerActivity.this.albview7,
										ImageDetailedViewPagerActivity.this.albview8, ImageDetailedViewPagerActivity.this.albview9,
										ImageDetailedViewPagerActivity.this.albview10 };
								float d = context.getResources()
										.getDisplayMetrics().density;
								// For example a density of 2.0 gives 200 px square thumbnails.
								int thumbsize = (int) (100 * d); // thumbnail side in pixels
								LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
										thumbsize, thumbsize);
								int albumcount = Productpins.get(position)
										.getPinalbum().getAlbumCount();
								// Each album image shows and fills the view at the same index in
								// albumids, cropped to centre.
								for (int t = 0; t < albumcount; t++)
								{
								    pin = Productpins.get(position);
									albumimageviews[t] = (ImageView) product_detail_header
											.findViewById(albumids[t]);
									albumimageviews[t]
											.setVisibility(View.VISIBLE);
									albumimageviews[t]
											.setLayoutParams(parms);

									String albumurl = pin.getPinalbum()
											.getAlbum_images().get(t);
									// The index of the tapped thumbnail, passed so Hopscotchpager
									// opens at that image.
									final int slide_number = t;
									albumimageviews[t]
											.setScaleType(ImageView.ScaleType.CENTER_CROP);
									ElvatecSettings.imageLoader.displayImage(
											albumurl, albumimageviews[t],
											ElvatecSettings.Options.options);
									albumimageviews[t]
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v)
												{
												    pin= Productpins.get(position);
                                                    HashMap<String, String> postdata = new HashMap<String,String>();
                                                    postdata.put("action", "ALBUM_CLICKED");
                                                    postdata.put("pin_id", pin.getId());
                                                    ElvatecEventsClass.LogEvent(ImageDetailedViewPagerActivity.this,
                                                            ElvatecEventsClass.PRODUCT_DETAIL_VISIT, postdata);
													Intent albumpage = new Intent(context, Hopscotchpager.class);
													albumpage.putExtra("DATA", pin.getPinalbum());
													albumpage.putExtra("slide_number", slide_number);
													context.startActivity(albumpage);
												}
											});

								}
								// The multiple-images icon appears only when the album holds more
								// than one image.
								if (albumcount > 1)
								{
									multipleImageIcon.setVisibility(View.VISIBLE);
								} else
								{
									multipleImageIcon.setVisibility(View.GONE);
								}
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}.execute(null, null, null);

				product_image = (ResizableImageView) product_detail_header
						.findViewById(R.id.productview);
				// When arrows are enabled they show for 3000 ms and are then hidden by a posted
				// Runnable.
				if (showarrows != null)
				{
					leftarrow.setVisibility(View.VISIBLE);
					rightarrow.setVisibility(View.VISIBLE);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {

							leftarrow.setVisibility(View.GONE);
							rightarrow.setVisibility(View.GONE);
						}
					}, 3000);
				} else
				{
					leftarrow.setVisibility(View.GONE);
					rightarrow.setVisibility(View.GONE);

				}

				product_image.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						pin = Productpins.get(position);
						// A tap opens the album only once it has loaded with at least one image,
						// then shows the arrows again as above.
						if (pin.getPinalbum() != null&&pin.getPinalbum().getAlbumCount()>0)
						{
							Intent albumpage = new Intent(context, Hopscotchpager.class);
							albumpage.putExtra("DATA", pin.getPinalbum());
							context.startActivity(albumpage);

						} 
						if (showarrows != null)
						{
							leftarrow.setVisibility(View.VISIBLE);
							rightarrow.setVisibility(View.VISIBLE);
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {

									leftarrow.setVisibility(View.GONE);
									rightarrow.setVisibility(View.GONE);
								}
							}, 3000);
						} else
						{
							leftarrow.setVisibility(View.GONE);
							rightarrow.setVisibility(View.GONE);
						}
					}
				});

				LinearLayout LinearlayoutTags = (LinearLayout) product_detail_header
						.findViewById(R.id.LinearlayoutTags);

				LinearLayout LinearlayoutTagsdisplay = (LinearLayout) product_detail_header
						.findViewById(R.id.LinearlayoutTagsdisplay);
				// Each tag becomes a green boxed TextView that opens tag search results when
				// tapped.
				if (pin.getTagsLen() > 0)
				{
					LinearlayoutTags.setVisibility(View.VISIBLE);
					LinearlayoutTagsdisplay.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					for (int t = 0; t < pin.getTagsLen(); t++)
					{
						final TextView Tagview = new TextView(activity);
						Tagview.setTextColor(getResources().getColor(
								R.color.green));
						// The same params object is reused for every tag, each with a 10 px right
						// margin.
						params.setMargins(0, 0, 10, 0);

						Tagview.setLayoutParams(params);
						Tagview.setBackgroundResource(android.R.drawable.editbox_background);
						Tagview.setTag("tag" + t + "");
						Tagview.setText(pin.getTagsArray()
								.get(t));
						Tagview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
						LinearlayoutTags.addView(Tagview);

						Tagview.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								Intent tagresults = new Intent(ImageDetailedViewPagerActivity.this,
										CategoryresultsActivity.class);
								tagresults.putExtra("search_content",
										Tagview.getText().toString());
								// The tag is encoded in the URL by turning spaces into %20 and
								// dropping '#'; for example "#red shoes" gives
								// "...&tag=red%20shoes".
								tagresults.putExtra(
										"next_url",
										"?format=json&limit=21&offset=0&tag="
												+ Tagview.getText().toString()
														.replaceAll(" ", "%20")
														.replace("#", ""));
								tagresults.putExtra(
										"base_url",
										ElvatecSettings.APICall.ELVATEC_TRENDING_API);
								startActivity(tagresults);
							}
						});

					}

				} else
				{
					LinearlayoutTagsdisplay.setVisibility(View.GONE);
					LinearlayoutTags.setVisibility(View.GONE);
				}
				
					// Loads the HD image into the header; on failure a toast names the failure
					// type.
					ElvatecSettings.imageLoader.displayImage(
							pin.getProductUrlhd(), product_image,
							ElvatecSettings.Options.options,
							new SimpleImageLoadingListener()
							{
								@Override
								public void onLoadingStarted(String imageUri, View view)
								{

								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason)
								{
									String message = null;
									switch (failReason.getType())
									{
									case IO_ERROR:
										message = "No Network";
										break;
									case DECODING_ERROR:
										message = "Image can't be decoded";
										break;
									case NETWORK_DENIED:
										message = "Downloads are denied";
										break;
									case OUT_OF_MEMORY:
										message = "Out Of Memory error";
										break;
									case UNKNOWN:
										message = "Unknown error";
										break;
									}
									Toast.makeText(ImageDetailedViewPagerActivity.this, message,
											Toast.LENGTH_SHORT).show();

								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
								{
								}
							});

				String merchant = Productpins.get(position).getMerchant_name();

			}
			view.addView(imageLayout, 0);
			return imageLayout;

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Removes the page view that instantiateItem added.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// A page matches when its view is the object instantiateItem returned.
			return view.equals(object);
		}

		/**
		 * No adapter state is saved or restored across configuration changes.
		 */
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1)
		{
		}

		@Override
		public Parcelable saveState()
		{
			return null;
		}

		/**
		 * Requests the similar-products page at NEXT_SIMILAR for one_pin and appends the results
		 * to similarAdapter; the spinner shows while it runs.
		 */
		private void getMore_SimilarPins(final Pin one_pin, final int position)
		{
			new AsyncTask<String, Void, Void>() {
				// Its own, so a next page asked for before this one is shown does not replace it
				private ArrayList<Pin> pinstrending;
				// Its own too, so one failed call does not fail the later ones
				private String errored;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				protected Void doInBackground(String... params) {
					pinstrending = new ArrayList<Pin>();
					try
					{
						ServiceHandler sh = new ServiceHandler();
						List<NameValuePair> similar_postdata = Postdata.getPostData(
								activity, null);
						// The URL is the endpoint, the product id, "/" and the suffix; for example
						// id 42 gives ".../42/?offset=0&limit=10&cat=7".
						String url = ElvatecSettings.APICall.ELVATEC_SIMIPLAR_PRODUCTS
								+ one_pin.getId() + "/" + getNEXT_SIMILAR();
						String SIMILAR_API_DATA = sh.makeServiceCall(
								ImageDetailedViewPagerActivity.this, url,
								ServiceHandler.POST, similar_postdata);

						if (SIMILAR_API_DATA != null)
						{

							JSONObject jsonObj = new JSONObject(SIMILAR_API_DATA);

							if (jsonObj.has("error"))
							{
								errored = jsonObj.getString("error");
							} else
							{
								if (jsonObj.has("meta"))
								{
									JSONArray objects = jsonObj.getJSONArray("objects");
									pinstrending = Pin.fromJson(objects);
									// Stores the adapter's similar list on the pin and writes the
									// pin back at its position.
									one_pin.setSimilarpins(similarpins);
									Productpins.set(position, one_pin);

									JSONObject meta = jsonObj.getJSONObject("meta");
									// A next link is stored and re-arms mHasRequestedMore so the
									// scroll listener can fetch again; with no next link
									// NEXT_SIMILAR becomes null and requests stop.
									if (!meta.isNull("next"))
									{
										setNEXT_SIMILAR(meta.getString("next"));
										mHasRequestedMore = true;
									} else
									{
										setNEXT_SIMILAR(null);
									}

								}
							}
						} else
						{
							errored = "Couldnt get data.";
						}
					} catch (JSONException e)
					{
						errored = "Couldnt get data.";
					}
					return null;
				}

				protected void onPostExecute(Void ret)
				{
					// The spinner is hidden whether the call worked or not; errors show as a long
					// toast.
					spinner.setVisibility(View.INVISIBLE);
					try
					{
						if (errored != null)
						{
							Toast.makeText(ImageDetailedViewPagerActivity.this,
									errored, Toast.LENGTH_LONG).show();
						} else
						{
							if (pinstrending.size() != 0)
							{
								similarAdapter.addAll(pinstrending);
							}
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}.execute(null, null, null);
		}

		/**
		 * Shows the spinner, then sends the trimmed message: redeemable pins go to support chat,
		 * others to the product's participants.
		 */
		private void sendMessage(String msg, final String pinId) {
			spinner.setVisibility(View.VISIBLE);
			if(pin.isRedeemable()){
				new openSupportChat().execute(msg.trim(), pinId);
			}else{
				new SendMessage().execute(msg.trim(), pinId);
			}
		}

		/**
		 * Looks up the support users in the background and opens a conversation with them that
		 * carries the product card and the message.
		 */
		private class openSupportChat extends AsyncTask<String, Void, List<String>> {

			private String msg;
			private String pinId;

			@Override
			protected List<String> doInBackground(String... params) {
				msg = params[0];
				pinId = params[1];
				List<String> participantIds = Util.fetchSupportUsers(activity);
				if (Log.isLoggable(android.util.Log.VERBOSE)) {
					if (participantIds != null) {
						Log.v("openSupportChat: Participant count :" + Integer.toString(participantIds.size()));
					} else {
						Log.v("openSupportChat: Participant fetch errored out");
					}
				}
				return participantIds;
			}

			@Override
			protected void onPostExecute(List<String> participantIds) {
				try {
					// Needs more than one participant, otherwise nothing happens and the spinner
					// stays visible; a null list throws here and the catch shows the toast.
					if (participantIds.size() > 1) {
						Log.v("chat: About to create conversation");
						Conversation conversation = Util.getOrCreateConversation(null, participantIds);
						if (conversation != null) {
							spinner.setVisibility(View.GONE);
							// Posts the product card with the message, the user name and
							// difference_points, then opens MessagesListActivity for the
							// conversation with the support chat name.
							Util.sendProductCardWithMessage(activity, conversation, msg, pin, user.Get_User().getUName(), difference_points);
							Intent intent = new Intent(activity, MessagesListActivity.class);
							intent.putExtra("layer-conversation-id", conversation.getId());
							intent.putExtra("chat_user", ElvatecSettings.paramTypeConvName);
							intent.putExtra("referrer", ElvatecSettings.CHAT_ATTRIB_PRODUCT_DETAIL);
							intent.putExtra("object_id", pinId);
							startActivity(intent);
						}
					}
				} catch (Exception e) {
					Toast.makeText(activity, "Unable to create conversation.. Please try again..", Toast.LENGTH_LONG).show();
				}
			}
		}

		/**
		 * Opens a conversation with the pin's participants; a user who is also listed as the
		 * merchant is offered support chat instead.
		 */
		private class SendMessage extends AsyncTask<String, Void, List<String>> {

			private String msg;
			private String pinId;
			String merchant_username = "";

			@Override
			protected List<String> doInBackground(String... params) {
				msg = params[0];
				pinId = params[1];
				// merchant_username is the first participant who is not the current user; for
				// example ["me","shop1"] with user "me" gives "shop1".
				List<String> participantIds = Util.fetchParticipantsForPin(activity, pinId);

				for (int i = 0; i < participantIds.size(); i++)
				{
					if (!participantIds.get(i).equals(user.Get_User().getUName()))
					{
						merchant_username = participantIds.get(i);
						break;
					}
				}
				return participantIds;
			}

			@Override
			protected void onPostExecute(List<String> participantIds) {
				try {
					// Only the first occurrence of the current user is removed from the copy; for
					// example ["me","me"] leaves ["me"], so the user counts as the merchant.
					List<String> tempIds = new ArrayList<String>(participantIds);

					for (int i = 0; i < tempIds.size(); i++) {
						if (tempIds.get(i).equals(user.Get_User().getUName())) {
							tempIds.remove(i);
							break;
						}
					}

					boolean is_loggedin_as_merchant = tempIds.contains(user.Get_User().getUName());

					if (is_loggedin_as_merchant) {
						// The dialog cannot be dismissed by tapping outside; its positive button
						// starts openSupportChat with the same text and pin id.
						AlertDialog.Builder cancelDialogBuilder = new AlertDialog.Builder(context)
								.setMessage(R.string.dialog_chat_with_support)
								.setCancelable(false)
								.setPositiveButton(R.string.dialog_cancel_confirm, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										new openSupportChat().execute(SendMessage.this.msg.trim(), SendMessage.this.pinId);
									}
								})
								.setNegativeButton(R.string.dialog_cancel_cancel, null);

						cancelDialogBuilder.show();
					}else {
						// As in openSupportChat, more than one participant is needed; here the
						// merchant's name, the pin and the text also go to the chat screen.
						if (participantIds.size() > 1) {
							Conversation conversation = Util.getOrCreateConversation(mActiveConversation, participantIds);
							if (conversation != null) {
								spinner.setVisibility(View.GONE);
								Util.sendProductCardWithMessage(activity, conversation, msg, pin, user.Get_User().getUName(), difference_points);
								Intent intent = new Intent(activity, MessagesListActivity.class);
								intent.putExtra("layer-conversation-id", conversation.getId());
								intent.putExtra("chat_user", merchant_username);
								intent.putExtra("referrer", ElvatecSettings.CHAT_ATTRIB_PRODUCT_DETAIL);
								intent.putExtra("object_id", pinId);
								intent.putExtra("obj_pin", pin);
								intent.putExtra("text_message", msg);
								startActivity(intent);
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(activity, "Unable to create conversation.. Please try again..", Toast.LENGTH_LONG).show();
				}
			}
		}

		/**
		 * Shared by the scroll listeners of all pages; only a similar page that reports a next
		 * link sets it to true.
		 */
		private boolean mHasRequestedMore = false;
	}

	public class PageListener extends ViewPager.SimpleOnPageChangeListener implements
			ViewPager.OnPageChangeListener
	{
		/**
		 * Keeps the action bar title and the share target in step with the page the user lands on.
		 */
		public void onPageSelected(int position)
		{
			pinshare = new Pin();
			actionBar.setTitle(pins.get(position).getProductName());
			pinshare = pins.get(position);
			selectedIndex = position;
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			try
			{
				// mPageEnd comes from onPageScrollStateChanged and callHappened blocks repeats
				// until GetMorePins clears it; each call leaves mPageEnd false.
				if (mPageEnd && position == selectedIndex && !callHappened)
				{
					if (!"DontCall".equals(NEXT))
					{
					}
					mPageEnd = false;
					callHappened = true;
				} else
				{
					mPageEnd = false;
				}
			} catch (Exception e)
			{
				Toast.makeText(ImageDetailedViewPagerActivity.this,
						"Error Loading products", Toast.LENGTH_LONG).show();
			}
		}

		public void onPageScrollStateChanged(int state)
		{
			// Raises mPageEnd when the selected page is four from the last; for example with 10
			// pages, index 6 raises it.
			if (selectedIndex == imageadapter.getCount() - 4)
			{
				mPageEnd = true;
			}
		}
	}
}
