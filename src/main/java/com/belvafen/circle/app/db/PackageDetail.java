/*
 * Plain holder for one package's attributes, filled through its public fields or its setters and
 * read back through matching getters, with no logic beyond storing values.
 */
package com.belvafen.circle.app.db;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * With no constructor declared, every field starts null, including the Boolean showAtPagerTab,
 * which callers must null-check before unboxing.
 */
public class PackageDetail {
	public String Id;
	public String pkgName;
	public String pkgDesc;
	public String pkgPrice;
	public String pkgThumb;
	public String pkgImage;
	public String pkgExpiry;
	public String pkgState;
	public String CpId;
	/**
	 * Extra package parameters kept as a raw JSONObject; nothing here parses them.
	 */
	public JSONObject pkgParams;
	public Boolean showAtPagerTab;
	/**
	 * Package-private, so code outside this package reaches it only through getItem_details and
	 * setItem_details.
	 */
	ArrayList<ItemDetail> item_details;

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		this.Id = id;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getPkgDesc() {
		return pkgDesc;
	}

	public void setPkgDesc(String pkgDesc) {
		this.pkgDesc = pkgDesc;
	}

	public String getPkgPrice() {
		return pkgPrice;
	}

	public void setPkgPrice(String pkgPrice) {
		this.pkgPrice = pkgPrice;
	}

	public String getPkgThumb() {
		return pkgThumb;
	}

	public void setPkgThumb(String pkgThumb) {
		this.pkgThumb = pkgThumb;
	}

	public String getPkgImage() {
		return pkgImage;
	}

	public void setPkgImage(String pkgImage) {
		this.pkgImage = pkgImage;
	}

	public String getPkgState() {
		return pkgState;
	}

	public void setPkgState(String pkgState) {
		this.pkgState = pkgState;
	}

	public String getPkgExpiry() {
		return pkgExpiry;
	}

	public void setPkgExpiry(String pkgExpiry) {
		this.pkgExpiry = pkgExpiry;
	}

	public String getCpId() {
		return CpId;
	}

	public void setCpId(String CpId) {
		this.CpId = CpId;
	}

	public JSONObject getPkgParams() {
		return pkgParams;
	}

	public void setPkgParams(JSONObject pkgParams) {
		this.pkgParams = pkgParams;
	}

	public ArrayList<ItemDetail> getItem_details() {
		return item_details;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through getItem_details.
	 */
	public void setItem_details(ArrayList<ItemDetail> item_details) {
		this.item_details = item_details;
	}

	public Boolean getShowAtPagerTab() {
		return showAtPagerTab;
	}

	public void setShowAtPagerTab(Boolean showAtPagerTab) {
		this.showAtPagerTab = showAtPagerTab;
	}

}
