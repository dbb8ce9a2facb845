/*
 * Collects unrelated app helpers. It covers int/boolean mapping, file extension to icon lookup,
 * file size formatting, the external cache directory, logout cleanup, a once-a-day stats call,
 * one-time info screens, and flattening a server file tree. Several helpers share the preferences
 * from Prefs.get: logout clears the credential and sync counters, doDailyHit keeps its last-hit
 * time, and showInfoFragment keeps its shown flags there. The pre-Froyo cache path is built from a
 * directory resolved once at class load and guarded by a shared lock.
 */
package com.dalrera.is.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import com.google.common.base.Preconditions;
import com.dalrera.is.R;
import com.dalrera.is.httplib.ConnectionException;
import com.dalrera.is.httplib.HttpConnManager;
import com.dalrera.is.httplib.entity.IsFile;
import com.dalrera.is.pref.Prefs;
import com.dalrera.is.provider.FavoritesFileContract;
import com.dalrera.is.provider.IsFileContract;
import com.dalrera.is.provider.IsRcvdSharesContract;
import com.dalrera.is.provider.IsUplFileContract;
import com.dalrera.is.service.UploadService;
import com.dalrera.is.ui.InfoActivity;
import com.dalrera.is.ui.LoginActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;

public class HelperUtils {
    private static final String TAG = "HelperUtils";

    /**
     * Falls back to "/mnt/sdcard" when EXTERNAL_STORAGE is unset; built once at class load and
     * used only by the pre-Froyo cache lookup.
     */
    private static final File EXTERNAL_STORAGE_ANDROID_DATA_DIRECTORY = new File(
            new File(getDirectory("EXTERNAL_STORAGE", "/mnt/sdcard"), "Android"), "data");

    /**
     * These flags are computed once from the running SDK level and let callers branch without
     * repeating the comparison.
     */
    public static final boolean IS_PRE_HONEYCOMB = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    public static final boolean IS_PRE_FROYO = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
    public static final boolean IS_PRE_GINGER = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
    public static final boolean IS_PRE_ECLAIR = Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;

    /**
     * Lock that serializes the check-then-create of the pre-Froyo cache directory so two callers
     * don't race on mkdirs.
     */
    private static final Object mSync = new Object();

    /**
     * Pairs with intToBoolean, which treats only exactly 1 as true.
     */
    public static int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    public static boolean intToBoolean(int value) {
        // Any value other than 1, such as 0, 2 or -1, maps to false.
        return value == 1;
    }

    public static void launchBrowser(Context c, String url) {
        // startActivity throws ActivityNotFoundException if no app handles the parsed URI.
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        c.startActivity(i);
    }

    /**
     * Takes the text after the last dot: "report.PDF" gives "PDF", "archive." gives "", and a path
     * with no dot gives null. A null path throws NullPointerException.
     */
    public static String getFileExtension(String path) {
        int dotPos = path.lastIndexOf('.');
        String ext = null;
        if (dotPos >= 0)
            ext = path.substring(dotPos + 1);
        return ext;
    }

    public static int getIcoResourcesForFile(String path) {
        // Stays -1 when the extension is missing, its MIME type is unknown, or the type matches no
        // branch, so callers must check for -1 before using it as a drawable.
        int result = -1;
        String ext = getFileExtension(path);
        if (!TextUtils.isEmpty(ext)) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            if (!TextUtils.isEmpty(mime)) {
                // The first matching branch wins. Specific application types are tested before the
                // broad "text", "image", "audio" and "video" prefixes.
                if (mime.startsWith("application/rtf") || mime.startsWith("application/msword")) {
                    result = R.drawable.ic_file_doc;
                } else if (mime.contains("excel")) {
                    result = R.drawable.ic_file_xls;
                } else if (mime.contains("application/x-zip-compressed") || mime.contains("application/zip")
                        || mime.contains("application/x-zip") || mime.contains("application/x-compressed")) {
                    result = R.drawable.ic_file_zip;
                } else if (mime.startsWith("application/pdf")) {
                    result = R.drawable.ic_file_pdf;
                } else if (mime.startsWith("text")) {
                    result = R.drawable.ic_file_txt;
                } else if (mime.startsWith("image")) {
                    result = R.drawable.ic_file_img;
                } else if (mime.startsWith("audio")) {
                    result = R.drawable.ic_file_music;
                } else if (mime.startsWith("video")) {
                    result = R.drawable.ic_file_video;
                }
            }
        }
        return result;
    }

    public static String createHtmlLink(String url, String name) {
        // A null argument throws NullPointerException with the given message. Both values are
        // inserted into the anchor as given.
        Preconditions.checkNotNull(url, "url has to be set before creating link");
        Preconditions.checkNotNull(name, "name of url has to be set before creating link");

        return "<a href=\"" + url + "\">" + name + "</a>";
    }

    public static String createHtmlLink(String url, Context c, int nameRes) {
        String name = c.getResources().getString(nameRes);
        return createHtmlLink(url, name);
    }

    public static void appHelp(Context c) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://help.example/support.aspx"));
        c.startActivity(i);
    }

    public static void refreshUploads(Context context) {
        Intent i = new Intent(context, UploadService.class);
        // Only sets the refresh flag; what a refresh does is up to UploadService.
        i.putExtra("EXTRA_REFRESH_UPLOADS", true);
        context.startService(i);
    }

    public static File getExternalCacheDir(Context c) {
        File result;
        // Pre-Froyo builds assemble the path by hand. Later builds ask the Context, which returns
        // null when external storage is not available.
        if (IS_PRE_FROYO) {
            result = getExternalCacheHelper(c);
        } else {
            result = c.getExternalCacheDir();
        }
        return result;
    }

    private static File getExternalCacheHelper(Context c) {
        synchronized (mSync) {
            File mExternalCacheDir;
            // Path is <external storage>/Android/data/<package name>/cache.
            mExternalCacheDir = new File(new File(EXTERNAL_STORAGE_ANDROID_DATA_DIRECTORY, c.getPackageName()),
                    "cache");
            if (!mExternalCacheDir.exists()) {
                try {
                    // Create a file in the external data directory with the
                    // metadata to tell media scanners to not scan this
                    // directory.
                    new File(EXTERNAL_STORAGE_ANDROID_DATA_DIRECTORY, ".nomedia").createNewFile();
                } catch (IOException e) {
                    // Ignore.
                }
                // mkdirs returns false when the directories can't be created, so this method can
                // return null and callers must allow for it.
                if (!mExternalCacheDir.mkdirs()) {
                    Log.w(TAG, "Unable to create external cache directory");
                    mExternalCacheDir = null;
                }
            }
            return mExternalCacheDir;
        }
    }

    private static File getDirectory(String variableName, String defaultPath) {
        String path = System.getenv(variableName);
        // An unset environment variable gives null, which selects the default path.
        return path == null ? new File(defaultPath) : new File(path);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static String formatShortFileSize(Context context, long number) {
        String result = "";
        if (HelperUtils.IS_PRE_ECLAIR) {
            // Before Eclair, the local formatter is used with the shorter rounding.
            result = formatFileSize(context, number, true);
        } else {
            try {
                Class<?> clazz = Class.forName("android.text.format.Formatter");
                Method m = clazz.getDeclaredMethod("formatShortFileSize", Context.class, long.class);
                result = (String) m.invoke(null, context, number);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static String formatFileSize(Context context, long number, boolean shorter) {
        if (context == null) {
            return "";
        }

        // The value is divided by 1024 while it is above 900, at most five times, and the suffix
        // moves up one step per division. For example, 1500 becomes 1.46 in "kB", and 950 bytes
        // becomes about 0.93 kB rather than 950 B.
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
            suffix = "PT";
            result = result / 1024;
        }
        String value;
        // Precision falls as the value grows: below 1 there are always two decimals, below 10 one
        // decimal when shorter, and below 100 none when shorter. So 1.46 kB with shorter prints
        // "1.5".
        if (result < 1) {
            value = String.format("%.2f", result);
        } else if (result < 10) {
            if (shorter) {
                value = String.format("%.1f", result);
            } else {
                value = String.format("%.2f", result);
            }
        } else if (result < 100) {
            if (shorter) {
                value = String.format("%.0f", result);
            } else {
                value = String.format("%.2f", result);
            }
        } else {
            value = String.format("%.0f", result);
        }
        return context.getResources().getString(R.string.fileSizeSuffix, value, suffix);
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null is invalid; otherwise the whole sequence, not just a part of it, must match the
        // platform's email pattern.
        return target == null ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Clears this user's local state and then shows login. Order: delete cached rows from four
     * content providers, clear the stored credential and server sync counters, start
     * LoginActivity, then finish the current activity so Back does not return to it.
     */
    public static void appLogout(FragmentActivity activity) {
        ContentResolver cr = activity.getContentResolver();
        // erase content if user logs out
        cr.delete(FavoritesFileContract.Favorites.CONTENT_URI, null, null);
        cr.delete(IsRcvdSharesContract.RcvdShares.CONTENT_URI, null, null);
        cr.delete(IsFileContract.Files.CONTENT_URI, null, null);
        cr.delete(IsUplFileContract.UplFiles.CONTENT_URI, null, null);
        // erase all stored data
        SharedPreferences prefs = Prefs.get(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREF_OVB_USER_CU_CRED", null);
        editor.putLong("SERVER_CHANGECOUNTER", 0);
        editor.putLong("SERVER_TIMESTAMP", 0);
        // commit writes synchronously, so the cleared values are stored before the login screen
        // starts.
        editor.commit();
        // redirect into login activity
        Intent i = new Intent(activity, LoginActivity.class);
        activity.startActivity(i);
        activity.finish();
    }

    public static void doDailyHit(Context context) {
        // 86,400,000 ms.
        long oneDay = 24 * 60 * 60 * 1000;
        SharedPreferences pref = Prefs.get(context);
        long lastHit = pref.getLong("LAST_DAILY_HIT", -1);
        long currDate = System.currentTimeMillis();
        // The default of -1 means the first call always sends. After that, it sends only when more
        // than a day has passed since the last successful hit.
        if (lastHit + oneDay < currDate) {
            String login = pref.getString("USER_EMAIL", "");
            String uid = pref.getString("APP_GENERATED_UUID", "");
            long installDate = pref.getLong("FIRST_LAUNCH_DATE", 0);
            long now = System.currentTimeMillis();
            long timeSinceInstall = now - installDate;
            // Whole days, truncated, so 36 hours gives 1.
            int daysSinceInstall = (int) (timeSinceInstall / (1000 * 60 * 60 * 24));
            String version = "unknown";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            // The timestamp is saved only after the call succeeds, so after a ConnectionException
            // the next call retries.
            try {
                HttpConnManager.doMethodDailyHit(uid, "3", login,
                        daysSinceInstall, version);
                SharedPreferences.Editor edit = pref.edit();
                edit.putLong("LAST_DAILY_HIT", currDate);
                edit.commit();
            } catch (ConnectionException e) {
                Log.v(TAG, "Error while logging stats", e);
            }
        }
    }

    public static String getAppUid() {
        // Gives a value from 0 to Integer.MAX_VALUE - 1; repeated calls can return the same
        // number.
        int randomInt = new Random().nextInt(Integer.MAX_VALUE);
        return String.valueOf(randomInt);
    }

    /**
     * For each of the four known types, the flag is read and then set to true in the same call, so
     * the info screen opens only the first time that type is requested. Any other type is not
     * tracked and opens every time.
     */
    public static void showInfoFragment(int type, Context c) {
        SharedPreferences prefs = Prefs.get(c);
        SharedPreferences.Editor editor = prefs.edit();
        boolean shown = false;
        if (type == InfoActivity.FRAGMENT_LIMIT_80) {
            shown = prefs.getBoolean("INFO_MSG_SHOWN_UPL_LIMIT_80", false);
            editor.putBoolean("INFO_MSG_SHOWN_UPL_LIMIT_80", true);
            editor.commit();
        } else if (type == InfoActivity.FRAGMENT_LIMIT_REACHED) {
            shown = prefs.getBoolean("INFO_MSG_SHOWN_UPL_LIMIT_REACHED", false);
            editor.putBoolean("INFO_MSG_SHOWN_UPL_LIMIT_REACHED", true);
            editor.commit();
        } else if (type == InfoActivity.FRAGMENT_FAILED_PAYMENT_3) {
            shown = prefs.getBoolean("INFO_MSG_SHOWN_FAILED_PAYMENT_3", false);
            editor.putBoolean("INFO_MSG_SHOWN_FAILED_PAYMENT_3", true);
            editor.commit();
        } else if (type == InfoActivity.FRAGMENT_FAILED_PAYMENT_4) {
            shown = prefs.getBoolean("INFO_MSG_SHOWN_FAILED_PAYMENT_4", false);
            editor.putBoolean("INFO_MSG_SHOWN_FAILED_PAYMENT_4", true);
            editor.commit();
        }
        if (!shown) {
            Intent i = new Intent(c, InfoActivity.class);
            i.putExtra("EXTRA_FRAGMENT", type);
            c.startActivity(i);
        }
    }

    /**
     * Flattens a file tree into the list depth-first, with each parent added before its children.
     * Each child gets its parent path before the recursive call, so paths build from the top down:
     * root "a" with child "b" and grandchild "c" yields "/a", "/a/b", "/a/b/c".
     */
    public static void getFilesForInsert(IsFile file, List<IsFile> files) {
        // A file whose getParent is null is treated as top level and placed directly under "/".
        if (file.getParent() == null) {
            file.setParentPath("/");
            file.setAbsolutePath("/" + file.getName());
        } else {
            file.setAbsolutePath(file.getParentPath() + "/" + file.getName());
        }
        files.add(file);
        for (IsFile f : file.getChilds()) {
            f.setParentPath(file.getAbsolutePath());
            getFilesForInsert(f, files);
        }
    }

}
