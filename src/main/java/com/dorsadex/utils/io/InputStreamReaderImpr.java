/*
 * An InputStreamReader with the same constructors that also exposes, through object(), the
 * protected lock the reader synchronizes on. Outside code can then hold the same monitor while
 * using the reader.
 */
package com.dorsadex.utils.io;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class InputStreamReaderImpr extends InputStreamReader {
    public InputStreamReaderImpr(InputStream in) {
        super(in);

    }

    public InputStreamReaderImpr(InputStream in, String charsetName) throws UnsupportedEncodingException {
        super(in, charsetName);
    }

    public InputStreamReaderImpr(InputStream in, Charset cs) {
        super(in, cs);
    }

    public InputStreamReaderImpr(InputStream in, CharsetDecoder dec) {
        super(in, dec);
    }

    public Object object() {
        return lock;
    }

}
