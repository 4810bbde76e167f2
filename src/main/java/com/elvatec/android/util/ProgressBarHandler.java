package com.elvatec.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinning ProgressBar centred over the activity's content. It starts hidden. The context must
 * be the Activity whose content it covers.
 */
public class ProgressBarHandler {

	private final ProgressBar mProgressBar;

	public ProgressBarHandler(Context context) {
		ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);

		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		mProgressBar.setIndeterminate(true);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		content.addView(mProgressBar, params);
		hide();
	}

	public void show() {
		mProgressBar.bringToFront();
		mProgressBar.setVisibility(View.VISIBLE);
	}

	public void hide() {
		mProgressBar.setVisibility(View.GONE);
	}

}
