/*
 * Holds shared string constants: path prefixes, the "/" separator that IsFile's lookups split
 * paths on, date-time patterns, format codes and the "1"/"0" values for the share-extension flag.
 */
package com.dalrera.is.httplib.constants;

public class Constants {

    public static final String ANDROID_SERVER_DIR_WITHOUT_SLASH = "ANDROID:";
    public static final String DEFAULT_DIR = "DEFAULT:";
    public static final String IS_DIR_SEPARATOR = "/";

    /**
     * All three date-time patterns are the same string.
     */
    public static final String DATE_TIME_FORMAT = "yyyyMMdd H:mm:ss";
    public static final String DATE_FORMAT_BACKUP_CONTENT_MODIF = "yyyyMMdd H:mm:ss";
    public static final String DATE_FORMAT_UPLOD_FILE_MODIF = "yyyyMMdd H:mm:ss";
    public static final String ID_APP_TYPE = "IS";

    public static final String FMT_TXT = "TXT";
    public static final String FMT_DIFFTXT = "DIFFTXT";

    public static final String SHARE_EXTENSION_ON = "1";
    public static final String SHARE_EXTENSION_OFF = "0";


}
