package cn.norvofen.at.activities;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import cn.norvofen.at.R;
import cn.norvofen.at.ServerTestCase;
import cn.norvofen.at.activities.feedback.FeedbackActivity;
import cn.norvofen.at.util.UserPreferences;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static cn.norvofen.at.activities.AccountsTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5 [me]: the Me tab and the pages it opens. */
public class MeTabTest extends ServerTestCase {

    @Test
    public void meTabShowsAccountStateWhenShownAndVersion() throws Exception {
        MainActivity main = meTab().get();
        assertLoggedOut(main);
        assertEquals("V1.0.0", ((TextView) main.findViewById(R.id.tv_version_code)).getText().toString());
        // Logging in after the tab was built and switching away and back checks the account is
        // read each time the tab is shown.
        loggedIn("13800000501");
        TabLayout tabs = main.findViewById(R.id.tablayout_main);
        tabs.getTabAt(0).select();
        tabs.getTabAt(3).select();
        assertLoggedIn(main, "13800000501");

        assertEquals(main.getString(R.string.share_to_friends), clickForToast(main, R.id.cl_share_to_friends));
        main.findViewById(R.id.cl_check_update).performClick();

        main.findViewById(R.id.cl_about_us).performClick();
        AboutUsActivity about = next(main);
        assertTrue(((TextView) about.findViewById(R.id.tv_version_name)).getText().toString().startsWith("V1.0.0\n"));
    }

    @Test
    public void webPagesCloseTheirLoadingDialogWhenFinished() throws Exception {
        MainActivity main = meTab().get();
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand to
        // close the loading dialog.
        for (int row : new int[]{R.id.cl_common_questions, R.id.cl_privacy_policy}) {
            main.findViewById(row).performClick();
            BaseActivity page = next(main);
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            WebView web = page.findViewById(R.id.webview_qa);
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            assertFalse(loading.isShowing());
        }
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        loggedIn("13800000502");
        MainActivity main = meTab().get();
        main.findViewById(R.id.cl_feedback).performClick();
        FeedbackActivity feedback = next(main);
        TextView send = feedback.findViewById(R.id.tv_send_feedback);
        // Empty and whitespace-only feedback keep the send button disabled.
        assertFalse(send.isEnabled());
        type(feedback, R.id.et_feedback, "  ");
        assertFalse(send.isEnabled());
        type(feedback, R.id.et_feedback, "很好用");
        assertTrue(send.isEnabled());
        type(feedback, R.id.et_mobile_number, "13900000000");
        type(feedback, R.id.et_qq_number, "12345");
        type(feedback, R.id.et_wechat_number, "wx_abc");
        assertEquals(feedback.getString(R.string.submit_success), clickForToast(feedback, R.id.tv_send_feedback));
        List<String[]> sent = server.feedback();
        // The server gets the text, a contact line built from the three fields, and the logged-in
        // account's number.
        assertArrayEquals(new String[]{"很好用", "手机:13900000000 QQ:12345 微信:wx_abc", "13800000502"}, sent.get(sent.size() - 1));

        // With a rejected token nothing new is recorded and the failure toast shows.
        UserPreferences.getInstance(RuntimeEnvironment.getApplication()).setUserToken("expired");
        assertEquals(feedback.getString(R.string.failed), clickForToast(feedback, R.id.tv_send_feedback));
        assertEquals(sent.size(), server.feedback().size());

        ActivityController<FeedbackActivity> left = Robolectric.buildActivity(FeedbackActivity.class).setup();
        type(left.get(), R.id.et_feedback, "再见");
        ShadowToast.reset();
        left.get().findViewById(R.id.tv_send_feedback).performClick();
        // The activity is destroyed while the request is in flight; the failure toast must still
        // show without a crash.
        left.pause().stop().destroy();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(feedback.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
    }
}
