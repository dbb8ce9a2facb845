/*
 * Lets a host hold one back-press listener, replace it, or clear it only when the given listener
 * is the one held.
 */
package com.dalrera.is.ui;

public interface BackPressedListanable {
	public BackPressedListener getBackPressedListener();
	public void setBackPressedListener(BackPressedListener backPressedListener);
	public void removeBackPressedListener(BackPressedListener backPressedListener);
}
