/*
 * Provides recent-search suggestions under a fixed authority, saving queries in two-line mode so
 * each entry can carry a second text line.
 */
package com.elvatec.android.search;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    //A unique ID for the provider
    public final static String AUTHORITY =
            "com.elvatec.android.search.MySuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
