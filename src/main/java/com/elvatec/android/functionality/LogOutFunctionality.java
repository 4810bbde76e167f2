/*
 * Logs the current user out, either after a confirmation dialog or directly through logout_user.
 * Logout signs out of Facebook and Google, deletes the stored user row, returns to the home
 * screen, wipes the default preferences and ends the chat session. Both entry points rebuild the
 * shared static database handler from the context they are given.
 */
package com.elvatec.android.functionality;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.elvatec.android.chat.util.ChatLoginUtil;
import com.facebook.login.LoginManager;

import elvatec.jsonparsing.GoogleLogin;
import elvatec.jsonparsing.HomeFlipper;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;

public final class LogOutFunctionality {

	private static UserDatabaseHandler userdb;

	public static void logOutDailog(final Context context) {
		userdb = new UserDatabaseHandler(context);

		try {
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setMessage("Are you sure you want to Logout?");
			adb.setIcon(R.drawable.c_action_warning);
			adb.setNegativeButton("No", null);
			adb.setPositiveButton("Yes", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(context,
							userdb.Get_User().getUName() + " logged out",
							Toast.LENGTH_LONG).show();
					// The username for the toast is read before logout_user deletes the user row.
					logout_user(context);

				}
			});

			adb.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The context must be an Activity, because the method ends by casting it to finish the current
	 * screen.
	 */
	public static void logout_user(Context context) {
		userdb = new UserDatabaseHandler(context);

		LoginManager.getInstance().logOut();
		GoogleLogin.signOutGoogleAccount();
		// elvatec logout
		userdb.Delete_User(userdb.Get_User().getID());
		// CLEAR_TOP removes the activities above an existing home screen in the back stack.
		Intent myIntent = new Intent(context, HomeFlipper.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		context.startActivity(myIntent);

		// Clearing runs before hopscotch_displayed is written, so that one flag survives the wipe;
		// swapping the two steps would erase it.
		clearAllSharedPreferences(context);
		new ElvatecBackendSettings(context);
		GetOfflineData.saveOfflineResponse("hopscotch_displayed","true",context);
	  	new ChatLoginUtil(context,userdb.Get_User().getUName()).logout();
		((Activity) context).finish();

	}


	private static void clearAllSharedPreferences(Context context) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();

	}

}
