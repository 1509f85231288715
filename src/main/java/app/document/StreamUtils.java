/*
 * Copies one stream into another in 16 KiB chunks, with an optional callback that sees the running
 * byte count and can stop the copy.
 */
package app.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    /**
     * Copies in chunks and reports after each one; stops when the callback returns false. A
     * stream's length is not known, so total is -1.
     */
    public static void copy(InputStream in, OutputStream out, ProgressCallback callback) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long copied = 0;
        int len;
        while ((len = in.read(buffer)) > -1) {
            out.write(buffer, 0, len);
            copied += len;
            // Each chunk is written before the callback is asked, so a stop keeps that chunk, and
            // out is flushed either way.
            if (callback != null && !callback.onProgress(copied, -1)) {
                break;
            }
        }
        out.flush();
    }

    public interface ProgressCallback {
        boolean onProgress(long now, long total);
    }
}
