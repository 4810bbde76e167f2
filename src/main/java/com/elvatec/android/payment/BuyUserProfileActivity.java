/*
 * Hosts either the profile or the delivery-address fragment in one container, chosen by intent
 * flags, and controls where back navigation leads. Extras are copied into fields in onCreate,
 * except the user, which is loaded from the local database. In edit mode back relaunches
 * PlaceOrderActivity with those fields; otherwise it simply finishes. Amplitude sessions follow
 * resume and pause.
 */
package com.elvatec.android.payment;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.amplitude.api.Amplitude;
import com.elvatec.android.buy.PlaceOrderActivity;
import com.elvatec.android.parsingobjects.Address;
import com.elvatec.android.parsingobjects.Merchant;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.parsingobjects.User;
import com.elvatec.android.util.MiscUtility;

import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;

public class BuyUserProfileActivity extends Activity {

	private UserDatabaseHandler objDB;
	ProfileFragment profileFragment = null;
	AddressFragment addressFragment = null;
	boolean showProfile = false;
	boolean showAddress = false;
	boolean editMode = false;
	
	public Address addressObj =null;
	public User userObj=null;
	public Pin pinObj = null;
	public Merchant merchantObj = null;
	private String paymentType;
	private int selected_size_id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_user_profile);
		
		objDB = new UserDatabaseHandler(this);
		
		Bundle bundle = getIntent().getExtras();
		assert bundle != null;
		// Each object starts as an empty instance and is replaced only when its key exists.
		if(bundle != null){
			showProfile= bundle.getBoolean("showProfile");
			showAddress= bundle.getBoolean("showAddress");
			editMode=bundle.getBoolean("editMode");
			addressObj = new Address();
			if(bundle.containsKey("addressObj")) {
				addressObj = (Address) bundle.getSerializable("addressObj");
			}
			userObj = new User();
			if(bundle.containsKey("userObj")) {
				// The "userObj" key only triggers a read from the local database; the value in the
				// extra is not used.
				userObj = objDB.Get_User();
			}
			pinObj = new Pin();
			if(bundle.containsKey("pinObj")) {
				pinObj = (Pin) bundle.getSerializable("pinObj");
			}
			merchantObj= new Merchant();
			if(bundle.containsKey("merchantObj"))
				merchantObj=(Merchant)bundle.getSerializable("merchantObj");
			if(bundle.containsKey("paymentType")) {
				paymentType=bundle.getString("paymentType");
			}
			if(bundle.containsKey("selectedSizeId")) {
				selected_size_id=bundle.getInt("selectedSizeId");
			}
		}
		
		// showProfile wins when both flags are true; with neither set the container stays empty.
		if(showProfile){
			displayProfileDetail();
		}
		else if(showAddress){
			displayDeliveryAddress();
		}
		
		
	}
	
	
	
	
	//Profile Detail
	public void displayProfileDetail(){
		profileFragment =  new ProfileFragment();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// replace keeps at most one fragment in the container.
		fragmentTransaction.replace(R.id.buy_data_fragment_container,profileFragment);
		fragmentTransaction.commit();
		
	}
	
	//Delivery address
	public void displayDeliveryAddress(){
		// AddressFragment reads this activity's intent extras itself, so no arguments are passed
		// here.
		addressFragment =  new AddressFragment();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.buy_data_fragment_container,addressFragment);
		fragmentTransaction.commit();
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar home button behaves like the system back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

	@Override
	public void onBackPressed() {
		// In edit mode back returns to place order with the objects read in onCreate, then
		// finishes so this screen leaves the back stack.
		if(editMode) {
			Intent placeorder = new Intent(this, PlaceOrderActivity.class);
			placeorder.putExtra("userObj", userObj);
			placeorder.putExtra("addressObj", addressObj);
			placeorder.putExtra("pinObj", pinObj);
			placeorder.putExtra("merchantObj", merchantObj);
			placeorder.putExtra("paymentType", paymentType);
			placeorder.putExtra("selectedSizeId", selected_size_id);
			startActivity(placeorder);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			finish();

		}
		else {
			finish();
		}
		// Runs in both branches, so any exit through back resets the stored size selection.
		MiscUtility.resetSelectedSizeId();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts a session on each resume, paired with endSession in onPause.
		Amplitude.startSession();
	}
	
	@Override
    public void onPause() {
		super.onPause();
		Amplitude.endSession();
        System.gc();
    }
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}
}
