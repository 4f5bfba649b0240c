/*
 * Pairs a fragment identifier with a parameter string and converts the pair to and from
 * ContentValues for a database row. getContentValues never writes the id column; it appears only
 * in THREAD_FIRSTROW, a selection that matches one row by id.
 */
package com.belvafen.circle.app.db;

import android.content.ContentValues;

public class AppTx {
	
	public static String FIELD_ID = "id";
	public static String FIELD_FRAGMENTID = "fragmentid";
	public static String FIELD_PARAMS = "params";
	public static final String THIS_FILE = "CONTENTS";

	public static final String THREAD_FIRSTROW = "("+ FIELD_ID + "=?)";

	private String fragmentID;
	private String params;
	public AppTx(){
		
	}
	
	/**
	 * Reads only the fragmentid and params entries, so any id in the given values is ignored.
	 */
	public AppTx(ContentValues contentValue) {
		fragmentID = contentValue.getAsString(FIELD_FRAGMENTID);
		params = contentValue.getAsString(FIELD_PARAMS);
	}
	public AppTx(String mFragmentID, String param){
		fragmentID = mFragmentID;
		params = param;
	}
	
	public ContentValues getContentValues(){
		ContentValues cv = new ContentValues();
		cv.put(FIELD_FRAGMENTID, fragmentID);
		cv.put(FIELD_PARAMS, params);
		return cv;
	}

	public String getFragmentID() {
		return fragmentID;
	}

	public void setFragmentID(String fragmentID) {
		this.fragmentID = fragmentID;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

}
