package cn.norvofen.at.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvofen.at.R;
import cn.norvofen.at.ServerTestCase;
import cn.norvofen.at.extendview.CommonDialog;
import cn.norvofen.at.fragments.main.MeFragment;
import cn.norvofen.at.util.UserPreferences;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4 [accounts]: log in, register, reset the password and log out, against the stand-in server. */
public class AccountsTest extends ServerTestCase {

    /** MainActivity with the Me tab selected as the user selects it. */
    static ActivityController<MainActivity> meTab() {
        // setup() takes the activity to resumed before the tab is picked, so the Me fragment is
        // shown through a real tab change, as on a tap.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) main.get().findViewById(R.id.tablayout_main)).getTabAt(3).select();
        return main;
    }

    /** Starts the activity that from last asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        // Takes and consumes the last started intent; building from that same intent hands its
        // extras to the new activity. A wrong T fails with ClassCastException at the caller.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /**
     * Resetting first makes the count and the latest toast belong to this click only; the wait
     * covers toasts shown after an asynchronous server reply.
     */
    static String clickForToast(Activity a, int id) {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void assertLoggedIn(Activity main, String mobile) {
        assertEquals(mobile, ((TextView) main.findViewById(R.id.tv_account_name)).getText().toString());
        assertTrue(shown(main, R.id.tv_logout) && shown(main, R.id.cl_reset_password));
        assertFalse(shown(main, R.id.tv_login_or_singup));
    }

    static void assertLoggedOut(Activity main) {
        // Logged out means an empty account name, not a placeholder.
        assertEquals("", ((TextView) main.findViewById(R.id.tv_account_name)).getText().toString());
        assertFalse(shown(main, R.id.tv_logout) || shown(main, R.id.cl_reset_password));
        assertTrue(shown(main, R.id.tv_login_or_singup));
    }

    /**
     * A fresh LoginActivity each time, so nothing typed on an earlier screen carries over.
     */
    private static String login(String mobile, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.et_mobile_number, mobile);
        type(login, R.id.et_password, password);
        return clickForToast(login, R.id.tv_login);
    }

    /** Fetches the image code on the register or reset screen and has the SMS code sent. */
    private static void sendSms(Activity a, String mobile) throws Exception {
        // imgKey only matches the shown image once it has loaded; reading it earlier would look up
        // the wrong code.
        waitFor(() -> ((ImageView) a.findViewById(R.id.iv_image_code)).getDrawable() != null);
        type(a, R.id.et_mobile_number, mobile);
        type(a, R.id.et_image_code, server.imageCode(ReflectionHelpers.getField(a, "imgKey")));
        assertEquals(a.getString(R.string.sms_code_sent), clickForToast(a, R.id.tv_send_sms));
        type(a, R.id.et_sms_code, server.smsCode(mobile));
    }

    @Test
    public void logInFromTheMeTab() throws Exception {
        register("13800000401", "right");
        ActivityController<MainActivity> main = meTab();
        assertLoggedOut(main.get());
        main.get().findViewById(R.id.tv_login_or_singup).performClick();
        // Pausing mirrors leaving MainActivity for the login screen, so the resume below makes the
        // Me tab show the account again.
        main.pause();
        LoginActivity login = next(main.get());

        // The mobile number is checked before the password, and both before any server call.
        assertEquals(login.getString(R.string.mobile_number_empty), clickForToast(login, R.id.tv_login));
        type(login, R.id.et_mobile_number, "13800000401");
        assertEquals(login.getString(R.string.password_empty), clickForToast(login, R.id.tv_login));
        type(login, R.id.et_password, "wrong");
        assertEquals("手机号或密码错误", clickForToast(login, R.id.tv_login));
        // A rejected login leaves the screen open for another try.
        assertFalse(login.isFinishing());

        type(login, R.id.et_password, "right");
        assertEquals(login.getString(R.string.login_success), clickForToast(login, R.id.tv_login));
        assertTrue(login.isFinishing());
        UserPreferences prefs = UserPreferences.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(prefs.getUserToken().isEmpty());
        assertEquals("13800000401", prefs.getUserMobileNumber());
        main.resume();
        assertLoggedIn(main.get(), "13800000401");
    }

    @Test
    public void registerThenLogIn() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.tv_register_now).performClick();
        RegisterActivity reg = next(login);

        assertEquals(reg.getString(R.string.mobile_number_empty), clickForToast(reg, R.id.tv_send_sms));
        type(reg, R.id.et_mobile_number, "13800000402");
        assertEquals(reg.getString(R.string.image_code_empty), clickForToast(reg, R.id.tv_send_sms));
        type(reg, R.id.et_image_code, "x");
        assertEquals("图形验证码错误", clickForToast(reg, R.id.tv_send_sms));
        // Tapping the image fetches a new key. The drawable is already set, so sendSms cannot tell
        // old from new; waiting for the key to change keeps it from typing the old code.
        String shownKey = ReflectionHelpers.getField(reg, "imgKey");
        reg.findViewById(R.id.iv_image_code).performClick();
        waitFor(() -> !shownKey.equals(ReflectionHelpers.getField(reg, "imgKey")));
        sendSms(reg, "13800000402");
        String sms = ((EditText) reg.findViewById(R.id.et_sms_code)).getText().toString();
        type(reg, R.id.et_sms_code, "");
        assertEquals(reg.getString(R.string.sms_code_empty), clickForToast(reg, R.id.tv_submit));
        // A wrong code passes the client checks, so the missing password is reported first and the
        // server only rejects the code once a password is filled.
        type(reg, R.id.et_sms_code, sms + "1");
        assertEquals(reg.getString(R.string.password_empty), clickForToast(reg, R.id.tv_submit));
        type(reg, R.id.et_password, "newpass");
        assertEquals("短信验证码错误", clickForToast(reg, R.id.tv_submit));
        type(reg, R.id.et_sms_code, sms);
        assertEquals(reg.getString(R.string.register_success), clickForToast(reg, R.id.tv_submit));
        assertTrue(reg.isFinishing());
        assertEquals(reg.getString(R.string.login_success), login("13800000402", "newpass"));

        // The duplicate number is refused even with an SMS code that was never sent.
        RegisterActivity again = Robolectric.setupActivity(RegisterActivity.class);
        type(again, R.id.et_mobile_number, "13800000402");
        type(again, R.id.et_sms_code, "123456");
        type(again, R.id.et_password, "other");
        assertEquals("该手机号已注册", clickForToast(again, R.id.tv_submit));

        server.fail("GET user/img-code", 500);
        // The image-code fetch starts during setup, so the toast count is reset before building
        // the activity.
        ShadowToast.reset();
        RegisterActivity noImage = Robolectric.setupActivity(RegisterActivity.class);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(noImage.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPassword() throws Exception {
        register("13800000403", "old");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.tv_forget_password).performClick();
        ResetPasswordActivity reset = next(login);
        sendSms(reset, "13800000403");
        type(reset, R.id.et_password, "new");
        assertEquals(reset.getString(R.string.reset_password_success), clickForToast(reset, R.id.tv_submit));
        assertTrue(reset.isFinishing());
        assertEquals(reset.getString(R.string.login_success), login("13800000403", "new"));
        assertEquals("手机号或密码错误", login("13800000403", "old"));
    }

    @Test
    public void logOutAsksAndOnlyConfirmingLogsOut() throws Exception {
        loggedIn("13800000404");
        MainActivity main = meTab().get();
        assertLoggedIn(main, "13800000404");
        // The logout call fails: the log line shows the reply arrived, and the account must stay
        // logged in.
        server.fail("GET dashboard/logout", 500);
        main.findViewById(R.id.tv_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> ShadowLog.getLogsForTag(MeFragment.class.getSimpleName()).stream().anyMatch(log -> log.msg.startsWith("logout onFailure")));
        assertLoggedIn(main, "13800000404");
        // Clears the injected failure.
        server.fail(null, 0);
        // Confirm must stay last: cancel and the close icon dismiss without logging out, and the
        // checks after the loop expect the logged-out state.
        for (int dismiss : new int[]{R.id.tv_cancel, R.id.iv_dialog_delete, R.id.tv_confirm}) {
            main.findViewById(R.id.tv_logout).performClick();
            CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(main.getString(R.string.confirm_logout), dialog.titleView.getText().toString());
            dialog.findViewById(dismiss).performClick();
            assertFalse(dialog.isShowing());
            if (dismiss != R.id.tv_confirm) assertLoggedIn(main, "13800000404");
        }
        UserPreferences prefs = UserPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Logout finishes asynchronously, so wait for the token to clear before checking the rest.
        waitFor(() -> prefs.getUserToken().isEmpty());
        assertEquals("", prefs.getUserMobileNumber());
        assertLoggedOut(main);
    }
}
