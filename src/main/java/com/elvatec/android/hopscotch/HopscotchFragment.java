/*
 * Shows one page of the Hopscotchpager pager in a pinch-zoom image view. Its arguments choose the
 * mode: an "img" URL is loaded through the shared image loader with zoom up to 4x, and otherwise
 * the "slide_number" argument is used as a drawable resource id and shown with zoom fixed at 1x.
 * SectionsPagerAdapter.getItem builds these arguments.
 */
package com.elvatec.android.hopscotch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.util.Pinchzoom;

import elvatec.jsonparsing.R;

/**
 * Instances of this class are fragments representing a single object in our
 * collection.
 */


public class HopscotchFragment extends Fragment{
	
	private static final String TAG = HopscotchFragment.class.getName();

    /**
     * Set in onCreateView and used only there, to hold the zoomable image view from the inflated
     * layout.
     */
    private Pinchzoom hopscotch_image;	
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootview = inflater.inflate(R.layout.c_hopscotch_layout, container,
				false);	
		 hopscotch_image=(Pinchzoom)rootview.findViewById(R.id.hopscotch_image);
		 // getItem puts "img" only for album positions below getAlbumCount() and puts
		 // "slide_number" only when no album is given, so exactly one branch applies to each page.
		 if(getArguments().getString("img")!=null)
		 {
			 	// Album image loaded from a URL, zoomable
	        	hopscotch_image.setMaxZoom(4.0f);
	         	String imageurl=(getArguments()!=null)?getArguments().getString("img"):ElvatecSettings.ELVATEC_STATIC_USER_IMG;
	
			// displayImage loads the URL in the background and uses the display options shared
			// through ElvatecSettings.
			ElvatecSettings.imageLoader.displayImage(imageurl, hopscotch_image, ElvatecSettings.Options.options);
			
			
		 }
		 else
		 {
			 // Built-in slide drawable, no zoom
			 hopscotch_image.setMaxZoom(1.0f);
			 int data = 0;
	            if (getArguments() != null) {
	                // Despite its key, this value is a drawable resource id, not a page index: for
	                // position 2, getImage returns R.drawable.a3, and that id is what reaches
	                // setImageResource.
	                data = getArguments().getInt("slide_number");
	            }
	            hopscotch_image.setImageResource(data);
		 }
		
        
		return rootview;

	}	
	
	
	
}
