/*
 * Collects and saves the buyer's contact details (first and last name, email and mobile number)
 * during the buying flow. onCreateView loads the stored user from the local database and takes the
 * address, pin and merchant objects from the host activity's intent extras. It then inflates the
 * form and prefills it through setTextValues, which also records userid for the save. On save,
 * saveProfileInfo validates the fields and writes them locally through setProfileValuesInObject.
 * It then posts them with SubmitSaveprofileFunctionality. After a successful answer,
 * showNextScreen finishes the host activity, swaps in AddressFragment, or opens PlaceOrderActivity
 * with the carried objects.
 */
package com.elvatec.android.payment;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.buy.PlaceOrderActivity;
import com.elvatec.android.functionality.FormValidators;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.functionality.SubmitSaveprofileFunctionality;
import com.elvatec.android.parsingobjects.Address;
import com.elvatec.android.parsingobjects.Merchant;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.parsingobjects.User;

import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;

import java.util.HashMap;

public class ProfileFragment extends Fragment {
    private ActionBar actionBar;
    private Button btnSave;
    public EditText firstName;
    public EditText lastName;
    public EditText email;
    public EditText mobileNo;
    private User userObj = null;
    private Address addressObj = null;
    private Pin pinObj = null;
    private Merchant merchantObj = null;
    AddressFragment addressFragment;
    /**
     * Read from the extras; a missing key gives false. It decides whether a successful save leads
     * to the address form or straight to placing the order.
     */
    private boolean showAddress = false;
    private int userid = 0;
    Context context;
    private UserDatabaseHandler objDB;
    HashMap<String, String> post_params = null;
    InputMethodManager ipManager = null;
    private String paymentType = "";
    /**
     * When true, showNextScreen only finishes the host activity and checks neither showAddress nor
     * the place-order path.
     */
    private boolean editMode = false;
    private int selected_size_id = 0;

    private ProgressBar loader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is used for the database, the offline store, the keyboard
        // service, the toasts and the place-order intent.
        context = getActivity().getApplication().getApplicationContext();
        objDB = new UserDatabaseHandler(context);
        Bundle bundle = getActivity().getIntent().getExtras();
        assert bundle != null;
        userObj = new User();
        // The database user replaces the empty User. setTextValues reads it again and takes the id
        // from it.
        userObj = objDB.Get_User();

        addressObj = new Address();
        // Address, pin and merchant come straight from the extras and are only passed on to
        // PlaceOrderActivity.
        addressObj = (Address) bundle.getSerializable("addressObj");

        pinObj = new Pin();
        pinObj = (Pin) bundle.getSerializable("pinObj");

        merchantObj = new Merchant();
        merchantObj = (Merchant) bundle.getSerializable("merchantObj");

        showAddress = bundle.getBoolean("showAddress");

        if (bundle.containsKey("paymentType"))
            paymentType = bundle.getString("paymentType");

        if (bundle.containsKey("selectedSizeId")) {
            selected_size_id = bundle.getInt("selectedSizeId");
        }

        ipManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = inflater.inflate(R.layout.buy_profile_fragment, container, false);

        loader = (ProgressBar) view.findViewById(R.id.profileLoader);
        firstName = (EditText) view.findViewById(R.id.edtFirstName);
        lastName = (EditText) view.findViewById(R.id.edtLastName);
        email = (EditText) view.findViewById(R.id.edtEmail);
        mobileNo = (EditText) view.findViewById(R.id.edtMobileNo);
        btnSave = (Button) view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden before validation, so an error mark on a field is not
                // covered.
                ipManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                saveProfileInfo();
            }
        });

        enableActionBar(true);
        setTextValues();

        Amplitude.startSession();
        // The contact event is logged inside its own short session, started and ended around the
        // call.
        ElvatecEventsClass.LogEvent(context, ElvatecEventsClass.CONTACT_POPUP, null);
        Amplitude.endSession();

        return view;
    }

    /**
     * Showing action bar
     *
     * @param showLogo -> Toggle
     */
    private void enableActionBar(boolean showLogo) {
        if (showLogo) {
            actionBar = getActivity().getActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(R.drawable.back);
        }
        actionBar.setTitle(R.string.heading_contact_detail);
    }

    /**
     * Setting values in contact info the controls
     */
    public void setTextValues() {

        userObj = objDB.Get_User();
        // userid is captured here and later sent as user_id and written back by
        // setProfileValuesInObject, so this method must run before any save. onCreateView calls it
        // before the form is shown.
        userid = userObj.getID();

        if (userObj.getFname() != null && !userObj.getFname().equals("")) {
            firstName.setText(userObj.getFname());
        }
        if (userObj.getLname() != null && !userObj.getLname().equals("")) {
            lastName.setText(userObj.getLname());
        }
        // The email is prefilled from the offline store unless it is null or contains
        // "@empty.com". In those cases the field stays blank for the user to fill in.
        if (GetOfflineData.retriveOfflineResponse("email_address", context) != null && !GetOfflineData.retriveOfflineResponse("email_address", context).contains("@empty.com")) {
            email.setText(GetOfflineData.retriveOfflineResponse("email_address", context));
        }
        Log.d("defaul mob no - ", String.valueOf(GetOfflineData.retriveOfflineResponse("mobile_number", context)));
        if (GetOfflineData.retriveOfflineResponse("mobile_number", context) != null && !GetOfflineData.retriveOfflineResponse("mobile_number", context).equals("")) {
            mobileNo.setText(GetOfflineData.retriveOfflineResponse("mobile_number", context));
        }
        loader.setVisibility(View.GONE);
        // Only an implicit request to show the keyboard for the first-name field. The system may
        // ignore it.
        ipManager.showSoftInput(firstName, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Saving the contact info
     */
    public void saveProfileInfo() {

        // Checks run in form order on trimmed text and stop at the first failure, which is the
        // only field marked. Example: valid names with the email "abc" mark the email field, leave
        // the mobile number unchecked and send nothing.
        if (!FormValidators.isValidName(firstName.getText().toString().trim())) {
            firstName.setError("Valid First Name required");
        } else if (!FormValidators.isValidName(lastName.getText().toString().trim())) {
            lastName.setError("Valid Last Name required");
        } else if (!FormValidators.isValidEmail(email.getText().toString().trim())) {
            email.setError("Valid Email required");
        } else if (!FormValidators.isValidPhone(mobileNo.getText().toString().trim())) {
            mobileNo.setError("Valid mobile no. required");
        } else {
            // A fresh map on each save holds the trimmed fields together with the request_type and
            // api_call entries.
            post_params = new HashMap<String, String>();
            post_params.put("user_id", String.valueOf(userid));
            post_params.put("first_name", firstName.getText().toString().trim());
            post_params.put("last_name", lastName.getText().toString().trim());
            post_params.put("email", email.getText().toString().trim());
            post_params.put("mobile_number", mobileNo.getText().toString().trim());
            post_params.put("request_type", "POST");
            post_params.put("api_call", ElvatecSettings.APICall.ELVATEC_UPDATE_CONTACT_DETAILS);
            // The local database and the offline store are updated before the request, so they
            // hold the new values even if the server answer reports a failure.
            setProfileValuesInObject();
            new SubmitSaveprofileFunctionality(context, post_params) {
                // The next screen follows the server's answer, and only a saved one while the form
                // is still shown; a failed save is told and keeps the form. The loader stays
                // visible until then.
                @Override
                protected void onAnswered(boolean saved) {
                    Toast.makeText(context, saved ? context.getString(R.string.msg_contact_details_saved) : "Error, please try again!", Toast.LENGTH_SHORT).show();
                    loader.setVisibility(View.GONE);
                    if (saved && isAdded()) showNextScreen();
                }
            };

            // Shown once the request object exists; onAnswered hides it again on either outcome.
            loader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setting the values in the user DB object for update
     */
    private void setProfileValuesInObject() {
        userObj.setID(userid);
        userObj.setUName(userObj.getUName());
        // The names are stored locally untrimmed, while the server receives the trimmed text.
        userObj.setFname(firstName.getText().toString());
        userObj.setLname(lastName.getText().toString());
        objDB.Update_User(userObj);

        // A combined User_details string is built by concatenation. The separate email_address and
        // mobile_number keys are the ones setTextValues reads back to prefill the form.
        GetOfflineData.saveOfflineResponse("User_details", "{'mobile_number':'" + mobileNo.getText().toString() + "','email_address':'" + email.getText().toString() + "'}", context);
        GetOfflineData.saveOfflineResponse("email_address", email.getText().toString(), context);
        GetOfflineData.saveOfflineResponse("mobile_number", mobileNo.getText().toString(), context);
    }

    /**
     * Navigates to different screen after save on this page
     */
    public void showNextScreen() {
        // Checked in order: edit mode first, then the address step, and otherwise placing the
        // order.
        if (editMode) {
            getActivity().finish();
        } else if (showAddress) {

            // Show add Address fragment
            addressFragment = new AddressFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            // The address fragment takes this fragment's place in the same container. The save's
            // answer may come after the screen was left and its state saved.
            fragmentTransaction.replace(R.id.buy_data_fragment_container, addressFragment);
            fragmentTransaction.commitAllowingStateLoss();

        } else {    // place order
            // The place-order path passes the payment type and size read at creation but no
            // placedOrderId. It then finishes the host activity so the buying screens are left
            // behind.
            Intent placeorder = new Intent(context, PlaceOrderActivity.class);
            placeorder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            placeorder.putExtra("userObj", userObj);
            placeorder.putExtra("addressObj", addressObj);
            placeorder.putExtra("pinObj", pinObj);
            placeorder.putExtra("merchantObj", merchantObj);
            placeorder.putExtra("paymentType", paymentType);
            placeorder.putExtra("selectedSizeId", selected_size_id);
            getActivity().startActivity(placeorder);
            getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            getActivity().finish();
        }
    }

}
