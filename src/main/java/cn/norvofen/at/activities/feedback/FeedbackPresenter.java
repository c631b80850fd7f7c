/*
 * Checks and sends user feedback. submit rejects empty feedback, builds a JSON body with a content
 * field and one combined contact string, and posts it asynchronously through the feedback API with
 * the view's token. The result goes back through the view: success only for a body with code 0,
 * and an error for any other reply or a failed call.
 */
package cn.norvofen.at.activities.feedback;

import androidx.annotation.NonNull;

import cn.norvofen.at.api.ApiClient;
import cn.norvofen.at.api.response.DefaultResponse;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class FeedbackPresenter implements FeedbackContract.FeedbackActions {
    final FeedbackContract.FeedbackView view;

    public FeedbackPresenter(@NonNull FeedbackContract.FeedbackView feedbackView) {
        // The presenter registers itself with the view here, so constructing it is enough to wire
        // both sides.
        this.view = Preconditions.checkNotNull(feedbackView, "mFeedbackView cannot be null!");
        feedbackView.setPresenter(this);
    }

    @Override
    public final void start() {}

    @Override
    public final void submit(String feedback, String mobile, String qq, String wechat) {
        // There is no trim here, so whitespace-only feedback passes this check, although the
        // fragment's button stays disabled for it.
        if (feedback.isEmpty()) {
            this.view.showEmptyError();
            return;
        }
        Map<String, String> feedbackContentMap = new HashMap<>();
        feedbackContentMap.put("content", feedback);
        // All given contact details are joined into the single "contactMobile" field
        StringBuilder mobileNumber = new StringBuilder();
        // Each non-empty field adds a labelled segment. For example, mobile "138", empty qq and
        // wechat "w1" give "手机:138 微信:w1". QQ "5" alone gives " QQ:5" with a leading space, and
        // all three empty give "".
        if (!mobile.isEmpty()) {
            mobileNumber.append("手机:");
            mobileNumber.append(mobile);
        }
        if (!qq.isEmpty()) {
            mobileNumber.append(" QQ:");
            mobileNumber.append(qq);
        }
        if (!wechat.isEmpty()) {
            mobileNumber.append(" 微信:");
            mobileNumber.append(wechat);
        }
        feedbackContentMap.put("contactMobile", mobileNumber.toString());
        RequestBody mBody = RequestBody.create(MediaType.parse("application/json"), (new JSONObject(feedbackContentMap)).toString());

        ApiClient atClient = view.getApiClient();
        String token = view.getToken();
        Call<DefaultResponse> feedbackCall = atClient.feedbackApi.submitFeedback(token, mBody);
        feedbackCall.enqueue(new Callback<DefaultResponse>() {
            @Override
            public void onResponse(Call<DefaultResponse> call, @NonNull Response<DefaultResponse> response) {
                if (response.body() != null && response.body().getCode() == 0) {
                    view.showSubmitSuccess();
                } else {
                    view.showSubmitError();
                }
            }

            @Override
            public void onFailure(Call<DefaultResponse> call, Throwable t) {
                view.showSubmitError();
            }
        });
    }
}
