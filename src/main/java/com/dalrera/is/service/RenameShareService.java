/*
 * Renames one of the user's shares. It looks up the share id on the server from a local absolute
 * path, sends the new name for that id, and on success writes the new shareName to the matching
 * local file row. Started and finished broadcasts surround the work, and the finished one carries
 * only whether the rename succeeded. The token, base URL and backup set id are read from
 * preferences that a storage refresh writes, with the backup set id defaulting to 1.
 */
package com.dalrera.is.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.BaseResult;
import com.dalrera.is.httplib.entity.GetMyShareResult;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.provider.IsFileContract;
import com.dalrera.is.utils.BrowserUtils;
import com.dalrera.is.utils.IsLog;

/**
 * Renames share. Model: service + intent + broadcast
 */
public class RenameShareService extends IntentService {

    private static final String TAG = "RenameShareService";

    public static final String ACTION_RENAME_SHARE_SERVICE_STARTED = "ACTION_RENAME_SHARE_SERVICE_STARTED";
    public static final String ACTION_RENAME_SHARE_SERVICE_FINISHED = "ACTION_RENAME_SHARE_SERVICE_FINISHED";

    public static final String EXTRA_SHARE_ABS_PATH = "EXTRA_SHARE_ABS_PATH";
    public static final String EXTRA_SHARE_DIR_ID = "EXTRA_SHARE_DIR_ID";
    public static final String EXTRA_SHARE_NEW_NAME = "EXTRA_SHARE_NEW_NAME";

    public static final String EXTRA_STATUS = "EXTRA_STATUS";
    public static final String EXTRA_FOLDER_WAS_RENAMED = "EXTRA_FOLDER_WAS_RENAMED";
    public static final String EXTRA__ERR_MSG = "EXTRA__ERR_MSG";


    public RenameShareService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Intent startIntent = new Intent(ACTION_RENAME_SHARE_SERVICE_STARTED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(startIntent);

        boolean success = false;

        String shareAbsPath = null;
        String newName = null;
        if (workIntent != null) {
            shareAbsPath = workIntent.getStringExtra(EXTRA_SHARE_ABS_PATH);
            newName = workIntent.getStringExtra(EXTRA_SHARE_NEW_NAME);
        }

        // This stays null when no local path was given, and the lookup is then sent with a null
        // path.
        String serverShareAbsPath = null;
        if (! Strings.isNullOrEmpty(shareAbsPath)) {
            serverShareAbsPath = BrowserUtils.getServerPathForAbsolutePathBase(shareAbsPath);
        }

        int bsi;
        SharedPreferences pref = Prefs.get(RenameShareService.this);
        String token = pref.getString("SERVER_TOKEN", null);
        String baseUrl = pref.getString("SERVER_BASE_URL", null);
        bsi = pref.getInt("SERVER_BACKUPSET_ID", 1);
        BaseResult result = null;

        try {

            // Two requests are needed because the rename takes a share id, which only the lookup
            // supplies. If the lookup returns no share or an empty id, the rename is never sent,
            // result stays null and success stays false.
            GetMyShareResult myShareResult = HttpConnManager.doMethodGetMyShare(baseUrl, token, null, serverShareAbsPath, String.valueOf(bsi));
            if (myShareResult != null && myShareResult.getMyShare() != null) {

                String shareId = myShareResult.getMyShare().getId();

                if (!TextUtils.isEmpty(shareId)) {
                    result = HttpConnManager.doMethodRenameShare(baseUrl, token, shareId, newName, String.valueOf(bsi));
                }
            }

            // Only an exact "OK" status counts. A ConnectionException in either request also
            // leaves success false.
            if (result != null && "OK".equals(result.getStatus())) {
                success = true;
            }
        }
        catch (ConnectionException ce) {
            IsLog.w(TAG, "Can not rename share: " + ce.getMessage(), ce);
        }

        // The local row is matched by the local absolute path as received, not its server form,
        // and only its shareName changes.
        if (success) {
            final ContentResolver cr = getContentResolver();
            ContentValues cv = new ContentValues();
            String where = "absolutePath=?";
            String[] selectionArgs = new String[] {shareAbsPath};

            cv.put("shareName", newName);

            cr.update(IsFileContract.Files.CONTENT_URI, cv, where, selectionArgs);
        }

        Intent intentFinish = new Intent(ACTION_RENAME_SHARE_SERVICE_FINISHED);
        intentFinish.putExtra(EXTRA_FOLDER_WAS_RENAMED, success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentFinish);
    }
}
