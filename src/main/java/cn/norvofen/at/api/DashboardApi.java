/*
 * Declares the dashboard endpoints for listing, reading and deleting orders, logging out and
 * downloading result documents; each one sends the session token in the auth-token header.
 */
package cn.norvofen.at.api;

import cn.norvofen.at.api.response.DefaultResponse;
import cn.norvofen.at.api.response.JsonArrayDataResponse;
import cn.norvofen.at.api.response.JsonObjectDataResponse;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface DashboardApi {

    /**
     * Listing is a POST, so its criteria travel in the request body.
     */
    @POST("dashboard/order")
    Call<JsonArrayDataResponse> getOrders(@Header("auth-token") String authToken, @Body RequestBody body);

    @GET("dashboard/order/{orderId}")
    Call<JsonObjectDataResponse> getOrder(@Header("auth-token") String authToken, @Path("orderId") String orderId);

    @GET("dashboard/logout")
    Call<DefaultResponse> logout(@Header("auth-token") String authToken);

    @DELETE("dashboard/order/{orderId}")
    Call<DefaultResponse> deleteOrder(@Header("auth-token") String authToken, @Path("orderId") String orderId);

    /**
     * The document endpoints return ResponseBody so the raw bytes can be streamed to a file
     * instead of parsed as JSON.
     */
    @GET("dashboard/order/{orderId}/doc")
    Call<ResponseBody> getOrderDoc(@Header("auth-token") String authToken, @Path("orderId") String orderId);

    @GET("dashboard/order/{orderId}/item/{itemId}/doc")
    Call<ResponseBody> getItemDoc(@Header("auth-token") String authToken, @Path("orderId") String orderId, @Path("itemId") String itemId);

    /**
     * Addressed by the order detail id alone, with no order id in the path.
     */
    @GET("dashboard/caption/txt/{orderDetailId}")
    Call<ResponseBody> getCaptionTxt(@Header("auth-token") String authToken, @Path("orderDetailId") String orderDetailId);

}
