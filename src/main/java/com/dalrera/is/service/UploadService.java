/*
 * Runs queued file uploads as a started Android service, with one AsyncTask per upload row held in
 * a concurrent map keyed by upload uid. A start intent either rescans the upload provider for rows
 * still waiting and launches a task for each new uid, or cancels the task whose server path
 * matches the given one. Each task marks its row as uploading and picks credentials: app
 * preferences, or share credentials when a share root id is set. It sends the file in chunks
 * through mainUpload, writes progress back to the row, and on success inserts a file record; on
 * failure it can requeue itself with one fewer retry. Finished or cancelled tasks leave the map,
 * and the service stops itself as soon as the map is empty.
 */
package com.dalrera.is.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.dalrera.is.R;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.UploadResult;
import com.dalrera.is.httplib.utils.CancelStateHelper;
import com.dalrera.is.httplib.utils.ProgressHelper;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.provider.IsFileContract;
import com.dalrera.is.provider.IsRcvdSharesContract;
import com.dalrera.is.provider.IsUplFileContract;
import com.dalrera.is.utils.BrowserUtils;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IoUtils;
import com.dalrera.is.utils.IsLog;
import com.dalrera.is.utils.ShareUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UploadService extends Service {
    public static final String TAG = "UploadService";

    public static final String EXTRA_REFRESH_UPLOADS = "EXTRA_REFRESH_UPLOADS";
    public static final String EXTRA_STOP_UPLOAD_FOR_PATH = "EXTRA_STOP_UPLOAD_FOR_PATH";

    /**
     * Running tasks by upload uid; removeUploadTask and refreshUploads call stopSelf whenever this
     * becomes empty.
     */
    private Map<String, UploadTask> mUploads;

    @Override
    public void onCreate() {
        super.onCreate();

        IsLog.v(TAG, "@@@ onCreate()");

        // A failed upload queues its retry from its worker thread, so the map is concurrent.
        mUploads = Maps.newConcurrentMap();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        IsLog.v(TAG, "@@@ onStart()");

        String stopUpPath = null;
        boolean refreshUpLoads = false;

        if (intent != null) {
            refreshUpLoads = intent.getBooleanExtra(EXTRA_REFRESH_UPLOADS, false);
            stopUpPath = intent.getStringExtra(EXTRA_STOP_UPLOAD_FOR_PATH);
        }

        // A refresh request wins over a stop request when both extras are present; a null intent
        // does neither.
        if (refreshUpLoads) {
            refreshUploads();
        } else if (!TextUtils.isEmpty(stopUpPath)) {
            // The tasks are keyed by upload uid, so the uid of the task for this path is looked up.
            String stopUid = stopUpPath;
            for (UploadTask task : mUploads.values()) {
                // If several tasks share the path, the last one met in map iteration order is the
                // one stopped.
                if (stopUpPath.equals(task.absolutePath)) {
                    stopUid = task.uid;
                }
            }
            removeUploadTask(stopUid);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        IsLog.v(TAG, "@@@ onDestroy()");
        if (mUploads != null) {
            if (!mUploads.isEmpty()) {
                // The keys are copied first because removeUploadTask removes from mUploads.
                List<String> ups = Lists.newArrayList();
                Iterator<Map.Entry<String, UploadTask>> iterator = mUploads.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, UploadTask> entry = iterator.next();
                    ups.add(entry.getKey());
                }

                // Each removal cancels its task, and the last one also calls stopSelf.
                for (String upKey : ups) {
                    removeUploadTask(upKey);
                }
            }
        }

        super.onDestroy();
    }

    /**
     * The task is put in the map before it runs, so a stop or refresh arriving meanwhile already
     * sees it; put replaces any entry with the same uid, which is how a retry takes over the map
     * slot of the task that queued it.
     */
    private void addTask(String uid, String absolutePath, String localPath, String shareId, int numOfRetries) {
    	UploadTask task = new UploadTask();
        task.setAbsolutePath(absolutePath);
        task.setLocalPath(localPath);
        task.setShareRootId(shareId);
        task.setUid(uid);
        task.setNumberOfRetries(numOfRetries);
        mUploads.put(uid, task);
        task.execute();
    }

    /**
     * Starts a task for every waiting row whose uid is not already running, so repeated refresh
     * intents do not start duplicate uploads.
     */
    private void refreshUploads() {
        IsLog.v(TAG, "@@@ refreshUploads()");
        
        // state 0: queued for upload
        String selection = "state=?";
        String[] selectionArgs = new String[] {String.valueOf(IsUplFileContract.UplFiles.STATE_WAITING_TO_UPLOAD)};
        Cursor c = getContentResolver().query(IsUplFileContract.UplFiles.CONTENT_URI,
                null, selection, selectionArgs, null);

        if (c != null) {
            String uid;
            String absolutePath;
            String localPath;
            String shareRootId;

            while (c.moveToNext()) {
                absolutePath = c.getString(c.getColumnIndexOrThrow("absolutePath"));
                uid = c.getString(c.getColumnIndexOrThrow("uploadUid"));
                localPath = c.getString(c.getColumnIndexOrThrow("localAbsolutePath"));
                shareRootId = c.getString(c.getColumnIndexOrThrow("shareRootId"));

                if (!mUploads.containsKey(uid)) {
                    // Fresh tasks get one retry: the first failure requeues with 0 retries, and a
                    // second failure is final.
                    addTask(uid, absolutePath, localPath, shareRootId, 1);
                }
            }
            
            c.close();
        }

        // With nothing queued and nothing running, the service has no work and stops.
        if (mUploads.isEmpty())
            stopSelf();
    }

    /**
     * Unknown or already removed uids change nothing but the emptiness check.
     */
    private void removeUploadTask(String uid) {
        IsLog.v(TAG, "@@@ removeUploadTask()");

        if (mUploads == null)
            return;

        UploadTask uploadTask = mUploads.remove(uid);
        if (uploadTask != null && !uploadTask.isCancelled()) {
            IsLog.v(TAG, "Canceling upload task for file: " + uid);
            // cancel(true) interrupts the worker, and the cancel flag is also set on the
            // CancelStateHelper that mainUpload passes to every chunk request.
            uploadTask.cancel(true);
            uploadTask.getCancelHelper().setCancel(true);
        }

        if (mUploads.isEmpty()) {
            IsLog.v(TAG, "No next files to upload -> terminating service...");
            stopSelf();
        }
    }

    /**
     * Reads the file in order and posts it chunk by chunk with its total length, MD5,
     * last-modified time and running offset, reusing the upload id from the first response. It
     * returns the last response received, or null if none arrived; an empty file sends nothing and
     * returns null. Example with 2 MB chunks and a 5 MB file: chunks of 2, 2 and 1 MB go out at
     * offsets 0, 2097152 and 4194304, and only the third has isLast set.
     */
    private UploadResult mainUpload(File fileEl, String serverPath, String md5, int maxChunkSize,
            String baseUrl, String token, String bsi,
            ProgressHelper.ProgressInputAdapter progressInputAdapter,
            CancelStateHelper cancelHelper) {

        IsLog.v(TAG, "Start uploading file: " + fileEl.getAbsolutePath());

        FileInputStream fileStream = null;

        long dataLeft = fileEl.length();
        long fullLength = fileEl.length();
        long flmd = fileEl.lastModified();

        long offset = 0;
        byte[] dataChunk = null;

        boolean isLast = false;

        long chunkSize = maxChunkSize;
        
        String uploadUid = null;
        String actStatus = null;

        // init UploadResult
        UploadResult uploadResult = null;

        boolean isFirst = true;

        try {
            fileStream = new FileInputStream(fileEl);

            // send the file in chunks; the first response carries the upload id
            while (dataLeft > 0) {

                // Shrinks the final chunk to the bytes left, so the last array is never padded.
                if (dataLeft <= chunkSize) {
                    chunkSize = dataLeft;
                }

                // The cast cannot overflow because chunkSize never exceeds the int maxChunkSize.
                dataChunk = new byte[(int) chunkSize];

                // If the file shrinks while being read, readFully throws an IOException, caught
                // below, and the last response so far is returned.
                ByteStreams.readFully(fileStream, dataChunk);
                dataLeft -= chunkSize;
                if (dataLeft == 0)
                    isLast = true;

                try {

                    uploadResult = HttpConnManager.doMethodUpload2(baseUrl, token, bsi, md5, fullLength,
                            serverPath, dataChunk, chunkSize, flmd, uploadUid, offset, isLast,
                            progressInputAdapter, cancelHelper);

                    if (uploadResult != null) {
                        // The first request goes out with a null upload id; later chunks carry the
                        // id the server returned.
                        if (isFirst) {
                            isFirst = false;
                            uploadUid = uploadResult.getResult().getUploadId();
                        }
                        // A null response leaves actStatus unchanged, so a null on the first chunk
                        // ends the loop with a null status.
                        actStatus = uploadResult.getResult().getStatus();
                    }

                } catch (ConnectionException e) {
                    IsLog.w(TAG, "Failed to upload file: " + fileEl.getAbsolutePath(), e);
                    // A connection error stops the loop and returns the previous response, whose
                    // status the caller then judges.
                    break;
                }

                // Any status other than Continue, including the final OK, ends the loop; the next
                // offset equals the bytes already sent.
                if ("Continue".equalsIgnoreCase(actStatus)) {
                    offset = fullLength - dataLeft;
                } else {
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            IsLog.w(TAG, "Failed to upload file: " + fileEl.getAbsolutePath(), e);
        } catch (IOException e) {
            IsLog.w(TAG, "Failed to upload file: " + fileEl.getAbsolutePath(), e);
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        return uploadResult;

    }

    /**
     * Performs one upload in the background; addTask sets every field through the setters before
     * execute.
     */
    private class UploadTask extends AsyncTask<Void, Void, String> {

        private String absolutePath = null;
        private String localPath = null;
        private String shareRootId = null;
        private String uid = null;
        /**
         * Retries still allowed after this attempt fails.
         */
        private int numberOfRetries = 1;
        private CancelStateHelper cancelHelper = new CancelStateHelper();
        /**
         * Cleared when this task has queued its retry under the same uid, so onPostExecute does
         * not remove the retry's map entry.
         */
        private boolean removeThisTask = true;
        boolean errLimitReached = false;

        /**
         * Returns the server's final status, or null, for onPostExecute to turn into user
         * messages.
         */
        @Override
        protected String doInBackground(Void... params) {
            
        	String[] selectionArgs = new String[] {uid};
            ContentValues cv = new ContentValues();
            // state 3: uploading
            cv.put("state", IsUplFileContract.UplFiles.STATE_UPLOADING);
            getContentResolver().update(IsUplFileContract.UplFiles.CONTENT_URI,
                    cv, "uploadUid=?", selectionArgs);
            SharedPreferences pref = Prefs.get(UploadService.this);
            String baseUrl = pref.getString("SERVER_BASE_URL", null);
            String token = pref.getString("SERVER_TOKEN", null);
            // The backup set id falls back to 1 when it was never stored.
            int bsi = pref.getInt("SERVER_BACKUPSET_ID", 1);
            String serverPath = BrowserUtils.getServerPathForAbsolutePathBase(absolutePath);

            boolean isForShares = !Strings.isNullOrEmpty(shareRootId);

            // The progress callback reuses cv, clearing it each time so only the progress column
            // is written; this is why cv is cleared again before the final state update.
            ProgressHelper.ProgressOutputAdapter progressOutputAdapter = new ProgressHelper.ProgressOutputAdapter() {

                @Override
                public void onProgress(int progress, int max) {
                    cv.clear();
                    cv.put("progress", progress);
                    getContentResolver().update(IsUplFileContract.UplFiles.CONTENT_URI, cv, "uploadUid=?", selectionArgs);
                }

            };

            File fileEl = new File(localPath);
            String status = null;
            // A missing local file fails at once with a null status and is not retried.
            if (!fileEl.exists()) {
                status = null;
                cv.clear();
                // state 1: upload failed
                cv.put("state", IsUplFileContract.UplFiles.STATE_FAILED_TO_UPLOAD);
                getContentResolver().update(IsUplFileContract.UplFiles.CONTENT_URI,
                        cv, "uploadUid=?", selectionArgs);
            } else {

                // Progress is measured against the full file length, fed by the chunk callbacks
                // from the upload calls.
                final ProgressHelper pHelper = new ProgressHelper(fileEl.length(),
                        progressOutputAdapter);

                final ProgressHelper.ProgressInputAdapter progressInputAdapter = new ProgressHelper.ProgressInputAdapter() {

                    @Override
                    public void onChunkProccessed(long size) {
                        pHelper.progress(size);
                    }

                };

                // The MD5 covers the whole file and is computed before any chunk is sent.
                String md5 = IoUtils.getMd5ForFile(fileEl);

                UploadResult uploadResult = null;

                int SIZE_1MB = 1024 * 1024;
                // 2 * 1048576 = 2097152 bytes per chunk.
                int chunkSize = 2 * SIZE_1MB;

                if (isForShares) {

                    ShareUtils.ShareCredens shareCredens = null;
                    try {
                        shareCredens = ShareUtils.getShareCredens(UploadService.this,
                                shareRootId, token);
                    } catch (ConnectionException e) {
                        // If share credentials cannot be fetched, uploadResult stays null and the
                        // failure path below, including any retry, handles it.
                        IsLog.d(TAG, e.getMessage(), e);
                    }

                    if (shareCredens != null) {
                        uploadResult = mainUpload(fileEl, serverPath, md5, chunkSize,
                                shareCredens.getShareBaseUrl(), shareCredens.getShareToken(),
                                String.valueOf(shareCredens.getShareBsi()), progressInputAdapter,
                                cancelHelper);
                    }

                } else {

                    uploadResult = mainUpload(fileEl, serverPath, md5, chunkSize,
                            baseUrl, token, String.valueOf(bsi), progressInputAdapter,
                            cancelHelper);

                }

                if (uploadResult != null) {
                    status = uploadResult.getResult().getStatus();
                }

                cv.clear();

                // OK, OkWithRename and Skip all count as success; matching ignores case.
                if (status != null && (status.equalsIgnoreCase("OK")
                        || status.equalsIgnoreCase("OkWithRename")
                        || status.equalsIgnoreCase("Skip"))) {
                    // A task cancelled after the server accepted the file still records the row as
                    // failed and inserts no file record.
                    if (isCancelled()) {
                        cv.put("state", IsUplFileContract.UplFiles.STATE_FAILED_TO_UPLOAD);
                    } else {
                        // state 2: uploaded
                        cv.put("state", IsUplFileContract.UplFiles.STATE_UPLOADED);
                        cv.put("dateServerUploaded", System.currentTimeMillis());
                        ContentValues cVal = new ContentValues();

                        String parentPath;
                        // Share uploads go to the received-shares table with the share id and a
                        // cleared soft-delete flag; own uploads go to the files table.
                        if (isForShares) {
                            cVal.put("absolutePath", absolutePath);
                            // The parent is everything before the last slash, e.g. "/docs/a.txt"
                            // gives "/docs" and "/a.txt" gives "".
                            int lastSlashIndex = absolutePath.lastIndexOf("/");
                            parentPath = absolutePath.substring(0, lastSlashIndex);
                            cVal.put("parentPath", parentPath);
                            cVal.put("name", fileEl.getName());
                            cVal.put("isDirectory", HelperUtils.booleanToInt(false));
                            cVal.put("isSoftDelete", HelperUtils.booleanToInt(false));
                            cVal.put("dateServerModif", fileEl.lastModified());
                            cVal.put("length", fileEl.length());
                            cVal.put("md5", md5);
                            cVal.put("shareId", shareRootId);
                            
                            getContentResolver().insert(IsRcvdSharesContract.RcvdShares.CONTENT_URI, cVal);
                        } else {

                            cVal.put("absolutePath", absolutePath);
                            int lastSlashIndex = absolutePath.lastIndexOf("/");
                            parentPath = absolutePath.substring(0, lastSlashIndex);
                            cVal.put("parentPath", parentPath);
                            cVal.put("name", fileEl.getName());
                            cVal.put("isDirectory", HelperUtils.booleanToInt(false));
                            cVal.put("dateServerModif", fileEl.lastModified());
                            cVal.put("length", fileEl.length());
                            cVal.put("md5", md5);
                            getContentResolver().insert(IsFileContract.Files.CONTENT_URI, cVal);
                        }

                    }

                } else {
                    cv.put("state", IsUplFileContract.UplFiles.STATE_FAILED_TO_UPLOAD);
                    IsLog.d(TAG, "Failed to upload file: Status["
                            + status + "]");

                    // The retry starts at once under the same uid and the row goes back to
                    // waiting, so a refresh that runs meanwhile skips it as already running.
                    if (numberOfRetries > 0) {
                        IsLog.d(TAG, "Retrying upload file: " + serverPath);
                        removeThisTask = false;
                        numberOfRetries--;
                        addTask(uid, absolutePath, localPath, shareRootId, numberOfRetries);
                        // back to the queue for the retry
                        cv.put("state", IsUplFileContract.UplFiles.STATE_WAITING_TO_UPLOAD);
                    } else {
                        cv.put("state", IsUplFileContract.UplFiles.STATE_FAILED_TO_UPLOAD);
                        IsLog.d(TAG, "Failed to upload file: Status["
                                + status + "]");
                    }

                }

                // One final row update writes whichever state was chosen above.
                getContentResolver().update(IsUplFileContract.UplFiles.CONTENT_URI,
                        cv, "uploadUid=?", selectionArgs);
            }

            return status;
        }

        /**
         * Lets removeUploadTask set the cancel flag on the same helper this task's upload requests
         * use.
         */
        public CancelStateHelper getCancelHelper() {
            return cancelHelper;
        }

        @Override
        protected void onCancelled() {
            // Runs after cancel; when removeUploadTask caused the cancel, the entry is already
            // gone and this call only checks whether the map is empty.
            removeUploadTask(uid);
        }

        @Override
        protected void onPostExecute(String result) {
            // AsyncTask runs this only for tasks not cancelled, so a cancelled task is cleaned up
            // in onCancelled instead.
            if (removeThisTask) {
                removeUploadTask(uid);
            }

            if (!TextUtils.isEmpty(result)) {
                // Only LimitReached and WriteAccessDenied produce a message; other statuses and
                // null are silent.
                if (result.equalsIgnoreCase("LimitReached")) {
                    Toast.makeText(getApplicationContext(), R.string.toast_uploads_failed_to_upload_limit_reached,
                            Toast.LENGTH_LONG).show();
                } else if (result.equalsIgnoreCase("WriteAccessDenied")) {
                    Toast.makeText(getApplicationContext(), R.string.toast_failed_to_upload_file_access_rights,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        public void setShareRootId(String shareRootId) {
            this.shareRootId = shareRootId;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public void setAbsolutePath(String absolutePath) {
            this.absolutePath = absolutePath;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
        
        public void setNumberOfRetries(int noOfRetries) {
            this.numberOfRetries = noOfRetries;
        }

    }

}
