/*
 * Static helpers for a file browser: listing a directory, sorting the listing with folders first,
 * mapping a file's extension through the platform MIME table to an icon resource, and formatting
 * byte counts as text. listAndSortDirectory builds on listDirectory and the shared
 * FILE_COMPARATOR, and getIcoResourcesForFile builds on getFileExtension. formatShortFileSize
 * calls the platform Formatter through reflection from API 5 on, and below that uses the private
 * formatFileSize. The API-level flags are computed once, when the class loads.
 */
package com.dalrera.eb.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.example.FileBrowser.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HelperUtils {

	private static final String TAG = HelperUtils.class.getSimpleName();

	/**
	 * Each flag is true when the running device's API level is below the named release.
	 */
	public static final boolean IS_PRE_HONEYCOMB = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	public final static boolean IS_PRE_FROYO = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	public final static boolean IS_PRE_GINGER = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
	public final static boolean IS_PRE_ECLAIR = Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;

	private static final Object mSync = new Object();

	public static int booleanToInt(final boolean b) {
		return b ? 1 : 0;
	}

	public static boolean intToBoolean(final int i) {
		// Only exactly 1 maps to true, so 2 or -1 give false and booleanToInt round-trips only its
		// own output.
		return i == 1;
	}

	@SuppressWarnings("unchecked")
	public static List<File> listDirectory(final File dir) {
		// A null, missing or unreadable directory, a plain file or a failed listing gives an
		// immutable empty list. Otherwise this returns a fixed-size view of the listing, in the
		// order the file system returns it.
		final File[] files = dir == null || !dir.exists() || !dir.canRead() ? null : dir.listFiles();
		return files == null ? Collections.EMPTY_LIST : Arrays.asList(files);
	}

	public static List<File> listAndSortDirectory(final File dir) {
		List<File> tmpFiles = listDirectory(dir);
		// Sorts in place: the Arrays.asList view allows elements to be replaced, and the empty
		// list has nothing to move.
		Collections.sort(tmpFiles, FILE_COMPARATOR);

		return tmpFiles;
	}

	public static String getFileExtension(final String filePath) {
		String extension = null;
		// The last dot anywhere in the path is used, so "dir.v2/readme" yields "v2/readme",
		// "name." yields "" and a path with no dot yields null; a null path throws.
		final int dotPos = filePath.lastIndexOf('.');
		if (dotPos >= 0) {
			extension = filePath.substring(dotPos + 1);
		}

		return extension;
	}

	public static int getIcoResourcesForFile(final String filePath) {
		// Stays -1 when there is no extension, no known MIME type or no matching branch.
		int drawable = -1;
		final String fileExt = getFileExtension(filePath);

		// isEmpty covers both the null from a dotless path and the "" from a trailing dot.
		if (!TextUtils.isEmpty(fileExt)) {
			// pick the icon from the mime type
			final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt.toLowerCase());
			if (!TextUtils.isEmpty(mime)) {
				// Branches are tested in order and the first match wins, so the specific
				// application types come before the broad text, image, audio and video prefixes.
				if(mime.startsWith("application/rtf") || mime.startsWith("application/msword")){
					drawable = R.drawable.ic_file_doc;
				} else if (mime.contains("excel")) {
					drawable = R.drawable.ic_file_xls;
				} else if (mime.contains("application/x-zip-compressed") || mime.contains("application/zip") ||
						mime.contains("application/x-zip") || mime.contains("application/x-compressed")) {
					drawable = R.drawable.ic_file_zip;
				} else if (mime.startsWith("application/pdf")) {
					drawable = R.drawable.ic_file_pdf;
				} else if (mime.startsWith("text")) {
					drawable = R.drawable.ic_file_txt;
				} else if (mime.startsWith("image")) {
					drawable = R.drawable.ic_file_img;
				} else if (mime.startsWith("audio")) {
					drawable = R.drawable.ic_file_music;
				} else if (mime.startsWith("video")) {
					drawable = R.drawable.ic_file_video;
				}
			}
		}

		return drawable;
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public static String formatShortFileSize(final Context context, final long bytes) {
		// Stays empty if any reflection step below fails.
		String result = "";

		// Before API 5 Formatter.formatShortFileSize is not used, so we provide our own implementation.
		if (IS_PRE_ECLAIR) {
			result = formatFileSize(context, bytes, true);
		}
		else {
			// Access using reflection to avoid compiling issues on api < 5
			Class<?> clazz;
			try {
				clazz = Class.forName("android.text.format.Formatter");
				Method m = clazz.getDeclaredMethod("formatShortFileSize", Context.class, long.class);
				// formatShortFileSize is static, so invoke takes a null receiver.
				result = (String) m.invoke(null, context, bytes);
			}
			catch (ClassNotFoundException e) {
				// Every failure only prints its stack trace, and the method then returns the empty
				// result.
				e.printStackTrace();
			}
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Formats a file size with up to two decimals; the short format uses fewer decimals for larger values.
	 * Returns an empty string if the context is null.
	 */
	private static String formatFileSize(final Context context, final long number, final boolean useShortFormat) {
		if (context == null) {
			return "";
		}

		// Each step divides by 1024 while the value is above 900, so the shown number stays at
		// most 900 until PB. Example: 1,500,000 bytes gives 1464.84 kB, which is above 900, so it
		// becomes 1.43 MB.
		float result = number;
		String suffix = "B";
		if (result > 900) {
			suffix = "kB";
			result = result / 1024;
		}
		if (result > 900) {
			suffix = "MB";
			result = result / 1024;
		}
		if (result > 900) {
			suffix = "GB";
			result = result / 1024;
		}
		if (result > 900) {
			suffix = "TB";
			result = result / 1024;
		}
		if (result > 900) {
			suffix = "PB";
			result = result / 1024;
		}

		String value;

		// Decimals depend on magnitude: below 1 always two; below 10 one in short form; below 100
		// none in short form; from 100 up none. So 1.43 MB shows "1.4" short and "1.43" long.
		// String.format follows the default locale's decimal separator.
		if (result < 1) {
			value = String.format("%.2f", result);
		}
		else if (result < 10) {
			if (useShortFormat) {
				value = String.format("%.1f", result);
			}
			else {
				value = String.format("%.2f", result);
			}
		}
		else if (result < 100) {
			if (useShortFormat) {
				value = String.format("%.0f", result);
			}
			else {
				value = String.format("%.2f", result);
			}
		}
		else {
			value = String.format("%.0f", result);
		}

		// The fileSizeSuffix resource receives the number and the unit as its two format
		// arguments.
		return context.getResources().getString(R.string.fileSizeSuffix, value, suffix);
	}



	/**
	 * Stateless, so one shared instance serves every sort.
	 */
	public final static FileComparator FILE_COMPARATOR = new FileComparator();

	private static class FileComparator implements Comparator<File> {

		@Override
		public int compare(final File lhs, final File rhs) {
			if (lhs == null || rhs == null) {
				throw new IllegalArgumentException("Can not compare files if one of them is null");
			}

			// folders are always before files
			if (lhs.isDirectory() && rhs.isFile()) {
				return -1;
			}

			if (lhs.isFile() && rhs.isDirectory()) {
				return 1;
			}

			return lhs.compareTo(rhs);
		}

	}

}
