package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;

/**
 * One is:CReceiver element: a user who accepted the share, with the access rights given.
 * <is:CReceiver Email="Email_value" Access="Access_value" />
 */
public class RcvrResult {

	@Key("@Email")
	private String email;

	/**
	 * Access stays a String (1, 2 or 3), as ShareOptionsFragment.Rcvr takes it.
	 */
	@Key("@Access")
	private String access;

	public String getEmail() {
		return email;
	}

	public String getAccess() {
		return access;
	}
}
