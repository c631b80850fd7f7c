/*
 * Declares the order endpoints for pay status, order creation, app payment, and machine and human
 * total price quotes, all sending the session token in the auth-token header.
 */
package cn.norvofen.at.api;

import cn.norvofen.at.api.response.DefaultResponse;
import cn.norvofen.at.api.response.JsonObjectDataResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface OrderApi {

    /**
     * The only GET here; the other methods take a caller-built request body.
     */
    @GET("order/{orderId}/paystatus")
    Call<DefaultResponse> getPayStatus(@Header("auth-token") String authToken, @Path("orderId") String orderId);

    @POST("order")
    Call<JsonObjectDataResponse> createOrderRecord(@Header("auth-token") String authToken, @Body RequestBody body);

    @POST("order/app-to-pay")
    Call<DefaultResponse> payOrderApp(@Header("auth-token") String authToken, @Body RequestBody body);

    /**
     * Both price quotes return a JSON object payload rather than a plain status response.
     */
    @POST("order/get-machine-total-price")
    Call<JsonObjectDataResponse> getMachineTotalPrice(@Header("auth-token") String authToken, @Body RequestBody body);

    @POST("order/get-human-total-price")
    Call<JsonObjectDataResponse> getHumanTotalPrice(@Header("auth-token") String authToken, @Body RequestBody body);

}
