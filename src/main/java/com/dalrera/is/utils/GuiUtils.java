package com.dalrera.is.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.dalrera.is.R;

public class GuiUtils {

  /**
   * Shows or hides the progress UI and hides or shows the form.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  public static void showProgress(final boolean show, final View content, final View status) {
    // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
    // for very easy animations. If available, use these APIs to fade-in
    // the progress spinner.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      // Duration in milliseconds.
      int shortAnimTime = 200;
      // make animation only if physical control visible
      if (show || status.isShown()) {
        // Made visible before the fade so the alpha change can be seen. The end listener sets GONE
        // once a fade-out finishes.
        status.setVisibility(View.VISIBLE);
        status.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            status.setVisibility(show ? View.VISIBLE : View.GONE);
          }
        });
      }
      // make animation only if physical control visible
      if (!show || content.isShown()) {
        content.setVisibility(View.VISIBLE);
        content.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            content.setVisibility(show ? View.GONE : View.VISIBLE);
          }
        });
      }
    } else {
      // The ViewPropertyAnimator APIs are not available, so simply show
      // and hide the relevant UI components.
      status.setVisibility(show ? View.VISIBLE : View.GONE);
      content.setVisibility(show ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * A null root does nothing. The root is expected to contain views with the ids form_content and
   * form_status.
   */
  public static void showProgress(final boolean show, View root) {
    if (root != null) {
      final View content = root.findViewById(R.id.form_content);
      final View status = root.findViewById(R.id.form_status);
      showProgress(show, content, status);
    }
  }

  /**
   * Turns storage ids into display labels. Every occurrence is replaced, not only the prefix. Null
   * or empty input gives null.
   */
  public static String replaceBrowserStorageId(String path) {
    String result = null;
    if (!TextUtils.isEmpty(path)) {
      result = path.replace("/inbox_storage", "Inbox Storage").replace("/rcvd_shares", "Received Shares");
    }
    return result;
  }

}
