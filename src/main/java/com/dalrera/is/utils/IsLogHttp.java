package com.dalrera.is.utils;

import android.util.Log;

/**
 * Logger of the HTTP library that hands every call to the application's IsLog.
 */
public class IsLogHttp implements com.dalrera.is.httplib.utils.IsLog {

	@Override
	public void v(String tag, String msg) {
		IsLog.v(tag, msg);
	}

	@Override
	public void v(String tag, String msg, Throwable tr) {
		// IsLog has no verbose call with a Throwable, so the stack trace is appended to the message,
		// as Log.v(tag, msg, tr) would print it.
		IsLog.v(tag, msg + '\n' + Log.getStackTraceString(tr));
	}

	@Override
	public void d(String tag, String msg) {
		IsLog.d(tag, msg);
	}

	@Override
	public void w(String tag, String msg) {
		IsLog.w(tag, msg);
	}
}
