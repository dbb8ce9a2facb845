/*
 * Wraps a receivers element: each CReceiver child becomes one RcvrResult in rcvrList, which is
 * null until the parser or setRcvrList fills it.
 */
package com.dalrera.is.httplib.entity;

import com.google.api.client.util.Key;
import com.google.common.base.MoreObjects;

import java.util.List;

public class RcvrsResult {
	@Key("is:CReceiver")
	private List<RcvrResult> rcvrList;

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("rcvrList", rcvrList)
				.toString();
	}

	public List<RcvrResult> getRcvrList() {
		return rcvrList;
	}

	public void setRcvrList(List<RcvrResult> rcvrList) {
		this.rcvrList = rcvrList;
	}
}
