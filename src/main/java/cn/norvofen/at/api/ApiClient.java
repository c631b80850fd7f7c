/*
 * Builds one OkHttp client and one Retrofit instance, then creates the five service interfaces
 * from them and exposes them as public fields. A few methods wrap common calls so callers need not
 * pick the interface. Requests pass through the header and app-info interceptors, and Gson
 * converts JSON bodies.
 */
package cn.norvofen.at.api;

import android.content.Context;

import cn.norvofen.at.api.interceptor.AppInfoInterceptor;
import cn.norvofen.at.api.interceptor.HeaderInterceptor;
import cn.norvofen.at.api.response.DefaultResponse;
import cn.norvofen.at.api.response.JsonArrayDataResponse;
import cn.norvofen.at.api.response.JsonObjectDataResponse;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClient {

    private final OkHttpClient httpClient;
    private final Retrofit retrofit;

    public final UserApi userApi;
    public final DashboardApi dashboardApi;
    public final FileApi fileApi;
    public final OrderApi orderApi;
    public final FeedbackApi feedbackApi;

    public ApiClient(Context context) {
        // logging interceptor, not attached to the client
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Application interceptors run in the order they are added, so the header interceptor sees
        // each request before the app-info one.
        this.httpClient = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(new AppInfoInterceptor(context))
                .build();

        this.retrofit = new Retrofit.Builder()
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(System.getProperty("echoscribe.api.url", "https://api.echoscribe.example/audio-transcription-server-front/api/"))
                .build();

        // Each create call returns a proxy that turns the annotated methods into HTTP calls;
        // nothing is sent until a returned Call is executed or enqueued.
        userApi = retrofit.create(UserApi.class);
        dashboardApi = retrofit.create(DashboardApi.class);
        fileApi = retrofit.create(FileApi.class);
        orderApi = retrofit.create(OrderApi.class);
        feedbackApi = retrofit.create(FeedbackApi.class);
    }

    public final Call<ResponseBody> getImageCode(String imgKey) {
        return userApi.getImgCode(imgKey);
    }

    public final Call<DefaultResponse> getImageKey() {
        return userApi.getImgKey();
    }

    public final Call<DefaultResponse> sendSms(RequestBody body) {
        return userApi.sendSms(body);
    }

    public final Call<JsonArrayDataResponse> getOrders(String authToken, RequestBody body) {
        return dashboardApi.getOrders(authToken, body);
    }

    public final Call<JsonObjectDataResponse> getOrder(String authToken, String orderId) {
        return dashboardApi.getOrder(authToken, orderId);
    }

    public final Call<DefaultResponse> deleteOrder(String authToken, String orderId) {
        return dashboardApi.deleteOrder(authToken, orderId);
    }

    /**
     * Named payOrder here, but it maps to OrderApi's app payment endpoint.
     */
    public final Call<DefaultResponse> payOrder(String authToken, RequestBody body) {
        return orderApi.payOrderApp(authToken, body);
    }


}
