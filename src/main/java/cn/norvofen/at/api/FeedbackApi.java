/*
 * Declares the single feedback endpoint, which posts a caller-built body with the session token in
 * the auth-token header.
 */
package cn.norvofen.at.api;

import cn.norvofen.at.api.response.DefaultResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface FeedbackApi {

    @POST("feedback")
    Call<DefaultResponse> submitFeedback(@Header("auth-token") String authToken, @Body RequestBody body);

}
