/*
 * Shows a web page in a WebView. It sends a POST with pin_id and user_id when the Intent carries a
 * product id, and a plain load otherwise. onCreate reads the Intent extras and stored user,
 * configures the view with MyWebViewClient and starts the first load. The client keeps navigation
 * in the view, reposts the form to origin-host pages and sends mailto: links to an e-mail app. It
 * also drives the progress bar, title and refresh icon. The menu offers submitting the URL to
 * SubmitActivity or sharing the app. onResume logs the visit through ElvatecEventsClass.
 */
package com.elvatec.android.webview;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.submit.SubmitActivity;

import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

/**
 * This activity creates a simple webview to display a url.
 */
public class WebViewActivity extends Activity {
	private WebView webView;
	private EditText urlEditText;
	private ProgressBar progress;
	/**
	 * Counter that numbers the entries added to urls, one per navigation.
	 */
	private int num = 0;
	private String product_id = null, action_bar_title = null;
	private Activity activity;
	private UserDatabaseHandler userdb;
	private Menu optionsMenu;
	private String postData, shareMsg = null;
	private MenuItem submit,share;
	private String product_url;
	private ArrayAdapter<String> adapter;
	private ListView list;
	private ArrayList<String> urls = new ArrayList<String>();
	/**
	 * True only when a prod_id extra arrived; selects POST for the first load and for later pages
	 * on the same host.
	 */
	private Boolean postRequest = true;
	/**
	 * Set to false by onReceivedError and never set back to true in this class, so after one load
	 * error Submit stays blocked for this activity.
	 */
	private Boolean submitProductBoolean = true;
	/**
	 * True when opened from a push notification; changes what the back button does.
	 */
	private boolean deeplinking = false;
	private static final int DIALOG_ALERT = 10;
	/**
	 * Event properties sent on every onResume: notification details, and the exception text if
	 * onCreate failed.
	 */
	private HashMap<String, String> data = new HashMap<String, String>();
	
	//builds an e-mail intent
	public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
	    intent.putExtra(Intent.EXTRA_TEXT, body);
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    intent.putExtra(Intent.EXTRA_CC, cc);
	    intent.setType("message/rfc822");
	    return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			activity=this;
			enableActionBar(true);
			userdb = new UserDatabaseHandler(activity);
			// A notification launch is marked by the extra "notified_user" equal to "yes"; its
			// "sharemessage" later becomes the share text.
			if(getIntent().getStringExtra("notified_user")!=null && getIntent().getStringExtra("notified_user").equals("yes")){
				shareMsg=getIntent().getStringExtra("sharemessage");
				data.put("type", ElvatecEventsClass.PUSH_NOTIFICATION_PROMO_WEBVIEW);
				data.put("visited", "true");
				data.put("promotion", shareMsg);
				deeplinking=true;	
			}
			setContentView(R.layout.submitwebview);	
			product_url = getIntent().getStringExtra("origin");
			product_id = getIntent().getStringExtra("prod_id");
			action_bar_title = getIntent().getStringExtra("Name");
			postRequest = product_id == null ? false : true;
			webView =  (WebView) this.findViewById(R.id.webViews);
			// Form body built once; product 12 and user 5 give "pin_id=12&user_id=5". It is only
			// sent when postRequest is true.
			postData = "pin_id=" + product_id + "&user_id="+ userdb.Get_User().getID();
			urlEditText = (EditText) this.findViewById(R.id.urlField);
			urlEditText.setText(product_url);
			// Restoring a saved state brings back the page history; the settings and the client
			// are applied only on a fresh start.
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else {
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				webView.setWebViewClient(new MyWebViewClient());
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				webView.getSettings().setSupportMultipleWindows(true);
				// Pages are never served from cache; onPageFinished also clears the cache after
				// each page.
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			}
			progress = (ProgressBar) findViewById(R.id.progressBars);
			if (postRequest) {
				String url = urlEditText.getText().toString();
				webView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
			} else {
				webView.loadUrl(urlEditText.getText().toString());
			}
			list = (ListView) findViewById(R.id.list);
			// Collects every URL followed inside the view; the list is rebound to it on each
			// navigation.
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1);
			progress.setVisibility(View.GONE);
			// Used only to show the network settings dialog when no connection is active; the
			// return value is ignored.
			isOnline();
			
			// The URL field stays visible only for bare browsing, without a product id or a title.
			if (product_id != null || action_bar_title != null)
				urlEditText.setVisibility(View.GONE);
			
		} catch (Exception e) {
			// Any setup failure shows a toast and stores the exception text in data for the next
			// onResume event.
			Toast.makeText(this, "Something went wrong, try again.", Toast.LENGTH_SHORT).show();
			data.put("Exception", ""+e);
		}
	}
	private ActionBar actionBar;
	/**
	 * Must run before any page finishes, since onPageFinished sets the title on the stored
	 * actionBar.
	 */
	private void enableActionBar(boolean homeEnabled){
		if (homeEnabled) {
			actionBar=getActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.back);
		}
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// check if mailto: then do create new email intent, else load
			// inside in the app.
			if (url.startsWith("mailto:")) {
				// The address is parsed into to, subject, body and cc for an e-mail app. Returning
				// true cancels the navigation, and the current page is reloaded.
				MailTo mt = MailTo.parse(url);
				Intent i = WebViewActivity.newEmailIntent(WebViewActivity.this,mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
				startActivity(i);
				view.reload();

			} else {
				// Returning true stops the WebView's own load, so the page is loaded here instead;
				// this lets the form body be reattached for pages on the origin host.
				urlEditText.setText(url);
				if (postRequest && isOriginHost(url))
					webView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
				else
					webView.loadUrl(url);
				// Entries read like "3:<url>" for the third followed link.
				urls.add((++num) + ":" + url);
				adapter.add(url);
				list.setAdapter(adapter);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progress.setVisibility(View.GONE);
			// A blank page with a stored tag reloads the last real URL kept in the tag, using POST
			// again when it is on the origin host. Any other URL becomes the new tag.
			if ("about:blank".equals(url) && view.getTag() != null) {
				if (postRequest && isOriginHost(view.getTag().toString()))
					view.postUrl(view.getTag().toString(), EncodingUtils.getBytes(postData, "BASE64"));
				else
					view.loadUrl(view.getTag().toString());
			} else {
				urlEditText.setText(url);
				view.setTag(url);
			}if (action_bar_title != null) {
				// A title passed in the Intent wins; otherwise the page's domain is shown.
				actionBar.setTitle(action_bar_title);
			}else {
				actionBar.setTitle(getUrlDomainName(url));
			}
			progress.setProgress(100);
			setRefreshActionButtonState(false);
			view.clearCache(true);
			
		}

		@Override
		public void onPageStarted(WebView view, String url,
				android.graphics.Bitmap favicon) {
			// Any URL containing "recover" thanks the user and closes the activity before the page
			// loads further.
			if (url.contains("recover")) {
				Toast.makeText(WebViewActivity.this, "Thank you",Toast.LENGTH_LONG).show();
				WebViewActivity.this.finish();
			}
			progress.setVisibility(View.VISIBLE);
			progress.setProgress(0);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			submitProductBoolean = false;
	    	
	    }
		
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate so history survives recreation.
		webView.saveState(outState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return true;
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.webview_menu, menu);
		optionsMenu = menu;
		// Submit is shown only for bare browsing; share is shown when a product id or title was
		// given.
		submit = menu.findItem(R.id.submit);
		share = menu.findItem(R.id.share_elvatec);
		if(product_id == null && action_bar_title == null) {
			share.setVisible(false);
		} else {
			submit.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}
	public void setValue(int progress) {
		this.progress.setProgress(progress);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()){ 
			case R.id.submit:
				// Blocked after a load error. Otherwise the current URL field text goes to
				// SubmitActivity and this screen closes.
				if (!submitProductBoolean) {
					Toast.makeText(WebViewActivity.this, "Webpage not available, Try again", Toast.LENGTH_SHORT).show();
					break;
				}
				intent=new Intent(this, SubmitActivity.class);
				intent.putExtra("post_url", urlEditText.getText().toString());
				
				startActivity(intent);
				finish();
				break;
			case android.R.id.home:
				// app icon in action bar clicked
				if(product_id != null && product_id != "about") {
					
				}
				finish();
				break;
			case R.id.refresh:
				// The spinner replaces the refresh icon until onPageFinished clears it.
				setRefreshActionButtonState(true);
				webView.reload();
				Toast.makeText(this, "Refreshing ...", Toast.LENGTH_SHORT).show();
				break;
			case R.id.share_elvatec:
				Intent share_elvatec = new Intent(android.content.Intent.ACTION_SEND);
				share_elvatec.setType("text/plain");
				
				share_elvatec.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out the elvatec app");  
			    // A notification's message is shared when present, otherwise a default app text.
			    if(shareMsg != null)
			    	share_elvatec.putExtra(android.content.Intent.EXTRA_TEXT,shareMsg); 
			    else
			    	share_elvatec.putExtra(android.content.Intent.EXTRA_TEXT,"Discover the coolest products in India handpicked for you-https://play.google.com/store/apps/details?id=elvatec.jsonparsing"); 
			    startActivity(Intent.createChooser(share_elvatec, "Share elvatec"));
			    HashMap<String, String> data_app = new HashMap<String, String>();
			    data_app.put("type", "App");
			    data_app.put("from", "webview");
				ElvatecEventsClass.LogEvent(WebViewActivity.this, ElvatecEventsClass.SHARE_APP,data_app);
				Toast.makeText(this, "Share elvatec", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
		}
		return true;
	}
	@Override
	public void onBackPressed() {
		// After a notification launch with a stored user name, the main screen is opened on top of
		// a cleared stack; outside a deep link the activity simply finishes.
		if(deeplinking){
		if(userdb.Get_User().getUName()!=null)	
		{
			Intent i = new Intent(activity, PageTitleStripFragmentActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			// animation
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			finish();
		}
		}else{
			finish();
		}	
	}
	public void setRefreshActionButtonState(final boolean refreshing) {
	    // Does nothing until onCreateOptionsMenu has stored the menu.
	    if (optionsMenu != null) {
	      final MenuItem refreshItem = optionsMenu
	          .findItem(R.id.refresh);
	      if (refreshItem != null) {
	        if (refreshing) {
	          refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	        } else {
	          refreshItem.setActionView(null);
	        }
	      }
	    }
	  }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back walks the WebView history first; onBackPressed is reached only when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	private boolean isOriginHost(String url) {
		if (url == null || product_url == null)
			return false;
		String host = Uri.parse(url).getHost();
		String originHost = Uri.parse(product_url).getHost();
		return host != null && originHost != null && host.equalsIgnoreCase(originHost);
	}

	public String getUrlDomainName(String url) {
		String domainName = url;

		int index = domainName.indexOf("://");

		if (index != -1) {
			domainName = domainName.substring(index + 3);
		}

		index = domainName.indexOf('/');

		if (index != -1) {
			domainName = domainName.substring(0, index);
		}

		domainName = domainName.replaceFirst("^www.*?\\.", "");
		return domainName;
	}

	private final class OkOnClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Opens the system wireless settings when the dialog's Ok is pressed.
			Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			startActivity(intent);
			Toast.makeText(getApplicationContext(), "Opening your Network settings", Toast.LENGTH_LONG).show();
		}
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected or connecting network returns early; otherwise the settings dialog is
		// requested.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting())
			return true;
		showDialog(DIALOG_ALERT);
		return true;
	}

	/**
	 * The dialog is built and shown here directly, and the superclass result is returned.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_ALERT:
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Would you like to visit the network settings page?");
			builder.setCancelable(true);
			builder.setPositiveButton("Ok",
					new OkOnClickListener());
			builder.setNegativeButton("Cancel", null);
			AlertDialog alert = builder.create();
			alert.show();
			break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Session opened here and closed in onPause; the screen event with data is logged on every
		// resume.
		Amplitude.startSession();
		ElvatecEventsClass.LogEvent(WebViewActivity.this, ElvatecEventsClass.WEBVIEW,data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Amplitude.endSession();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	
}
