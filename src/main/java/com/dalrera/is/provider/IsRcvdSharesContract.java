package com.dalrera.is.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names, URIs and MIME types for the rcvdShares table, which IsFileProvider serves under this
 * contract's own authority.
 */
public final class IsRcvdSharesContract {

    /** The authority string for the contract */
    public static final String AUTHORITY = "com.dalrera.is.provider.IsRcvdShares";

    private IsRcvdSharesContract() {
    }


    /**
     * These column literals are the names used in the provider's CREATE TABLE. Renaming one
     * changes the schema and needs a DATABASE_VERSION bump, which wipes the stored data.
     */
    public static final class RcvdShares implements BaseColumns {

        // Table data
        public static final String TABLE_NAME = "rcvdShares";
        public static final String COLUMN_ABSOLUTE_PATH = "absolutePath";
        public static final String COLUMN_PARENT_PATH = "parentPath";
        public static final String COLUMN_IS_DIRECTORY = "isDirectory";
        public static final String COLUMN_IS_DELETE_AFTER_REFRESH_FLAG = "isDeleteAfterRefreshFlag";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_BACKUP_SET_ID = "backupSetId";
        public static final String COLUMN_BASE_URL = "baseUrl";
        public static final String COLUMN_SHARE_TOKEN = "shareToken";
        public static final String COLUMN_DATE_LAST_REFRESH = "dateLastRefresh";
        public static final String COLUMN_DATE_SERVER_MODIF = "dateServerModif";
        public static final String COLUMN_IS_FAVORITE = "isFavorite";
        public static final String COLUMN_LENGTH = "length";
        public static final String COLUMN_MD5 = "md5";
        public static final String COLUMN_IS_SOFT_DELETE = "isSoftDelete";
        public static final String COLUMN_ACCESS = "access";
        public static final String COLUMN_SHARE_ID = "shareId";
        public static final String COLUMN_OWNER = "owner";
        public static final String COLUMN_OFFLINE = "offline";

        // Access rights integer constants:

        /** Users can read but not write to files (hence can't modify nor delete). */
        public static final int ACCESS_RIGHTS_READ_ONLY = 1;
        /** Users can write to files but not delete them. */
        public static final int ACCESS_RIGHTS_WRITE = 2;
        /** Users can write to files and delete them. */
        public static final int ACCESS_RIGHTS_WRITE_AND_DELETE = 3;

        private static final String SCHEME = "content://";
        private static final String PATH_FILES = "/rcvdShares";
        /**
         * The trailing slash keeps appended IDs in a single segment:
         * ContentUris.withAppendedId(CONTENT_ID_URI_BASE, 7) gives ".../rcvdShares/7". That
         * matches "rcvdShares/#", and segment 1 is "7", which FILE_ID_PATH_POSITION reads.
         */
        private static final String PATH_FILE_ID = "/rcvdShares/";
        private static final String PATH_SEGMENT_FILTER = "filter";
        /**
         * These are the same strings the provider returns for the files collection and item URIs.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.dalrera.item";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.dalrera.item";

        public static final String DIR_ROOT = "/";
        public static final String DIR_NAME_RCVD_SHARES = "rcvd_shares";
        /**
         * Evaluates to "/rcvd_shares".
         */
        public static final String DIR_PATH_RCVD_SHARES = DIR_ROOT + DIR_NAME_RCVD_SHARES;

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME + " ASC";
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_FILES);
        /**
         * The content URI for convenient filter-based query
         */
        public static final Uri CONTENT_FILTER_URI = Uri.withAppendedPath(CONTENT_URI, PATH_SEGMENT_FILTER);
        /**
         * The content URI base for a single file. Callers
         * must append a numeric file id to this Uri to retrieve a file
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_FILE_ID);
        /**
         * The content URI match pattern for a single file, specified by its ID. Use this to match
         * incoming URIs or to construct an Intent.
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_FILE_ID + "#");
        /**
         * The position of the file ID segment in the content URI path
         */
        public static final int FILE_ID_PATH_POSITION = 1;
        /**
         * The position of the file filter segment in the content URI path
         */
        public static final int FILE_FILTER_PATH_POSITION = 2;

        private RcvdShares() {
        }
    }
}
