package com.belvafen.circle.app.api;

/**
 * The answer of version.php (ApiService.getVersion), read by Gson: the current app version code
 * and name on the server.
 */
public class Version {

    private int version_code;
    private String version_name;

    public int getVersion_code() {
        return version_code;
    }

    public String getVersion_name() {
        return version_name;
    }
}
