package elvatec.people;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;

/**
 * Holds the people page. The fragment handles the action bar; Back after a push returns to the
 * main screen instead of leaving the app.
 */
public class PeopleActivity extends FragmentActivity {
    private PeopleFragment mainFragment;
    private boolean deeplinking = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra("notified_user") != null
                && getIntent().getStringExtra("notified_user").equals("yes")) {
            deeplinking = true;
        }
        if (savedInstanceState == null) {
            mainFragment = new PeopleFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mainFragment).commit();
        } else {
            mainFragment = (PeopleFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onBackPressed() {
        if (deeplinking) {
            // Without a stored user name, back does nothing here, as on the fragment's home button.
            if (new UserDatabaseHandler(this).Get_User().getUName() != null) {
                Intent intent = new Intent(this, PageTitleStripFragmentActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                finish();
            }
        } else {
            finish();
        }
    }
}
