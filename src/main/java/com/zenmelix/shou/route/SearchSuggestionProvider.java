/*
 * Keeps recent search queries for the search UI's suggestions. The activity saves each query using
 * this same authority and mode.
 */
package com.zenmelix.shou.route;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "tv.two33.android.provider.searchsuggestion";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
