/*
 * Static helpers that read file rows from the app's content providers by absolute path and map
 * them to IsFile objects. getFileForAbsPath chooses the table from the path type, queries rows
 * whose absolutePath equals the path, and passes the cursor to getFile, which reads only the first
 * row and closes the cursor. deleteFileForAbsPath removes favorite entries for a path once its
 * type is recognised.
 */
package com.dalrera.is.ui.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalrera.is.httplib.entity.IsFile;
import com.dalrera.is.provider.FavoritesFileContract;
import com.dalrera.is.provider.IsFileContract;
import com.dalrera.is.provider.IsRcvdSharesContract;
import com.dalrera.is.utils.BrowserUtils;
import com.dalrera.is.utils.HelperUtils;
import com.dalrera.is.utils.IsLog;

public class IsProviderUtils {

    private static final String TAG = "IsProviderUtils";

    /**
     * Returns null for an unknown path type, a null cursor or no matching row; with several
     * matches only the first row is read.
     */
    public static IsFile getFileForAbsPath(Context context, String absPath) {
        IsFile file = null;
        // Figure out which table holds the item and assign URI for it
        BrowserUtils.AbsPathType type = BrowserUtils.getAbsPathType(absPath);
        if (type == null) {
            IsLog.d(TAG, "Can not get IsFile for unknown type of abs path: " + absPath);
        } else {
            Uri contentUri = null;
            String colAbsPath = null;
            if (type == BrowserUtils.AbsPathType.USER_STORAGE) {
                contentUri = IsFileContract.Files.CONTENT_URI;
                // Both tables are filtered on the same "absolutePath" column.
                colAbsPath = "absolutePath";
            } else if (type == BrowserUtils.AbsPathType.RCVD_SHARE) {
                contentUri = IsRcvdSharesContract.RcvdShares.CONTENT_URI;
                colAbsPath = "absolutePath";
            }

            ContentResolver cr = context.getContentResolver();
            String selection = colAbsPath + "=?";
            String[] selectionArgs = new String[]{absPath};
            // A null projection returns every column; getFile later throws
            // IllegalArgumentException through getColumnIndexOrThrow if a column it reads is
            // missing.
            Cursor c = cr.query(contentUri, null, selection, selectionArgs, null);
            file = getFile(c);
        }
        return file;
    }

    /**
     * Only the favorites table is touched; the type check just gates the delete and logs unknown
     * paths.
     */
    public static void deleteFileForAbsPath(Context context, String absPath) {
        BrowserUtils.AbsPathType type = BrowserUtils.getAbsPathType(absPath);
        if (type == null) {
            IsLog.d(TAG, "Can not get IsFile for unknown type of abs path: " + absPath);
        } else {
            ContentResolver cr = context.getContentResolver();
            String selection = "absolutePath=?";
            String[] selectionArgs = new String[]{absPath};
            cr.delete(FavoritesFileContract.Favorites.CONTENT_URI, selection, selectionArgs);
        }

    }

    /**
     * With moveToFirst true the first row is read. With false, the caller must have positioned the
     * cursor already. The cursor is closed after a row is read, or when moveToFirst finds no row,
     * so it cannot be used to walk several rows.
     */
    public static IsFile getFile(Cursor c, boolean moveToFirst) {
        // Starts as an empty IsFile and is replaced by null on the two failure paths.
        IsFile result = new IsFile();
        if (c == null) {
            result = null;
        } else {
            // When moveToFirst is false the cursor is read where it stands, so a cursor still
            // before its first row fails on the first getString.
            if (moveToFirst && !c.moveToFirst()) {
                result = null;
                c.close();
            } else {
                String absolutePath = c.getString(
                        c.getColumnIndexOrThrow("absolutePath"));
                String parentPath = c.getString(
                        c.getColumnIndexOrThrow("parentPath"));
                String name = c.getString(
                        c.getColumnIndexOrThrow("name"));
                String md5 = c.getString(
                        c.getColumnIndexOrThrow("md5"));
                long dateModif = c.getLong(
                        c.getColumnIndexOrThrow("dateServerModif"));
                // The directory and favorite flags are stored as integers and converted with
                // HelperUtils.intToBoolean.
                boolean isDir = HelperUtils.intToBoolean(c.getInt(
                        c.getColumnIndexOrThrow("isDirectory")));
                boolean isFavorite = HelperUtils.intToBoolean(c.getInt(
                        c.getColumnIndexOrThrow("isFavorite")));
                long length = c.getLong(
                        c.getColumnIndexOrThrow("length"));
                result.setAbsolutePath(absolutePath);
                result.setParentPath(parentPath);
                result.setName(name);
                result.setDateModif(dateModif);
                result.setDir(isDir);
                result.setFavorite(isFavorite);
                result.setLength(length);
                result.setMd5(md5);
                // The cursor is closed right after mapping, so callers must not use it again.
                c.close();
            }
        }
        return result;
    }

    /**
     * Reads the first row of the cursor and closes it.
     */
    public static IsFile getFile(Cursor c) {
        return getFile(c, true);
    }


}
