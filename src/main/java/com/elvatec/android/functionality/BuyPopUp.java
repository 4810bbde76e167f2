/*
 * Drives the in-app buy flow for a product. getBuy_clicked loads the ids of products already
 * ordered into the static myList and, if this product is among them, asks for confirmation before
 * calling getDisclaimer. getDisclaimer shows a form dialog prefilled with the cached email and
 * mobile number. Its checkout button validates the phone and then the email, starts
 * BuyFunctionality, appends the id to the list and persists it, and in a background task caches
 * the contact details, logs the order event and posts the number to the user-details endpoint.
 * getMerchant_disabled_Disclaimer instead shows a one-time merchant notice and opens the product
 * URL in WebViewActivity.
 */
package com.elvatec.android.functionality;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.util.RoundedImageView;
import com.elvatec.android.webview.WebViewActivity;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public final class BuyPopUp {

    //Buy support Popup
    static private ArrayList<String> myList;
    static private Boolean disclaimer;

    /**
     * Builds the dialog from two inflated layouts: the form as its body, and a header holding the
     * product title and image. Checkout appends to and saves the myList parameter, not the static
     * field, so whatever list the caller passes, plus this product id, becomes the saved set of
     * ordered ids.
     */
    public static void getDisclaimer(final Context context, final String product_origin_url, final String product_id, String product_imageurl, final String product_title, final ArrayList<String> myList) {
        try {

            AlertDialog.Builder buydbuser = new AlertDialog.Builder(context);
            LayoutInflater inflateruser = ((Activity) context).getLayoutInflater();
            final View layoutuser = inflateruser.inflate(R.layout.c_buy_user_info, null);
            View customheader = inflateruser.inflate(R.layout.c_buy_user_info_title, null);
            TextView order_text = (TextView) customheader.findViewById(R.id.order_text);
            order_text.setText(product_title);
            RoundedImageView order_image = (RoundedImageView) customheader.findViewById(R.id.order_image);
            ElvatecSettings.imageLoader.displayImage(product_imageurl, order_image, ElvatecSettings.Options.options);
            buydbuser.setView(layoutuser);
            buydbuser.setCustomTitle(customheader);
            buydbuser.setIcon(R.drawable.c_action_about);
            // The BUYSUPPORT event records that the form was opened, before the user has entered
            // anything.
            Amplitude.startSession();
            HashMap<String, String> data = new HashMap<>();
            data.put("action", "BUYSUPPORT");
            data.put("pin_id", product_id);

            ElvatecEventsClass.LogEvent(context, ElvatecEventsClass.PRODUCT_BUY, data);
            Amplitude.endSession();
            // The views below are looked up in the already inflated layoutuser, so finding them
            // after show() works and their listeners take effect while the dialog is visible.
            final AlertDialog alertbuydbuser = buydbuser.create();
            alertbuydbuser.show();
            // This view id comes from the com.calroto.atlas resource class, so c_buy_user_info must
            // contain a view with that id.
            final EditText contact = (EditText) layoutuser.findViewById(com.calroto.atlas.R.id.contact);
            final EditText emailid = (EditText) layoutuser.findViewById(R.id.emailid);
            final LinearLayout done_instructions_txt = (LinearLayout) layoutuser.findViewById(R.id.done_instructions_txt);
            // The instructions panel starts hidden. The FAQ icon shows it, and tapping the panel
            // or its done button hides it again.
            done_instructions_txt.setVisibility(View.GONE);
            done_instructions_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    done_instructions_txt.setVisibility(View.GONE);
                }
            });
            ImageView faq = (ImageView) layoutuser.findViewById(R.id.faq1);
            faq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    done_instructions_txt.setVisibility(View.VISIBLE);
                }
            });
            Button done_instructions_btn = (Button) layoutuser.findViewById(R.id.done_instructions_btn);
            done_instructions_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    done_instructions_txt.setVisibility(View.GONE);
                }
            });
            // Prefers the email saved by a previous checkout and falls back to
            // FormValidators.getEmail when none is cached. The mobile number below has no fallback
            // and starts empty.
            if (GetOfflineData.retriveOfflineResponse("email_address", context) == null) {
                emailid.setText(FormValidators.getEmail(context));
            } else {
                try {
                    emailid.setText(GetOfflineData.retriveOfflineResponse("email_address", context));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (GetOfflineData.retriveOfflineResponse("mobile_number", context) == null) {
                contact.setText("");
            } else {
                try {
                    contact.setText(GetOfflineData.retriveOfflineResponse("mobile_number", context));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Button checkout = (Button) layoutuser.findViewById(R.id.checkout);
            checkout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The phone is checked first, so only one field error is shown per tap; an
                    // invalid phone leaves the email unchecked.
                    if (!FormValidators.isValidPhone(contact.getText().toString())) {
                        contact.setError("Invalid Phone number");
                    } else if (!FormValidators.isValidEmail(emailid.getText().toString())) {
                        emailid.setError("Invalid Email");
                    } else {
                        HashMap<String, String> buypost = new HashMap<>();

                        // These four fields become the buy request body that BuyFunctionality
                        // posts.
                        buypost.put("mobile_number", contact.getText().toString());
                        buypost.put("email_id", emailid.getText().toString());
                        buypost.put("pin_id", product_id);
                        buypost.put("use_default_address", "yes");

                        Toast.makeText(context, "Thank you for placing the order", Toast.LENGTH_LONG).show();

                        //Initiate buying process so that user will be able to track the progress
                        new BuyFunctionality(context, buypost);

                        // Appends to the list passed into getDisclaimer and saves it under
                        // Clicked_Buy_Ids. Ordering the same product again after confirming
                        // appends its id a second time.
                        SaveBuyIds(context, product_id, myList);

                        // Save the contact details offline and update them on the backend
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... passing) {
                                try {

                                    // Creating service handler class instance
                                    ServiceHandler sh = new ServiceHandler();

                                    // Saving user mobile number to the offline storage
                                    GetOfflineData.saveOfflineResponse("mobile_number", contact.getText().toString(), context);
                                    // Saving email id to the offline storage
                                    GetOfflineData.saveOfflineResponse("email_address", emailid.getText().toString(), context);
                                    // User mobile number to update in the backend
                                    HashMap<String, String> savestr = new HashMap<>();
                                    // Key of the backend profile field that receives the primary
                                    // mobile number.
                                    savestr.put("fieldfbprofile_mobile_number_primary", contact.getText().toString());

                                    HashMap<String, String> data = new HashMap<>();
                                    data.put("action", "BUYSUPPORT_ORDER_PLACED");
                                    data.put("pin_id", product_id);
                                    // The campaign title is attached only when buyFromCampaign is
                                    // set and the title is non-empty. The flag is then cleared, so
                                    // later orders carry no campaign; with an empty title the flag
                                    // stays set.
                                    if (ElvatecSettings.buyFromCampaign) {
                                        if (!"".equals(ElvatecSettings.campaignTitle)) {
                                            data.put("campaignTitle", ElvatecSettings.campaignTitle);
                                            ElvatecSettings.buyFromCampaign = false;
                                        }
                                    }
                                    ElvatecEventsClass.LogEvent(context, ElvatecEventsClass.PRODUCT_BUY, data);
                                    // Converts savestr through Postdata.getPostData into the form
                                    // pairs for the update call, whose response is not read.
                                    List<NameValuePair> postdatastr = Postdata.getPostData(context, savestr);

                                    // Making a request to url and getting response
                                    sh.makeServiceCall(context, ElvatecSettings.APICall.ELVATEC_USER_DETAILS_UPDATE, ServiceHandler.POST, postdatastr);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }.execute();

                        // The dialog closes only on a valid submission; a failed validation leaves
                        // it open with the error shown.
                        alertbuydbuser.dismiss();
                        return;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Any stored value under BuyDisclaimer, not just "Done", skips the notice and goes straight to
     * the web view.
     */
    public static void getMerchant_disabled_Disclaimer(final Context context, final String product_origin_url, final String product_id) {

        try {
            if (GetOfflineData.retriveOfflineResponse("BuyDisclaimer", context) != null) {
                StartActivity(context, product_origin_url, product_id);
            } else {

                AlertDialog.Builder buydb = new AlertDialog.Builder(context);
                buydb.setTitle("Disclaimer");
                buydb.setIcon(R.drawable.c_action_about);

                buydb.setMessage("You are now moving to the merchant website. Please read merchant policies carefully before placing your order.");
                buydb.setPositiveButton("Ok",

                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {
                                StartActivity(context, product_origin_url, product_id);
                                // The flag is saved only from the Ok button, so closing the notice
                                // any other way shows it again next time.
                                GetOfflineData.saveOfflineResponse("BuyDisclaimer", "Done", context);

                            }
                        });


                buydb.show();
            }


        } catch (Exception e) {
            Amplitude.logEvent("Buysupport:" + e);
            e.printStackTrace();
        }

    }

    /**
     * Logs a WEBVIEW URL event for the product, then opens WebViewActivity with the product URL
     * under origin and its id under prod_id.
     */
    private static void StartActivity(Context context, String origin, String product_id) {
        HashMap<String, String> data = new HashMap<>();
        data.put("action", "WEBVIEW URL");
        data.put("pin_id", product_id);
        ElvatecEventsClass.LogEvent(context, ElvatecEventsClass.PRODUCT_BUY, data);
        Intent webview = new Intent(context, WebViewActivity.class);
        webview.putExtra("origin", origin);
        webview.putExtra("prod_id", product_id);
        context.startActivity(webview);
    }

    public static void getBuy_clicked(final Context context, final String product_origin_url, final String product_id, final String product_imageurl, final String product_title) {

        // myList is replaced on every call, so it starts empty when no ids were saved.
        myList = new ArrayList<>();

        try {
            //If buy ids were saved before
            if (GetOfflineData.retriveBuyIds("Clicked_Buy_Ids", context) != null) {
                // Copied into a new ArrayList so that SaveBuyIds can append to it, whatever
                // collection type the storage returns.
                myList = new ArrayList<>(GetOfflineData.retriveBuyIds("Clicked_Buy_Ids", context));
                //If the retrieved values contain the current id
                if (myList.contains(product_id)) {
                    AlertDialog.Builder buyclick = new AlertDialog.Builder(context);
                    buyclick.setIcon(R.drawable.c_action_about);
                    buyclick.setMessage("You recently placed a buy request for this product. Do you wish to buy it again?");
                    // Cancel has no listener, so declining just closes the dialog and nothing is
                    // logged.
                    buyclick.setNegativeButton("Cancel", null);
                    buyclick.setPositiveButton("Place", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {
                            // The static myList is read when Place is tapped, not when the dialog
                            // was built.
                            getDisclaimer(context, product_origin_url, product_id, product_imageurl, product_title, myList);
                            return;
                        }
                    });

                    buyclick.show();
                } else {

                    getDisclaimer(context, product_origin_url, product_id, product_imageurl, product_title, myList);
                }
            } else {
                getDisclaimer(context, product_origin_url, product_id, product_imageurl, product_title, myList);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The whole list is persisted each time, so the stored value is the previous ids plus this
     * one, in order.
     */
    private static void SaveBuyIds(Context context, String product_id, ArrayList<String> myList) {

        myList.add(product_id);
        GetOfflineData.saveBuyIds("Clicked_Buy_Ids", myList, context);
    }
}
