/*
 * Logger that keeps writers in a Hashtable and, in each overload, builds one LoggingEvent from its
 * arguments and passes it to appendToWriters. The overloads differ in which LoggingEvent
 * constructor they call. Single-resource events use the resource constructor, single user targets
 * the new-name constructor, paired targets the three-name constructor, and inherit changes the
 * flag constructor.
 */
package com.tibco.security.audit.client.impl;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.LogWriter;
import com.tibco.security.audit.LoggingConstants;
import com.tibco.security.audit.LoggingEvent;

import java.util.Hashtable;

/**
 * Default logger implementation for AuditLog purposes
 */

public class DefaultLogger extends AbstractAuditLogger {

	public DefaultLogger(String m_name) {
		super(m_name);
		// Assigned here because the base class reads logWriters in every method.
		logWriters = new Hashtable<String, LogWriter>();
	}

	@Override
	public void logEvent(String m_appId, String m_actorId, int m_operationId,
			String m_targetId, boolean m_status, String m_message, String m_category)
			throws AuditSecurityException {
		// The target id goes into the operation resource, and both entity names stay null.
		LoggingEvent lea = new LoggingEvent(m_appId, m_category, m_actorId,
				m_operationId, m_targetId, m_status, m_message);

		appendToWriters(lea);
	}

	@Override
	public void logEvent(String m_appId, String m_userId, boolean m_status,
			String m_message, String m_category) throws AuditSecurityException {
		// Authentication has no resource, so null is passed and the code is fixed to AUTHENTICATE.
		LoggingEvent lea = new LoggingEvent(m_appId, m_category, m_userId,
				LoggingConstants.AUTHENTICATE, null, m_status, m_message);

		appendToWriters(lea);
	}

	@Override
	public void logEvent(String m_appId, String m_actorId, String m_actionId,
			boolean m_status, String m_message, String m_category) throws AuditSecurityException {
		LoggingEvent lea = new LoggingEvent(m_appId, m_category, m_actorId,
				LoggingConstants.AUTHORIZE, m_actionId, m_status, m_message);

		appendToWriters(lea);
	}

	@Override
	public void logEvent(String m_appId, String m_actorId,
			String m_newTargetId, int m_operationId,
			boolean m_status, String m_message, String m_category) throws AuditSecurityException {
		// Fills only newIDEntityName with the target.
		LoggingEvent lea = new LoggingEvent(m_appId, m_category, m_actorId,
				m_newTargetId, m_operationId, m_status, m_message);

		appendToWriters(lea);
	}

	@Override
	public void logEvent(String m_appId, String m_actorId,
			String m_existingTargetId, String m_newTargetId,
			int m_operationId, boolean m_status, String m_message, String m_category)
			throws AuditSecurityException {
		LoggingEvent lea = new LoggingEvent(m_appId, m_category, m_actorId,
				m_existingTargetId, m_newTargetId, m_operationId, m_status,
				m_message);

		appendToWriters(lea);
	}

	@Override
	public void logEvent(String m_appId, String m_actorId, String m_existingTargetId,
			int m_operationId, String m_newTargetId, boolean m_status,
			String m_message, String m_category) throws AuditSecurityException {
		// Same constructor as the previous overload, reached through a different parameter order;
		// DefaultAuditLogClient uses this one for acl events.
		LoggingEvent lea = new LoggingEvent(m_appId, m_category, m_actorId,
				m_existingTargetId, m_newTargetId, m_operationId,
				m_status, m_message);

		appendToWriters(lea);
	}

	/*
	 * Logs a change to an ACL's inherit flag together with the operation
	 * status to the AuditLog.
	 */
	@Override
	public void logEvent(String m_appId, String m_existingTargetId, String m_operationResource, int m_operationId,
			boolean m_status, boolean m_inheritFlag, String m_message, String m_category)
			throws AuditSecurityException {
		// The parameter named m_existingTargetId fills the executing-user field, and m_inheritFlag
		// fills the operation flag.
		LoggingEvent lea = new LoggingEvent(m_appId, m_category, m_existingTargetId, m_operationResource,
				m_operationId, m_status, m_inheritFlag, m_message);

		appendToWriters(lea);
	}

}
