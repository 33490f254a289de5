/*
 * A byte array stream whose bulk read hands out at most one byte per call and reports end of
 * stream on every second call. The single-byte read works as usual.
 */
package com.dorsadex.utils.io;

import java.io.ByteArrayInputStream;

public class ByteArrayInputStreamDelegate extends ByteArrayInputStream {
    private boolean oneCall = true;

    public ByteArrayInputStreamDelegate(byte[] buf) {
        super(buf);
    }

    public ByteArrayInputStreamDelegate(byte[] buf, int offset, int length) {
        super(buf, offset, length);
    }

    public synchronized int read() {
        return super.read();
    }

    // Alternates between reading a single byte and reporting end of stream
    public synchronized int read(byte[] b, int off, int len) {
        // len is ignored, so for a two-byte buffer successive calls return 1, -1, 1, -1.
        if(oneCall) {
            int stored = super.read(b, off, 1);
            oneCall = false;
            return stored;
        }
        oneCall = true;
        return -1;
    }

    public int getCurrentBytePosition() {
        return pos;
    }
}
