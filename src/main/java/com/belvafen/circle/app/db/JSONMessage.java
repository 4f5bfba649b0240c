/*
 * Models a chat or status message that travels as a JSON object with short keys and is stored in
 * the local database. Fields are filled by the setters, by the six-argument constructor, or from
 * JSON through setJson. getJson builds a fresh JSONObject from the getters on every call, so the
 * recipient mapping in getTo and the defaulted timestamp and mimetype all reach the output.
 * insertintoDB and updateintoDB serialize through getJson and pass the text to
 * MainApplication.database, wrapped in a Message for inserts. Sender and recipient are normalized
 * to trimmed upper case so the comparisons with "SELF" and the account nickname line up.
 */
package com.belvafen.circle.app.db;

import android.util.Log;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONMessage {
    /**
     * Wire keys shared by getJson and setJson. Changing one here changes the JSON format on both
     * the write side and the read side.
     */
    public static String id_key = "id";
    public static String to_key = "to";
    public static String from_key = "from";
    public static String body_key = "bd";
    public static String advertisement_key = "ad";
    public static String destruct_key = "dt";
    public static String destruct_action_key = "da";
    public static String mimetype_key = "type";
    public static String timestamp_key = "ts";
    public static String timestamp_disp_key = "tsDisp";
    public static String action_key = "act";
    public static String operation_key = "op";
    public static String picture_key = "pic";
    public static String image_key = "img";
    public static String form_key = "fm";
    public static String price_key = "pr";
    public static String amount_key = "amt";
    public static String balanace_key = "bal";
    public static String point_key = "pts";
    public static String text_key = "txt";


    private String to;
    private String from;
    private String body;
    private String advertisment;
    private String destruct;
    private String destruct_action;
    private String mimetype;
    private String timeStamp;
    private String displayTimeStamp;
    private String picture;
    private String operation;
    private String action;
    private String id;
    private String status;
    private String type;
    private String image;
    /**
     * Written and read as a JSONArray under the fm key, with no conversion.
     */
    private JSONArray form;


    /**
     * Overwritten by every getJson call, so it only holds the most recently built object.
     */
    private JSONObject json;
    private static String THIS_FILE = "Comments";

    public JSONMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Maps the recipient to the local user's point of view. When to equals the account nickname
     * (ignoring case), a message from "SELF" yields the nickname and any other sender yields
     * "SELF"; otherwise to is returned unchanged. For example, with account nickname ALPHA, to
     * ALPHA and from BETA, it returns SELF. Both to and MainApplication.account must be set, and
     * getJson serializes this mapped value rather than the raw field.
     */
    public String getTo() {

        if (to.equalsIgnoreCase(MainApplication.account.getNickname())) {
            if (getFrom().equalsIgnoreCase("SELF")) {
                return MainApplication.account.getNickname();
            } else {
                return "SELF";
            }
        } else {
            return to;
        }

    }

    /**
     * Trims and upper-cases the value, so " self " is stored as "SELF"; a null argument throws
     * NullPointerException. setFrom does the same.
     */
    public void setTo(String to) {
        this.to = to.trim().toUpperCase();
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from.trim().toUpperCase();
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        Logger.d(THIS_FILE,"Body " + body);
        this.body = body;
    }

    public String getAdvertisment() {
        return advertisment;
    }

    public void setAdvertisment(String advertisment) {
        this.advertisment = advertisment;
    }

    public String getDestruct() {
        return destruct;
    }

    public void setDestruct(String destruct) {
        this.destruct = destruct;
    }

    public String getDestruct_action() {
        return destruct_action;
    }

    public void setDestruct_action(String destruct_action) {
        this.destruct_action = destruct_action;
    }

    /**
     * On the first read of an unset timestamp, assigns the current epoch milliseconds. Later reads
     * and getJson then return that same value rather than a newer one.
     */
    public String getTimestamp() {
        if (timeStamp == null) {
            setTimestamp(String.valueOf(System.currentTimeMillis()));
        }
        return timeStamp;
    }

    public void setTimestamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getDisplayTimeStamp() {
        return displayTimeStamp;
    }

    public void setDisplayTimeStamp(String timeStamp) {
        this.displayTimeStamp = timeStamp;
    }

    /**
     * Defaults to "text" on the first read when unset, so it never returns null.
     */
    public String getMimetype() {
        if (mimetype == null) {
            setMimetype("text");
        }
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }


    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public JSONArray getForm() {
        return form;
    }

    public void setForm(JSONArray form) {
        this.form = form;
    }

    /**
     * from and to are required and are normalized by their setters. A null body, advertisement,
     * destruct or mimetype leaves that field unset. The timestamp is always set to the creation
     * time here.
     */
    public JSONMessage(String from, String to, String body, String advertisment, String destruct, String mimetype) {
        setFrom(from);
        setTo(to);
        if (body != null) {
            setBody(body);
        }
        if (advertisment != null) {
            setAdvertisment(advertisment);
        }
        if (destruct != null) {
            setDestruct(destruct);
        }
        if (mimetype != null) {
            setMimetype(mimetype);
        }
        setTimestamp(String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Parses the text and loads it through setJson. A JSONException from malformed text is
     * swallowed, leaving every field unset.
     */
    public JSONMessage(String jsonMessage) {
        try {
            JSONObject jObject = new JSONObject(jsonMessage);
            setJson(jObject);
        } catch (JSONException e) {

        }
    }

    public String getJSONString() {
        return getJson().toString();
    }

    /**
     * getTimestamp and getMimetype fill in defaults, so the ts and type keys are always written,
     * and this call sets those fields if they were unset. The status and type fields are not
     * written. A JSONException is printed and the partly built object is returned.
     */
    public JSONObject getJson() {
        try {
            json = new JSONObject();
            if (getId() != null) {
                json.put(id_key, getId());
            }
            // to and from are written without a null check, so both must be set before
            // serializing.
            json.put(to_key, getTo());
            json.put(from_key, getFrom());
            if (getBody() != null) {
                json.put(body_key, getBody());
            }
            if (getDestruct() != null) {
                json.put(destruct_key, getDestruct());
            }
            if (getDestruct_action() != null) {
                json.put(destruct_action_key, getDestruct_action());
            }
            if (getMimetype() != null) {
                json.put(mimetype_key, getMimetype());
            }
            if (getAdvertisment() != null) {
                json.put(advertisement_key, getAdvertisment());
            }


            if (getTimestamp() != null) {
                json.put(timestamp_key, getTimestamp());
            }

            if (getAction() != null) {
                json.put(action_key, getAction());
            }
            if (getOperation() != null) {
                json.put(operation_key, getOperation());
            }

            if (getPicture() != null) {
                json.put(picture_key, getPicture());
            }


            if (getImage() != null) {
                json.put(image_key, getImage());
            }

            if (getForm() != null) {
                json.put(form_key, getForm());
            }

            if (getDisplayTimeStamp() != null) {
                json.put(timestamp_disp_key, getDisplayTimeStamp());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;

    }

    /**
     * Applies only keys that are present and not JSON null, so absent keys keep the object's
     * current values. A JSONException, for example when fm does not hold an array, stops
     * processing at that point. Keys read after it, such as tsDisp, then stay unapplied.
     */
    public void setJson(JSONObject json) {

        try {
            if (!json.isNull(id_key)) {
                setId(json.getString(id_key));
            }
            if (!json.isNull(from_key)) {
                setFrom(json.getString(from_key));
            }
            if (!json.isNull(to_key)) {
                setTo(json.getString(to_key));
            }
            if (!json.isNull(body_key)) {
                setBody(json.getString(body_key));
            }
            if (!json.isNull(destruct_key)) {
                setDestruct(json.getString(destruct_key));
            }
            if (!json.isNull(destruct_action_key)) {
                setDestruct_action(json.getString(destruct_action_key));
            }
            if (!json.isNull(mimetype_key)) {
                setMimetype(json.getString(mimetype_key));
            }
            if (!json.isNull(advertisement_key)) {
                setAdvertisment(json.getString(advertisement_key));
            }
            if (!json.isNull(timestamp_key)) {
                setTimestamp(json.getString(timestamp_key));
            }

            if (!json.isNull(action_key)) {
                setAction(json.getString(action_key));
            }
            if (!json.isNull(operation_key)) {
                setOperation(json.getString(operation_key));
            }

            if (!json.isNull(picture_key)) {
                setPicture(json.getString(picture_key));
            }
            if (!json.isNull(image_key)) {
                setImage(json.getString(image_key));
            }
            if (!json.isNull(form_key)) {
                setForm(json.getJSONArray(form_key));
            }

            if (!json.isNull(timestamp_disp_key)) {
                setDisplayTimeStamp(json.getString(timestamp_disp_key));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes this message and stores it as a Message row. For MESSAGE_TYPE_MLSTATUS the row
     * keeps this object's mimetype; any other type is labelled "json". When the sender is "SELF",
     * the Message constructor with a trailing true is used. The timestamp must be a decimal number
     * because Long.valueOf parses it and throws NumberFormatException otherwise.
     */
    protected long insertintoDB(int content_type) {

        JSONObject jMessage = getJson();

        Message message = null;
        if (content_type == Message.MESSAGE_TYPE_MLSTATUS) {
            if (this.getFrom().equalsIgnoreCase("SELF")) {
                // getTo returns the mapped recipient, so an incoming message addressed to the
                // account nickname is stored with recipient SELF.
                message = new Message(getFrom().toUpperCase(), getTo().toUpperCase(), "", jMessage.toString(), getMimetype(), Long.valueOf(getTimestamp()), content_type, "", true);
            } else {
                message = new Message(getFrom().toUpperCase(), getTo().toUpperCase(), "", jMessage.toString(), getMimetype(), Long.valueOf(getTimestamp()), content_type, "");
            }
        } else {

            if (this.getFrom().equalsIgnoreCase("SELF")) {
                message = new Message(getFrom().toUpperCase(), getTo().toUpperCase(), "", jMessage.toString(), "json", Long.valueOf(getTimestamp()), content_type, "", true);
            } else {
                message = new Message(getFrom().toUpperCase(), getTo().toUpperCase(), "", jMessage.toString(), "json", Long.valueOf(getTimestamp()), content_type, "");
            }
        }

        Log.e("Check", message.getContentValues().toString());

        return insertMsgIntoDB(message);
    }


    /**
     * synchronized locks only this message object. It serializes calls on the same instance, not
     * database access across different instances.
     */
    private synchronized long insertMsgIntoDB(Message msg) {
        return Long.valueOf(MainApplication.database.insertMessage(msg));
    }

    /**
     * Replaces the stored content of an existing message with the current JSON. The database call
     * receives sender first and Kid second.
     */
    protected long updateintoDB(String Kid, String sender) {

        JSONObject jMessage = getJson();

        return updateMsgintoDB(Kid, sender, jMessage.toString());

    }

    private synchronized long updateMsgintoDB(String Kid, String sender, String content) {
        return Long.valueOf(MainApplication.database.updateMessage(sender, Kid, content));
    }


}
