/*
 * Returns MD5 digests as hex strings using Guava. Text is hashed as its UTF-8 bytes, and a file is
 * hashed by streaming its contents. If the file cannot be read, the stack trace is printed and
 * null is returned, so callers must check for null.
 */
package cn.norvofen.at.util;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@SuppressWarnings("deprecation")
public final class Md5Util {
    public static String md5Hex(String text) {
        return Hashing.md5().hashString(text, StandardCharsets.UTF_8).toString();
    }

    public static String fileMd5(File file) {
        try {
            return Files.asByteSource(file).hash(Hashing.md5()).toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
