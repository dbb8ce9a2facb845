/*
 * Fetches the server's description of one of the user's own shares and passes it to listeners
 * inside the app through a local broadcast. onHandleIntent runs on the IntentService worker
 * thread. It reads the share id and device path from the start intent and turns the path into its
 * server form. It then reads the server address, token and backup-set id from preferences and
 * calls HttpConnManager.doMethodGetMyShare. Finally it packs the share name, id, notification
 * flags, receiver list and invitation list into an ACTION_SHARE_OPTIONS_SERVICE_FINISHED intent,
 * and stores nothing locally.
 */
package com.dalrera.is.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Strings;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.GetMyShareResult;
import com.dalrera.is.httplib.entity.InvitationResult;
import com.dalrera.is.httplib.entity.MyShareResult;
import com.dalrera.is.httplib.entity.RcvrResult;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.ui.fragment.ShareOptionsFragment;
import com.dalrera.is.utils.BrowserUtils;
import com.dalrera.is.utils.IsLog;

import java.util.ArrayList;

public class ShareOptionsService extends IntentService {

	/**
	 * Keys read from the start intent; the share can be named by server id, by absolute device
	 * path or by both, and both are forwarded to the server call.
	 */
	public static final String EXTRA_SHARE_DIR_ID = "EXTRA_SHARE_DIR_ID";
	public static final String EXTRA_SHARE_ABS_PATH = "EXTRA_SHARE_ABS_PATH";
	public static final String EXTRA_SHARE_ACC_RIGTHS = "EXTRA_SHARE_ACC_RIGTHS";
	public static final String EXTRA_SHARE_RCPTS = "EXTRA_SHARE_RCPTS";
	public static final String EXTRA_SHARE_PASSWD = "EXTRA_SHARE_PASSWD";

	/**
	 * Put on the finished broadcast only when the call failed; it holds the server's non-OK
	 * status, or null when no reply was parsed.
	 */
	public static final String EXTRA_STATUS = "EXTRA_STATUS";
	public static final String EXTRA_ERR_MSG = "EXTRA_ERR_MSG";

	/**
	 * Boolean on the finished broadcast, true only when the server answered with status exactly
	 * "OK".
	 */
	public static final String EXTRA_SHARE_OPTIONS_SUCCESS = "EXTRA_SHARE_OPTIONS_SUCCESS";
	public static final String ACTION_SHARE_OPTIONS_SERVICE_STARTED = "ACTION_SHARE_OPTIONS_SERVICE_STARTED";
	public static final String ACTION_SHARE_OPTIONS_SERVICE_FINISHED = "ACTION_SHARE_OPTIONS_SERVICE_FINISHED";

	/**
	 * Filled from the server reply on success; each group is added only when its part of the reply
	 * is non-null, so receivers must handle absent extras.
	 */
	public static final String EXTRA_SHARED_FOLDER_NAME = "EXTRA_SHARED_FOLDER_NAME";
	public static final String EXTRA_SHARED_ID = "EXTRA_SHARED_ID";
	public static final String EXTRA_RCVRS = "EXTRA_RCVRS";
	public static final String EXTRA_INVITATIONS = "EXTRA_INVITATIONS";
	public static final String EXTRA_SHARED_FOLDER_NOTIF_1 = "EXTRA_SHARED_FOLDER_NOTIF_1";
	public static final String EXTRA_SHARED_FOLDER_NOTIF_2 = "EXTRA_SHARED_FOLDER_NOTIF_2";

	private static final String TAG = "ShareOptionsService";

	private int mShareType = 0;

	public ShareOptionsService() {
		super("ShareOptionsService");
	}

	/**
	 * Requests are handled one at a time on the worker thread, so the blocking network call below
	 * does not run on the UI thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean success = false;
		String status = null;
		String shareId = null;
		String shareAbsPath = null;
		if (intent != null) {
			shareId = intent.getStringExtra(ShareOptionsService.EXTRA_SHARE_DIR_ID);
			shareAbsPath = intent.getStringExtra(ShareOptionsService.EXTRA_SHARE_ABS_PATH);
			intent.getStringExtra(ShareOptionsService.EXTRA_SHARE_ACC_RIGTHS);
			intent.getStringExtra(ShareOptionsService.EXTRA_SHARE_RCPTS);
			intent.getStringExtra(ShareOptionsService.EXTRA_SHARE_PASSWD);
		}

		String serverShareAbsPath = null;
		// A null or empty path leaves serverShareAbsPath null, and the server then has only
		// shareId to find the share.
		if (!Strings.isNullOrEmpty(shareAbsPath)) {
			serverShareAbsPath = BrowserUtils.getServerPathForAbsolutePathBase(shareAbsPath);
		}

		SharedPreferences pref = Prefs.get(this);
		String serverBaseUrl = pref.getString("SERVER_BASE_URL", null);
		String serverToken = pref.getString("SERVER_TOKEN", null);
		// A missing backup-set id falls back to 1 and is sent as a decimal string, e.g. 1 becomes
		// "1".
		int backupSetId = pref.getInt("SERVER_BACKUPSET_ID", 1);

		GetMyShareResult getMyShareResult = null;
		try {
			getMyShareResult = HttpConnManager.doMethodGetMyShare(
					serverBaseUrl, serverToken, shareId, serverShareAbsPath, 
					String.valueOf(backupSetId));
		} catch (ConnectionException e) {
			// A connection failure leaves getMyShareResult null, so the broadcast still goes out,
			// with success false and a null EXTRA_STATUS.
			IsLog.w(TAG, "Can not get my share: " + e.getMessage(), e);
			success = false;
		}
		// Any status but "OK", including null, counts as failure; e.g. a reply with status "ERR"
		// gives success false and EXTRA_STATUS "ERR".
		if (getMyShareResult != null && "OK".equals(getMyShareResult.getStatus())) {
			success = true;
		}
		final Intent localIntent = new Intent(ACTION_SHARE_OPTIONS_SERVICE_FINISHED);
		localIntent.putExtra(EXTRA_SHARE_OPTIONS_SUCCESS, success);

		if (!success) {
			status = getMyShareResult != null ? getMyShareResult.getStatus() : null;
			localIntent.putExtra(EXTRA_STATUS, status);
		} else {								// SUCCESS
			MyShareResult myShareResult = getMyShareResult.getMyShare();
			if (myShareResult != null) {
				localIntent.putExtra(ShareOptionsService.EXTRA_SHARED_FOLDER_NAME, myShareResult.getName());
				localIntent.putExtra(ShareOptionsService.EXTRA_SHARED_ID, myShareResult.getId());
				localIntent.putExtra(ShareOptionsService.EXTRA_SHARED_FOLDER_NOTIF_1, myShareResult.isNotify());
				localIntent.putExtra(ShareOptionsService.EXTRA_SHARED_FOLDER_NOTIF_2, myShareResult.isNotify2());
			}

			// Each receiver becomes a Parcelable Rcvr holding email and access level with no
			// invitation status, so the whole list fits in one ArrayList extra.
			if (getMyShareResult.getRcvrs() != null && getMyShareResult.getRcvrs().getRcvrList() != null) {
				ArrayList<ShareOptionsFragment.Rcvr> parcRcvrList = new ArrayList<ShareOptionsFragment.Rcvr>();
				for (RcvrResult r : getMyShareResult.getRcvrs().getRcvrList()) {
					parcRcvrList.add(new ShareOptionsFragment.Rcvr(r.getEmail(), r.getAccess(), null));
				}
				localIntent.putParcelableArrayListExtra(EXTRA_RCVRS, parcRcvrList);
			}

			// Invitations reuse the Rcvr type but carry the invitation status in place of an
			// access level; e.g. two invitations give a two-item list under EXTRA_INVITATIONS.
			if (getMyShareResult.getInvitations() != null && getMyShareResult.getInvitations().getInvitations() != null) {
				ArrayList<ShareOptionsFragment.Rcvr> parcRcvrList = new ArrayList<ShareOptionsFragment.Rcvr>();
				for (InvitationResult r : getMyShareResult.getInvitations().getInvitations()) {
					parcRcvrList.add(new ShareOptionsFragment.Rcvr(r.getEmail(), null, r.getStatus()));
				}
				localIntent.putParcelableArrayListExtra(EXTRA_INVITATIONS, parcRcvrList);
			}
		}

		// Broadcasts the Intent to receivers in this application.
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

	}

}
