/*
 * Request body that streams a file in 8192-byte chunks. After each chunk it reports the percentage
 * sent to UploadCallbacks. It calls onFinish once the whole file is written, or onError just
 * before rethrowing a read or write failure. contentLength and writeTo both use the file's length,
 * so the file must not change between the two calls.
 */
package cn.norvofen.at.api.request;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {
    private final File file;
    private final MediaType contentType;
    private final UploadCallbacks callbacks;

    public ProgressRequestBody(File file, MediaType contentType, UploadCallbacks callbacks) {
        this.file = file;
        this.contentType = contentType;
        this.callbacks = callbacks;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = file.length();
        long sent = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                sent += read;
                // The multiplication comes before the division so integer math does not truncate
                // to 0: with a total of 20000, the first 8192 bytes give 819200 / 20000 = 40. An
                // empty file never enters the loop, so there is no division by zero.
                callbacks.onProgressUpdate((int) (100 * sent / total));
            }
        } catch (IOException e) {
            callbacks.onError();
            // The exception is rethrown after onError so the call itself still fails.
            throw e;
        }
        callbacks.onFinish();
    }

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);

        void onError();

        void onFinish();
    }
}
