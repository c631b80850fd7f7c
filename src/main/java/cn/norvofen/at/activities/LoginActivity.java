/*
 * Signs the user in with a mobile number and a password. Both fields are checked for empty input,
 * and the password is MD5-hashed twice. The two values are sent as a JSON body through the
 * ApiClient user API, and the call runs asynchronously. On a response with code 0 and non-null
 * data, the token, user id and mobile number are saved to UserPreferences and the screen closes.
 * Other screens, such as the landing page, read that token to decide whether the user is logged
 * in. Buttons and back presses also record analytics events.
 */
package cn.norvofen.at.activities;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.norvofen.at.AtApplication;
import cn.norvofen.at.R;
import cn.norvofen.at.api.ApiClient;
import cn.norvofen.at.api.response.JsonObjectDataResponse;
import cn.norvofen.at.util.Md5Util;
import cn.norvofen.at.util.UserPreferences;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag used when the login call fails.
     */
    static final String TAG = LoginActivity.class.getSimpleName();

    private EditText mobileInput;
    private EditText passwordInput;
    private ApiClient apiService;

    /**
     * The client is built in the constructor with this activity, so it exists before onCreate
     * runs.
     */
    public LoginActivity() {
        super();
        apiService = new ApiClient(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle("");
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);

        mobileInput = findViewById(R.id.et_mobile_number);
        passwordInput = findViewById(R.id.et_password);

        findViewById(R.id.tv_login).setOnClickListener(this);
        findViewById(R.id.tv_register_now).setOnClickListener(this);
        findViewById(R.id.tv_forget_password).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        MobclickAgent.onEvent(AtApplication.instance, "clickLoginPageBack");
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_login:
                MobclickAgent.onEvent(AtApplication.instance, "clickLoginPageLoginBtn");
                // Empty fields stop the click with a toast before any request; the text is not
                // trimmed, so spaces count as input.
                if (mobileInput.getText().toString().isEmpty()) {
                    Toast.makeText(this, getString(R.string.mobile_number_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (passwordInput.getText().toString().isEmpty()) {
                    Toast.makeText(this, getString(R.string.password_empty), Toast.LENGTH_SHORT).show();
                    return;
                }

                final String mobile = mobileInput.getText().toString();
                // The plain password is never sent: its MD5 hex is hashed again, and the second
                // digest is sent as loginPwd.
                String password = Md5Util.md5Hex(Md5Util.md5Hex(passwordInput.getText().toString()));
                Map<String, String> params = new HashMap<>();
                params.put("loginMobile", mobile);
                params.put("loginPwd", password);

                // The two-entry map becomes a JSON object, which is sent as the application/json
                // request body.
                MediaType mediaType = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(mediaType, new JSONObject(params).toString());
                apiService.userApi.login(body)
                        .enqueue(new Callback<JsonObjectDataResponse>() {
                            @Override
                            public void onResponse(Call<JsonObjectDataResponse> call, Response<JsonObjectDataResponse> response) {
                                // A missing body or any nonzero code is treated as a generic
                                // failure.
                                if (response.body() != null && response.body().getCode() == 0) {
                                    // Code 0 with JSON null data is shown to the user through the
                                    // server's own message.
                                    if (!(response.body().getData() instanceof JsonNull)) {
                                        JsonObject jsonObject = (JsonObject) response.body().getData();
                                        // The data object must hold a string token and a numeric
                                        // userId.
                                        String token = jsonObject.get("token").getAsString();
                                        long userId = jsonObject.get("userId").getAsLong();
                                        UserPreferences.getInstance(getApplicationContext()).setUserToken(token);
                                        UserPreferences.getInstance(getApplicationContext()).setUserId(userId);
                                        // The saved mobile number is the typed text, not a value
                                        // returned by the server.
                                        UserPreferences.getInstance(getApplicationContext()).setUserMobileNumber(mobile);

                                        Toast.makeText(LoginActivity.this, getString(R.string.login_success), Toast.LENGTH_SHORT).show();
                                        // Finishing returns to the screen that opened login, which
                                        // must be used again to continue.
                                        finish();
                                    } else {
                                        Toast.makeText(LoginActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                                    }

                                } else {
                                    Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObjectDataResponse> call, Throwable t) {
                                Log.e(TAG, "onFailure: ", t);
                                Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                break;
            // Register and forgot-password each open their own screen, and login stays on the back
            // stack.
            case R.id.tv_register_now:
                MobclickAgent.onEvent(AtApplication.instance, "clickLoginPageRegisterBtn");
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.tv_forget_password:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
        }
    }
}
