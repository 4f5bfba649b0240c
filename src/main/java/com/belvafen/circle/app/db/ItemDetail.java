package com.belvafen.circle.app.db;

/**
 * One sticker of a content package: its item id, content provider id and package id, and the
 * content row id (UID) that indexes Sticker.stickerReference.
 */
public class ItemDetail {
	private String id;
	private String cpId;
	private String pkgId;
	private String uid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCpId() {
		return cpId;
	}

	public void setCpId(String cpId) {
		this.cpId = cpId;
	}

	public String getPkgId() {
		return pkgId;
	}

	public void setPkgId(String pkgId) {
		this.pkgId = pkgId;
	}

	public String getUID() {
		return uid;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}
}
