package com.belvafen.circle.Encrypt;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit calls on APIClient's base URL (the webserver).
 */
public interface ApiInterface {

    /**
     * A points transfer: the MCrypt hex of "lkey;receiver;session_key;msisdn;points;shareKoin"
     * (receiver and msisdn Base64) posted as form field "data".
     */
    @FormUrlEncoded
    @POST("appapi/transfer.php")
    Call<ApiResponse> getTransfer(@Field("data") String data);
}
