package cn.norvofen.at;

import android.os.Looper;


import cn.norvofen.at.api.ApiClient;
import cn.norvofen.at.util.Md5Util;
import cn.norvofen.at.util.UserPreferences;

import echoscribe.server.EchoScribeServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the stand-in server from stubs/, started once on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    protected static EchoScribeServer server;
    /** One external storage for the JVM: the app keeps its paths (and FileProvider its roots) in static fields. */
    protected static final File SD = new File("target", "external-storage").getAbsoluteFile();

    @BeforeClass
    public static void startServer() throws IOException {
        // Static and guarded, so one server serves every test class in the JVM. The property is
        // set before any test builds an ApiClient.
        if (server == null) {
            server = new EchoScribeServer();
            System.setProperty("echoscribe.api.url", server.baseUrl());
        }
    }

    @Before
    public void useOneExternalStorage() throws IOException {
        server.fail(null, 0);
        // Each test starts from empty storage at the same path, because the app's static fields
        // keep the first path they read.
        FileUtils.deleteDirectory(SD);
        SD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SD.toPath());
        // Every media source reports a 3000 ms duration and no preparation delay, whatever file it
        // points to.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Runs the main looper until the app's callbacks make done true. */
    public static void waitFor(BooleanSupplier done) {
        // Polls every 10 ms for up to 15 s. Idling the main looper runs the Retrofit callbacks the
        // app posted there.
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
        // Arguments alternate key and value, and every value goes in as a string: json("a", "1")
        // gives {"a":"1"}. An odd count throws.
        for (int i = 0; i < pairs.length; i += 2) object.put(pairs[i], pairs[i + 1]);
        return RequestBody.create(MediaType.parse("application/json"), object.toString());
    }

    /** Registers a user through the app's API with the stand-in's SMS and image codes. */
    protected static void register(String mobile, String password) throws Exception {
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        // These calls run synchronously on the test thread with execute(), not through the app's
        // callbacks.
        String key = api.getImageKey().execute().body().getData().getAsString();
        api.sendSms(json("mobile", mobile, "imgKey", key, "imgCode", server.imageCode(key))).execute();
        // The same double MD5 as RegisterActivity, so this user can also log in through the app.
        api.userApi.register(json("mobile", mobile, "smsCode", server.smsCode(mobile),
                "password", Md5Util.md5Hex(Md5Util.md5Hex(password)))).execute();
    }

    /** Registers and logs in a new user, storing the token as LoginActivity does; returns the token. */
    protected static String loggedIn(String mobile) throws Exception {
        register(mobile, "secret");
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        // The fixed password "secret", hashed the same way as at registration.
        String token = api.userApi.login(json("loginMobile", mobile, "loginPwd", Md5Util.md5Hex(Md5Util.md5Hex("secret"))))
                .execute().body().getData().getAsJsonObject().get("token").getAsString();
        // Token and mobile go into UserPreferences so that screens started later see a logged-in
        // user.
        UserPreferences.getInstance(RuntimeEnvironment.getApplication()).setUserToken(token);
        UserPreferences.getInstance(RuntimeEnvironment.getApplication()).setUserMobileNumber(mobile);
        return token;
    }

    /** Writes a silent WAV recording of the given length (8 kHz mono, 8-bit) and returns it. */
    protected static File writeWav(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        // 8000 samples per second at one byte each, mono: 3 seconds gives 24,000 data bytes plus
        // the WAV header. The final false means little-endian.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000 * seconds]), format, 8000L * seconds),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** Places a machine order (productType 1 document, 2 caption) as UploadFileActivity does; returns its id. */
    protected static long placeOrder(String token, int productType, File... recordings) throws Exception {
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        JSONArray fileIds = new JSONArray();
        Function<String, RequestBody> form = value -> RequestBody.create(MultipartBody.FORM, value);
        for (File f : recordings) {
            String md5 = Md5Util.fileMd5(f);
            // Each file is checked, then sent whole as one part with the whole file length for
            // both size fields, then merged. The merge returns the id the order needs.
            api.fileApi.checkFile(token, md5, 0).execute();
            api.fileApi.uploadChunk(token, form.apply("1"), form.apply("" + 5 * 1024 * 1024), form.apply("" + f.length()),
                    form.apply("" + f.length()), form.apply(md5), form.apply(f.getName()), form.apply("1"), form.apply("wav"),
                    MultipartBody.Part.createFormData("file", f.getName(), RequestBody.create(MediaType.parse("audio/x-wav"), f)))
                    .execute();
            fileIds.put(api.fileApi.mergeFile(token, json("identifier", md5, "fileName", f.getName(), "sourceSize", "" + f.length(),
                    "sourceExt", "wav", "convertType", "0")).execute().body().getData().getAsJsonObject().get("id").getAsLong());
        }
        // docGenType is set equal to productType.
        JSONObject order = new JSONObject().put("fileIds", fileIds).put("audioGear", 1).put("productType", productType)
                .put("lang", "zh").put("convertType", 0).put("source", 2).put("docGenType", productType).put("srtLineWordCnt", 16);
        return api.orderApi.createOrderRecord(token, RequestBody.create(MediaType.parse("application/json"), order.toString()))
                .execute().body().getData().getAsJsonObject().get("id").getAsLong();
    }
}
