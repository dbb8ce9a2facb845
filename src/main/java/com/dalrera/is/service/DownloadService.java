/*
 * Downloads one server file per queued request, skipping the transfer when a copy already in place
 * is judged current. The copy goes either into the external cache dir, mirroring the file's
 * absolute path, or into a chosen destination dir. Each request first re-authenticates. For normal
 * files it then compares the stored change counter with the server's backup set and, if the
 * counter moved, fetches the parent directory's entries to compare size and hash. For
 * received-share files it compares against the MD5 passed in the intent. Results and error message
 * ids go out as started and finished local broadcasts. Cancellation is shared between onStart on
 * the main thread and the worker through a volatile flag and a CancelStateHelper passed to the
 * copy.
 */
package com.dalrera.is.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.dalrera.is.R;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.AuthResult;
import com.dalrera.is.httplib.entity.BackupSetResult;
import com.dalrera.is.httplib.entity.IsFile;
import com.dalrera.is.httplib.utils.CancelStateHelper;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.utils.BrowserUtils;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IoUtils;
import com.dalrera.is.utils.IsLog;
import com.dalrera.is.utils.ShareUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DownloadService extends IntentService {

    public static final String ACTION_DOWNLOAD_SERVICE_FINISHED = "ACTION_DOWNLOAD_SERVICE_FINISHED";
    public static final String ACTION_DOWNLOAD_SERVICE_STARTED  = "ACTION_DOWNLOAD_SERVICE_STARTED";

    /**
     * Complete absolute path of a file.
     * Sample: /inbox_storage/SubDir/test.jpg
     */
    public static final String EXTRA_FILE_TO_DOWNLOAD_ABSOLUTE_PATH = "EXTRA_FILE_TO_DOWNLOAD_ABSOLUTE_PATH";
    public static final String EXTRA_FILE_TO_DOWNLOAD_MD5 = "EXTRA_FILE_TO_DOWNLOAD_MD5";

    /**
     * Name of a file.
     * Sample: test.jpg
     */
    public static final String EXTRA_FILE_TO_DOWNLOAD_NAME = "EXTRA_FILE_TO_DOWNLOAD_NAME";

    /**
     * Complete absolute path of a parentDir.
     * Sample: /inbox_storage/SubDir
     */
    public static final String EXTRA_FILE_TO_DOWNLOAD_PARENT_PATH = "EXTRA_FILE_TO_DOWNLOAD_PARENT_PATH";

    /**
     * When flag received, download service will stop.
     */
    public static final String EXTRA_CANCEL_DOWNLOAD = "EXTRA_CANCEL_DOWNLOAD";
    
    /**
     * String resource id of the message to show after the download.
     */
    public static final String EXTRA_DOWNLOAD_ERR_MSG = "EXTRA_DOWNLOAD_ERR_MSG";
    
    /**
     * Directory to download into; when empty, the external cache dir is used.
     */
    public static final String EXTRA_FILE_DESTINATION_DIR = "EXTRA_FILE_DESTINATION_DIR";
    
    /**
     * File path that was downloaded to.
     */
    public static final String EXTRA_DOWNLOADED_DESTIONATION = "EXTRA_DOWNLOADED_DESTIONATION";
    
    /**
     * Per-request state filled from the intent in onHandleIntent and read by downloadFile; intents
     * are handled one at a time on the worker, so each request overwrites the previous values.
     */
    private String  mFileAbsolutePath;
    private String  mFileName;
    private String  mFileMd5;
    private String  mParentPath;
    private String  mFileDestinationDir;
    /**
     * Seeded from preferences, then replaced by the base URL and token returned by the
     * authentication in downloadFile.
     */
    private String  mBaseUrl;
    private String  mToken;
    /**
     * Backup set id from preferences, default 1; used both for the change fetch and for the
     * normal-file download.
     */
    private int        bsi;
    /**
     * Volatile because onStart writes it on the main thread while onHandleIntent and downloadFile
     * read it on the worker thread.
     */
    private volatile boolean mIsCanceled = false;
    private CancelStateHelper cancelHelper = new CancelStateHelper();

    private static final String TAG = "DownloadService";

    /**
     * Outcome flags read after downloadFile returns to choose the message id. The refresh flag
     * covers authentication, server-check and connection failures; the copy flag covers a failed
     * write to disk.
     */
    boolean mFlagErrorRefreshingFile    = false;
    boolean mFlagErrorCopyFile            = false;

    /**
     * Target file of the current request; set to null when a cancelled request deletes it, so the
     * finished broadcast then carries no destination.
     */
    private File    mDownloadFile        = null;

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * onStart runs on the main thread as each start arrives, while onHandleIntent runs queued on
     * the worker thread. A cancel request therefore sets the flag while an earlier download is
     * still running. A later start without the cancel extra leaves the flag set: the service stops
     * itself on a cancel, and the next download gets a new instance.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        IsLog.v(TAG, "@@ onStart(" + intent + ", " + startId + ")");
        mIsCanceled = mIsCanceled || intent.getBooleanExtra(EXTRA_CANCEL_DOWNLOAD, false);
        cancelHelper.setCancel(mIsCanceled);
        if(mIsCanceled) {
            stopSelf();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request handled after a cancel does nothing, not even a started or finished broadcast.
        if(!isCancelled()) {
            Intent startedIntent = new Intent(ACTION_DOWNLOAD_SERVICE_STARTED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(startedIntent);

            // Each queued request starts with no error and no file of its own.
            mFlagErrorRefreshingFile = false;
            mFlagErrorCopyFile = false;
            mDownloadFile = null;

            mFileAbsolutePath    = intent.getStringExtra(EXTRA_FILE_TO_DOWNLOAD_ABSOLUTE_PATH);
            mFileName            = intent.getStringExtra(EXTRA_FILE_TO_DOWNLOAD_NAME);
            mParentPath        = intent.getStringExtra(EXTRA_FILE_TO_DOWNLOAD_PARENT_PATH);
            mFileDestinationDir= intent.getStringExtra(EXTRA_FILE_DESTINATION_DIR);
            mFileMd5    = intent.getStringExtra(EXTRA_FILE_TO_DOWNLOAD_MD5);

            // Both paths are needed: the absolute path locates the cache file and the server path,
            // and the parent path names the directory whose entries are fetched.
            if(!Strings.isNullOrEmpty(mFileAbsolutePath) && !Strings.isNullOrEmpty(mParentPath)) {
                SharedPreferences pref = Prefs.get(this);
                mBaseUrl    = pref.getString("SERVER_BASE_URL", null);
                mToken        = pref.getString("SERVER_TOKEN", null);
                bsi            = pref.getInt("SERVER_BACKUPSET_ID", 1);

                downloadFile();

                // After a cancel the file is deleted whether or not this request wrote to it, so a
                // previously cached complete copy is removed too.
                if(isCancelled()) {
                    if(mDownloadFile != null && mDownloadFile.exists()) {
                        mDownloadFile.delete();
                    }
                    mDownloadFile = null;
                }

                Intent finishIntent = new Intent(ACTION_DOWNLOAD_SERVICE_FINISHED);
                if(mDownloadFile != null && mDownloadFile.exists()) {
                    finishIntent.putExtra(EXTRA_DOWNLOADED_DESTIONATION, mDownloadFile.getAbsolutePath());
                }

                // Example: a cached file that exists but failed its server check yields
                // msg_error_refreshing_file. A missing file after a failed write yields
                // msg_error_copying_file. Every other combination keeps this default id.
                int msgId = R.string.msg_error_refreshing_file_2;
                if(mDownloadFile != null && mDownloadFile.exists()) {
                    if(mFlagErrorRefreshingFile) {
                        msgId = R.string.msg_error_refreshing_file;
                    }
                }
                else {
                    if(mFlagErrorRefreshingFile) {
                        msgId = R.string.msg_error_refreshing_file_2;
                    }
                    else if(mFlagErrorCopyFile) {
                        msgId = R.string.msg_error_copying_file;
                    }
                }
                // Cancelled requests still broadcast finished, but without a message id and, from
                // the deletion above, without a destination.
                if(!isCancelled()) {
                    finishIntent.putExtra(EXTRA_DOWNLOAD_ERR_MSG, msgId);
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(finishIntent);
            }
            else {
                IsLog.v(TAG, "Can not download file -> absolutePath or parentPath is null");
            }
        }
    }

    private boolean isCancelled() {
        return mIsCanceled;
    }

    /**
     * Leaves its result in mDownloadFile and the two error flags instead of returning it, and
     * returns early on each failure, setting the refresh or copy flag on most of those paths.
     */
    public void downloadFile() {
        IsLog.v(TAG, "@@ downloadFile");
        BrowserUtils.AbsPathType fileType = BrowserUtils.getAbsPathType(mFileAbsolutePath);
        boolean isRcvdShare = fileType == BrowserUtils.AbsPathType.RCVD_SHARE;

        File downloadCacheFile = null, downloadSdcardFile = null;
        if( TextUtils.isEmpty(mFileDestinationDir) ){
            File cacheDir = HelperUtils.getExternalCacheDir(this);
            // With no external cache dir, mDownloadFile stays null and no flag is set, so the
            // finished broadcast reports neither a file nor a specific error.
            if(cacheDir == null) {
                return;
            }
            // Concatenation keeps the server layout under the cache. Example: cache dir /x/cache
            // and path /inbox_storage/SubDir/test.jpg give /x/cache/inbox_storage/SubDir/test.jpg.
            // A destination dir instead gets just the file name.
            downloadCacheFile = new File(cacheDir + mFileAbsolutePath);
        }else{
            downloadSdcardFile = new File( mFileDestinationDir, mFileName );
        }

        mDownloadFile = (downloadCacheFile != null) ? downloadCacheFile : downloadSdcardFile;

        IsLog.v(TAG, "Downloading file to: " + mDownloadFile);

        boolean redownloadFile = false; // init to false=dont redownload

        // authenticate
        try {
            SharedPreferences prefs = Prefs.get(this);
            String ovb_user_cu_cred = prefs.getString("PREF_OVB_USER_CU_CRED", null);

            // Authentication runs for every request, cached or not. On failure mDownloadFile is
            // already set, so an existing cached file is still reported in the finished broadcast
            // along with msg_error_refreshing_file.
            AuthResult authResult =
                    HttpConnManager.doMethodAuth( ovb_user_cu_cred );
            if(authResult==null || TextUtils.isEmpty(authResult.getStatus())) {
                IsLog.w(TAG, "Can not download file - error while logging");
                mFlagErrorRefreshingFile = true;
                return;
            }
            else if (!"OK".equalsIgnoreCase(authResult.getStatus())) {
                IsLog.w(TAG, "Can not download file" + " - wrong status [" + authResult.getStatus() + "]");
                mFlagErrorRefreshingFile = true;
                return;
            }

            // The fresh token and base URL replace the preference values for the version check and
            // the download below.
            this.mToken = authResult.getToken();
            this.mBaseUrl = authResult.getUrlBase();

        } catch (ConnectionException e) {
            mFlagErrorRefreshingFile = true;
            IsLog.w(TAG, "Can not refresh file[" + e.getMessage() + "]", e);
            return;
        }

        if( !isRcvdShare ) {
            if (mDownloadFile != null && mDownloadFile.exists()) {
                IsLog.v(TAG, "File[" + mDownloadFile + "] IS cached");

                // check on the server whether the cached file is still current
                SharedPreferences pref = Prefs.get(this);
                // Values stored from the last sync; the defaults are timestamp 0 and change
                // counter -1.
                long oldTimeStamp = pref.getLong("SERVER_TIMESTAMP", 0);
                long oldChangeCounter = pref.getLong("SERVER_CHANGECOUNTER", -1);
                String hardware = pref.getString("DEVICE_HARDWARE", "");
                String os = pref.getString("DEVICE_MODEL", "");
                String email = pref.getString("USER_EMAIL", "");

                try {
                    IsLog.v(TAG, "Checking File VERSION");
                    BackupSetResult backupSetResult = HttpConnManager.doMethodCheckBackupSet(mBaseUrl, mToken,
                            hardware, os, email);
                    // A failed or non-OK backup set check returns without setting a flag, leaving
                    // the existing cached file in place and reported as downloaded.
                    if (backupSetResult == null || TextUtils.isEmpty(backupSetResult.getStatus())) {
                        IsLog.w(TAG, "Can not download file - error while getting backup set");
                        return;
                    } else if (!"OK".equalsIgnoreCase(backupSetResult.getStatus())) {
                        IsLog.w(TAG, "Can not download file" + " - wrong status [" + backupSetResult.getStatus() + "]");
                        return;
                    }

                    long newChangeCounter = backupSetResult.getBackupSet().getChangeCounter();
                    // An equal counter keeps the cached copy with no hash check and no download.
                    if (oldChangeCounter != newChangeCounter) {
                        // backup set has changed, check whether the cached file is affected
                        IsLog.v(TAG, "OLD_CHANGECOUNTER != NEW_CHANGECOUNTER [" + oldChangeCounter + " != " + newChangeCounter + "]");
                        // Example: /inbox_storage/SubDir becomes DEFAULT:/SubDir and then
                        // DEFAULT:\SubDir, the form passed to the backup content request.
                        String serverParentPath = mParentPath.replace("/inbox_storage", "DEFAULT:")
                                .replace("/", "\\");
                        IsLog.v(TAG, "Fetching files in dir: " + serverParentPath);

                        // Uses the stored counter and timestamp as the starting point, so only
                        // entries the server returns for this parent directory are searched.
                        IsFile tmpRoot = HttpConnManager.doMethodGetBackupContent(mBaseUrl, mToken, bsi,
                                "DIFFTXT", oldChangeCounter, oldTimeStamp,
                                serverParentPath).getRootDir();
                        // Example: /inbox_storage/SubDir/test.jpg becomes SubDir/test.jpg, the key
                        // looked up in the fetched tree.
                        String relativeChildPath = mFileAbsolutePath.replace("/inbox_storage/", "");
                        IsLog.v(TAG, "Searching for file [" + relativeChildPath + "] in fetched collection");
                        IsFile fetchedFile = tmpRoot.getFile(relativeChildPath);

                        if (fetchedFile == null) {
                            // if file has not changed OR is not in metadata collection, we dont need to download file
                            IsLog.v(TAG, "No file was found in fetched collection -> CACHED FILE probably was not changed (updated) or is deleted");
                        } else {
                            IsLog.v(TAG, "Fetched collections contains CACHED FILE: " + fetchedFile);
                            IsLog.v(TAG, "Checking size/md5 of CACHED FILE");

                            // Compares length and hash against the fetched entry; any difference
                            // forces a fresh download over the cached file.
                            if (IoUtils.fileEqualsLengthAndHash(mDownloadFile, fetchedFile)) {
                                // cached file equals server file, we dont need to download file
                                IsLog.v(TAG, "CACHED FILE equals SERVER FILE -> no need to redownload CACHED FILE");
                            } else {
                                IsLog.v(TAG, "File[" + mDownloadFile + "] IS OUT OF DATE (server has different version)");
                                redownloadFile = true;
                            }

                        }

                    } else {
                        IsLog.v(TAG, "File is UP TO DATE");
                    }
                } catch (ConnectionException e) {
                    mFlagErrorRefreshingFile = true;
                    IsLog.w(TAG, "Can not refresh file[" + e.getMessage() + "]", e);
                    return;

                }
            } else {
                IsLog.v(TAG, "File[" + mDownloadFile + "] IS NOT cached");
                redownloadFile = true;
            }
        } else {
            // if item is in RcvdShare, first check md5 hash and then decide whether or not to redownload file
            redownloadFile = true;
            // Re-downloading is the default for received shares. It is skipped only when a cached
            // file exists, an MD5 came with the intent, and the file's MD5 matches it ignoring
            // case. No server version check is made for shares.
            if( mDownloadFile!=null && mDownloadFile.exists() && !Strings.isNullOrEmpty(mFileMd5) ) {
                String cachedMd5 = IoUtils.getMd5ForFile(mDownloadFile);
                if( !Strings.isNullOrEmpty(cachedMd5) && mFileMd5.equalsIgnoreCase(cachedMd5)) {
                    redownloadFile = false;
                }
            }
        }

        if( redownloadFile ) {
            IsLog.v(TAG, "Downloading file: " + mFileAbsolutePath);

            String serverPath = BrowserUtils.getServerPathForAbsolutePathBase(mFileAbsolutePath);

            IsLog.v(TAG, "Server path     : " + serverPath);
            IsLog.v(TAG, "Downloading to  : " + mDownloadFile.getAbsolutePath());

            InputStream tmpInputStream = null;
            try {
                // These hold the values from the authentication above; if either is empty, the
                // method aborts with the refresh flag set.
                if (TextUtils.isEmpty(mToken) || TextUtils.isEmpty(mBaseUrl)) {
                    IsLog.d(TAG, "Can not refresh file: token or baseUrl == null");
                    mFlagErrorRefreshingFile = true;
                    return;
                }
                // Checked just before opening the connection, so a cancel that arrived during
                // authentication or the version check skips the transfer.
                if (isCancelled()) return;
                if( !isRcvdShare ) {
                    tmpInputStream = HttpConnManager.doMethodDownload(serverPath, mToken, mBaseUrl, bsi, mDownloadFile);
                }
                else {
                    // Share downloads use the share's own token, base URL and backup set id,
                    // looked up from the file path. When no credentials are found the stream stays
                    // null, and the method returns below without setting a flag.
                    ShareUtils.ShareCredens tmpShareCredens = ShareUtils.getShareCredensForAbsPath(this, mFileAbsolutePath, mToken);
                    if( tmpShareCredens!=null ) {
                        tmpInputStream = HttpConnManager.doMethodDownload(serverPath,
                                                                            tmpShareCredens.getShareToken(),
                                                                            tmpShareCredens.getShareBaseUrl(),
                                                                            tmpShareCredens.getShareBsi(),
                                                                            mDownloadFile);
                    }
                }
                if (tmpInputStream == null) return;
            } catch (ConnectionException e) {
                IsLog.w(TAG, "Can not refresh file[" + e.getMessage() + "]");
                mFlagErrorRefreshingFile = true;
                return;
            }

            try {
                // A failed copy sets the copy flag and drops the partial file. The stream is still
                // closed below.
                IoUtils.copyToFile(tmpInputStream, mDownloadFile, cancelHelper);
            } catch (IOException e) {
                mFlagErrorCopyFile = true;
                mDownloadFile.delete();
                IsLog.w(TAG, "Can not download file[" + e.getMessage() + "]", e);
            }

            try {
                // Runs after both copy outcomes, so the stream is closed whether or not the copy
                // succeeded; a failure to close is only printed.
                tmpInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
