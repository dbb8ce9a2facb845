/*
 * App-wide constants: a debug flag taken from BuildConfig, client identifiers, a base server URL
 * chosen from two candidates, and a request delay.
 */
package com.dalrera.is;

public class IsConfig {
    // ----------------------------------------------------------------------------------------------
    // Basic configuration
    // ----------------------------------------------------------------------------------------------

    public static final boolean DEBUG = BuildConfig.DEBUG;

    public static final String ID_CFG = "3";

    public static final String ID_CLT_TYPE = "AND";


    // ----------------------------------------------------------------------------------------------
    // Service URLs
    // ----------------------------------------------------------------------------------------------

    /**  standard base URL addresses */
    private static final String BASE_URL_BRNO = "http://testserver.example/inboxstorage/";
    private static final String BASE_URL_US = "https://files.example/";
    /**
     * Only this assignment selects the server; pointing it at the other private constant switches
     * every request.
     */
    public static final String BASE_URL = BASE_URL_US;

	// -------------------------------------------------------------------------------------------
	// Debug attributes
	// -------------------------------------------------------------------------------------------
    public static final boolean DEBUG_TEST_SERVER_BASE_URL = BuildConfig.DEBUG;

    /**
     * Unlike the other fields this one is not final, so code can change it at run time.
     */
    public static int HTTP_STORAGE_REQUEST_DELAY = 30;

}
