package com.dalrera.is.httplib.utils;

/**
 * Default logger of the HTTP library. Every call is dropped.
 */
public class IsEmptyLog implements IsLog {

	@Override
	public void v(String tag, String msg) {
	}

	@Override
	public void v(String tag, String msg, Throwable tr) {
	}

	@Override
	public void d(String tag, String msg) {
	}

	@Override
	public void w(String tag, String msg) {
	}
}
