/*
 * Decides whether a message sender is an official account from the operator stored in preferences
 * and the sender's nickname.
 */
package com.belvafen.circle.app.api;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.PreferencesWrapper;

public class OfficalAccountApi {
    private static final String THIS_FILE = "Official Account API";
    private PreferencesWrapper prefs;

    public OfficalAccountApi() {
        prefs = new PreferencesWrapper(MainApplication.applicationContext);
    }

    /**
     * Returns true only when the stored operator equals one fixed value and the nickname equals
     * one fixed name, both compared ignoring case; any other operator gives false whatever the
     * nickname.
     */
    public boolean isOfficialAccount(String fromNickname) {
        if (prefs.getOperator().equalsIgnoreCase("robi")) {
            if (fromNickname.equalsIgnoreCase("CIRCLE")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
