package cn.norvofen.at.activities;

import cn.norvofen.at.R;
import cn.norvofen.at.api.response.DefaultResponse;

import okhttp3.RequestBody;

import retrofit2.Call;

/**
 * 重置密码: the register screen's steps (image code, SMS code, new password), sent to user/findpwd.
 */
public class ResetPasswordActivity extends RegisterActivity {

    public ResetPasswordActivity() {
        layoutId = R.layout.activity_reset_password;
        successMessage = R.string.reset_password_success;
    }

    @Override
    Call<DefaultResponse> submit(RequestBody body) {
        return apiService.userApi.resetPassword(body);
    }
}
