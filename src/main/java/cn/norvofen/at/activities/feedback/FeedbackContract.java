/*
 * Defines the two sides of the feedback screen. The view shows results and supplies the token and
 * ApiClient, while the actions side takes the four input strings to submit.
 */
package cn.norvofen.at.activities.feedback;

import cn.norvofen.at.BasePresenter;
import cn.norvofen.at.BaseView;
import cn.norvofen.at.api.ApiClient;

public final class FeedbackContract {
    interface FeedbackView extends BaseView<FeedbackActions> {
        void showSubmitSuccess();
        void showEmptyError();
        void showSubmitError();

        String getToken();
        ApiClient getApiClient();
    }

    interface FeedbackActions extends BasePresenter {
        void submit(String feedback, String mobile, String qq, String wechat);
    }
}
