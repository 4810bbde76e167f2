/*
 * Renders parallel label and key lists as a single-choice list in which positions 0, 6, 12 and so
 * on are headers and every other position is a radio-button row. mSelectedItem holds the chosen
 * position. Tapping a row or its radio button stores that row's position, rebinds all rows so only
 * that one is checked, and pushes the row's key, URL and label into SubcategoryActivity's static
 * setters.
 */
package com.elvatec.android.search.imagesearch;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecSettings;

import elvatec.jsonparsing.R;

import java.util.ArrayList;

public class SubcategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * -1 matches no position, so all radio buttons start unchecked.
	 */
	public int mSelectedItem =-1;
	private ArrayList<String> itemsData;
	private ArrayList<String> itemsData_key;
	
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_ITEM = 0;

	// Constructor
	public SubcategoryAdapter(ArrayList<String> itemsData,ArrayList<String> itemsData_key) {
		this.itemsData = itemsData;
		this.itemsData_key=itemsData_key;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder holder;
		
		// viewType comes from getItemViewType, and any value other than the two constants throws.
		if(viewType == TYPE_ITEM){
		View itemLayoutView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.cardview_layout, null);
		holder= new viewHolderItem(itemLayoutView);
		}else if(viewType == TYPE_HEADER){
			View itemLayoutView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.cardview_header_layout, null);
			holder= new viewHolderHeader(itemLayoutView);
		}else{
			throw new RuntimeException("Error!!");
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		
		
		if (viewHolder instanceof viewHolderItem) {
			viewHolderItem vhi=(viewHolderItem)viewHolder;
		// itemsData, itemsData_key and ElvatecSettings.subcategoryurl are all indexed by the
		// adapter position, header slots included, so each needs at least getItemCount() entries
		// or binding throws an index error.
		vhi.txtViewTitle.setText(itemsData.get(position));
		vhi.subcategory=itemsData_key.get(position);
		 vhi.display_name=itemsData.get(position);
		 vhi.subcategoryurl=ElvatecSettings.subcategoryurl[position];
		 // Holders are recycled, so the check state is recomputed from mSelectedItem on every bind
		 // instead of being kept in the view.
		 vhi.radioButton.setChecked(position == mSelectedItem);
		 } else if (viewHolder instanceof viewHolderHeader){
		viewHolderHeader vh=(viewHolderHeader)viewHolder;
		// The header text comes from the same label list at the header's position.
		vh.item_header.setText(itemsData.get(position));
		}
	}

	@Override
	public int getItemCount() {
		return this.itemsData.size();
	}
	
	@Override
	public int getItemViewType(int position) {
	    // For example, position 12 gives 12 % 6 == 0 and is a header, while positions 7 through 11
	    // are items.
	    return (position % 6 == 0) ? TYPE_HEADER: TYPE_ITEM;
	}

	public class viewHolderItem extends RecyclerView.ViewHolder{
		public TextView txtViewTitle;
		RadioButton radioButton;
		String subcategory;
		String subcategoryurl;
		String display_name;
		

		public viewHolderItem(View itemLayoutView) {
			super(itemLayoutView);
			radioButton=(RadioButton)itemLayoutView.findViewById(com.payu.india.R.id.radio);
			txtViewTitle = (TextView) itemLayoutView.findViewById(R.id.item_title);

			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// notifyDataSetChanged rebinds every visible row, which unchecks the
					// previously selected one.
					mSelectedItem = getPosition();
					notifyDataSetChanged();
					// These fields hold the values from this holder's latest bind, so the activity
					// receives the data of the row actually tapped.
					SubcategoryActivity.setSubCategory(subcategory);
					
					SubcategoryActivity.setSubCategoryurl(subcategoryurl);
					SubcategoryActivity.setdisplay_name(display_name);
				}
			};
			// Both the whole row and the radio button share one listener, so either tap selects
			// the row.
			itemView.setOnClickListener(clickListener);
			radioButton.setOnClickListener(clickListener);
		

		}

	}
	public class viewHolderHeader extends RecyclerView.ViewHolder{
		TextView item_header;
		

		public viewHolderHeader(View itemLayoutView) {
			super(itemLayoutView);
			item_header=(TextView)itemLayoutView.findViewById(R.id.item_header);

		}

	}

}
