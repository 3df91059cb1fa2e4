/*
 * LogWriter that forwards events to a writer obtained at run time through reflection on a
 * server-side AuditLogManager class, so this code compiles without that class. init must succeed
 * before doAppend, which fails otherwise.
 */
package com.tibco.security.audit.client.impl;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.LogWriter;
import com.tibco.security.audit.LogWriterFactory;
import com.tibco.security.audit.LoggingEvent;

import java.lang.reflect.Method;

public class SimpleAuditLogWriter implements LogWriter {

	String name = null;
	boolean initialized = false;
	LogWriter delegateWriter = null;

	public static boolean isLogServerInitialized() {
		// Any failure to load the class, find the method or invoke it yields false.
		boolean serverInitialized = false;
		try {
			Class<?> c = Class
					.forName("com.tibco.administrator.audit.server.AuditLogManager");

			Method m = c.getMethod("isLogServerInitialized");
			serverInitialized = ((Boolean) m.invoke(null, (Object[]) null)).booleanValue();

		} catch (Exception e) {
			// if any of the above fails then the log server is not available
		}
		return serverInitialized;
	}

	public SimpleAuditLogWriter(String name) {
		this.name = name;
	}

	public void init() throws AuditSecurityException {

		try {
			if (!initialized) {
				Class<?> c = Class
						.forName("com.tibco.administrator.audit.server.AuditLogManager");

				Method m = c.getMethod("getDefaultLogWriterFactory");
				// A static no-argument call; the delegate is always created under the name
				// "Default", whatever this writer's own name is.
				LogWriterFactory wf = (LogWriterFactory) m.invoke(null, (Object[]) null);
				delegateWriter = wf.createWriter("Default");
				initialized = true;
			}
		} catch (Exception e) {
			throw new AuditSecurityException(e);
		}
	}

	@Override
	public void close() {
	}

	@Override
	public void doAppend(LoggingEvent m_event) throws AuditSecurityException {
		try {

			if (!initialized) {
				// Thrown inside the try, so the caller receives it wrapped as the cause of a new
				// AuditSecurityException, just as delegate failures are.
				throw new AuditSecurityException("Not Initialized");
			}

			delegateWriter.doAppend(m_event);
		} catch (Exception e) {
			throw new AuditSecurityException(e);
		}

	}

	@Override
	public String getName() {
		return name;
	}

}
