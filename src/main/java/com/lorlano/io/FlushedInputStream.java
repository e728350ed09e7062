/*
 * Only skip is changed; every read goes straight to the wrapped stream.
 */
package com.lorlano.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream whose skip keeps skipping until n bytes are skipped or the stream ends, so that
 * BitmapFactory is not cut short by a skip that returns early.
 */
public class FlushedInputStream extends FilterInputStream {

    public FlushedInputStream(InputStream in) {
        super(in);
    }

    @Override
    public long skip(long n) throws IOException {
        long totalBytesSkipped = 0L;
        while (totalBytesSkipped < n) {
            // Asks only for the bytes still missing; for example, with n = 100 and 60 already
            // skipped it asks for 40.
            long bytesSkipped = in.skip(n - totalBytesSkipped);
            if (bytesSkipped == 0L) {
                // skip() may return 0 before the end; read one byte to tell the two apart.
                if (read() < 0) {
                    break;
                }
                // The byte just read counts as skipped, so the loop makes progress even when skip
                // keeps returning 0.
                bytesSkipped = 1;
            }
            totalBytesSkipped += bytesSkipped;
        }
        // Less than n only if the stream ended; when n is 0 or negative the loop never runs and 0
        // is returned.
        return totalBytesSkipped;
    }

}
