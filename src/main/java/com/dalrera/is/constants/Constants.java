/*
 * String constants for server directory prefixes, a date pattern, content format names, the app
 * type id and the path separator.
 */
package com.dalrera.is.constants;

@SuppressWarnings("javadoc")
public class Constants {

  // Inbox Storage constants --------------------------------------------------------------------------------------------

  public static final String ANDROID_SERVER_DIR_WITHOUT_SLASH = "ANDROID:";
  public static final String DEFAULT_DIR = "DEFAULT:";
  public static final String DEFAULT_SHARE_DIR = "SHARE:";

  /**
   * H is the 0 to 23 hour without zero padding, while minutes and seconds are padded to two
   * digits.
   */
  public static final String DATE_FORMAT_BACKUP_CONTENT_MODIF = "yyyyMMdd H:mm:ss";
  public static final String DATE_FORMAT_UPLOD_FILE_MODIF = DATE_FORMAT_BACKUP_CONTENT_MODIF;

  public static final String FMT_TXT = "TXT";
  public static final String FMT_DIFFTXT = "DIFFTXT";

  public static final String ID_APP_TYPE = "IS";

  public static final String IS_DIR_SEPARATOR = "/";

}
