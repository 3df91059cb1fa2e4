/*
 * Entry points an application calls to record audit events, one method per kind of event.
 * DefaultAuditLogClient implements each by choosing a category and forwarding to a Logger
 * overload.
 */
package com.tibco.security.audit.client;

import com.tibco.security.audit.AuditSecurityException;

public interface AuditLogClient {

	public abstract void logAuthenticationEvent(String m_appId,
			String m_userId, boolean m_status, String m_message)
			throws AuditSecurityException;

	/**
	 * In DefaultAuditLogClient the action id becomes the event's operation resource, and the
	 * operation code is fixed to AUTHORIZE.
	 */
	public abstract void logAuthorizationEvent(String m_appId, String m_actorId,
			String m_actionId, boolean m_status, String m_message)
			throws AuditSecurityException;

	public abstract void logUserManagementEvent(String m_appId,
			String m_actorId, String m_targetId, int m_operationId,
			boolean m_status, String m_message) throws AuditSecurityException;

	/**
	 * Which of the two ids the resulting event keeps depends on the operation code, as
	 * LoggingEvent's three-name constructor decides.
	 */
	public abstract void logUserManagementEvent(String m_appId,
			String m_actorId, String m_existingTargetId,
			String m_newTargetId, int m_operationId, boolean m_status,
			String m_message) throws AuditSecurityException;

	public abstract void logACLManagementEvent(String m_appId,
			String m_actorId, String m_targetId,
			String m_affectedACLId, int m_operationId, boolean m_status, String m_message)
			throws AuditSecurityException;

	/**
	 * Records a change to an acl's inherit setting; the operation code is fixed to
	 * MODIFY_ACL_INHERIT rather than passed in.
	 */
	public abstract void logACLManagementEvent(String m_appId,
			String m_actorId, String m_aclId, boolean m_inheritPerms,
			boolean m_originalInheritPerms, String m_message)
			throws AuditSecurityException;

	/**
	 * Used to add/modify/delete domain related details such as Machines, components
	 * 
	 * @param m_appId
	 * @param m_actorId
	 * @param m_operationId
	 * @param m_affectedACLId
	 * @param m_status
	 * @param m_message
	 * @throws AuditSecurityException
	 */
	public abstract void logDomainEvent(String m_appId,
			String m_actorId, int m_operationId, String m_affectedACLId,
			boolean m_status, String m_message)
			throws AuditSecurityException;

}
