package cn.norvofen.at.util;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import cn.norvofen.at.R;
import cn.norvofen.at.models.FileInfoEntity;

import com.google.common.collect.ObjectArrays;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Static helpers for finding, naming and splitting recordings. ROOT is read once, when the class
 * loads.
 */
public final class RecordingFiles {
    private static final String ROOT = Environment.getExternalStorageDirectory().getPath();
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes per chunk.
     */
    public static final int CHUNK_SIZE = 5 * 1024 * 1024;
    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "m4a", "aac", "amr", "flac", "ogg", "wma");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mov", "avi", "mkv", "flv", "wmv");

    public static final String[] recordingDirs = {ROOT + "/Recorder", ROOT + "/Sounds", ROOT + "/Recordings",
            ROOT + "/MIUI/sound_recorder"};
    public static final String[] callRecordingDirs = {ROOT + "/MIUI/sound_recorder/call_rec",
            ROOT + "/Sounds/CallRecord", ROOT + "/Recordings/Call", ROOT + "/CallRecordings"};
    /**
     * Recording folders come first, then call-recording folders, in one array.
     */
    public static final String[] allRecordingDirs = ObjectArrays.concat(recordingDirs, callRecordingDirs, String.class);

    public interface FileConsumer {
        void accept(File file);
    }

    // the files of one folder, without its subfolders
    public static void scanDirectory(String path, FileConsumer consumer) throws FileNotFoundException {
        for (File file : listFiles(path)) {
            if (file.isFile() && getFileIcon(file.getName()) != -1) consumer.accept(file);
        }
    }

    // the files of a folder and its subfolders, leaving out skipDirs (the recording folders listed on their own)
    public static void scanRecursive(String path, String[] skipDirs, FileConsumer consumer) throws FileNotFoundException {
        for (File file : listFiles(path)) {
            if (file.isDirectory()) {
                // A folder whose list() is null is skipped rather than failing the whole scan.
                // skipDirs is matched by exact path string.
                if (file.list() != null && !Arrays.asList(skipDirs).contains(file.getPath())) {
                    scanRecursive(file.getPath(), skipDirs, consumer);
                }
            } else if (getFileIcon(file.getName()) != -1) {
                consumer.accept(file);
            }
        }
    }

    private static File[] listFiles(String path) throws FileNotFoundException {
        File[] files = new File(path).listFiles();
        // listFiles gives null for a missing, unreadable or non-folder path. Callers get
        // FileNotFoundException instead of an empty result.
        if (files == null) throw new FileNotFoundException(path);
        return files;
    }

    /**
     * Returns -1 for anything that is neither audio nor video, and the scans use that as their
     * filter. Case is ignored, so "Memo.MP3" counts as audio.
     */
    public static int getFileIcon(String fileName) {
        String extension = getExtension(fileName).toLowerCase(Locale.ROOT);
        if (AUDIO.contains(extension)) return R.drawable.record_ico_audio;
        if (VIDEO.contains(extension)) return R.drawable.record_ico_video;
        return -1;
    }

    public static String getExtension(String fileName) {
        // The last dot wins: "a.tar.mp3" gives "mp3". A name with no dot gives "".
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public static String formatSize(long bytes) {
        // Binary units with one decimal, formatted in the default locale: 1536 gives "1.5KB" and
        // 5242880 gives "5.0MB". Some locales use a comma instead of the point.
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format(Locale.getDefault(), "%.1fKB", bytes / 1024.0);
        // 1024 * 1024 * 1024 still fits in an int.
        if (bytes < 1024 * 1024 * 1024) return String.format(Locale.getDefault(), "%.1fMB", bytes / 1024.0 / 1024);
        return String.format(Locale.getDefault(), "%.1fGB", bytes / 1024.0 / 1024 / 1024);
    }

    // null when the uri names no file path; the caller then asks the content resolver
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // The limit of 2 keeps later colons in the path, so "primary:Recorder/a:b.mp3" gives
            // ROOT + "/Recorder/a:b.mp3". Other volumes fall through to null.
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("primary".equalsIgnoreCase(split[0])) return ROOT + "/" + split[1];
        }
        return null;
    }

    // the media's duration in milliseconds, as its metadata gives it; the retriever is released after
    public static long getDurationMillis(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // the file in 5 MB chunks, each in a temporary file, in order
    public static List<File> splitFile(File file) throws IOException {
        List<File> chunks = new ArrayList<>();
        byte[] buffer = new byte[CHUNK_SIZE];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            // ByteStreams.read fills the buffer unless the stream ends, so every chunk except the
            // last is exactly CHUNK_SIZE. A 12 MB file gives 5, 5 and 2 MB chunks, and an empty
            // file gives an empty list.
            while ((read = ByteStreams.read(in, buffer, 0, CHUNK_SIZE)) > 0) {
                File chunk = File.createTempFile("chunk", ".part");
                chunk.deleteOnExit();
                // Only the first `read` bytes are written, so leftover buffer contents from the
                // previous chunk never reach the last one.
                FileUtils.writeByteArrayToFile(chunk, buffer, 0, read);
                chunks.add(chunk);
            }
        }
        return chunks;
    }

    public static FileInfoEntity parseFileInfo(String json) {
        return new Gson().fromJson(json, FileInfoEntity.class);
    }
}
