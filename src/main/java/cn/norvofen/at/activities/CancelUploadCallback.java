/*
 * Handles the server reply to a request to cancel an upload. It reports the outcome with a toast
 * and then leaves UploadFileActivity through onBackPressed on every path: success, an error code,
 * or a failed call.
 */
package cn.norvofen.at.activities;

import android.util.Log;
import android.widget.Toast;

import cn.norvofen.at.R;
import cn.norvofen.at.api.response.DefaultResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

final class CancelUploadCallback implements Callback<DefaultResponse> {
    final UploadFileActivity activity;

    CancelUploadCallback(UploadFileActivity uploadFileActivity) {
        activity = uploadFileActivity;
    }

    @Override
    public final void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
        // A missing body is wrapped in an HttpException and passed to onFailure, so it is logged
        // and the screen still closes.
        if (response.body() == null) {
            onFailure(call, new HttpException(response));
            return;
        }
        // For a nonzero code, the server's own message is shown instead of the success text.
        if (response.body().getCode() != 0) {
            Toast.makeText(activity, response.body().getMessage(), Toast.LENGTH_SHORT).show();
            activity.onBackPressed();
            return;
        }
        Toast.makeText(activity, activity.getString(R.string.cancel_upload_success), Toast.LENGTH_SHORT).show();
        activity.onBackPressed();
    }

    @Override
    public final void onFailure(Call<DefaultResponse> call, Throwable th) {
        Log.e(UploadFileActivity.TAG, "onFailure: ", th);
        activity.onBackPressed();
    }
}
