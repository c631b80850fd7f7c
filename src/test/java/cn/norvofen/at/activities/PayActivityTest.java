package cn.norvofen.at.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.norvofen.at.R;
import cn.norvofen.at.ServerTestCase;
import cn.norvofen.at.activities.orderdetail.OrderDetailActivity;
import cn.norvofen.at.api.ApiClient;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: an order submitted and opened in its detail is paid in PayActivity, and the detail refreshes. */
public class PayActivityTest extends ServerTestCase {

    @Test
    public void paysAnOrderFromItsDetailOnlyOnceTheServerSaysPaid() throws Exception {
        String token = loggedIn("13800000801");
        long id = placeOrder(token, 1, writeWav(new File(RuntimeEnvironment.getApplication().getCacheDir(), "meeting.wav"), 90));
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("orderId", id + "")).setup().get();
        TextView state = detail.findViewById(R.id.tv_order_detail_state);
        // The state is filled in only after the order is fetched.
        waitFor(() -> state.getText().length() > 0);
        assertEquals(detail.getString(R.string.wait_to_pay), state.getText().toString());

        detail.findViewById(R.id.tv_order_detail_foot_right_button).performClick();
        Intent payIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), payIntent.getComponent().getClassName());
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, payIntent).setup().get();
        String number = ((TextView) detail.findViewById(R.id.tv_order_detail_number_value)).getText().toString();
        assertEquals("订单编号:" + number, text(pay, R.id.tv_order_number));
        assertEquals("文件名称:meeting.wav", text(pay, R.id.tv_file_name));
        assertEquals("订单金额:0.50元", text(pay, R.id.tv_order_amount));

        // The server still reports the order unpaid, so PayActivity stays open and the order keeps
        // state 10.
        pay.findViewById(R.id.tv_pay).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(pay.getString(R.string.order_not_paid_description), ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        assertEquals(10, new ApiClient(pay).getOrder(token, id + "").execute().body().getData().getAsJsonObject()
                .getAsJsonObject("order").get("orderState").getAsInt());

        // Once the server marks it paid, paying finishes with RESULT_OK and the order id.
        server.markPaid(id);
        pay.findViewById(R.id.tv_pay).performClick();
        waitFor(pay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        Intent result = shadowOf(pay).getResultIntent();
        assertEquals(id + "", result.getStringExtra("orderId"));

        // Delivering the result makes the detail reload, show the translating state and hide the
        // footer buttons.
        shadowOf(detail).receiveResult(payIntent, Activity.RESULT_OK, result);
        waitFor(() -> state.getText().toString().equals(detail.getString(R.string.translating)));
        assertEquals(View.GONE, detail.findViewById(R.id.layout_order_detail_foot).getVisibility());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
