package com.dorsadex.utils.csv;

import com.dorsadex.utils.io.ByteArrayInputStreamDelegate;
import com.dorsadex.utils.io.InputStreamReaderImpr;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

public class ByteReader extends Reader {

    private Reader in;
    private char[] cb;
    private char[] result;
    private long fromChar;
    int toChar;
    private static int defaultCharBufferSize = 9182;

    /**
     * Creates a reader that uses a result buffer of the specified initial size.
     *
     * @param in A Reader
     * @param sz Result buffer size
     * @throws IllegalArgumentException If {@code sz <= 0}
     */
    public ByteReader(Reader in, int sz) {
        super(in);
        if (sz <= 0)
            throw new IllegalArgumentException("Buffer size <= 0");
        this.in = in;
        cb = new char[1];
        result = new char[sz];
        toChar = 0;
        fromChar = 0;
    }

    /**
     * Creates a reader that uses a default-sized result buffer.
     *
     * @param in A Reader
     */
    public ByteReader(Reader in) {
        this(in, defaultCharBufferSize);
    }


    /**
     * Checks to make sure that the stream has not been closed
     */
    private void ensureOpen() throws IOException {
        if (in == null)
            throw new IOException("Stream closed");
    }

    /**
     * Reads one record char by char into the result buffer. Line breaks inside quotes are kept,
     * line breaks outside quotes end the record.
     */
    private void fill(Long position) throws IOException {


        // True while outside a quoted section; every quote character flips it, so an escaped pair
        // flips it twice.
        boolean isOpenedQuote = true;

        // Starts a new record by dropping the count left from the previous call.
        if (toChar > 0) {
            toChar = 0;
            cb = new char[1];
        }
        int n;
        // Inside quotes every character is kept, including line breaks; outside, CR and LF are
        // dropped and end the record. A '\r' or '\n' read before anything is collected does not end
        // it, so for "a\r\n\r\nb" the second call skips the blank line and returns "b".
        do {
            n = in.read(cb, 0, 1);
            if (n != -1) {
                if (cb[0] == '"') {
                    isOpenedQuote = !isOpenedQuote;
                }


                if (!isOpenedQuote) {
                    push(cb, toChar++);
                } else if (cb[0] != '\r' && cb[0] != '\n') {
                    push(cb, toChar++);
                }

            }
        } while (n != -1 && cb[0] != '\r' && cb[0] != '\n'
                || n != -1 && !isOpenedQuote && (cb[0] == '\r' || cb[0] == '\n')
                || (cb[0] == '\r' || cb[0] == '\n') && toChar == 0 && n != -1);
    }

    private void push(char[] title, int offset) {
        // Doubles the result buffer when full, e.g. 9182 to 18364 characters.
        if (offset >= result.length) {
            result = Arrays.copyOf(result, result.length * 2);
        }

        result[offset] = title[0];
    }


    public String readLine(CSVReader csvReader) throws IOException {
        StringBuffer projectTitle = new StringBuffer();
        synchronized (lock) {
            ensureOpen();
        }
        // Every call starts again from a buffer of the default size.
        result = new char[defaultCharBufferSize];

        fromChar = csvReader.getPosition().intValue();

        if (fromChar < toChar) return null;


        fill(csvReader.getPosition());

        for (int i = 0; i < toChar; i++) {
            projectTitle.append(result[i]);
        }

        // Blank lines are skipped, so an empty record means the end of input.
        if (projectTitle.toString().isEmpty()) return null;
        fromChar = fromChar + toChar;
        csvReader.setPosition(currentBytePosition());
        return projectTitle.toString();
    }

    private long currentBytePosition() throws IOException {
        // The reader passed in must be an InputStreamReaderImpr or this cast throws; other wrapped
        // streams report the number of characters read so far.
        InputStreamReaderImpr reader = (InputStreamReaderImpr) in;

        if (reader.object() instanceof ByteArrayInputStreamDelegate) {
           return ((ByteArrayInputStreamDelegate) reader.object()).getCurrentBytePosition();
        }
        return fromChar;
    }

    /**
     * Not supported; always returns 0.
     */
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return 0;
    }

    /**
     * Does nothing.
     */
    @Override
    public void close() throws IOException {

    }
}
