/*
 * Runs the search home screen. Three triggers feed one path into search(): picking a recent query
 * from the field's dropdown, the keyboard's search action or Enter, and the search button.
 * search() checks the query, saves it as a recent suggestion and opens SearchResultActivity. The
 * dropdown reads those saved queries back from SearchSuggestionProvider. A category list, built
 * from two resource arrays, opens CategoryresultsActivity with a first-page query for the tapped
 * tag. Each resume and pause starts and ends an Amplitude session.
 */
package com.elvatec.android.search;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.search.imagesearch.ImageSearchActivity;

import elvatec.jsonparsing.R;

/**
 * Search home: a text search, the product categories, and the way into image search.
 */
public class SearchMainFragmentActivity extends FragmentActivity {

    /** Row backgrounds, repeated down the category list. */
    private static final int[] CATEGORY_BACKGROUNDS = {
            android.R.color.holo_blue_light, android.R.color.holo_green_light,
            android.R.color.holo_orange_light, android.R.color.holo_purple,
            android.R.color.holo_red_light};

    /**
     * Set in onCreate before any listener is attached, and read by search() from all three
     * triggers.
     */
    private AutoCompleteTextView searchText;
    /**
     * Kept as fields so the category click listener can index them by row position; the tags array
     * needs at least as many entries as the names array.
     */
    private String[] categoryNames;
    private String[] categoryTags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchmain);

        // The home button shows the back icon, and its tap arrives in onOptionsItemSelected as
        // android.R.id.home.
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.back);

        searchText = (AutoCompleteTextView) findViewById(R.id.search_text);
        // The recent queries that match the typed text are offered under the field; picking one
        // runs that search.
        SimpleCursorAdapter recentQueries = new SimpleCursorAdapter(this,
                android.R.layout.simple_dropdown_item_1line, null,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0);
        // The adapter's filter calls runQuery as the text changes, on a background thread, and
        // passes the typed text as the only selection argument to the provider's standard
        // suggestion query path.
        recentQueries.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence typed) {
                return getContentResolver().query(Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY
                        + "/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[]{"" + typed}, null);
            }
        });
        // Picking a row fills the field with the row's query column, not its displayed line, so
        // search() reads the stored query.
        recentQueries.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
            }
        });
        searchText.setAdapter(recentQueries);
        searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                search();
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action has no key event; a hardware Enter is taken only on
                // key down, so its key up does not run the search a second time.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    search();
                    return true;
                }
                // Other editor actions fall through to the field's default handling.
                return false;
            }
        });

        ImageButton searchButton = (ImageButton) findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        View imageSearch = findViewById(R.id.image_search);
        imageSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SearchMainFragmentActivity.this, ImageSearchActivity.class));
                // The same slide pair is used when this screen closes in onBackPressed.
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });

        // Names and tags are parallel arrays: row i shows name i and searches tag i.
        categoryNames = getResources().getStringArray(R.array.search_categories);
        categoryTags = getResources().getStringArray(R.array.search_category_tags);
        Integer[] images = new Integer[categoryNames.length];
        Integer[] backgrounds = new Integer[categoryNames.length];
        for (int i = 0; i < categoryNames.length; i++) {
            // Every row gets the same gallery icon.
            images[i] = android.R.drawable.ic_menu_gallery;
            // Colours cycle by i % 5; with seven categories, rows 5 and 6 reuse blue and green.
            backgrounds[i] = CATEGORY_BACKGROUNDS[i % CATEGORY_BACKGROUNDS.length];
        }

        ListView categoryList = (ListView) findViewById(R.id.search_category_list);
        categoryList.setAdapter(new SearchListAdapter(this, categoryNames, images, backgrounds));
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent category = new Intent(SearchMainFragmentActivity.this, CategoryresultsActivity.class);
                category.putExtra("search_content", categoryNames[position]);
                // Asks for the first page, 21 items from offset 0; only spaces are escaped, so the
                // tag "home decor" is sent as tag=home%20decor.
                category.putExtra("next_url", "?format=json&limit=21&offset=0&tag="
                        + categoryTags[position].replaceAll(" ", "%20"));
                category.putExtra("base_url", ElvatecSettings.APICall.ELVATEC_TRENDING_API);
                startActivity(category);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
    }

    /**
     * Opens the results for the typed query and keeps it as a recent suggestion. An empty query
     * is refused on the field.
     */
    private void search() {
        // Trimming makes a query of only spaces count as empty.
        String query = searchText.getText().toString().trim();
        if (query.equals("")) {
            // The error shows on the field, and nothing is saved or opened.
            searchText.setError(getString(R.string.search_empty_query));
            return;
        }
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
        // The saved query comes back through runQuery in later dropdowns; the null leaves it
        // without a second line.
        suggestions.saveRecentQuery(query, null);

        Intent results = new Intent(this, SearchResultActivity.class);
        results.putExtra("search_content", query);
        startActivity(results);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button goes through the same back path as the hardware back key.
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
        // One session spans each visible period, and "Search Main" is logged on every return to
        // this screen.
        Amplitude.startSession();
        Amplitude.logEvent("Search Main");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the session opened in onResume.
        Amplitude.endSession();
    }

    @Override
    public void onBackPressed() {
        // Closes this screen rather than going back through a stack, with the slide pair used for
        // image search.
        finish();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }
}
