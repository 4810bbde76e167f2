package com.elvatec.android.functionality;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.elvatec.android.application.settings.ElvatecSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera and gallery helpers. The file for the next camera photo is made by the static
 * getOutputMediaFileUri, and getImagePath returns the path of the last one made.
 */
public class UploadImageClass {

	private static final String TAG = UploadImageClass.class.getName();
	// Folder under the device's public Pictures folder.
	private static final String IMAGE_DIRECTORY_NAME = "Elvatec";
	// decodeFileForCamera halves the image until neither side is above this.
	private static final int REQUIRED_SIZE = 512;

	private static String imagePath = "";
	private final Activity activity;

	public UploadImageClass(Activity activity) {
		this.activity = activity;
	}

	public static boolean isDeviceSupportCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public static File getFolder() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				IMAGE_DIRECTORY_NAME);
	}

	/**
	 * A new time-stamped file in getFolder() for the camera to write to. Returns null for any type
	 * other than MEDIA_TYPE_IMAGE or when the folder cannot be made.
	 */
	public static Uri getOutputMediaFileUri(int type) {
		if (type != ElvatecSettings.MEDIA_TYPE_IMAGE) {
			return null;
		}
		File folder = getFolder();
		if (!folder.exists() && !folder.mkdirs()) {
			Log.d(TAG, "could not create " + folder.getPath());
			return null;
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(folder, "IMG_" + timeStamp + ".jpg");
		imagePath = file.getAbsolutePath();
		return Uri.fromFile(file);
	}

	/**
	 * Asks the media scanner to add the photo so it shows in the device gallery.
	 */
	public static void galleryAddPic(Context context, Uri uri) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(uri);
		context.sendBroadcast(mediaScanIntent);
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Decodes the file scaled down by a power of two so neither side is above REQUIRED_SIZE, or
	 * returns null when the file is not an image.
	 */
	public Bitmap decodeFileForCamera(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);

		int scale = 1;
		while (bounds.outWidth / scale > REQUIRED_SIZE || bounds.outHeight / scale > REQUIRED_SIZE) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The file path behind a gallery content Uri, or the Uri's own path when the media store has
	 * none.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(contentUri, projection, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path != null ? path : contentUri.getPath();
	}

}
