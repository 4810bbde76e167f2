package elvatec.trendinglatest;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Holds TrendingLatestFragment for a search (the image search results). The fragment reads this
 * activity's intent itself: base_url, next_url, method, hash_intentdata, search_failure_nexturl
 * and search_content, so the extras reach it as they came.
 */
public class TrendingLatestActivity extends FragmentActivity {
    private TrendingLatestFragment mainFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            mainFragment = new TrendingLatestFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mainFragment).commit();
        } else {
            mainFragment = (TrendingLatestFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
