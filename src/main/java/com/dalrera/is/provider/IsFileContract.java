package com.dalrera.is.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Inner contract class used by "application files storage" provider.
 * Defines constants for accessing content provider. 
 *
 */
public final class IsFileContract {
	
	/**
	 * Unique provider authority name.
	 */
	public static final String AUTHORITY = "com.dalrera.is.provider.IsFile";
	
	/**
	 * Private constructor to prevent instantiation. 
	 */
	private IsFileContract() {
	}
	
	/**
	 * Inner contract class describing "is storage" files. 
	 */
	public static final class Files implements BaseColumns {

		/**
		 * Default private constructor to prevent instantiation. 
		 */
		private Files() {
		}
		
		/**
		 * Content provider scheme.
		 */
		private static final String SCHEME = "content://";
		
		/**
		 * Path components.
		 */
		private static final String PATH_SEGMENT_FILTER = "filter";
		/**
		 * There is no trailing slash here, so CONTENT_URI ends in "/files" and the filter URI
		 * appends "filter" as a second segment.
		 */
		private static final String PATH_FILES = "/files";
		/**
		 * The trailing slash lets an id be appended directly to form "/files/<id>".
		 */
		private static final String PATH_FILE_ID = "/files/";
		
		/**
		 * Positions of tokens in path.
		 */
		public static final int FILE_ID_PATH_POSITION = 1;
		/**
		 * These are zero-based indexes into Uri path segments. Segment 0 is "files", segment 1
		 * holds the id, and in a filter URI segment 1 is "filter" and segment 2 holds the filter
		 * text.
		 */
		public static final int FILE_FILTER_PATH_POSITION = 2;
		
		/**
		 * Contract use as column file fields.
		 */
		public static final String COLUMN_ABSOLUTE_PATH = "absolutePath";
		public static final String COLUMN_PARENT_PATH = "parentPath";

		/**
		 * DEFAULT_SORT_ORDER sorts this column descending, so directories come first only while
		 * they store the larger value, such as 1 against 0 for files. Renaming this column
		 * requires no change to the sort order, since it is built from this constant.
		 */
		public static final String COLUMN_IS_DIRECTORY = "isDirectory";
		public static final String COLUMN_LENGTH = "length";
		public static final String COLUMN_DATE_SERVER_MODIF = "dateServerModif";
		public static final String COLUMN_MD5 = "md5";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_IS_SHARED = "isShared";
		public static final String COLUMN_SHARE_NAME = "shareName";

		public static final String COLUMN_IS_SOFT_DELETE = "isSoftDelete";
		public static final String COLUMN_IS_FAVORITE = "isFavorite";
		public static final String COLUMN_IS_DELETE_AFTER_REFRESH_FLAG = "isDeleteAfterRefreshFlag";

		/**
		 * Default root directory and inbox storage directory.
		 */
		public static final String DIR_ROOT = "/";
		/**
		 * Only the bare name is held here. The full path is built below.
		 */
		public static final String DIR_NAME_INBOX_STORAGE = "inbox_storage";
		/**
		 * DIR_ROOT is a single slash, so this yields "/inbox_storage". A root that ended
		 * differently would change the stored inbox path.
		 */
		public static final String DIR_PATH_INBOX_STORAGE = DIR_ROOT + DIR_NAME_INBOX_STORAGE;
		
		/**
		 * Uri to access the contract.
		 */
		public static final Uri CONTENT_URI = Uri.parse(
				IsFileContract.Files.SCHEME + IsFileContract.AUTHORITY	+ IsFileContract.Files.PATH_FILES);
		
		/**
		 * Filter content URI. 
		 */
		public static final Uri CONTENT_FILTER_URI = Uri.withAppendedPath(IsFileContract.Files.CONTENT_URI,
				IsFileContract.Files.PATH_SEGMENT_FILTER);
		
		/**
		 * Uri accessing single files.
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse(
				IsFileContract.Files.SCHEME + IsFileContract.AUTHORITY + IsFileContract.Files.PATH_FILE_ID);
		
		/**
		 * Uri pattern accesing single file. 
		 */
		public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(
				IsFileContract.Files.SCHEME + IsFileContract.AUTHORITY + IsFileContract.Files.PATH_FILE_ID + "#");
		
		/**
		 * Database table name.
		 */
		public static final String TABLE_NAME = "files";
		
		/**
		 * Specifies database records should be returned with directories first, then in ascending order by name.
		 */
		public static final String DEFAULT_SORT_ORDER = IsFileContract.Files.COLUMN_IS_DIRECTORY + " DESC, "
				+ IsFileContract.Files.COLUMN_NAME + " ASC";
		
		/**
		 * MIME type for list of files.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.dalrera.item";
	
		/**
		 * The MIME type for a single file.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.dalrera.item";
	}
}
