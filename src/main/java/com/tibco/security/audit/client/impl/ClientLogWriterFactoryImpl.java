/*
 * LogWriterFactory that hands out cached SimpleAuditLogWriter instances by name. Only
 * createClientWriter builds writers; createWriter always fails and getLogFilePath returns null.
 */
package com.tibco.security.audit.client.impl;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.LogWriter;
import com.tibco.security.audit.LogWriterFactory;

import java.util.Hashtable;
import java.util.Iterator;

public class ClientLogWriterFactoryImpl implements
		LogWriterFactory {

	protected Hashtable<String, LogWriter> m_currentWriters = new Hashtable<String, LogWriter>();

	@Override
	public Iterator<LogWriter> getCurrentWriters() {
		return m_currentWriters.values().iterator();
	}

	@Override
	public LogWriter getWriter(String name) {
		return m_currentWriters.get(name);
	}

	@Override
	public LogWriter createClientWriter(String name)
			throws AuditSecurityException {
		LogWriter w = this.getWriter(name);
		// The writer is cached only after init succeeds, so a failure propagates and a later call
		// with the same name tries again.
		if (w == null) {
			w = new SimpleAuditLogWriter(name);
			((SimpleAuditLogWriter) w).init();

			m_currentWriters.put(name, w);
		}
		return w;
	}

	@Override
	public LogWriter createWriter(String name)
			throws AuditSecurityException {
		throw new AuditSecurityException("Not Supported");
	}

	@Override
	public String getLogFilePath() {
		return null;
	}
}
