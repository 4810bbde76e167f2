/*
 * Fetches the backend settings once per construction. The constructor starts an AsyncTask that
 * first sets the default client id, base URL and CDN URL on GlobalApplication, then posts to the
 * backend-settings endpoint. A non-null reply is cached raw under "elvatec_settings", the key that
 * AddElvatecContact.startCall reads, and its MOBILE_CDN value replaces the CDN URL. A null reply
 * or any failure restores the default CDN URL.
 */
package com.elvatec.android.functionality;

import android.content.Context;
import android.os.AsyncTask;

import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecSettings;

import elvatec.jsonparser.ServiceHandler;

import org.json.JSONObject;

public class ElvatecBackendSettings {
    private Context context;
    public ElvatecBackendSettings(Context context) {
        this.context = context;
        new getcooliyosettings().execute();
    }

    /**
     * A non-static inner class, so the task can use the outer context for both the request and the
     * cache.
     */
    public class getcooliyosettings extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... passing) {
            try {
                GlobalApplication.setELVATEC_CLIENT_ID(ElvatecSettings.ELVATEC_CLIENT_PRODUCTION);
                GlobalApplication.setELVATEC_BASE_URL(ElvatecSettings.ELVATEC_BASE_URL);
                GlobalApplication.setELVATEC_CDN_URL(ElvatecSettings.ELVATEC_CDN_IMG_URL);

                try {
                    // Creating service handler class instance
                    ServiceHandler sh = new ServiceHandler();

                    // Making a request to url and getting response
                    String elvatec_settings = sh.makeServiceCall(context, ElvatecSettings.APICall.ELVATEC_BACKEND_SETTINGS, ServiceHandler.POST, null);
                    if (elvatec_settings != null) {
                        // Caching happens before parsing, so a reply that is not valid JSON or
                        // lacks MOBILE_CDN is still stored, while the catch below resets the CDN
                        // URL to the default.
                        GetOfflineData.saveOfflineResponse("elvatec_settings", elvatec_settings, context);
                        JSONObject json = new JSONObject(elvatec_settings);
                        GlobalApplication.setELVATEC_CDN_URL(json.getString("MOBILE_CDN"));
                    } else {
                        GlobalApplication.setELVATEC_CDN_URL(ElvatecSettings.ELVATEC_CDN_IMG_URL);
                    }
                } catch (Exception e) {
                    GlobalApplication.setELVATEC_CDN_URL(ElvatecSettings.ELVATEC_CDN_IMG_URL);
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            GlobalApplication.getELVATEC_BASE_URL();
            GlobalApplication.getELVATEC_CDN_URL();
            GlobalApplication.getELVATEC_CLIENT_ID();
            return null;
        }
    }
}
