package cn.norvofen.at.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.norvofen.at.R;
import cn.norvofen.at.api.ApiClient;
import cn.norvofen.at.api.response.DefaultResponse;
import cn.norvofen.at.util.Md5Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Registration screen: image code first, then SMS code, then password. Subclasses can change
 * layoutId, successMessage and submit to reuse the same flow for another request.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    static final String TAG = RegisterActivity.class.getSimpleName();

    private EditText mobileInput;
    private EditText imageCodeInput;
    private EditText smsCodeInput;
    private EditText passwordInput;
    private ImageView imageCodeView;
    private String imgKey;
    ApiClient apiService;
    /**
     * These are read only in onCreate and on submit, so a subclass can assign them in its own
     * field initializers.
     */
    int layoutId = R.layout.activity_register;
    int successMessage = R.string.register_success;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        apiService = new ApiClient(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        // Empty title, so the toolbar shows only the up arrow.
        supportActionBar.setTitle("");
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);

        mobileInput = findViewById(R.id.et_mobile_number);
        imageCodeInput = findViewById(R.id.et_image_code);
        smsCodeInput = findViewById(R.id.et_sms_code);
        passwordInput = findViewById(R.id.et_password);
        imageCodeView = findViewById(R.id.iv_image_code);

        imageCodeView.setOnClickListener(this);
        findViewById(R.id.tv_send_sms).setOnClickListener(this);
        findViewById(R.id.tv_submit).setOnClickListener(this);
        // The image code is fetched at once because sending the SMS needs imgKey.
        loadImageCode();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void loadImageCode() {
        // Two steps: first the key, then the image for that key. imgKey is replaced on every load,
        // so the typed code must match the latest image.
        apiService.getImageKey().enqueue(new Callback<DefaultResponse>() {
            @Override
            public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                // A missing body and a nonzero code both end in the same generic failure toast.
                if (response.body() == null || response.body().getCode() != 0) {
                    Toast.makeText(RegisterActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    return;
                }
                imgKey = response.body().getData().getAsString();
                apiService.getImageCode(imgKey).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        try {
                            // bytes() reads the whole body. Bytes that do not decode give a null
                            // bitmap, which clears the view.
                            byte[] bytes = response.body().bytes();
                            imageCodeView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                        } catch (IOException e) {
                            Log.e(TAG, "getImageCode: ", e);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "onFailure: ", t);
                        Toast.makeText(RegisterActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<DefaultResponse> call, Throwable t) {
                Log.e(TAG, "onFailure: ", t);
                Toast.makeText(RegisterActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true and shows emptyMessage only when the field has no characters at all. Whitespace
     * alone counts as text.
     */
    private boolean isEmpty(EditText input, int emptyMessage) {
        if (input.getText().toString().isEmpty()) {
            Toast.makeText(this, getString(emptyMessage), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // A new map per click, so fields from one request never carry into another.
        Map<String, String> params = new HashMap<>();
        MediaType mediaType = MediaType.parse("application/json");
        switch (view.getId()) {
            case R.id.iv_image_code:
                loadImageCode();
                break;
            case R.id.tv_send_sms:
                // || stops at the first empty field, so only one message shows at a time.
                if (isEmpty(mobileInput, R.string.mobile_number_empty) || isEmpty(imageCodeInput, R.string.image_code_empty)) {
                    return;
                }
                params.put("mobile", mobileInput.getText().toString());
                params.put("imgKey", imgKey);
                params.put("imgCode", imageCodeInput.getText().toString());
                // Sending the SMS keeps the screen open. Only a successful registration finishes
                // it.
                apiService.sendSms(RequestBody.create(mediaType, new JSONObject(params).toString()))
                        .enqueue(new ResultCallback(R.string.sms_code_sent, false));
                break;
            case R.id.tv_submit:
                if (isEmpty(mobileInput, R.string.mobile_number_empty) || isEmpty(smsCodeInput, R.string.sms_code_empty)
                        || isEmpty(passwordInput, R.string.password_empty)) {
                    return;
                }
                params.put("mobile", mobileInput.getText().toString());
                params.put("smsCode", smsCodeInput.getText().toString());
                // The password is sent as md5Hex applied twice. The test helpers use the same form
                // for login and registration, so both must change together.
                params.put("password", Md5Util.md5Hex(Md5Util.md5Hex(passwordInput.getText().toString())));
                submit(RequestBody.create(mediaType, new JSONObject(params).toString()))
                        .enqueue(new ResultCallback(successMessage, true));
                break;
        }
    }

    /**
     * Override point for the final request. The body and the callback stay the same.
     */
    Call<DefaultResponse> submit(RequestBody body) {
        return apiService.userApi.register(body);
    }

    /**
     * Shows successMessage on code 0, and finishes the activity only if finishOnSuccess is set. A
     * missing body or a nonzero code leaves the screen open with a toast.
     */
    private class ResultCallback implements Callback<DefaultResponse> {
        private final int successMessage;
        private final boolean finishOnSuccess;

        ResultCallback(int successMessage, boolean finishOnSuccess) {
            this.successMessage = successMessage;
            this.finishOnSuccess = finishOnSuccess;
        }

        @Override
        public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
            if (response.body() == null) {
                Toast.makeText(RegisterActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
            } else if (response.body().getCode() != 0) {
                Toast.makeText(RegisterActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(RegisterActivity.this, getString(successMessage), Toast.LENGTH_SHORT).show();
                if (finishOnSuccess) {
                    finish();
                }
            }
        }

        @Override
        public void onFailure(Call<DefaultResponse> call, Throwable t) {
            Log.e(TAG, "onFailure: ", t);
            Toast.makeText(RegisterActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
        }
    }
}
