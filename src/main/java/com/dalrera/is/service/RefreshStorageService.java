/*
 * Brings the local file table and received-share table in line with the server for one directory,
 * then reports the outcome by local broadcast. onHandleIntent reads the directory, resets the
 * success and warning flags, runs doRefresh, and sends those flags as extras. doRefresh
 * authenticates, checks the backup set and fetches the backup content for the server form of the
 * directory. A step that fails clears the success flag and stops the deeper steps. Once both
 * checks pass, it rewrites the received shares and, if a root came back, rebuilds the directory's
 * rows; the server URL, token and backup set figures are saved to preferences for the other
 * services that read them.
 */
package com.dalrera.is.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.AuthResult;
import com.dalrera.is.httplib.entity.BackupContent;
import com.dalrera.is.httplib.entity.BackupSetResult;
import com.dalrera.is.httplib.entity.BaseResult;
import com.dalrera.is.httplib.entity.IsFile;
import com.dalrera.is.httplib.entity.RcvdFile;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.provider.IsFileContract;
import com.dalrera.is.provider.IsRcvdSharesContract;
import com.dalrera.is.utils.BrowserUtils;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;

import java.util.List;

/**
 * IntentService handles one intent at a time on a worker thread, so the instance fields below hold
 * the state of the refresh now running and are reused by the next one.
 */
public class RefreshStorageService extends IntentService {

    private static final String TAG = "RefreshStorageService";

    public static final String ACTION_REFRESH_STORAGE_SERVICE_FINISHED = "ACTION_REFRESH_STORAGE_SERVICE_FINISHED";

    public static final String EXTRA_DIR_TO_REFRESH = "EXTRA_DIR_TO_REFRESH";
    public static final String EXTRA_REFRESH_SUCCESS = "EXTRA_REFRESH_SUCCESS";

    public static final String EXTRA_WARNING_PAYMENT_3 = "EXTRA_WARNING_PAYMENT_3";
    public static final String EXTRA_WARNING_PAYMENT_4 = "EXTRA_WARNING_PAYMENT_4";

    public static final String EXTRA_WARNING_LIMIT_80 = "EXTRA_WARNING_LIMIT_80";
    public static final String EXTRA_WARNING_LIMIT_REACHED = "EXTRA_WARNING_LIMIT_REACHED";

    String mShareRootId = null;
    /**
     * Local absolute path of the directory being refreshed. doRefresh converts it to a server
     * path, and updateDb uses it as the parentPath selection. It is a field, so a null intent
     * leaves the previous intent's value in place.
     */
    String mDirToRefresh = null;

    /**
     * Backup set id taken from the backup set check. It is passed to the content request and saved
     * under SERVER_BACKUPSET_ID, which the share services read.
     */
    private int bsi;

    /**
     * Set to true for each intent, and set to false by any failing step in doRefresh. It is sent
     * as EXTRA_REFRESH_SUCCESS.
     */
    private boolean flagSuccessfullyRefreshed = true;

    // flags for particular warnings while refreshing
    private boolean flagLimit80 = false;
    private boolean flagLimitReached = false;
    private boolean flagFailedPaymentType3 = false;
    private boolean flagFailedPaymentType4 = false;

    /**
     * Token and URL base come from the authentication result. They are used for the backup set
     * check and saved to preferences after a successful check.
     */
    private String mToken;
    private String mBaseUrl;

    public RefreshStorageService() {
        super("RefreshStorageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            mDirToRefresh = intent.getStringExtra(EXTRA_DIR_TO_REFRESH);
        }

        // Each queued refresh starts as a success with no warnings.
        flagSuccessfullyRefreshed = true;
        flagLimit80 = flagLimitReached = flagFailedPaymentType3 = flagFailedPaymentType4 = false;

        doRefresh();

        // doRefresh catches ConnectionException itself, so this broadcast also goes out after a
        // failed refresh; receivers read one success extra and four warning extras.
        Intent intentFinish = new Intent(ACTION_REFRESH_STORAGE_SERVICE_FINISHED);
        intentFinish.putExtra(EXTRA_REFRESH_SUCCESS, flagSuccessfullyRefreshed);
        intentFinish.putExtra(EXTRA_WARNING_PAYMENT_3, flagFailedPaymentType3);
        intentFinish.putExtra(EXTRA_WARNING_PAYMENT_4, flagFailedPaymentType4);
        intentFinish.putExtra(EXTRA_WARNING_LIMIT_80, flagLimit80);
        intentFinish.putExtra(EXTRA_WARNING_LIMIT_REACHED, flagLimitReached);
        // A LocalBroadcastManager broadcast reaches only receivers registered inside this app's
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentFinish);
    }

    private void doRefresh() {

        // Server form of the local directory path. It is used only as the last argument of the
        // content request.
        String serverDirToRefresh = BrowserUtils.getServerPathForAbsolutePathBase(mDirToRefresh);

        try {
            SharedPreferences pref = Prefs.get(this);
            String lpCrypt = pref.getString("PREF_OVB_USER_CU_CRED", null);

            // Authenticates with the stored credential string. A null result and a thrown
            // ConnectionException both end up as a failed refresh.
            AuthResult authResult = HttpConnManager.doMethodAuth(lpCrypt);
            // Device hardware, model and user email default to empty strings. They are sent only
            // with the backup set check.
            String hwid = pref.getString("DEVICE_HARDWARE", "");
            String host = pref.getString("DEVICE_MODEL", "");
            String user = pref.getString("USER_EMAIL", "");

            // Failure takes two forms: no result or an empty status means the request itself
            // failed, and any status other than "OK" means the server refused. The comparison
            // ignores case, so "ok" passes.
            if (authResult == null || TextUtils.isEmpty(authResult.getStatus())) {
                // http request FAILED
                IsLog.w(TAG, "Can not refresh storage - error while logging");
                flagSuccessfullyRefreshed = false;
            }
            else {
                if (! "OK".equalsIgnoreCase(authResult.getStatus())) {
                    IsLog.w(TAG, "Can not refresh storage - wrong status [" + authResult.getStatus() + "]");
                    flagSuccessfullyRefreshed = false;
                }
                else {
                    // if HTTP request succeeded and authentication is fine, we look for warnings...
                    if (authResult.getApiMsg() != null) {
                        BaseResult.ApiMsg apiMsg = authResult.getApiMsg();
                        // The message type picks which payment warning flag to set. Any other type
                        // sets neither, and a warning never stops the refresh.
                        if (apiMsg.getType() == 3) {
                            flagFailedPaymentType3 = true;
                        }
                        else if (apiMsg.getType() == 4) {
                            flagFailedPaymentType4 = true;
                        }
                    }

                    mToken = authResult.getToken();
                    mBaseUrl = authResult.getUrlBase();

                    // The backup set check uses the token and URL base from authentication, plus
                    // the three device and user values read above.
                    BackupSetResult backupSetResult = HttpConnManager.doMethodCheckBackupSet(mBaseUrl, mToken, hwid, host, user);

                    if (backupSetResult == null || TextUtils.isEmpty(backupSetResult.getStatus())) {
                        // http request FAILED
                        IsLog.w(TAG, "Can not refresh storage - error while getting backup set");
                        flagSuccessfullyRefreshed = false;
                    }
                    else {
                        if (! "OK".equalsIgnoreCase(backupSetResult.getStatus())) {
                            IsLog.w(TAG, "Can not refresh storage - wrong status [" + backupSetResult.getStatus() + "]");
                            flagSuccessfullyRefreshed = false;
                        }
                        else {

                            // we look for warnings if the set got refreshed properly..
                            if (backupSetResult.getApiMsg() != null) {
                                BaseResult.ApiMsg apiMsg = backupSetResult.getApiMsg();
                                // Types 1 and 2 pick the two storage limit flags. Other types
                                // leave both false.
                                if (apiMsg.getType() == 1) {
                                    flagLimit80 = true;
                                } else if (apiMsg.getType() == 2) {
                                    flagLimitReached = true;
                                }
                            }

                            // getting the details for the backup set + getting used storage size
                            bsi = backupSetResult.getBackupSet().getId();
                            // Size and file count come from the backup set, and used storage comes
                            // from the check result itself. The limit read below comes from the
                            // authentication result instead.
                            long size = backupSetResult.getBackupSet().getSize();
                            long nFiles = backupSetResult.getBackupSet().getNfiles();
                            long used = backupSetResult.getUsed();

                            // ...and we finally get user's limit from authentication result
                            long limit = authResult.getLimit();


                            // The content request uses the token from the backup set result, not
                            // mToken, together with the URL base from authentication. The
                            // remaining arguments are the backup set id, the fixed values "TXT",
                            // two zero longs and "1", and the server directory path.
                            BackupContent backupContent = HttpConnManager.doMethodGetBackupContent(
                                    authResult.getUrlBase(), "api/bcont.aspx/GetBackupContent",
                                    backupSetResult.getToken(), bsi, "TXT", 0L, 0L,
                                    "1", serverDirToRefresh);

                            List<RcvdFile> recvdFiles = backupContent.getReceivedShares();
                            // Received shares are rewritten before the file tree and whether or
                            // not a root directory came back.
                            updateRcvdSharesDb(recvdFiles);

                            IsFile fetchedFileRoot = backupContent.getRootDir();

                            if (fetchedFileRoot != null) {
                                // The root's name is overwritten with "inbox_storage" before
                                // updateDb collects the rows to insert from it.
                                fetchedFileRoot.setName("inbox_storage");
                                updateDb(fetchedFileRoot);
                            } else {
                                // A missing root fails the refresh and leaves the file rows
                                // untouched. The preferences below are still written and the daily
                                // hit is still counted.
                                IsLog.w(TAG, "Can not get BackupContent: fetched files == null");
                                flagSuccessfullyRefreshed = false;
                            }

                            // storing server base URL and token
                            SharedPreferences pref2 = Prefs.get(this);
                            SharedPreferences.Editor editor = pref2.edit();
                            editor.putString("SERVER_BASE_URL", mBaseUrl);
                            editor.putString("SERVER_TOKEN", mToken);
                            // commit writes synchronously. The same editor is reused, so the
                            // second commit adds the backup set figures after the URL and token
                            // are already stored.
                            editor.commit();

                            // storing backup set id, backup set size, used storage size, storage limit and
                            // number of files into prefs
                            editor.putInt("SERVER_BACKUPSET_ID", bsi);
                            editor.putLong("SERVER_SIZE", size);
                            editor.putLong("SERVER_USED", used);
                            editor.putLong("SERVER_LIMIT", limit);
                            editor.putLong("SERVER_N_FILES", nFiles);
                            editor.commit();

                            // we increase daily counter
                            HelperUtils.doDailyHit(this);
                        }
                    }
                }
            }
        }
        catch (ConnectionException e) {
            // A connection failure fails the refresh. The warning flags keep the values they held
            // when the exception was thrown.
            IsLog.w(TAG, "Can not refresh storage[" + e.getMessage() + "]", e );
            flagSuccessfullyRefreshed = false;
        }
    }

    /**
     * Replaces the directory's rows in three steps. First it flags every row whose parentPath is
     * mDirToRefresh, then it bulk-inserts the fetched rows unflagged, then it deletes every
     * flagged row. Example: the directory holds a and b, and the server returns c; a and b are
     * flagged, c is inserted, and a and b are deleted. Flagging must come before inserting, or the
     * new rows would be flagged and deleted too.
     */
    private void updateDb(IsFile file) {
        final ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues();

        String where;
        String[] updateSelection;
        int updatedRows;

        // The flag is stored as the int from booleanToInt. The delete below compares against
        // String.valueOf of that same int, so the two selections match.
        cv.put("isDeleteAfterRefreshFlag", HelperUtils.booleanToInt(true));
        where= "parentPath=?";
        updateSelection = new String[] {mDirToRefresh};

        updatedRows = cr.update(IsFileContract.Files.CONTENT_URI, cv, where, updateSelection);
        IsLog.v(TAG, "Updated rows: " + updatedRows);

        List<IsFile> files = Lists.newArrayList();
        // Fills files from the tree rooted at the fetched directory.
        HelperUtils.getFilesForInsert(file, files);
        insertFiles(files);

        where = "isDeleteAfterRefreshFlag=?";
        String[] deleteSelection = new String[] {String.valueOf(HelperUtils.booleanToInt(true)) };
        // The selection has no parentPath clause, so it removes every flagged row in the table,
        // not only rows of this directory.
        int deleted = cr.delete(IsFileContract.Files.CONTENT_URI, where, deleteSelection);
        IsLog.v(TAG, "Deleted rows: " + deleted);
    }

    /**
     * Inserts all files (and directories) that are not soft-deleted on the server.
     */
    private void insertFiles(List<IsFile> files) {
        IsLog.v(TAG, "Files to insert: " + files.size());
        final ContentResolver cr = getContentResolver();
        List<ContentValues> valuesList = Lists.newArrayList();

        for (IsFile file : files) {
            // Entries soft-deleted on the server get no row. Their old rows stay flagged and are
            // removed by the delete in updateDb.
            if (!file.isSoftDeletedOnServer()) {
                final ContentValues cv = new ContentValues();
                cv.put("absolutePath", file.getAbsolutePath());
                cv.put("parentPath", file.getParentPath());
                cv.put("name", file.getName());
                cv.put("isShared", HelperUtils.booleanToInt(file.isShared()));
                cv.put("shareName", file.getShareName());
                cv.put("isDirectory", HelperUtils.booleanToInt(file.isDir()));
                cv.put("dateServerModif", file.getDateServerModif());
                cv.put("length", file.getLength());
                cv.put("md5", file.getMd5());
                // The value must differ from the flag that updateDb's delete selects, or the new
                // rows would be removed with the old ones.
                cv.put("isDeleteAfterRefreshFlag", false);

                valuesList.add(cv);
            }
        }

        // Copies into a pre-sized array. When every entry was skipped, bulkInsert receives an
        // empty array.
        ContentValues[] values = new ContentValues[valuesList.size()];
        ContentValues[] valueArray = valuesList.toArray(values);

        cr.bulkInsert(IsFileContract.Files.CONTENT_URI, valueArray);
    }

    /**
     * Clears every row under "/rcvd_shares", then inserts one directory row per received share
     * with the path "/rcvd_shares/" plus its name. An empty list leaves no rows under that parent.
     * Rows are inserted one at a time, not in bulk.
     */
    private void updateRcvdSharesDb(List<RcvdFile> files) {
        final ContentResolver cr = getContentResolver();
        String where;
        String[] selArgs;

        where = "parentPath=?";
        selArgs = new String[] {"/rcvd_shares"};
        cr.delete(IsRcvdSharesContract.RcvdShares.CONTENT_URI, where, selArgs);

        for (RcvdFile f : files) {
            final ContentValues cv = new ContentValues();

            cv.put("parentPath", "/rcvd_shares");
            cv.put("absolutePath", "/rcvd_shares/" + f.getName());
            cv.put("name", f.getName());
            cv.put("isDirectory", HelperUtils.booleanToInt(true));
            cv.put("isSoftDelete", HelperUtils.booleanToInt(false));

            cv.put("shareId", f.getShareId());
            cv.put("owner", f.getOwner());
            cv.put("offline", f.getOffline());
            cv.put("access", f.getAccess());

            cr.insert(IsRcvdSharesContract.RcvdShares.CONTENT_URI, cv);
        }
    }
}
