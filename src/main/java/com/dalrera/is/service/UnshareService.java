/*
 * Removes a share on the server and clears its shared flag in the local file database.
 * onHandleIntent first broadcasts ACTION_UNSHARE_SERVICE_STARTED and reads the share id and path.
 * It then calls HttpConnManager.doMethodDeleteShare with the server address, token and backup-set
 * id from preferences. On an "OK" reply, rows whose absolutePath matches get isShared set to
 * false. ACTION_UNSHARE_SERVICE_FINISHED then reports the outcome.
 */
package com.dalrera.is.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Strings;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.BaseResult;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.provider.IsFileContract;
import com.dalrera.is.utils.BrowserUtils;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;

public class UnshareService extends IntentService {

	public static final String EXTRA_SHARE_DIR_ID = "EXTRA_SHARE_DIR_ID";
	public static final String EXTRA_SHARE_ABS_PATH = "EXTRA_SHARE_ABS_PATH";

	public static final String EXTRA_STATUS = "EXTRA_STATUS";
	public static final String EXTRA__ERR_MSG = "EXTRA__ERR_MSG";

	public static final String EXTRA_FOLDER_WAS_UNSHARED = "EXTRA_FOLDER_WAS_UNSHARED";
	public static final String ACTION_UNSHARE_SERVICE_STARTED = "ACTION_UNSHARE_SERVICE_STARTED";
	public static final String ACTION_UNSHARE_SERVICE_FINISHED = "ACTION_UNSHARE_SERVICE_FINISHED";

	private static final String TAG = "UnshareService";

	public UnshareService() {
		super("UnshareService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Sent before the intent is read or the server is contacted, so receivers hear of the
		// request even when it later fails.
		final Intent localIntent = new Intent(ACTION_UNSHARE_SERVICE_STARTED);
		// Broadcasts the Intent to receivers in this application.
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

		boolean success = false;
		String status = null;
		String shareId = null;
		String shareAbsPath = null;
		if (intent != null) {
			shareId = intent.getStringExtra(UnshareService.EXTRA_SHARE_DIR_ID);
			shareAbsPath = intent.getStringExtra(UnshareService.EXTRA_SHARE_ABS_PATH);
		}
		// This only logs; the delete call is still made with neither identifier set.
		if (Strings.isNullOrEmpty(shareId) && Strings.isNullOrEmpty(shareAbsPath)) {
			IsLog.d(TAG, "ShareId or abs path has to be set!");
		}

		String serverShareAbsPath = null;
		if (!Strings.isNullOrEmpty(shareAbsPath)) {
			serverShareAbsPath = BrowserUtils.getServerPathForAbsolutePathBase(shareAbsPath);
		}

		SharedPreferences pref = Prefs.get(this);
		String serverBaseUrl = pref.getString("SERVER_BASE_URL", null);
		String serverToken = pref.getString("SERVER_TOKEN", null);
		int backupSetId = pref.getInt("SERVER_BACKUPSET_ID", 1);

		BaseResult deleteShareResult = null;
		try {
			deleteShareResult = HttpConnManager.doMethodDeleteShare(
					serverBaseUrl, serverToken, shareId, serverShareAbsPath, 
					String.valueOf(backupSetId));
		} catch (ConnectionException e) {
			// A connection failure leaves deleteShareResult null, so the local flag stays
			// unchanged and the finished broadcast carries a null status.
			IsLog.w(TAG, "Can not delete share: " + e.getMessage(), e);
			success = false;
		}
		if (deleteShareResult != null && "OK".equals(deleteShareResult.getStatus())) {
			success = true;
		}

		// The local row changes only after the server confirms with "OK"; a non-OK status or no
		// reply leaves isShared as it was.
		if (success) {
			// write shared data to database
			final ContentResolver cr = getContentResolver();
			final ContentValues cv = new ContentValues();
			// Rows are matched by the device absolute path, so a request that gave only a share id
			// has no path to match on.
			final String where = "absolutePath=?";
			final String[] selectionArgs = new String[] { shareAbsPath };
			cv.put("isShared", HelperUtils.booleanToInt(false));

			final Uri contentUri = IsFileContract.Files.CONTENT_URI;
			cr.update(contentUri, cv, where, selectionArgs);
		}

		// A separate intent from the started one, so the two broadcasts stay distinct for
		// receivers.
		final Intent localIntent2 = new Intent(ACTION_UNSHARE_SERVICE_FINISHED);
		localIntent2.putExtra(EXTRA_FOLDER_WAS_UNSHARED, success);

		// The status is added only on failure, and it is null when no reply was parsed.
		if (!success) {
			status = deleteShareResult != null ? deleteShareResult.getStatus() : null;
			localIntent2.putExtra(EXTRA_STATUS, status);
		}

		// Broadcasts the Intent to receivers in this application.
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent2);

	}


}
