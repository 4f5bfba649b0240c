package com.belvafen.circle.Encrypt;

/**
 * The server's usual answer {rcode, rdesc}, read by Gson.
 */
public class ApiResponse {

    private String rcode;
    private String rdesc;

    public String getRcode() {
        return rcode;
    }

    public String getRdesc() {
        return rdesc;
    }
}
