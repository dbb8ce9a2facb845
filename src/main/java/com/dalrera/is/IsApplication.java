package com.dalrera.is;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.dalrera.is.httplib.HttpLibConfig;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLogHttp;

public class IsApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		// init http library for inbox storage application
		HttpLibConfig.SINGLETON.setDebug(BuildConfig.DEBUG);
		HttpLibConfig.SINGLETON.setLogger(new IsLogHttp());
		HttpLibConfig.SINGLETON.setBaseServerUrl(IsConfig.BASE_URL);

		// Runs after the HTTP library has its debug flag, logger and base URL set above.
		HelperUtils.refreshUploads(getApplicationContext());
		
		generateDeviceDetails();	
	}
	
	/**
	 * If this is a first launch gather device details like os version and device hwid.
	 */
	private void generateDeviceDetails(){
		SharedPreferences pref = Prefs.get(getApplicationContext());
		SharedPreferences.Editor edit = pref.edit();
		// determine whether we need to grab device details
		boolean firstLaunch = pref.getBoolean("APP_FIRST_LAUNCH", true);
		if(firstLaunch){
			edit.putString("DEVICE_MODEL", getHost());
			edit.putString("DEVICE_HARDWARE", getHwid());
			edit.putLong("FIRST_LAUNCH_DATE", System.currentTimeMillis());
			edit.putString("APP_GENERATED_UUID", HelperUtils.getAppUid());
			edit.putBoolean("APP_FIRST_LAUNCH", false);
			// commit writes synchronously on the calling thread; its boolean result is ignored.
			edit.commit();
		}
		
	}
	
	/**
	 * Retrieves the hwid.
	 * 
	 * @return The fixed value 'android_id', or 'android_hwid' if it is empty.
	 */
	private static String getHwid() {
		String hwid = "android_id";
		if (TextUtils.isEmpty(hwid)) {
			hwid = "android_hwid"; // fall back to default HWID
		}
		return hwid;
	}

	/**
	 * Retrieves the host name
	 * 
	 * @return "Android " + android.os.Build.VERSION.RELEASE.<br>
	 *         If the release is empty "Android n/a" is returned.
	 */
	private static String getHost() {
		String version = Build.VERSION.RELEASE;
		if (TextUtils.isEmpty(version)) {
			version = "n/a";
		}
		// A release of "4.4" gives "Android 4.4".
		return "Android " + version;
	}
	
}
