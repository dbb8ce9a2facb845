/*
 * Looks up the options of one received share. It runs on the IntentService worker thread and reads
 * the share's extras from the start intent. It fetches the list of received shares from the
 * server, using the token, base URL and backup-set id stored in preferences. It then sends a local
 * broadcast with the outcome. On success, it copies the name, id, both notify flags and owner of
 * the entry whose id equals the requested directory id into that broadcast.
 */
package com.dalrera.is.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Strings;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.GetRcvdSharesResult;
import com.dalrera.is.httplib.entity.RcvdResult;
import com.dalrera.is.httplib.entity.RcvdsResult;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.utils.BrowserUtils;
import com.dalrera.is.utils.IsLog;

import java.util.List;

public class RcvdShareOptionsService extends IntentService {
	private static final String TAG = "RcvdShareOptionsService";
	
	public static final String ACTION_RCVD_SHARE_OPTIONS_SERVICE_FINISHED = "ACTION_RCVD_SHARE_OPTIONS_SERVICE_FINISHED";
	public static final String ACTION_RCVD_SHARE_OPTIONS_SERVICE_STARTED = "ACTION_RCVD_SHARE_OPTIONS_SERVICE_STARTED";
	
	public static final String EXTRA_INVITATIONS = "EXTRA_INVITATIONS";
	
	public static final String EXTRA_STATUS = "EXTRA_STATUS";
	public static final String EXTRA_ERR_MSG = "EXTRA_ERR_MSG";
	
	public static final String EXTRA_SHARED_FOLDER_NAME = "EXTRA_SHARED_FOLDER_NAME";
	public static final String EXTRA_SHARED_ID = "EXTRA_SHARED_ID";
	
	public static final String EXTRA_SHARED_FOLDER_NOTIF_1 = "EXTRA_SHARED_FOLDER_NOTIF_1";
	public static final String EXTRA_SHARED_FOLDER_NOTIF_2 = "EXTRA_SHARED_FOLDER_NOTIF_2";
	public static final String EXTRA_SHARED_FOLDER_OWNER = "EXTRA_SHARED_FOLDER_OWNER";
	
	public static final String EXTRA_SHARED_FOLDER_ID = "EXTRA_SHARED_FOLDER_ID";
	public static final String EXTRA_RCVRS = "EXTRA_RCVRS";
	public static final String EXTRA_SHARE_OPTIONS_SUCCESS = "EXTRA_SHARE_OPTIONS_SUCCESS";
	public static final String EXTRA_SHARE_ACC_RIGTHS = "EXTRA_SHARE_ACC_RIGTHS";
	public static final String EXTRA_SHARE_DIR_ID = "EXTRA_SHARE_DIR_ID";
	public static final String EXTRA_SHARE_ABS_PATH = "EXTRA_SHARE_ABS_PATH";
	public static final String EXTRA_SHARE_RCPTS = "EXTRA_SHARE_RCPTS";
	public static final String EXTRA_SHARE_PASSWD = "EXTRA_SHARE_PASSWD";
	
	private int mShareType = 0;

	public RcvdShareOptionsService() {
		super("RcvdShareOptionsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean success = false;
		String status = null;
		
		String shareDirId = null;
		String shareAbsPath = null;
		String accRigts = null;
		String shareRcpts = null;
		String passwd = null;
		
		if (intent != null) {
			shareDirId = intent.getStringExtra(EXTRA_SHARE_DIR_ID);
			shareAbsPath = intent.getStringExtra(EXTRA_SHARE_ABS_PATH);
			accRigts = intent.getStringExtra(EXTRA_SHARE_ACC_RIGTHS);
			shareRcpts = intent.getStringExtra(EXTRA_SHARE_RCPTS);
			passwd = intent.getStringExtra(EXTRA_SHARE_PASSWD);
		}
		
		String shareAbsPathServer = null;
		if (!Strings.isNullOrEmpty(shareAbsPath)) {
			shareAbsPathServer = BrowserUtils.getServerPathForAbsolutePathBase(shareAbsPath);
		}
		
		SharedPreferences pref = Prefs.get(this);
		String token = pref.getString("SERVER_TOKEN", null);
		String baseUrl = pref.getString("SERVER_BASE_URL", null);
		// The backup-set id defaults to 1 when none is stored, and is sent to the server as its
		// decimal string.
		int bsi = pref.getInt("SERVER_BACKUPSET_ID", 1);
		
		GetRcvdSharesResult result = null;
		// A ConnectionException is only logged and leaves result null, so a network failure takes
		// the same failure path below instead of ending without a broadcast.
		try {
			result = HttpConnManager.doMethodGetRcvdShares(baseUrl, token, String.valueOf(bsi));
		} catch (ConnectionException e) {
			IsLog.w(TAG, "Can not get my share: " + e.getMessage(), e);
		}
		
		// Every nested check must hold before success is set; for example, a status of "OK" with a
		// null receiver list still counts as failure.
		if (result != null) {
			if ("OK".equals(result.getStatus())) {
				if (result.getRcvrs() != null) {
					if (result.getRcvrs().getRcvrList() != null) {
						success = true;
					}
				}
			}
		}
		
		Intent endIntent = new Intent(ACTION_RCVD_SHARE_OPTIONS_SERVICE_FINISHED);
		endIntent.putExtra(EXTRA_SHARE_OPTIONS_SUCCESS, success);
		if (!success) {
			// A thrown connection error gives a null status extra, while a server reply that
			// failed the checks passes on the server's own status string.
			status = result != null ? result.getStatus() : null;
			endIntent.putExtra(EXTRA_STATUS, status);
		} else {
			RcvdsResult rcvdResult = result.getRcvrs();
			List<RcvdResult> rcvds = rcvdResult.getRcvrList();
			// Matching is by exact id against the requested directory id. If no entry matches, the
			// broadcast carries only the success flag. If several match, the last one's values
			// remain, because putExtra overwrites the same keys.
			for (RcvdResult r : rcvds) {
				if (shareDirId.equals(r.getId())) {
					endIntent.putExtra(EXTRA_SHARED_FOLDER_NAME, r.getName());
					endIntent.putExtra(EXTRA_SHARED_ID, r.getId());
					endIntent.putExtra(EXTRA_SHARED_FOLDER_NOTIF_1, r.isNotify());
					endIntent.putExtra(EXTRA_SHARED_FOLDER_NOTIF_2, r.isNotify2());
					endIntent.putExtra(EXTRA_SHARED_FOLDER_OWNER, r.getOwner());
				}
			}
			
		}
		
		// The finished broadcast goes out whether or not the fetch succeeded, so listeners waiting
		// on it are always told.
		LocalBroadcastManager.getInstance(this).sendBroadcast(endIntent);
	}
}
