/*
 * Deletes or renames one file on the server in the background from a fragment that survives
 * activity recreation, then mirrors the outcome in the local content providers and the external
 * cache. deleteFile and renameFile each build an AsyncTask and keep it in mTask, which onDestroy
 * cancels. Each task shows a progress dialog and reads the server URL, token and backup set id
 * from preferences. The path type of the file decides whether the user's own credentials or a
 * received share's credentials are used. Server status strings set error flags that onPostExecute
 * turns into a toast; on success a delete finishes the activity and a rename reports the new path
 * to the target fragment.
 */
package com.dalrera.is.ui.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalrera.is.R;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.BaseResult;
import com.dalrera.is.httplib.entity.CopyFileResult;
import com.dalrera.is.httplib.entity.IsFile;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.provider.FavoritesFileContract;
import com.dalrera.is.provider.IsFileContract;
import com.dalrera.is.provider.IsRcvdSharesContract;
import com.dalrera.is.utils.BrowserUtils;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;
import com.dalrera.is.utils.ShareUtils;

import java.io.File;

/**
 * Retained fragment running delete and rename tasks for a file.
 */
public class FileDetailsTaskFragment extends Fragment implements DialogProgress.ProgressCancelListener {

    public static final String TAG = "FileDetailsTaskFragment";

    /**
     * Holds the most recently started task of either kind, so onDestroy can cancel whichever is
     * running; a new call overwrites the reference without cancelling the previous task.
     */
    private AsyncTask<Void, Void, Void> mTask;

    /**
     * Implemented by the target fragment to receive the final path after a rename, which can
     * differ from the requested name when the server picked another one.
     */
    public interface RenameResultListener {
        public void onRename(String newAbsolutePath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across activity recreation lets a running task deliver
        // onPostExecute to this same fragment.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        IsLog.v(TAG, "@@ onDestroy");
        if (mTask != null) {
            // With cancel(true) the worker thread is interrupted and onCancelled runs instead of
            // onPostExecute, so no toast or listener call follows.
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Must be called while attached to an activity, because the task's field initializer calls
     * getActivity() when it is constructed.
     */
    public void deleteFile(IsFile file) {
        mTask = new DeleteFileTask(file);
        mTask.execute();
    }

    public void renameFile(IsFile file, String newName) {
        mTask = new RenameFileTask(file, newName);
        mTask.execute();
    }

    private class DeleteFileTask extends AsyncTask<Void, Void, Void> {

        /**
         * The absolute path, md5 and length of this file identify it to the server and key the
         * local provider rows.
         */
        private IsFile mFile;
        /**
         * Taken while the screen is there: the task may still run after the activity is gone.
         */
        private final Context mContext = getActivity().getApplicationContext();
        /**
         * Set in doInBackground and read in onPostExecute; the checks there go general error, then
         * version conflict, then access, so at most one toast appears.
         */
        private boolean flagErrorDeleting = false;
        private boolean flagErrorVersionConflict = false;
        private boolean flagErrorWriteAccess = false;


        public DeleteFileTask(IsFile file) {
            mFile = file;
        }

        @Override
        protected void onPreExecute() {
            DialogProgress.showDialog(FileDetailsTaskFragment.this,
                    R.string.msg_deleting);
        }

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences pref = Prefs.get(mContext);
            String baseUrl = pref.getString("SERVER_BASE_URL", null);
            String token = pref.getString("SERVER_TOKEN", null);
            // Backup set id defaults to 1 when not stored; URL and token default to null.
            int bsi = pref.getInt("SERVER_BACKUPSET_ID", 1);

            String status = null;

            // Only USER_STORAGE and RCVD_SHARE send a request; any other type leaves result null,
            // so status stays null and the general delete error is reported.
            BrowserUtils.AbsPathType type = BrowserUtils.getAbsPathType(mFile.getAbsolutePath());

            try {
                BaseResult result = null;

                if (type == BrowserUtils.AbsPathType.USER_STORAGE) {
                    // The delete goes out as an update call on the server path of the file, with
                    // "-" as the final argument.
                    result = HttpConnManager.doMethodUpdateFile(baseUrl,
                            token,
                            BrowserUtils.getServerPathForAbsolutePath(mFile.getAbsolutePath()),
                            mFile.getMd5(),
                            mFile.getLength(),
                            String.valueOf(bsi),
                            "-");
                } else if (type == BrowserUtils.AbsPathType.RCVD_SHARE) {
                    // Share credentials are looked up from the path; when none are found result
                    // stays null and the outcome is the general delete error.
                    ShareUtils.ShareCredens shareCredens = ShareUtils.getShareCredensForAbsPath(
                            mContext, mFile.getAbsolutePath(), token);
                    if (shareCredens != null) {
                        result = HttpConnManager.doMethodUpdateFile(shareCredens.getShareBaseUrl(),
                                shareCredens.getShareToken(),
                                BrowserUtils.getServerPathForAbsolutePathBase(mFile.getAbsolutePath()),
                                mFile.getMd5(),
                                mFile.getLength(),
                                String.valueOf(shareCredens.getShareBsi()),
                                "-");
                    }
                }

                if (result != null) {
                    status = result.getStatus();
                }
            } catch (ConnectionException e) {
                Log.w(TAG, "Failed to delete file - " + e.getMessage(), e);
                // The status is still null after a connection failure, so the check below also
                // lands in the general error branch.
                flagErrorDeleting = true;
            }
            // Only "OK" in any letter case counts as success: "ok" succeeds, null or empty sets
            // flagErrorDeleting, and "VersionConflict" sets only the conflict flag.
            if (TextUtils.isEmpty(status) || !("OK".equalsIgnoreCase(status))) {
                if ("VersionConflict".equalsIgnoreCase(status)) {
                    flagErrorVersionConflict = true;
                } else if ("WriteAccessDenied".equalsIgnoreCase(status)
                        || "DeleteAccessDenied".equalsIgnoreCase(status)) {
                    flagErrorWriteAccess = true;
                } else {
                    Log.w(TAG, "Failed to delete file, wrong status: " + status);
                    flagErrorDeleting = true;
                }
            } else {
                // After a successful delete the local copies go: the row in the table for this
                // path type, any favorite with the same path, and the cached download.
                ContentResolver cr = mContext.getContentResolver();
                String where;
                if (type == BrowserUtils.AbsPathType.USER_STORAGE) {
                    where = "absolutePath=?";
                    cr.delete(IsFileContract.Files.CONTENT_URI,
                            where, new String[]{mFile.getAbsolutePath()});
                    where = "absolutePath=?";
                    cr.delete(IsFileContract.Files.CONTENT_URI,
                            where, new String[]{mFile.getAbsolutePath()});
                } else if (type == BrowserUtils.AbsPathType.RCVD_SHARE) {
                    where = "absolutePath=?";
                    cr.delete(IsRcvdSharesContract.RcvdShares.CONTENT_URI,
                            where, new String[]{mFile.getAbsolutePath()});
                    where = "absolutePath=?";
                    cr.delete(IsRcvdSharesContract.RcvdShares.CONTENT_URI,
                            where, new String[]{mFile.getAbsolutePath()});
                }

                // Delete favorites
                where = "absolutePath=?";
                cr.delete(FavoritesFileContract.Favorites.CONTENT_URI,
                        where, new String[]{mFile.getAbsolutePath()});

                // Delete from cache
                File cache = HelperUtils.getExternalCacheDir(mContext);
                if (cache != null) {
                    // The cache file path is plain string concatenation: a cache dir "/c" and an
                    // absolute path "/u/f.txt" give "/c/u/f.txt".
                    File downloadFile = new File(cache + mFile.getAbsolutePath());
                    if (downloadFile != null && downloadFile.exists()) {
                        downloadFile.delete();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // After a cancel, onPostExecute is not called, so only the progress dialog is hidden
            // and no message is shown. onDestroy cancels, and a destroyed fragment has no manager.
            if (getFragmentManager() != null) {
                DialogProgress.hideProgress(getFragmentManager());
            }
        }

        @Override
        protected void onPostExecute(Void param) {
            // The dialog is hidden before any toast or finish so it does not outlive the
            // operation.
            DialogProgress.hideProgress(getFragmentManager());

            if (flagErrorDeleting) {
                Toast.makeText(getActivity(), R.string.msg_error_delete_file,
                        Toast.LENGTH_LONG).show();
            } else if (flagErrorVersionConflict) {
                Toast.makeText(getActivity(), R.string.msg_error_delete_file_version_conflict,
                        Toast.LENGTH_LONG).show();
            } else if (flagErrorWriteAccess) {
                Toast.makeText(getActivity(), R.string.msg_error_delete_file_access_conflict,
                        Toast.LENGTH_LONG).show();
            } else {
                // A successful delete closes the hosting activity; no listener is told.
                getActivity().finish();
            }
        }
    }

    private class RenameFileTask extends AsyncTask<Void, Void, Void> {

        private IsFile mFile;
        private final Context mContext = getActivity().getApplicationContext();
        private String newName;
        /**
         * Stays null unless doInBackground got a status and did not return early.
         */
        private String newAbsolutePath;
        private boolean flagErrorRenaming = false;
        private boolean flagErrorVersionConflict = false;
        private boolean flagErrorWriteAccess = false;

        public RenameFileTask(IsFile file, String newName) {
            mFile = file;
            this.newName = newName;
        }

        @Override
        protected void onPreExecute() {
            DialogProgress.showDialog(FileDetailsTaskFragment.this,
                    R.string.msg_renaming);
        }

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences pref = Prefs.get(mContext);
            String baseUrl = pref.getString("SERVER_BASE_URL", null);
            String token = pref.getString("SERVER_TOKEN", null);
            int bsi = pref.getInt("SERVER_BACKUPSET_ID", 1);

            String status = null;
            // The requested path is the parent path plus "/" plus the new name, e.g. parent
            // "/u/docs" and "b.txt" give "/u/docs/b.txt"; the server target uses the Base path
            // conversion for both path types.
            String newIsPath = mFile.getParentPath() + "/" + newName;
            String newServerPath = BrowserUtils.getServerPathForAbsolutePathBase(newIsPath);

            BrowserUtils.AbsPathType type = BrowserUtils.getAbsPathType(mFile.getAbsolutePath());

            CopyFileResult result = null;
            try {
                if (type == BrowserUtils.AbsPathType.USER_STORAGE) {
                    // A rename is sent as a server copy from the old server path to the new one,
                    // with the file's md5 and length.
                    result = HttpConnManager.doMethodCopyFile(baseUrl, token, bsi,
                            mFile.getMd5(), mFile.getLength(),
                            BrowserUtils.getServerPathForAbsolutePath(mFile.getAbsolutePath()),
                            newServerPath);
                } else if (type == BrowserUtils.AbsPathType.RCVD_SHARE) {
                    ShareUtils.ShareCredens shareCredens = ShareUtils.getShareCredensForAbsPath(
                            mContext, mFile.getAbsolutePath(), token);
                    if (shareCredens != null) {
                        result = HttpConnManager.doMethodCopyFile(shareCredens.getShareBaseUrl(),
                                shareCredens.getShareToken(), shareCredens.getShareBsi(),
                                mFile.getMd5(), mFile.getLength(),
                                BrowserUtils.getServerPathForAbsolutePathBase(mFile.getAbsolutePath()),
                                newServerPath);
                    }
                }

                if (result != null) {
                    status = result.getStatus();
                }
            } catch (ConnectionException e) {
                Log.w(TAG, "Failed to rename file - " + e.getMessage(), e);
                flagErrorRenaming = true;
            }

            // An empty status covers a connection failure, missing share credentials and an
            // unhandled path type alike.
            if (TextUtils.isEmpty(status)) {
                Log.w(TAG, "Failed to rename file, no status");
                flagErrorRenaming = true;
            } else {
                // With "OkWithRename" the server chose its own name; newName and newIsPath take
                // that name, so the provider rows, the cache file and the listener all get the
                // server's name, not the one requested.
                if ("OkWithRename".equalsIgnoreCase(status)) {
                    // File has been renamed on server. Take new name into account
                    newName = result.getNewName();
                    newIsPath = mFile.getParentPath() + "/" + newName;
                    Log.d(TAG, "Renaming conflict file to: " + newIsPath);
                } else if ("WriteAccessDenied".equalsIgnoreCase(status)
                        || "DeleteAccessDenied".equalsIgnoreCase(status)) {
                    flagErrorWriteAccess = true;
                } else if (!"OK".equalsIgnoreCase(status)){
                    if("VersionConflict".equalsIgnoreCase(status)) {
                        flagErrorVersionConflict = true;
                    } else {
                        Log.w(TAG, "Failed to rename file, wrong status: " + status);
                        flagErrorRenaming = true;
                    }
                    return null;
                }
                // Only flagErrorWriteAccess can be set at this point, so this guard and the one on
                // the cache below keep the provider and the cached copy unchanged when access was
                // denied.
                if (!flagErrorRenaming && !flagErrorVersionConflict && !flagErrorWriteAccess) {
                    ContentResolver cr = mContext.getContentResolver();
                    if (type == BrowserUtils.AbsPathType.USER_STORAGE) {
                        ContentValues cv = new ContentValues();
                        // The modification date is the device's current time in milliseconds, not
                        // a value from the server.
                        cv.put("dateServerModif",
                                System.currentTimeMillis());
                        cv.put("name", newName);
                        cv.put("absolutePath", newIsPath);
                        String where = "absolutePath=?";
                        cr.update(IsFileContract.Files.CONTENT_URI,
                                cv, where, new String[]{mFile.getAbsolutePath()});
                    } else if (type == BrowserUtils.AbsPathType.RCVD_SHARE) {
                        ContentValues cv = new ContentValues();
                        cv.put("dateServerModif",
                                System.currentTimeMillis());
                        cv.put("name", newName);
                        cv.put("absolutePath", newIsPath);
                        String where = "absolutePath=?";
                        cr.update(IsRcvdSharesContract.RcvdShares.CONTENT_URI,
                                cv, where, new String[]{mFile.getAbsolutePath()});
                    }

                    // Update personal favorites
                    ContentValues cv = new ContentValues();
                    // Favorites rows only get the new path; name and date are kept.
                    cv.put("absolutePath", newIsPath);
                    String where = "absolutePath=?";
                    cr.update(FavoritesFileContract.Favorites.CONTENT_URI,
                            cv, where, new String[]{mFile.getAbsolutePath()});
                }

                // Rename in cache
                File cache = HelperUtils.getExternalCacheDir(mContext);
                // The cached copy, if present, is moved to the new path built the same way as in
                // the delete task; a failed renameTo is ignored.
                if (cache != null && !flagErrorWriteAccess) {
                    File oldFile = new File(cache + mFile.getAbsolutePath());
                    File newFile = new File(cache + newIsPath);
                    if (oldFile != null && oldFile.exists()) {
                        oldFile.renameTo(newFile);
                    }
                }

                // Also set after an access-denied status, but onPostExecute then shows the access
                // toast and does not pass the path on.
                newAbsolutePath = newIsPath;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            if (getFragmentManager() != null) {
                DialogProgress.hideProgress(getFragmentManager());
            }
        }

        @Override
        protected void onPostExecute(Void param) {
            DialogProgress.hideProgress(getFragmentManager());

            // Same priority as the delete task: general error, then version conflict, then access
            // denied.
            if (flagErrorRenaming) {
                Toast.makeText(getActivity(), R.string.msg_error_rename_file,
                        Toast.LENGTH_LONG).show();
            } else if (flagErrorVersionConflict) {
                Toast.makeText(getActivity(), R.string.msg_error_rename_file_version_conflict,
                        Toast.LENGTH_LONG).show();
            } else if (flagErrorWriteAccess) {
                Toast.makeText(getActivity(), R.string.msg_error_rename_file_access_conflict,
                        Toast.LENGTH_LONG).show();
            } else {
                // The new path reaches only a target fragment that implements
                // RenameResultListener; otherwise a successful rename shows nothing.
                Fragment f = getTargetFragment();
                if (f instanceof RenameResultListener) {
                    RenameResultListener l = (RenameResultListener) f;
                    l.onRename(newAbsolutePath);
                }
            }
        }
    }

    /**
     * The empty body leaves any running task untouched when this callback fires.
     */
    @Override
    public void onCancel() {
    }

}
