package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;

/**
 * One is:CRcvdShare element: a share the user receives, with the user's own notify flags.
 * <is:CRcvdShare ShareID="ShareID_value" ShareName="ShareName_value" Owner="Owner_value"
 * Notify="true" Notify2="false" />
 */
public class RcvdResult {

	@Key("@ShareID")
	private String id;

	@Key("@ShareName")
	private String name;

	@Key("@Owner")
	private String owner;

	/**
	 * "true" in any case reads as true; any other value, "1" included, reads as false.
	 */
	@Key("@Notify")
	private boolean notify;

	@Key("@Notify2")
	private boolean notify2;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOwner() {
		return owner;
	}

	public boolean isNotify() {
		return notify;
	}

	public boolean isNotify2() {
		return notify2;
	}
}
