/*
 * Shows one order's number, file name and amount, then pays for that order when the pay view is
 * tapped. The order arrives as JSON in the "orderEntityJsonStr" intent extra, is parsed once in
 * onCreate and kept in a field that pay() reads later. pay() chains two requests: payOrder, then
 * getPayStatus. The status check starts from payOrder's onResponse whatever that response holds.
 * Only a status answer with code 0 and data true returns RESULT_OK with the order id to the caller
 * and finishes; every other outcome shows a toast and leaves the screen open.
 */
package cn.norvofen.at.activities;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvofen.at.R;
import cn.norvofen.at.api.ApiClient;
import cn.norvofen.at.api.response.DefaultResponse;
import cn.norvofen.at.models.OrderEntity;
import cn.norvofen.at.util.DisplayFormatter;
import cn.norvofen.at.util.UserPreferences;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayActivity extends BaseActivity {
    static final String TAG = PayActivity.class.getSimpleName();

    /**
     * Set in onCreate before the click listener exists, so pay() always finds it filled.
     */
    private OrderEntity order;
    private ApiClient apiService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        apiService = new ApiClient(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // A missing or malformed extra fails here, before any view is filled.
        order = new Gson().fromJson(getIntent().getStringExtra("orderEntityJsonStr"), OrderEntity.class);
        ((TextView) findViewById(R.id.tv_order_number)).setText(getString(R.string.order_number) + order.getOrderNum());
        ((TextView) findViewById(R.id.tv_file_name)).setText(getString(R.string.file_name) + order.getSourceFileName());
        ((TextView) findViewById(R.id.tv_order_amount)).setText(getString(R.string.order_amount) + DisplayFormatter.formatPrice(order.getTotalPrice()));

        findViewById(R.id.tv_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pay();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void pay() {
        // Read once and captured, so both chained requests send the same token; it is "" when none
        // is stored.
        final String token = UserPreferences.getInstance(getApplicationContext()).getUserToken();
        Map<String, Object> params = new HashMap<>();
        params.put("orderId", order.getId());
        // The body is a JSON object with the single key orderId, for example {"orderId":42}.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new JSONObject(params).toString());
        apiService.payOrder(token, body).enqueue(new Callback<DefaultResponse>() {
            @Override
            public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                // Runs after any HTTP answer to payOrder, including error codes; the order id is
                // sent as a string, 42 becoming "42".
                apiService.orderApi.getPayStatus(token, order.getId() + "").enqueue(new Callback<DefaultResponse>() {
                    @Override
                    public void onResponse(Call<DefaultResponse> call, Response<DefaultResponse> response) {
                        // A null body (an error status or an unreadable reply) and a nonzero code
                        // are both reported as failure.
                        if (response.body() == null || response.body().getCode() != 0) {
                            Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                        } else if (response.body().getData().getAsBoolean()) {
                            // The caller gets the order id as a string extra, for example "42".
                            setResult(RESULT_OK, new Intent().putExtra("orderId", order.getId() + ""));
                            finish();
                        } else {
                            Toast.makeText(PayActivity.this, getString(R.string.order_not_paid_description), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<DefaultResponse> call, Throwable t) {
                        Log.e(TAG, "getPayStatus onFailure: ", t);
                        Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<DefaultResponse> call, Throwable t) {
                Log.e(TAG, "payOrder onFailure: ", t);
                Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
