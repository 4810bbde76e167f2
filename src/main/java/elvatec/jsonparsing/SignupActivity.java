/*
 * Hosts SignupFragment as the activity's whole content and makes both the action-bar home icon and
 * the back button close the screen.
 */
package elvatec.jsonparsing;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

public class SignupActivity extends FragmentActivity {
    private SignupFragment mainFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      // The fragment is only added on first creation. After recreation, the fragment manager has
      // already restored it, so it is looked up by container id rather than added a second time.
      if (savedInstanceState == null) 
      {
          mainFragment = new SignupFragment();
          getSupportFragmentManager().beginTransaction().add(android.R.id.content, mainFragment).commit();
      } 
      else 
      {
          mainFragment = (SignupFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
      }
    }

    		@Override
    		public boolean onCreateOptionsMenu(Menu menu)
    		{
    		    // The back icon is shown as the action-bar icon, and enabling the home button
    		    // makes taps on it arrive as android.R.id.home.
    		    getActionBar().setIcon(R.drawable.back);
    		    getActionBar().setHomeButtonEnabled(true);
    			return super.onCreateOptionsMenu( menu );
    		}
    		@Override
    		public boolean onOptionsItemSelected( MenuItem item )
    		{

    			// Perform action when home icon is clicked
    			switch ( item.getItemId() )
    			{
    			case android.R.id.home:
    		    
    		    onBackPressed();
    		    
    		    return true;
    		    
    			default:
    				return super.onOptionsItemSelected( item );
    			}
    		}
		
    		/**
    		 * Calls finish directly, so back and home both close this activity without calling the
    		 * default back handling.
    		 */
    		@Override
			public void onBackPressed() {

				finish();
			}
}
