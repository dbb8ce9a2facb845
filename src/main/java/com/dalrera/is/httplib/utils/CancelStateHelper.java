package com.dalrera.is.httplib.utils;

/**
 * Cancel flag shared between the thread that cancels and the thread that streams. The field is
 * volatile, so a set on one thread is seen by the next read on the other.
 */
public class CancelStateHelper {

	private volatile boolean cancel;

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
