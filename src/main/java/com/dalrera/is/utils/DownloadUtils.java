/*
 * Starts file downloads and opens downloaded files. Both startDownload overloads put the file's
 * absolute path, name, parent path, destination directory and MD5 into an intent and start
 * DownloadService with it. The Fragment variant also shows a progress dialog. openFile finds a
 * MIME type from the file extension and hands the file to a viewer app, showing the same warning
 * toast whenever any step of that fails.
 */
package com.dalrera.is.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dalrera.is.R;
import com.dalrera.is.service.DownloadService;
import com.dalrera.is.ui.fragment.DialogProgress;

import java.io.File;

public class DownloadUtils {

  /**
   * Uses the fragment's activity both to build the intent and to start the service, so the
   * fragment must be attached when this is called.
   */
  public static void startDownload(Fragment f, String absPath, String md5, String name, String parentPath, String destinationPath) {
    Intent i = new Intent(f.getActivity(), DownloadService.class);
    i.putExtra("EXTRA_FILE_TO_DOWNLOAD_ABSOLUTE_PATH", absPath);
    i.putExtra("EXTRA_FILE_TO_DOWNLOAD_NAME", name);
    i.putExtra("EXTRA_FILE_TO_DOWNLOAD_PARENT_PATH", parentPath);
    i.putExtra("EXTRA_FILE_DESTINATION_DIR", destinationPath);
    i.putExtra("EXTRA_FILE_TO_DOWNLOAD_MD5", md5);
    
    f.getActivity().startService(i);
    
    DialogProgress.showDialog(f, R.string.msg_downloading);
  }

  /**
   * Unlike the Fragment overload, shows no progress dialog, so it can be used where no fragment is
   * available.
   */
  public static void startDownload(Context c, String absPath, String md5, String name, String parentPath, String destinationPath) {
    Intent i = new Intent(c, DownloadService.class);
    i.putExtra("EXTRA_FILE_TO_DOWNLOAD_ABSOLUTE_PATH", absPath);
    i.putExtra("EXTRA_FILE_TO_DOWNLOAD_NAME", name);
    i.putExtra("EXTRA_FILE_TO_DOWNLOAD_PARENT_PATH", parentPath);
    i.putExtra("EXTRA_FILE_DESTINATION_DIR", destinationPath);
    i.putExtra("EXTRA_FILE_TO_DOWNLOAD_MD5", md5);
    
    c.startService(i);
  }

  public static void openFile(Activity activity, File file) {
    final String url = file.getAbsolutePath();
    String ext = HelperUtils.getFileExtension(url);
    // A name with no dot gives a null extension and a name ending in a dot gives an empty one;
    // both cases land here.
    if (TextUtils.isEmpty(ext)) {
      String msg = activity.getResources().getString(R.string.msg_warning_can_not_open_file, file.getName());
      Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    } else {
      // lowercase extension for the MIME type lookup
      String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
      if (TextUtils.isEmpty(mime)) {
        String msg = activity.getResources().getString(R.string.msg_warning_can_not_open_file, file.getName());
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
      } else {
        try {
          Intent intent = new Intent();
          intent.setAction(android.content.Intent.ACTION_VIEW);
          intent.setDataAndType(Uri.fromFile(file), mime);
          // Request code 10 identifies the viewer's result in the activity's onActivityResult.
          activity.startActivityForResult(intent, 10);
        } catch (ActivityNotFoundException e) {
          String msg = activity.getResources().getString(R.string.msg_warning_can_not_open_file, file.getName());
          Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

}
