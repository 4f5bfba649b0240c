/*
 * Holds constants for the mimetype strings carried in message bodies, the names of group events,
 * and the mlstatus contexts.
 */
package com.belvafen.circle.app.api;

public class MimeType {
	public static final String TEXT = "text";
	public static final String Sound_3GP = "sound/3gp";
	public static final String Image_PNG = "image/png";
	public static final String Image_JPEG = "image/jpeg";
	public static final String Image_GIF = "image/gif";
	public static final String Video_MP4 = "video/mp4";
	public static final String TEXT_HTML = "text/html";
	public static final String REQUEST = "request/rqst";
	public static final String LOCATION = "map/location";
	public static final String APP_GAME = "game";
	public static final String TEXT_DESTRUCT = "text/destruct";
	/**
	 * MessageApi's retry compares this value ignoring case, and a match sends the message through
	 * sendJSON.
	 */
	public static final String TEXT_STICKER = "sticker/png";
	public static final String TEXT_CONTACT = "text/contact";
	
	// for group
	public static final String GROUP_EVENT_NAME = "name";
	/**
	 * Group event values are bare words, unlike the slash-separated content types above.
	 */
	public static final String GROUP_EVENT_IMAGE = "image";
	public static final String GROUP_EVENT_JOIN = "join";
	public static final String GROUP_EVENT_LEAVE = "leave";
	public static final String GROUP_EVENT_CLOSE = "close";
	public static final String GROUP_EVENT_OPEN = "open";
	
	/**
	 * All five values share the "mlstatus/" prefix.
	 */
	public static final String MLSTATUS_DISCOVER = "mlstatus/discover";
	public static final String MLSTATUS_INBOX = "mlstatus/inbox";
	public static final String MLSTATUS_PROFILE = "mlstatus/profile";
	public static final String MLSTATUS_SUGGESTION = "mlstatus/suggestion";
	public static final String MLSTATUS_PROMOTED = "mlstatus/promoted";
	
	
}
