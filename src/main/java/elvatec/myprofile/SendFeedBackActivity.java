/*
 * Collects a feedback title, sender name and message, validates them, and posts them with a fixed
 * set of auth fields through SubmitSaveprofileFunctionality, closing the screen once the server
 * accepts. Tapping the screenshot area opens the gallery. onActivityResult re-encodes the picked
 * or captured image as JPEG and shows it only if that result is at most 300 KB. uploadpic is
 * created by callCamera or callGallery before the picker starts and is read back in
 * onActivityResult, so one of those calls must come first. Amplitude sessions follow onResume and
 * onPause.
 */
package elvatec.myprofile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.SubmitSaveprofileFunctionality;
import com.elvatec.android.functionality.UploadImageClass;

import elvatec.jsonparsing.R;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendFeedBackActivity extends Activity {
	
	private static final String TAG = SendFeedBackActivity.class.getName();
	private EditText editTextTitle,editTextSender,editTextMessage;
	private ImageView setScreenshotImageview; 
	private ActionBar actionBar;
	private RadioButton radioButton;
	private Button btnSendmessage;
	
	private UploadImageClass uploadpic;
	public static final int MEDIA_TYPE_IMAGE = 1;
	/**
	 * The two request codes route onActivityResult to the camera or gallery branch; any other code
	 * matches neither branch and nothing happens.
	 */
	private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
	private static final int GALLERY_CAPTURE_REQUEST_CODE = 200;
	private String selectedImagePath,imgPath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_send_feedback);
		enableActionBar(true);
		editTextTitle = (EditText)findViewById(R.id.editTextTitle);
		editTextSender = (EditText)findViewById(R.id.editTextSender);
		setScreenshotImageview = (ImageView)findViewById(R.id.setScreenshotImageview);
		editTextMessage = (EditText)findViewById(R.id.editTextMessage);
		btnSendmessage = (Button)findViewById(R.id.sendfeedbackmessage);
		// The screenshot area goes straight to the gallery; the camera is reachable only through
		// callSelector.
		setScreenshotImageview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callGallery();
			}
		});
		btnSendmessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(SendFeedBackActivity.this, R.anim.image_click));
				String Title,Sender,Message;
				//extract text
				Title = editTextTitle.getText().toString();
				Sender = editTextSender.getText().toString();
				Message = editTextMessage.getText().toString();
				
				// Fields are checked in the order title, sender, message, and only the first
				// failing field gets an error. Title and sender must be non-empty and contain only
				// letters, digits, underscore or hyphen; the message, written as sentences, need
				// only hold some text.
				if (!isValidUsername(Title)) {
					editTextTitle.setError("Invalid title. Characters allowed: a-zA-Z, 0-9, _-");
				} else if (!isValidUsername(Sender)) {
					editTextSender.setError("Invalid Name. Characters allowed: a-zA-Z, 0-9, _-");
				} else if (Message.trim().equals("")) {
					editTextMessage.setError("Message required");
				} else {
					// Besides the three fields, fixed values mark a new user with auth type
					// "elvatec" and empty social fields, and api_call carries the feedback call
					// from ElvatecSettings.
					HashMap<String, String> tempidHashMap = new HashMap<String, String>();
					
					tempidHashMap.put("title", Title);
									
					tempidHashMap.put("sender", Sender);
					
					tempidHashMap.put("message", Message);
					
					tempidHashMap.put("new_user", "yes");
					
					tempidHashMap.put("social_auth_username", "");
					
					tempidHashMap.put("social_auth_id", "");
					
					tempidHashMap.put("social_auth_firstname", "");
					
					tempidHashMap.put("social_auth_lastname", "");
										
					tempidHashMap.put("auth_type","elvatec");
					
					tempidHashMap.put("social_auth_type", "auth_user");
					
					tempidHashMap.put("social_access_token", "");

					tempidHashMap.put("api_call", ElvatecSettings.APICall.ELVATEC_SEND_FEEDBACK);
					// The user is told and the screen closes once the server has taken the
					// feedback; a failed send keeps the form to try again.
					new SubmitSaveprofileFunctionality(SendFeedBackActivity.this, tempidHashMap) {
						@Override
						protected void onAnswered(boolean saved) {
							Toast.makeText(SendFeedBackActivity.this, saved ? "Thanks! Your feedback has been sent." : "Error, please try again!", Toast.LENGTH_LONG).show();
							if (saved)
								finish();
						}
					};
				}
				
				
				
			}
		});
		
		
	}
	
	/**
	 * With false the action bar is left untouched; with true, the home button and back icon make
	 * the tap arrive as android.R.id.home, which onOptionsItemSelected turns into finish.
	 */
	private void enableActionBar(boolean enable) {
		if (enable) {
			actionBar = getActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.back);
		}
	}
	
	/**
	 * Validates an e-mail address against a pattern.
	 */
	private boolean isValidEmail(String email) {
		String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	private boolean isValidUsername(String uname) {

		// The * alone would accept an empty string, so emptiness is ruled out before matching:
		// "bug_report-2" passes, "bug report" fails on the space and "" fails without being
		// matched.
		String Uname_PATTERN = "[_a-zA-Z0-9-]*";
		boolean valid = false;
		if (!uname.equals("")) {
			Pattern pattern = Pattern.compile(Uname_PATTERN);
			Matcher matcher = pattern.matcher(uname);
			valid = matcher.matches();
		}
		return valid;

	}

	private boolean isValidPassword(String pass) {

		boolean valid = false;
		// Valid when non-empty and free of '&': "abc1" passes, "abc&1" fails.
		if (!pass.equals("") && !pass.contains("&")) {
			valid = true;
		}
		return valid;

	}
	
	
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume starts a session and logs the event again, including the return from the
		// gallery or camera, since those screens pause this one.
		Amplitude.startSession();
		Amplitude.logEvent("Report Problem");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with startSession in onResume.
		Amplitude.endSession();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/*
	 * IMAGE PICKER ROUTINE
	 */
	
	public void callSelector() {
		// Dialog positions follow this array order: 0 opens the camera, 1 the gallery; Cancel only
		// closes the dialog.
		String[] option = {"Camera","Gallery",};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,option);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Upload a Picture:");
        builder.setNegativeButton("Cancel", null);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int dailog_pos) {
                if (dailog_pos == 0) {
                    callCamera();
                } 
                if (dailog_pos == 1) {
                     callGallery();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	public void callCamera() {
    	try {
			// Created before the intent starts because onActivityResult reads the captured file's
			// path back from this helper.
			uploadpic = new UploadImageClass(SendFeedBackActivity.this);
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write the photo to the file the helper chose rather
			// than return it in the result intent.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,UploadImageClass.getOutputMediaFileUri(MEDIA_TYPE_IMAGE));
			startActivityForResult(takePictureIntent,CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
		} catch (Exception e) {
			Toast.makeText(SendFeedBackActivity.this, "Please try again", Toast.LENGTH_LONG).show();
		}
    }
	
	
	public void callGallery() {
    	try {
			// Recreated here as well so onActivityResult can turn the picked content URI into a
			// file path.
			uploadpic = new UploadImageClass(SendFeedBackActivity.this);
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent,GALLERY_CAPTURE_REQUEST_CODE);
		} catch (Exception e) {
			Toast.makeText(SendFeedBackActivity.this, "Please try again", Toast.LENGTH_LONG).show();
		}
    }
	
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		// Cleared on every result, so a cancelled or failed pick leaves no earlier path behind.
		selectedImagePath = "";
		if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				try {
					// successfully captured the image
					// display it in image view
					selectedImagePath = uploadpic.getImagePath();
					
				    // Decoded, re-encoded as JPEG at quality 90 into memory and measured in whole
				    // kilobytes by integer division: 308,223 bytes gives 300 and is accepted,
				    // 308,224 gives 301 and is refused. Any exception, such as a decode returning
				    // null, ends in the time-out toast.
				    ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
				    Boolean succesfullBoolean = uploadpic.decodeFileForCamera(selectedImagePath).compress(Bitmap.CompressFormat.JPEG, 90, byteArrayBitmapStream);
				    byte[] img = byteArrayBitmapStream.toByteArray();
				    int imageLength = img.length / 1024;
					
					//sample size limit
					if (imageLength <= 300 && succesfullBoolean) {
						// Decoded a second time for display; the compressed bytes serve only the
						// size check.
						setScreenshotImageview.setImageBitmap(uploadpic.decodeFileForCamera(selectedImagePath));
					} else {
						Toast.makeText(getApplicationContext(), imageLength+" Image size should be less than 300KB", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),"Sorry! Time out, Please try again" + resultCode, Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == RESULT_CANCELED) {
				try {
					// user cancelled Image capture
					Toast.makeText(getApplicationContext(),"User cancelled image capture", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),"Sorry! Time out, Please try again" + resultCode, Toast.LENGTH_SHORT).show();
				}
			} else {
				try {
					// failed to capture image
					super.onActivityResult(requestCode, resultCode, data);
					Toast.makeText(getApplicationContext(),"Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),"Sorry! Time out, Please try again" + resultCode, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == GALLERY_CAPTURE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				try {
					// successfully picked the image
					// display it in image view
					if (data == null) {
						return;
					}
					Uri selectedImageUri = data.getData();
					// Maps the gallery URI to a file path so the same decode and 300 KB check as
					// the camera branch apply.
					selectedImagePath = uploadpic.getRealPathFromURI(selectedImageUri);
					ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
				    Boolean succesfullBoolean = uploadpic.decodeFileForCamera(selectedImagePath).compress(Bitmap.CompressFormat.JPEG, 90, byteArrayBitmapStream);
				    byte[] img = byteArrayBitmapStream.toByteArray();
				    int imageLength = img.length / 1024;
					if (imageLength <= 300 && succesfullBoolean) {
						setScreenshotImageview.setImageBitmap(uploadpic.decodeFileForCamera(selectedImagePath));
					} else {
						Toast.makeText(getApplicationContext(), imageLength+" Image size should be less than 300KB", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),"Sorry! Time out, Please try again ", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			} else {
				try {
					if (resultCode == RESULT_CANCELED) {
						// user cancelled image upload
						Toast.makeText(getApplicationContext(),	"User cancelled image upload", Toast.LENGTH_SHORT).show();
					} else {
						// failed to upload image
						Toast.makeText(getApplicationContext(),	"Sorry! Failed to upload image" + resultCode, Toast.LENGTH_SHORT).show();
						// As in the camera branch, only results that are neither OK nor cancelled
						// reach the superclass handler.
						super.onActivityResult(requestCode, resultCode, data);
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),"Sorry! Time out, Please try again ", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item, shown as the back icon, closes the screen; any other item goes to the
		// default handler.
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			 finish();
			handled = true;
			return handled;
		default:
			handled = super.onOptionsItemSelected(item);
			return handled;
		}
	}
}
