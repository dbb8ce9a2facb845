package com.dalrera.is.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names, URIs and MIME types for the upl_files table, served by IsFileProvider under this
 * contract's own authority.
 */
public final class IsUplFileContract {

    /** The authority string for the contract */
    public static final String AUTHORITY = "com.dalrera.is.provider.IsUplFile";

    private IsUplFileContract() {}


    public static final class UplFiles implements BaseColumns {

        // Table data
        public static final String TABLE_NAME = "upl_files";
        /**
         * These column literals are the names used in the provider's CREATE TABLE. Changing one
         * needs a DATABASE_VERSION bump, which wipes stored uploads.
         */
        public static final String COLUMN_ABSOLUTE_PATH = "absolutePath";
        public static final String COLUMN_UPLOAD_UID = "uploadUid";
        public static final String COLUMN_SHARE_ROOT_ID = "shareRootId";
        public static final String COLUMN_LOCAL_ABSOLUTE_PATH = "localAbsolutePath";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_BYTES_UPLOADED = "bytesUploaded";
        public static final String COLUMN_PROGRESS = "progress";
        public static final String COLUMN_STATE = "state";
        public static final String COLUMN_LENGTH = "length";
        /**
         * The stored column is "dateServerUploaded", not "dateUploaded"; the string value is what
         * the table and queries use.
         */
        public static final String COLUMN_DATE_UPLOADED = "dateServerUploaded";

        /**
         * State codes stored in the INTEGER state column. They are labels, not a progression:
         * UPLOADING (3) is numerically above UPLOADED (2), so compare states by equality only.
         */
        public static final int STATE_WAITING_TO_UPLOAD = 0;
        public static final int STATE_FAILED_TO_UPLOAD = 1;
        public static final int STATE_UPLOADED = 2;
        public static final int STATE_UPLOADING = 3;

        private static final String SCHEME = "content://";
        private static final String PATH_UPL_FILES = "/uplfiles";
        /**
         * The trailing slash keeps appended IDs in a single segment: withAppendedId with 12 gives
         * ".../uplfiles/12". Segment 1 is then "12", which UPL_FILE_ID_PATH_POSITION reads.
         */
        private static final String PATH_UPL_FILE_ID = "/uplfiles/";
        private static final String PATH_SEGMENT_FILTER = "filter";
        /**
         * Distinct "uplitem" types, unlike the files and received-shares types, which share one
         * string.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.dalrera.uplitem";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.dalrera.uplitem";
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id DESC";
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_UPL_FILES);
        /**
         * The content URI for convenient filter-based query
         */
        public static final Uri CONTENT_FILTER_URI = Uri.withAppendedPath(CONTENT_URI, PATH_SEGMENT_FILTER);
        /**
         * The content URI base for a single upl file. Callers
         * must append a numeric upl file id to this Uri to retrieve a file
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_UPL_FILE_ID);
        /**
         * The content URI match pattern for a single upl file, specified by its ID. Use this to match
         * incoming URIs or to construct an Intent.
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_UPL_FILE_ID + "/#");
        /**
         * The position of the upl file ID segment in the content URI path
         */
        public static final int UPL_FILE_ID_PATH_POSITION = 1;
        /**
         * The position of the upl file filter segment in the content URI path
         */
        public static final int UPL_FILE_FILTER_PATH_POSITION = 2;

        private UplFiles() {}
    }
}
