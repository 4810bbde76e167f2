/*
 * Feeds SubmitActivity's image grid, one tile per map in its list, loading each entry's image URL
 * through the shared ImageLoader. The tile whose index equals SubmitActivity.selected_position
 * gets padding as a selection mark, and every other tile is set back to zero padding, since tiles
 * are recycled.
 */
package com.elvatec.android.submit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.util.ResizableImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import elvatec.jsonparsing.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SubmitAdapter extends BaseAdapter	{

		Context context;

		LayoutInflater inflater;

		/**
		 * The list object SubmitActivity built, held by reference, so later changes to it show
		 * after notifyDataSetChanged.
		 */
		ArrayList<HashMap<String, String>> feed_data;
		HashMap<String, String> resultfeed	=	new HashMap<String, String>();

		protected ImageLoader imageLoader;

		public SubmitAdapter(Context c, ArrayList<HashMap<String, String>> arraylist) {
			this.context = c;
			feed_data = arraylist;
			imageLoader = ImageLoader.getInstance();
		}

		@Override
		public int getCount() {
			return feed_data.size();
		}

		@Override
		public Object getItem(int position) {
			return feed_data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View	itemView	=	convertView;
			// Inflates only when no recycled view is given; a recycled view keeps its old image
			// and padding until they are set again below.
			if (itemView == null) {
				inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate( R.layout.c_submit_imageurl, parent,false);
			} 
			
			resultfeed = feed_data.get(position);
			ResizableImageView imgurl	=	(ResizableImageView) itemView.findViewById(R.id.Feed_imgurl);
			imageLoader.displayImage(resultfeed.get(SubmitActivity.TAG_PRODUCT_URL1),imgurl,ElvatecSettings.Options.options);
			// padding marks the selected image
			if(SubmitActivity.selected_position	==	position) {
				imgurl.setPadding(3,	3,	5,	3);
			}
			else	{
				imgurl.setPadding(0,	0,	0,	0);
			}
			return itemView;
		}
	}
