package com.elvatec.android.hopscotch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.elvatec.android.parsingobjects.Pinalbum;
import com.viewpagerindicator.CirclePageIndicator;

import elvatec.jsonparsing.R;

import java.util.HashMap;

/**
 * Shows either the images of a {@link Pinalbum} or the built-in slides in a
 * {@link ViewPager}, with a page indicator and a done button.
 * <p>
 * Pages are {@link Fragment} objects supplied through
 * {@link FragmentPagerAdapter}.
 */


public class Hopscotchpager extends FragmentActivity {
    /**
     * The number of built-in slides shown when no album is given.
     */
   

    private static final int NUM_PAGES = 4;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next pages.
     */
    private ViewPager mViewPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Must match the key HopscotchFragment reads.
     */
    private static final String SLIDE_IMAGE = "slide_number";
    private int slide_number=0;
    private Pinalbum pinalbum;
    private HashMap<String, String> album;
    
    static final String TAG = Hopscotchpager.class.getName();

	private ImageButton done_hopscotch;
	

  
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

    setContentView(R.layout.c_hopscotch_viewpager);	
	
	try
	{
		// Missing extras throw here. slide_number falls back to 0 and pinalbum stays null, which
		// switches the adapter to the built-in slides.
		pinalbum=(Pinalbum) getIntent().getExtras().getSerializable("DATA");
		slide_number=getIntent().getExtras().getInt("slide_number");
	}
	catch(Exception e)
	{
		slide_number=0;
	}
   
    // Instantiate a ViewPager and a PagerAdapter.
	 mSectionsPagerAdapter= new SectionsPagerAdapter(getSupportFragmentManager(),pinalbum);
	 mViewPager = (ViewPager) findViewById(R.id.hopscotch_pager);
	   mViewPager.setAdapter(mSectionsPagerAdapter);
	   // Called after setAdapter, since ViewPager can only select an item it has an adapter for.
	   mViewPager.setCurrentItem(slide_number);
	 // Bind a page indicator to the ViewPager.
	 CirclePageIndicator titleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);

	 // CirclePageIndicator requires the pager to already have its adapter, so this must follow
	 // setAdapter.
	 titleIndicator.setViewPager(mViewPager);
	 
	 done_hopscotch=(ImageButton) findViewById(R.id.done_hopscotch);
	 
	 done_hopscotch.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		
			finish();
		}
	});
}

/**
 * These lifecycle overrides only call super.
 */
@Override
protected void onStart() {
	super.onStart();
}
@Override
protected void onResume() {
	super.onResume();
}
@Override
protected void onPause() {
	super.onPause();
}
@Override
protected void onStop() {
	super.onStop();
}

    /**
     * A pager adapter that represents the album images, or the built-in slides
     * when no album is given, as {@link HopscotchFragment} objects.
     */
    public  static class SectionsPagerAdapter extends FragmentPagerAdapter {
    	/**
    	 * The constructor always replaces this instance. A null album means the built-in slides
    	 * are shown.
    	 */
    	private Pinalbum albumpins=new Pinalbum();
    	public SectionsPagerAdapter(FragmentManager fragmentManager,Pinalbum album) {
            super(fragmentManager);
            albumpins=album;
           
        }

        @Override
        public Fragment getItem(int position) {
            
        	// Construct a HopscotchFragment.
            HopscotchFragment f = new HopscotchFragment();
            Bundle args = new Bundle();
            if(albumpins!=null)
            {
            	// Positions past the album count get empty arguments, so the fragment takes its
            	// built-in slide branch.
            	if(position<albumpins.getAlbumCount())
            {
            	String url=albumpins.getAlbum_images().get(position);
            	args.putString("img", url);
            }
            	
            }
            else
            args.putInt(SLIDE_IMAGE, getImage(position));
            f.setArguments(args);
            return f;

         
        }
        
        /**
         * Maps a page position to its slide drawable. Only positions 0 to 3 are valid, which
         * matches NUM_PAGES.
         */
        private int getImage(int position) {
			 int[] galleryImages = new int[] { R.drawable.a1, R.drawable.a2, R.drawable.a3, R.drawable.a4 };
			 return galleryImages[position];
		}

		@Override
        public int getCount() {
			// Built-in slides give 4 pages. With an album, the count is the album size, so an
			// empty album shows no pages.
			int NUM=NUM_PAGES;
			if(albumpins!=null)
				NUM=albumpins.getAlbumCount();

			return NUM;
        }

        /**
         * Titles exist for positions 0 to 3 only; any other position returns null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
			String title = null;
            switch (position) {
                case 0:
                    title = "1";
                    break;
                case 1:
                    title = "2";
                    break;
                case 2:
                    title = "3";
                    break;
                case 3:
                	title="Sign up";
            }
            return title;
        }
    }

}
