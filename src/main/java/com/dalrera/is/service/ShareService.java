/*
 * Shares a folder on the server in one of two steps and records the outcome in the local file
 * database. EXTRA_SHARE_TYPE picks the step: SHARE_TYPE_BEFORE_INVITE calls doMethodBeforeInvite
 * with only the share location, while any other value calls doMethodInvite, which also sends
 * recipients, access rights and password. On an "OK" reply the returned share name is written to
 * IsFileContract.Files rows whose absolutePath matches the given path, and the invite step also
 * sets isShared. ACTION_SHARE_SERVICE_FINISHED then reports success and echoes the step.
 */
package com.dalrera.is.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Strings;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.BaseResult;
import com.dalrera.is.httplib.entity.BeforeInviteResult;
import com.dalrera.is.httplib.entity.InviteResult;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.provider.IsFileContract;
import com.dalrera.is.utils.BrowserUtils;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;

public class ShareService extends IntentService {

	public static final String EXTRA_SHARE_DIR_ID = "EXTRA_SHARE_DIR_ID";
	public static final String EXTRA_SHARE_ABS_PATH = "EXTRA_SHARE_ABS_PATH";
	public static final String EXTRA_SHARE_TYPE = "EXTRA_SHARE_TYPE";
	public static final String EXTRA_SHARE_ACC_RIGTHS = "EXTRA_SHARE_ACC_RIGTHS";
	public static final String EXTRA_SHARE_RCPTS = "EXTRA_SHARE_RCPTS";
	public static final String EXTRA_SHARE_PASSWD = "EXTRA_SHARE_PASSWD";

	public static final String EXTRA_STATUS = "EXTRA_STATUS";
	public static final String EXTRA_ERR_MSG = "EXTRA_ERR_MSG";

	public static final String EXTRA_FOLDER_WAS_SHARED = "EXTRA_FOLDER_WAS_SHARED";
	public static final String ACTION_SHARE_SERVICE_STARTED = "ACTION_SHARE_SERVICE_STARTED";
	public static final String ACTION_SHARE_SERVICE_FINISHED = "ACTION_SHARE_SERVICE_FINISHED";

	/**
	 * Values for EXTRA_SHARE_TYPE; any value other than SHARE_TYPE_BEFORE_INVITE is handled as an
	 * invite.
	 */
	public static final int SHARE_TYPE_BEFORE_INVITE = 0;
	public static final int SHARE_TYPE_INVITE = 1;

	public static final String EXTRA_SHARED_FOLDER_NAME = "EXTRA_SHARED_FOLDER_NAME";


	private static final String TAG = "ShareService";

	/**
	 * Set from each non-null start intent, defaulting to SHARE_TYPE_BEFORE_INVITE when the extra
	 * is missing, and read again after the call to pick the result type and the database columns.
	 */
	private int mShareType = SHARE_TYPE_BEFORE_INVITE;

	public ShareService() {
		super("ShareService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean success = false;
		String status = null;
		String shareId = null;
		String shareAbsPath = null;
		String accessRights = null;
		String password = null;
		String rcpts = null;
		if (intent != null) {
			shareId = intent.getStringExtra(ShareService.EXTRA_SHARE_DIR_ID);
			shareAbsPath = intent.getStringExtra(ShareService.EXTRA_SHARE_ABS_PATH);
			mShareType = intent.getIntExtra(ShareService.EXTRA_SHARE_TYPE, SHARE_TYPE_BEFORE_INVITE);
			accessRights = intent.getStringExtra(ShareService.EXTRA_SHARE_ACC_RIGTHS);
			rcpts = intent.getStringExtra(ShareService.EXTRA_SHARE_RCPTS);
			password = intent.getStringExtra(ShareService.EXTRA_SHARE_PASSWD);
		}
		// This only logs; the server call is still made with neither identifier set.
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
		BaseResult shareResult = null;
		try {
			// The before-invite call sends only the share location; the invite call forwards
			// rcpts, accessRights and password exactly as received, any of which may be null.
			if (mShareType == SHARE_TYPE_BEFORE_INVITE) {
				shareResult = HttpConnManager.doMethodBeforeInvite(
						serverBaseUrl, serverToken, shareId, serverShareAbsPath, 
						String.valueOf(backupSetId));
			} else {
				shareResult = HttpConnManager.doMethodInvite(
						serverBaseUrl, serverToken, shareId, serverShareAbsPath,
						String.valueOf(backupSetId), rcpts, accessRights, password);
			}
		} catch (ConnectionException e) {
			// A connection failure leaves shareResult null, which gives success false and a null
			// EXTRA_STATUS.
			IsLog.w(TAG, "Can create share: " + e.getMessage(), e);
			success = false;
		}
		if (shareResult != null && "OK".equals(shareResult.getStatus())) {
			success = true;
		}
		final Intent localIntent = new Intent(ACTION_SHARE_SERVICE_FINISHED);
		localIntent.putExtra(EXTRA_FOLDER_WAS_SHARED, success);
		// The step is echoed so a receiver of the single finished action can tell which request
		// completed.
		localIntent.putExtra(EXTRA_SHARE_TYPE, mShareType);

		if (!success) {
			status = shareResult != null ? shareResult.getStatus() : null;
			localIntent.putExtra(EXTRA_STATUS, status);
		} else {								// SUCCESS
			String shareName = null;
			if (mShareType == SHARE_TYPE_BEFORE_INVITE) {
				// The cast follows the branch chosen for the call above, so the result type must
				// match the method that produced it.
				BeforeInviteResult result = (BeforeInviteResult) shareResult;
				shareName = result.getShareName();
			} else {
				InviteResult result = (InviteResult) shareResult;
				shareName = result.getShareName();
			}

			localIntent.putExtra(EXTRA_SHARED_FOLDER_NAME, shareName);

			// write shared data to database
			final ContentResolver cr = getContentResolver();
			final ContentValues cv = new ContentValues();
			// Rows are matched by the device absolute path from the intent, not by share id.
			final String where = "absolutePath=?";
			final String[] selectionArgs = new String[] { shareAbsPath };

			// Only the invite step marks the folder as shared; the before-invite step just stores
			// the share name.
			if (mShareType == SHARE_TYPE_INVITE) {
				cv.put("isShared", HelperUtils.booleanToInt(true));
			}
			cv.put("shareName", shareName);
			cr.update(IsFileContract.Files.CONTENT_URI, cv, where, selectionArgs);
		}

		// Broadcasts the Intent to receivers in this application.
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

	}

}
