/*
 * Holds one bank card's details as strings and converts them to and from a flat JSON object keyed
 * by the key_ constants. parseJSONObject copies in only keys that are present and non-null, so
 * fields missing from the input keep their earlier values. getJSONObject writes only fields that
 * are non-null, so converting out and back sets exactly those fields. Wallet stores these JSON
 * objects in its card array and rebuilds them by position, and the card list matches card_level
 * against the level_ constants to pick an icon.
 */
package com.belvafen.circle.wallet.data;

import org.json.JSONObject;

public class BankCardDetails {
    private String bank_issuer;
    private String card_number;
    private String card_level;
    private String card_type;
    private String expire_date_month;
    private String expire_date_year;
    private String last_four_digit;
    private String cvv_number;
    private String name;
    private String address;
    private String pin;
    private String telephone_number;

    /**
     * These keys name the fields both when reading and when writing, so renaming one leaves cards
     * saved under the old name unreadable for that field.
     */
    public static String key_bank_issuer = "issuer";
    public static String key_card_level = "level";
    public static String key_card_number = "number";
    public static String key_card_type = "type";
    public static String key_expire_date_month = "expire_month";
    public static String key_expire_date_year = "expire_year";
    public static String key_last_four_digit = "fourdigit";
    public static String key_cvv_number = "cvv";
    public static String key_name = "name";
    public static String key_address = "address";
    public static String key_pin = "pin";
    public static String key_telephone_number = "tel";

    /**
     * Card level values the card list compares case-insensitively with the stored level to choose
     * an issuer icon.
     */
    public static String level_visa = "Visa";
    public static String level_mastercard = "MasterCard";
    public static String level_discover = "Discover";
    public static String level_diners = "Diners";
    public static String level_amex = "Amex";
    public static String level_jcb = "JCB";

    /**
     * Every field starts null until it is set or filled by parseJSONObject.
     */
    public BankCardDetails() {}

    /*
     * GETTERS AND SETTERS
     */
    public String getBank_issuer() {
        return bank_issuer;
    }

    public void setBank_issuer(String bank_issuer) {
        this.bank_issuer = bank_issuer;
    }

    public String getCard_number() {
        return card_number;
    }

    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public String getCard_level() {
        return card_level;
    }

    public void setCard_level(String card_level) {
        this.card_level = card_level;
    }

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public String getExpire_date_month() {
        return expire_date_month;
    }

    public void setExpire_date_month(String expire_date_month) {
        this.expire_date_month = expire_date_month;
    }

    public String getExpire_date_year() {
        return expire_date_year;
    }

    public void setExpire_date_year(String expire_date_year) {
        this.expire_date_year = expire_date_year;
    }

    /**
     * Kept apart from card_number; nothing here derives it, so setting card_number leaves this
     * value unchanged.
     */
    public String getLast_four_digit() {
        return last_four_digit;
    }

    public void setLast_four_digit(String last_four_digit) {
        this.last_four_digit = last_four_digit;
    }

    public String getCvv_number() {
        return cvv_number;
    }

    public void setCvv_number(String cvv_number) {
        this.cvv_number = cvv_number;
    }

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

    /*
     * HELPER FUNCTIONS
     */

    public void parseJSONObject(JSONObject details) {

        try {
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves the field untouched.
            if (!details.isNull(key_name)) {
                // getString turns non-string values into text, so a number stored as 1234 is read
                // as "1234".
                this.setName(details.getString(key_name));
            }

            if (!details.isNull(key_address)) {
                this.setAddress(details.getString(key_address));
            }

            if (!details.isNull(key_bank_issuer)) {
                this.setBank_issuer(details.getString(key_bank_issuer));
            }

            if (!details.isNull(key_card_level)) {
                this.setCard_level(details.getString(key_card_level));
            }

            if (!details.isNull(key_card_number)) {
                this.setCard_number(details.getString(key_card_number));
            }


            if (!details.isNull(key_card_type)) {
                this.setCard_type(details.getString(key_card_type));
            }

            if (!details.isNull(key_cvv_number)) {
                this.setCvv_number(details.getString(key_cvv_number));
            }


            if (!details.isNull(key_expire_date_month)) {
                this.setExpire_date_month(details.getString(key_expire_date_month));
            }


            if (!details.isNull(key_expire_date_year)) {
                this.setExpire_date_year(details.getString(key_expire_date_year));
            }


            if (!details.isNull(key_last_four_digit)) {
                this.setLast_four_digit(details.getString(key_last_four_digit));
            }


            if (!details.isNull(key_pin)) {
                this.setPin(details.getString(key_pin));
            }


            if (!details.isNull(key_telephone_number)) {
                this.setTelephone_number(details.getString(key_telephone_number));
            }

        } catch (Exception e) {
            // If an exception is thrown, parsing stops at that point: fields read before it keep
            // their new values and later ones keep their old values.
            e.printStackTrace();
        }
    }


    public JSONObject getJSONObject() {
        // A new object is built on each call, so changing the result does not affect this
        // instance.
        JSONObject json = new JSONObject();
        try {
            // Null fields are left out instead of being written as JSON null, which keeps the key
            // set in step with what parseJSONObject will restore.
            if (this.getName() != null) {
                json.put(key_name, this.getName());
            }

            if (this.getAddress() != null) {
                json.put(key_address, this.getAddress());
            }

            if (this.getBank_issuer() != null) {
                json.put(key_bank_issuer, this.getBank_issuer());
            }

            if (this.getCard_level() != null) {
                json.put(key_card_level, this.getCard_level());
            }

            if (this.getCard_number() != null) {
                json.put(key_card_number, this.getCard_number());
            }

            if (this.getCard_type() != null) {
                json.put(key_card_type, this.getCard_type());
            }

            if (this.getCvv_number() != null) {
                json.put(key_cvv_number, this.getCvv_number());
            }

            if (this.getExpire_date_month() != null) {
                json.put(key_expire_date_month, this.getExpire_date_month());
            }

            if (this.getExpire_date_year() != null) {
                json.put(key_expire_date_year, this.getExpire_date_year());
            }

            if (this.getLast_four_digit() != null) {
                json.put(key_last_four_digit, this.getLast_four_digit());
            }

            if (this.getPin() != null) {
                json.put(key_pin, this.getPin());
            }

            if (this.getTelephone_number() != null) {
                json.put(key_telephone_number, this.getTelephone_number());
            }
        } catch (Exception e) {
            // Errors are printed and whatever was put so far is still returned.
            e.printStackTrace();
        }
        return json;
    }
}
