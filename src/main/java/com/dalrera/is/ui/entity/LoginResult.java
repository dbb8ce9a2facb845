package com.dalrera.is.ui.entity;

/**
 * Outcome of a login attempt: the last status and whether a connection error occurred.
 */
public class LoginResult {
	/**
	 * Last login status. May be null.
	 */
	String status;
	/**
	 * True if connection error occurred during attempt to login.
	 */
	private boolean isConnectionError = false;
	
	public boolean isConnectionError() {
		return isConnectionError;
	}
	public void setConnectionError(boolean isConnectionError) {
		this.isConnectionError = isConnectionError;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
