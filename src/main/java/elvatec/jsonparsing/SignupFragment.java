/*
 * Builds the sign-up form from R.layout.c_signup_new_ver and turns a valid username, email and
 * password into a new-user request for LoginFunctionality. Other controls open the sign-in screen,
 * the Google and Facebook login activities, and an optional tour whose image is hidden when the
 * "tour_taken" argument is true. onResume starts an Amplitude session and logs a view event;
 * onPause ends the session, so each visible period counts as one session.
 */
package elvatec.jsonparsing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.elvatec.android.functionality.FormValidators;
import com.elvatec.android.functionality.LoginFunctionality;
import com.elvatec.android.homepagetour.Taketouractivity;

import java.util.HashMap;

public class SignupFragment extends Fragment {

    private EditText editTextUserNameup;
    private EditText editTextPasswordup;
    private EditText editTextEmailup;
    private ImageButton btnSignUp;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Lets this fragment take part in the host activity's options menu, which SignupActivity
        // uses for its home icon.
        setHasOptionsMenu( true );
        View rootview = inflater.inflate( R.layout.c_signup_new_ver, container, false );
        // Defaults to false when no arguments were passed, so the tour image is shown unless a
        // caller sets "tour_taken" to true.
        Boolean tour_taken =false;
        if (getArguments()!=null)
        tour_taken = getArguments().getBoolean("tour_taken");
        editTextUserNameup = (EditText) rootview.findViewById( R.id.editTextUserName );
        editTextPasswordup = (EditText) rootview.findViewById( R.id.editTextPassword );
        editTextEmailup = (EditText) rootview.findViewById( R.id.editTextEmail );
        btnSignUp = (ImageButton) rootview.findViewById( R.id.buttonCreateAccount );
        TextView signupText = (TextView) rootview.findViewById( R.id.sigupText );

        signupText.setOnClickListener( new View.OnClickListener()
        {

        	@Override
        	public void onClick( View v )
        	{
        		// overridePendingTransition must come right after startActivity to apply the
        		// slide-up animation to this transition.
        		Intent signin = new Intent( getActivity(), SigninActivity.class );
        		startActivity( signin );
        		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        	}
        } );
        ImageView taketour = (ImageView) rootview.findViewById( R.id.taketour );
        // Once the tour is taken, the image is removed from the layout. Otherwise it gets a click
        // listener that opens Taketouractivity and a zoom animation to draw the eye.
        if(tour_taken){
        	taketour.setVisibility(View.GONE);
        }else{
        	taketour.setVisibility(View.VISIBLE);
        	taketour.setOnClickListener( new View.OnClickListener()
        	{
        		@Override
        		public void onClick( View v )
        		{
        			Intent tour = new Intent( getActivity(), Taketouractivity.class );
        			startActivity( tour );
        		}
        	} );
        	Animation  animzoom= AnimationUtils.loadAnimation( getActivity(), R.anim.zoom_tour );
        	taketour.startAnimation(animzoom);
        }
        // Google and Facebook signup.
        ImageView fb = (ImageView) rootview.findViewById( R.id.fb );
        ImageView gp = (ImageView) rootview.findViewById( R.id.gp );
        gp.setOnClickListener( new View.OnClickListener()
        {
        	@Override
        	public void onClick( View v )
        	{
        		Intent intent = new Intent( getActivity(), GoogleLogin.class );
        		getActivity().startActivity( intent );
        	}
        } );
        fb.setOnClickListener( new View.OnClickListener()
        {
        	@Override
        	public void onClick( View v )
        	{
        		Intent intent = new Intent( getActivity(), FBLoginActivity.class );
        		getActivity().startActivity( intent );

        	}});

        // Onclick Button Create account.

        btnSignUp.setOnClickListener( new View.OnClickListener()
        {
        	@Override
        	public void onClick( View v )
        	{
        		v.startAnimation( AnimationUtils.loadAnimation( getActivity(), R.anim.image_click ) );
        		String userName = editTextUserNameup.getText().toString();
        		String password = editTextPasswordup.getText().toString();
        		String email = editTextEmailup.getText().toString();
        		// "yes" marks account creation, where SigninFragment sends "no". First name, last
        		// name and gender have no fields here and are sent empty.
        		String new_user = "yes";
        		String firstname="";
        		String lastname="";
        		String gender ="";
        		// Checks run in the order username, email, password, and only the first failure
        		// gets an error. For example, a bad username plus a bad email shows only the
        		// username error, and the email error appears after the username is corrected.
        		if ( FormValidators.isValidUsername( userName ) == false )
        		{
        			editTextUserNameup.setError( "Invalid Username. Characters allowed: a-zA-Z, 0-9, _-" );
        		}else if ( FormValidators.isValidEmail( email ) == false )
                {
                	editTextEmailup.setError( "Invalid Email" );
                }
        		else if ( FormValidators.isValidPassword( password ) == false )
                {
                	editTextPasswordup.setError( "Invalid Password. Characters allowed: a-zA-Z, 0-9, ! @ # $ % ^ *" );
                }
        		else
        		{
        			// Same keys as the sign-in request plus first_name, last_name and gender.
        			// auth_type "elvatec" marks a password account, not a social one.
        			HashMap<String , String> tempidHashMap = new HashMap<String , String>();
        			tempidHashMap.put( "username", userName );
        			tempidHashMap.put( "password", password );
        			tempidHashMap.put( "email", email );
        			tempidHashMap.put( "last_name", lastname );
        			tempidHashMap.put( "gender", gender );
        			tempidHashMap.put( "first_name", firstname );
        			tempidHashMap.put( "new_user", new_user );
        			tempidHashMap.put( "social_auth_username", "" );
        			tempidHashMap.put( "social_auth_id", "" );
        			tempidHashMap.put( "social_auth_firstname", "" );
        			tempidHashMap.put( "social_auth_lastname", "" );
        			tempidHashMap.put( "auth_type", "elvatec" );
        			tempidHashMap.put( "social_auth_type", "auth_user" );
        			tempidHashMap.put( "social_access_token", "" );
        			new LoginFunctionality( getActivity(), tempidHashMap);
        		}
        	}
        } );
        return rootview;
    }

    /**
     * Adds nothing beyond the superclass call, as does onStop.
     */
    @Override
	public void onStart() {
		super.onStart();
	}
    
	@Override
	public void onResume() {
		super.onResume();
		// This call runs on every resume, so returning to the screen starts a new session and logs
		// the event again. It must stay paired with endSession in onPause.
		Amplitude.startSession();
		Amplitude.logEvent("Slide 4: Sign Up Fragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Amplitude.endSession();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
