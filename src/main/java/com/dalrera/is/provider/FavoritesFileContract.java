package com.dalrera.is.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Inner contract class used by "application files storage" provider.
 * Defines constants for accessing content provider. 
 *
 */
public final class FavoritesFileContract {
	
	/**
	 * Unique provider authority name.
	 */
	public static final String AUTHORITY = "com.dalrera.is.provider.IsFavorites";
	
	/**
	 * Private constructor to prevent instantiation. 
	 */
	private FavoritesFileContract() {
	}
	
	/**
	 * Inner contract class describing "is storage" favorites files. 
	 */
	public static final class Favorites implements BaseColumns {

		/**
		 * Default private constructor to prevent instantiation. 
		 */
		private Favorites() {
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
		 * There is no trailing slash here, so CONTENT_URI ends in "/favorites" and the filter URI
		 * appends "filter" as a second segment.
		 */
		private static final String PATH_ITEMS = "/favorites";
		/**
		 * The trailing slash lets an id be appended directly to form "/favorites/<id>".
		 */
		private static final String PATH_ITEM_ID = "/favorites/";
		
		/**
		 * Positions of tokens in path.
		 */
		public static final int ITEM_ID_PATH_POSITION = 1;
		/**
		 * These are zero-based indexes into Uri path segments. Segment 0 is "favorites", segment 1
		 * holds the id, and in a filter URI segment 1 is "filter" and segment 2 holds the filter
		 * text.
		 */
		public static final int ITEM_FILTER_PATH_POSITION = 2;
		
		/**
		 * Contract use as item field.
		 */
		public static final String COLUMN_ABSOLUTE_PATH = "absolutePath";
		
		/**
		 * Uri to access the contract.
		 */
		public static final Uri CONTENT_URI = Uri.parse(
				FavoritesFileContract.Favorites.SCHEME
						+ FavoritesFileContract.AUTHORITY + FavoritesFileContract.Favorites.PATH_ITEMS);
		
		/**
		 * Filter content URI. 
		 */
		public static final Uri CONTENT_FILTER_URI = Uri.withAppendedPath(FavoritesFileContract.Favorites.CONTENT_URI,
				FavoritesFileContract.Favorites.PATH_SEGMENT_FILTER);
		
		/**
		 * Uri accesing single items. 
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse(
				FavoritesFileContract.Favorites.SCHEME + FavoritesFileContract.AUTHORITY
						+ FavoritesFileContract.Favorites.PATH_ITEM_ID);
		
		/**
		 * Uri pattern accesing single item. 
		 */
		public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(
				FavoritesFileContract.Favorites.SCHEME + FavoritesFileContract.AUTHORITY
						+ FavoritesFileContract.Favorites.PATH_ITEM_ID + "/#");
		
		/**
		 * Database table name.
		 */
		public static final String TABLE_NAME = "favorites";
		
		/**
		 * Specifies database records should be returned sorted in ascending order by absolute path.
		 */
		public static final String DEFAULT_SORT_ORDER = FavoritesFileContract.Favorites.COLUMN_ABSOLUTE_PATH + " ASC";
		
		/**
		 * MIME type for list of items.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.dalrera.favorite";

		/**
		 * The MIME type for a single item.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.dalrera.favorite";
	}

}
