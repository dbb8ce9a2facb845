package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * The is:Invitations element. Every is:CInvitation child becomes one entry in the list.
 * <is:Invitations>
 * <is:CInvitation Email="Email_value" Status="Status_value" />
 * </is:Invitations>
 */
public class InvitationsResult {

	@Key("is:CInvitation")
	private List<InvitationResult> invitations;

	public List<InvitationResult> getInvitations() {
		return invitations;
	}
}
