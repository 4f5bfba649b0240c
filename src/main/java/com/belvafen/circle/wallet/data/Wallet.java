/*
 * Keeps the wallet owner's profile and the saved card list in app preferences, stored as JSON
 * strings under two separate keys. The constructor reads both: open_wallet parses the profile into
 * the name, address, pin, telephone and timestamp fields, and load_cards parses the card array.
 * Profile edits are stored only when save_wallet is called, while add_card and remove_card write
 * the card array right away and then read it back. Each instance keeps its own parsed copy, so
 * separate Wallet objects see each other's changes only after reloading.
 */
package com.belvafen.circle.wallet.data;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class Wallet {
    public static String KEY_PIN = "wallet_pin";
    /**
     * The profile JSON as loaded; save_wallet rebuilds JSON from the fields instead of writing
     * this object.
     */
    private JSONObject wallet;

    private String name;
    private String address;
    private String pin;
    private String telephone_number;
    private String authorize_timestamp;
    public static String WALLET = "wallet";
    public static String CREDIT_CARD_WALLET = "credit_card_wallet";
    /**
     * Each entry is one card in the BankCardDetails key format, and its index is the position used
     * by getCard, remove_card and the card list rows.
     */
    private JSONArray credit_card_list;


    public static String key_name = "name";
    public static String key_address = "address";
    public static String key_pin = "pin";
    public static String key_telephone_number = "tel";
    public static String key_authorized_timestamp = "auth_timestamp";

    public Wallet(){
        open_wallet();
        load_cards();
    }


    /*
     * GETTER AND SETTERS
     */

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getTelephone_number() {
        return telephone_number;
    }

    public void setTelephone_number(String telephone_number) {
        this.telephone_number = telephone_number;
    }

    public String getAuthorize_timestamp() {
        return authorize_timestamp;
    }

    public void setAuthorize_timestamp(String authorize_timestamp) {
        this.authorize_timestamp = authorize_timestamp;
    }

    /*
     * HELPER METHODS
     */

    public void parseJSONObject(JSONObject details) {

        try {
            if (!details.isNull(key_name)) {
                this.setName(details.getString(key_name));
            }

            if (!details.isNull(key_address)) {
                this.setAddress(details.getString(key_address));
            }

            if (!details.isNull(key_pin)) {
                this.setPin(details.getString(key_pin));
            }

            if (!details.isNull(key_telephone_number)) {
                this.setTelephone_number(details.getString(key_telephone_number));
            }

            if (!details.isNull(key_authorized_timestamp)) {
                this.setAuthorize_timestamp(details.getString(key_authorized_timestamp));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            if (this.getName() != null) {
                json.put(key_name, this.getName());
            }

            if (this.getAddress() != null) {
                json.put(key_address, this.getAddress());
            }

            if (this.getPin() != null) {
                json.put(key_pin, this.getPin());
            }

            if (this.getTelephone_number() != null) {
                json.put(key_telephone_number, this.getTelephone_number());
            }

            if (this.getAuthorize_timestamp() != null) {
                json.put(key_authorized_timestamp, this.getAuthorize_timestamp());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }


    private void open_wallet(){
        try {
            String wallet_string = MainApplication.getPrefs().getPreferenceStringValue(WALLET);

            // A missing preference gives an empty object, so every profile field stays null;
            // getPin then returns null, which VerifyPinActivity treats as no PIN being set.
            if (wallet_string != null) {
                this.wallet = new JSONObject(wallet_string);
            } else {
                this.wallet = new JSONObject();
            }

            // Malformed stored JSON throws before this line, so the exception is printed and the
            // profile fields stay null.
            this.parseJSONObject(this.wallet);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void save_wallet(){
        // The stored profile is replaced as a whole, so a field set to null is dropped from
        // storage on this save.
        MainApplication.getPrefs().setPreferenceStringValue(WALLET, this.getJSONObject().toString());
    }

    public JSONArray getCredit_card_list() {
        // The live array is returned, so entries put into it directly are not stored until a later
        // add_card or remove_card saves the array.
        return credit_card_list;
    }

    public void setCredit_card_list(JSONArray credit_card_list) {
        this.credit_card_list = credit_card_list;
    }

    public void load_cards(){
        try {
            String wallet_string = MainApplication.getPrefs().getPreferenceStringValue(CREDIT_CARD_WALLET);

            // If the stored text is malformed, the exception is printed and the field keeps its
            // previous value, which is null when this runs from the constructor.
            if (wallet_string != null) {
                this.credit_card_list = new JSONArray(wallet_string);
            } else {
                this.credit_card_list = new JSONArray();
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public BankCardDetails getCard(int position){
        BankCardDetails details = new BankCardDetails();
        try {
            // An out-of-range position makes getJSONObject throw; the exception is printed and a
            // BankCardDetails with all fields null is returned.
            JSONObject json = this.getCredit_card_list().getJSONObject(position);
            details.parseJSONObject(json);
        } catch (Exception e){
            e.printStackTrace();
        }
        return details;
    }

    public void add_card(BankCardDetails details){
        try {
            // New cards are appended, so a card added to a list of 2 takes position 2.
            this.credit_card_list.put(details.getJSONObject());
        } catch (Exception e){
            e.printStackTrace();
        }

        save_cards();

    }

    public void remove_card(int position){
        // The array returned by Utilities.remove replaces the field before it is saved.
        this.credit_card_list = Utilities.remove(position, this.credit_card_list);
        save_cards();
    }

    private void save_cards(){
        // Saving and then reloading leaves the field holding a freshly parsed copy of exactly what
        // was stored.
        MainApplication.getPrefs().setPreferenceStringValue(CREDIT_CARD_WALLET, this.credit_card_list.toString());
        load_cards();
    }
}
