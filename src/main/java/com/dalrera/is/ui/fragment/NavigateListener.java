package com.dalrera.is.ui.fragment;

/**
 * Receives the absolute path of the item the user chose to open.
 */
public interface NavigateListener {

    // Interface with parent (should be Activity)

    public void onNavigate(String absolutePath);

}
