/*
 * Lets the user take a photo or pick one from the gallery, crops it with the system crop activity,
 * and uploads the cropped image to an image-search API. onActivityResult ties the steps together
 * by request code: a camera or gallery result starts a crop, and a crop result compresses the
 * bitmap and uploads it. A response whose status is "ok" copies qimg, hid and url into a static
 * map, then starts SubcategoryActivity with that map and the bitmap before closing. fileUri is
 * kept across recreation so the camera result can still find its file.
 */
package com.elvatec.android.search.imagesearch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.UploadImageClass;

import elvatec.jsonparser.ProfilePicHttpClient;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class ImageSearchActivity extends Activity {

    /**
     * Set by captureImage before the camera is launched and read back when the camera result
     * arrives. It is saved in onSaveInstanceState because the activity may be recreated while the
     * camera app is open.
     */
    private Uri fileUri; // file url to store image/video
    private ImageView preview;
    /**
     * PNG bytes of the cropped bitmap, size-checked and then uploaded as the "media" file part.
     */
    private byte[] imagebyte;
    private Bitmap bitmap;
    private UserDatabaseHandler user;
    private Spinner spinnercat, spinnersubcat;
    private ArrayAdapter<CharSequence> subcat_adapter;
    private LinearLayout linearLayout_selection;
    private ProgressBar progressBar;
    private  TextView camera;
    private  TextView gallery;
    /**
     * Sent with the image-search analytics event on every resume.
     */
    private HashMap<String, String> logdata = new HashMap<String, String>();
    private String CAT = "Home";
    private String SUBCAT = "";
    /**
     * Static, so it outlives any single activity instance, and each successful upload overwrites
     * its qimg, hid and url keys.
     */
    private static HashMap<String, String> intent_extraa = new HashMap<String, String>();

    public static HashMap<String, String> getImgurl() {
        // Returns the shared map object itself, so callers see later writes.
        return intent_extraa;
    }

    public static void setImgurl(HashMap<String, String> extraa) {
        // Replaces the shared map; later uploads write into whichever map was set here.
        intent_extraa = extraa;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagesearch);
        user = new UserDatabaseHandler(this);
        camera = (TextView) findViewById(R.id.camera);
        preview = (ImageView) findViewById(R.id.preview);
        linearLayout_selection = (LinearLayout) findViewById(R.id.linearLayout_selection);
        final LinearLayout done_instructions_linear = (LinearLayout) findViewById(R.id.done_instructions_linear);
        done_instructions_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done_instructions_linear.setVisibility(View.GONE);
            }
        });
        ImageView guidelines = (ImageView) findViewById(R.id.guidelines);
        guidelines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done_instructions_linear.setVisibility(View.VISIBLE);
            }
        });

        Button done_instructions_btn = (Button) findViewById(R.id.done_instructions_btn);
        done_instructions_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done_instructions_linear.setVisibility(View.GONE);
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progress);

        setBitmap(null);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // capture picture
                captureImage();
            }
        });
        gallery = (TextView) findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callGallery();
            }
        });

        if (getBitmap() != null) {
            captureImage();
        }

        // Checking camera availability
        if (!UploadImageClass.isDeviceSupportCamera(this)) {
            // This check runs after the listeners are wired. On a device without a camera the
            // activity closes, so the gallery option cannot be used either.
            Toast.makeText(getApplicationContext(), "Sorry! Your device doesn't support camera", Toast.LENGTH_LONG).show();
            // will close the activity if the device doesn't have camera
            finish();
        }
    }

    /*
     * Capturing Camera Image will lauch camera app requrest image capture
     */
    private void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The uri is stored in the field before launching so the CAMERA result branch can hand the
        // same file to the crop step.
        fileUri = UploadImageClass.getOutputMediaFileUri(ElvatecSettings.MEDIA_TYPE_IMAGE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // start the image capture Intent
        startActivityForResult(intent, ElvatecSettings.CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
    }

    public void callGallery() {
        // in onCreate or any event where your want the user to
        // select a file
        try {
            // The picked image comes back as data.getData() under GALLERY_CAPTURE_REQUEST_CODE;
            // the catch covers a failure to start the picker.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, ElvatecSettings.GALLERY_CAPTURE_REQUEST_CODE);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saving file uri to bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save file url in bundle as it will be null on screen orientation
        // changes
        outState.putParcelable("file_uri", fileUri);
    }

    /*
     * Here we restore the fileUri again
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // get the file url
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    /**
     * Receiving activity result method will be called after closing the camera
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled or failed result from any step, including crop and gallery, only shows a
        // toast and leaves the screen open.
        if (resultCode == RESULT_OK) {
            String mediaStorageDir = UploadImageClass.getFolder()
                    .getPath();
            // Type = stores the type of Media
            String mediaType = "image/jpeg";
            if (requestCode == ElvatecSettings.CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
                // The crop is requested first; its result arrives later as a separate
                // onActivityResult call with the crop request code.
                performCrop(fileUri);
                UploadImageClass.galleryAddPic(this, fileUri);
            } else if (requestCode == ElvatecSettings.CAMERA_CAPTURE_CROP_PIC_CODE) {
                if (resultCode == RESULT_OK) {
                    try {
                        // A crop result with no data or no "data" bitmap throws
                        // NullPointerException. The catch below closes the activity with a failure
                        // toast.
                        Bundle extras = data.getExtras();
                        // get the cropped bitmap
                        Bitmap selectedBitmap = extras.getParcelable("data");
                        // Set the cropped image to be shown in layout
                        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 does not change the output.
                        selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);
                        linearLayout_selection.setVisibility(View.INVISIBLE);
                        preview.setVisibility(View.VISIBLE);
                        preview.setImageBitmap(selectedBitmap);
                        setBitmap(selectedBitmap);
                        imagebyte = outstr.toByteArray();


                        // Integer division rounds down. For example, 308,223 bytes gives 300 and
                        // is uploaded, while 308,224 bytes gives 301 and is rejected.
                        int kilobytes = (imagebyte.length / 1024);
                        if (kilobytes <= 300) {

                            new AsyncTask<Void, Void, JSONObject>() {
                                @Override
                                protected void onPreExecute() {
                                    progressBar.setVisibility(View.VISIBLE);
                                    super.onPreExecute();
                                }

                                @Override
                                protected JSONObject doInBackground(Void... p1) {
                                    // Starts as an empty object, and any failure below leaves it
                                    // empty. onPostExecute then throws on getString("status"),
                                    // which leads to the finish-and-toast path.
                                    JSONObject js = new JSONObject();
                                    try {
                                        String elvatec_url = ElvatecSettings.APICall.ELVATEC_IMAGE_UPLOAD;
                                        try {
                                            // Authenticates with the stored user's token as a
                                            // bearer header. The calls must go in order: open the
                                            // multipart connection, add the form and file parts,
                                            // finish, then read the response.
                                            ProfilePicHttpClient mProfilepicHttpClient = new ProfilePicHttpClient("Bearer " + user.Get_User().getToken(), elvatec_url);
                                            // make the connection
                                            mProfilepicHttpClient.connectForMultipart();

                                            // pass parameters
                                            mProfilepicHttpClient.addFormPart("user_id", String.valueOf(user.Get_User().getID()));
                                            mProfilepicHttpClient.addFormPart("client_id", GlobalApplication.getELVATEC_CLIENT_ID());

                                            mProfilepicHttpClient.addFilePart("media", "logo.jpg", imagebyte);

                                            mProfilepicHttpClient.finishMultipart();

                                            // get response
                                            String res = mProfilepicHttpClient.getResponse();
                                            js = new JSONObject(res);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        String error = e.getMessage();

                                    }
                                    return js;
                                }

                                @Override
                                protected void onPostExecute(JSONObject result) {

                                    try {
                                        if (result != null && !result.equals("")) {

                                            progressBar.setVisibility(View.GONE);

                                            // Any status other than "ok" hides the progress bar
                                            // and leaves the activity open with no message.
                                            if (result.getString("status").equals("ok")) {
                                                // If qimg is present but hid or url is missing,
                                                // getString throws and the catch closes the activity
                                                // with a failure toast.
                                                if (result.has("qimg")) {
                                                    intent_extraa.put("qimg", result.getString("qimg"));
                                                    intent_extraa.put("hid", result.getString("hid"));
                                                    intent_extraa.put("url", result.getString("url"));

                                                }
                                                Intent subcat = new Intent(ImageSearchActivity.this, SubcategoryActivity.class);
                                                // The shared HashMap travels as a Serializable
                                                // extra, and the bitmap below as a Parcelable extra.
                                                subcat.putExtra("intent_extraa", intent_extraa);
                                                subcat.putExtra("bitmap", getBitmap());
                                                startActivity(subcat);
                                                finish();
                                            }
                                        } else {
                                            finish();
                                            Toast.makeText(getApplicationContext(), "Failed! Please try again ", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        finish();
                                        Toast.makeText(getApplicationContext(), "Failed! Please try again ", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            }.execute(null, null, null);
                        } else {
                            // The oversized image stays in the preview; the user has to pick or
                            // capture again.
                            Toast.makeText(getApplicationContext(),
                                    "Try uploading a low size image!", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        finish();
                        Toast.makeText(getApplicationContext(),
                                "Failed! Please try again ", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            } else if (requestCode == ElvatecSettings.GALLERY_CAPTURE_REQUEST_CODE) {
                // A gallery result with no data is ignored without any message.
                if (data != null) {
                    try {
                        performCrop(data.getData());
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(),
                                "Sorry! Time out, Please try again ", Toast.LENGTH_SHORT)
                                .show();
                        e.printStackTrace();
                    }
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // user cancelled Image capture
            Toast.makeText(getApplicationContext(),
                    "User cancelled image capture", Toast.LENGTH_SHORT)
                    .show();
        } else {
            // failed to capture image
            Toast.makeText(getApplicationContext(),
                    "Sorry! Failed to capture image", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /*
     * Display image from a path to ImageView
     */
    private void previewCapturedImage() {
        // Decodes the file at fileUri at one eighth of its width and height, e.g. 4000x3000
        // becomes 500x375, and stores it as the current bitmap. A null fileUri is caught as
        // NullPointerException.
        try {
            // bimatp factory
            BitmapFactory.Options options = new BitmapFactory.Options();

            Bitmap bitmap = null;
            // downsizing image as it throws OutOfMemory Exception for larger
            // images
            options.inSampleSize = 8;
            bitmap = BitmapFactory.decodeFile(fileUri.getPath(), options);
            setBitmap(bitmap);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Asks a crop activity to return the cropped bitmap inline in the "data" extra, which the crop
     * branch of onActivityResult reads. If no activity handles the crop action, only a toast is
     * shown and the flow stops there.
     */
    private void performCrop(Uri picUri) {
        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            cropIntent.setDataAndType(picUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            // output of the cropped bitmap
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, ElvatecSettings.CAMERA_CAPTURE_CROP_PIC_CODE);
        }
        //respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            //display an error message
            String errorMessage = "This device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onResume() {
        super.onResume();
        // Each resume opens an analytics session, closed in onPause, and logs the image-search
        // event again.
        Amplitude.getInstance().startSession();
        ElvatecEventsClass.LogEvent(ImageSearchActivity.this, ElvatecEventsClass.SEARCH_PRODUCT_IMAGE, logdata);
    }

    public void onStop() {
        super.onStop();
    }

    public void onPause() {
        super.onPause();
        Amplitude.getInstance().endSession();
    }

}
