/*
 * Sends one of two server requests in the background for one email address on a shared directory:
 * cancelling an invitation or deleting a receiver, chosen by the type extra. The server base URL,
 * token and backup set id come from the app preferences. The outcome is returned only as a local
 * broadcast of the finished action with a success flag, so a caller must register a receiver for
 * that action to learn the result.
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

public class CancelReceiverService extends IntentService {

    private static final String TAG = "CancelReceiverService";

    /**
     * Values for EXTRA_SHARE_CANCEL_TYPE; any value other than TYPE_CANCEL_INV selects the
     * delete-receiver request.
     */
    public static final int TYPE_CANCEL_INV = 0;
    public static final int TYPE_DELETE_RCVR = 1;

    public static final String EXTRA_SHARE_DIR_ID = "EXTRA_SHARE_DIR_ID";
    public static final String EXTRA_SHARE_EMAIL = "EXTRA_SHARE_EMAIL";
    public static final String EXTRA_SHARE_CANCEL_TYPE = "EXTRA_SHARE_CANCEL_TYPE";

    public static final String EXTRA_CANCEL_INV_SUCCESS = "EXTRA_CANCEL_INV_SUCCESS";

    public static final String ACTION_CABCEL_INV_SERVICE_FINISHED = "ACTION_CABCEL_INV_SERVICE_FINISHED";

    /**
     * Overwritten at the start of each handled intent from its type extra; a null intent leaves
     * the previous value in place.
     */
    private int mCancelType = TYPE_CANCEL_INV;
    private int mShareType = 0;

    public CancelReceiverService() {
        super("CancelReceiverService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String shareDirId = null, emailAddr = null;
        boolean success = false;
        if (intent != null) {
            shareDirId = intent.getStringExtra(EXTRA_SHARE_DIR_ID);
            emailAddr = intent.getStringExtra(EXTRA_SHARE_EMAIL);
            mCancelType = intent.getIntExtra(EXTRA_SHARE_CANCEL_TYPE, TYPE_CANCEL_INV);
        }

        SharedPreferences pref = Prefs.get(this);
        String baseUrl  = pref.getString("SERVER_BASE_URL", null);
        String token    = pref.getString("SERVER_TOKEN", null);
        // The backup set id defaults to 1 when none is stored and is sent as a decimal string.
        int bsi         = pref.getInt("SERVER_BACKUPSET_ID", 1);

        BaseResult result = null;
        try{
        	if( mCancelType == TYPE_CANCEL_INV) {
        		result = HttpConnManager.doMethodCancelInvitation(baseUrl, token, shareDirId, String.valueOf(bsi), emailAddr);
        	}
        	else {
        		result = HttpConnManager.doMethodDeleteReceiver(baseUrl, token, shareDirId, String.valueOf(bsi), emailAddr);
        	}
        }catch (ConnectionException e1) {
            IsLog.w(TAG, "Can not cancel invitation: " + e1.getMessage(), e1);
            success = false;
        }
        // Success needs a non-null result whose status is exactly "OK", case-sensitive; a
        // connection error leaves the result null and so reports failure.
        if(result != null && "OK".equals(result.getStatus())) {
            success = true;
        }

        Intent doneIntent = new Intent(ACTION_CABCEL_INV_SERVICE_FINISHED);
        doneIntent.putExtra(EXTRA_CANCEL_INV_SUCCESS, success);

        // The broadcast is sent on both the success and the failure path, so a waiting caller gets
        // an answer either way.
        LocalBroadcastManager.getInstance(this).sendBroadcast(doneIntent);
    }


}
