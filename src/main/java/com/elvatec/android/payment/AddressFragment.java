/*
 * Shows a delivery-address form prefilled from the hosting activity's intent extras, checks it on
 * save, and posts it to the address CRUD API on a background task. The save button runs the
 * checks, builds a parameter map, copies the form into the shared Address object and starts
 * AddressCrudAsyncTask, whose result returns through the AsyncTaskResponse callback. On a positive
 * address id the fragment finishes its activity and opens PlaceOrderActivity with the user,
 * address, pin, merchant, payment type and size id it received. A second save cannot start while
 * addressTask is set, and only the callback clears it.
 */
package com.elvatec.android.payment;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.buy.PlaceOrderActivity;
import com.elvatec.android.functionality.FormValidators;
import com.elvatec.android.functionality.Postdata;
import com.elvatec.android.parsingobjects.Address;
import com.elvatec.android.parsingobjects.Merchant;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.parsingobjects.User;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class AddressFragment extends Fragment {
	
	private ActionBar actionBar;
	private EditText address1,address2,city,state,country,zipcode,landmark;
	private Switch isPrimaryAddress;
	private TextView txtClearAll;
	private Button btnSave;
	private ProgressBar loader = null;
	InputMethodManager ipManager=null;
	
	/**
	 * Read from the intent extras; userObj, pinObj and merchantObj are only forwarded to place
	 * order, while addressObj is overwritten with the form values and the server's id.
	 */
	Address addressObj = null;
	User userObj = null;
	Pin pinObj = null;
	Merchant merchantObj=null;
	
	/**
	 * Last id delivered by the save callback: 0 before any reply and after a failed save.
	 */
	public  int addressId =0;
	HashMap<String, String> post_params =  null;
	Context context;
	/**
	 * Non-null from the start of a save request until its callback runs, which blocks double
	 * submission.
	 */
	AddressCrudAsyncTask addressTask = null;
	
	private boolean editMode = false;
	/**
	 * Stay at "" and 0 when the extras lack them, and are passed on unchanged to
	 * PlaceOrderActivity.
	 */
	private String paymentType = "";
	private int selected_size_id = 0;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		// The application context is used for the input manager, toasts and resource strings in
		// the background task, none of which need the activity.
		context = getActivity().getApplication().getApplicationContext();
		ipManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = inflater.inflate(R.layout.buy_address_fragment, container, false);
		
		// Extras come from the host activity's intent rather than fragment arguments, so they are
		// the same extras BuyUserProfileActivity received.
		Bundle bundle = getActivity().getIntent().getExtras();
		assert bundle != null;
		addressObj = new Address();
		// Each new instance is immediately replaced by getSerializable, so a missing key leaves
		// the field null.
		addressObj = (Address) bundle.getSerializable("addressObj");
		userObj = new User();
		userObj=(User) bundle.getSerializable("userObj");
		pinObj = new Pin();
		pinObj = (Pin) bundle.getSerializable("pinObj");
		merchantObj= new Merchant();
		merchantObj=(Merchant)bundle.getSerializable("merchantObj");
		editMode=bundle.getBoolean("editMode");
		if(bundle.containsKey("paymentType")) {
			paymentType=bundle.getString("paymentType");
		}
		if(bundle.containsKey("selectedSizeId")) {
			selected_size_id=bundle.getInt("selectedSizeId");
		}
		
		loader = (ProgressBar) view.findViewById(R.id.addressLoader);
		address1 = (EditText) view.findViewById(R.id.edtAddress1);
		address2 = (EditText) view.findViewById(R.id.edtAddress2);
		landmark = (EditText) view.findViewById(R.id.edtLandmark);
		zipcode = (EditText) view.findViewById(R.id.edtZipcode);
		city = (EditText) view.findViewById(R.id.edtCity);
		state =(EditText) view.findViewById(R.id.edtState);
		country= (EditText) view.findViewById(R.id.edtCountry);
		isPrimaryAddress = (Switch) view.findViewById(R.id.isPrimaryAddress);
		
		txtClearAll =(TextView) view.findViewById(R.id.txtClearAll);
		// OR-ing keeps the existing paint flags and adds underlining.
		txtClearAll.setPaintFlags(txtClearAll.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		btnSave =(Button) view.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is closed through the fragment root view's window token before the
				// form is checked and possibly submitted.
				ipManager.hideSoftInputFromWindow(getView().getWindowToken(),0);
				saveAddressInfo();
			}
		});
		
		txtClearAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearAllTextViews();
			}
		});
		
		enableActionBar(true);
		setTextValues();
		
		// The popup event is logged inside its own short session pair.
		Amplitude.startSession();
		ElvatecEventsClass.LogEvent(context, ElvatecEventsClass.ADDRESS_POPUP, null);
		Amplitude.endSession();
		
	     return  view;
	     
	}
	
	/**
	 * Turns the action bar home button into a back control with the back icon; the activity maps
	 * the home item to onBackPressed.
	 */
	private void enableActionBar(boolean showHome) {
        if (showHome) {
            // show back button
            actionBar = getActivity().getActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(R.drawable.back);
        } 
        actionBar.setTitle(R.string.heading_delivery_address);   
    }
	
	//SettextViews
	public void setTextValues(){
		if(addressObj != null){
			// Null and the literal text "null" both show as empty, so a city stored as "null"
			// gives a blank city field.
			address1.setText(addressObj.getAddress_line_1() != null  && !addressObj.getAddress_line_1().equals("null")? addressObj.getAddress_line_1():"");
			address2.setText(addressObj.getAddress_line_2() != null  && !addressObj.getAddress_line_2().equals("null")? addressObj.getAddress_line_2():"");
			landmark.setText(addressObj.getLandmark() != null  && !addressObj.getLandmark().equals("null")? addressObj.getLandmark():"");
			city.setText(addressObj.getCity() != null  && !addressObj.getCity().equals("null")? addressObj.getCity():"");
			state.setText(addressObj.getState() != null  && !addressObj.getState().equals("null")? addressObj.getState():"");
			country.setText(addressObj.getCountry() != null  && !addressObj.getCountry().equals("null")? addressObj.getCountry():"");
			zipcode.setText(addressObj.getZipcode() != null  && !addressObj.getZipcode().equals("null")? addressObj.getZipcode():"");
			
		}
		loader.setVisibility(View.GONE);	
		// The loader starts hidden, and the keyboard is requested for the first address line.
		ipManager.showSoftInput(address1, InputMethodManager.SHOW_IMPLICIT);
	}
	
	
	//Clear all textviews
	 public void clearAllTextViews(){
		 
		 // Only the text fields are cleared; addressObj and the primary switch keep their state.
		 address1.setText("");
		 address2.setText("");
		 landmark.setText("");
		 city.setText("");
		 state.setText("");
		 country.setText("");
		 zipcode.setText("");
	 }

	//SAve info code
	private void saveAddressInfo(){	
		try {	
			if(address1.getText().toString().trim().equals("")){
				address1.setError("Address line 1 required");
			}else if(zipcode.getText().toString().trim().equals("")){
				zipcode.setError("Zipcode required");
			}else if(!FormValidators.isValidZipcode(zipcode.getText().toString().trim())){
				zipcode.setError("Valid zipcode required");
			}else if(city.getText().toString().trim().equals("")){
				city.setError("City required");
			}else if(state.getText().toString().trim().equals("")){
				state.setError("State required");
			}else if(country.getText().toString().trim().equals("")){
				country.setError("Country required");
			}
			else if(addressTask == null){
				loader.setVisibility(View.VISIBLE);
				
				Log.d("Address ID save clik ",String.valueOf(addressObj.getAddress_id())+addressObj.getSlug());
				
				post_params = new HashMap<String, String>();
				// trim() never yields null, so the test only turns the literal "null" into "";
				// typing "null" sends an empty value.
				post_params.put("address_line_1", (address1.getText().toString().trim()!= null && !address1.getText().toString().trim().equals("null"))? address1.getText().toString().trim():"");
				post_params.put("address_line_2", (address2.getText().toString().trim()!=null && !address2.getText().toString().trim().equals("null"))?address2.getText().toString().trim():"");
				post_params.put("city", (city.getText().toString().trim()!=null && !city.getText().toString().trim().equals("null"))?city.getText().toString().trim():"");	
				post_params.put("state", (state.getText().toString().trim()!=null && !state.getText().toString().trim().equals("null"))?state.getText().toString().trim():"");
				post_params.put("country", (country.getText().toString().trim()!=null && !country.getText().toString().trim().equals("null"))?country.getText().toString().trim():"");
				post_params.put("zipcode", (zipcode.getText().toString().trim()!=null && !zipcode.getText().toString().trim().equals("null"))?zipcode.getText().toString().trim():"");
				post_params.put("landmark", (landmark.getText().toString().trim()!=null && !landmark.getText().toString().trim().equals("null"))?landmark.getText().toString().trim():"");
				post_params.put("request_type", "POST");
				
				post_params.put("api_url", ElvatecSettings.APICall.ELVATEC_CRUD_ADDRESS);
				// A new address (id 0) is created; an existing one is updated under its own id
				// only when the switch is on, otherwise a new address is created, e.g. id 42 with
				// the switch off sends address_id "0" and CREATE_ADDRESS.
				if(addressObj.getAddress_id() == 0){
					post_params.put("address_id", "0");
					post_params.put("function", ElvatecSettings.CREATE_ADDRESS);
				}else if(isPrimaryAddress.isChecked()){
					post_params.put("address_id", String.valueOf(addressObj.getAddress_id()));
					post_params.put("function", ElvatecSettings.UPDATE_ADDRESS);
				}else if(!isPrimaryAddress.isChecked()){
					post_params.put("address_id", "0");
					post_params.put("function", ElvatecSettings.CREATE_ADDRESS);
				}
				// Copies the untrimmed text into addressObj before the request, together with the
				// previous callback id (0 on the first save); the callback overwrites the id
				// afterwards.
				setAddressValuesInObject();
				addressTask = new  AddressCrudAsyncTask(new AsyncTaskResponse() {
					
					@Override
					public void processFinish(Integer output) {
						// output is the server's address_id on success and 0 on any failure. Only
						// a success moves on to place order, and only while the form is shown; a
						// failure shows the task's error message and keeps the form.
						addressId = output;
						
						Log.d("Address res async:",String.valueOf(addressId));
					
						// errorMsg is read before addressTask is cleared on the next line, since
						// the message lives on the task.
						if (addressId == 0) Toast.makeText(context, addressTask.errorMsg, Toast.LENGTH_LONG).show();
						addressTask = null;
						
						// A failure writes 0 here, so the next save takes the create path.
						addressObj.setAddress_id(addressId);
						
						loader.setVisibility(View.GONE);
						
						// isAdded guards getActivity use once the fragment is detached while the
						// request ran.
						if (addressId > 0 && isAdded()) displayPlaceOrder();
					}
				});
						
				// The single map travels as a one-element varargs array; doInBackground reads
				// params[0].
				addressTask.execute(new HashMap[] { post_params });
			}
			
		} catch (Exception e) {		
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Label, slug and notes are set to their own values, so only the id and the text fields
	 * change; landmark alone maps the literal "null" to "".
	 */
	private void setAddressValuesInObject() 
	{
		
		addressObj.setAddress_id(addressId);
		addressObj.setAddress_label(addressObj.getAddress_label());
		addressObj.setAddress_line_1(address1.getText().toString());
		addressObj.setAddress_line_2(address2.getText().toString());
		addressObj.setLandmark(landmark.getText().toString() != null && !landmark.getText().toString().equals("null")?landmark.getText().toString():"");
		addressObj.setZipcode(zipcode.getText().toString());
		addressObj.setCity(city.getText().toString());
		addressObj.setState(state.getText().toString());
		addressObj.setCountry(country.getText().toString());
		addressObj.setSlug(addressObj.getSlug());
		addressObj.setNotes(addressObj.getNotes());
		
	}

	//Call place order activity
	private void displayPlaceOrder(){
		// finish only schedules the close, so getActivity still serves the intent and transition
		// below.
		getActivity().finish();
		Intent placeorder = new Intent(getActivity(), PlaceOrderActivity.class);
		placeorder.putExtra("userObj", userObj);
		placeorder.putExtra("addressObj", addressObj);
		placeorder.putExtra("pinObj", pinObj);
		placeorder.putExtra("merchantObj", merchantObj);
		placeorder.putExtra("paymentType", paymentType);
		placeorder.putExtra("selectedSizeId", selected_size_id);
		getActivity().startActivity(placeorder);
		getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	
	
	/**
	 * Called from onPostExecute, so implementations run on the main thread and may touch views.
	 */
	public interface AsyncTaskResponse {
		void processFinish(Integer output);
	}
//AddressCrudAsyncTask
	public class AddressCrudAsyncTask extends AsyncTask<HashMap<String, String>,Void, Integer> {
		
		/**
		 * Stays 0 unless the server reports success, so 0 marks every failure path.
		 */
		public  int addressId=0;
		public AsyncTaskResponse delegateResponse = null;
		String jsonStr ="";
		/**
		 * Holds the server's error_msg or the Api_Null_data string, read by the callback when the
		 * id is 0.
		 */
		String errorMsg ="";
		
		public AddressCrudAsyncTask(AsyncTaskResponse asyncResponse){
			delegateResponse = asyncResponse;
		}
		


		@Override
		protected Integer doInBackground(
				HashMap<String, String>... params) {
			try {
				ServiceHandler sh = new ServiceHandler();
			
			    // The whole map, api_url and request_type included, is handed to
			    // Postdata.getPostData to build the POST body.
			    List<NameValuePair> postdatastr = Postdata.getPostData(context, params[0]);
			    
			    String api_url = params[0].get("api_url");
			    
			    String jsonStr = sh.makeServiceCall(context, api_url, ServiceHandler.POST, postdatastr);
			    
			    Log.d("Address crud res:", "=> " + jsonStr);
				if(null != jsonStr){
					JSONObject jsonObject = new JSONObject(jsonStr);
					 // Success needs error_code to be the string "200"; a reply of
					 // {"error_code":"200","address_id":57} returns 57.
					 if(jsonObject.has("error_code") && jsonObject.getString("error_code").equals("200")){
						 
						addressId=jsonObject.getInt("address_id");
						 
					}else{
						// A reply without error_msg throws JSONException here, which the catch
						// turns into the generic message.
						errorMsg = jsonObject.getString("error_msg");
					}
				 }else{
					 errorMsg = context.getResources().getString(R.string.Api_Null_data);
				 }
			}
			catch (Exception e) {			
				 e.printStackTrace();
				 // Any network or parse exception yields the generic message and the current
				 // addressId.
				 errorMsg = context.getResources().getString(R.string.Api_Null_data);
			}
		
			return addressId ;
		}
		
		@Override
		protected void onPostExecute(Integer result){
			// Runs on the main thread with the id from doInBackground, passing it straight to the
			// fragment's callback.
			delegateResponse.processFinish(result);
			
		}
		
	}
	
	
}
