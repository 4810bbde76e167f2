/*
 * Lets a user submit a product from a page address passed in the intent. On creation, GetPost
 * posts that address to the server. It fills a grid with the returned images plus one fixed
 * fallback image, and pre-fills name, description and price from the answer. The user picks an
 * image in the grid, a category with the switch and a subcategory with the spinner; these choices
 * live in fields that the submit menu action copies into one map for a second background post,
 * SubmitProduct. The static selected_position is shared with SubmitAdapter, which uses it to mark
 * the chosen tile. Amplitude sessions follow onResume and onPause, and logdata gathers status and
 * exception entries for the event logged on resume.
 */
package com.elvatec.android.submit;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.ConnectivityCheckfunctionality;
import com.elvatec.android.functionality.Postdata;
import com.nostra13.universalimageloader.core.ImageLoader;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitActivity extends Activity implements AbsListView.OnScrollListener ,
AdapterView.OnItemSelectedListener{
	private String post_url;

	private TextView network;
	private EditText name,about,price;
	private Spinner spinner;
	private Switch categoryswitch;
	private Switch discountswitch;
	private List<String> categories;
	private ArrayAdapter<String> catdataAdapter;
	private ActionBar actionBar;
	private GridView mGridView;
	private String subcat;

	private HashMap<String, String> subcatdict;
	
	// Error data from api call
	private String errored=null;

	private ProgressBar progress;
	protected ImageLoader imageLoader;
	private JSONArray images=null;
	/**
	 * Read by SubmitAdapter.getView to pad the chosen tile; being static it starts at 0, matching
	 * the first image GetPost takes as the default.
	 */
	static int selected_position;

	private ArrayList<HashMap<String, String>> product_details_feedimg;
	private SubmitAdapter adapter;

	/**
	 * Stays null until GetPost parses a complete answer; a submit before that throws inside
	 * onOptionsItemSelected and ends in its catch, which shows the retry toast.
	 */
	private HashMap<String, String> detail_object;
	private Activity activity;
	/**
	 * Set to the first grid image once data arrives and replaced on each grid tap; sent as the
	 * image field.
	 */
	private String post_imageurl=null;
	/**
	 * Track the two switches and go into the submission map; the defaults match both switches
	 * unchecked.
	 */
	private String discountcheck="N",cat="FASHION";


	/**
	 * Written by both tasks and the menu handler; the whole map is logged as one event on each
	 * onResume.
	 */
	private HashMap<String,String> logdata=new HashMap<String,String>();
	private Boolean postDataBoolean = true;

	private static final String TAG = SubmitActivity.class.getName();
	
	// Products details  JSON Node names
	static	String TAG_TOP_SAVERS_LENGTH ="length";
	static	String TAG_ACT_ID = "actor_id";
	static	String TAG_TARGET_ID = "target_id";
	static	String TAG_ACT_USER = "actor";
    static String TAG_URL = "url";
    static String TAG_DESC = "desc";
    static String TAG_ACTION = "action";
    static String TAG_PRICE ="price";
    static String TAG_TITLE ="title";
    /**
     * Key for each image URL in the grid entries; SubmitAdapter reads the same key to load tiles.
     */
    static String TAG_PRODUCT_URL1 ="Product_url1";
	static String TAG_PRODUCT_URL2 ="Product_url2";
	public static final String SAVED_DATA_KEY = "SAVED_DATA";
	    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_submit);
        enableActionBar(true);
       

		activity = this;
		// GetPost sends this address URL-encoded as a query parameter, and the submission sends it
		// again as base_url.
		post_url=getIntent().getStringExtra("post_url");
		network						=	(TextView)	findViewById(R.id.no_feed);
		name 						=	(EditText)	findViewById(R.id.name);
		about                       =   (EditText)  findViewById(R.id.about);
		price                       =   (EditText)  findViewById(R.id.price);
		spinner 					=	(Spinner)   findViewById(R.id.spinner);
		spinner.setOnItemSelectedListener(this);
		categoryswitch              =   (Switch)   findViewById(R.id.cat);
		subcatdict                  =   new HashMap<String,String>();
		subcatdict.put("Art & decor","ART_DECOR");
		subcatdict.put("Bed & bath","BED_BATH");
		subcatdict.put("Kitchen & dining","KITCHEN_DINING");
		subcatdict.put("living","LIVING");
		subcatdict.put("Patio & garden","PATIO_GARDEN");
		subcatdict.put("Accessories","ACCESSORIES");
		subcatdict.put("beauty","BEAUTY");
		subcatdict.put("clothes","CLOTHES");
		subcatdict.put("jewellery","JEWELLERY");
		subcatdict.put("Shoes","SHOES");
		discountswitch              =   (Switch)   findViewById(R.id.discount);
		mGridView					= 	(GridView) findViewById(R.id.feed_staggrid_view);
		mGridView.setOnScrollListener(this);
		progress                    =   (ProgressBar)findViewById(R.id.progress_feed);
		progress.setVisibility(View.GONE);
		product_details_feedimg		=	new ArrayList<HashMap<String, String>>();
		
		discountswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					discountcheck="Y";
				} else {
					discountcheck="N";
				}
			}
		});
		// Fills the spinner for the default FASHION category before the switch listener exists, so
		// a subcategory list is shown without any switch change.
		updateSubCatList(cat);
		categoryswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					cat="HOME";
					
				} else {
					cat="FASHION"; 
				}
				// Each toggle rebuilds the spinner's list, so the subcategories shown always
				// belong to the current cat.
				updateSubCatList(cat);
			}
		});
		
	
		// The load runs off the main thread; its results reach the views only in onPostExecute.
		new GetPost().execute();
    }

	private void enableActionBar(Boolean flag) {
		if(flag==true){
			//enable action bar
			actionBar = getActionBar();
	        actionBar.setDisplayShowHomeEnabled(true);
	        actionBar.setDisplayShowTitleEnabled(true);
	        actionBar.setHomeButtonEnabled(true);
	        actionBar.setIcon(R.drawable.back);
		}
	}
	/**
	 * Any value other than HOME gives the fashion list. The display labels added here are what
	 * onItemSelected stores and the submission sends as subcat.
	 */
	private void updateSubCatList(String Category) {
				
		if(Category.equals("HOME")){
			// Creating adapter for spinner
			categories = new ArrayList<String>();
			
			categories.add("Art & Decor");
			categories.add("Bed & Bath");
			categories.add("Kitchen & Dining");
			categories.add("Living");
			categories.add("Patio & Garden");
			
		}
		else{
			categories = new ArrayList<String>();
			
			categories.add("Accessories");
			categories.add("Beauty");
			categories.add("Clothes");
			categories.add("Jewellery");
			categories.add("Shoes");
			
		}
		
		catdataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, categories);
		catdataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(catdataAdapter);
		
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
   }
    
   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
   }
   @Override
   public void onScroll(AbsListView arg0, int arg1, int arg2,
           int arg3) {
   }
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.submit_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
   @Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		switch (item.getItemId()) {
  		case android.R.id.home:
  			finish();
  			
  			break;
  		case R.id.submit:
  			try{
  				// Name and description must be non-empty; each missing field gets its own toast
  				// and nothing is sent. Price is not checked and may go out empty.
  				if(name.getText().toString().equals("")){
  					Toast.makeText(activity, "Name field is missing!", Toast.LENGTH_LONG).show();
  				}else if(about.getText().toString().equals("")){
  					Toast.makeText(activity, "About field is missing!", Toast.LENGTH_LONG).show();
  				}
  				else {
  					if(0<=detail_object.size()){
  						//make submit call
  						HashMap<String,String>	tempidHashMap	=	new	HashMap<String,String>();
  						tempidHashMap.put("name",name.getText().toString());
  						tempidHashMap.put("subcat",subcat);
  						tempidHashMap.put("image",post_imageurl);
  						tempidHashMap.put("desc",about.getText().toString());
  						tempidHashMap.put("base_url",post_url);
  						tempidHashMap.put("discount",discountcheck);
  						tempidHashMap.put("category",cat);
  						tempidHashMap.put("price",price.getText().toString());
  						tempidHashMap.put("api_call", ElvatecSettings.APICall.ELVATEC_SUBMIT_PRODUCT);
  						// Taken from the server's parsed answer, so it can differ from the
  						// base_url the activity was started with.
  						tempidHashMap.put("site_url",detail_object.get(TAG_URL));
  						// SubmitProduct tells the outcome once the server answers: success is
  						// logged and the screen closes, a failure keeps the form for another try.
  						new SubmitProduct().execute(tempidHashMap);
  					}
					}
  			
  			
  		}
  			catch(Exception e){
  				// Any failure while building the map is recorded in logdata and shown as the same
  				// retry toast used for a failed post.
  				logdata.put("Exception", ""+e.getStackTrace());
  				logdata.put("Status", "failure");
  				Toast.makeText(activity, "Something went wrong, try again", Toast.LENGTH_LONG).show();
  				Amplitude.logEvent("Invalid submit url: " + e.getMessage());
  			}
  			
  			break;
  		default:
  			break;
  		}
  		
  		// True for every item, so each menu event counts as handled here.
  		return true;
  	}
  
	@Override
	protected void onResume() {
		super.onResume();
		Amplitude.startSession();
		// Logs logdata as it stands, so a status set during one visit is sent when the activity
		// next resumes.
		ElvatecEventsClass.LogEvent(activity,ElvatecEventsClass.PRODUCT_SUBMIT,logdata);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Amplitude.endSession();
	}
	/**
	 * Keeps the label of the chosen subcategory, which the submission sends as is.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// On selecting a spinner item
		subcat=parent.getItemAtPosition(pos).toString();
		
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Toast.makeText(parent.getContext(), "Select a Subcategory!", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Sends one submission map. An answer without "error" counts as submitted; no answer, an
	 * unreadable one or an error answer counts as a failure.
	 */
	private class	SubmitProduct	extends	AsyncTask<HashMap<String,	String>,	Void,	Void> {
		/**
		 * Written on the background thread and read in onPostExecute; false by default, so any
		 * exception leaves it false.
		 */
		private boolean submitted;

		@Override
		protected void onPreExecute()	{
			progress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(HashMap<String,	String>...	passing)	{
			
			try	{
				ServiceHandler sh = new ServiceHandler();
				// The same map supplies the posted fields and, through api_call, the address they
				// are posted to.
				List<NameValuePair>	postdatastr	=	Postdata.getPostData(SubmitActivity.this, passing[0]);
				String elvatec_url	=	passing[0].get("api_call");
				String jsonStr = sh.makeServiceCall(SubmitActivity.this,elvatec_url, ServiceHandler.POST, postdatastr);
				// Example: {"ok":1} gives true, {"error":"x"} gives false, and text that is not a
				// JSON object throws and leaves false.
				submitted = jsonStr != null && !new JSONObject(jsonStr).has("error");
				
			}	catch (Exception e)	{
					e.printStackTrace();
					String message = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)	{
			
			progress.setVisibility(View.INVISIBLE);
			if (submitted) {
				Toast.makeText(activity, "Thanks! Your submission is being reviewed by our panel of stylists for displaying on Shopnest", Toast.LENGTH_LONG).show();
				logdata.put("Status", "success");
				finish();
			} else {
				logdata.put("Status", "failure");
				Toast.makeText(activity, "Something went wrong, try again", Toast.LENGTH_LONG).show();
			}
		}
		
	}
	/**
	 * Fetches product data for post_url once per activity creation; doInBackground only fills
	 * fields, and onPostExecute applies them to the views.
	 */
	private class GetPost extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// Showing progress bar
			progress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
			
		@Override
		protected Void doInBackground(Void... unused) {
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();
			// Making a request to url and getting response
			List<NameValuePair>	POSTDATA	=	Postdata.getPostData(SubmitActivity.this, null);
			// Encoding keeps characters such as & or ? inside the page address from splitting the
			// query string.
			String URL							=	ElvatecSettings.APICall.ELVATEC_SUBMIT_URL	+	"?url="+Uri.encode(post_url);
			String jsonStr = sh.makeServiceCall(SubmitActivity.this,URL, ServiceHandler.POST, POSTDATA);
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					
						// post data from json
						images = jsonObj.getJSONArray("images");
						// one extra entry holds the static fallback image
						for(int i=0;i<images.length()+1;i++){
							
						HashMap<String, String>	image_object	=	new	HashMap<String, String>();
							// Example: with 3 server images, i runs from 0 to 3 and i==3 adds the
							// fallback, giving 4 tiles; with none, the grid holds only the
							// fallback.
							if (i==images.length()) {
								image_object.put(TAG_PRODUCT_URL1,"http://www.shopnest.example/static/images/static-post-img.jpg");
							}
							else{
								JSONObject image_obj	=	images.getJSONObject(i);
								image_object.put(TAG_PRODUCT_URL1,image_obj.getString("src"));
							}
							product_details_feedimg.add(image_object);
							
						}
						detail_object	=	new	HashMap<String, String>();
						// \p{C} matches control, format and unassigned characters; each becomes ?
						// so no invisible characters reach the form. The description is stored
						// under the desc key.
						detail_object.put(TAG_TITLE,jsonObj.getString(TAG_TITLE).replaceAll("\\p{C}",	"?"));
						detail_object.put(TAG_URL,jsonObj.getString(TAG_URL));
						detail_object.put(TAG_PRICE,jsonObj.getString(TAG_PRICE));
						detail_object.put(TAG_DESC,jsonObj.getString("description").replaceAll("\\p{C}",	"?"));
						
					}
					catch (JSONException e) {
						// A missing key or malformed JSON sets errored, so onPostExecute shows a
						// toast instead of filling the form; images added before the failure stay
						// in the list.
						errored	=	getResources().getString(R.string.Api_Null_data);
						logdata.put("Exception", ""+e.getStackTrace());
						
					}
				
				} else {
					errored	=	getResources().getString(R.string.Api_Null_data);
				}
					
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			progress.setVisibility(View.GONE);
			// The banner depends only on this connectivity check, not on whether the load worked;
			// tapping it opens the wireless settings screen.
			if(!ConnectivityCheckfunctionality.makeConnectivityCall(activity)){
				network.setVisibility(View.VISIBLE);
				network.setText(R.string.network);
				network.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
							Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
							startActivity(intent);
					
					}
				});
			}
	         else
				network.setVisibility(View.GONE);
				
			try{
				if(errored != null){
						// Lets handle error case...........
					Toast.makeText(activity,getResources().getString(R.string.Api_Null_data), Toast.LENGTH_LONG).show();
				}else	{
					adapter	=	new	SubmitAdapter(activity, product_details_feedimg);
					
					// show name if available
					if(!detail_object.get(TAG_TITLE).equals("null")){
						name.setText(detail_object.get(TAG_TITLE));
					}
					// show about text
					about.setText(detail_object.get(TAG_DESC));

					// show price.
					price.setText(detail_object.get(TAG_PRICE));

					// take the 1st image as default data
					post_imageurl=product_details_feedimg.get(0).get(TAG_PRODUCT_URL1);
					mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()	{

						@Override
						public void onItemClick(AdapterView<?> paramAdapterView,View	paramView,	int	position,	long	id)	{
							
							// Stores the tapped tile's URL and index, then redraws so
							// SubmitAdapter moves the padding to that tile.
							post_imageurl=product_details_feedimg.get(position).get(TAG_PRODUCT_URL1);
							selected_position = position;
							adapter.notifyDataSetChanged();	
							
						}
					});
					
					
						// The adapter holds the list built in doInBackground, so the grid shows
						// those entries, the fallback last.
						mGridView.setAdapter(adapter);
				
						adapter.notifyDataSetChanged();
				
				super.onPostExecute(result);
				}
			}catch(Exception e){
				// Errors while filling the views are only recorded; the form stays open for manual
				// entry.
				logdata.put("Exception", ""+e.getStackTrace());
			e.printStackTrace();
			}
		}
	}


}
