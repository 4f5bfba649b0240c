/*
 * Models a buy message and raises user notifications from it. The JSON constructor lets the
 * superclass parse the text and copies price, amount and balance when they are present. It then
 * posts notification 116 carrying [from, price, amount, balance]. The array constructor instead
 * picks a notification or a toast from the first element. Both constructors build ResponseApi from
 * MainApplication.applicationContext, so that must be set before they run. insertBuytoDB stores
 * the message with the buy type.
 */
package com.belvafen.circle.app.db;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.ResponseApi;
import com.belvafen.circle.app.application.MainApplication;

import org.json.JSONException;

public class Buy extends JSONMessage {
    private static String THIS_FILE = "Buy";
    private String price;
    private String amount;
    private String balance;

    public Buy(String from,
               String to,
               String sub,
               String id,
               String time) {
        super(from, to, sub, id, time, "text");
    }

    public Buy(String json_string) {
        super(json_string);
        try {
            // Null or absent keys are skipped and leave that field null. A JSONException from any
            // getString skips the remaining fields and the notification.
            if (!getJson().isNull(price_key)) {
                setPrice(getJson().getString(price_key));
            }
            if (!getJson().isNull(amount_key)) {
                setAmount(getJson().getString(amount_key));
            }
            if (!getJson().isNull(balanace_key)) {
                setBalance(getJson().getString(balanace_key));
            }
            // This runs inside the try after parsing, so the array holds whatever was read, with
            // null for any key that was missing.
            ResponseApi resApi = new ResponseApi(MainApplication.applicationContext);
            String[] param = new String[4];
            param[0] = this.getFrom();
            param[1] = this.getPrice();
            param[2] = this.getAmount();
            param[3] = this.getBalance();
            resApi.setNotification(R.drawable.ic_launcher, this.getFrom(), this.getFrom(), 116, param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Buy(String[] parameters, String sender) {
        ResponseApi resApi = new ResponseApi(MainApplication.applicationContext);
        // parameters[0] must be non-null. Matching ignores case, so "koinz2" gives notification
        // 117. A value other than the three leaves an object with every field unset. The two
        // notification branches read parameters[1], so they need at least two elements.
        if (parameters[0].toString().equalsIgnoreCase("KOINZ1")) {
            resApi.setNotification(R.drawable.ic_launcher, parameters[1], parameters[1], 116, parameters);
        } else if (parameters[0].toString().equalsIgnoreCase("KOINZ2")) {
            resApi.setNotification(R.drawable.ic_launcher, parameters[1], parameters[1], 117, parameters);
        } else if (parameters[0].toString().equalsIgnoreCase("KOINZ")) {
            resApi.displayToast(parameters, 1);
        }
    }

    public long insertBuytoDB() {
        return insertintoDB(Message.MESSAGE_TYPE_BUY);
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
