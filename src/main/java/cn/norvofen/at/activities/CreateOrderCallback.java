/*
 * Handles the reply to an order-creation request made from UploadFileActivity. Code 0 with
 * non-null data passes the order JSON to PayActivity as the "orderEntityJsonStr" extra, and
 * PayActivity then replaces the upload screen. A nonzero code shows the server message and keeps
 * the screen open. Failures and empty bodies are only logged.
 */
package cn.norvofen.at.activities;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.norvofen.at.api.response.JsonObjectDataResponse;

import com.google.gson.JsonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

final class CreateOrderCallback implements Callback<JsonObjectDataResponse> {
    final UploadFileActivity activity;

    CreateOrderCallback(UploadFileActivity uploadFileActivity) {
        activity = uploadFileActivity;
    }

    @Override
    public final void onResponse(Call<JsonObjectDataResponse> call, Response<JsonObjectDataResponse> response) {
        if (response.body() == null) {
            onFailure(call, new HttpException(response));
            return;
        }
        if (response.body().getCode() != 0) {
            Toast.makeText(activity, response.body().getMessage(), Toast.LENGTH_SHORT).show();
        } else if (!(response.body().getData() instanceof JsonNull)) {
            Intent intent = new Intent(activity, PayActivity.class);
            intent.putExtra("orderEntityJsonStr", response.body().getData().toString());
            // FLAG_ACTIVITY_FORWARD_RESULT makes PayActivity return its result to whoever is
            // waiting on UploadFileActivity, which finish() then removes.
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    @Override
    public final void onFailure(Call<JsonObjectDataResponse> call, Throwable th) {
        Log.e(UploadFileActivity.TAG, "createOrder onFailure: ", th);
    }
}
