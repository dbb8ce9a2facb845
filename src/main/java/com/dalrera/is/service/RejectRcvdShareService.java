/*
 * Asks the server to reject one received share and, when it succeeds, deletes that share's local
 * row. The work is bracketed by a started and a finished broadcast. The share id comes from the
 * intent, while the token, base URL and backup set id come from preferences written by a storage
 * refresh. The finished broadcast carries whether the rejection succeeded and, on failure, the
 * server status or null.
 */
package com.dalrera.is.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Strings;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.BaseResult;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.provider.IsRcvdSharesContract;
import com.dalrera.is.utils.IsLog;

/**
 * Rejects received share. Model: service + intent + broadcast
 */
public class RejectRcvdShareService extends IntentService {

    private static final String TAG = "UnshareService";

    public static final String ACTION_REJECT_RCVD_SHARE_STARTED = "ACTION_REJECT_RCVD_SHARE_STARTED";
    public static final String ACTION_REJECT_RCVD_SHARE_SERVICE_FINISHED = "ACTION_REJECT_RCVD_SHARE_SERVICE_FINISHED";

    public static final String EXTRA_SHARE_DIR_ID = "EXTRA_SHARE_DIR_ID";

    public static final String EXTRA_STATUS = "EXTRA_STATUS";
    public static final String EXTRA_FOLDER_WAS_UNSHARED = "EXTRA_FOLDER_WAS_UNSHARED";
    public static final String EXTRA__ERR_MSG = "EXTRA__ERR_MSG";


    public RejectRcvdShareService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Sent before any request, so receivers get it ahead of the finished broadcast for the
        // same intent.
        Intent startIntent = new Intent(ACTION_REJECT_RCVD_SHARE_STARTED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(startIntent);

        boolean success = false;
        String status = null;

        String shareId = null;
        if (workIntent != null) {
            shareId = workIntent.getStringExtra(EXTRA_SHARE_DIR_ID);
        }

        // A missing id is only logged; the request is still sent with it.
        if (Strings.isNullOrEmpty(shareId)) {
            IsLog.d(TAG, "ShareId or abs path has to be set!");
        }

        int bsi;
        SharedPreferences pref = Prefs.get(RejectRcvdShareService.this);
        String token = pref.getString("SERVER_TOKEN", null);
        String baseUrl = pref.getString("SERVER_BASE_URL", null);
        // The backup set id falls back to 1 when no refresh has stored one.
        bsi = pref.getInt("SERVER_BACKUPSET_ID", 1);
        BaseResult result = null;

        try {

            result = HttpConnManager.doMethodRejectRcvdShare(baseUrl,token, shareId, String.valueOf(bsi));

            // The status must equal "OK" exactly, including case. A null result, any other status
            // or a ConnectionException leaves success false.
            if (result != null && "OK".equals(result.getStatus())) {
                success = true;
            }
        }
        catch (ConnectionException ce) {
            IsLog.w(TAG, "Can not delete share: " + ce.getMessage(), ce);
        }

        // The local row is removed only after the server confirms, so a failed request leaves the
        // share listed.
        if (success) {
            final ContentResolver cr = getContentResolver();
            String where = "shareId=?";
            String[] selectionArgs = new String[] {shareId};
            cr.delete(IsRcvdSharesContract.RcvdShares.CONTENT_URI, where, selectionArgs);
        }

        Intent intentFinish = new Intent(ACTION_REJECT_RCVD_SHARE_SERVICE_FINISHED);
        intentFinish.putExtra(EXTRA_FOLDER_WAS_UNSHARED, success);
        // EXTRA_STATUS is added only on failure. It is null when the request threw or returned no
        // result.
        if (!success) {
            status = result != null ? result.getStatus() : null;
            intentFinish.putExtra(EXTRA_STATUS, status);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentFinish);
    }
}
