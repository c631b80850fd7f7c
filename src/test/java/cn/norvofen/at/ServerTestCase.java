package cn.norvofen.at;

import android.os.Looper;


import cn.norvofen.at.api.ApiClient;
import cn.norvofen.at.util.Md5Util;
import cn.norvofen.at.util.UserPreferences;

import echoscribe.server.EchoScribeServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the stand-in server from stubs/, started once on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    protected static EchoScribeServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            server = new EchoScribeServer();
            System.setProperty("echoscribe.api.url", server.baseUrl());
        }
    }

    /** Runs the main looper until the app's callbacks make done true. */
    public static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static RequestBody json(String... pairs) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) object.put(pairs[i], pairs[i + 1]);
        return RequestBody.create(MediaType.parse("application/json"), object.toString());
    }

    /** Registers a user through the app's API with the stand-in's SMS and image codes. */
    protected static void register(String mobile, String password) throws Exception {
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        String key = api.getImageKey().execute().body().getData().getAsString();
        api.sendSms(json("mobile", mobile, "imgKey", key, "imgCode", server.imageCode(key))).execute();
        api.userApi.register(json("mobile", mobile, "smsCode", server.smsCode(mobile),
                "password", Md5Util.md5Hex(Md5Util.md5Hex(password)))).execute();
    }

    /** Registers and logs in a new user, storing the token as LoginActivity does; returns the token. */
    protected static String loggedIn(String mobile) throws Exception {
        register(mobile, "secret");
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        String token = api.userApi.login(json("loginMobile", mobile, "loginPwd", Md5Util.md5Hex(Md5Util.md5Hex("secret"))))
                .execute().body().getData().getAsJsonObject().get("token").getAsString();
        UserPreferences.getInstance(RuntimeEnvironment.getApplication()).setUserToken(token);
        UserPreferences.getInstance(RuntimeEnvironment.getApplication()).setUserMobileNumber(mobile);
        return token;
    }
}
