package com.belvafen.circle.app.db;

import android.content.ContentValues;

/**
 * One row of the message table (koms, kasts, pokes, follows, shares, buys), with the table's
 * column names. The from, to and group columns cannot use those words: they are SQL keywords.
 */
public class Message {

	public static final String FIELD_ID = "id";
	public static final String FIELD_FROM = "sender";
	public static final String FIELD_TO = "receiver";
	public static final String FIELD_CONTACT = "contact";
	public static final String FIELD_BODY = "body";
	public static final String FIELD_MIME_TYPE = "mime_type";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_DATE = "date";
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_READ = "read";
	public static final String FIELD_FROM_FULL = "full_sender";
	public static final String FIELD_GROUP = "groupid";

	/**
	 * Selection clauses; the caller binds the row id, respectively the receiver.
	 */
	public static final String THREAD_FIRSTROW = "(" + FIELD_ID + "=?)";
	public static final String THREAD_TO = "(" + FIELD_TO + "=?)";

	/**
	 * Values of the type column, numbered as the GlobalVar.ACTION_* codes of the same actions.
	 * MESSAGE_TYPE_DATE is never stored: it marks the date rows of a chat list.
	 */
	public static final int MESSAGE_TYPE_POKE = 1;
	public static final int MESSAGE_TYPE_COMMENT = 2;
	public static final int MESSAGE_TYPE_MLSTATUS = 3;
	public static final int MESSAGE_TYPE_FOLLOWING = 4;
	public static final int MESSAGE_TYPE_SHARE = 6;
	public static final int MESSAGE_TYPE_BUY = 10;
	public static final int MESSAGE_TYPE_MLSTATUS_NOT_FOLLOWING = 30;
	public static final int MESSAGE_TYPE_DATE = 99;

	/**
	 * Group chat events: JOIN is the event type (and row mimetype) of a member joining; SOURCE is
	 * the JSON key of the member who made the change.
	 */
	public static final String GRP_CHAT_EVT_JOIN = "join";
	public static final String GRP_CHAT_EVT_SOURCE = "source";

	/**
	 * Keys of the payload object of an app message, one per kind of content.
	 */
	public static final String MSG_CONTACT_KEY = "contact";
	public static final String MSG_CONTENT_KEY = "content";
	public static final String MSG_TEXT_KEY = "text";
	public static final String MSG_LOCATION_KEY = "location";
	public static final String MSG_REQUEST_KEY = "request";
	public static final String MSG_CHAT_KEY = "chat";

	/**
	 * Status values as MainApplication's send results set them: 1 sending, 2 sent, 3 failed,
	 * 4 retry later. Own messages start as sending; received ones count as delivered.
	 */
	private static final int STATUS_SENDING = 1;
	private static final int STATUS_SENT = 2;

	private String from;
	private String to;
	private String contact;
	private String body;
	private String mimeType;
	private long date;
	private int type;
	private int status;
	private boolean read;
	private String fromFull;
	private String group;

	/**
	 * A received message: unread, in no group (group "0").
	 */
	public Message(String from, String to, String contact, String body, String mimeType, long date,
			int type, String fromFull) {
		this(from, to, contact, body, mimeType, date, type, fromFull, false);
	}

	public Message(String from, String to, String contact, String body, String mimeType, long date,
			int type, String fromFull, boolean read) {
		this(from, to, contact, body, mimeType, date, type, fromFull, read, "0");
	}

	public Message(String from, String to, String contact, String body, String mimeType, long date,
			int type, String fromFull, boolean read, String group) {
		this.from = from;
		this.to = to;
		this.contact = contact;
		this.body = body;
		this.mimeType = mimeType;
		this.date = date;
		this.type = type;
		this.fromFull = fromFull;
		this.read = read;
		this.group = group != null ? group : "0";
		this.status = "SELF".equalsIgnoreCase(from) ? STATUS_SENDING : STATUS_SENT;
	}

	/**
	 * The row without its id, which the table assigns.
	 */
	public ContentValues getContentValues() {
		final ContentValues cv = new ContentValues();
		cv.put(FIELD_FROM, from);
		cv.put(FIELD_TO, to);
		cv.put(FIELD_CONTACT, contact);
		cv.put(FIELD_BODY, body);
		cv.put(FIELD_MIME_TYPE, mimeType);
		cv.put(FIELD_TYPE, type);
		cv.put(FIELD_DATE, date);
		cv.put(FIELD_STATUS, status);
		cv.put(FIELD_READ, read);
		cv.put(FIELD_FROM_FULL, fromFull);
		cv.put(FIELD_GROUP, group);
		return cv;
	}
}
