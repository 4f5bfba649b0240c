/*
 * Follow message with a FollowType code, set from the "typ" value by the JSON constructor and from
 * its argument by the array constructor. insertFollowtoDB stores it with the following type.
 */
package com.belvafen.circle.app.db;

import com.belvafen.circle.app.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Follow extends JSONMessage {

    private static String THIS_FILE = "Follow";

    public Follow(String from,
                  String to,
                  String sub,
                  String id,
                  String time) {
        super(from, to, sub, id, time, "text");
    }

    public static String relation_key = "rel";
    public static String relation_type_key = "typ";

	public Follow(String json_string) {
		super(json_string);
		Logger.d(THIS_FILE, getJson().toString());
		try {

			// Works on a reparsed copy of the superclass object. "1" maps to 105 and "2" to 109;
			// any other or missing value leaves FollowType at 0.
			JSONObject json = new JSONObject(getJson().toString());
			if (!json.isNull(relation_type_key)) {
				if (json.getString(relation_type_key).equalsIgnoreCase("1")) {
					Logger.d(THIS_FILE, "set fragment 2");
					this.setFollowType(105);
				} else if (json.getString(relation_type_key).equalsIgnoreCase("2")) {
					Logger.d(THIS_FILE, "set fragment 6");
					this.setFollowType(109);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Codes 104, 106 and 108 take the last element without its final character as sender, so ["x",
	 * "bob;"] gives "bob", and an empty last element throws. Codes 105, 107 and 109 take
	 * parameters[1]. All six set the recipient to "SELF"; other codes set neither.
	 */
	public Follow(String[] parameters, int type) {
		this.FollowType = type;
		switch (type) {
		case 104:
			this.setFrom(parameters[parameters.length - 1].substring(0, parameters[parameters.length - 1].length() - 1));
			this.setTo("SELF");
			break;

		case 105:
			this.setFrom(parameters[1]);
			this.setTo("SELF");
			break;

		case 106:
			this.setFrom(parameters[parameters.length - 1].substring(0, parameters[parameters.length - 1].length() - 1));
			this.setTo("SELF");
			break;

		case 107:
			this.setFrom(parameters[1]);
			this.setTo("SELF");
			break;
		case 108:
			this.setFrom(parameters[parameters.length - 1].substring(0, parameters[parameters.length - 1].length() - 1));
			this.setTo("SELF");
			break;

		case 109:
			this.setFrom(parameters[1]);
			this.setTo("SELF");
			break;

		}
	}

	public long insertFollowtoDB() {
		return insertintoDB(Message.MESSAGE_TYPE_FOLLOWING);
	}

	private int FollowType;

	public int getFollowType() {
		return FollowType;
	}

	public void setFollowType(int FollowType) {
		this.FollowType = FollowType;
	}

}
