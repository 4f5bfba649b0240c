/*
 * Parses one incoming message string into sender, recipient, type and payload fields. The
 * constructor first tries a JSON object with short keys. On any JSONException it reparses the same
 * text as a positional array, whose element 4 holds the msisdn and domain values as an embedded
 * object. When a payload is found, setPayload splits it into a type and data taken from its first
 * key. Failed parses print a stack trace and leave fields at their defaults of null or 0.
 */
package com.belvafen.circle.app.db;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMessage {
	private String from_nickname;
	private String from_msisdn;
	private String from_domain;
	private String to_nickname;
	private String to_msisdn;
	private String to_domain;
	private int message_type;
	private int chat_id;
	private String chat_domain;
	private String payload;
	private String payload_type;
	private String payload_data;
	
	/**
	 * Keys for the object format; the info object in the array format reuses the four msisdn and
	 * domain keys.
	 */
	private String from_nickname_key = "fn";
	private String from_msisdn_key = "fm";
	private String from_domain_key = "fd";
	private String to_nickname_key = "tn";
	private String to_msisdn_key = "tm";
	private String to_domain_key = "td";
	
	/**
	 * Array positions: 0 is the sender nickname, 1 the recipient nickname, 2 the type, 3 the
	 * payload and 4 the info object.
	 */
	private int from_nickname_pos = 0;
	private int info_pos = 4;
	private int to_nickname_pos = 1;
	private String message_type_key  = "typ";
	private int message_type_pos = 2;
	private String payload_key = "msg";
	private int payload_pos = 3;
	private String appUrl;
	private String appUrl_key = "url";

	public AppMessage (String mAppMessage){
		parseAppMessage(mAppMessage);
	}
	private void parseAppMessage(String mAppMessage){
		parseAppMessageintoJSONObject(mAppMessage);
		// Runs after both parse paths, so payload_type and payload_data always come from the
		// parsed payload; a message without one leaves both null.
		if (payload != null){
			setPayload(payload);
		}
	}
	// Falls back to the array format when the message is not a JSON object
	private void parseAppMessageintoJSONObject(String mAppMessage){
		try {
			JSONObject jsonObject = new JSONObject(mAppMessage);
			if (!jsonObject.isNull(from_nickname_key)){
				from_nickname = jsonObject.getString(from_nickname_key);
			}
			if (!jsonObject.isNull(from_msisdn_key)){
				from_msisdn = jsonObject.getString(from_msisdn_key);
			}
			if (!jsonObject.isNull(from_domain_key)){
				from_domain = jsonObject.getString(from_domain_key);
			}
			if (!jsonObject.isNull(to_nickname_key)){
				to_nickname = jsonObject.getString(to_nickname_key);
			}
			if (!jsonObject.isNull(to_msisdn_key)){
				to_msisdn = jsonObject.getString(to_msisdn_key);
			}
			if (!jsonObject.isNull(to_domain_key)){
				to_domain = jsonObject.getString(to_domain_key);
			}
			if (!jsonObject.isNull(message_type_key)){
				// getInt throws for a non-numeric value, which sends the whole text to the array
				// parser. That parse then fails on an object, so fields set before the failure
				// keep their values and later ones stay unset.
				message_type = jsonObject.getInt(message_type_key);
			}
			if (!jsonObject.isNull(payload_key)){
				payload = jsonObject.getString(payload_key);
			}
			if (!jsonObject.isNull(appUrl_key)){
				// Only the object format carries a url. Neither parser reads chat_id or
				// chat_domain; those change only through their setters.
				appUrl = jsonObject.getString(appUrl_key);
			}
		}catch(JSONException mJSONException){
			parseAppMessageintoJSONArray(mAppMessage);
		}
	}
	
	
	public String getAppUrl() {
		return appUrl;
	}
	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}
	private void parseAppMessageintoJSONArray(String mAppMessage){
		try {
			JSONArray jsonArray = new JSONArray(mAppMessage);
			// isNull is true for positions past the end, so a shorter array simply leaves the
			// missing fields unset.
			if (!jsonArray.isNull(from_nickname_pos)){
				from_nickname = jsonArray.getString(from_nickname_pos);
			}
			if (!jsonArray.isNull(to_nickname_pos)){
				to_nickname = jsonArray.getString(to_nickname_pos);
			}
			if (!jsonArray.isNull(info_pos)){
				// getString yields the element's JSON text, which is parsed again here. Invalid
				// text throws and skips the type and payload reads that follow, though both
				// nicknames are already set by then.
				JSONObject mJsonObject = new JSONObject(jsonArray.getString(info_pos).toString());
				if (!mJsonObject.isNull(from_msisdn_key)){
					from_msisdn = mJsonObject.getString(from_msisdn_key);
				}
				if (!mJsonObject.isNull(from_domain_key)){
					from_domain = mJsonObject.getString(from_domain_key);
				}
				if (!mJsonObject.isNull(to_msisdn_key)){
					to_msisdn = mJsonObject.getString(to_msisdn_key);
				}
				if (!mJsonObject.isNull(to_domain_key)){
					to_domain = mJsonObject.getString(to_domain_key);
				}
				
			}
			if (!jsonArray.isNull(message_type_pos)){
				message_type = jsonArray.getInt(message_type_pos);
			}
			if (!jsonArray.isNull(payload_pos)){
				payload = jsonArray.getString(payload_pos);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	public String getFrom_nickname() {
		// Qualifies the nickname with its domain when one was parsed; for example, "amy" with
		// domain "d2" gives "amy.d2".
		if (from_domain != null){
			return from_nickname + "." + from_domain;
		}
		return from_nickname;
	}
	public void setFrom_nickname(String from_nickname) {
		this.from_nickname = from_nickname;
	}
	
	public String getFrom_msisdn() {
		return from_msisdn;
	}
	public void setFrom_msisdn(String from_msisdn) {
		this.from_msisdn = from_msisdn;
	}
	
	public String getFrom_domain() {
		return from_domain;
	}
	public void setFrom_domain(String from_domain) {
		this.from_domain = from_domain;
	}
	
	public String getTo_nickname() {
		if (to_domain != null){
			return to_nickname + "." + to_domain;
		}
		return to_nickname;
	}
	public void setTo_nickname(String to_nickname) {
		this.to_nickname = to_nickname;
	}
	
	public String getTo_msisdn() {
		return to_msisdn;
	}
	public void setTo_msisdn(String to_msisdn) {
		this.to_msisdn = to_msisdn;
	}
	
	public String getTo_domain() {
		return to_domain;
	}
	public void setTo_domain(String to_domain) {
		this.to_domain = to_domain;
	}
	
	public int getMessage_type() {
		return message_type;
	}
	public void setMessage_type(int message_type) {
		this.message_type = message_type;
	}
	
	public int getChat_id() {
		return chat_id;
	}
	public void setChat_id(int chat_id) {
		this.chat_id = chat_id;
	}
	public String getChat_domain() {
		return chat_domain;
	}
	public void setChat_domain(String chat_domain) {
		this.chat_domain = chat_domain;
	}
	public String getPayload() {
		return payload;
	}
	
	/**
	 * Parses again on each call and returns null with a stack trace when payload is not a JSON
	 * object, so an array payload logs a trace through setPayload.
	 */
	public JSONObject getPayloadJSONObject(){
		try {
			return new JSONObject(payload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	public JSONArray getPayloadJSONArray(){
		try {
			return new JSONArray(payload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	// The first key of the payload object is its type, its value the data
	public void setPayload(String mPayload) {
		payload = mPayload;
		// Each getPayloadJSONObject call parses the text afresh. A payload that is not an object
		// fails this check and leaves the type and data as they were.
		if (getPayloadJSONObject() != null && getPayloadJSONObject().length() > 0){
			try {
				// For {"img":{"id":7}} the type becomes "img" and the data becomes the text
				// {"id":7}, which getPayload_dataJSONObject can parse back into an object.
				setPayload_type(getPayloadJSONObject().keys().next().toString());
				// Parses the payload again; an empty object is skipped by the check above.
				setPayload_data(getPayloadJSONObject().getString(getPayloadJSONObject().keys().next().toString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public String getPayload_type() {
		return payload_type;
	}
	public void setPayload_type(String payload_type) {
		this.payload_type = payload_type;
	}
	public String getPayload_data() {
		return payload_data;
	}
	public void setPayload_data(String payload_data) {
		this.payload_data = payload_data;
	}
	/**
	 * Returns null with a stack trace whenever payload_data is not JSON object text, including a
	 * plain string value such as "hi".
	 */
	public JSONObject getPayload_dataJSONObject(){
		try {
			return new JSONObject(payload_data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	public JSONArray getPayload_dataJSONArray(){
		try {
			return new JSONArray(payload_data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
