/*
 * Callbacks reporting user validation, profile update and status update outcomes.
 */
package com.belvafen.circle.app.api;

public interface OnUpdateUser {
    void onValidateUser(Boolean status);

    void onUpdateUserInfo(Boolean status);

    void onUpdateMLStatus(Boolean status);
}
