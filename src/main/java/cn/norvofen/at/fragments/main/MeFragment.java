/*
 * Profile tab that shows whether a user is logged in and routes taps to settings screens, the
 * update check and logout. onAttach stores the context, the OrderListHost and an ApiClient;
 * onCreateView binds every view and registers this fragment as their click listener. When the tab
 * becomes visible, refreshLoginState switches the layout according to whether the host's token is
 * empty. Logout asks for confirmation, sends the current token to the logout endpoint, and on
 * response code 0 clears the stored token, mobile number and user id, then refreshes the layout.
 */
package cn.norvofen.at.fragments.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvofen.at.R;
import cn.norvofen.at.activities.AboutUsActivity;
import cn.norvofen.at.activities.CommonQuestionsActivity;
import cn.norvofen.at.activities.LoginActivity;
import cn.norvofen.at.activities.PrivacyPolicyActivity;
import cn.norvofen.at.activities.ResetPasswordActivity;
import cn.norvofen.at.activities.feedback.FeedbackActivity;
import cn.norvofen.at.api.ApiClient;
import cn.norvofen.at.api.response.DefaultResponse;
import cn.norvofen.at.interfaces.OrderListHost;
import cn.norvofen.at.extendview.CommonDialog;
import cn.norvofen.at.util.AppVersion;
import cn.norvofen.at.util.UserPreferences;

import com.tencent.bugly.beta.Beta;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

@SuppressWarnings("CheckResult")
public class MeFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag used when the logout request fails.
     */
    static final String tag = MeFragment.class.getSimpleName();

    private OrderListHost callback;
    /**
     * Attached context, used for drawables, UserPreferences and building the ApiClient.
     */
    Context context;

    private View rootView;

    private TextView loginOrSignupView;
    private TextView logoutView;

    private ImageView avatarView;
    private TextView accountNameView;

    private ConstraintLayout resetPasswordLayout;
    private ConstraintLayout feedbackLayout;
    private ConstraintLayout commonQuestionsLayout;
    private ConstraintLayout privacyPolicyLayout;
    private ConstraintLayout shareToFriendsLayout;
    private ConstraintLayout checkUpdateLayout;
    private ConstraintLayout aboutUsLayout;

    /**
     * Built in onAttach from the attached context; its dashboardApi carries the logout call.
     */
    private ApiClient api;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_me, container, false);
        loginOrSignupView = rootView.findViewById(R.id.tv_login_or_singup);
        loginOrSignupView.setOnClickListener(this);

        logoutView = rootView.findViewById(R.id.tv_logout);
        logoutView.setOnClickListener(this);

        avatarView = rootView.findViewById(R.id.iv_profile_avatar);
        accountNameView = rootView.findViewById(R.id.tv_account_name);
        accountNameView.setOnClickListener(this);

        resetPasswordLayout = rootView.findViewById(R.id.cl_reset_password);
        resetPasswordLayout.setOnClickListener(this);

        feedbackLayout = rootView.findViewById(R.id.cl_feedback);
        feedbackLayout.setOnClickListener(this);

        commonQuestionsLayout = rootView.findViewById(R.id.cl_common_questions);
        commonQuestionsLayout.setOnClickListener(this);

        privacyPolicyLayout = rootView.findViewById(R.id.cl_privacy_policy);
        privacyPolicyLayout.setOnClickListener(this);

        shareToFriendsLayout = rootView.findViewById(R.id.cl_share_to_friends);
        shareToFriendsLayout.setOnClickListener(this);

        checkUpdateLayout = rootView.findViewById(R.id.cl_check_update);
        checkUpdateLayout.setOnClickListener(this);

        aboutUsLayout = rootView.findViewById(R.id.cl_about_us);
        aboutUsLayout.setOnClickListener(this);

        TextView versionCodeTextView = rootView.findViewById(R.id.tv_version_code);
        // The label is the letter V followed by the version name from AppVersion.
        versionCodeTextView.setText("V" + AppVersion.getVersionName());

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Until onAttach has set callback there is no token to check, so the hint is recorded by
        // super but nothing is refreshed.
        if (callback == null) return;
        // Only becoming visible triggers a refresh; becoming hidden leaves the views as they are.
        if (isVisibleToUser) {
            refreshLoginState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * An empty token from the host means logged out: reset-password and logout are hidden,
     * login/signup is shown, the name is blanked and the default avatar is used. Any other token
     * gives the opposite layout, with the stored mobile number as the name. This is called on
     * becoming visible and after a successful logout.
     */
    void refreshLoginState() {

        if ("".equals(callback.getToken())) {
            resetPasswordLayout.setVisibility(View.GONE);
            logoutView.setVisibility(View.GONE);

            loginOrSignupView.setVisibility(View.VISIBLE);

            accountNameView.setText("");

            avatarView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.person_ico_head));
        } else {
            resetPasswordLayout.setVisibility(View.VISIBLE);
            logoutView.setVisibility(View.VISIBLE);

            loginOrSignupView.setVisibility(View.GONE);

            // The displayed account name comes from the mobile number saved in UserPreferences,
            // not from the token.
            accountNameView.setText(UserPreferences.getInstance(context.getApplicationContext()).getUserMobileNumber());

            avatarView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.person_ico_touxiangdenglu));
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // context is assigned before the cast, so it is set even if the cast throws; api is
            // built only after the cast succeeds.
            this.context = context;
            callback = (OrderListHost) context;
            api = new ApiClient(this.context);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // 关于我们
            case R.id.cl_about_us: {

                startActivity(new Intent(getActivity(), AboutUsActivity.class));
                break;
            }
            // 检查更新
            case R.id.cl_check_update: {

                // The upgrade library's already-latest toast text is set before checkUpgrade, so
                // that message uses this app's string resource.
                Beta.strToastYourAreTheLatestVersion = getString(R.string.already_latest_version);
                Beta.checkUpgrade();
                break;
            }
            // 常见问题
            case R.id.cl_common_questions: {

                startActivity(new Intent(getActivity(), CommonQuestionsActivity.class));
                break;
            }
            // 意见反馈
            case R.id.cl_feedback: {

                startActivity(new Intent(getActivity(), FeedbackActivity.class));
                break;
            }
            // 隐私政策
            case R.id.cl_privacy_policy: {

                startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class));
                break;
            }
            // 重置密码
            case R.id.cl_reset_password: {

                startActivity(new Intent(getActivity(), ResetPasswordActivity.class));
                break;
            }
            // 分享App给Friend
            case R.id.cl_share_to_friends: {
                // Sharing only shows a toast with the share_to_friends string; no share intent is
                // started.
                Toast.makeText(getActivity(), getString(R.string.share_to_friends), Toast.LENGTH_SHORT).show();
                break;
            }
            // 登录或注册
            case R.id.tv_login_or_singup: {
                // 跳转到LoginActivity
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            }
            // 退出登录
            case R.id.tv_logout: {
                // 弹出确认对话框，点击确认退出登录，点击取消关闭对话框，点击删除也关闭对话框
                final CommonDialog dialog = new CommonDialog(getActivity());

                dialog.setTitleText(R.string.confirm_logout);
                dialog.setConfirmText(R.string.confirm);
                dialog.setCancelText();
                dialog.setCancelListener(v1 -> dialog.dismiss());
                dialog.setConfirmListener(v1 -> {

                    // The token is read when confirm is tapped, so the session ending on the
                    // server is the one current at that moment.
                    api.dashboardApi.logout(callback.getToken()).enqueue(new Callback<DefaultResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<DefaultResponse> call, @NonNull Response<DefaultResponse> response) {

                            // Retrofit leaves body null for non-2xx responses, so that case is
                            // wrapped in an HttpException and sent to onFailure to be logged the
                            // same way as network errors.
                            if (response.body() == null) {
                                onFailure(call, new HttpException(response));
                            } else if (response.body().getCode() == 0) {
                                // Setting the token to an empty string is what makes the
                                // empty-token checks in this and the other tabs treat the user as
                                // logged out; the user id is reset to -1L.
                                UserPreferences.getInstance(context.getApplicationContext()).setUserToken("");
                                UserPreferences.getInstance(context.getApplicationContext()).setUserMobileNumber("");
                                UserPreferences.getInstance(context.getApplicationContext()).setUserId(-1L);

                                // The tab is already visible, so no visibility hint will arrive;
                                // the layout is refreshed directly.
                                refreshLoginState();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<DefaultResponse> call, @NonNull Throwable t) {
                            // Failures are only logged, and the local login state is kept.
                            Log.d(tag, "logout onFailure: " + t);
                        }
                    });

                    // The dialog closes right after the request is queued, without waiting for the
                    // response; the result appears only through refreshLoginState.
                    dialog.dismiss();
                });
                dialog.setDeleteListener(v1 -> dialog.dismiss());

                dialog.show();

                break;
            }
        }
    }

}
