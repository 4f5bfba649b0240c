/*
 * Callback contract for follower and following updates, each with a JSON success, a plain success
 * and a failure.
 */
package com.belvafen.circle.app.api;

import org.json.JSONObject;

public interface OnUpdateFollow {
    void completeUpdateFollower(JSONObject jsonObject);

    void completeUpdateFollower();

    void failUpdateFollower();

    void completeUpdateFollowing(JSONObject jsonObject);

    void completeUpdateFollowing();

    void failUpdateFollowing();
}
