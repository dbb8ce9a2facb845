/*
 * Finds the stored access details for a received share and, when they are missing, gets them from
 * the server and saves them. An absolute path is first mapped to a share id through the
 * received-shares content provider. That share id then selects the share's row under
 * "/rcvd_shares", which supplies the share token, base URL and backup set id. When that row is
 * absent or has no base URL, two HTTP requests get fresh values, which are written back to the
 * same row. Every public lookup can return null.
 */
package com.dalrera.is.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.AuthShareResult;
import com.dalrera.is.httplib.entity.BackupSetResult;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.provider.IsRcvdSharesContract;

public class ShareUtils {
	
	private static final String TAG = "ShareUtils";

	/**
	 * Matches absolutePath exactly and reads only the first matching row; returns null when
	 * nothing matches or the query gives no cursor.
	 */
	public static String getShareRootIdForAbsPath(Context context, String absPath){
		
		ContentResolver cr = context.getContentResolver();
		String selection = "absolutePath=?";
		String shareSelectionArgs[] = new String[]{absPath}; 
		Cursor c = cr.query(IsRcvdSharesContract.RcvdShares.CONTENT_URI, null, selection, shareSelectionArgs, null);
		String shareRootId = null;
		if(c != null && c.moveToFirst()){
			shareRootId = c.getString(c.getColumnIndexOrThrow("shareId"));
		}
		// The cursor is closed on every path, whether or not a row was read.
		if(c != null){
			c.close();
		}
		IsLog.v(TAG, "Got sharedId: " + shareRootId);
		
		return shareRootId;
	}
	
	/**
	 * A null or empty share id ends the lookup with null and no network call; otherwise
	 * ConnectionException can come from the authorization fallback.
	 */
	public static ShareCredens getShareCredensForAbsPath(Context context, String absPath,
			String token) throws ConnectionException{
		
		ShareCredens result = null;
		String shareid = getShareRootIdForAbsPath(context, absPath);
		
		if(!Strings.isNullOrEmpty(shareid)){					
			result = getShareCredens(context, shareid, token);					
		}		
		
		return result;
	}
	
	
	/**
	 * Only the share's top row, whose parentPath is "/rcvd_shares", is read, so rows for nested
	 * entries never supply credentials.
	 */
	public static ShareCredens getShareCredens(Context context, String shareRootId, String token)
			throws ConnectionException{
		ShareCredens shareCredens = null;										
		ContentResolver cr = context.getContentResolver();
		String selection = "shareId=? AND parentPath=?";
		String shareSelectionArgs[] = new String[]{shareRootId, "/rcvd_shares"}; 
		Cursor c = cr.query(IsRcvdSharesContract.RcvdShares.CONTENT_URI, null, selection, shareSelectionArgs, null);							
		if(c != null && c.moveToFirst()){
			
			String shareToken = c.getString(c.getColumnIndexOrThrow("shareToken"));
			String shareBaseUrl = c.getString(c.getColumnIndexOrThrow("baseUrl"));
			// backupSetId is read as an int, so a null column value comes back as 0.
			int shareBsi = c.getInt(c.getColumnIndexOrThrow("backupSetId"));
			
			shareCredens = new ShareCredens();
			shareCredens.setShareBaseUrl(shareBaseUrl);
			shareCredens.setShareBsi(shareBsi);
			shareCredens.setShareToken(shareToken);
			IsLog.v(TAG, "Got stored shared credentials for shareId: " + shareRootId + " - " + shareCredens );				
		}
		if(c != null){
			c.close();
		}
		// Both "no row" and "row with an empty baseUrl" fall through to the server; the stored
		// token is not checked, so a cached non-empty baseUrl is trusted as is.
		if(shareCredens == null || Strings.isNullOrEmpty(shareCredens.getShareBaseUrl())){
			IsLog.v(TAG, "Could not retrieve ShareCredens object -> authorizing user to rcvd share");
			shareCredens = authUserToShareBackupSet(context, shareRootId, token);
		}
		
		return shareCredens;
	}
	
	/**
	 * The share-auth reply's base URL and share token are used for the backup-set request,
	 * together with device hardware, model and user email from preferences (each "" when unset);
	 * both statuses must equal "OK", ignoring case, or the result is null.
	 */
	private static ShareCredens authUserToShareBackupSet(Context context, String shareId, String token) throws ConnectionException{
		IsLog.v(TAG, "@@ authUserToShareBackupSet()");								
		ShareCredens result = null;
		AuthShareResult authResult = HttpConnManager.doMethodShareAuth(shareId, token);
		if(authResult != null && "OK".equalsIgnoreCase(authResult.getStatus())){				
			SharedPreferences pref = Prefs.get(context);
			String hwid = pref.getString("DEVICE_HARDWARE", "");
			String model = pref.getString("DEVICE_MODEL", "");
			String user = pref.getString("USER_EMAIL", "");			
			BackupSetResult backupResult = HttpConnManager.doMethodGetBackupSet(authResult.getUrlBase(), authResult.getShareToken(),
					hwid, model, user);
			if(backupResult != null && "OK".equalsIgnoreCase(backupResult.getStatus())){
				int backupSetId = backupResult.getBackupSet().getId();
				String baseUrl = authResult.getUrlBase();
				String shareToken = authResult.getShareToken();
				// A backup set id of 0 passes, but -1 or an empty URL or token stores nothing and
				// returns null.
				if(backupSetId >= 0 && !Strings.isNullOrEmpty(baseUrl) && !Strings.isNullOrEmpty(shareToken)){
					ContentResolver cr = context.getContentResolver();
					String where = "shareId=? AND parentPath=?";
					String selectionArgs[] = new String[]{shareId, "/rcvd_shares"};
					ContentValues cv = new ContentValues();
					cv.put("baseUrl", baseUrl);
					cv.put("shareToken", shareToken);
					cv.put("backupSetId", backupSetId);
					// Writing before returning lets the next getShareCredens call find baseUrl and
					// skip the network; if no matching row exists, the update changes nothing but
					// the credentials are still returned.
					cr.update(IsRcvdSharesContract.RcvdShares.CONTENT_URI, cv, where, selectionArgs);
					result = new ShareCredens();
					result.setShareToken(shareToken);
					result.setShareBsi(backupSetId);
					result.setShareBaseUrl(baseUrl);
				}	
			}
		}
		return result;		
	}
		
	
	/**
	 * Plain holder filled either from the provider row or from the server replies; shareBsi
	 * carries the backup set id, and toString lists all three fields for the verbose log.
	 */
	public static class ShareCredens{
		private String shareToken;
		private String shareBaseUrl;
		private int shareBsi;		
		
		@Override
		public String toString(){
			return MoreObjects.toStringHelper(this)
					.add("shareToken", shareToken)
					.add("shareBaseUrl", shareBaseUrl)
					.add("shareBsi", shareBsi)
					.toString();
		}
		
		public String getShareToken() {
			return shareToken;
		}
		public void setShareToken(String shareToken) {
			this.shareToken = shareToken;
		}
		public String getShareBaseUrl() {
			return shareBaseUrl;
		}
		public void setShareBaseUrl(String shareBaseUrl) {
			this.shareBaseUrl = shareBaseUrl;
		}
		public int getShareBsi() {
			return shareBsi;
		}
		public void setShareBsi(int shareBsi) {
			this.shareBsi = shareBsi;
		}
						
	}
}
