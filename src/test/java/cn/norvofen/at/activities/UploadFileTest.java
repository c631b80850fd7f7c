package cn.norvofen.at.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.norvofen.at.R;
import cn.norvofen.at.ServerTestCase;
import cn.norvofen.at.api.ApiClient;
import cn.norvofen.at.util.Md5Util;
import cn.norvofen.at.util.RecordingFiles;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** [upload] UploadFileActivity against the stand-in server, for machine or human transcription or captions. */
public class UploadFileTest extends ServerTestCase {

    private static UploadFileActivity open(File file, int convertType, int productType) {
        // The fileDuration extra is fixed at 1000 ms; the prices below count started minutes of
        // the WAV itself, taking writeWav's length in seconds: 700 gives 12, 61 and 90 give 2, 30
        // gives 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadFileActivity.class)
                .putExtra("filePath", file.getPath()).putExtra("fileDuration", 1000L)
                .putExtra("convertType", convertType).putExtra("productType", productType);
        return Robolectric.buildActivity(UploadFileActivity.class, intent).setup().get();
    }

    private static UploadFileActivity uploaded(File file, int convertType, int productType) {
        UploadFileActivity activity = open(file, convertType, productType);
        // The progress text reads "已完成" only once the upload is complete.
        waitFor(() -> text(activity.findViewById(R.id.tv_file_upload_progress)).equals("已完成"));
        return activity;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Dialog click(View view) {
        view.performClick();
        // Dialogs may be shown from posted work, so the looper is idled before taking the latest
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void price(UploadFileActivity activity, String unit, String total) {
        // The total is read only after the unit price has been updated.
        waitFor(() -> text(activity.findViewById(R.id.tv_unit_price)).equals("单价: " + unit + "元/分钟"));
        assertEquals("订单金额: " + total + "元", text(activity.findViewById(R.id.tv_total_price)));
    }

    /** Submits, and returns the order the server made, as PayActivity gets it. */
    private static String submit(UploadFileActivity activity) {
        assertTrue(activity.findViewById(R.id.tv_submit_order).isEnabled());
        activity.findViewById(R.id.tv_submit_order).performClick();
        waitFor(activity::isFinishing);
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // Exactly FORWARD_RESULT: UploadFileActivity finishes, so PayActivity's result goes to
        // whoever started the upload.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, pay.getFlags());
        JsonObject order = JsonParser.parseString(pay.getStringExtra("orderEntityJsonStr")).getAsJsonObject();
        assertEquals(10, order.get("orderState").getAsInt());
        // JsonElement.toString keeps quotes on strings, hence lang="en"; totalPrice is in
        // hundredths, so 3.00 is 300.
        return "convertType=" + order.get("convertType") + " productType=" + order.get("productType") + " docGenType="
                + order.get("docGenType") + " lang=" + order.get("lang") + " totalPrice=" + order.get("totalPrice");
    }

    @Test
    public void machineTranscription() throws Exception {
        loggedIn("13970000001");
        File wav = writeWav(new File(SD, "meeting.wav"), 700);
        // Chunks are 5 MiB; this file makes two, the second holding the rest.
        assertEquals(2, RecordingFiles.splitFile(wav).size());
        assertEquals(5 * 1024 * 1024, RecordingFiles.splitFile(wav).get(0).length());
        UploadFileActivity activity = open(wav, 0, 1);
        // Submitting before the upload completes is refused with a toast.
        activity.findViewById(R.id.tv_submit_order).performClick();
        assertEquals("文件上传中,请稍候", ShadowToast.getTextOfLatestToast());
        assertEquals("中文", text(activity.findViewById(R.id.tv_language_type)));
        price(activity, "0.40", "4.80");  // standard gear, 12 started minutes

        Dialog speakers = click(activity.findViewById(R.id.cl_machine_chinese_premium_trans));
        assertTrue(speakers.isShowing());
        click(speakers.findViewById(R.id.tv_three_people));
        click(speakers.findViewById(R.id.tv_confirm_people));
        assertFalse(speakers.isShowing());
        // Premium with three speakers: 12 × 0.50 = 6.00.
        price(activity, "0.50", "6.00");

        Dialog sample = click(activity.findViewById(R.id.tv_machine_chinese_premium_sample));
        assertEquals(activity.getString(R.string.sample_text_gear_3), text(sample.findViewById(R.id.tv_sample_recording_text)));
        assertEquals(View.VISIBLE, activity.previewContainer.getVisibility());
        click(sample.findViewById(R.id.iv_sample_recording_play_button));
        assertTrue(activity.samplePlayer.isPlaying());
        click(sample.findViewById(R.id.layout_preview_result));
        assertEquals(View.GONE, activity.previewContainer.getVisibility());
        click(sample.findViewById(R.id.iv_dialog_delete));
        // The close icon both dismisses the sample and stops its player.
        assertFalse(sample.isShowing() || activity.samplePlayer.isPlaying());

        Dialog language = click(activity.findViewById(R.id.cl_choose_language));
        click(language.findViewById(R.id.rb_dialog_english));
        click(language.findViewById(R.id.tv_confirm_language));
        assertEquals("英文", text(activity.findViewById(R.id.tv_language_type)));
        assertEquals(View.GONE, activity.findViewById(R.id.cl_machine_chinese).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_machine_english).getVisibility());
        price(activity, "0.25", "3.00");  // English has the simple gear only
        assertEquals("convertType=0 productType=1 docGenType=1 lang=\"en\" totalPrice=300", submit(activity));
    }

    @Test
    public void machineCaptionsOfAFileTheServerHolds() throws Exception {
        loggedIn("13970000002");
        File wav = writeWav(new File(SD, "clip.wav"), 61);
        uploaded(wav, 0, 2);
        UploadFileActivity again = uploaded(wav, 0, 2);
        // The server already holds this file, so the second upload completes at once.
        assertNull(again.uploadTask);  // done at once: no chunk sent again
        // 2 minutes × 0.25 = 0.50, sent as 50.
        price(again, "0.25", "0.50");
        assertEquals("convertType=0 productType=2 docGenType=2 lang=\"zh\" totalPrice=50", submit(again));
    }

    @Test
    public void humanTranscriptionAsksTheOptionsInTurn() throws Exception {
        loggedIn("13970000003");
        UploadFileActivity activity = uploaded(writeWav(new File(SD, "interview.wav"), 90), 1, 1);
        // Submit stays disabled until every human option is chosen.
        assertFalse(activity.findViewById(R.id.tv_submit_order).isEnabled());
        View human = activity.findViewById(R.id.layout_record_human);
        // Each pair is an option to pick and the section it reveals, hidden until then.
        int[][] steps = {{R.id.tv_language_type_3, R.id.cl_record_type}, {R.id.tv_record_type_2, R.id.cl_talker_type},
                {R.id.tv_talker_type_1, R.id.cl_domain_type}};
        for (int[] step : steps) {
            assertEquals(View.GONE, human.findViewById(step[1]).getVisibility());
            human.findViewById(step[0]).performClick();
            assertEquals(View.VISIBLE, human.findViewById(step[1]).getVisibility());
        }
        human.findViewById(R.id.tv_domain_type_2).performClick();
        // 2 minutes × 3.00 = 6.00.
        price(activity, "3.00", "6.00");
        assertEquals("convertType=1 productType=1 docGenType=1 lang=\"zh\" totalPrice=600", submit(activity));
    }

    @Test
    public void humanCaptionsWithWordsPerLine() throws Exception {
        loggedIn("13970000004");
        UploadFileActivity activity = uploaded(writeWav(new File(SD, "video.wav"), 30), 1, 2);
        View human = activity.findViewById(R.id.layout_caption_human);
        Dialog words = click(human.findViewById(R.id.cl_single_line_word_count));
        click(words.findViewById(R.id.tv_dialog_14));
        click(words.findViewById(R.id.tv_confirm_word_limit));
        assertEquals("14", text(human.findViewById(R.id.tv_word_count)));
        click(human.findViewById(R.id.cl_single_line_word_count));
        EditText custom = words.findViewById(R.id.et_dialog_custom_range);
        custom.requestFocus();
        custom.setText("9");
        click(words.findViewById(R.id.tv_confirm_word_limit));
        // 9 is below the range, so the dialog stays open; 40 is accepted as the upper bound.
        assertEquals("每行字数需在10到40之间", ShadowToast.getTextOfLatestToast());
        custom.setText("40");
        click(words.findViewById(R.id.tv_confirm_word_limit));
        assertFalse(words.isShowing());
        assertEquals("40", text(human.findViewById(R.id.tv_word_count)));

        human.findViewById(R.id.tv_language_type_1).performClick();
        human.findViewById(R.id.tv_domain_type_1).performClick();
        assertEquals(View.VISIBLE, human.findViewById(R.id.cl_doc_generate_type).getVisibility());
        human.findViewById(R.id.tv_doc_generate_type_2).performClick();
        price(activity, "3.00", "3.00");
        assertEquals("convertType=1 productType=2 docGenType=2 lang=\"zh\" totalPrice=300", submit(activity));
    }

    @Test
    public void failedUploadSaysSo() throws Exception {
        loggedIn("13970000005");
        // Nothing listens on port 1, so every request fails. The URL is restored right after
        // setup, and in finally, so later tests keep the working server.
        System.setProperty("echoscribe.api.url", "http://127.0.0.1:1/api/");
        try {
            open(writeWav(new File(SD, "a.wav"), 1), 0, 1);
        } finally {
            System.setProperty("echoscribe.api.url", server.baseUrl());
        }
        waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cancelDeletesTheUpload() throws Exception {
        String token = loggedIn("13970000006");
        File wav = writeWav(new File(SD, "b.wav"), 1);
        UploadFileActivity activity = uploaded(wav, 1, 1);
        // Checked by the file's MD5, as the cancel check below does too.
        assertTrue(server.calls().contains("POST file/check/" + Md5Util.fileMd5(wav) + "/1"));
        Dialog cancel = click(activity.findViewById(R.id.iv_cancel_upload_file));
        assertEquals("确定取消上传吗?", text(cancel.findViewById(R.id.tv_dialog_title)));
        click(cancel.findViewById(R.id.tv_confirm));
        waitFor(activity::isFinishing);
        assertEquals("已取消上传", ShadowToast.getTextOfLatestToast());
        // After cancelling, the server's check for this file answers code -1000.
        assertEquals(-1000, new ApiClient(activity).fileApi.checkFile(token, Md5Util.fileMd5(wav), 1).execute().body().getCode());
    }

    @Test
    public void httpErrorsAtEachStepSaySoWithoutACrash() throws Exception {
        loggedIn("13970000007");
        String[] steps = {"POST file/check/*/*", "POST file/chunkupload", "POST file/merge"};
        for (int i = 0; i < steps.length; i++) {
            server.fail(steps[i], 500);
            ShadowToast.reset();
            // Each file has a different length so its MD5 differs and no earlier upload is reused.
            open(writeWav(new File(SD, "e" + i + ".wav"), i + 1), 0, 1);
            waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
            // Clears the injected failure before the next step.
            server.fail(null, 0);
        }

        UploadFileActivity activity = uploaded(writeWav(new File(SD, "f.wav"), 5), 0, 1);
        // A failed order creation leaves the activity open and is only logged.
        server.fail("POST order", 500);
        activity.findViewById(R.id.tv_submit_order).performClick();
        waitFor(() -> ShadowLog.getLogsForTag(UploadFileActivity.TAG).stream().anyMatch(l -> l.msg.startsWith("createOrder onFailure")));
        assertFalse(activity.isFinishing());
        // Cancelling still finishes even when the server's delete fails.
        server.fail("DELETE file/*", 500);
        click(click(activity.findViewById(R.id.iv_cancel_upload_file)).findViewById(R.id.tv_confirm));
        waitFor(activity::isFinishing);
    }
}
