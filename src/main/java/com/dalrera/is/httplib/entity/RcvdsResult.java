/*
 * Wraps a received-shares element: each CRcvdShare child becomes one RcvdResult in rcvrList, which
 * is null until the parser or setRcvrList fills it.
 */
package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;
import com.google.common.base.MoreObjects;

import java.util.List;

public class RcvdsResult {
	@Key("is:CRcvdShare")
	private List<RcvdResult> rcvrList;

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("rcvrList", rcvrList)
				.toString();
	}

	public List<RcvdResult> getRcvrList() {
		return rcvrList;
	}

	public void setRcvrList(List<RcvdResult> rcvrList) {
		this.rcvrList = rcvrList;
	}
}
