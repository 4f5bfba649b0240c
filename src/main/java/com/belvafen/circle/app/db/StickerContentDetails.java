/*
 * Mutable holder for a sticker item's id, name, provider, price, icon and currency, exposed both
 * as public fields and through getter and setter pairs over the same values.
 */
package com.belvafen.circle.app.db;

public class StickerContentDetails {
    public String id;
    public String name;
    public String content_cp_id;
    public String content_cp_name;
    public String content_price;
    public String icon;
    public String content_currency;

    /**
     * Only id and provider id are set here; name, provider name, price, icon and currency stay
     * null until their setters run.
     */
    public StickerContentDetails(String id, String cpId){
        this.id = id;
        this.content_cp_id = cpId;
    }

    public String getContent_cp_id() {
        return content_cp_id;
    }

    public void setContent_cp_id(String id) {
        this.content_cp_id = id;
    }

    public String getContent_cp_name() {
        return content_cp_name;
    }

    public void setContent_cp_name(String content_cp_name) {
        this.content_cp_name = content_cp_name;
    }

    public String getContent_price() {
        return content_price;
    }

    public void setContent_price(String content_price) {
        this.content_price = content_price;
    }

    /**
     * The id accessors are named get_id and setid, and the name getter is getname, so callers must
     * use these exact names.
     */
    public String get_id() {
        return id;
    }

    public void setid(String id) {
        this.id = id;
    }

    public String getname() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
    public String getContent_currency() {
        return content_currency;
    }
    public void setContent_currency(String content_currency) {
        this.content_currency = content_currency;
    }
}
