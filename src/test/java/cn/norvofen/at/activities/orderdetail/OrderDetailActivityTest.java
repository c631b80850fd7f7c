package cn.norvofen.at.activities.orderdetail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norvofen.at.R;
import cn.norvofen.at.ServerTestCase;
import cn.norvofen.at.activities.TextReaderActivity;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: OrderDetailActivity against the stand-in server, by state, with its results to view and share. */
public class OrderDetailActivityTest extends ServerTestCase {
    @Test
    public void showsAFinishedOrderOpensAndSharesItsResultsAndDeletesIt() throws Exception {
        String token = loggedIn("13800001001");
        long id = placeOrder(token, 1, wav("first.wav", 30), wav("second.wav", 45));
        server.markPaid(id);
        server.finishOrder(id);
        OrderDetailActivity activity = open(id);
        assertEquals("已完成 转写已完成,可查看结果 删除订单 全部结果", texts(activity, R.id.tv_order_detail_state,
                R.id.tv_order_detail_state_description, R.id.tv_order_detail_foot_left_button, R.id.tv_order_detail_foot_right_button));
        String number = texts(activity, R.id.tv_order_detail_number_value);
        assertTrue(number.matches("\\d{14}" + id));
        assertTrue(texts(activity, R.id.tv_order_detail_type_value, R.id.tv_order_detail_language_value,
                R.id.tv_order_detail_amount_value, R.id.tv_order_detail_total_time_value, R.id.tv_order_detail_created_data_value,
                R.id.tv_order_detail_list_count).matches("文档\\(机器\\) 中文 0\\.50元 1分15秒 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \\(2\\)"));
        ViewGroup recordings = activity.findViewById(R.id.layout_recordings_list);
        assertEquals("first.wav", ((TextView) recordings.getChildAt(0).findViewById(R.id.tv_item_recording_file_name)).getText());
        assertEquals(View.GONE, recordings.getChildAt(1).getVisibility());
        activity.findViewById(R.id.ib_order_detail_list_open).performClick();
        assertEquals(View.VISIBLE, recordings.getChildAt(1).getVisibility());

        activity.findViewById(R.id.tv_order_detail_foot_right_button).performClick();
        File zip = new File(Environment.getExternalStorageDirectory(), "EchoScribe/" + number + "(回声速记录音转文字APP).zip");
        Intent view = started(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("cn.norvofen.at.provider", view.getData().getAuthority());
        assertEquals(zip.getName(), view.getData().getLastPathSegment());
        assertTrue(zip.length() > 0);
        activity.findViewById(R.id.tv_order_detail_foot_right_button).performClick();
        assertEquals(view.getData(), ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        recordings.getChildAt(0).findViewById(R.id.cl_item_recording_view_result).performClick();
        Intent doc = started(activity);
        assertEquals(Intent.ACTION_VIEW, doc.getAction());
        assertTrue(doc.getData().toString().endsWith(".docx"));
        recordings.getChildAt(0).findViewById(R.id.cl_item_recording_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(doc.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.tv_order_detail_foot_left_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor(activity::isFinishing);
        assertEquals(555, shadowOf(activity).getResultCode());
    }

    @Test
    public void offersPayAndCancelWhileUnpaidAndNothingWhileTranslating() throws Exception {
        String token = loggedIn("13800001002");
        long unpaid = placeOrder(token, 1, wav("unpaid.wav", 30));
        long paid = placeOrder(token, 1, wav("paid.wav", 30));
        server.markPaid(paid);

        OrderDetailActivity activity = open(unpaid);
        assertEquals("待支付 订单未支付,请尽快支付 取消订单 立即支付", texts(activity, R.id.tv_order_detail_state,
                R.id.tv_order_detail_state_description, R.id.tv_order_detail_foot_left_button, R.id.tv_order_detail_foot_right_button));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_order_detail_list_count).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cl_order_detail_list_open).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cl_item_recording_view_result).getVisibility());
        activity.findViewById(R.id.tv_order_detail_foot_left_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity = open(paid);
        assertTrue(texts(activity, R.id.tv_order_detail_state, R.id.tv_order_detail_state_description,
                R.id.tv_item_recording_trans_state).matches("转写中 正在转写,预计\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d完成 转写中"));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_order_detail_foot).getVisibility());
    }

    @Test
    public void asksSrtOrTxtForAMachineCaptionAndReadsItInTheTextReader() throws Exception {
        String token = loggedIn("13800001003");
        long id = placeOrder(token, 2, wav("talk.wav", 30));
        server.markPaid(id);
        server.finishOrder(id);
        OrderDetailActivity activity = open(id);

        activity.findViewById(R.id.cl_item_recording_view_result).performClick();
        Dialog format = ShadowDialog.getLatestDialog();
        assertTrue(format.isShowing());
        format.findViewById(R.id.tv_confirm_language).performClick();
        Intent srt = started(activity);
        assertTrue(srt.getStringExtra("filePath").endsWith(".srt"));
        TextReaderActivity reader = Robolectric.buildActivity(TextReaderActivity.class, srt).setup().get();
        assertEquals(new File(srt.getStringExtra("filePath")).getName(), texts(reader, R.id.toolbar_title));
        assertEquals("1\n00:00:00,000 --> 00:00:30,000\ntalk.wav 的转写结果（时长 00:30）\n", texts(reader, R.id.tv_content));

        activity.findViewById(R.id.cl_item_recording_share).performClick();
        format.findViewById(R.id.rb_caption_result_format_txt).performClick();
        assertEquals(View.VISIBLE, format.findViewById(R.id.iv_dialog_caption_result_format_txt_check).getVisibility());
        format.findViewById(R.id.tv_confirm_language).performClick();
        Intent share = started(activity);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".txt"));

        activity.findViewById(R.id.cl_item_recording_view_result).performClick();
        format.findViewById(R.id.tv_confirm_language).performClick();
        Intent txt = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextReaderActivity.class.getName(), txt.getComponent().getClassName());
        assertEquals("talk.wav 的转写结果（时长 00:30）\n", FileUtils.readFileToString(new File(txt.getStringExtra("filePath")), "UTF-8"));
    }

    private static OrderDetailActivity open(long id) {
        OrderDetailActivity activity = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("orderId", id + "")).setup().get();
        waitFor(() -> texts(activity, R.id.tv_order_detail_number_value).length() > 0);
        return activity;
    }

    /** Waits for the document's download and returns what it started, unwrapped from the chooser. */
    private static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent inner = next[0].getParcelableExtra(Intent.EXTRA_INTENT);
        return inner == null ? next[0] : inner;
    }

    private static String texts(Activity activity, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(s.length() > 0 ? " " : "").append(((TextView) activity.findViewById(id)).getText());
        return s.toString();
    }

    private static File wav(String name, int seconds) throws IOException {
        return writeWav(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), seconds);
    }
}
