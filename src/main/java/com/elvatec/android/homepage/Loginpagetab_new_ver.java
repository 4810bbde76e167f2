/*
 * A two-tab login screen. onCreate attaches a pager adapter and picks the opening tab from the
 * "setpage" extra. The adapter builds SigninFragment for position 1 and, for every other position,
 * a SignupFragment with tour_taken false. Each resume opens an Amplitude session and logs the
 * screen, and each pause ends it. Back and the action-bar home button both just close the screen.
 */
package com.elvatec.android.homepage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.amplitude.api.Amplitude;

import elvatec.jsonparsing.R;
import elvatec.jsonparsing.SigninFragment;
import elvatec.jsonparsing.SignupFragment;

/**
 * Sign up and sign in as two tabs. The "setpage" extra names the tab to open on: "0" is sign up
 * (what the Register button asks for), "1" is sign in.
 */
public class Loginpagetab_new_ver extends FragmentActivity {

    /**
     * getItem and getPageTitle test only for PAGE_SIGNIN and treat every other position as sign
     * up, so these values must match the tab order.
     */
    private static final int PAGE_SIGNUP = 0;
    private static final int PAGE_SIGNIN = 1;

    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginpagetab);

        mViewPager = (ViewPager) findViewById(R.id.loginpager);
        PagerTabStrip strip = (PagerTabStrip) findViewById(R.id.loginpager_tab_strip);
        strip.setDrawFullUnderline(false);

        // The adapter is set before setCurrentItem below, since the pager has no pages to select
        // until it has one.
        mViewPager.setAdapter(new LoginPagerAdapter(getSupportFragmentManager()));

        // A missing or unreadable extra opens the sign-up tab.
        int page = PAGE_SIGNUP;
        try {
            // Worked cases: "1" parses to 1 and opens sign in. A null extra or text such as "abc"
            // makes parseInt throw, and the catch keeps sign up.
            page = Integer.parseInt(getIntent().getStringExtra("setpage"));
        } catch (Exception e) {
            page = PAGE_SIGNUP;
        }
        // Any other number, such as "5" or "-1", also lands on sign up, since only PAGE_SIGNIN is
        // chosen explicitly.
        if (page == PAGE_SIGNIN)
            mViewPager.setCurrentItem(PAGE_SIGNIN);
        else
            mViewPager.setCurrentItem(PAGE_SIGNUP);
    }

    /**
     * FragmentPagerAdapter calls getItem only when the fragment manager has no fragment for a
     * position yet. The arguments set there stay with that fragment afterwards.
     */
    private class LoginPagerAdapter extends FragmentPagerAdapter {

        public LoginPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == PAGE_SIGNIN)
                return new SigninFragment();
            // The tour is offered from the sign-up tab, since it has not been taken here.
            SignupFragment signup = new SignupFragment();
            Bundle args = new Bundle();
            args.putBoolean("tour_taken", false);
            signup.setArguments(args);
            return signup;
        }

        @Override
        public int getCount() {
            // Gives positions 0 and 1. A larger count would make each extra position another
            // sign-up tab, because of getItem's fallback.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == PAGE_SIGNIN)
                return getString(R.string.loginpagetab_signin);
            return getString(R.string.loginpagetab_signup);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the back drawable as the action-bar icon and makes it clickable, so its tap
        // arrives as android.R.id.home below.
        getActionBar().setIcon(R.drawable.back);
        getActionBar().setHomeButtonEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home is routed through onBackPressed, so both paths close the screen the same
                // way.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens a session on each resume, and onPause ends it, so the two calls stay paired.
        Amplitude.startSession();
        Amplitude.logEvent("Loginpage Tabs");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Amplitude.endSession();
    }

    @Override
    public void onBackPressed() {
        // This does not call super, so no fragment back stack is popped first, and back always
        // closes the screen.
        finish();
    }
}
