package com.dalrera.is.httplib.entity;

/**
 * One [RCVD_SHARES] line of the listing, filled through setters by BackupContentParser. access and
 * offline stay 0 when their column is empty.
 */
public class RcvdFile {

	private String shareId;
	private String owner;
	private int access;
	private int offline;
	private String name;

	public String getShareId() {
		return shareId;
	}

	public void setShareId(String shareId) {
		this.shareId = shareId;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	public int getOffline() {
		return offline;
	}

	public void setOffline(int offline) {
		this.offline = offline;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
