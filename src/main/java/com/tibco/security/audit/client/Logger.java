/*
 * Overloads that take event details plus a category; DefaultLogger turns each into a LoggingEvent
 * for its writers. The overloads differ only by parameter types and order, so the compiler picks
 * one by position. A caller who swaps an int and a String lands in a different overload with a
 * different field mapping.
 */
package com.tibco.security.audit.client;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.LogWriter;

import java.util.Enumeration;

public interface Logger {

	public abstract void logEvent(String m_appId, String m_userId,
			boolean m_status, String m_message, String m_category)
			throws AuditSecurityException;

	public abstract void logEvent(String m_appId, String m_actorId,
			String m_actionId, boolean m_status, String m_message,
			String m_category) throws AuditSecurityException;

	public abstract void logEvent(String m_appId, String m_actorId,
			String m_targetId, int m_operationId,
			boolean m_status, String m_message, String m_category)
			throws AuditSecurityException;

	public abstract void logEvent(String m_appId, String m_actorId,
			String m_existingTargetId, String m_newTargetId,
			int m_operationId, boolean m_status, String m_message,
			String m_category) throws AuditSecurityException;

	/**
	 * The int before the target selects this overload, which DefaultLogger maps to the
	 * operation-resource field.
	 */
	public abstract void logEvent(String m_appId, String m_actorId,
			int m_operationId, String m_targetId, boolean m_status,
			String m_message, String m_category) throws AuditSecurityException;

	public abstract void logEvent(String m_appId, String m_actorId,
			String m_targetId, int m_operationId, String m_affectedACLId,
			boolean m_status, String m_message, String m_category)
			throws AuditSecurityException;

	public abstract void logEvent(String m_appId, String m_actorId,
			String m_aclId, int m_operationId, boolean m_inheritPerms,
			boolean m_originalInheritPerms, String m_message, String m_category)
			throws AuditSecurityException;

	public abstract Enumeration<LogWriter> getAllWriters();

	/**
	 * DefaultLogger keys writers by name, so adding a different writer under an existing name
	 * replaces the earlier one.
	 */
	public abstract void addLogWriter(LogWriter writer)
			throws AuditSecurityException;
}
