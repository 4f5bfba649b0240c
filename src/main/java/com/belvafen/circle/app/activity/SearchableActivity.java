package com.belvafen.circle.app.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.belvafen.circle.app.application.MainApplication;

/**
 * Receives the search box's ACTION_SEARCH and shows the results in the home's content frame,
 * through the same path as a query typed in the action bar (recent query saved, SearchFragment).
 */
public class SearchableActivity extends HomeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			MainApplication.doSearch(getIntent().getStringExtra(SearchManager.QUERY));
		}
	}
}
