/*
 * Row model for a content item that converts between its fields and ContentValues keyed by the
 * FIELD_ column names. getContentValues writes only item id, cp id, package id, expiry and the
 * pager flag, and the ContentValues constructor reads back the same five. CpName, ItemName and
 * PkgName are therefore set only through their setters. The THREAD_ strings are selection clauses
 * whose ? placeholders are bound in order.
 */
package com.belvafen.circle.app.db;

import android.content.ContentValues;

public class Contents {

	private String ItemId;
	public static String FIELD_ITEMID = "itemid";

	private String CpId;
	public static String FIELD_CPID = "cpid";

    private String CpName;

    public static String FIELD_CP_NAME = "cpName";

    private String ItemName;

    public static String FIELD_ITEM_NAME = "itemName";
    private String PkgName;

    public static String FIELD_PKG_NAME = "pkgName";

	private String PkgId;
	public static String FIELD_PKGID = "pkgid";

	private long Expiry;
	public static String FIELD_EXPIRY = "expiry";

	private Boolean showAtPager;
	public static String FIELD_SHOWATPAGERTAB = "visibleatpagertab";

	public static String FIELD_ID = "id";

	public static final String THREAD_FIRSTROW = "(" + FIELD_ID + "=?)";
	/**
	 * Bind package id first, then cp id. The delete clause below takes them in the opposite order,
	 * so the selection arguments must follow whichever string is used.
	 */
	public static final String THREAD_SECONDROW = "(" + FIELD_PKGID + "=? AND " + FIELD_CPID + " =? )";
    public static final String THREAD_DELETE_CONTENT = "(" + FIELD_CPID + "=? AND " + FIELD_PKGID + " =?)";
	public static final String THIS_FILE = "CONTENTS";

	public Contents() {
	}

	public Contents(String itemId,
					String cpId, 
					String pkgId, 
					long expiry,
					Boolean showAtPagerTab) {
		this.ItemId = itemId;
		this.CpId = cpId;
		this.PkgId = pkgId;
		this.Expiry = expiry;
		this.showAtPager = showAtPagerTab;
	}

	/**
	 * getAsLong returns null for a missing or unconvertible expiry, and unboxing that into the
	 * long field throws NullPointerException. The other missing fields just become null.
	 */
	public Contents(ContentValues values) {
		ItemId = values.getAsString(FIELD_ITEMID);
		CpId = values.getAsString(FIELD_CPID);
		PkgId = values.getAsString(FIELD_PKGID);
		Expiry = values.getAsLong(FIELD_EXPIRY);
		showAtPager = values.getAsBoolean(FIELD_SHOWATPAGERTAB);
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		values.put(FIELD_ITEMID, ItemId);
		values.put(FIELD_CPID, CpId);
		values.put(FIELD_PKGID, PkgId);
		// The pager flag is a Boolean and may be null here, in which case put stores null for that
		// column.
		values.put(FIELD_EXPIRY, Expiry);
		values.put(FIELD_SHOWATPAGERTAB, showAtPager);
		
		return values;
	}
	
    public String getItemId() {
        return ItemId;
    }

    public void setItemId(String itemId) {
        ItemId = itemId;
    }

    public String getCpId() {
        return CpId;
    }

    public void setCpId(String cpId) {
        CpId = cpId;
    }

    public String getCpName() {
        return CpName;
    }

    public void setCpName(String cpName) {
        CpName = cpName;
    }

    public String getPkgName() {
        return PkgName;
    }

    public void setPkgName(String pkgName) {
        PkgName = pkgName;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }

    public String getPkgId() {
		return PkgId;
	}

	public void setPkgId(String pkgId) {
		PkgId = pkgId;
	}

	public long getExpiry() {
		return Expiry;
	}

	public void setExpiry(long expiry) {
		Expiry = expiry;
	}

	public Boolean getShowAtPagerTab() {
		return showAtPager;
	}

	public void setShowAtPagerTab(Boolean showAtPager) {
		this.showAtPager = showAtPager;
	}

	/**
	 * Holds only the pager-flag column, so an update can change that flag without touching the
	 * rest of the row.
	 */
	public ContentValues getShowAtPagerTabContentValues()
	{
		ContentValues values = new ContentValues();
		values.put(FIELD_SHOWATPAGERTAB, showAtPager);
		return values;
	}
}
