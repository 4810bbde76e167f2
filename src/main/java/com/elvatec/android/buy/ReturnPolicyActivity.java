/*
 * A static screen that sets its layout, sets up a back icon and title in the action bar, and
 * closes when the home icon or Back is used.
 */
package com.elvatec.android.buy;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import elvatec.jsonparsing.R;

/**
 * Shows the return policy, opened from the "easy returns" line of the order screen.
 */
public class ReturnPolicyActivity extends Activity {

	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_returnpolicy);

		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.back);
		actionBar.setTitle(R.string.return_policy_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar home icon is enabled above. Selecting it ends this activity.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does nothing except finish, which returns to whichever screen started this one.
		finish();
	}
}
