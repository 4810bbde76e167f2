package com.elvatec.android.functionality;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.elvatec.android.hopscotch.Hopscotchpager;

import elvatec.jsonparsing.R;

/**
 * Asks for a store rating once the app has been used long enough, and shows the built-in
 * walkthrough once.
 */
public class AppRater {

	// Kept apart from the default preferences, which a logout clears.
	private static final String PREFS_NAME = "apprater";
	private static final String KEY_DONT_SHOW = "dontshowagain";
	private static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	/**
	 * Counts this launch and, from the 7th launch that comes at least 3 days after the first,
	 * asks for a rating. "Later" starts both counts again; "Rate" and "No, thanks" stop the asking.
	 */
	public static void app_launched(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();

		long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		editor.putLong(KEY_LAUNCH_COUNT, launchCount);

		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
		}
		editor.commit();

		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(activity, prefs);
		}
	}

	private static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
		CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.apprater_title, appName));
		builder.setMessage(activity.getString(R.string.apprater_message, appName));
		builder.setPositiveButton(R.string.apprater_rate, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
				openStorePage(activity);
			}
		});
		builder.setNeutralButton(R.string.apprater_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putLong(KEY_LAUNCH_COUNT, 0)
						.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).commit();
			}
		});
		builder.setNegativeButton(R.string.apprater_never, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
			}
		});
		builder.show();
	}

	// The store app when there is one, else the store's web page.
	private static void openStorePage(Activity activity) {
		String packageName = activity.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	/**
	 * Opens the built-in slides of Hopscotchpager unless they have been shown already. The
	 * "hopscotch_displayed" flag is the one LogOutFunctionality keeps across a logout.
	 */
	public static void hopscotch(Activity activity) {
		if ("true".equals(GetOfflineData.retriveOfflineResponse("hopscotch_displayed", activity))) {
			return;
		}
		GetOfflineData.saveOfflineResponse("hopscotch_displayed", "true", activity);
		activity.startActivity(new Intent(activity, Hopscotchpager.class));
	}

}
