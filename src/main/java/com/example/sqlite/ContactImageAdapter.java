/*
 * Binds a list of Contact items to grid rows. Each row is inflated once from the given layout, and
 * its name and image views are cached in an ImageHolder stored as the view's tag. Recycled rows
 * reuse that holder. The image bytes are decoded again on every bind.
 */
package com.example.sqlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import elvatec.jsonparsing.R;

import java.util.ArrayList;

/**
 * Grid cells of stored products: the image decoded from its bytes, and the name line below it.
 */
public class ContactImageAdapter extends ArrayAdapter<Contact> {
	Context context;
	int layoutResourceId;
	/**
	 * Holds the same list that is passed to super, so position here matches the adapter's count.
	 */
	ArrayList<Contact> data = new ArrayList<Contact>();

	public ContactImageAdapter(Context context, int layoutResourceId, ArrayList<Contact> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ImageHolder holder;

		// A recycled row already carries its holder, so findViewById runs only when a row is first
		// inflated.
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ImageHolder();
			holder.txtTitle = (TextView) row.findViewById(R.id.instore_name);
			holder.imgIcon = (ImageView) row.findViewById(R.id.instore_image);
			row.setTag(holder);
		} else {
			holder = (ImageHolder) row.getTag();
		}

		Contact picture = data.get(position);
		holder.txtTitle.setText(picture.getName());
		// Bytes that are not an image decode to null and leave the cell without a picture.
		byte[] outImage = picture.getImage();
		// A null byte array is not decoded and clears the cell's image.
		Bitmap theImage = outImage == null ? null : BitmapFactory.decodeByteArray(outImage, 0, outImage.length);
		holder.imgIcon.setImageBitmap(theImage);
		return row;
	}

	static class ImageHolder {
		ImageView imgIcon;
		TextView txtTitle;
	}
}
