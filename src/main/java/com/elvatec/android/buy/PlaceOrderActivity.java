/*
 * Shows an order confirmation screen with the product, its charges, the buyer's contact details
 * and the delivery address, then runs the order and payment flow when either Pay Now button is
 * tapped. Data arrives in the launching intent's extras. If a placed order id is among them, the
 * order details are first fetched with a GET and parsed into the same fields. Pay Now posts a new
 * order, or reuses the existing id, and passes it to processResponse. For COD and points that ends
 * at the orders list; for PayU it fetches a payment hash, opens PayUActivity, and onActivityResult
 * forwards the outcome to the payment status screen. The fields order_id, placed_order_id,
 * payNowClicked, payuConfig and orderTask are shared between the click handler and the async
 * callbacks.
 */
package com.elvatec.android.buy;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.functionality.Postdata;
import com.elvatec.android.parsingobjects.Address;
import com.elvatec.android.parsingobjects.Merchant;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.parsingobjects.ProductSizes;
import com.elvatec.android.parsingobjects.User;
import com.elvatec.android.payment.BuyUserProfileActivity;
import com.elvatec.android.payment.PaymentStatusActivity;
import com.elvatec.android.payment.payu.PayUActivity;
import com.elvatec.android.util.MiscUtility;
import com.elvatec.android.util.ProgressBarHandler;
import com.elvatec.android.util.ResizableImageView;
import com.payu.india.Model.PayuConfig;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PlaceOrderActivity extends Activity implements View.OnClickListener{
	/**
	 * Views of the order summary; setTextValues fills them and switches the shipping and COD rows
	 * on or off.
	 */
	private TextView txtPrice;
	private TextView txtShipping;
	private TextView txtShippingRupee;
	private TextView lblShipping;
	private TextView txtCODCharges;
	private TextView txtCODChargesRupee;
	private TextView lblCODCharges;
	private TextView txtOrderTotal;
	private TextView txtContactName;
	private TextView txtContactEmail;
	private TextView txtContactMobile;
	private TextView txtDeliveryAddress;
	private TextView txtEasyReturn;
	private ResizableImageView imgProduct;
	private ScrollView addressScrollView;
	private Button btnContactEdit;
	private Button btnAddressEdit;
	private Button btnPayNow;
	private Button btnPayNow1;
	private ProgressBarHandler progressBar;
	/**
	 * Order data from the intent extras, or rebuilt by parseJSONResponse; passed on as it stands
	 * to the profile-edit and payment-status screens.
	 */
	public Address addressObj = null;
	public User userObj = null;
	public Pin pinObj = null;
	public Merchant merchantObj = null;
	public Context context;
	/**
	 * Payment method from the extras, compared against the COD, points and PayU constants to
	 * choose the button labels, which charges appear and what follows order creation.
	 */
	private String paymentType;
	private String log_tag = "Order ";
	/**
	 * Holds the running create-order or PayU-hash task; each callback sets it back to null when it
	 * finishes.
	 */
	private OrderAsyncTask orderTask = null;
	private OrderDetailAsyncTask orderDetailTask = null;
	/**
	 * Stays null until goToPayU runs, so the PayU-hash callback uses it to tell whether the
	 * gateway was reached.
	 */
	private PayuConfig payuConfig = null;
	/**
	 * Id of the order created or loaded here; zero means none yet, which the create-order callback
	 * tests to detect failure.
	 */
	private int order_id = 0;
	/**
	 * Nonzero when an order already exists, either from the extras or after a failed PayU-hash
	 * request; Pay Now then skips creation and calls processResponse with it.
	 */
	private int placed_order_id = 0;
	/**
	 * One flag shared by both Pay Now buttons.
	 */
	private boolean payNowClicked = false;
	/**
	 * Cached points balance read at startup, 0 when nothing is cached; after a points order the
	 * stored balance becomes this minus the required points, e.g. 500 - 200 stores "300".
	 */
	private int total_points = 0;
	private TextView txtProductName;
	private TextView txtProductPrice;
	private ProgressBar loader;
	private TextView headingOrderSummary;
	private UserDatabaseHandler objDB;
	private LinearLayout viewOrderSummary;
	private TextView txtSelectedSize;
	/**
	 * Zero means no size was chosen; only a positive id is sent as size_id or looked up among the
	 * available sizes.
	 */
	private int selected_size_id = 0;
	/**
	 * The "-" value marks the label as unknown, which makes setTextValues look the name up by
	 * selected_size_id.
	 */
	private String sizename = "-";
	private ActionBar actionBar;

	/**
	 * Binds the views, reads the cached points balance and the extras, then either draws the
	 * summary at once or, for an existing order, fetches its details first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_order);
		context = this;
		objDB = new UserDatabaseHandler(context);
		progressBar = new ProgressBarHandler(context);
		
		// The balance is cached as text and parsed as an int.
		if(GetOfflineData.retriveOfflineResponse("total_points", context) != null){
			total_points = Integer.parseInt(GetOfflineData.retriveOfflineResponse("total_points", context));  
		}
		MiscUtility.resetSelectedSizeId();
		addressScrollView = (ScrollView) findViewById(R.id.addressScrollView);
		txtPrice = (TextView) findViewById(R.id.txtPrice);
		txtShipping = (TextView) findViewById(R.id.txtShipping);
		txtShippingRupee = (TextView) findViewById(R.id.txtShippingRupee);
		lblShipping = (TextView) findViewById(R.id.lblShipping);
		txtCODCharges = (TextView) findViewById(R.id.txtCODCharges);
		txtCODChargesRupee = (TextView) findViewById(R.id.txtCODChargesRupee);
		lblCODCharges = (TextView) findViewById(R.id.lblCODCharges);
		txtOrderTotal = (TextView) findViewById(R.id.txtOrderTotal);
		txtProductName = (TextView) findViewById(R.id.txtProductName);
		txtProductPrice = (TextView) findViewById(R.id.txtProductPrice);
		txtSelectedSize = (TextView) findViewById(R.id.txtSelectedSize);
		txtContactName = (TextView) findViewById(R.id.txtContactName);
		txtContactEmail = (TextView) findViewById(R.id.txtContactEmail);
		txtContactMobile = (TextView) findViewById(R.id.txtContactMobile);
		txtDeliveryAddress = (TextView) findViewById(R.id.txtDeliveryAddress);
		imgProduct = (ResizableImageView) findViewById(R.id.imgProduct);
		loader = (ProgressBar) findViewById(R.id.placeOrderLoader);
		headingOrderSummary = (TextView) findViewById(R.id.headingOrderSummary);
		viewOrderSummary = (LinearLayout) findViewById(R.id.viewOrderSummary);
		btnContactEdit = (Button) findViewById(R.id.btnContactEdit);
		btnContactEdit.setOnClickListener(this);
		btnAddressEdit = (Button) findViewById(R.id.btnAddressEdit);
		btnAddressEdit.setOnClickListener(this);
		btnPayNow = (Button) findViewById(R.id.btnPayNow);
		btnPayNow.setOnClickListener(this);
		btnPayNow1 = (Button) findViewById(R.id.btnPayNow1);
		btnPayNow1.setOnClickListener(this);
		txtEasyReturn = (TextView) findViewById(R.id.txtEasyReturn);
    	txtEasyReturn.setOnClickListener(this);
    	// ORs the underline flag into the existing paint flags, so the return-policy text is
    	// underlined without losing its other flags.
    	txtEasyReturn.setPaintFlags(txtEasyReturn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		/* Fetch the data from previous activity */
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Each object starts as an empty instance and is replaced only when its key is
			// present, so later reads do not depend on the key.
			addressObj = new Address();
			if(bundle.containsKey("addressObj")){
				addressObj = (Address) bundle.getSerializable("addressObj");
			}
			
			userObj = new User();
			if(bundle.containsKey("userObj")){
				// The user is loaded from the local database, not from the extra; the key only
				// signals that a user should be loaded.
				userObj = objDB.Get_User();
			}
			
			pinObj = new Pin();
			if(bundle.containsKey("pinObj")){
				pinObj = (Pin) bundle.getSerializable("pinObj");
			}
			
			merchantObj = new Merchant();
			if(bundle.containsKey("merchantObj")){
				merchantObj = (Merchant) bundle.getSerializable("merchantObj");
			}
			
			if(bundle.containsKey("paymentType")){
				paymentType = bundle.getString("paymentType");
			}
			
			if(bundle.containsKey("placedOrderId")){
				placed_order_id = bundle.getInt("placedOrderId");
			}
			
			if(bundle.containsKey("selectedSizeId")){
				selected_size_id = bundle.getInt("selectedSizeId");
			}
			if(bundle.containsKey("selectedSizeLabel")){
				sizename = bundle.getString("selectedSizeLabel");
			}
			// With no placed order the summary is drawn from the extras at once; otherwise the
			// loader stays until the details arrive and parseJSONResponse draws the summary.
			if(placed_order_id == 0){
				setTextValues(); 
			}else{
				orderDetailTask = new OrderDetailAsyncTask(new AsyncTaskResponse() {
					@Override
					public void processFinish(String output) {	
						// A null or unparseable response leaves the loader showing; the task
						// reference is cleared in every case.
						if (output != null) {
							try {
								Log.d("asynchronous out = ", output);
								if(output != null || output != ""){
									parseJSONResponse(output);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						orderDetailTask = null;
					}
				});
				// The detail task appends order_id straight onto api_url, so the request goes to
				// the process-order base followed by, e.g., 42.
				HashMap<String, String> post_params = new HashMap<String, String>();
				post_params.put("order_id", String.valueOf(placed_order_id));
				post_params.put("api_url", ElvatecSettings.APICall.ELVATEC_PROCESS_ORDER);
				orderDetailTask.execute(post_params);
				
			}
		}
		
		// Must run after the extras are read, because it reads paymentType to label the buttons.
		enableActionBar(true);
		/*****#amplitude OrderPlacePopup ******/
		logAmplitudeEvents(ElvatecEventsClass.ORDER_POPUP, null);
	}
	
	
	/**
	 * Shows the back icon when asked, sets the title and labels both pay buttons: COD and points
	 * orders read done, PayU reads pay now, and any other type keeps the layout's text.
	 */
	private void enableActionBar(boolean show_btn_back) {
			if (show_btn_back) {
				actionBar = getActionBar();
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setHomeButtonEnabled(true);
				actionBar.setIcon(R.drawable.back);
			}
			actionBar.setTitle(R.string.heading_place_order);
			if (paymentType.equals(ElvatecSettings.PAYMENT_COD) || paymentType.equals(ElvatecSettings.PAYMENT_POINTS)) {
				btnPayNow.setText(R.string.btn_done);
				btnPayNow1.setText(R.string.btn_done);
			} else if (paymentType.equals(ElvatecSettings.PAYMENT_PAYU)) {
				btnPayNow.setText(R.string.btn_pay_now);
				btnPayNow1.setText(R.string.btn_pay_now);
			}

	}


	/**
	 * Set the view text with the data
	 */
	public void setTextValues() {
		// Charges are floored to whole numbers; e.g. a shipping value of "49.90" gives 49.
		int shipping_charge = 0;
		int cod_charge = 0;
		int order_total = 0;
		boolean show_cod = true;
		if (!pinObj.equals(null)) {
			txtPrice.setText(String.valueOf(pinObj.getProductPrice()));
			// Shipping comes from the pin when it holds a real value, otherwise from the
			// merchant's additional charges; an empty string and the text "null" both count as
			// missing, which leaves 0.
			if(pinObj.getShipping_charges() !=null && !pinObj.getShipping_charges().equals("") && pinObj.getShipping_charges() !="" && !pinObj.getShipping_charges().equals("null") && pinObj.getShipping_charges() !="null" && !pinObj.getShipping_charges().equals(null)){
				shipping_charge = (int) Math.floor(Float.valueOf(pinObj.getShipping_charges()));
			}else if(!merchantObj.getAdditional_charges().equals("") && merchantObj.getAdditional_charges() !="" && !merchantObj.getAdditional_charges().equals("null") && merchantObj.getAdditional_charges() !="null" && merchantObj.getAdditional_charges() !=null && !merchantObj.getAdditional_charges().equals(null)){
				shipping_charge = (int) Math.floor(Float.valueOf(merchantObj.getAdditional_charges()));
			}
			// PayU orders add no COD charge: cod_charge is still 0 here, so the total is the price
			// plus shipping, and the COD row is hidden.
			if(paymentType.equals(ElvatecSettings.PAYMENT_PAYU)){
				order_total = pinObj.getProductPrice() + shipping_charge + cod_charge;
				txtShipping.setText(String.valueOf(shipping_charge));
				txtOrderTotal.setText(String.valueOf(order_total));
				txtShipping.setVisibility(View.VISIBLE);
				txtShippingRupee.setVisibility(View.VISIBLE);
				lblShipping.setVisibility(View.VISIBLE);
				txtCODCharges.setVisibility(View.GONE);
				txtCODChargesRupee.setVisibility(View.GONE);
				lblCODCharges.setVisibility(View.GONE);
			}else{
				// The COD charge uses the same pin-then-merchant fallback; when neither has a
				// value, show_cod becomes false, which hides the COD row further down.
				if(pinObj.getCod_charges() !=null && !pinObj.getCod_charges().equals("") && pinObj.getCod_charges() !="" && !pinObj.getCod_charges().equals("null") && pinObj.getCod_charges() !="null"){
					cod_charge = (int) Math.floor(Float.valueOf(pinObj.getCod_charges()));
				}else if(!merchantObj.getCod_charges().equals("") && merchantObj.getCod_charges() !="" && !merchantObj.getCod_charges().equals("null") && merchantObj.getCod_charges() !="null" && merchantObj.getCod_charges() !=null && !merchantObj.getCod_charges().equals(null)){
					cod_charge = (int) Math.floor(Float.valueOf(merchantObj.getCod_charges()));
				}else{
					show_cod = false;
				}
				// E.g. price 999, shipping 49 and COD 30 give a total of 1078.
				order_total = pinObj.getProductPrice() + shipping_charge + cod_charge;
				txtCODCharges.setText(String.valueOf(cod_charge));
				txtShipping.setText(String.valueOf(shipping_charge));
				txtOrderTotal.setText(String.valueOf(order_total));
				
				
				// Row visibility depends on which charges are positive; when both are zero and no
				// COD value exists, the whole summary heading and block are hidden.
				if(shipping_charge > 0 && cod_charge == 0){					
					txtShipping.setVisibility(View.VISIBLE);
					txtShippingRupee.setVisibility(View.VISIBLE);
					lblShipping.setVisibility(View.VISIBLE);
					txtCODCharges.setVisibility(View.GONE);
					txtCODChargesRupee.setVisibility(View.GONE);
					lblCODCharges.setVisibility(View.GONE);
				
				}else if(shipping_charge == 0 && cod_charge > 0){
					txtShipping.setVisibility(View.VISIBLE);
					txtShippingRupee.setVisibility(View.VISIBLE);
					lblShipping.setVisibility(View.VISIBLE);
					txtCODCharges.setVisibility(View.VISIBLE);
					txtCODChargesRupee.setVisibility(View.VISIBLE);
					lblCODCharges.setVisibility(View.VISIBLE);
				}else if(shipping_charge > 0 && cod_charge > 0){
					txtShipping.setVisibility(View.VISIBLE);
					txtShippingRupee.setVisibility(View.VISIBLE);
					lblShipping.setVisibility(View.VISIBLE);
					txtCODCharges.setVisibility(View.VISIBLE);
					txtCODChargesRupee.setVisibility(View.VISIBLE);
					lblCODCharges.setVisibility(View.VISIBLE);
				}else if(shipping_charge == 0 && cod_charge == 0){
					if(!show_cod){
						headingOrderSummary.setVisibility(View.GONE);	
						viewOrderSummary.setVisibility(View.GONE);
					}else{
						txtShipping.setVisibility(View.VISIBLE);
						txtShippingRupee.setVisibility(View.VISIBLE);
						lblShipping.setVisibility(View.VISIBLE);
						txtCODCharges.setVisibility(View.VISIBLE);
						txtCODChargesRupee.setVisibility(View.VISIBLE);
						lblCODCharges.setVisibility(View.VISIBLE);
					}
				}
				// Runs after the branches above and overrides their COD-row setting, so show_cod
				// alone decides whether the COD row shows.
				if(show_cod){
					txtCODCharges.setVisibility(View.VISIBLE);
					txtCODChargesRupee.setVisibility(View.VISIBLE);
					lblCODCharges.setVisibility(View.VISIBLE);
				}else{
					txtCODCharges.setVisibility(View.GONE);
					txtCODChargesRupee.setVisibility(View.GONE);
					lblCODCharges.setVisibility(View.GONE);
				}
			}
			// Redeemable items with a positive point cost show points instead of a price and hide
			// the easy-return link.
			if(pinObj.isRedeemable() && pinObj.getRequired_points() > 0){
				txtProductPrice.setText(String.valueOf(pinObj.getRequired_points() + " Points"));
				txtEasyReturn.setVisibility(View.GONE);
			}else{
				txtProductPrice.setText("\u20b9 " + String.valueOf(pinObj.getProductPrice()));
				txtEasyReturn.setVisibility(View.VISIBLE);
			}
			
			txtProductName.setText(pinObj.getProductName());
			// The size label shows only when the product has sizes; if only an id came in, the
			// name is found by matching ids and stays "-" when no id matches.
			if(pinObj.getAvailable_sizes().size() > 0){
				if(selected_size_id > 0 && sizename.equals("-")){
					int cnt = pinObj.getAvailable_sizes().size();
					for(int y = 0;y < cnt; y++){
						ProductSizes p = pinObj.getAvailable_sizes().get(y);
						if(p.getId() == selected_size_id){
							sizename = p.getName();
							break;
						}
					}
				}
				txtSelectedSize.setText("Size: " + sizename);
			}
			// Loads the product image through the shared image loader with the shared display
			// options.
			ElvatecSettings.imageLoader.displayImage(pinObj.getProductUrl(),
					imgProduct, ElvatecSettings.Options.options);
			
		}
		// The name comes from the user object, while email and mobile are read from the offline
		// cache, which parseJSONResponse updates for the email.
		if (!userObj.equals(null)) {
			txtContactName.setText(userObj.getFname() + " "
					+ userObj.getLname());
			txtContactEmail.setText(GetOfflineData.retriveOfflineResponse("email_address", this));
			txtContactMobile.setText(GetOfflineData.retriveOfflineResponse("mobile_number", this));
		}
		String delivery_address = "";
		if (!addressObj.equals(null) || addressObj != null) {
			if (addressObj.getAddress_line_1().toString().length() > 0
					&& !addressObj.getAddress_line_1().equals("null"))
				delivery_address = delivery_address
						+ addressObj.getAddress_line_1() + ",";
			if (addressObj.getAddress_line_2().toString().length() > 0
					&& !addressObj.getAddress_line_2().equals("null"))
				delivery_address = delivery_address + " "
						+ addressObj.getAddress_line_2() + ",";
			if (addressObj.getLandmark().toString().length() > 0
					&& !addressObj.getLandmark().equals("null"))
				delivery_address = delivery_address + " "
						+ addressObj.getLandmark() + ",";
			if (addressObj.getCity().toString().length() > 0
					&& !addressObj.getCity().equals("null"))
				delivery_address = delivery_address + " "
						+ addressObj.getCity() + ",";
			if (addressObj.getState().toString().length() > 0
					&& !addressObj.getState().equals("null"))
				delivery_address = delivery_address + " "
						+ addressObj.getState() + ",";
			if (addressObj.getCountry().toString().length() > 0
					&& !addressObj.getCountry().equals("null"))
				delivery_address = delivery_address + " "
						+ addressObj.getCountry();
			if (addressObj.getZipcode().toString().length() > 0
					&& !addressObj.getZipcode().equals("null"))
				delivery_address = delivery_address + " "
						+ addressObj.getZipcode();
			txtDeliveryAddress.setText(delivery_address);
		}
		// Both paths, direct and fetched, end here by hiding the loader and showing the content.
		loader.setVisibility(View.GONE);
		addressScrollView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Routes taps: either Pay Now button starts the order flow once, the return link opens the
	 * policy screen, and the two edit buttons hand off to the profile screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPayNow: 
	    case R.id.btnPayNow1:
			Log.d(log_tag, " ** " + paymentType);
			// Blocks a second order or payment request from either Pay Now button. The flag stays
			// set unless the request fails.
			if(!payNowClicked){
				progressBar.show();
				// With placed_order_id set, no new order is created and processResponse uses that
				// id.
				if(placed_order_id == 0){
					createOrder();
				}else{
					processResponse(placed_order_id);
				}
				payNowClicked = true;
			}
			break;
			
		case R.id.txtEasyReturn:
			Intent returnIntent = new Intent(this, ReturnPolicyActivity.class);
	    	this.startActivity(returnIntent);
			break;
			
		// Passes the order data and size id to the profile screen and finishes this one; only the
		// size id is passed, not its label.
		case R.id.btnContactEdit:
			Intent myprofile = new Intent(this, BuyUserProfileActivity.class);
			myprofile.putExtra("showProfile", true);
			myprofile.putExtra("showAddress", false);
			myprofile.putExtra("editMode", true);
			myprofile.putExtra("userObj", userObj);
			myprofile.putExtra("addressObj", addressObj);
			myprofile.putExtra("pinObj", pinObj);
			myprofile.putExtra("merchantObj", merchantObj);
			myprofile.putExtra("paymentType",paymentType);
			myprofile.putExtra("selectedSizeId",selected_size_id);
			startActivity(myprofile);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			finish();
			break;
			
		// Same extras as the contact edit, but with the address section shown instead of the
		// profile.
		case R.id.btnAddressEdit:
			Intent addressedit = new Intent(this, BuyUserProfileActivity.class);
			addressedit.putExtra("showProfile", false);
			addressedit.putExtra("showAddress", true);
			addressedit.putExtra("editMode", true);
			addressedit.putExtra("userObj", userObj);
			addressedit.putExtra("addressObj", addressObj);
			addressedit.putExtra("pinObj", pinObj);
			addressedit.putExtra("merchantObj", merchantObj);
			addressedit.putExtra("paymentType",paymentType);
			addressedit.putExtra("selectedSizeId",selected_size_id);
			startActivity(addressedit);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			finish();
			break;

		}
	}
	
	
	/**
	 * Wraps a single event in its own Amplitude session start and end; logParams may be null, as
	 * in onCreate.
	 */
	private void logAmplitudeEvents(String eventName, HashMap<String, String> logParams){
		Amplitude.startSession();
		ElvatecEventsClass.LogEvent(context, eventName, logParams);
		Amplitude.endSession();
	}

	/**
	 * The action-bar home icon acts like the back key, which here only finishes.
	 */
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
	 * Parse json response string to the json object
	 */
	public void parseJSONResponse(String jsonStr){
		// Uses only a response whose error_code is present and empty; any other response, or a
		// missing field that throws, is ignored and leaves the loader showing.
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			if (jsonObject.has("error_code")
					&& (jsonObject.getString("error_code").equals("") || jsonObject.getString("error_code").equals(null))) {
				if(jsonObject.has("response")){
					// Rebuilds the screen's data from the order-detail JSON: order id, pin id,
					// price, name, an image URL under the CDN base, merchant, address and buyer.
					order_id = jsonObject.getJSONObject("response").getJSONObject("order").getInt("id");
					pinObj.setId(String.valueOf(jsonObject.getJSONObject("response").getJSONObject("pin").getInt("pin_id")));
					String basePrice = jsonObject.getJSONObject("response").getJSONObject("order").getString("base_price");
					// base_price is truncated to an int, e.g. "999.75" gives 999.
					int price = (int) Double.parseDouble(basePrice);
					pinObj.setProductPrice(price);
					pinObj.setProductName(jsonObject.getJSONObject("response").getJSONObject("pin").getString("pin_name"));
					pinObj.setProductUrl(GlobalApplication.getELVATEC_CDN_URL() + jsonObject.getJSONObject("response").getJSONObject("pin").getString("pin_image"));
					merchantObj = Merchant.parseJSONObject(jsonObject.getJSONObject("response").getJSONObject("pin").getJSONObject("merchant"));
					addressObj = Address.parseJSONObject(jsonObject.getJSONObject("response").getJSONObject("address"));
					userObj.setID(jsonObject.getJSONObject("response").getJSONObject("buyer").getInt("id"));
					// The buyer name is split on spaces and only the first two words are kept: "A
					// B C" gives first name "A" and last name "B", and a single word gives an
					// empty last name.
					String[] names = jsonObject.getJSONObject("response").getJSONObject("buyer").getString("name").split(" ");
					userObj.setFname(names[0]);
					userObj.setLname(names.length > 1 ? names[1] : "");
					// The email is cached because setTextValues reads it from that cache, not from
					// the user object.
					GetOfflineData.saveOfflineResponse("email_address", jsonObject.getJSONObject("response").getJSONObject("buyer").getString("email"), context);
					setTextValues();
					loader.setVisibility(View.GONE);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * API call to create the order
	 * The API is to create the order on buy product screen & after creation of the order it will call processResponse for further processing
	 */
	private void createOrder() {
		// Posts the pin, address, payment method and optional size to the create-order API; on
		// success the id is read from response.order.order.id and passed to processResponse.
		try {
			orderTask = new OrderAsyncTask(new AsyncTaskResponse() {
				@Override
				public void processFinish(String output) {
					if (output != null) {
						try {
							JSONObject jsonObject = new JSONObject(output);
							if (jsonObject.has("error_code")
									&& (jsonObject.getString("error_code").equals("") || jsonObject.getString("error_code").equals(null))) {
								if(jsonObject.has("response")){
									order_id = jsonObject.getJSONObject("response").getJSONObject("order").getJSONObject("order").getInt("id");
									processResponse(order_id);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					orderTask = null;
					// No order was created: the user is told, and Pay Now can be tapped again.
					if (order_id == 0) {
						progressBar.hide();
						payNowClicked = false;
						Toast.makeText(context, R.string.Api_Null_data, Toast.LENGTH_LONG).show();
					}
				}
			});

			HashMap<String, String> post_params = new HashMap<String, String>();
			// All values go as text; size_id is left out when no size was chosen.
			post_params.put("pin_id", pinObj.getId());
			post_params.put("address_id",String.valueOf(addressObj.getAddress_id()));
			post_params.put("payment_method", paymentType);
			if(selected_size_id > 0){
				post_params.put("size_id", String.valueOf(selected_size_id));
			}
			post_params.put("api_url",ElvatecSettings.APICall.ELVATEC_CREATE_ORDER);
			orderTask.execute(post_params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * API call to process the data
	 * The API call is either to proceed after the order is created or directly to the payment gateway 
	 */
	private void processResponse(int order_id) {
		// For COD and points the created order is final: it confirms, logs, deducts points locally
		// for points orders and opens the orders list. For PayU it asks the server for the hash
		// and gateway fields. A non-positive id does nothing in either case.
		if (paymentType.equals(ElvatecSettings.PAYMENT_COD) || paymentType.equals(ElvatecSettings.PAYMENT_POINTS)) {
			if (order_id > 0) {
				/*****#toast COD Order Placed ******/
				Toast.makeText(context, R.string.msg_cod_order_placed, Toast.LENGTH_LONG).show();
				/*****#amplitude #buysupport_orderplaced event ******/
				HashMap<String,String> logparams = new HashMap<String,String>();
				logparams.put("action",ElvatecSettings.AMP_ATTB_BUYSUPPORT_ORDERPLACED);
				logparams.put("pin_id", pinObj.getId());
				logAmplitudeEvents(ElvatecEventsClass.PRODUCT_BUY, logparams);
				progressBar.hide();
				// Only points orders update the cached balance, computed from the balance read in
				// onCreate.
				if(paymentType.equals(ElvatecSettings.PAYMENT_POINTS)){
					GetOfflineData.saveOfflineResponse("total_points", String.valueOf(total_points - pinObj.getRequired_points()), context);
				}
				/*****#finish Place Order activity ******/
				finish();
				Intent myorders = new Intent(context, MyOdersActivity.class);
				context.startActivity(myorders);	
			}
		} else if (paymentType.equals(ElvatecSettings.PAYMENT_PAYU)) {
			if (order_id > 0) {
				orderTask = new OrderAsyncTask(new AsyncTaskResponse() {
					@Override
					public void processFinish(String output) {
						if (output != null) {
							try {
								JSONObject jsonObject = new JSONObject(output);
								if (jsonObject.has("error_code")
										&& (jsonObject.getString("error_code").equals("") || jsonObject.getString("error_code").equals(null))) {
									if(jsonObject.has("response")){
										// Copies each gateway field by name; a missing key throws
										// a JSONException, which is caught, and payuConfig staying
										// null then sends the callback into its failure branch.
										JSONObject object = jsonObject.getJSONObject("response");
										 HashMap<String, String> hash_params = new HashMap<String, String>();
										 hash_params.put("hash", object.getString("hash"));
										 hash_params.put("firstname",object.getString("firstname"));
										 hash_params.put("enforce_paymethod",object.getString("enforce_paymethod"));
										 hash_params.put("amount", object.getString("amount"));
										 hash_params.put("surl", object.getString("surl"));
										 hash_params.put("furl", object.getString("furl"));
										 hash_params.put("payment_url", object.getString("payment_url"));
										 hash_params.put("txnid", object.getString("txnid"));
										 hash_params.put("productinfo", object.getString("productinfo"));
										 hash_params.put("phone", object.getString("phone"));
										 hash_params.put("email", object.getString("email"));
										 hash_params.put("key", object.getString("key"));
										 hash_params.put("udf1", object.getString("udf1"));
										 hash_params.put("udf2", object.getString("udf2"));
										 hash_params.put("udf3", object.getString("udf3"));
										 hash_params.put("udf4", object.getString("udf4"));
										 hash_params.put("udf5", object.getString("udf5"));
										 
										 goToPayU(hash_params);	
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						orderTask = null;
						// The gateway was not reached: the user is told, and Pay Now asks again for
						// the same order.
						if (payuConfig == null) {
							progressBar.hide();
							payNowClicked = false;
							placed_order_id = order_id;
							Toast.makeText(context, R.string.Api_Null_data, Toast.LENGTH_LONG).show();
						}
					}
				});

				// The hash request carries only the order id and payment method besides the target
				// URL.
				HashMap<String, String> post_params = new HashMap<String, String>();
				post_params.put("order_id", String.valueOf(order_id));
				post_params.put("payment_method", paymentType);
				post_params.put("api_url",
						ElvatecSettings.APICall.ELVATEC_GENERATE_PAYU_HASH);
				orderTask.execute(post_params);

			}
		}

	}	

	/**
	 * Joins the map into key=value pairs separated by &, in HashMap iteration order, stores the
	 * string in a PayuConfig set to the configured environment, and opens PayUActivity with
	 * request code 100.
	 */
	@SuppressWarnings("rawtypes")
	public void goToPayU(HashMap<String, String> hashParams) {
			// Created first, so the hash callback sees a non-null config and skips its failure
			// branch even if a later step here throws.
			payuConfig = new PayuConfig();
			payuConfig.setEnvironment(ElvatecSettings.PAYU_ENVIRONMENT);
			try {
				String params = "";
				Iterator<Map.Entry<String, String>> iterator = hashParams
						.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry pair = (Map.Entry) iterator.next();
					// The first pair starts the string and later pairs are prefixed with &, e.g.
					// "key=a&txnid=b".
					if (params == "")
						params = pair.getKey() + "=" + pair.getValue();
					else
						params = params + "&" + pair.getKey() + "="
								+ pair.getValue();
				}
				
				 Log.d("Hash webview = ", params);
				 /*****#amplitude #buysupport_paymentinitiated event ******/
				 HashMap<String,String> logparams = new HashMap<String,String>();
				 logparams.put("action",ElvatecSettings.AMP_ATTB_PAYMENT_INITIATED);
				 logparams.put("pin_id", pinObj.getId());
				 logparams.put("order_id", String.valueOf(order_id));
				 logAmplitudeEvents(ElvatecEventsClass.PRODUCT_BUY, logparams);
				 progressBar.hide();
				 payuConfig.setData(params);
				 Intent intent = new Intent(this, PayUActivity.class);
				 intent.putExtra("payuConfig", payuConfig);
				 intent.putExtra("payment_url", hashParams.get("payment_url"));
				 startActivityForResult(intent, 100);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Runs for every returned result whatever its request code: OK maps to the success code,
	 * canceled to the failure code and any other result to an empty code; then it sends the order
	 * data, code and order id to the status screen and closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Hash callback - ", data == null ? "none" : String.valueOf(data.getStringExtra("result")));
		Log.d("Hash resultCode - ", String.valueOf(resultCode));
		Log.d("Hash order id - ", String.valueOf(order_id));
		String statusCode = "";
		if(resultCode == RESULT_OK){
			statusCode = ElvatecSettings.PAYU_SUCCESS;
			/*****#amplitude #buysupport_paymentsucceeded event ******/
			HashMap<String,String> logparams = new HashMap<String,String>();
		 	logparams.put("action", ElvatecSettings.AMP_ATTB_PAYMENT_SUCCEEDED);
		 	logparams.put("pin_id", pinObj.getId());
		 	logparams.put("order_id", String.valueOf(order_id));
		 	logAmplitudeEvents(ElvatecEventsClass.PRODUCT_BUY, logparams);
		}else if(resultCode == RESULT_CANCELED){
			statusCode = ElvatecSettings.PAYU_FAILURE;
			/*****#amplitude #buysupport_paymentfailed event ******/
			HashMap<String,String> logparams = new HashMap<String,String>();
			logparams.put("action",ElvatecSettings.AMP_ATTB_PAYMENT_FAILED);
			logparams.put("pin_id", pinObj.getId());
			logparams.put("order_id", String.valueOf(order_id));
			logAmplitudeEvents(ElvatecEventsClass.PRODUCT_BUY, logparams);
		}
		
		Intent responseScreen = new Intent(this, PaymentStatusActivity.class);
		responseScreen.putExtra("userObj", userObj);
		responseScreen.putExtra("addressObj", addressObj);
		responseScreen.putExtra("pinObj", pinObj);
		responseScreen.putExtra("merchantObj", merchantObj);
		responseScreen.putExtra("paymentType", paymentType);
		responseScreen.putExtra("statusCode", statusCode);
		responseScreen.putExtra("placedOrderId", order_id);
		responseScreen.putExtra("selectedSizeId", selected_size_id);
		startActivity(responseScreen);
		finish();
	}
	
	/**
	 * Back only finishes this screen, with no confirmation.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Each resume opens an Amplitude session and each pause ends it; logAmplitudeEvents starts and
	 * ends its own session inside this one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Amplitude.startSession();
	}

	@Override
	public void onPause() {
		super.onPause();
		Amplitude.endSession();
		// Only requests a garbage collection; the runtime may ignore it.
		System.gc();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	
	/**
	 * Callback through which both tasks hand the raw response string back on the main thread.
	 */
	public interface AsyncTaskResponse {
		void processFinish(String output);
	}

	/**
	 * Async task to fetch the order details
	 */
	public class OrderDetailAsyncTask extends
			AsyncTask<HashMap<String, String>, Void, String> {
		/**
		 * Stays empty when the call throws, so the delegate then receives an empty string.
		 */
		String jsonStr = "";
		public AsyncTaskResponse delegateResponse = null;

		public OrderDetailAsyncTask(AsyncTaskResponse asyncResponse) {
			delegateResponse = asyncResponse;
		}

		@Override
		protected String doInBackground(HashMap<String, String>... params) {
			try {
				ServiceHandler sh = new ServiceHandler();
				// Builds the common request parameters with no per-call map, since the order id
				// travels in the URL.
				List<NameValuePair> detail_postdata = Postdata.getPostData(context, null);
				String api_url = params[0].get("api_url") + params[0].get("order_id");
				jsonStr = sh.makeServiceCall(context, api_url, ServiceHandler.GET, detail_postdata);
				 
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonStr;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the main thread, so the delegate may update views.
			delegateResponse.processFinish(result);
		}
	}

	/**
	 * Async task to process the data 
	 * Creates and process the order
	 */
	public class OrderAsyncTask extends
			AsyncTask<HashMap<String, String>, Void, String> {
		/**
		 * Stays empty when the call throws, so the callbacks then fail to parse it and take their
		 * failure branches.
		 */
		String jsonStr = "";
		AsyncTaskResponse delegateResponse = null;

		public OrderAsyncTask(AsyncTaskResponse asyncResponse) {
			delegateResponse = asyncResponse;
		}

		@Override
		protected String doInBackground(HashMap<String, String>... params) {
			try {
				/***** publish in background thread *****/
				ServiceHandler sh = new ServiceHandler();
				// The whole map is handed to Postdata to build the POST body, and api_url is read
				// from the same map as the target.
				List<NameValuePair> postdatastr = Postdata.getPostData(context, params[0]);
				String api_url = params[0].get("api_url");
				jsonStr = sh.makeServiceCall(context, api_url, ServiceHandler.POST, postdatastr);
				 
				Log.d(log_tag + "asyn res:", "=> " + jsonStr);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonStr;
		}

		@Override
		protected void onPostExecute(String result) {
			// Passes the response to the delegate on the main thread, where the callbacks update
			// views and shared fields.
			delegateResponse.processFinish(result);
		}

	}

}
