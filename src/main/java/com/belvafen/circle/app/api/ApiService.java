/*
 * Retrofit interface with one GET of version.php, relative to the client's base URL, returning a
 * Version.
 */
package com.belvafen.circle.app.api;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ApiService {

    @GET("version.php")
    public Call<Version> getVersion();

}
