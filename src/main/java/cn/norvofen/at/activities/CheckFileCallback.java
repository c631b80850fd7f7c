/*
 * Handles the reply to the check-file request made by UploadFileActivity. Code 0 with non-null
 * data passes that data as a string to UploadFileActivity.onUploadFinished, and code -1000 starts
 * a fresh UploadTask on the activity. An empty body or a failed call ends in showUploadError, and
 * any other code is ignored.
 */
package cn.norvofen.at.activities;

import android.util.Log;

import cn.norvofen.at.api.response.JsonObjectDataResponse;

import com.google.gson.JsonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

final class CheckFileCallback implements Callback<JsonObjectDataResponse> {
    final UploadFileActivity activity;

    CheckFileCallback(UploadFileActivity uploadFileActivity) {
        activity = uploadFileActivity;
    }

    @Override
    public final void onResponse(Call<JsonObjectDataResponse> call, Response<JsonObjectDataResponse> response) {
        if (response.body() == null) {
            onFailure(call, new HttpException(response));
            return;
        }
        if (response.body().getCode() == 0) {
            // With JSON null data under code 0, nothing further happens and the screen is left as
            // it is.
            if (!(response.body().getData() instanceof JsonNull)) {
                UploadFileActivity.onUploadFinished(activity, response.body().getData().toString());
            }
        } else if (response.body().getCode() == -1000) {
            // The new task replaces any earlier one in the activity's uploadTask field before it
            // is executed.
            activity.uploadTask = activity.new UploadTask();
            activity.uploadTask.execute();
        }
    }

    @Override
    public final void onFailure(Call<JsonObjectDataResponse> call, Throwable th) {
        Log.d(UploadFileActivity.TAG, "checkFile onFailure: " + th);
        activity.showUploadError();
    }
}
