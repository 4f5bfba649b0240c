/*
 * Builds a Retrofit client with Gson conversion for the webserver preference and caches it. It
 * rebuilds only when that URL, trimmed and ending in a slash, differs from the cached base.
 */
package com.belvafen.circle.Encrypt;

import com.belvafen.circle.app.application.MainApplication;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit with Gson at the server named by the webserver preference.
 */
public class APIClient {

    private static Retrofit retrofit;
    private static String baseUrl;

    public static Retrofit getClient() {
        String url = MainApplication.getPrefs().getWebserver().trim();
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        if (retrofit == null || !url.equals(baseUrl)) {
            baseUrl = url;
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
