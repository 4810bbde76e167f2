/*
 * The app tour: a pager of Page1, Page3 and then a SignupFragment with tour_taken set to true. A
 * CirclePageIndicator follows the pager. Each resume opens an Amplitude session and logs the TOUR
 * event through ElvatecEventsClass, and each pause ends the session. Back and the home button
 * close the tour from any slide.
 */
package com.elvatec.android.homepagetour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.homepage.Page1;
import com.elvatec.android.homepage.Page3;
import com.viewpagerindicator.CirclePageIndicator;

import elvatec.jsonparsing.R;
import elvatec.jsonparsing.SignupFragment;

/**
 * The app tour: the intro pages, then sign up as the last slide. The sign-up slide is told the
 * tour was taken, so it does not offer the tour again.
 */
public class Taketouractivity extends FragmentActivity {

    /**
     * This must match getItem: positions 0 and 1 are intro pages, and every other position (here
     * only 2) is sign up.
     */
    private static final int NUM_PAGES = 3;

    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taketour);

        mViewPager = (ViewPager) findViewById(R.id.tour_pager);
        mViewPager.setAdapter(new TourPagerAdapter(getSupportFragmentManager()));

        // The indicator needs the pager's adapter, so it is bound after setAdapter.
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.tour_indicator);
        indicator.setViewPager(mViewPager);
    }

    /**
     * The adapter is static, so it holds no reference to the activity; it needs none because it
     * only builds fragments.
     */
    private static class TourPagerAdapter extends FragmentPagerAdapter {

        public TourPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new Page1();
                case 1:
                    return new Page3();
                default:
                    // The default case serves position 2. It passes tour_taken as true, the
                    // opposite of what the login tabs pass for their sign-up tab.
                    SignupFragment signup = new SignupFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("tour_taken", true);
                    signup.setArguments(args);
                    return signup;
            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getActionBar().setIcon(R.drawable.back);
        getActionBar().setHomeButtonEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Amplitude.startSession();
        // The event goes through ElvatecEventsClass with no extra data. The session opened just
        // before is ended in onPause.
        ElvatecEventsClass.LogEvent(this, ElvatecEventsClass.TOUR, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Amplitude.endSession();
    }

    @Override
    public void onBackPressed() {
        // This does not call super, so back and home both close the tour at once, whatever slide
        // is showing.
        finish();
    }
}
