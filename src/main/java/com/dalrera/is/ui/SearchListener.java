package com.dalrera.is.ui;

/**
 * A callback that receives a search query string from its host.
 */
public interface SearchListener {
	public void onQuery(String query);
}
