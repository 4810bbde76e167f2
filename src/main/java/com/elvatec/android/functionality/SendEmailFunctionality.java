/*
 * Sends an email invite through the backend. The constructor shows an "invited" toast at once and
 * starts a background task, which adds the sender's details to the caller's map and posts it
 * together with the base user pairs.
 */
package com.elvatec.android.functionality;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.elvatec.android.application.settings.ElvatecSettings;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.UserDatabaseHandler;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public final class SendEmailFunctionality {
	private HashMap<String, String> data = new HashMap<String, String>();
	private Context context;
	private UserDatabaseHandler userdb;


	public SendEmailFunctionality(Context context1,HashMap<String, String> sendemail) {
		context = context1;
		// Keeps the caller's own map rather than a copy, so the fields added later in
		// doInBackground appear in it too.
		data = sendemail;

		// A map without "name" shows "null invited!".
		Toast.makeText(context, data.get("name")+" invited!",
				Toast.LENGTH_SHORT).show();
		new SendEmail().execute(data);

	}
	
	
	
	// Sends the invite e-mail request in the background
	public class SendEmail extends AsyncTask<HashMap<String, String>, Void, Void> {

		@Override
		protected Void doInBackground(HashMap<String, String>... passing) {
			try {
				ServiceHandler sh = new ServiceHandler();

				userdb = new UserDatabaseHandler(context);
				
				HashMap<String, String> passed=passing[0];
				passed.put("firstname", userdb.Get_User().getFname());
				passed.put("lastname",userdb.Get_User().getLname());
				passed.put("username",userdb.Get_User().getUName());
				// Overwrites any sender_email the caller put in the map.
				passed.put("sender_email", "invites@sender.example");
				
				List<NameValuePair> invite_postdata = Postdata.getPostData(
						context,passed);

				// The response is only logged; the toast has already reported success.
				String jsonStr = sh.makeServiceCall(context,ElvatecSettings.APICall.ELVATEC_EMAIL_INVITE,ServiceHandler.POST, invite_postdata);

				Log.d("Email invite Response: ", "=> " + jsonStr);

			} catch (Exception e) {
				e.printStackTrace();
				e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		protected void onProgressUpdate(String... text) {

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}
	}

}
