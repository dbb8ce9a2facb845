/*
 * A callback that returns true when it has consumed a back press, so the host skips its default
 * back action.
 */
package com.dalrera.is.ui;

public interface BackPressedListener {
	public boolean onBackPressed();
}
