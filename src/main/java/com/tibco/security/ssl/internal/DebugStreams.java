package com.tibco.security.ssl.internal;

import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates debug print streams that write to an SLF4J logger.
 */
public class DebugStreams
{
    /**
     * Returns null when debug logging is off, so callers must check before writing to the stream.
     */
    public static PrintStream createDebugStream(Class clazz)
    {
        Logger logger = LoggerFactory.getLogger(clazz);
        PrintStream stream;
        if (logger.isDebugEnabled()) {
            stream = new LoggingPrintStream(logger);
        } else {
            stream = null;
        }
        return stream;
    }
} // class DebugStreams
