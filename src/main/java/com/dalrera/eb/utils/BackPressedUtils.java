/*
 * Two nested interfaces: a component accepts a listener, and the listener answers each back press
 * with a boolean.
 */
package com.dalrera.eb.utils;

public class BackPressedUtils {
    public interface BackPressable {

        void setBackPressedListener(BackPressedListener listener);
    }

    /**
     * The back pressed listener.
     *
     */
    public interface BackPressedListener {
        boolean onBackPressed();
    }
}
