/*
 * Base for loggers that keeps writers in a name-keyed table and fans each event out to them.
 * Subclasses must assign logWriters before any other call, since the methods here dereference it.
 */
package com.tibco.security.audit.client.impl;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.LogWriter;
import com.tibco.security.audit.LoggingEvent;
import com.tibco.security.audit.client.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

abstract class AbstractAuditLogger implements Logger {

	protected Hashtable<String, LogWriter> logWriters;
	protected ResourceBundle resourceBundle;
	protected String name;

	protected AbstractAuditLogger(String m_name) {
		name = m_name;
	}

	@Override
	public Enumeration<LogWriter> getAllWriters() {
		return logWriters.elements();
	}

	@Override
	public synchronized void addLogWriter(LogWriter writer)
			throws AuditSecurityException {
		// A writer equal to the one already under that name is left in place; a different one
		// replaces it, so names stay unique.
		LogWriter existingWriter = logWriters.get(writer
				.getName());
		if (existingWriter == null) {
			logWriters.put(writer.getName(), writer);
		} else if (existingWriter != null
				&& !existingWriter.equals(writer)) {
			// replace the writer registered under the same name
			logWriters.remove(existingWriter.getName());
			logWriters.put(writer.getName(), writer);
		}
	}

	protected void appendToWriters(LoggingEvent lea)
			throws AuditSecurityException {
		Enumeration<LogWriter> e = getAllWriters();
		// With no writers the event is dropped after a warning on standard error, and no exception
		// is raised.
		if (!e.hasMoreElements()) {
			System.err.println("No Writers have been added for Audit Log");
		}

		// Writers run in table order, and the first exception stops the loop, so later writers
		// miss that event.
		while (e.hasMoreElements()) {
			LogWriter w = e.nextElement();
			w.doAppend(lea);
		}

	}

}
