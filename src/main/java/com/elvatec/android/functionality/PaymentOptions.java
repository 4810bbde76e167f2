/*
 * Builds and runs a bottom-sheet of payment choices for one product pin. The constructor shows a
 * loader and starts two background fetches, one for the user profile and one for the delivery
 * address; their callbacks set showProfile and showAddress. showPaymentOptionsDialog fetches fresh
 * product detail, and showDialog then builds the sheet and marks each payment button as usable or
 * not through a Boolean view tag. buyOptionClickListener reads those tags and the static
 * selected_size_id, logs analytics events, and calls showNextScreen. showNextScreen opens either
 * the profile/address screen or the place-order screen, depending on the two flags as they stand
 * at the moment of the tap.
 */
package com.elvatec.android.functionality;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.buy.PlaceOrderActivity;
import com.elvatec.android.parsingobjects.Address;
import com.elvatec.android.parsingobjects.Merchant;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.parsingobjects.User;
import com.elvatec.android.payment.BuyUserProfileActivity;
import com.elvatec.android.util.MiscUtility;
import com.elvatec.android.util.ProgressBarHandler;
import com.elvatec.android.util.RoundedImageView;
import com.elvatec.android.webview.WebViewActivity;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PaymentOptions {

    public Context context;
    /**
     * Static, so it is shared by every instance and readable from outside. A value of 0 means no
     * size is chosen. It is read when the sheet is built and again when a button is tapped.
     */
    public static int selected_size_id = 0;
    /**
     * These flags start false and are only ever set to true, by checkUserDetails and
     * checkAddressDetails. Until those callbacks have run, showNextScreen sees false and takes the
     * place-order route.
     */
    boolean showProfile = false, showAddress = false;
    Address address = null;
    User userProfile = null;
    Pin pinObj = null;
    Merchant merchantObj = null;
    /**
     * Each task field holds its running task, and its callback sets the field back to null once
     * the result has been handled.
     */
    AddressAsyncTask addressTask = null;
    ProductDetailAsyncTask productTask = null;
    UserproAsyncTask userTask = null;
    private UserDatabaseHandler objDB;
    ProgressBarHandler loader;

    /**
     * The loader shown here is hidden when showDialog shows the dialog or finds no merchant.
     */
    public PaymentOptions(Context context) {
        this.context = context;

        // The loader is shown before any fetch starts, so it covers the whole wait until
        // showDialog.
        loader = new ProgressBarHandler(context);
        loader.show();

        // Both fetches start here and run without waiting on any caller. Under AsyncTask's default
        // serial executor they run in this order, ahead of any product task started later from
        // this instance.
        objDB = new UserDatabaseHandler(context);
        showProfileInfo();
        showDeliveryAddress();

    }

    /**
     * Each task calls this from onPostExecute on the main thread, passing its result as an Object
     * that the receiver must cast.
     */
    public interface AsyncTaskResponse {
        public void processFinish(Object output);
    }

    public void showPaymentOptionsDialog(Pin pin) {

        // The argument is kept only until the product-detail callback replaces it with the fetched
        // Pin.
        pinObj = pin;

        try {
            if (pinObj.equals(null) || pinObj == null) {

                return;
            } else {
                // The size chosen belongs to this pin (picked on its product page), not to the
                // product of an earlier sheet.
                selected_size_id = pinObj.getSelected_size_id();
                String detail_url = "";
                // The callback casts the result back to Pin and takes its merchant. showDialog is
                // reached only through this path, so the sheet is built from fetched data rather
                // than from the argument.
                productTask = new ProductDetailAsyncTask(new AsyncTaskResponse() {

                    @Override
                    public void processFinish(Object output) {
                        if (output.equals(null)) {
                            Toast toast = Toast.makeText(context, context.getResources().getString(R.string.error_no_data), Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            pinObj = (Pin) output;
                            merchantObj = pinObj.getMerchant();
                            showDialog();
                        }

                        productTask = null;

                    }
                });
                // The endpoint URL is the product-detail base with the pin id appended directly.
                // It is sent as params[0] of the task.
                detail_url = ElvatecSettings.APICall.ELVATEC_PRODUCT_DETAIL + pinObj.getId();
                productTask.execute(detail_url);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Must run after pinObj and merchantObj are set, since every view it fills reads them. The
     * sheet is created up front, but whether it is shown depends on redeemability and on having a
     * merchant.
     */
    public void showDialog() {

        final DialogPlus dialog;
        // DialogPlus inflates this layout, and the buttons looked up below come from it.
        Holder holder = new ViewHolder(R.layout.buy_options);

        dialog = DialogPlus.newDialog(context)
                .setContentHolder(holder)
                .setGravity(Gravity.BOTTOM)
                .setOnClickListener(buyOptionClickListener)
                .setHeader(R.layout.c_buy_user_info_title)
                .setExpanded(true, ViewGroup.LayoutParams.WRAP_CONTENT)

                .setCancelable(true)
                .create();

        TextView order_text = (TextView) dialog.findViewById(R.id.order_text);
        order_text.setText(pinObj.getProductName());


        RoundedImageView order_image = (RoundedImageView) dialog.findViewById(R.id.order_image);

        ElvatecSettings.imageLoader.displayImage(pinObj.getProductUrl(), order_image, ElvatecSettings.Options.options);


        Button btnOnlinePayment = (Button) dialog.findViewById(R.id.btnOnlinePayment);
        Button btnCOD = (Button) dialog.findViewById(R.id.btnCOD);
        Button btnRedeem = (Button) dialog.findViewById(R.id.btnRedeem);

        // A button's tag records whether its payment mode is unavailable: true blocks it with a
        // toast, false lets it proceed. Both start as usable, and the merchant checks below may
        // flip one of them.
        btnOnlinePayment.setTag(false);
        btnCOD.setTag(false);


        LinearLayout layoutAvailableSizes = (LinearLayout) dialog.findViewById(R.id.layoutAvailableSizes);
        layoutAvailableSizes.setVisibility(View.GONE);

        LinearLayout viewAvlblSize = (LinearLayout) dialog.findViewById(R.id.viewAvlblSize);
        Log.d("size payopt -", String.valueOf(pinObj.getSelected_size_id()));
        // The size picker appears only when no size has been chosen yet and the pin lists sizes.
        // With a non-zero size already chosen, or an empty size list, it stays hidden as set
        // above.
        if (selected_size_id == 0) {

            int sizes_len = pinObj.getAvailable_sizes().size();
            if (sizes_len > 0) {
                layoutAvailableSizes.setVisibility(View.VISIBLE);

                // The pin reaches the helper through a static field, since the helper takes only a
                // context and a view. Reading the field back picks up whatever pin the helper
                // leaves there.
                MiscUtility.objPin = pinObj;
                MiscUtility.showAvailableSizes(context, viewAvlblSize);
                pinObj = MiscUtility.objPin;

                TextView hdSizeChart = (TextView) dialog.findViewById(R.id.hdSizeChart);
                hdSizeChart.setPaintFlags(hdSizeChart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                hdSizeChart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // An empty or missing chart URL shows a centred toast. Otherwise the URL
                        // is opened in WebViewActivity under the extras "origin" and "Name".
                        String sizeChartUrl = pinObj.getSize_chart_url();
                        if (sizeChartUrl == null || sizeChartUrl.isEmpty()) {
                            Toast toast = Toast.makeText(context, R.string.no_size_chart, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            Intent sizeChart = new Intent(context, WebViewActivity.class);
                            sizeChart.putExtra("origin", sizeChartUrl);
                            sizeChart.putExtra("Name", "Size Chart");
                            context.startActivity(sizeChart);
                        }

                    }
                });
            } else {
                layoutAvailableSizes.setVisibility(View.GONE);
            }
        }


        // A redeemable pin offers only the redeem button. COD and online payment are hidden and
        // their tags stay false.
        if (pinObj.isRedeemable()) {
            btnRedeem.setVisibility(View.VISIBLE);
            btnCOD.setVisibility(View.GONE);
            btnOnlinePayment.setVisibility(View.GONE);
            dialog.show();
            loader.hide();
            logAmplitudeEvents(ElvatecEventsClass.PAYMENT_OPTION_POPUP, null);

        } else {
            btnRedeem.setVisibility(View.GONE);
            btnCOD.setVisibility(View.VISIBLE);
            btnOnlinePayment.setVisibility(View.VISIBLE);


            // Without a merchant the payment options cannot be judged, so the else branch shows an
            // error instead of the sheet.
            if (merchantObj != null) {

                // With neither online flag set, online payment is greyed out and tagged
                // unavailable, while COD is highlighted. For example, enabled=false and only=false
                // blocks online payment.
                if ((!merchantObj.isOnline_payment_enabled() && !merchantObj.isOnline_payment_only())) {
                    btnOnlinePayment.setBackgroundResource(R.drawable.payment_option_disable);
                    btnCOD.setBackgroundResource(R.drawable.payment_option_enable);
                    btnOnlinePayment.setTag(true);
                } else if (merchantObj.isOnline_payment_enabled() && merchantObj.isOnline_payment_only()) {
                    btnOnlinePayment.setBackgroundResource(R.drawable.payment_option_enable);
                    btnCOD.setBackgroundResource(R.drawable.payment_option_disable);
                    btnCOD.setTag(true);
                }


                dialog.show();
                loader.hide();
                logAmplitudeEvents(ElvatecEventsClass.PAYMENT_OPTION_POPUP, null);
                // Records a second buy event, with the activity's simple class name as referrer
                // and the pin id, separate from the popup event above.
                HashMap<String, String> logparams = new HashMap<>();
                logparams.put("action", ElvatecSettings.AMP_ATTB_BUYSUPPORT);
                logparams.put("referrer", context.getClass().getSimpleName());
                logparams.put("pin_id", pinObj.getId());
                logAmplitudeEvents(ElvatecEventsClass.PRODUCT_BUY, logparams);

            } else {

                // With no merchant the sheet is never shown, the loader goes, and the chosen size is
                // cleared so the next attempt starts fresh.
                dialog.dismiss();
                loader.hide();

                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.error_no_data), Toast.LENGTH_SHORT);
                toast.show();
                MiscUtility.resetSelectedSizeId();
            }

        }


    }

    /**
     * DialogPlus routes clicks on the sheet's views to this listener, which dispatches by view id.
     * Only a successful path dismisses the dialog, so a blocked choice leaves the sheet open for
     * another pick.
     */
    public OnClickListener buyOptionClickListener = new OnClickListener() {

        @Override
        public void onClick(DialogPlus dialog, View view) {

            switch (view.getId()) {

                case R.id.btnCOD:

                    // A tag of true was set in showDialog when the merchant allows online payment
                    // only.
                    Boolean noCoDAvlbl = (Boolean) view.getTag();

                    if (noCoDAvlbl) {
                        Toast toast = Toast.makeText(context, context.getResources().getString(R.string.msg_no_cod), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {

                        HashMap<String, String> logparams = new HashMap<>();
                        logparams.put("paymentmode", ElvatecSettings.PAYMENT_COD);
                        logAmplitudeEvents(ElvatecEventsClass.PRODUCT_BUY, logparams);
                        showNextScreen(ElvatecSettings.PAYMENT_COD);
                        dialog.dismiss();
                    }
                    break;
                case R.id.btnOnlinePayment:

                    Boolean noOlAvlbl = (Boolean) view.getTag();

                    if (noOlAvlbl) {
                        Toast toast = Toast.makeText(context, context.getResources().getString(R.string.msg_no_online_payment), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {

                        Log.d("size on click ", String.valueOf(selected_size_id));

                        // Only the online and redeem paths demand a size. For example,
                        // selected_size_id 0 with three sizes listed shows the toast and keeps the
                        // sheet open, while 0 with no sizes listed proceeds. The COD path above
                        // has no such check.
                        if (selected_size_id == 0 && pinObj.getAvailable_sizes().size() > 0) {

                            Toast toast = Toast.makeText(context, context.getResources().getString(R.string.msg_size_mandatory), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        } else {
                            HashMap<String, String> logparams = new HashMap<>();
                            logparams.put("paymentmode", ElvatecSettings.PAYMENT_PAYU);
                            logAmplitudeEvents(ElvatecEventsClass.PRODUCT_BUY, logparams);

                            showNextScreen(ElvatecSettings.PAYMENT_PAYU);
                            dialog.dismiss();
                        }
                    }
                    break;
                case R.id.btnRedeem:
                    Log.d("size on click ", String.valueOf(selected_size_id));

                    // This applies the same size rule as online payment before the redeem flow
                    // starts with the points payment type.
                    if (selected_size_id == 0 && pinObj.getAvailable_sizes().size() > 0) {

                        Toast toast = Toast.makeText(context, context.getResources().getString(R.string.msg_size_mandatory), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    } else {
                        logAmplitudeEvents(ElvatecEventsClass.REDEEM, null);
                        showNextScreen(ElvatecSettings.PAYMENT_POINTS);
                        dialog.dismiss();
                    }
                    // If profile/address is empty go to profile/Address screen,Else go to places order screen
                    break;
            }
        }
    };

    /**
     * Each event is wrapped in its own session start and end around the project's LogEvent helper.
     * A null params map logs the event name alone.
     */
    private void logAmplitudeEvents(String eventName, HashMap<String, String> logParams) {
        Amplitude.startSession();
        ElvatecEventsClass.LogEvent(context, eventName, logParams);
        Amplitude.endSession();

    }

    /**
     * Both routes carry the same user, address, pin, merchant, payment type and size extras. The
     * profile route also passes the two flags, so that screen knows which section is missing.
     */
    private void showNextScreen(String paymentType) {

        try {
            // For example, a complete profile with an address_id of 0 gives showProfile false and
            // showAddress true, so the user is sent to BuyUserProfileActivity first.
            if (showProfile || showAddress) {
                Intent myprofile = new Intent(context, BuyUserProfileActivity.class);
                myprofile.putExtra("showProfile", showProfile);
                myprofile.putExtra("showProfile", showProfile);
                myprofile.putExtra("showAddress", showAddress);
                myprofile.putExtra("userObj", userProfile);
                myprofile.putExtra("addressObj", address);
                myprofile.putExtra("pinObj", pinObj);
                myprofile.putExtra("merchantObj", merchantObj);
                myprofile.putExtra("paymentType", paymentType);
                myprofile.putExtra("selectedSizeId", selected_size_id);

                // The transition call needs context to be an Activity. Otherwise the
                // ClassCastException lands in the catch below after startActivity has already been
                // called, and the no-data toast appears.
                context.startActivity(myprofile);
                ((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
            } else {
                Intent placeorder = new Intent(context, PlaceOrderActivity.class);
                placeorder.putExtra("userObj", userProfile);
                placeorder.putExtra("addressObj", address);
                placeorder.putExtra("pinObj", pinObj);
                placeorder.putExtra("merchantObj", merchantObj);
                placeorder.putExtra("paymentType", paymentType);
                placeorder.putExtra("selectedSizeId", selected_size_id);
                context.startActivity(placeorder);
                ((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(context, context.getResources().getString(R.string.error_no_data), Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    // Asynchronous response function for user profile.
    //shows user profile information and check the user profile mandatory fields are avilable or not
    public boolean showProfileInfo() {
        // Nothing assigns result, so this method returns false in every path. The real outcome
        // arrives later through userProfile and showProfile.
        boolean result = false;

        try {
            // The callback stores the fetched User, which replaces anything the background thread
            // assigned to userProfile, then runs the completeness check.
            userTask = new UserproAsyncTask(new AsyncTaskResponse() {
                @Override
                public void processFinish(Object output) {

                    userProfile = (User) output;
                    Log.d("userprofile:", "=> " + userProfile);
                    checkUserDetails();

                    userTask = null;


                }
            });
            userTask.execute(ElvatecSettings.APICall.ELVATEC_EDIT_PROFILE_URL);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Email and mobile come from offline storage rather than from the User object. The profile
     * task saves them before its callback runs, so this check sees the newly fetched values.
     */
    public void checkUserDetails() {
        String emailId = GetOfflineData.retriveOfflineResponse("email_address", context);
        String mobileNo = GetOfflineData.retriveOfflineResponse("mobile_number", context);
        Log.d("asynchronous mobileno", String.valueOf(mobileNo));

        // A null profile, or any missing or blank first name, last name, mobile or email, or an
        // email containing "@empty.com", sends the user to the profile screen before ordering.
        if (userProfile == null) {
            showProfile = true;
        } else if (userProfile.getFname().equals(null) || userProfile.getFname().equals("") || userProfile.getLname().equals(null) || userProfile.getLname().equals("")
                || mobileNo == null || mobileNo == "" || mobileNo.equals("") || emailId == null || emailId == "" || emailId.equals("") || emailId.contains("@empty.com")) {
            showProfile = true;
        }
    }

    //Asynchronous response function for delivery address.
    //checks delivery address is avilable or not.
    public void showDeliveryAddress() {
        try {
            addressTask = new AddressAsyncTask(new AsyncTaskResponse() {
                @Override
                public void processFinish(Object output) {

                    address = (Address) output;
                    Log.d("Address 1:", "=> " + address);
                    checkAddressDetails();

                    addressTask = null;


                }
            });
            addressTask.execute(ElvatecSettings.APICall.ELVATEC_GET_ADDRESSES);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void checkAddressDetails() {
        if (address.equals("") || address.equals(null) || address.getAddress_id() == 0) {
            showAddress = true;
        } else if (address.getAddress_line_1().equals("") || address.getAddress_line_1().equals(null) || address.getCity() == "" || address.getCity() == null ||
                address.getState() == "" || address.getState() == null || address.getCountry() == "" || address.getCountry() == null || address.getZipcode() == "" || address.getZipcode() == null) {
            showAddress = true;
        }
    }


    /**
     * Posts the common post data to the URL in params[0] and parses a Pin. The callback receives
     * only the Pin; errorMsg stays inside the task.
     */
    public class ProductDetailAsyncTask extends AsyncTask<String, Void, Object> {
        public Pin objPin = null;
        public AsyncTaskResponse delegateResponse = null;
        String jsonStr = "";
        String errorMsg = "";

        /**
         * The blank Pin made here is what the callback receives whenever the response is missing,
         * rejected or fails to parse.
         */
        public ProductDetailAsyncTask(AsyncTaskResponse asyncResponse) {
            this.delegateResponse = asyncResponse;
            objPin = new Pin();
        }

        @Override
        protected Object doInBackground(String... params) {

            try {

                ServiceHandler sh = new ServiceHandler();

                List<NameValuePair> detail_postdata = Postdata.getPostData(context, null);

                jsonStr = sh.makeServiceCall(context, params[0], ServiceHandler.POST, detail_postdata);
                Log.d("asynchronous res:", "=> " + jsonStr);

                // A null response body skips parsing and leaves the blank Pin in place.
                if (jsonStr != null) {

                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // If error_code is present, only "200" is parsed; for example "404" keeps the
                    // blank Pin. A response with no error_code is parsed as a Pin directly.
                    if (jsonObject.has("error_code")) {
                        String errorCode = jsonObject.getString("error_code");
                        if (!errorCode.equals("200")) {
                            errorMsg = context.getResources().getString(R.string.Api_Null_data);
                        } else if (errorCode.equals("200")) {
                            objPin = Pin.fromJson(jsonObject);
                        }
                    } else {
                        objPin = Pin.fromJson(jsonObject);
                    }

                } else {
                    errorMsg = context.getResources().getString(R.string.Api_Null_data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.Api_Null_data);
            }
            // Any exception, including a JSON parse failure, still returns the blank Pin or
            // whatever was assigned before the failure.
            return objPin;
        }

        @Override
        protected void onPostExecute(Object result) {
            delegateResponse.processFinish(result);
        }

    }

    //retrives the delivery address object
    public class AddressAsyncTask extends AsyncTask<String, Void, Object> {
        /**
         * The address is parsed only when error_code equals "200" and a data key is present.
         * Otherwise the blank Address from the constructor is returned.
         */
        public Address objAddress = null;
        public AsyncTaskResponse delegateResponse = null;
        String jsonStr = "";
        String errorMsg = "";


        /**
         * Starting from a blank Address means the callback never receives null from this task's
         * own code.
         */
        public AddressAsyncTask(AsyncTaskResponse asyncResponse) {
            this.delegateResponse = asyncResponse;
            objAddress = new Address();
        }

        @Override
        protected Object doInBackground(String... params) {

            try {

                ServiceHandler sh = new ServiceHandler();
                List<NameValuePair> detail_postdata = Postdata.getPostData(context, null);
                jsonStr = sh.makeServiceCall(context, params[0], ServiceHandler.POST, detail_postdata);
                Log.d("asynchronous res:", "=> " + jsonStr);

                if (jsonStr != null) {
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    if (jsonObject.has("error_code") && jsonObject.getString("error_code").equals("200")) {

                        if (jsonObject.has("data")) {
                            objAddress = Address.parseJSONObject(jsonObject, ElvatecSettings.SLUG_PROFILE_ADDRESS);
                        }
                    } else {
                        // If error_message is absent, getString throws JSONException, and the
                        // catch below replaces the message with the generic no-data text.
                        errorMsg = jsonObject.getString("error_message");
                    }

                } else {
                    errorMsg = context.getResources().getString(R.string.Api_Null_data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.Api_Null_data);
            }

            return objAddress;
        }

        @Override
        protected void onPostExecute(Object result) {
            delegateResponse.processFinish(result);
        }
    }

    //retrives the object of user profile

    public class UserproAsyncTask extends AsyncTask<String, Void, Object> {
        /**
         * Fills only first and last name into its own User. Email and mobile go to offline
         * storage, where checkUserDetails reads them.
         */
        public User objUser = null;
        public AsyncTaskResponse delegateResponse = null;

        String jsonStr = "";
        String errorMsg = "";


        public UserproAsyncTask(AsyncTaskResponse asyncResponse) {
            this.delegateResponse = asyncResponse;
            objUser = new User();
        }

        @Override
        protected Object doInBackground(String... params) {

            try {

                ServiceHandler sh = new ServiceHandler();

                // The request is still sent as POST, with an extra request_type=GET field added to
                // the common post data.
                HashMap<String,String> postdata = new HashMap<>();
                postdata.put("request_type","GET");

                List<NameValuePair> detail_postdata = Postdata.getPostData(context, postdata);

                jsonStr = sh.makeServiceCall(context, params[0], ServiceHandler.POST, detail_postdata);
                Log.d("asynchronous userres:", "=> " + jsonStr);
                if (jsonStr != null) {
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    // With no user key, the blank User is returned, and nothing is written to
                    // offline storage.
                    if (jsonObject.has("user")) {
                        // This assignment happens on the background thread, and the callback
                        // overwrites it with the returned User.
                        userProfile = objDB.Get_User();
                        JSONObject object = jsonObject.getJSONObject("user");
                        objUser.setFname(object.getString("first_name"));
                        objUser.setLname(object.getString("last_name"));
                        // If any of these keys is missing, getString throws. The names already set
                        // are kept, but the remaining saves are skipped.
                        GetOfflineData.saveOfflineResponse("email_address", object.getString("email"), context);
                        GetOfflineData.saveOfflineResponse("mobile_number", object.getString("mobile_number"), context);

                    }
                } else {
                    errorMsg = context.getResources().getString(R.string.Api_Null_data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.Api_Null_data);
            }
            return objUser;
        }

        @Override
        protected void onPostExecute(Object result) {
            delegateResponse.processFinish(result);
        }
    }

    //retrive the object for merchant object.
    public class MerchantAsyncTask extends AsyncTask<String, Void, Object> {
        /**
         * Needs two parameters: the URL in params[0] and the pin id in params[1]. With only one,
         * params[1] throws, the catch sets the generic message, and the blank Merchant is
         * returned.
         */
        public Merchant objMerchant = null;
        public AsyncTaskResponse delegateResponse = null;
        String jsonStr = "";
        String errorMsg = "";


        public MerchantAsyncTask(AsyncTaskResponse asyncResponse) {
            this.delegateResponse = asyncResponse;
            objMerchant = new Merchant();
        }

        @Override
        protected Object doInBackground(String... params) {

            try {

                ServiceHandler sh = new ServiceHandler();
                List<NameValuePair> detail_postdata = Postdata.getPostData(context, null);
                // The pin id is added after the common post data, so the request carries both.
                detail_postdata.add(new BasicNameValuePair("pin_id", params[1]));
                jsonStr = sh.makeServiceCall(context, params[0], ServiceHandler.POST, detail_postdata);
                Log.d("asynchronous res:", "=> " + jsonStr);
                if (jsonStr != null) {
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    // A Merchant is parsed from the response key only when error_code is present
                    // and equals the literal compared here. Any other code leads to reading
                    // error_message.
                    if (jsonObject.has("error_code") && jsonObject.getString("error_code").equals("")) {

                        if (jsonObject.has("response")) {
                            objMerchant = Merchant.parseJSONObject(jsonObject.getJSONObject("response"));
                        }
                    } else {
                        errorMsg = jsonObject.getString("error_message");
                    }

                } else {
                    errorMsg = context.getResources().getString(R.string.Api_Null_data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = context.getResources().getString(R.string.Api_Null_data);
            }

            // The callback receives the parsed Merchant, or the blank one from the constructor if
            // parsing never succeeded.
            return objMerchant;
        }

        @Override
        protected void onPostExecute(Object result) {
            delegateResponse.processFinish(result);
        }
    }

}
