/*
 * Sends a share's two notification settings to the server. EXTRA_EXTRA_UPDATE_TYPE picks the call:
 * UPDATE_TYPE_MY_SHARE, the default, goes to doMethodUpdateMyShare, and any other value goes to
 * doMethodUpdateRcvdShare. Unlike the other share services here, it broadcasts nothing and writes
 * nothing locally, so callers get no report of the result.
 */
package com.dalrera.is.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.common.base.Strings;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.BaseResult;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.utils.IsLog;

public class UpdateRcvdShareService extends IntentService {

	public static final String EXTRA_SHARE_DIR_ID = "EXTRA_SHARE_DIR_ID";
	public static final String EXTRA_SHARE_ABS_PATH = "EXTRA_SHARE_ABS_PATH";

	public static final String EXTRA_STATUS = "EXTRA_STATUS";
	public static final String EXTRA__ERR_MSG = "EXTRA__ERR_MSG";

	public static final String EXTRA_EXTRA_UPDATE_TYPE = "EXTRA_EXTRA_UPDATE_TYPE";

	/**
	 * Notification settings arrive as strings and are forwarded to the server as received,
	 * possibly null.
	 */
	public static final String EXTRA_SHARE_NOTIF_1 = "EXTRA_SHARE_NOTIF_1";
	public static final String EXTRA_SHARE_NOTIF_2 = "EXTRA_SHARE_NOTIF_2";

	public static final int UPDATE_TYPE_MY_SHARE = 0;
	public static final int UPDATE_TYPE_RCVD_SHARE = 1;

	private static final String TAG = "UpdateRcvdShareService";

	/**
	 * Set from each non-null start intent; a missing extra gives UPDATE_TYPE_MY_SHARE.
	 */
	private int mUpdateType = UPDATE_TYPE_MY_SHARE;

	public UpdateRcvdShareService() {
		super("UpdateRcvdShareService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		IsLog.d(TAG, "@@ onHandleIntent()");

		String shareId = null;
		String notif1 = null;
		String notif2 = null;
		if (intent != null) {
			shareId = intent.getStringExtra(UpdateRcvdShareService.EXTRA_SHARE_DIR_ID);
			intent.getStringExtra(UpdateRcvdShareService.EXTRA_SHARE_ABS_PATH);
			notif1 = intent.getStringExtra(UpdateRcvdShareService.EXTRA_SHARE_NOTIF_1);
			notif2 = intent.getStringExtra(UpdateRcvdShareService.EXTRA_SHARE_NOTIF_2);

			mUpdateType = intent.getIntExtra(UpdateRcvdShareService.EXTRA_EXTRA_UPDATE_TYPE, UPDATE_TYPE_MY_SHARE);
		}
		// This only logs; the update is still sent with a null or empty share id.
		if (Strings.isNullOrEmpty(shareId)) {
			IsLog.d(TAG, "ShareId or abs path has to be set!");
		}
		
		SharedPreferences pref = Prefs.get(this);
		String serverBaseUrl = pref.getString("SERVER_BASE_URL", null);
		String serverToken = pref.getString("SERVER_TOKEN", null);
		// A missing backup-set id falls back to 1 and is sent as the string "1".
		int backupSetId = pref.getInt("SERVER_BACKUPSET_ID", 1);

		BaseResult result = null;
		try {
			if (mUpdateType == UPDATE_TYPE_MY_SHARE) {
				result = HttpConnManager.doMethodUpdateMyShare(
						serverBaseUrl, serverToken, shareId, String.valueOf(backupSetId), notif1, notif2);
			} else {
				result = HttpConnManager.doMethodUpdateRcvdShare(
						serverBaseUrl, serverToken, shareId, String.valueOf(backupSetId), notif1, notif2);
			}

		} catch (ConnectionException e) {
			// A connection failure is only logged; nothing retries the call or tells the caller.
			IsLog.w(TAG, "Can not update share: " + e.getMessage(), e);
		}
		if (result != null && "OK".equals(result.getStatus())) {
		}
	}

}
