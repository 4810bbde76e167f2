/*
 * Inflates the page3 layout, then starts a fade and a move-down animation on the main image and a
 * zoom on the heart image. All of this runs in onCreateView, so the animations replay whenever the
 * fragment's view is recreated.
 */
package com.elvatec.android.homepage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import elvatec.jsonparsing.R;

public class Page3 extends Fragment {
	private static final String TAG = Page3.class.getName();

	public Page3()
	{
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootview = inflater.inflate(R.layout.page3, container, false);
		ImageView heartImageView= (ImageView)rootview.findViewById(R.id.heart);
		ImageView mainimgImageView= (ImageView)rootview.findViewById(R.id.mainimg);
		// The fade reuses the fadefriends resource that Page1 also uses for its friends image.
		final Animation anim_fade = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadefriends);
		 final Animation animzoom = AnimationUtils.loadAnimation(getActivity(),
				R.anim.zoominheart);
		 final Animation anim_move_down = AnimationUtils.loadAnimation(getActivity(),
					R.anim.movedown_earing);
		
		mainimgImageView.startAnimation(anim_fade);
		mainimgImageView.startAnimation(anim_move_down);
		// The animations start at once, with no listener or delay, so they run while the page is
		// being laid out.
		heartImageView.startAnimation(animzoom);
		 
		return rootview;
	}

}
