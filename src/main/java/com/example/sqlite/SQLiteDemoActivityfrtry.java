/*
 * Screen for submitting a product photo to the local database. On creation it fills latitude,
 * longitude and locality labels from the last known location and sets up a price seek bar with
 * lower and upper bound labels. It then shows a dialog offering the camera, the gallery or a web
 * view. A camera or gallery result is shown and PNG-encoded, and the save button gets a listener
 * that stores a description string with those bytes through DataBaseHandler and restarts this
 * activity. Location updates run between onResume and onPause.
 */
package com.example.sqlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatec.android.webview.WebViewActivity;

import elvatec.jsonparsing.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// SQLite DB sample

@SuppressLint("CutPasteId") public class SQLiteDemoActivityfrtry extends Activity implements LocationListener {
	
	/**
	 * onActivityResult switches on these request codes to tell a camera result from a gallery
	 * result.
	 */
	private static final int CAMERA_REQUEST = 1;
	private static final int PICK_FROM_GALLERY = 2;
    /**
     * Both are set in onCreate, which the lifecycle runs before onResume and onPause use them.
     */
    private LocationManager locationManager;
    private String provider;
	
	/**
	 * The save handlers read their text back, so whatever these labels show at save time ends up
	 * in the stored description.
	 */
	private TextView latituteField,longitudeField,editlocation,gettags,pricerange;
	Button addImage;
	GridView dataList;
	DataBaseHandler db;
	TextView textViewseek1,textViewseek2;
	ContactImageAdapter imageAdapter;
	SeekBar seekbar;
	Bitmap theImage;
	byte[] imageName;
	int imageId;
	ArrayList<Contact> imageArry = new ArrayList<Contact>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_bigimage);
		

		editlocation = (TextView) findViewById(R.id.addresssql);
		gettags = (TextView) findViewById(R.id.tags);
		
		latituteField = (TextView) findViewById(R.id.TextView02ltsql);
	    longitudeField = (TextView) findViewById(R.id.TextView04lgsql);
	    // Get the location manager
	    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	 // Define the criteria how to select the location provider -> use
	    // default
	    Criteria criteria = new Criteria();
	    // Empty criteria add no requirements, and enabledOnly false lets a currently disabled
	    // provider be chosen.
	    provider = locationManager.getBestProvider(criteria, false);
	    // This is null when the provider holds no cached fix, which the branch below handles with
	    // "?" labels.
	    Location location = locationManager.getLastKnownLocation(provider);

	    // Initialize the location fields
	    if (location != null) {
	      System.out.println("Provider " + provider + " has been selected.");
	      // Calling the listener directly fills the labels and address at once instead of waiting
	      // for the first update.
	      onLocationChanged(location);
	    } else {
	      latituteField.setText("?");
	      longitudeField.setText("?");

	    }


		
		
		seekbar = (SeekBar) findViewById(R.id.seekBarprize);
		textViewseek1 = (TextView)findViewById(R.id.price1);
		textViewseek2 = (TextView)findViewById(R.id.price2);
		// The start labels show progress p and p * 1.2 as a double. For example, progress 1000
		// shows "1000" and "1200.0".
		int mainvalue = seekbar.getProgress();
		textViewseek1.setText(""+mainvalue);
		double maxrange = mainvalue * 1.2;
		textViewseek2.setText(""+maxrange);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// onProgressChanged only records the value; the labels change when a touch starts and
			// when it ends, not while dragging.
			int progress = 0;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
				progress = progresValue;
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				int valuef = progress;
				int valueplus = valuef+500;
				textViewseek1.setText(""+valuef);
				textViewseek2.setText(""+valueplus);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release the labels show the final value and value + 500, for example 1000 and
				// 1500. textViewseek1 is what the save handlers parse as the price.
				int valuef = progress;
				int valueplus = valuef+500;
				textViewseek1.setText(""+valuef);
				textViewseek2.setText(""+valueplus);
			}
		});
		
		
		db = new DataBaseHandler(this);
		// Dialog positions 0, 1 and 2 follow this array's order, so the onClick branches must
		// change along with it.
		String[] items={"Take from Camera","Select from Gallery","Select from Url"};
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.select_dialog_item,items);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("Select a choice to submit a product");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int dailog_pos) {
				if (dailog_pos == 0) {
					callCamera();
				}
				if(dailog_pos == 1){
					callGallery();
				}
				if(dailog_pos == 2){
					Toast.makeText(SQLiteDemoActivityfrtry.this, "please wait...!", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(SQLiteDemoActivityfrtry.this,WebViewActivity.class);
					startActivity(intent);
				}
			}
		});
		AlertDialog dialog=builder.create();
		// The dialog appears on every creation, including after a save restarts this activity.
		dialog.show();
		  
	}
	/* Request updates at startup */
    @Override
    protected void onResume() {
      super.onResume();
      // Updates arrive at most every 400 ms and after moves of at least 1 metre; onPause removes
      // them so the listener is not kept while the screen is hidden.
      locationManager.requestLocationUpdates(provider, 400, 1, this);
    }

    /* Remove the locationlistener updates when Activity is paused */
    @Override
    protected void onPause() {
      super.onPause();
      locationManager.removeUpdates(this);
    }
	@Override
	public void onLocationChanged(Location location) {
	    // Casting to float keeps only about seven significant digits, and the geocoder receives
	    // these reduced values.
	    float lat = (float) (location.getLatitude());
	    float lng = (float) (location.getLongitude());
	    latituteField.setText(String .valueOf(lat));
	    longitudeField.setText(String .valueOf(lng));
	    String cityName=null;
		String no_address = "";
		Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
		try {
			// This lookup blocks and asks for at most one result. An IOException, or no list (no
			// geocoding backend), leaves the address field empty.
			List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
			// Only the first match is used. If its locality or sub-locality is null, string
			// concatenation prints the word null in the label.
			if (addresses != null && addresses.size() > 0)
				cityName = addresses.get(0).getLocality();
			else {
				// no address found for this position
				editlocation.setText(no_address);
				return;
			}
			String countryName = addresses.get(0).getCountryName();
			String adminArea = addresses.get(0).getAdminArea();
			String subLocality = addresses.get(0).getSubLocality();
			double latt=addresses.get(0).getLatitude()  ;
		    double longi=addresses.get(0).getLongitude() ;
		    Address address = addresses.get(0);
		    
	        StringBuilder strAddress = new StringBuilder(" Address:");  

	        for (int i = 0; i < address.getMaxAddressLineIndex(); i++)  {
	   
	               strAddress.append(address.getAddressLine(i)).append(",");
	        }
	        strAddress.append(latt).append(",");
	        strAddress.append(longi).append(".");
	        // The label shows "city,subLocality", which the camera save path embeds after
	        // Locality:.
	        editlocation.setText(cityName + "," + subLocality);
		} catch (IOException e) {
			editlocation.setText(no_address);
			e.printStackTrace();
		}
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
		Toast.makeText(this, "Enabled new provider " + provider,
		          Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(this, "Disabled provider " + provider,
		          Toast.LENGTH_SHORT).show();
	
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          // Cancelled or failed results are ignored. Each successful result replaces the save
          // button's listener, so the most recent image is the one saved.
          if (resultCode == RESULT_OK) {             
                 switch (requestCode) {  
                       case CAMERA_REQUEST:  
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                              ImageView imgsubmit =(ImageView) findViewById(R.id.cameraphotonew);
                              // Without an output URI, the capture action returns a small bitmap
                              // under "data".
                              Bitmap yourImage = extras.getParcelable("data");
                              imgsubmit.setImageBitmap(yourImage);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality argument of 100 has no effect.
                            yourImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            // Declared final so the save listener below can capture these bytes.
                            final byte[] imageInByte = stream.toByteArray();
                            
                        addImage = (Button) findViewById(R.id.SavePicturecamnew);
                        addImage.setOnClickListener(new View.OnClickListener() {
					    @Override
					    public  void onClick(View arg0)
                        {
							EditText Textname = (EditText) findViewById(R.id.namestorenew);
							String price1str = textViewseek1.getText().toString();
				            // textViewseek1 only ever receives text built from an int, so this
				            // parse succeeds; putting non-integer text there would throw
				            // NumberFormatException.
				            int price1int = Integer.parseInt(price1str);
				            String tags=gettags.getText().toString();
							String valuename = Textname.getText().toString();
							String latitude =	latituteField.getText().toString();
							String longitude = longitudeField.getText().toString();
				            String addr = editlocation.getText().toString();
				            // With price 1000, name Lamp, locality "Springfield,North" and tags
				            // red, this gives "Rs.1000 - Lamp,Locality:Springfield,North,red.".
				            String nameloc2 = "Rs."+price1int+" - "+valuename+",Locality:"+addr+","+tags+".";
							db.addContact(new Contact(nameloc2, imageInByte));
							// Starting a fresh instance and finishing this one resets the form and
							// shows the choice dialog again.
							Intent i = new Intent(SQLiteDemoActivityfrtry.this, SQLiteDemoActivityfrtry.class);
				            startActivity(i);
				            finish();

				            Toast.makeText(SQLiteDemoActivityfrtry.this,
							"Product "+valuename+" Submitted Instore!!", Toast.LENGTH_SHORT)
							.show();
                                 
                               }
                           });        
                    }  
                        break;                  
                 case PICK_FROM_GALLERY: 
                	 // Without extras, or without a bitmap under "data", nothing is shown and the
                	 // save button keeps its earlier listener.
                	 Bundle extras2 = data.getExtras(); 
                 // callGallery asks for return-data, so a picker that honours it puts the bitmap
                 // under "data".
                 if(extras2 != null && extras2.getParcelable("data") != null){  
                                                                                
                ImageView imgsubmitg =(ImageView) findViewById(R.id.cameraphotonew);
                Bitmap yourImage = extras2.getParcelable("data");
                imgsubmitg.setImageBitmap(yourImage);
              ByteArrayOutputStream stream = new ByteArrayOutputStream();
              yourImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
              final byte[] imageInByte = stream.toByteArray();
                            
              addImage = (Button) findViewById(R.id.SavePicturecamnew);
              addImage.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public  void onClick(View arg0)
	          {
            	  EditText Textname = (EditText) findViewById(R.id.namestorenew);
            	  String valuenameg = Textname.getText().toString();
            	  String price1str = textViewseek1.getText().toString();
		          int price1int = Integer.parseInt(price1str);
		          String tags=gettags.getText().toString();
	               String latitude =	latituteField.getText().toString();
				   String longitude = longitudeField.getText().toString();
		                String addr = editlocation.getText().toString();
		                // Unlike the camera path, the gallery text has no locality part, for
		                // example "Rs.1000 - Lamp,red.".
		                String nameloc2 = "Rs."+price1int+" - "+valuenameg+","+tags+".";
        	  db.addContact(new Contact(nameloc2, imageInByte));
        	  Intent i = new Intent(SQLiteDemoActivityfrtry.this, SQLiteDemoActivityfrtry.class);
		      startActivity(i);
		      finish();

	          Toast.makeText(SQLiteDemoActivityfrtry.this,
				"Product "+valuenameg+" Submitted Instore!!", Toast.LENGTH_SHORT)
				.show();
        	  
          }
          }
	);
          }
                 break;
          }          
}

      }
    public void callCamera(){
        // The result comes back to onActivityResult under CAMERA_REQUEST.
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);  
		cameraIntent.putExtra("crop", "true");
		cameraIntent.putExtra("aspectX", 0);
		cameraIntent.putExtra("aspectY", 0);
		// These extras ask a handler that reads them for a 200 by 200 cropped picture.
		cameraIntent.putExtra("outputX", 200);
		cameraIntent.putExtra("outputY", 200);
		startActivityForResult(cameraIntent, CAMERA_REQUEST); 
    }
    public void callGallery(){
    	Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT); 
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 0);
		intent.putExtra("aspectY", 0);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		// The chooser lets the user pick the app, and its result comes back under
		// PICK_FROM_GALLERY.
		startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_GALLERY);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.submit_menu, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	
}
