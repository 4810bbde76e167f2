/*
 * Builds the sign-in screen from R.layout.c_signin. A toggle button shows or hides the username
 * field, the password field and the sign-in button. Two buttons open the Facebook and Google login
 * activities. The sign-in button packs the typed credentials into a string map and passes it to
 * LoginFunctionality. A separate static helper AES-encrypts a string and returns it as Base64
 * text.
 */
package elvatec.jsonparsing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elvatec.android.functionality.LoginFunctionality;
import com.elvatec.android.parsingobjects.User;

import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

public class SigninFragment extends Fragment
{final static private String TAG = SigninFragment.class.getName();
private ImageButton showlogin;
private ImageButton btnSignIn;
private ImageButton Gsignin;
private ImageButton FBsignin;
/**
 * Holds whether the credential fields are shown. The showlogin listener flips it on every click,
 * and it starts false, so the first click shows the fields.
 */
Boolean visible = false;
private EditText editTextUserName;
private EditText editTextPassword;
User user;
ArrayList<HashMap<String, String>> contactList;
JSONArray contacts = null;
String user_logged;
String errored = null;


public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState)
{
	super.onCreateView(inflater, container, savedInstanceState);
	View rootview = inflater.inflate( R.layout.c_signin, container, false );
	editTextUserName = (EditText) rootview.findViewById( R.id.editTextUserNameToLogin );
	editTextPassword = (EditText) rootview.findViewById( R.id.editTextPasswordToLogin );
	showlogin = (ImageButton) rootview.findViewById( R.id.showlogin );
	btnSignIn = (ImageButton) rootview.findViewById( R.id.buttonSignIn );
	Gsignin = (ImageButton) rootview.findViewById( R.id.sign_in_button_try );
	FBsignin = (ImageButton) rootview.findViewById( R.id.fbsignin );
	showlogin.setOnClickListener( new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{if( visible == false )
		{
			v.startAnimation( AnimationUtils.loadAnimation( getActivity(), R.anim.image_click ) );
			editTextUserName.setVisibility( View.VISIBLE );
			editTextPassword.setVisibility( View.VISIBLE );
			btnSignIn.setVisibility( View.VISIBLE );
			visible = true;
		}
		else
		{
			v.startAnimation( AnimationUtils.loadAnimation( getActivity(), R.anim.image_click ) );
			editTextUserName.setVisibility( View.GONE );
			editTextPassword.setVisibility( View.GONE );
			btnSignIn.setVisibility( View.GONE );
			visible = false;
		}
	}
	} );

	FBsignin.setOnClickListener( new View.OnClickListener()
	{

		@Override
		public void onClick( View v )
		{
			Intent fbsign = new Intent( getActivity(), FBLoginActivity.class );
			startActivity( fbsign );
		}
	} );

	Gsignin.setOnClickListener( new View.OnClickListener()
	{

		@Override
		public void onClick( View v )
		{
			Intent googleSignin = new Intent( getActivity(), GoogleLogin.class );
			startActivity( googleSignin );
		}
	} );
	btnSignIn.setOnClickListener( new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			v.startAnimation( AnimationUtils.loadAnimation( getActivity(), R.anim.image_click ) );
			String userName = editTextUserName.getText().toString();
			String password = editTextPassword.getText().toString();

			// "no" marks an existing-account login, while SignupFragment sends "yes". This screen
			// has no email field, so the fixed value "default" is sent instead.
			String new_user = "no";
			String email = "default";
			// Both fields must be non-empty. Text is not trimmed, so a password of " " passes this
			// check.
			if( !userName.equals( "" ) && !password.equals( "" ) )

			{
				HashMap<String , String> tempidHashMap = new HashMap<String , String>();
				tempidHashMap.put( "username", userName );
				tempidHashMap.put( "password", password );
				tempidHashMap.put( "email", email );
				tempidHashMap.put( "new_user", new_user );
				// Social keys are sent empty and auth_type is "elvatec" because this is a
				// username/password login. The key set matches SignupFragment's map, minus
				// first_name, last_name and gender.
				tempidHashMap.put( "social_auth_username", "" );
				tempidHashMap.put( "social_auth_id", "" );
				tempidHashMap.put( "social_auth_firstname", "" );
				tempidHashMap.put( "social_auth_lastname", "" );
				tempidHashMap.put( "auth_type", "elvatec" );
				tempidHashMap.put( "social_auth_type", "auth_user" );
				tempidHashMap.put( "social_access_token", "" );
				// The constructed object is not kept; the activity and map are handed over and
				// nothing here waits for a result.
				new LoginFunctionality( getActivity(), tempidHashMap );
			}
			else
			{
				Toast.makeText( getActivity(), "Field Vaccant", Toast.LENGTH_LONG ).show();
			}
		}
	} );

	return rootview;
}

public static String encrypt( String strToEncrypt )
{
	String s = null;
	Cipher cipher;
	try
	{
		String keyText = "YOUR_16_BYTE_KEY";
		// getBytes uses the platform default charset. SecretKeySpec for AES needs 16, 24 or 32
		// bytes, otherwise init throws and the method returns null.
		byte[] keyb = keyText.getBytes();
		cipher = Cipher.getInstance( "AES/ECB/PKCS5Padding" );
		SecretKeySpec secretKey = new SecretKeySpec( keyb, "AES" );
		cipher.init( Cipher.ENCRYPT_MODE, secretKey );
		// Base64.DEFAULT breaks long output into lines and ends it with a newline, so the result
		// carries trailing line terminators.
		final String encryptedString = Base64.encodeToString( cipher.doFinal( strToEncrypt.getBytes() ), Base64.DEFAULT );
		final String key = Base64.encodeToString( keyb, Base64.DEFAULT );
		s = encryptedString;
	}
	catch ( Exception e )
	{
		// Any failure, including a null input, yields null, so callers must check for null before
		// using the result.
		s = null;
	}
	return s;
}

}
