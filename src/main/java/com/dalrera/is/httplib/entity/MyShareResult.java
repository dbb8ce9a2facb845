package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;

/**
 * The is:MyShare element: a share the user owns, with the owner's notify flags.
 * <is:MyShare ShareID="ShareID_value" ShareName="ShareName_value" Notify="true" Notify2="false" />
 */
public class MyShareResult {

	@Key("@ShareID")
	private String id;

	@Key("@ShareName")
	private String name;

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

	public boolean isNotify() {
		return notify;
	}

	public boolean isNotify2() {
		return notify2;
	}
}
