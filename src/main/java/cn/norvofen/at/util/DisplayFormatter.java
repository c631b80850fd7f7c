/*
 * Static helpers that turn raw values into display text: millisecond timestamps, second counts as
 * clock or unit text, fen amounts as yuan, and type codes as labels. Each call uses the default
 * locale.
 */
package cn.norvofen.at.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DisplayFormatter {
    public static String formatDate(long millis) {
        // A new formatter is built per call and uses the default time zone, for example
        // "2020-05-01 09:30".
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    public static String formatTime(long seconds) {
        // 3725 gives "1:02:05"; below one hour, 125 gives "02:05".
        if (seconds >= 3600) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDuration(long seconds) {
        // 3725 gives "1小时2分5秒", 125 gives "2分5秒" and 45 gives "45秒".
        if (seconds >= 3600) {
            return String.format(Locale.getDefault(), "%d小时%d分%d秒", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        if (seconds >= 60) {
            return String.format(Locale.getDefault(), "%d分%d秒", seconds / 60, seconds % 60);
        }
        return seconds + "秒";
    }

    public static String formatPrice(long fen) {
        // 1250 gives "12.50元"; the default locale can change the decimal separator.
        return String.format(Locale.getDefault(), "%.2f元", fen / 100.0);
    }

    public static String getDocGenTypeName(int docGenType) {
        switch (docGenType) {
            case 1:
                return "文档";
            case 2:
                return "字幕";
            case 3:
                return "文本";
            default:
                // Any unknown code gives an empty label.
                return "";
        }
    }

    public static String getConvertTypeName(int convertType) {
        switch (convertType) {
            case 0:
                return "机器";
            case 1:
                return "人工";
            default:
                // Any code other than 0 or 1 gives an empty label.
                return "";
        }
    }
}
