/*
 * Builds and manages a row of size buttons for the product held in the shared static objPin.
 * showAvailableSizes adds one Button per entry of objPin's available sizes to a LinearLayout,
 * styled by stock and name length, and routes each click to manageSizeSelection. That handler
 * restyles the row and toggles the tapped size's flag. When a size becomes selected, it records
 * the id on objPin and in PaymentOptions.selected_size_id, which resetSelectedSizeId sets back to
 * 0. objPin must be filled first, and the layout's children must keep the size list's order.
 */
package com.elvatec.android.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elvatec.android.functionality.PaymentOptions;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.parsingobjects.ProductSizes;

import elvatec.jsonparsing.R;

public class MiscUtility {
	
	
	/**
	 * Shared product state read by both size methods; buttons and selection flags refer to its
	 * available sizes list by position.
	 */
	public static Pin objPin = new Pin();
	
	/**
	 * Full redeem message for a points gap, e.g. 40 gives "You are short by 40 points. Please earn
	 * more points to redeem this product."
	 */
	public static String getShortagePointText(int points_difference)
	{
		return "You are short by "+String.valueOf(points_difference)+" points. Please earn more points to redeem this product.";  
	}
	
	/**
	 * Compact form of the same gap for a detail view: 40 yields "40 pts short".
	 */
	public static String getShortagePointOnDetail(int points_difference)
	{		
		return String.valueOf(points_difference)+" pts short";
	}
	
	
	/**
	 * Appends buttons without removing existing children, so calling it twice on one layout
	 * duplicates the row and shifts the child-to-size index match that manageSizeSelection uses.
	 * Any exception, such as a missing sizes list, is only printed, and the buttons added so far
	 * remain.
	 */
	public static void showAvailableSizes(final Context context,final LinearLayout viewLayout)
	{
		try
		{
			int list_count = objPin.getAvailable_sizes().size();
			
			for (int j = 0; j < list_count; j++)
			{		
				final ProductSizes objSize = objPin.getAvailable_sizes().get(j);  
				int button_width = 90;
				int button_text_size = 17;
								
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				int dens=metrics.densityDpi;
				
				// Density picks the button size: high, xxhigh, xxxhigh and 420 dpi get 125 px and
				// 14 sp text; every other density, including low, xhigh and 400, keeps 90 px and
				// 17 sp.
				switch (dens) {
					case DisplayMetrics.DENSITY_HIGH:
							button_width = 125;
							button_text_size = 14;
						    break;
					case DisplayMetrics.DENSITY_LOW:
							button_width = 90;
							button_text_size = 17;
						    break;
					case DisplayMetrics.DENSITY_XHIGH:
							button_width = 90;
							button_text_size = 17;
						    break; 
					case DisplayMetrics.DENSITY_400:
							button_width = 90;
							button_text_size = 17;
						    break; 	
					case DisplayMetrics.DENSITY_XXHIGH:
							button_width = 125;
							button_text_size = 14;
						    break;
					case DisplayMetrics.DENSITY_XXXHIGH:
							button_width = 125;
							button_text_size = 14;
						    break;    
					case DisplayMetrics.DENSITY_420:
							button_width = 125;
							button_text_size = 14;
						    break;          
					default:
						button_width = 90;
						button_text_size = 17;
						break;						
					}
															
				LinearLayout.LayoutParams btn_layout_params;
				int btn_bg_resource = 0;
				int title_color = 0;
				
				Log.d("button_width - ",String.valueOf(button_width)  + " - " + String.valueOf(dens)); 
					
				// Only a quantity of exactly 0 counts as sold out (grey text, unavailable
				// drawables). Names shorter than three characters after trimming, such as "M" or
				// "XL", get a square of button_width per side; longer names wrap their width at
				// that height.
				if(objSize.getQuantity() == 0) {
					// dont show in colour
					if(objSize.getName().trim().length() < 3)
					{
						btn_bg_resource = R.drawable.size_unavailable_circle;
						btn_layout_params = new LinearLayout.LayoutParams(button_width, button_width);
					} else {
						btn_bg_resource = R.drawable.size_unavailable_rectangle;
						btn_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, button_width);
					}
					title_color = R.color.size_grey;
				} 
					else 
				{
					if(objSize.getName().trim().length() < 3)
					{
						btn_bg_resource = R.drawable.size_available_circle;
						btn_layout_params = new LinearLayout.LayoutParams(button_width, button_width);
					} else {
						btn_bg_resource = R.drawable.size_available_rectangle;
						btn_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, button_width);
					}
					title_color = R.color.size_darkgrey;
				}
				
				// Left margin of 15 px spaces the buttons apart.
				btn_layout_params.setMargins(15, 0, 0, 0);
											
				final Button btnSize = new Button(context);
				btnSize.setLayoutParams(btn_layout_params);
				// The tag holds the ProductSizes object itself, which manageSizeSelection reads
				// back to learn the stock and selection flag of the tapped button.
				btnSize.setId(objSize.getId());
				btnSize.setText(objSize.getName());
				btnSize.setTextSize(button_text_size);
				btnSize.setTextColor(context.getResources().getColor(title_color));
				btnSize.setBackgroundResource(btn_bg_resource);
				btnSize.setPressed(false);
				btnSize.setTag(objSize);
							
				viewLayout.addView(btnSize);
				
				// Every button gets the listener, sold-out ones too; the handler ignores those.
				btnSize.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						manageSizeSelection(context, btnSize, viewLayout);						
					}
				});
				
			}
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}				
				
	}
	
	//Handling size selection
	@SuppressWarnings("deprecation")
	public static void manageSizeSelection(Context context,Button btnSize,LinearLayout viewLayout)
	{
		
		try
		{
			ProductSizes current_size = (ProductSizes) btnSize.getTag();
				
			// Sizes with quantity 0 or less are skipped, so tapping a sold-out button changes
			// nothing.
			if(current_size.getQuantity() > 0)
			{						
				int size_btn_count = viewLayout.getChildCount();				
				// Child k is taken to be the button built from size k; every in-stock button is
				// reset to the plain look and its flag cleared before the tapped one is styled.
				for (int k = 0; k < size_btn_count; k++) 
				{	
					if(objPin.getAvailable_sizes().get(k).getQuantity() > 0) {
							Button btn = ((Button)viewLayout.getChildAt(k));
							btn.setBackgroundResource(objPin.getAvailable_sizes().get(k).getName().trim().length() < 3 ? R.drawable.size_available_circle : R.drawable.size_available_rectangle);
							btn.setTextColor(context.getResources().getColor(R.color.size_darkgrey));
							objPin.getAvailable_sizes().get(k).setIs_selected(false);
					}						
				}
					
					 // A size flagged as selected returns to the plain available look; otherwise
					 // it gets the filled selected drawable with white text.
					 if(current_size.is_selected()) 
					 {					
							btnSize.setBackgroundResource(current_size.getName().trim().length() < 3 ? R.drawable.size_available_circle : R.drawable.size_available_rectangle);
							btnSize.setTextColor(context.getResources().getColor(R.color.size_darkgrey));
							current_size.setIs_selected(false);
					 } else {
						 
						  if(current_size.getName().trim().length() < 3)
						  {
							  btnSize.setBackgroundResource(R.drawable.size_selected_circle);
							  btnSize.setTextColor(context.getResources().getColor(R.color.white));  
							  current_size.setIs_selected(true);
						  } else {
							  btnSize.setBackgroundResource(R.drawable.size_selected_rectangle);
							  btnSize.setTextColor(context.getResources().getColor(R.color.white));  
							  current_size.setIs_selected(true);
						  }
						  
							// The id is stored in both places; the PaymentOptions copy is the one
							// resetSelectedSizeId clears. The deselect branch above leaves both
							// ids unchanged.
							objPin.setSelected_size_id(current_size.getId());
							PaymentOptions.selected_size_id = current_size.getId();
							
							Log.d("sizeid - ",String.valueOf(objPin.getSelected_size_id())); 
							Log.d("sizename - ",current_size.getName()); 
					}
					
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Clears only the PaymentOptions copy; objPin's selected size id keeps its value.
	 */
	public static void resetSelectedSizeId()
	{
		PaymentOptions.selected_size_id = 0;
	}

}
