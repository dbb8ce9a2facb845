/*
 * Refreshes the local copy of one directory of a received share held in the content provider. It
 * turns the requested relative path into the server's "SHARE:" listing path and loads the share's
 * credentials. It then asks the share server for that directory's content. If the server reports
 * "Expired", it authenticates the share again, stores the new token on the share-root row and
 * retries once. The listing is applied by marking the directory's existing rows, inserting the
 * received direct children with the mark cleared, then deleting rows still marked. A local
 * broadcast finally reports whether the refresh succeeded.
 */
package com.dalrera.is.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.AuthShareResult;
import com.dalrera.is.httplib.entity.BackupContent;
import com.dalrera.is.httplib.entity.IsFile;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.provider.IsRcvdSharesContract;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;
import com.dalrera.is.utils.ShareUtils;

import java.util.List;

public class RefreshRcvdSharesService extends IntentService {
	private static final String TAG = "RefreshRcvdSharesService";
	
	public static final String ACTION_RCVD_SHARES_REFRESH_SERVICE_FINISHED = "ACTION_RCVD_SHARES_REFRESH_SERVICE_FINISHED";
	public static final String EXTRA_SHARE_ID = "EXTRA_SHARE_ID";
	public static final String EXTRA_REFRESH_SUCCESS = "EXTRA_REFRESH_SUCCESS";
	public static final String EXTRA_SHARE_ABS_PATH = "EXTRA_SHARE_ABS_PATH";
	public static final String EXTRA_SHARE_STORAGE_ROOT_NAME = "EXTRA_SHARE_STORAGE_ROOT_NAME";
	/**
	 * Set for each intent in onHandleIntent and read by insertFiles; IntentService handles intents
	 * one at a time on one worker thread, so one request's values never mix with another's.
	 */
	public String mShareRootAbsPath = null;
	public String mShareRootRelPath = null;
	String mShareRootId = null;
	
	public RefreshRcvdSharesService() {
		super("RefreshRcvdSharesService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String relPath = null;
		String shareRootName = null;
		String storageRootToList = null;
		if (intent != null) {
			mShareRootId = intent.getStringExtra(EXTRA_SHARE_ID);
			relPath = intent.getStringExtra(EXTRA_SHARE_ABS_PATH);
			shareRootName = intent.getStringExtra(EXTRA_SHARE_STORAGE_ROOT_NAME);
		}
		storageRootToList = buildRootToList(relPath);
		IsLog.v(TAG, "Server root to refresh: " + storageRootToList);
		
		SharedPreferences pref = Prefs.get(this);
		String token = pref.getString("SERVER_TOKEN", null);
		
		// The absolute form selects the row that holds the share token when it is renewed. The
		// relative form is given to the content root as its name before the tree is flattened.
		mShareRootAbsPath = "/rcvd_shares/" + shareRootName;
		mShareRootRelPath = "rcvd_shares/" + shareRootName;
		
		boolean successfullyRefreshed = false;
		try {
			// Starts true and is cleared only when no credentials are found or a
			// ConnectionException is thrown; a null content root still reports success.
			successfullyRefreshed = true;
			ShareUtils.ShareCredens shareCredens = ShareUtils.getShareCredens(this, mShareRootId, token);
			if (shareCredens == null) {
				successfullyRefreshed = false;
			}
			if (successfullyRefreshed) {
				BackupContent backupContent = HttpConnManager.doMethodGetShareContent(shareCredens.getShareBaseUrl(), 
						shareCredens.getShareToken(), shareCredens.getShareBsi(), "TXT", 0L, 0L, storageRootToList);
				// Only one new authentication and one retry are attempted; the retried result is
				// used whatever its status.
				if ("Expired".equalsIgnoreCase(backupContent.getStatus())) {
					// Auth share again
					AuthShareResult authResult = HttpConnManager.doMethodShareAuth(mShareRootId, token);
					shareCredens.setShareToken(authResult.getShareToken());
					
					ContentResolver cr = getContentResolver();
					String where = "absolutePath=?";
					String[] selectionArgs = new String[] {
							mShareRootAbsPath
					};
					
					ContentValues cv = new ContentValues();
					cv.put("shareToken", shareCredens.getShareToken());
					// Saving the renewed token on the share-root row lets later requests for this
					// share reuse it instead of authenticating again.
					cr.update(IsRcvdSharesContract.RcvdShares.CONTENT_URI, cv, where, selectionArgs);
					
					backupContent = HttpConnManager.doMethodGetShareContent(shareCredens.getShareBaseUrl(), 
							shareCredens.getShareToken(), shareCredens.getShareBsi(), "TXT", 0L, 0L, storageRootToList);
				}
				
				IsFile contentRoot = backupContent.getRootDir();
				if (contentRoot != null) {
					List<IsFile> rcvdFiles = Lists.newArrayList();
					// Build file tree we received from server
					contentRoot.setName(mShareRootRelPath);
					HelperUtils.getFilesForInsert(contentRoot, rcvdFiles);
					
					List<IsFile> filesToInsert = Lists.newArrayList();	
					
					// Only direct children of the requested path are kept; deeper entries that the
					// flattened tree may contain are dropped.
					for (IsFile f : rcvdFiles) {
						if (relPath.equals(f.getParentPath())) {
							filesToInsert.add(f);
						}
					}
					
					ContentResolver cr = getContentResolver();
					String where = "parentPath=?";
					String[] selectionArgs = new String[] {
							relPath
					};

					ContentValues cv = new ContentValues();
					// Marks every current row under this parent path, so rows the server no longer
					// lists can be found after the insert.
					cv.put("isDeleteAfterRefreshFlag", HelperUtils.booleanToInt(true));
					cr.update(IsRcvdSharesContract.RcvdShares.CONTENT_URI, cv, where, selectionArgs);
					
					// Inserted rows carry the mark cleared, so they survive the delete that
					// follows.
					insertFiles(filesToInsert);
					
					// Delete entries that are still flagged
					where = "isDeleteAfterRefreshFlag=?";
					String[] selectionArgs1 = new String[] {
							String.valueOf(HelperUtils.booleanToInt(true))
					};
					
					// The delete selects on the mark alone, so it removes every marked row in the
					// table, not only rows under this parent.
					cr.delete(IsRcvdSharesContract.RcvdShares.CONTENT_URI, where, selectionArgs1);
				}
				else {
					IsLog.w(TAG, "Content root == null -> can not refresh storage");
				}
			}
		} catch (ConnectionException e) {
			IsLog.w(TAG, "Can not refresh rcvd shares storage: " + e.getMessage(), e);
			successfullyRefreshed = false;
		}

		Intent endIntent = new Intent(ACTION_RCVD_SHARES_REFRESH_SERVICE_FINISHED);
		endIntent.putExtra(EXTRA_REFRESH_SUCCESS, successfullyRefreshed);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(endIntent);
	}
	
	/**
	 * Splits the path on "/", drops empty pieces and skips the first two pieces, then joins the
	 * rest after "SHARE:\" with backslashes. For example, "/rcvd_shares/Docs/a/b" gives pieces
	 * [rcvd_shares, Docs, a, b] and the result SHARE:\\a\b. A path with two or fewer pieces gives
	 * just SHARE:\.
	 */
	private String buildRootToList(String relPath) {
		// Build storage root to list that had asked for
		Iterable<String> dirs = Splitter.on("/").omitEmptyStrings().split(relPath);
		String storageRootToList = "SHARE:\\";
		String[] dirsS = Iterables.toArray(dirs, String.class);
		if ((dirsS != null) && (dirsS.length > 2)) {
			storageRootToList = "SHARE:\\";
			for (int i = 2; i < dirsS.length; i++) {
				storageRootToList = storageRootToList 
						+ "\\" + dirsS[i];
			}
		}
		
		return storageRootToList;
	}
	
	private void insertFiles(List<IsFile> files) {
		IsLog.v(TAG, "Files to insert: " + files.size());
		
		ContentResolver cr = this.getContentResolver();
		ContentValues cv;
		
		// Build db files from result and insert it to db
		for (IsFile file : files) {
			// Files soft-deleted on the server are not inserted, so their marked rows are removed
			// by the delete that follows.
			if (!file.isSoftDeletedOnServer()) {
				cv = new ContentValues();

				cv.put("absolutePath", file.getAbsolutePath()); 
				cv.put("parentPath", file.getParentPath()); 
				cv.put("name", file.getName());
				cv.put("isDirectory", HelperUtils.booleanToInt(file.isDir()));
				
				cv.put("isDeleteAfterRefreshFlag", HelperUtils.booleanToInt(false));
				cv.put("isSoftDelete", HelperUtils.booleanToInt(file.isSoftDeletedOnServer()));
				
				cv.put("dateServerModif", file.getDateServerModif());
				cv.put("length", file.getLength());
				cv.put("md5", file.getMd5());
				
				// Each inserted row is tagged with the share id taken from the current intent.
				cv.put("shareId", mShareRootId);
				
				cr.insert(IsRcvdSharesContract.RcvdShares.CONTENT_URI, cv);
			}
		}
	}
}
