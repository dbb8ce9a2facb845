package com.dalrera.is.httplib.utils;

/**
 * Logger used by the HTTP library. The application plugs in its own through
 * HttpLibConfig.setLogger.
 */
public interface IsLog {

	public void v(String tag, String msg);

	public void v(String tag, String msg, Throwable tr);

	public void d(String tag, String msg);

	public void w(String tag, String msg);
}
