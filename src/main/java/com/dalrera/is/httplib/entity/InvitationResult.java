package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;

/**
 * One is:CInvitation element: a user invited to the share who has not accepted yet.
 */
public class InvitationResult {

	@Key("@Email")
	private String email;

	@Key("@Status")
	private String status;

	public String getEmail() {
		return email;
	}

	public String getStatus() {
		return status;
	}
}
