/*
 * Stand-in for the Facebook SDK's com.facebook.GraphResponse (Facebook's Graph service is not served
 * here): the answer to a Graph request, an object or an error.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;
    private final FacebookException error;

    GraphResponse(JSONObject object, FacebookException error) {
        this.object = object;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: object: " + object + ", error: " + (error == null ? null : error.getMessage()) + "}";
    }
}
