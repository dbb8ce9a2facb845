/*
 * Status strings returned by the web API, and a helper that turns a login error status into a
 * localized user message. getUserMsgForErrorLoginStatus compares case-insensitively against a
 * subset of the error codes. For three of them it appends an English reason to a shared prefix
 * string, and it falls back to a generic message for anything else, including null.
 */
package com.dalrera.is.constants;

import android.content.Context;

import com.dalrera.is.R;

/**
 * This class stores legal API status values according to current IS Web API.
 * 
 */
public final class IsStatus {

  // status codes that define success on response
  public static final String OK = "OK";
  public static final String EXPIRED = "Expired";

  // status codes that define error on response
  public static final String LOGIN_FAILED = "LoginFailed";
  public static final String ACCOUNT_BLOCKED = "AccountBlocked";
  public static final String FAILED_PAYMENT = "FailedPayment";
  public static final String TEMPORARILY_DOWN = "TemporarilyDown";
  public static final String LIMIT_REACHED = "LimitReached";
  public static final String IP_BAN = "IpBan";

  
  public static String getUserMsgForErrorLoginStatus(final String errorState, final Context context) {
    String errorStr;
    // Calling equalsIgnoreCase on the constant means a null errorState fails every test and
    // reaches the generic branch; a null context still throws.
    if (IsStatus.LOGIN_FAILED.equalsIgnoreCase(errorState)) {
      errorStr = context.getResources().getString(R.string.msg_error_login_email_psw);
    }
    else if (IsStatus.ACCOUNT_BLOCKED.equalsIgnoreCase(errorState)) {
      // The English reason is joined to the resource string after a single space.
      errorStr = context.getResources().getString(R.string.msg_error_login_reaseon) + " Account Blocked";
    }
    else if(ACCOUNT_LOCKED.equalsIgnoreCase(errorState)){
    	errorStr = context.getResources().getString(R.string.msg_error_login_account_locked);
    }
    else if (FAILED_PAYMENT.equalsIgnoreCase(errorState)) {
      errorStr = context.getResources().getString(R.string.msg_error_login_reaseon) + " Failed Payment";
    }
    else if (TEMPORARILY_DOWN.equalsIgnoreCase(errorState)) {
      errorStr = context.getResources().getString(R.string.msg_error_login_server_down);
    }
    else if (IP_BAN.equalsIgnoreCase(errorState)) {
      errorStr = context.getResources().getString(R.string.msg_error_login_reaseon) + " IP Ban";
    }
    else {
      // Any unmatched value ends here, including LIMIT_REACHED and the success codes.
      errorStr = context.getResources().getString(R.string.msg_error_login_generic);
    }
    return errorStr;
  }
  
  /**
   * These remaining codes are not handled by the login message helper above.
   */
  public static final String DUPLICATE_EMAIL = "DuplicateEmail";
  public static final String WRITE_ACCESS_DENIED = "WriteAccessDenied";
  public static final String DELETE_ACCESS_DENIED = "DeleteAccessDenied";
  public static final String VERSION_CONFLICT = "VersionConflict";
  public static final String OK_WITH_RENAME = "OkWithRename";
  public static final String FOLDER_NOT_FOUND = "FolderNotFound";
  public static final String CONTINUE = "Continue";
  public static final String SKIP = "Skip";
  public static final String MULTIPLE = "Multiple";

  public static final String ACCOUNT_LOCKED = "AccountLocked";
  
	
}
