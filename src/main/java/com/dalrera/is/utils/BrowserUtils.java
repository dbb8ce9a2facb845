/*
 * Converts the app's absolute browser paths into server path strings. Paths under "/inbox_storage"
 * become "DEFAULT:" paths and paths under "/rcvd_shares" become "SHARE:" paths, with every forward
 * slash turned into a backslash. getServerPathForAbsolutePathBase picks the conversion by prefix,
 * and the new-directory helpers append a name to an already converted path.
 */
package com.dalrera.is.utils;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

public class BrowserUtils {

  public enum AbsPathType {
    USER_STORAGE,
    RCVD_SHARE
  }

  /**
   * Returns null for a null or empty path, or for any path that starts with neither known prefix.
   */
  public static AbsPathType getAbsPathType(String path) {
    AbsPathType result = null;
    if (!Strings.isNullOrEmpty(path)) {
      if (path.startsWith("/rcvd_shares")) {
        result = AbsPathType.RCVD_SHARE;
      } else if (path.startsWith("/inbox_storage")) {
        result = AbsPathType.USER_STORAGE;
      }
    }
    return result;
  }

  public static String getServerPathForAbsolutePathBase(String absolutePath) {
    String result = null;
    if (!Strings.isNullOrEmpty(absolutePath)) {
      if (absolutePath.startsWith("/inbox_storage")) {
        result = getServerPathForAbsolutePath(absolutePath);
      } else if (absolutePath.startsWith("/rcvd_shares")) {
        result = getServerSharePathForAbsolutePathNoRoot(absolutePath);
      }
    }
    return result;
  }

  public static String getServerPathForAbsolutePath(String absolutePath) {
    // Example: "/inbox_storage/docs/a" gives "DEFAULT:\docs\a".
    return absolutePath.replace("/inbox_storage", "DEFAULT:").replace("/", "\\");
  }

  public static String getPathForNewDir(String newDirName, String currentDir) {
    String serverPath = getServerPathForAbsolutePath(currentDir);
    // For current dir "/inbox_storage/docs" and name "new" this gives "DEFAULT:\docs\new".
    return (serverPath + "\\" + newDirName);
  }

  public static String getServerSharePathForAbsolutePath(String absolutePath, String shareRoot) {
    final String localPrefix = "/rcvd_shares/" + shareRoot;
    // With shareRoot "s1", "/rcvd_shares/s1/x" gives "SHARE:\x".
    return absolutePath.replace(localPrefix, "SHARE:").replace("/", "\\");
  }

  public static String getServerSharePathForAbsolutePathNoRoot(String absolutePath) {
    // Drops the first two segments and joins the rest. "/rcvd_shares/s1/x/y" splits into four
    // segments and gives "SHARE:\x\y", while a path of two or fewer segments gives "SHARE:\".
    Iterable<String> dirs = Splitter.on("/").omitEmptyStrings().split(absolutePath);
    String rootToList = "SHARE:\\";
    String[] dirsS = Iterables.toArray(dirs, String.class);
    if (dirsS != null && dirsS.length > 2) {
      rootToList = "SHARE:";
      for (int i=2; i<dirsS.length; i++) {
        rootToList += "\\" + dirsS[i];
      }
    }
    return rootToList;
  }

  public static String getPathForNewShareDir(String newDirName, String currentDir, String shareRoot) {
    String serverPath = getServerSharePathForAbsolutePath(currentDir, shareRoot);
    return (serverPath + "\\" + newDirName);
  }

}
