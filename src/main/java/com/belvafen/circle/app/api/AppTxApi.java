/*
 * Reads, inserts and deletes AppTx rows, each a fragment ID plus a params string, through the
 * shared MainApplication database. getAppTxInfo maps the first row for an id to an AppTx or
 * returns null. insertAppTx inserts a row, then reads back the id of the newest row. Every cursor
 * is closed in a finally block.
 */
package com.belvafen.circle.app.api;

import android.content.Context;
import android.database.Cursor;

import com.androidquery.AQuery;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.AppTx;

public class AppTxApi {

    private static final String THIS_FILE = "AppTx API";
    private AQuery aq;
    private Context context;
    private Account account;

    /**
     * Loads the account profile from the database on every construction.
     */
    public AppTxApi(Context context) {

        this.context = context;

        account = new Account();
        account.LoadProfileFromDB(context);

    }

    /**
     * Returns null when no row matches the id. Only the first row is read if several match.
     */
    public AppTx getAppTxInfo(String id)
    {
        AppTx appTx = null;
        // Needs MainApplication.database to be open before this is called.
        Cursor c = MainApplication.database.getAppTx(id);

        try {
            // On an empty cursor the count is 0, so no AppTx is built and null is returned.
            c.moveToFirst();
            if (c.getCount() > 0) {
                appTx = new AppTx();
                appTx.setFragmentID(c.getString(c.getColumnIndex(AppTx.FIELD_FRAGMENTID)));
                appTx.setParams(c.getString(c.getColumnIndex(AppTx.FIELD_PARAMS)));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return appTx;
    }

    /**
     * Stores p as the params. The id is read back as the newest row, which is only right if no
     * other insert runs in between.
     */
    public String insertAppTx(String fid, String p)
    {
        AppTx appTx = new AppTx(fid, p);

        MainApplication.database.insertAppTx(appTx);

        String id =  null;

        // The id comes back as a string, or null if the newest-row query returns nothing.
        Cursor c = MainApplication.database.getLatestAppTx();

        try {
            c.moveToFirst();
            if (c.getCount() > 0) {
                id = c.getString(c.getColumnIndex(AppTx.FIELD_ID));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return id;
    }

    /**
     * Deletes by id with no existence check. A missing id is simply left to the database call.
     */
    public void deleteAppTx(String id)
    {
        MainApplication.database.deleteAppTx(id);
    }

}
