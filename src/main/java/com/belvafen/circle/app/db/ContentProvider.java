/*
 * Plain holder for an id, a JSON parameter object and a list of package details, with no
 * validation.
 */
package com.belvafen.circle.app.db;

import java.util.ArrayList;

import org.json.JSONObject;

public class ContentProvider {
	public String Id;
	public JSONObject cpParams;

	public String getId() {
		return Id;
	}
	public void setId(String id) {
		Id = id;
	}


	public JSONObject getCpParams() {
		return cpParams;
	}
	public void setCpParams(JSONObject cpParams) {
		this.cpParams = cpParams;
	}


	public ArrayList<PackageDetail> getPkg_details() {
		return pkg_details;
	}
	public void setPkg_details(ArrayList<PackageDetail> pkg_details) {
		this.pkg_details = pkg_details;
	}


	/**
	 * This field is package-private, unlike the public fields above.
	 */
	ArrayList<PackageDetail> pkg_details;


}
