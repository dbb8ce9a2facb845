/*
 * Sends a new access value for one email on one share to the server and broadcasts whether the
 * server accepted it. The share id, email and access string come from the intent and are passed
 * through unchanged. The token, base URL and backup set id (default 1) come from preferences that
 * a storage refresh writes, and no local table is updated here.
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

public class SetAccessRightsService extends IntentService {

    private static final String TAG = "SetAccessRightsService";

    public static final String EXTRA_SHARE_DIR_ID = "EXTRA_SHARE_DIR_ID";
    public static final String EXTRA_SHARE_EMAIL = "EXTRA_SHARE_EMAIL";
    public static final String EXTRA_SHARE_ACCESS = "EXTRA_SHARE_ACCESS";

    public static final String EXTRA_SUCCESS = "EXTRA_SUCCESS";
    public static final String ACTION_SET_ACCESS_SERVICE_FINISHED = "ACTION_SET_ACCESS_SERVICE_FINISHED";

    private int mShareType = 0;

    public SetAccessRightsService() {
        super("SetAccessRightsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean success = false;

        String shareId = null;
        String access = null;
        String email = null;

        if (intent != null) {
            shareId = intent.getStringExtra(EXTRA_SHARE_DIR_ID);
            email = intent.getStringExtra(EXTRA_SHARE_EMAIL);
            access = intent.getStringExtra(EXTRA_SHARE_ACCESS);
        }

        int bsi;
        SharedPreferences pref = Prefs.get(SetAccessRightsService.this);
        String token = pref.getString("SERVER_TOKEN", null);
        String baseUrl = pref.getString("SERVER_BASE_URL", null);
        bsi = pref.getInt("SERVER_BACKUPSET_ID", 1);
        BaseResult result = null;

        try {
            // Argument order after URL and token: share id, backup set id as a string, email, then
            // access.
            result = HttpConnManager.doMethodSetServerAccess(baseUrl, token, shareId, String.valueOf(bsi), email, access);

            // Only an exact "OK" status sets success. A null result or a ConnectionException
            // reports false.
            if (result != null && "OK".equals(result.getStatus())) {
                success = true;
            }
        }
        catch (ConnectionException ce) {
            IsLog.w(TAG, "Can set access: " + ce.getMessage(), ce);
        }

        // The finished broadcast is the only signal; receivers get just the boolean under
        // EXTRA_SUCCESS.
        Intent intentFinish = new Intent(ACTION_SET_ACCESS_SERVICE_FINISHED);
        intentFinish.putExtra(EXTRA_SUCCESS, success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentFinish);
    }
}
