/*
 * Declares account endpoints for image codes, registration, SMS, login and password reset. Unlike
 * the other interfaces, none of them sends the auth-token header.
 */
package cn.norvofen.at.api;

import cn.norvofen.at.api.response.DefaultResponse;
import cn.norvofen.at.api.response.JsonObjectDataResponse;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface UserApi {

    @GET("user/img-code/get-img-key")
    Call<DefaultResponse> getImgKey();

    /**
     * Returns the raw body rather than JSON, with imgKey appended as a query parameter.
     */
    @GET("user/img-code")
    Call<ResponseBody> getImgCode(@Query("imgKey") String imgKey);

    @POST("user/reg")
    Call<DefaultResponse> register(@Body RequestBody body);

    @POST("user/sendsms")
    Call<DefaultResponse> sendSms(@Body RequestBody body);

    @POST("user/login")
    Call<JsonObjectDataResponse> login(@Body RequestBody body);

    @POST("user/findpwd")
    Call<DefaultResponse> resetPassword(@Body RequestBody body);



}
