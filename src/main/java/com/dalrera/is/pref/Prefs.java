/*
 * Preference screen built from the userpreferences XML resource, plus the key names and accessor
 * for the app's default shared preferences. Other code reads and writes values through get() using
 * these constants.
 */
package com.dalrera.is.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.dalrera.is.R;

/**
 * PreferenceActivity and addPreferencesFromResource are deprecated Android APIs, hence the
 * suppression.
 */
@SuppressWarnings("deprecation")
public final class Prefs extends PreferenceActivity {

	public static final String APP_GENERATED_UUID = "APP_GENERATED_UUID";
	public static final String APP_SHOW_IS_BROWSER_TUTORIAL = "APP_SHOW_IS_BROWSER_TUTORIAL";
	
	/**
	 * Several constants differ from their stored strings, such as DEVICE_HOST saving under
	 * "DEVICE_MODEL". The string is the persisted key, so changing it loses values already saved.
	 */
	public static final String DEVICE_HOST = "DEVICE_MODEL";
	public static final String PREF_DEVICE_OS = "DEVICE_OS";
	public static final String DEVICE_HWID = "DEVICE_HARDWARE";
	public static final String ACCOUNT_EMAIL = "USER_EMAIL";
	public static final String ACCOUNT_LP_CRYPT = "PREF_OVB_USER_CU_CRED";
	
	public static final String APP_FIRST_LAUNCH = "APP_FIRST_LAUNCH";
	public static final String APP_FIRST_LAUNCH_DATE = "FIRST_LAUNCH_DATE";
	public static final String LAST_DAILY_HIT = "LAST_DAILY_HIT";
	public static final String SERVER_BASE_URL = "SERVER_BASE_URL";
	public static final String SERVER_TOKEN = "SERVER_TOKEN";
	public static final String SERVER_BACKUPSET_ID = "SERVER_BACKUPSET_ID";
	public static final String SERVER_TIMESTAMP = "SERVER_TIMESTAMP";
	public static final String SERVER_CHANGECOUNTER = "SERVER_CHANGECOUNTER";
	public static final String SERVER_LIMIT = "SERVER_LIMIT";
	public static final String SERVER_USED = "SERVER_USED";
	public static final String SERVER_SIZE = "SERVER_SIZE";
	public static final String SERVER_N_FILES = "SERVER_N_FILES";
	public static final String LOCAL_CACHE_USED = "LOCAL_CACHE_USED";
	
	public static final String INFO_MSG_SHOWN_UPL_LIMIT_80 = "INFO_MSG_SHOWN_UPL_LIMIT_80";
	public static final String INFO_MSG_SHOWN_UPL_LIMIT_REACHED = "INFO_MSG_SHOWN_UPL_LIMIT_REACHED";
	public static final String INFO_MSG_SHOWN_FAILED_PAYMENT_3 = "INFO_MSG_SHOWN_FAILED_PAYMENT_3";
	public static final String INFO_MSG_SHOWN_FAILED_PAYMENT_4 = "INFO_MSG_SHOWN_FAILED_PAYMENT_4";
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		addPreferencesFromResource(R.xml.userpreferences);
	}
	
	/**
	 * Returns the default shared preferences, the same store the screen above writes to, so its
	 * settings can be read here.
	 */
	public static SharedPreferences get(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
