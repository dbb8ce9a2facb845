package com.dalrera.is.ui;

/**
 * Lets a host hold and expose one listener for search queries.
 */
public interface QuerySearchable {
	public SearchListener getSearchListener();
	public void setSearchListener(SearchListener mSearchListener);
}
