/*
 * Asks the server to resend a share invitation to one email address and broadcasts whether the
 * request worked. The share id and email come from the intent and are passed on unchecked. The
 * token, base URL and backup set id (default 1) come from preferences written by a storage
 * refresh, and no local table is changed.
 */
package com.dalrera.is.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.BaseResult;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.utils.IsLog;

public class ResendInvService extends IntentService {
    private static final String TAG = "ResendInvService";

    public static final String EXTRA_SHARE_DIR_ID = "EXTRA_SHARE_DIR_ID";
    public static final String EXTRA_SHARE_EMAIL = "EXTRA_SHARE_EMAIL";
    public static final String EXTRA_RESEND_INV_SUCCESS = "EXTRA_RESEND_INV_SUCCESS";
    public static final String ACTION_RESEND_INV_SERVICE_FINISHED = "ACTION_RESEND_INV_SERVICE_FINISHED";

    private int mShareType = 0;

    public ResendInvService() {
        super("ResendInvService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean success = false;
        String shareId = null;
        String email = null;

        if (intent != null) {
            shareId = intent.getStringExtra(EXTRA_SHARE_DIR_ID);
            email = intent.getStringExtra(EXTRA_SHARE_EMAIL);
        }

        int bsi;
        SharedPreferences pref = Prefs.get(ResendInvService.this);
        String token = pref.getString("SERVER_TOKEN", null);
        String baseUrl = pref.getString("SERVER_BASE_URL", null);
        bsi = pref.getInt("SERVER_BACKUPSET_ID", 1);
        BaseResult result = null;

        try {
            // The backup set id goes as a string, before the email.
            result = HttpConnManager.doMethodResendInvitation(baseUrl, token, shareId, String.valueOf(bsi), email);

            // Success needs an exact "OK" status. A null result, any other status or a
            // ConnectionException all report false.
            if (result != null && "OK".equals(result.getStatus())) {
                success = true;
            }

        }
        catch (ConnectionException ce) {
            IsLog.w(TAG, "Can not resend invitation: " + ce.getMessage(), ce);
        }

        // Only a finished broadcast is sent, with no started broadcast and no status extra.
        Intent intentFinish = new Intent(ACTION_RESEND_INV_SERVICE_FINISHED);
        intentFinish.putExtra(EXTRA_RESEND_INV_SUCCESS, success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentFinish);
    }
}
