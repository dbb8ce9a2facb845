package com.dalrera.is.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Content provider backing four SQLite tables (files, upl_files, rcvdShares, favorites) in one
 * database file. Requests are routed by both authority and path through sUriMatcher, so each table
 * is reachable only under its own authority. A "favorites" path under the files authority, for
 * example, matches nothing and is rejected.
 */
public class IsFileProvider extends ContentProvider {

	private static final String TAG = "IsFileProvider";
	/**
	 * Raising this number runs onUpgrade on the next open. onUpgrade drops and recreates every
	 * table, so all stored rows are lost; no data is migrated.
	 */
	private static final int DATABASE_VERSION = 6;
	private static final String DATABASE_NAME = "is_files.db";

	/*
	 * Constants used by the Uri matcher to choose an action based on the pattern
	 * of the incoming URI
	 */
	// The incoming URI matches the Files URI pattern
	private static final int FILES = 1;
	// The incoming URI matches the File ID URI pattern
	private static final int FILE_ID = 2;
	// The incoming URI matches the File filter URI pattern
	private static final int FILTER = 3;
	// The incoming URI matches the UplFiles URI pattern
	private static final int UPL_FILES = 4;
	// The incoming URI matches the UplFile ID URI pattern
	private static final int UPL_FILE_ID = 5;
	// The incoming URI matches the RcvdShares URI pattern
	private static final int RCVD_SHARES = 6;
	// The incoming URI matches the RcvdShare ID URI pattern
	private static final int RCVD_SHARE_ID = 7;
	// The incoming URI matches the Favorites URI pattern
	private static final int FAVORITES = 8;
	// The incoming URI matches the Favorite ID URI pattern
	private static final int FAVORITES_ID = 9;
	/*
	 * A UriMatcher instance
	 */
	private static final UriMatcher sUriMatcher;

	/**
	 * Projection used to read columns from the files table
	 */
	public static final String[] READ_FILE_PROJECTION = new String[] { "_id",
			"absolutePath",
			"parentPath",
			"name",
			"dateServerModif",
			"isFavorite",
			"isShared",
			"shareName",
			"length",
			"md5",
			"isDirectory"
	};



	// Defines a class that opens the IS database
	private static class DatabaseHelper extends SQLiteOpenHelper {

		// Class constructor
		DatabaseHelper(Context context) {
			// calls the super constructor, requesting the default cursor
			// factory.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		// Called when no database exists in disk and the helper class needs to
		// create a new one.
		@Override
		public void onCreate(SQLiteDatabase db) {
            // absolutePath is unique with ON CONFLICT REPLACE. Inserting a row whose path already
            // exists deletes the old row and stores the new one. The new row gets a fresh _id
            // unless one is supplied, so ID URIs handed out for the old row stop resolving.
            db.execSQL("CREATE TABLE files ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "absolutePath TEXT,"
                    + "parentPath TEXT,"
                    + "name TEXT,"
                    + "isDirectory INTEGER,"
                    + "isDeleteAfterRefreshFlag INTEGER,"
					+ "dateServerModif INTEGER,"
                    + "isFavorite INTEGER,"
                    + "isShared INTEGER,"
                    + "shareName TEXT,"
					+ "isSoftDelete TEXT,"
                    + "length INTEGER,"
                    + "md5 TEXT,"
                    + "UNIQUE (absolutePath)"
                    + " ON CONFLICT REPLACE);");
			// This table has no unique constraint, so inserting the same path twice yields two
			// separate upload rows.
			db.execSQL("CREATE TABLE " + IsUplFileContract.UplFiles.TABLE_NAME + " ("
					+ IsUplFileContract.UplFiles._ID + " INTEGER PRIMARY KEY,"
							+ IsUplFileContract.UplFiles.COLUMN_ABSOLUTE_PATH + " TEXT,"
							+ IsUplFileContract.UplFiles.COLUMN_UPLOAD_UID + " TEXT,"
							+ IsUplFileContract.UplFiles.COLUMN_SHARE_ROOT_ID + " TEXT,"
							+ IsUplFileContract.UplFiles.COLUMN_LOCAL_ABSOLUTE_PATH + " TEXT,"
							+ IsUplFileContract.UplFiles.COLUMN_NAME + " TEXT,"
							+ IsUplFileContract.UplFiles.COLUMN_BYTES_UPLOADED + " INTEGER,"
							+ IsUplFileContract.UplFiles.COLUMN_PROGRESS + " INTEGER,"
							+ IsUplFileContract.UplFiles.COLUMN_STATE + " INTEGER,"
							+ IsUplFileContract.UplFiles.COLUMN_DATE_UPLOADED + " INTEGER,"
							+ IsUplFileContract.UplFiles.COLUMN_LENGTH + " INTEGER);");
			// Uniqueness is on the pair (absolutePath, shareId). The same path may appear once per
			// share, and re-inserting an existing pair replaces that row.
			db.execSQL("CREATE TABLE " + IsRcvdSharesContract.RcvdShares.TABLE_NAME + " ("
					+ IsRcvdSharesContract.RcvdShares._ID + " INTEGER PRIMARY KEY,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_ABSOLUTE_PATH + " TEXT,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_PARENT_PATH + " TEXT,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_NAME + " TEXT,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_BACKUP_SET_ID + " INTEGER,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_BASE_URL + " TEXT,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_SHARE_TOKEN + " TEXT,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_DATE_LAST_REFRESH + " INTEGER,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_IS_DIRECTORY + " INTEGER,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_DATE_SERVER_MODIF + " INTEGER,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_IS_DELETE_AFTER_REFRESH_FLAG + " INTEGER,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_IS_FAVORITE + " INTEGER,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_LENGTH + " INTEGER,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_MD5 + " TEXT,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_IS_SOFT_DELETE + " TEXT,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_ACCESS + " TEXT,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_SHARE_ID + " TEXT,"
							+ IsRcvdSharesContract.RcvdShares.COLUMN_OFFLINE + " INTEGER,"
                    + IsRcvdSharesContract.RcvdShares.COLUMN_OWNER + " INTEGER,"
							+"UNIQUE ("		+ IsRcvdSharesContract.RcvdShares.COLUMN_ABSOLUTE_PATH + ", " + IsRcvdSharesContract.RcvdShares.COLUMN_SHARE_ID + ")" +
							" ON CONFLICT REPLACE);");
            // One row per path; re-inserting a favorite path replaces the existing row rather than
            // failing.
            db.execSQL("CREATE TABLE favorites ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "absolutePath TEXT,"
                    +"UNIQUE (absolutePath)" +
                    " ON CONFLICT REPLACE);");
        }

		// Called when the database needs to be upgraded. This implementation
		// drops all tables and recreates them.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Logs that the database is being upgraded
			Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// Kills the tables and existing data
            db.execSQL("DROP TABLE IF EXISTS files");
			// These table names must match the ones created in onCreate. Otherwise the old table
			// survives and the CREATE that follows fails because the table already exists.
			db.execSQL("DROP TABLE IF EXISTS " + IsUplFileContract.UplFiles.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + IsRcvdSharesContract.RcvdShares.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS favorites");

            // Recreates the database with a new version
			onCreate(db);
		}
	}

	/*
	 * Initializes meta-data used by the content provider: UriMatcher
	 * translation table for files, upload files, received shares and favorites URIs
	 */
	static {
		// Create and initialize URI matcher.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Add a file pattern
		sUriMatcher.addURI("com.dalrera.is.provider.IsFile", "files", FILES);
		// Add a file ID pattern
		sUriMatcher.addURI("com.dalrera.is.provider.IsFile", "files/#", FILE_ID);
		// Add a file filter pattern
		sUriMatcher.addURI("com.dalrera.is.provider.IsFile", "files/filter", FILTER);
		// "#" matches only digits, so "files/filter" is never taken for an ID. This second pattern
		// lets a name follow, as in "files/filter/abc".
		sUriMatcher.addURI("com.dalrera.is.provider.IsFile", "files/filter/*", FILTER);
		// Add an upload file pattern
		sUriMatcher.addURI(IsUplFileContract.AUTHORITY, "uplfiles", UPL_FILES);
		// Add an upload file ID pattern
		sUriMatcher.addURI(IsUplFileContract.AUTHORITY, "uplfiles/#", UPL_FILE_ID);

		// Add a shared file pattern
		sUriMatcher.addURI(IsRcvdSharesContract.AUTHORITY, IsRcvdSharesContract.RcvdShares.TABLE_NAME, RCVD_SHARES);
		// Add a shared file ID pattern
		sUriMatcher.addURI(IsRcvdSharesContract.AUTHORITY, IsRcvdSharesContract.RcvdShares.TABLE_NAME + "/#", RCVD_SHARE_ID);

        // Add a favorites pattern
        sUriMatcher.addURI("com.dalrera.is.provider.IsFavorites", "favorites", FAVORITES);
        // Add a favorites ID pattern
        sUriMatcher.addURI("com.dalrera.is.provider.IsFavorites", "favorites/#", FAVORITES_ID);
    }

	// Holds the database object
	private DatabaseHelper mOpenHelper;

	/**
	 * Initializes the content provider when it is created.
	 */
	@Override
	public boolean onCreate() {
		// Creates a new helper object. Note that the database itself isn't
		// opened until something tries
		// to access it, and it's only created if it doesn't already exist.
		mOpenHelper = new DatabaseHelper(getContext());
		// Returning true reports a successful start; the database file is opened lazily on first
		// access.
		return true;
	}

	/*
	 * This interface method is called from a content resolver or content
	 * provider client to insert a row into the provider. This method inserts a
	 * row into the files, upl_files, rcvdShares or favorites table, throwing an
	 * exception if the incoming URI is not one of the defined URIs for the provider.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// The target table, the null-column hack and the base of the returned row URI are chosen
		// together per URI. Only collection URIs can be inserted into; ID and filter URIs fall to
		// the exception. SQLiteDatabase.insert reports failure as -1, which ends in SQLException
		// below.
		String table;
		String nullColumnHack;
		Uri contentUri;
		long rowId;

		// If the match pattern is for files
		if (sUriMatcher.match(uri) == FILES) {
			table = "files";
			// SQLite cannot insert a row from an empty ContentValues. In that case this column is
			// written as NULL so the row is still created.
			nullColumnHack = "name";
			contentUri = IsFileContract.Files.CONTENT_ID_URI_BASE;
		}
        // Else if the match pattern is for upl_files
        else if (sUriMatcher.match(uri) == UPL_FILES) {
            table = IsUplFileContract.UplFiles.TABLE_NAME;
            nullColumnHack = IsUplFileContract.UplFiles.COLUMN_NAME;
            contentUri = IsUplFileContract.UplFiles.CONTENT_ID_URI_BASE;
        }
        // Else if the match pattern is for rcvd shares
        else if (sUriMatcher.match(uri) == RCVD_SHARES) {
            table = IsRcvdSharesContract.RcvdShares.TABLE_NAME;
            nullColumnHack = IsRcvdSharesContract.RcvdShares.COLUMN_NAME;
            contentUri = IsRcvdSharesContract.RcvdShares.CONTENT_ID_URI_BASE;
        }
        // Else if the match pattern is for favorites
        else if (sUriMatcher.match(uri) == FAVORITES) {
            table = "favorites";
            nullColumnHack = "absolutePath";
            contentUri = FavoritesFileContract.Favorites.CONTENT_ID_URI_BASE;
        }
        // If the pattern is not for any known table, throws an exception
		else {
			// The URI is checked before the values, so an unknown URI throws
			// IllegalArgumentException even when the values are also null.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Null values are rejected outright instead of inserting an empty row.
		if (initialValues == null) {
			throw new NullPointerException("ContentValues can not be null");
		}

		// Make a copy of the incoming values
		ContentValues values = new ContentValues(initialValues);

		// Gets a writable database. This will trigger its creation if it hasn't
		// already been run.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// Inserts the new values as a new row in the selected table.
		rowId = db.insert(table, nullColumnHack, values);

		// If the row ID is valid, returns the URI for the new row
		if (rowId > 0) {

			// Creates a URI with the ID base and the new row ID
			// appended to it.
			Uri insertUri = ContentUris.withAppendedId(contentUri, rowId);

			// Notifies registered query content observers.
			getContext().getContentResolver().notifyChange(insertUri, null);

			// Returns the new content URI for the row.
			return insertUri;
		}
		// If the insert didn't work, throws exception.
		throw new SQLException("Failed to insert row into " + uri);
	}

    /**
     * The files URIs return the same MIME strings as rcvdShares' CONTENT_TYPE and
     * CONTENT_ITEM_TYPE, so those two tables cannot be told apart by type alone.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case FILES:
                return "vnd.android.cursor.dir/vnd.com.dalrera.item";
            case FILE_ID:
                return "vnd.android.cursor.item/vnd.com.dalrera.item";
            case FILTER:
                return "vnd.android.cursor.dir/vnd.com.dalrera.item";
            case UPL_FILES:
                return IsUplFileContract.UplFiles.CONTENT_TYPE;
            case UPL_FILE_ID:
                return IsUplFileContract.UplFiles.CONTENT_ITEM_TYPE;
            case RCVD_SHARES:
                return IsRcvdSharesContract.RcvdShares.CONTENT_TYPE;
            case RCVD_SHARE_ID:
                return IsRcvdSharesContract.RcvdShares.CONTENT_ITEM_TYPE;
            case FAVORITES:
                return "vnd.android.cursor.dir/vnd.com.dalrera.favorite";
            case FAVORITES_ID:
                return "vnd.android.cursor.item/vnd.com.dalrera.favorite";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
	 * This is called when a client calls {@link android.content.ContentResolver#query(Uri, String[], String, String[], String)}. Queries the
	 * database and returns a cursor containing the results.
	 * 
	 * @return A cursor containing the results of the query. The cursor exists but is empty if the query returns no results.
	 * @throws IllegalArgumentException
	 *             if the incoming URI pattern is invalid.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays null for the filter URI. A filter query without an explicit sortOrder then has no
        // ORDER BY and returns rows in whatever order SQLite yields.
        String defaultSortOrder = null;

		// Constructs a new query builder and sets its table name
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		/**
		 * Choose the query depending on the content URI type, using a Switch statement.
		 */
		switch (sUriMatcher.match(uri)) {

		// If the incoming URI is for files, chooses the files table
		case FILES:
		    // Directories (isDirectory 1) come before files (0), and each group is sorted
		    // alphabetically by name.
		    defaultSortOrder = "isDirectory DESC, name ASC";
			qb.setTables("files");
			break;

		// If the incoming URI is for a single file identified by its ID, chooses the files table,
        case FILE_ID:
            // The ID is path segment 1 of "files/<id>", and the matcher's "#" guarantees it is all
            // digits. The query builder ANDs this restriction with any caller selection, so the
            // selection can only narrow the result within that row.
            defaultSortOrder = "isDirectory DESC, name ASC";
			qb.setTables("files");
			/*
			 * Sets the selection to the request URI's file ID, with "_ID = <id>".
			 */
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(IsFileContract.Files.FILE_ID_PATH_POSITION));
			break;

        // If the incoming URI is for a filtered file list, filters the files by name,
        case FILTER:
            qb.setTables("files");
            // The filter text is the segment after "filter"; for example, "files/filter/abc" gives
            // name LIKE '%abc%', and the bare "files/filter" lists every file.
            // appendWhereEscapeString quotes the text, so a quote in it cannot end the literal.
            // However, "%" and "_" in the text still act as wildcards. SQLite's LIKE ignores case
            // for ASCII letters only.
            String name_filter = uri.getPathSegments().size() > IsFileContract.Files.FILE_FILTER_PATH_POSITION
                    ? uri.getLastPathSegment() : null;
            if (!TextUtils.isEmpty(name_filter)) {
                qb.appendWhere("name" + " LIKE ");

                // Adds the filter as an SQL-query parameter
                qb.appendWhereEscapeString('%' + name_filter + '%');
            }
            break;

        // If the incoming URI is for upload files, chooses the upl_files table
        case UPL_FILES:
            // "_id DESC" lists the most recently inserted uploads first.
            defaultSortOrder = IsUplFileContract.UplFiles.DEFAULT_SORT_ORDER;
            qb.setTables(IsUplFileContract.UplFiles.TABLE_NAME);
            break;

        // If the incoming URI is for a single upload file identified by its ID, chooses the upl_files table,
        case UPL_FILE_ID:
            defaultSortOrder = IsUplFileContract.UplFiles.DEFAULT_SORT_ORDER;
            qb.setTables(IsUplFileContract.UplFiles.TABLE_NAME);
			/*
			 * Sets the selection to the request URI's file ID, with "_ID = <id>".
			 */
			qb.appendWhere(IsUplFileContract.UplFiles._ID + "=" + uri.getPathSegments().get(IsUplFileContract.UplFiles.UPL_FILE_ID_PATH_POSITION));
			break;

		// If the incoming URI is for received shares, chooses the rcvdShares table
		case RCVD_SHARES:
		    defaultSortOrder = IsRcvdSharesContract.RcvdShares.DEFAULT_SORT_ORDER;
			qb.setTables(IsRcvdSharesContract.RcvdShares.TABLE_NAME);
			break;

		// If the incoming URI is for a single received share identified by its ID, chooses the rcvdShares table,
        case RCVD_SHARE_ID:
            defaultSortOrder = IsRcvdSharesContract.RcvdShares.DEFAULT_SORT_ORDER;
			qb.setTables(IsRcvdSharesContract.RcvdShares.TABLE_NAME);
			/*
			 * Sets the selection to the request URI's file ID, with "_ID = <id>".
			 */
			qb.appendWhere(IsRcvdSharesContract.RcvdShares._ID + "=" + uri.getPathSegments().get(IsRcvdSharesContract.RcvdShares.FILE_ID_PATH_POSITION));
			break;

        // If the incoming URI is for favorites, chooses the favorites table
        case FAVORITES:
            defaultSortOrder = "absolutePath ASC";
            qb.setTables("favorites");
            break;

        // As with FILE_ID: segment 1 of "favorites/<id>", digits only, ANDed with any caller
        // selection.
        case FAVORITES_ID:
            defaultSortOrder = "absolutePath ASC";
            qb.setTables("favorites");
            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(FavoritesFileContract.Favorites.ITEM_ID_PATH_POSITION));
            break;

		default:
			// If the URI doesn't match any of the known patterns, throw an exception.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

        /*
         * Chooses the sort order:
         * if the incoming sort order is empty, sorts by the table's default sort order
         * otherwise uses the incoming sort order
         */
        String orderBy;
        // Null and "" both count as empty, so either one falls back to the table default.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = defaultSortOrder;
        } else {
            orderBy = sortOrder;
        }
        // This call does a query on our database, returning a Cursor object
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// The cursor is registered on the request URI and also observes descendants. So a
		// notifyChange on ".../files/5" also reaches a cursor opened on ".../files" under the same
		// authority.
		Cursor c = qb.query(db, // The database to query
		        projection,  // The columns to return from the query
		        selection, // The columns for the where clause
		        selectionArgs, // The values for the where clause
		        null,   // don't group the rows
                null,  //don't filter by row groups
                orderBy    // The sort order
        );

        // Tells the Cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);

        // Returns the cursor, which contains the rows that match the URI
        return c;
    }

	/**
	 * This is called when a client calls {@link android.content.ContentResolver#delete(Uri,String,String[])} Deletes records from the database. If the
	 * incoming URI matches a record ID URI pattern, this method deletes the one record specified by the ID in the URI. Otherwise, it deletes a
	 * a set of records. The record or records must also match the input selection criteria specified by where and whereArgs.
	 * <p>
	 * Listeners are notified of the change.
	 * 
	 * @return int: If a "where" clause is used, the number of rows affected is returned, otherwise 0 is returned. To delete all rows and
	 *         get a row count, use "1" as the where clause.
	 * @throws IllegalArgumentException
	 *             if the incoming URI pattern is invalid.
	 */
	@Override
	public int delete(Uri uri, String aWhere, String[] whereArgs) {

		// ID URIs restrict the delete to the row whose _id is the numeric path segment, with any
		// caller clause appended after AND. Collection URIs pass the caller's clause through
		// unchanged.
		String finalWhere;

		int count;

		String table;

		// Opens the database object in "write" mode.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// Observers of the incoming URI are notified after the switch, even when no row was
		// deleted.
		switch (sUriMatcher.match(uri)) {

		// If the incoming pattern matches the general pattern for files, does a delete based on the
		// incoming "where" columns and arguments.
		case FILES:
			table = "files";
			// A null aWhere deletes every row in the table.
			count = db.delete(table, // The database table name
					aWhere, // The incoming where clause column names
					whereArgs // The incoming where clause values
			);
			break;
		// If the incoming URI matches a single record ID, does the delete based on the
		// incoming data, but modifies the where clause to restrict it to the
		// particular file ID.
		case FILE_ID:
			table = "files";
			// The _id comes from path segment 1, as in query; the matcher guarantees it is
			// numeric.
			finalWhere = "_id" + " = " + uri.getPathSegments().get(IsFileContract.Files.FILE_ID_PATH_POSITION);

			// If there were where clause columns passed in, adds them to the final where clause
			if (aWhere != null) {
				finalWhere = finalWhere + " AND " + aWhere;
			}
			// Performs the delete.
			count = db.delete(table, // The database table name.
			        finalWhere, // The final WHERE clause
					whereArgs // The incoming where clause values.
			);
			break;

		// If the incoming pattern matches the general pattern for upl files, does a delete based on the
		// incoming "where" columns and arguments.
		case UPL_FILES:
			table = IsUplFileContract.UplFiles.TABLE_NAME;
			count = db.delete(table, // The database table name
					aWhere, // The incoming where clause column names
					whereArgs // The incoming where clause values
			);
			break;
		// If the incoming URI matches a single record ID, does the delete based on the
		// incoming data, but modifies the where clause to restrict it to the
		// particular file ID.
		case UPL_FILE_ID:
			table = IsUplFileContract.UplFiles.TABLE_NAME;
			finalWhere =
                    IsUplFileContract.UplFiles._ID
							+ " = "
							+ uri.getPathSegments().get(IsUplFileContract.UplFiles.UPL_FILE_ID_PATH_POSITION);

			// If there were where clause columns passed in, adds them to the final where clause
			if (aWhere != null) {
				finalWhere = finalWhere + " AND " + aWhere;
			}
			// Performs the delete.
			count = db.delete(table, // The database table name.
			        finalWhere, // The final WHERE clause
					whereArgs // The incoming where clause values.
			);
			break;

		// If the incoming pattern matches the general pattern for rcvd shares, does a delete based on the
		// incoming "where" columns and arguments.
		case RCVD_SHARES:
			table = IsRcvdSharesContract.RcvdShares.TABLE_NAME;
			count = db.delete(table, // The database table name
					aWhere, // The incoming where clause column names
					whereArgs // The incoming where clause values
			);
			break;
		// If the incoming URI matches a single record ID, does the delete based on the
		// incoming data, but modifies the where clause to restrict it to the
		// particular file ID.
		case RCVD_SHARE_ID:
			table = IsRcvdSharesContract.RcvdShares.TABLE_NAME;
			finalWhere = IsRcvdSharesContract.RcvdShares._ID + " = " + uri.getPathSegments().get(IsRcvdSharesContract.RcvdShares.FILE_ID_PATH_POSITION);

			// If there were where clause columns passed in, adds them to the final where clause
			if (aWhere != null) {
				finalWhere = finalWhere + " AND " + aWhere;
			}
			// Performs the delete.
			count = db.delete(table, // The database table name.
			        finalWhere, // The final WHERE clause
					whereArgs // The incoming where clause values.
			);
			break;

        // If the incoming pattern matches the general pattern for favorites, does a delete based on the
        // incoming "where" columns and arguments.
        case FAVORITES:
            table = "favorites";
            count = db.delete(table,         // The database table name
                    aWhere,             // The incoming where clause column names
                    whereArgs         // The incoming where clause values
            );
            break;

        // If the incoming URI matches a single record ID, does the delete based on the
        // incoming data, but modifies the where clause to restrict it to the
        // particular favorite ID.
        case FAVORITES_ID:
            table = "favorites";
            finalWhere =
                    "_id" + " = " + uri.getPathSegments().get(
                            FavoritesFileContract.Favorites.ITEM_ID_PATH_POSITION);

            // If there were where clause columns passed in, adds them to the final where clause
            if (aWhere != null) {
                finalWhere = finalWhere + " AND " + aWhere;
            }
            // Performs the delete.
            count = db.delete(table,         // The database table name.
                    finalWhere,         // The final WHERE clause
                    whereArgs         // The incoming where clause values.
            );
            break;

		// If the incoming URI pattern is invalid, throws an exception.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		/*Gets a handle to the content resolver for your application to notify
         * that incoming URI changed
         */
		getContext().getContentResolver().notifyChange(uri, null);

		// Returns the number of rows deleted.
		return count;
	}

	/**
	 * Upsert keyed on absolutePath, accepted only for the files collection URI. A row whose path
	 * already exists is updated in place, so it keeps its _id; only unmatched paths are inserted.
	 * Any other URI throws, and a null array throws when its length is read.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

	    // Opens the database object in "write" mode.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		String finalWhere;
		int count = 0;

		switch (sUriMatcher.match(uri)) {
			// If the incoming pattern matches the general pattern for files,
			// updates each row by its absolute path, or inserts it if no row matched.
			case FILES:
				// The whole array is written in one transaction. An exception thrown mid-loop
				// skips setTransactionSuccessful, so endTransaction rolls back every row written
				// so far. db.insert returns -1 rather than throwing, however, so one failed insert
				// does not undo the others.
				db.beginTransaction();
				try {
					final int valSize = values.length;
					for (int i = 0; i < valSize; ++i) {
						ContentValues cv = values[i];
						// The entire ContentValues is written on update, including absolutePath
						// itself. Columns absent from cv keep their stored values.
						finalWhere = "absolutePath" + " = ?";
						String[] selectionArgs = new String[] { cv
								.getAsString("absolutePath") };
						int rowsUpdated = db.update("files", cv, finalWhere, selectionArgs);
						// Zero rows updated means no stored row has this path, so the values go in
						// as a new row.
						if (rowsUpdated < 1) {
							db.insert("files", "absolutePath", cv);
						}
						count++;
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			// If the incoming URI pattern is invalid, throws an exception.
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	/**
	 * This is called when a client calls {@link android.content.ContentResolver#update(Uri,ContentValues,String,String[])} Updates records in
	 * the database. The column names specified by the keys in the values map are updated with new data specified by the values in the map. If
	 * the incoming URI matches a record ID URI pattern, then the method updates the one record specified by the ID in the URI; otherwise, it
	 * updates a set of records. The record or records must match the input selection criteria specified by where and whereArgs.
	 * Listeners are notified of the change.
	 * 
	 * @return The number of rows updated.
	 * @throws IllegalArgumentException
	 *             if the incoming URI pattern is invalid.
	 */
	@Override
	public int update(
	        // A URI to match the incoming URI pattern; can append a record ID to the URI to select the record to update
	        Uri uri,
			// A map of column names and new values to use to update the
			// selected rows.
	        ContentValues values,
			// An SQL "WHERE" clause that selects records based on their
			// column values.
	        // If this is null, all records that match the URI pattern are
			// selected.
	        String aSelection,
			// An array of selection criteria. If a record matches the
			// "where" columns, then it is selected.
	        String[] selectionArgs) {

		// Opens the database object in "write" mode.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Collection URIs with a null aSelection update every row of the table. ID URIs narrow the
		// update to one _id, as in delete. SQLiteDatabase.update rejects null or empty values with
		// IllegalArgumentException. Observers of the incoming URI are notified afterwards, even if
		// no row changed.
		String finalWhere;

		int count;

		switch (sUriMatcher.match(uri)) {
			// If the incoming pattern matches the general pattern for files,
			// does an update based on the
			// incoming "where" columns and arguments.
			case FILES:
				count = db.update("files", // The database table name
						values, // A map of column names and new values to use
						aSelection, // The where clause column names
						selectionArgs // The where clause column values to select on
				);
				break;
			// If the incoming URI matches a single record ID, does the update based on the
			// incoming data, but modifies the where clause to restrict it to the
			// particular file ID.
			case FILE_ID:
				/*
				 * Starts a final WHERE clause by restricting it to the desired file ID.
				 */
				finalWhere =
						"_id"
								+ " = "
								+ uri.getPathSegments().get(IsFileContract.Files.FILE_ID_PATH_POSITION);
				/*
				 * If there were additional selection criteria, append them to the final WHERE clause
				 */
				if (aSelection != null) {
					// The caller's clause follows the _id restriction after AND, and its "?"
					// placeholders are bound from selectionArgs.
					finalWhere = finalWhere + " AND " + aSelection;
				}
				// Performs the update.
				count = db.update("files", // The database table name.
						values, // A map of column names and new values to use to update the selected rows.
						finalWhere, // The final WHERE clause to use placeholders for whereArgs
						selectionArgs // The where clause column values to select on, or null if the values are already in the where clause
				);
				break;

			// If the incoming pattern matches the general pattern for upl files,
			// does an update based on the
			// incoming "where" columns and arguments.
			case UPL_FILES:
				count = db.update(IsUplFileContract.UplFiles.TABLE_NAME, // The database table name
						values, // A map of column names and new values to use
						aSelection, // The where clause column names
						selectionArgs // The where clause column values to select on
				);
				break;
			// If the incoming URI matches a single record ID, does the update based on the
			// incoming data, but modifies the where clause to restrict it to the
			// particular file ID.
			case UPL_FILE_ID:
				/*
				 * Starts a final WHERE clause by restricting it to the desired file ID.
				 */
				finalWhere =
                        IsUplFileContract.UplFiles._ID
								+ " = "
								+ uri.getPathSegments().get(IsUplFileContract.UplFiles.UPL_FILE_ID_PATH_POSITION);
				/*
				 * If there were additional selection criteria, append them to the final WHERE clause
				 */
				if (aSelection != null) {
					finalWhere = finalWhere + " AND " + aSelection;
				}
				// Performs the update.
				count = db.update(IsUplFileContract.UplFiles.TABLE_NAME, // The database table name.
						values, // A map of column names and new values to use to update the selected rows.
						finalWhere, // The final WHERE clause to use placeholders for whereArgs
						selectionArgs // The where clause column values to select on, or null if the values are already in the where clause
				);
				break;

			// If the incoming pattern matches the general pattern for rcvd shares,
			// does an update based on the
			// incoming "where" columns and arguments.
			case RCVD_SHARES:
				count = db.update(IsRcvdSharesContract.RcvdShares.TABLE_NAME, // The database table name
						values, // A map of column names and new values to use
						aSelection, // The where clause column names
						selectionArgs // The where clause column values to select on
				);
				break;
			// If the incoming URI matches a single record ID, does the update based on the
			// incoming data, but modifies the where clause to restrict it to the
			// particular file ID.
			case RCVD_SHARE_ID:
				/*
				 * Starts a final WHERE clause by restricting it to the desired file ID.
				 */
				finalWhere =
                        IsRcvdSharesContract.RcvdShares._ID
								+ " = "
								+ uri.getPathSegments().get(IsRcvdSharesContract.RcvdShares.FILE_ID_PATH_POSITION);
				/*
				 * If there were additional selection criteria, append them to the final WHERE clause
				 */
				if (aSelection != null) {
					finalWhere = finalWhere + " AND " + aSelection;
				}
				// Performs the update.
				count = db.update(IsRcvdSharesContract.RcvdShares.TABLE_NAME, // The database table name.
						values, // A map of column names and new values to use to update the selected rows.
						finalWhere, // The final WHERE clause to use placeholders for whereArgs
						selectionArgs // The where clause column values to select on, or null if the values are already in the where clause
				);
				break;

            // If the incoming pattern matches the general pattern for favorites,
            // does an update based on the
            // incoming "where" columns and arguments.
            case FAVORITES:
                count = db.update("favorites", // The database table name
                        values, // A map of column names and new values to use
                        aSelection, // The where clause column names
                        selectionArgs // The where clause column values to select on
                );
                break;
            // If the incoming URI matches a single record ID, does the update based on the
            // incoming data, but modifies the where clause to restrict it to the
            // particular favorite ID.
            case FAVORITES_ID:
                /*
                 * Starts a final WHERE clause by restricting it to the desired favorite ID.
                 */
                finalWhere =
                        "_id"
                                + " = "
                                + uri.getPathSegments().get(FavoritesFileContract.Favorites.ITEM_ID_PATH_POSITION);
				/*
				 * If there were additional selection criteria, append them to the final WHERE clause
				 */
                if (aSelection != null) {
                    finalWhere = finalWhere + " AND " + aSelection;
                }
                // Performs the update.
                count = db.update("favorites", // The database table name.
                        values, // A map of column names and new values to use to update the selected rows.
                        finalWhere, // The final WHERE clause to use placeholders for whereArgs
                        selectionArgs // The where clause column values to select on, or null if the values are already in the where clause
                );
                break;

            // If the incoming URI pattern is invalid, throws an exception.
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		/*
		 * Gets a handle to the content resolver for your application to notify
		 * that incoming URI changed
		 */
		getContext().getContentResolver().notifyChange(uri, null);

		// Returns the number of rows updated.
		return count;
	}
}
