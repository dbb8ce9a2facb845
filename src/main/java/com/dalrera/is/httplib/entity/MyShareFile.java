package com.dalrera.is.httplib.entity;

/**
 * One [MY_SHARES] line of the listing, filled through setters by BackupContentParser.
 */
public class MyShareFile {

	private String shareId;
	private String folderId;
	private String name;

	public void setShareId(String shareId) {
		this.shareId = shareId;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
