package com.dorvora.android.acmobileandroidzebra.adapter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Repeats skip until n bytes are passed or the stream ends. Fewer than n are returned only at end
 * of stream, and n <= 0 returns 0.
 */
public class FullSkipInputStream extends FilterInputStream {
    public FullSkipInputStream(final InputStream in) {
        super(in);
    }

    @Override
    public long skip(final long n) throws IOException {
        long m = 0L;
        while (m < n) {
            long _m = in.skip(n - m);
            if (_m == 0L) {
                // Nothing skipped: read one byte to tell end of stream from a stalled skip
                if (read() < 0) return m;
                _m = 1L;
            }
            m += _m;
        }
        return m;
    }
}
