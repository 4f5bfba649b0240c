/*
 * Specializes the message for status updates stored as MESSAGE_TYPE_MLSTATUS, adding a constructor
 * that builds one from a space-separated incoming text that begins with BOMM. Parsing such a text
 * sends a reload broadcast, and showNotification posts a notification for it before broadcasting
 * again. insertKasttoDB stores any Kast through the inherited insert path.
 */
package com.belvafen.circle.app.db;

import android.content.Intent;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.ResponseApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.Utilities;

public class Kast extends JSONMessage {

    private String[] receiveSMS;
    private static String THIS_FILE =  "Kast";


    public Kast(String from, String to, String body, String advertisment, String destruct) {
        super(from, to, body, advertisment, destruct, "text");

    }

    public Kast() {

    }

    public Kast(String jmessage) {
        super(jmessage);

    }

    /**
     * Splits the text on single spaces. For "BOMM ALPHA hi there", the sender is ALPHA, the
     * recipient is SELF, and the body is built by Utilities.parseString from the words at index 2
     * onward. Any other first word leaves the object empty.
     */
    public Kast(String content, String nothing) {
        receiveSMS = content.split(" ");
        if (receiveSMS[0].toString().equalsIgnoreCase("BOMM")) {
            Logger.d(THIS_FILE,"ML Status Received");
            setFrom(receiveSMS[1]);
            setTo("SELF");
            setBody(Utilities.parseString(receiveSMS, 2));
            Intent intent = new Intent();
            intent.setAction("com.belvafen.circle.app.action.reload.mlstatus");
            MainApplication.applicationContext.sendBroadcast(intent);
        }
    }

    /**
     * Notifies only for objects made by the text constructor, since receiveSMS is set only there.
     * The reload broadcast is sent either way.
     */
    public void showNotification() {
        if (receiveSMS != null) {

            ResponseApi response = new ResponseApi(MainApplication.applicationContext);
            response.setNotification(R.drawable.ic_launcher, getFrom(), getBody(), 102, receiveSMS);
        }

        sendReloadBroadcast();
    }

    public long insertKasttoDB() {

        return insertintoDB(Message.MESSAGE_TYPE_MLSTATUS);
    }

    public void sendReloadBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.belvafen.circle.app.action.reload.mlstatus");
        MainApplication.applicationContext.sendBroadcast(intent);

    }
}
