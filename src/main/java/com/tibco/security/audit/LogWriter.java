package com.tibco.security.audit;

/**
 * Each writer is registered by getName, so names must be unique within a logger; a second writer
 * with the same name replaces the first.
 */
public interface LogWriter {
	/**
	 * Returns the name of the LogWriter
	 */
	public String getName();

	/**
	 * This method is used by {@link Logger} clients to append Auditing
	 * events.
	 * 
	 * @param event The event to append
	 * @throws AuditSecurityException
	 */
	void doAppend(LoggingEvent event) throws AuditSecurityException;

	/**
	 * Close this <code>LogWriter</code>.  Releases any system resources associated with this LogWriter
	 */
	public void close();
}
