/*
 * Detail screen that reads a description string, a Bitmap and an id from the launching Intent and
 * shows the text and picture. Instore starts it with the keys imageadr, imagename and imageid.
 */
package com.example.sqlite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import elvatec.jsonparsing.R;

public class DisplayImageActivity extends Activity{
	Bitmap theImage;
	ImageView imageDetail;
	Button btnDelete;
	int imageId;
	TextView productdesc;
	String desc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain the productview and description views, or the setText and
		// setImageBitmap calls below fail on null.
		setContentView(R.layout.c_image_detailed_page);
		
		
		imageDetail = (ImageView) findViewById(R.id.productview);
		productdesc = (TextView) findViewById(R.id.description);

		Intent intent = getIntent();
		desc = intent.getStringExtra("imageadr");
		theImage = intent.getParcelableExtra("imagename");
		// With no imageid extra the id falls back to 20.
		imageId = intent.getIntExtra("imageid",20);
		productdesc.setText(desc);
		imageDetail.setImageBitmap(theImage);
	
	}

}
