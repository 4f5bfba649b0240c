/*
 * Log entry model that converts a description, a timestamp and an uploaded flag to and from
 * Android ContentValues keyed by the FIELD_ constants, so writing a row and reading it back use
 * the same column names.
 */
package com.belvafen.circle.app.db;

import android.content.ContentValues;

public class Logs {
	public static final String THIS_FILE = "LOGS";
	public static String FIELD_ID = "id";
	public static String FIELD_UPLOADED = "uploaded";
	public static String FIELD_DESC = "desc";
	public static String FIELD_TIMESTAMP = "timestamp";
	
	/**
	 * Selection clause for a single row by id; its one ? placeholder takes the id as a selection
	 * argument.
	 */
	public static final String THREAD_FIRSTROW = "(" + Logs.FIELD_ID + "=?)";
	
	private Boolean uploaded;
	private String desc;
	private long timestamp;
	
	public Logs() {
		super();
	}
	
	public Logs(String desc, long timestamp) {
		super();
		this.desc = desc;
		this.timestamp = timestamp;
		// New entries start as not uploaded, while the no-argument constructor leaves uploaded
		// null and timestamp 0.
		this.uploaded = false;
	}

	public Logs(ContentValues cv) {
		super();
		desc = cv.getAsString(FIELD_DESC);
		uploaded = cv.getAsBoolean(FIELD_UPLOADED);
		timestamp = cv.getAsLong(FIELD_TIMESTAMP);
	}
	
	public ContentValues getContentValues() {
		final ContentValues cv = new ContentValues();
		
		cv.put(FIELD_DESC, desc);
		cv.put(FIELD_TIMESTAMP, timestamp);
		cv.put(FIELD_UPLOADED, uploaded);

		return cv;
	}
	
	public String getDesc() {
		return desc;
	}
	
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long time_Stamp) {
		this.timestamp = time_Stamp;
	}

	public Boolean getUploaded() {
		return uploaded;
	}
	
	public void setUploaded(Boolean uploaded) {
		this.uploaded = uploaded;
	}
}
