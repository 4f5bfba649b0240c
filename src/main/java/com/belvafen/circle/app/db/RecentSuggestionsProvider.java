/*
 * Search suggestion provider that records recent queries under AUTHORITY, which must match the
 * provider's manifest authority.
 */
package com.belvafen.circle.app.db;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSuggestionsProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.belvafen.robi.circle.app.SuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public RecentSuggestionsProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
