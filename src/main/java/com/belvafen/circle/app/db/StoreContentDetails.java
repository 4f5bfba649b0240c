/*
 * Mutable holder for a store item's id, name, provider, price, icon and currency, created through
 * one of two constructors that fill different sets of fields.
 */
package com.belvafen.circle.app.db;

public class StoreContentDetails {
    public String id;
    public String name;
    public String content_cp_id;
    public String content_cp_name;
    public String content_price;
    public String icon;
    public String content_currency;

    /**
     * Takes name before id, unlike the other constructor; it sets the provider id and leaves icon
     * null. Because every parameter is a String, swapped name and id arguments still compile but
     * land in the wrong fields.
     */
    public StoreContentDetails(String name, String id, String cpId, String cpName, String price,String currency){
        this.id = id;
        this.name = name;
        this.content_cp_id = cpId;
        this.content_cp_name = cpName;
        this.content_price = price;
        this.content_currency = currency;

    }
    /**
     * Takes id before name and sets icon, but leaves content_cp_id null, so getContent_cp_id
     * returns null until setContent_cp_id is called.
     */
    public StoreContentDetails(String id, String name, String icon, String cpName, String cpState, String price,String currency){
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.content_cp_name = cpName;
        this.content_price = price;
        this.content_currency = currency;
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

    public String getContent_price() { return content_price; }

    public void setContent_price(String content_price) {
        this.content_price = content_price;
    }

    /**
     * The accessor names get_id, setid and getname are irregular and must be used as written.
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
