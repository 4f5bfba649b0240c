/*
 * Holds the text properties of a destruct action and converts them to and from a JSON object with
 * short keys, such as "bd" for body and "op" for operation. The string constructor parses the text
 * and passes the object to setJson, which copies each present, non-null key into its field.
 * getJson goes the other way and builds a new object from the non-null fields on each call. Fields
 * can also be set directly, and later getJson calls reflect those changes.
 */
package com.belvafen.circle.app.db;

import com.belvafen.circle.app.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DestructAction {

    private static String THIS_FILE = "DestructAction";
    private String pre_destruct;
    private String post_destruct;
    private String body;
    private String label;
    private String param;
    private String picture;
    private String operation;
    private String image;


    /**
     * setJson and getJson share these key names, so renaming one changes both the accepted input
     * and the produced output.
     */
    public static String pre_destruct_action_key = "pre";
    public static String post_destruct_action_key = "post";
    public static String body_key = "bd";
    public static String label_key = "lab";
    public static String param_key = "par";
    public static String picture_key = "pic";
    public static String operation_key = "op";
    public static String image_key = "img";


    /**
     * Each getJson call replaces this object. It holds the last object built, not the one passed
     * to setJson.
     */
    private JSONObject json;

    public String getPre_destruct() {
        return pre_destruct;
    }

    public void setPre_destruct(String pre_destruct) {
        this.pre_destruct = pre_destruct;
    }

    public String getPost_destruct() {
        return post_destruct;
    }

    public void setPost_destruct(String post_destruct) {
        this.post_destruct = post_destruct;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        // Logs every body value, including those copied in by setJson.
        Logger.d(THIS_FILE, "Body " + body);
        this.body = body;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Text that is not valid JSON is swallowed here, leaving all fields null, so getJSONString
     * then returns "{}".
     */
    public DestructAction(String json_string) {

        try {

            setJson(new JSONObject(json_string));
        } catch (JSONException JException) {

        }
    }

    public String getJSONString() {
        return getJson().toString();
    }

    /**
     * Example: with body "x" and operation "y" set and the rest null, the result holds only bd:"x"
     * and op:"y". With nothing set, it is an empty object.
     */
    public JSONObject getJson() {
        try {
            json = new JSONObject();
            if (getBody() != null) {
                json.put(body_key, getBody());
            }
            if (getLabel() != null) {
                json.put(label_key, getLabel());
            }
            if (getPre_destruct() != null) {
                json.put(pre_destruct_action_key, getPre_destruct());
            }
            if (getPost_destruct() != null) {
                json.put(post_destruct_action_key, getPost_destruct());
            }
            if (getOperation() != null) {
                json.put(operation_key, getOperation());
            }
            if (getParam() != null) {
                json.put(param_key, getParam());
            }
            if (getPicture() != null) {
                json.put(picture_key, getPicture());
            }
            if (getImage() != null) {
                json.put(image_key, getImage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Keys that are absent or JSON null leave the current field unchanged, so calling this on an
     * existing action merges rather than resets. A JSONException stops the copy at that key and
     * keeps the fields already set.
     */
    public void setJson(JSONObject json) {
        try {
            if (!json.isNull(pre_destruct_action_key)) {
                this.setPre_destruct(json.getString(pre_destruct_action_key));
            }
            if (!json.isNull(post_destruct_action_key)) {
                this.setPost_destruct(json.getString(post_destruct_action_key));
            }
            if (!json.isNull(body_key)) {
                this.setBody(json.getString(body_key));
            }
            if (!json.isNull(label_key)) {
                this.setLabel(json.getString(label_key));
            }

            if (!json.isNull(operation_key)) {
                this.setOperation(json.getString(operation_key));
            }
            if (!json.isNull(param_key)) {
                this.setParam(json.getString(param_key));
            }
            if (!json.isNull(picture_key)) {
                this.setPicture(json.getString(picture_key));
            }
            if (!json.isNull(image_key)) {
                this.setImage(json.getString(image_key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
