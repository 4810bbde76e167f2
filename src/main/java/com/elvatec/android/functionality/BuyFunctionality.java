/*
 * Places a buy order. The constructor starts an AsyncTask at once, which posts the given fields,
 * expanded by Postdata.getPostData, to the buy-product endpoint and keeps the reply's "status"
 * value in the Status field. onPostExecute then opens MyOdersActivity when that value is "ok" and
 * shows a retry toast otherwise.
 */
package com.elvatec.android.functionality;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.buy.MyOdersActivity;

import elvatec.jsonparser.ServiceHandler;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public final class BuyFunctionality {

    /**
     * Written only by doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
     * the main thread. Every path through doInBackground sets it: to the server's status, or to
     * "error" when the reply lacks one or anything throws.
     */
    String Status = null;

    public BuyFunctionality(final Context context, final HashMap<String, String> buypost) {

        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... passing) {
                try {

                    // Creating service handler class instance
                    ServiceHandler sh = new ServiceHandler();

                    List<NameValuePair> postdata = Postdata.getPostData(context, buypost);

                    // Making a request to url and getting response
                    String jsonStr = sh.makeServiceCall(context, ElvatecSettings.APICall.ELVATEC_BUY_PRODUCT, ServiceHandler.POST, postdata);
                    JSONObject json = new JSONObject(jsonStr);

                    if (json.has("status")) {
                        Status = json.getString("status");
                    } else {
                        Status = "error";
                    }
                } catch (Exception e) {
                    Status = "error";
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    if (Status != null) {
                        if (Status.equals("ok")) {
                            Intent myordersIntent = new Intent(context, MyOdersActivity.class);
                            context.startActivity(myordersIntent);
                        } else {
                            Toast.makeText(context, "Something went wrong, please try again!", Toast.LENGTH_LONG).show();
                        }

                    }
                } catch (Exception e) {}

            }
        }.execute();
    }
}
