/*
 * Registers the device with Google Cloud Messaging and reports the registration id to the backend
 * for one user. The constructor picks the endpoint from the method type and immediately starts one
 * background task. So every new instance does one registration and one POST, and no result is
 * returned to the caller.
 */
package com.elvatec.android.functionality;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import elvatec.jsonparser.ServiceHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class PushNotificationToken {
  public static final String EXTRA_MESSAGE = "message";
  public static final String PROPERTY_REG_ID = "registration_id";
  private static final String PROPERTY_APP_VERSION = "1.0";
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
  private static final String TAG = "GCMDemo";

  private String SENDER_ID = ElvatecSettings.GCM_SENDER_ID;

  private GoogleCloudMessaging gcm;
  private String regid;
  private Context context;
  private String elvatec_url = "";
  private int userid;
  private String type;
  private String usertoken;


  public PushNotificationToken(Context context, int id,String method_type,String access_token) {
    this.context = context;
    this.userid = id;
    this.usertoken = access_token;
    this.type = method_type;
    this.elvatec_url="";
    // method_type must not be null: "ClearToken" selects the clear endpoint and any other value
    // selects the register endpoint.
    if(this.type.equals("ClearToken")){
      this.elvatec_url = ElvatecSettings.APICall.ELVATEC_CLEAR_PUSHTOKEN;
    }else{
      this.elvatec_url = ElvatecSettings.APICall.ELVATEC_PUSHTOKEN;
    }

    handlePushToken();
  }

  private void handlePushToken() {
    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {
        String msg = "";
        try {
          // The GCM instance is fetched once per object and then reused.
          if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(context);
          }
          // If register throws, regid is never assigned and the POST below still runs with its
          // current value, which is null on a fresh instance.
          regid = gcm.register(SENDER_ID);

          msg = "Device registered, registration ID=" + regid;
        } catch (IOException ex) {
          msg = "Error :" + ex.getMessage();
        }

        try {
          ServiceHandler sh = new ServiceHandler();
          List<NameValuePair> postdatastr = new ArrayList<NameValuePair>();
          // The token is sent as type "A" with the client and user ids as form fields; the user's
          // access token travels separately as an argument to makeServiceCallPushToken.
          postdatastr.add(new BasicNameValuePair("token_type", "A"));
          postdatastr.add(new BasicNameValuePair("token", regid));
          postdatastr.add(new BasicNameValuePair("client_id", GlobalApplication.getELVATEC_CLIENT_ID()));
          postdatastr.add(new BasicNameValuePair("user_id", String.valueOf(userid)));

          sh.makeServiceCallPushToken(context, elvatec_url,
          ServiceHandler.POST,usertoken, postdatastr);
        } catch (Exception e) {
          // Failures are only printed; the returned message reflects the registration outcome, not
          // the POST result.
          e.printStackTrace();
          e.getMessage();
        }
        return msg;
      }
    }.execute(null, null, null);
  }

  private boolean checkPlayServices() {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, PLAY_SERVICES_RESOLUTION_REQUEST).show();
      } else {
        ((Activity) context).finish();
      }
      return false;
    }
    return true;
  }
}
