package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries, offered as suggestions by the article search.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("com.classic.cartoons.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
