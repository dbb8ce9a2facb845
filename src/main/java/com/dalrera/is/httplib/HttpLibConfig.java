/*
 * Process-wide mutable settings held by one enum constant: the logger, the debug flag that makes
 * BackupContentParser log raw bodies, and the base server URL; getLogger swaps a null logger for a
 * new IsEmptyLog.
 */
package com.dalrera.is.httplib;

import com.dalrera.is.httplib.utils.IsEmptyLog;
import com.dalrera.is.httplib.utils.IsLog;

public enum HttpLibConfig {
	SINGLETON;
	
	private IsLog mLogger = new IsEmptyLog();
	private boolean debug = false;
	private String baseServerUrl;

	public IsLog getLogger() {
		if(mLogger == null){
			mLogger = new IsEmptyLog();
		}
		return mLogger;
	}

	public void setLogger(IsLog logger) {
		this.mLogger = logger;
	}

	public boolean isDebugOn() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getBaseServerUrl() {
		return baseServerUrl;
	}

	public void setBaseServerUrl(String baseServerUrl) {
		this.baseServerUrl = baseServerUrl;
	}
	
}
