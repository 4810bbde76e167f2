/*
 * Inflates the page1 layout and, each time the fragment's view is built, starts three animations
 * loaded from resources: a fade on the lines image, a fade on the friends image and a zoom on the
 * girl image. The animations therefore replay whenever the view is recreated, for example when the
 * fragment is shown again after its view was destroyed.
 */
package com.elvatec.android.homepage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elvatec.android.util.ResizableImageView;

import elvatec.jsonparsing.R;

public class Page1 extends Fragment {
	private static final String TAG = Page1.class.getName();

	public Page1() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; attaching here as well would add it twice.
		View rootview = inflater.inflate(R.layout.page1, container, false);
		ResizableImageView girl = (ResizableImageView) rootview
				.findViewById(R.id.girl);
		ResizableImageView friends = (ResizableImageView) rootview
				.findViewById(R.id.friends);
		ResizableImageView lines = (ResizableImageView) rootview
				.findViewById(R.id.lines);

		// getActivity() is non-null during onCreateView, so it can serve as the context for
		// loading the animation resources.
		final Animation anim_fade_lines = AnimationUtils.loadAnimation(
				getActivity(), R.anim.fadelines);
		final Animation animzoom = AnimationUtils.loadAnimation(getActivity(),
				R.anim.zoomingirl);
		final Animation anim_fade = AnimationUtils.loadAnimation(
				getActivity(), R.anim.fadefriends);

		lines.startAnimation(anim_fade_lines);
		friends.startAnimation(anim_fade);
		girl.startAnimation(animzoom);
		return rootview;
	}

}
