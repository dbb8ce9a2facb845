/*
 * Checked exception whose ErrorType tells callers whether the network or the HTTP exchange failed;
 * every constructor stores the given type as is, so it may be null.
 */
package com.dalrera.is.httplib;

public class ConnectionException extends Exception {
	public enum ErrorType{
		NETWORK_ERROR, HTTP_ERROR
	}
	
	private static final long serialVersionUID = 1L;
	private ErrorType errorType;

	public ConnectionException(ErrorType errorType) {
		super();
		this.errorType = errorType;
	}

	public ConnectionException(String msg, ErrorType errorType) {
		super(msg);
		this.errorType = errorType;
	}
	
	public ConnectionException(String msg, Throwable t, ErrorType errorType) {
		super(msg, t);
		this.errorType = errorType;
	}
	
	public ErrorType getErrorType(){
		return errorType;
	}
}
