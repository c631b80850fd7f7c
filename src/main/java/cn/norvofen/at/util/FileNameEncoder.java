package cn.norvofen.at.util;

import android.net.Uri;

public final class FileNameEncoder {
    // OkHttp refuses non-ASCII header values, such as a Chinese file name in Content-Disposition
    public static String encode(String fileName) {
        return Uri.encode(fileName);
    }
}
