/*
 * Stand-in for the audit log server (TIBCO Administrator's AuditLogManager), another program that
 * cannot be had here. SimpleAuditLogWriter reaches it by reflection: only isLogServerInitialized()
 * and getDefaultLogWriterFactory(), whose createWriter gives the writer that receives the events.
 * The server counts as initialized when the system property "tibco.audit.server.logFile" names a
 * file; each writer appends one tab-separated line per LoggingEvent to that file.
 */
package com.tibco.administrator.audit.server;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.LogWriter;
import com.tibco.security.audit.LogWriterFactory;
import com.tibco.security.audit.LoggingEvent;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;

public class AuditLogManager {

	public static final String LOG_FILE_PROPERTY = "tibco.audit.server.logFile";

	private static final LogWriterFactory factory = new LogWriterFactory() {

		private final Hashtable<String, LogWriter> writers = new Hashtable<String, LogWriter>();

		@Override
		public Iterator<LogWriter> getCurrentWriters() {
			return writers.values().iterator();
		}

		@Override
		public LogWriter getWriter(String name) {
			return writers.get(name);
		}

		@Override
		public synchronized LogWriter createWriter(String name) throws AuditSecurityException {
			String file = getLogFilePath();
			if (file == null) {
				throw new AuditSecurityException("Audit log server is not initialized: " + LOG_FILE_PROPERTY + " is not set");
			}
			LogWriter w = writers.get(name);
			if (w == null) {
				w = new FileLogWriter(name, file);
				writers.put(name, w);
			}
			return w;
		}

		@Override
		public LogWriter createClientWriter(String name) throws AuditSecurityException {
			throw new AuditSecurityException("Not Supported");
		}

		@Override
		public String getLogFilePath() {
			return System.getProperty(LOG_FILE_PROPERTY);
		}
	};

	public static boolean isLogServerInitialized() {
		return factory.getLogFilePath() != null;
	}

	public static LogWriterFactory getDefaultLogWriterFactory() {
		return factory;
	}

	private static class FileLogWriter implements LogWriter {

		private final String name;
		private final String file;

		FileLogWriter(String name, String file) {
			this.name = name;
			this.file = file;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public synchronized void doAppend(LoggingEvent e) throws AuditSecurityException {
			String line = String.join("\t", e.getM_timeStamp(), e.getM_threadName(), e.getM_category(),
					e.getM_appId(), e.getM_executingUser(), String.valueOf(e.getM_operation()),
					e.getM_existingIDEntityName(), e.getM_newIDEntityName(), e.getM_operationResoource(),
					String.valueOf(e.isM_operationStatus()), String.valueOf(e.isM_operationFlag()),
					e.getM_appMessage());
			try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
				out.write(line + System.lineSeparator());
			} catch (IOException ex) {
				throw new AuditSecurityException(ex);
			}
		}

		@Override
		public void close() {
		}
	}
}
