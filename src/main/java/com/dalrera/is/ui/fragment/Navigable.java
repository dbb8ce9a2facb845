/*
 * Declares how a NavigateListener is set and read back.
 */
package com.dalrera.is.ui.fragment;

public interface Navigable {

    public void setNavigatePressedListener(NavigateListener listener);

    public NavigateListener getNavigateListener();

}
