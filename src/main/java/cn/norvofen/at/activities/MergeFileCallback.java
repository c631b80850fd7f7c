/*
 * Handles the reply to the merge-file request made by UploadFileActivity. A reply with code 0
 * passes its data as a string to UploadFileActivity.onUploadFinished, and other codes are only
 * logged. An empty body or a failed call ends in showUploadError.
 */
package cn.norvofen.at.activities;

import android.util.Log;

import cn.norvofen.at.api.response.JsonObjectDataResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

final class MergeFileCallback implements Callback<JsonObjectDataResponse> {
    final UploadFileActivity activity;

    MergeFileCallback(UploadFileActivity uploadFileActivity) {
        activity = uploadFileActivity;
    }

    @Override
    public final void onResponse(Call<JsonObjectDataResponse> call, Response<JsonObjectDataResponse> response) {
        // An empty body becomes an HttpException, so it takes the same error path as a network
        // failure.
        if (response.body() == null) {
            onFailure(call, new HttpException(response));
            return;
        }
        Log.d(UploadFileActivity.TAG, "mergeFile onResponse: " + response.body().getData().toString());
        if (response.body().getCode() == 0) {
            UploadFileActivity.onUploadFinished(activity, response.body().getData().toString());
        }
    }

    @Override
    public final void onFailure(Call<JsonObjectDataResponse> call, Throwable th) {
        Log.e(UploadFileActivity.TAG, "mergeFile onFailure: ", th);
        activity.showUploadError();
    }
}
