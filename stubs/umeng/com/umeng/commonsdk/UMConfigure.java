package com.umeng.commonsdk;

import android.content.Context;

/** Stand-in for Umeng's UMConfigure (the real SDK fails the JVM's verifier here): it keeps what it is given. */
public class UMConfigure {

    public static String appKey;
    public static boolean logEnabled;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appKey;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
