/*
 * Binds pins to grid cards: each card shows the product's square image with a load-progress bar
 * and a heart reflecting the pin's hearted flag. Tapping the image flips that flag and the heart,
 * then calls FirstTimeExp.manageHeartSaves so the activity's selection list follows. The adapter
 * holds the activity's own list, so items added there appear after notifyDataSetChanged.
 */
package com.elvatec.android.firsttimeexp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.util.ResizableImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import elvatec.jsonparsing.R;

import java.util.ArrayList;

public class FirstTimeExpAdapter extends ArrayAdapter<Pin> {

	LayoutInflater inflater;
	/**
	 * Overwritten on every getView call and every tap; it holds whichever pin was handled last,
	 * not this row's pin.
	 */
	Pin pin = new Pin();
	Context context;
	private ArrayList<Pin> pins;
	ProgressBar progressBar_img;

	public FirstTimeExpAdapter(Context context, ArrayList<Pin> _pin) {
		super(context, 0, _pin);
		// Keeps the same list the activity mutates, rather than a copy, so appends there show up
		// here.
		this.pins = _pin;
		this.context = context;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Caches a card's child views in its tag so recycled cards skip findViewById.
	 */
	static class ViewHolderItem {
		ImageView imgSaveBtn;
		ProgressBar progressBar_img;
		ResizableImageView imgurl;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolderItem viewHolder;
		if (convertView == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.ftexp_card_layout, parent,
					false);

			viewHolder = new ViewHolderItem();
			viewHolder.progressBar_img = (ProgressBar) convertView
					.findViewById(R.id.progress_img);

			viewHolder.imgurl = (ResizableImageView) convertView
					.findViewById(R.id.imgProduct);

			
			viewHolder.imgSaveBtn = (ImageView) convertView.findViewById(R.id.imgSaveBtn);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		// Recycled cards keep old images and hearts, so both are reset here from the current pin.
		pin = pins.get(position);
		if (pin != null) {
			
			if (pin.getIsHearted()) {
				viewHolder.imgSaveBtn.setImageResource(R.drawable.search_mysaves_unsel_new_ver);
			} else {
				viewHolder.imgSaveBtn.setImageResource(R.drawable.unsaved_btn_new_ver);
			}
			
			// A final alias so the loader and click listeners can reach this card's views.
			final ViewHolderItem item = viewHolder;
			
			ElvatecSettings.imageLoader.displayImage(pin
					.getProductSquareImage(), viewHolder.imgurl
					, ElvatecSettings.Options.options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
						item.progressBar_img.setProgress(0);
						item.progressBar_img.setVisibility(View.VISIBLE);
					}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
						Toast.makeText(context,
								"Out Of Memory error",
								Toast.LENGTH_LONG).show();
					}
					item.progressBar_img.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					item.progressBar_img.setVisibility(View.GONE);
				}
			}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view,
						int current, int total) {
					// Converts bytes to a percentage, e.g. 256 of 1024 gives 25.
					item.progressBar_img.setProgress(Math.round(100.0f
							* current / total));
				}
			});
			
			// tapping the image toggles the heart and updates the selection
			viewHolder.imgurl.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Re-reads the pin by the captured position, since the shared pin field may
					// point elsewhere by tap time.
					pin = pins.get(position);
					if(pin.getIsHearted())
					{
						item.imgSaveBtn.setImageResource(R.drawable.unsaved_btn_new_ver);
						pin.setIsHearted(false);
					}else{
						item.imgSaveBtn.setImageResource(R.drawable.search_mysaves_unsel_new_ver); 
						pin.setIsHearted(true);
					}
					// Flag and selection list both toggle on every tap, so they stay in step only
					// while every toggle goes through here.
					FirstTimeExp.manageHeartSaves(pin);
				}
			});

		}
		return convertView;
	}
	
}
