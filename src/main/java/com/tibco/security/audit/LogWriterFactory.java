package com.tibco.security.audit;

import java.util.Iterator;

public interface LogWriterFactory {

	/**
	 * Get the current list of <code>LogWriter</code>'s known by
	 * the underlying implementation. Returns an <code>Iterator</code> of
	 * <code>LogWriter</code> objects.
	 */
	public Iterator<LogWriter> getCurrentWriters();

	/**
	 * Get a <code>LogWriter</code> based on name.
	 * 
	 * @param name The name of the <code>LogWriter</code>
	 * @return the <code>LogWriter</code>, or null if none is known by that name
	 */
	public LogWriter getWriter(String name);

	/**
	 * The client implementation always throws from this method; clients obtain writers through
	 * createClientWriter.
	 */
	public LogWriter createWriter(String name) throws AuditSecurityException;

	/**
	 * Returns the existing writer when the name is already known, otherwise creates and registers
	 * one.
	 */
	public LogWriter createClientWriter(String name)
			throws AuditSecurityException;

	/**
	 * 
	 * @return Gets the default log file path
	 */
	public String getLogFilePath();
}
