package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Umeng analytics' MobclickAgent (the real SDK fails the JVM's verifier here): only the members the app
 * calls. It records the events and pages it is given instead of sending them.
 */
public class MobclickAgent {

    public enum PageMode { AUTO }

    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> pages = Collections.synchronizedList(new ArrayList<String>());
    public static PageMode pageMode;

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }

    public static void onEvent(Context context, String eventId) {
        events.add(eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        events.add(eventId + params);
    }

    public static void onPageStart(String page) {
        pages.add(page);
    }

    public static void onPageEnd(String page) {
        pages.remove(page);
    }
}
