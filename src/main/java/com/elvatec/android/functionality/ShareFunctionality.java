/*
 * Opens Android share choosers for the app or for one product and logs an analytics event each
 * time. share loads the product image synchronously and writes it to one fixed file on external
 * storage. It attaches that file when an image was loaded; otherwise only the text is shared.
 */
package com.elvatec.android.functionality;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.parsingobjects.Pin;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public final class ShareFunctionality {
	

	public static void share_app(Context context) {
		Intent sendIntent = null;

		sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Check out the elvatec app");
		sendIntent.putExtra(Intent.EXTRA_TEXT,	"Discover the coolest products in India handpicked for you-"+ElvatecSettings.ELVATEC_PLAYSTORE_URL);
		// The chooser makes the user pick a target each time instead of using a remembered
		// default.
		context.startActivity(Intent.createChooser(sendIntent,
				"Share elvatec"));
		HashMap<String, String> data_app = new HashMap<String, String>();
        data_app.put("type", "App");
        ElvatecEventsClass.LogEvent(context,ElvatecEventsClass.SHARE_APP,data_app);
		Toast.makeText(context, "Share elvatec", Toast.LENGTH_SHORT)	.show();
	}
	
	
	public static void share(Context context, Pin pinshare,String from) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("product_url", pinshare.getProductDetail());
		data.put("type", "product");
		data.put("pin_id",pinshare.getId());
		data.put("from", from);
		try {
			Toast.makeText(context, "Share product",Toast.LENGTH_LONG).show();
			
	          ImageSize targetSize = new ImageSize(80, 50); 
	          // loadImageSync blocks the calling thread until the image is loaded or fails.
	          Bitmap bitmap=ImageLoader.getInstance().loadImageSync(pinshare.getProductUrlhd(),ElvatecSettings.Options.options);
	          // fall back to the normal-size image when the HD one can't be loaded
	          if(bitmap==null)
	          {
	        	  bitmap=ImageLoader.getInstance().loadImageSync(	pinshare.getProductUrl(),ElvatecSettings.Options.options);
	          }
              
			File root = Environment.getExternalStorageDirectory();
			 File cachePath = new File(
			 root.getAbsolutePath() + "/elvatec_share.jpg");
	         // Every share writes to the same path; if the file exists, createNewFile leaves it
	         // and the stream below overwrites it.
	         cachePath.createNewFile();
	         FileOutputStream ostream = new FileOutputStream(cachePath);
	         if (bitmap != null) {
	        	 // For PNG, the quality argument of 50 is ignored.
	        	 bitmap.compress(Bitmap.CompressFormat.PNG, 50, ostream);
	         }
	         ostream.close();
	         
	         
				Intent i = new Intent();
				i.setAction(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this elvatec item.");
				i.putExtra(android.content.Intent.EXTRA_TEXT, "I discovered this awesome product at "+pinshare.getProductDetail());
				i.putExtra(android.content.Intent.EXTRA_TITLE, "I discovered this awesome product at "+pinshare.getProductDetail());
				// Without a bitmap the file is still created but left empty, and the intent stays
				// text/plain with no attachment.
				if (bitmap != null) {
					i.setType("image/*");
					i.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(cachePath));
				}
				context.startActivity(Intent.createChooser(i, "Share product"));
		} catch (Exception e) {
			// Any failure, such as unwritable storage, ends here, and the exception text is added
			// to the event data.
			Toast.makeText(context, "Something went wrong, try again!",Toast.LENGTH_LONG).show();
			e.printStackTrace();
			data.put("Exception", e + "");
		}
		// Logged after the try block, so both success and failure record the event.
		ElvatecEventsClass.LogEvent(context,ElvatecEventsClass.SHARE_ACTIVITY,data);
	}
	
	private boolean isPackageInstalled(String packagename, Context context) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}

}
