/*
 * Fills each list row from three parallel arrays indexed by position: the name text, an image
 * resource and a background resource for the row layout. The name array is also passed to
 * ArrayAdapter, so it sets the row count, and image and background must be at least as long.
 */
package com.elvatec.android.search;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import elvatec.jsonparsing.R;

public class SearchListAdapter  extends ArrayAdapter<String>{
	private final Activity context;
	  private final String[] name;
	  private final Integer[] image, background;

	  public SearchListAdapter(Activity context, String[] name,Integer[] image, Integer[] background) {
	    super(context, R.layout.searchlist, name);

	    this.context = context;
	    this.name = name;
	    this.image = image;
	    this.background = background;
	  }

	  /**
	   * Inflates a new row on every call; the passed-in view is not reused.
	   */
	  public View getView(int position, View view, ViewGroup parent) {
		  LayoutInflater inflater = context.getLayoutInflater();
	    View rowView = inflater.inflate(R.layout.searchlist, null, true);
	    TextView txtTitle = (TextView) rowView.findViewById(R.id.name);
	        
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
	    final RelativeLayout background_layout=(RelativeLayout) rowView.findViewById(R.id.background_layout);
	    txtTitle.setText(name[position]);
	    imageView.setImageResource(image[position]);
	    background_layout.setBackgroundResource(background[position]);
	    return rowView;
	  }
}
