/*
 * Turns PrintStream output into SLF4J debug messages. Text collects in an in-memory buffer, and
 * each flush sends what has built up as one message, minus one trailing line break. The println
 * overrides print and then flush instead of writing a line separator, so each line arrives as its
 * own message.
 */
package com.tibco.security.ssl.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.slf4j.Logger;

/**
 * Bridges SLF4J and PrintStream interface.
 */
class LoggingPrintStream
    extends PrintStream
{
    public LoggingPrintStream(Logger logger)
    {
        super(new LoggingOutputStream(logger), true);
    }
    @Override
    public void println(String s)
    {
        super.print(s);
        flush();
    }
    @Override
    public void println(Object o)
    {
        super.print(o);
        flush();
    }
    @Override
    public void println()
    {
        // An empty println only flushes, so it logs nothing unless earlier print output is still
        // in the buffer.
        flush();
    }

    @SuppressWarnings({ "UseOfSystemOutOrSystemErr", "UnnecessarySemicolon" })
    static class LoggingOutputStream
        extends ByteArrayOutputStream
    {
        private final Logger logger;

        public LoggingOutputStream(Logger logger)
        {
            this.logger = logger;
        }
        @Override
        public void flush()
            throws IOException
        {
            // Only one trailing LF or CR LF is trimmed: for the five bytes a, b, c, CR, LF only
            // the first three are logged, and a lone LF leaves length 0, so nothing is logged.
            byte[] bytes = toByteArray();
            if (bytes.length > 0) {
                // The buffer is cleared before logging so the next message starts empty.
                reset();
                int len;
                if (bytes[bytes.length-1] == '\n') {
                    if (bytes.length > 1 && bytes[bytes.length-2] == '\r') {
                        len = bytes.length-2;
                    } else {
                        len = bytes.length-1;
                    }
                } else {
                    len = bytes.length;
                }
                if (len > 0) {
                    // The bytes are decoded with the platform default charset.
                    String s = new String(bytes, 0, len);
                    logger.debug(s);
                }
            }
        }
    } // static class LoggingOutputStream
};
