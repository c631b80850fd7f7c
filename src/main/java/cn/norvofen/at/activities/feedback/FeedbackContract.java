package cn.norvofen.at.activities.feedback;

import cn.norvofen.at.Action;
import cn.norvofen.at.Consumer;
import cn.norvofen.at.api.ApiClient;

public final class FeedbackContract {
    interface FeedbackView extends Consumer<FeedbackActions> {
        void showSubmitSuccess();
        void showEmptyError();
        void showSubmitError();

        String getToken();
        ApiClient getApiClient();
    }

    interface FeedbackActions extends Action {
        void submit(String feedback, String mobile, String qq, String wechat);
    }
}
