package cn.norvofen.at;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

public class AtApplication extends Application {

    /**
     * Set only as the last step of onCreate, so it is null until every SDK call above has
     * returned.
     */
    public static AtApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        Bugly.init(this, "YOUR_BUGLY_APP_ID", false);
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "web", 1, null);
        getDeviceInfo(this);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        UMConfigure.setLogEnabled(false);
        Beta.checkUpgrade(false, false);
        instance = this;
    }

    /**
     * Builds {"device_id":"…","mac":"…"} from index 0 and 1 of deviceIds and logs it at debug
     * level. Any exception is swallowed, and the result is whatever was appended before it,
     * possibly "".
     */
    private static String getDeviceInfo(Context context) {
        StringBuffer deviceInfo = new StringBuffer();
        try {
            String[] deviceIds = new String[]{DeviceConfig.getDeviceIdForGeneral(context), DeviceConfig.getMac(context)};
            //获取设备信息的JSON
            deviceInfo.append("{");
            deviceInfo.append("\"device_id\":");
            deviceInfo.append("\"").append(deviceIds[0]).append("\",");
            deviceInfo.append("\"mac\":");
            deviceInfo.append("\"").append(deviceIds[1]).append("\"");
            deviceInfo.append("}");
            Log.d("AtApplication", "device info = " + deviceInfo.toString());
        } catch (Exception e) {
        }

        return deviceInfo.toString();
    }

}
