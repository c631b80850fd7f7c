/*
 * Sends named analytics events through MobclickAgent, with AtApplication.instance as the context,
 * so that instance must be set first. Each track method sends one fixed event id with a
 * single-entry parameter map built by buildParams.
 */
package cn.norvofen.at.util;

import cn.norvofen.at.AtApplication;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public final class EventTracker {
    public static void sendEvent(String eventId, Map<String, String> params) {
        MobclickAgent.onEvent(AtApplication.instance, eventId, params);
    }

    /**
     * Returns a new mutable map holding exactly one key/value pair.
     */
    public static Map<String, String> buildParams(String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    public static void trackMachineSample(String priceType) {
        sendEvent("clickMachineSample", buildParams("priceType", priceType));
    }

    public static void trackManualLanguage(String language) {
        sendEvent("clickManualLanguage", buildParams("language", language));
    }

    public static void trackManualRecordType(String recordType) {
        sendEvent("clickManualRecordType", buildParams("recordType", recordType));
    }

    public static void trackManualSpeakerType(String speakerType) {
        sendEvent("clickManualSpeakerType", buildParams("speakerType", speakerType));
    }

    public static void trackManualProfessionType(String professionType) {
        sendEvent("clickManualProfessionType", buildParams("professionType", professionType));
    }
}
