/*
 * Creates a folder on the server in the background. When the server answers OK, it also records
 * the folder in a local content provider, then reports the outcome through a local broadcast. A
 * non-empty share id marks the target as a received share. The request then uses the share's own
 * URL, token and backup set id, looked up from the current directory path, and the local row goes
 * to the received-shares table with that share id. Otherwise the account settings and the files
 * table are used. On failure the broadcast carries the server status and a string resource id,
 * which showMsgFromIntent turns into a toast on the receiving side.
 */
package com.dalrera.is.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.dalrera.is.R;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.UploadDirResult;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.provider.IsFileContract;
import com.dalrera.is.provider.IsRcvdSharesContract;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;
import com.dalrera.is.utils.ShareUtils;

public class CreateDirectoryService extends IntentService {
    private static final String TAG = "CreateDirectoryService";

    public static final String EXTRA_NEW_FOLDER_SERVER_PATH = "EXTRA_NEW_FOLDER_SERVER_PATH";
    public static final String EXTRA_NEW_FOLDER_NAME = "EXTRA_NEW_FOLDER_NAME";
    public static final String EXTRA_CURRENT_DIRECTORY = "EXTRA_CURRENT_DIRECTORY";
    public static final String EXTRA_SHARE_DIR_ID = "EXTRA_SHARE_DIR_ID";

    public static final String EXTRA_DIRECTORY_CREATED = "EXTRA_DIRECTORY_CREATED";
    
    public static final String EXTRA_CREATE_DIRECTORY_STATUS = "EXTRA_CREATE_DIRECTORY_STATUS";
    public static final String EXTRA_CREATE_DIRECTORY_ERR_MSG = "EXTRA_CREATE_DIRECTORY_ERR_MSG";
    
    public static final String ACTION_CREATE_DIRECTORY_SERVICE_FINISHED = "ACTION_CREATE_DIRECTORY_SERVICE_FINISHED";

    
    public CreateDirectoryService() {
        super("CreateDirectoryService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String status = null, serverPath = null, newFolderName = null, currDirAbsPath = null, shareDirId=null;
        boolean flagDirCreated = false, isRcvdSharesDir = false;
        if(intent != null) {
            serverPath        = intent.getStringExtra(EXTRA_NEW_FOLDER_SERVER_PATH);
            newFolderName    = intent.getStringExtra(EXTRA_NEW_FOLDER_NAME);
            currDirAbsPath    = intent.getStringExtra(EXTRA_CURRENT_DIRECTORY);
            shareDirId = intent.getStringExtra(EXTRA_SHARE_DIR_ID);
        }
        // Only the share id decides which server and which table are used; the current directory
        // path itself is not inspected for this.
        if (!Strings.isNullOrEmpty(shareDirId) ) {
            isRcvdSharesDir = true;
        }

        SharedPreferences pref = Prefs.get(this);
        String baseUrl    = pref.getString("SERVER_BASE_URL", null);
        String token    = pref.getString("SERVER_TOKEN", null);
        int bsi            = pref.getInt("SERVER_BACKUPSET_ID", 1);

        try {
            UploadDirResult uploadDirResult=null;
            if (isRcvdSharesDir){
                // The share credentials are derived from the current directory's absolute path
                // together with the account token from preferences.
                ShareUtils.ShareCredens shareCredensForAbsPath = ShareUtils.getShareCredensForAbsPath(this, currDirAbsPath, token);
                uploadDirResult = HttpConnManager.doMethodUploadDir(shareCredensForAbsPath.getShareBaseUrl(),
                                                                    shareCredensForAbsPath.getShareToken(),
                                                                    serverPath,
                                                                    String.valueOf(shareCredensForAbsPath.getShareBsi()));
            }else {
                uploadDirResult = HttpConnManager.doMethodUploadDir(baseUrl, token, serverPath, String.valueOf(bsi));
            }
            if(uploadDirResult!=null) {
                status = uploadDirResult.getStatus();
            }
            // The comparison ignores case, so "ok" also counts as created; a null result leaves
            // status null and the flag false.
            if(status != null && "OK".equalsIgnoreCase(status)) {
                flagDirCreated = true;
            }
            
        }catch (ConnectionException e) {
            IsLog.w(TAG, "Can not create dir: " + e.getMessage(), e);
        }
        
        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues();
        Uri contentUri=null;

        // Nothing is written locally unless the server confirmed the folder, so a failed request
        // leaves the local tree unchanged.
        if (flagDirCreated){
            if (isRcvdSharesDir){
                values.put("isDirectory", HelperUtils.booleanToInt(true));
                values.put("name", newFolderName);
                values.put("parentPath", currDirAbsPath);
                // Received-share rows also carry a soft-delete flag of false and the share id,
                // which the files-table row does not get.
                values.put("isSoftDelete", HelperUtils.booleanToInt(false));
                // create absolute path
                String newDirAbsPath = currDirAbsPath+"/"+newFolderName;
                values.put("absolutePath", newDirAbsPath);
                values.put("shareId", shareDirId);

                contentUri = IsRcvdSharesContract.RcvdShares.CONTENT_URI;
                
            }else{
                values.put("isDirectory", HelperUtils.booleanToInt(true));
                values.put("name", newFolderName);
                values.put("parentPath", currDirAbsPath);

                // create absolute path
                String newDirAbsPath = currDirAbsPath+"/"+newFolderName;
                values.put("absolutePath", newDirAbsPath);

                contentUri = IsFileContract.Files.CONTENT_URI;
            }
            
            contentResolver.insert(contentUri, values);
        }

        Intent doneIntent = new Intent(ACTION_CREATE_DIRECTORY_SERVICE_FINISHED);
        doneIntent.putExtra(EXTRA_DIRECTORY_CREATED, flagDirCreated);
        // The status is included only on failure and is null when the request threw or returned no
        // result.
        if(!flagDirCreated) {
            doneIntent.putExtra(EXTRA_CREATE_DIRECTORY_STATUS, status);
            int msgId;
            if (status == null) {
                msgId = R.string.toast_failed_to_create_folder;
            }
            else if("WriteAccessDenied".equals(status)
            		|| "DeleteAccessDenied".equals(status)) {
                msgId = R.string.toast_failed_to_create_folder_access_rights;
            }
            else {
                msgId = R.string.toast_failed_to_create_folder;
            }
            doneIntent.putExtra(EXTRA_CREATE_DIRECTORY_ERR_MSG, msgId);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(doneIntent);
    }

    /**
     * Meant for the receiver of the finished broadcast. It shows a long toast only when creation
     * failed and a positive resource id is present, so a success intent or one without the message
     * extra shows nothing.
     */
    public static void showMsgFromIntent(Intent intent, Context c){
    	boolean flagDirCreated = intent.getBooleanExtra(CreateDirectoryService.EXTRA_DIRECTORY_CREATED, false);
        if(!flagDirCreated) {
        	int msgId = intent.getIntExtra(EXTRA_CREATE_DIRECTORY_ERR_MSG, -1);
        	if(msgId > 0) {
        		Toast.makeText(c, msgId, Toast.LENGTH_LONG).show();
        	}
        }
    }

}
