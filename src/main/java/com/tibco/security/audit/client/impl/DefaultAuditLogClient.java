/*
 * Process-wide audit client that wires one "Default" logger to a "Default" SimpleAuditLogWriter
 * and sends each event type to one Logger overload with a fixed category. getDefaulClient creates
 * it lazily, and init must run before any log method because the logger field is null until then.
 * Each method below only rearranges arguments, so the overload it reaches decides which
 * LoggingEvent field each value ends in.
 */
package com.tibco.security.audit.client.impl;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.LoggingConstants;
import com.tibco.security.audit.client.AuditLogClient;
import com.tibco.security.audit.client.Logger;
import com.tibco.security.audit.client.LoggerFactory;

public class DefaultAuditLogClient implements AuditLogClient {

	LoggerFactory loggerFactory = null;
	Logger logger = null;

	static AuditLogClient defaultClient = null;

	/**
	 * Returns the shared <code>AuditLogClient</code> instance, creating and
	 * initializing it on first use
	 * 
	 * @throws AuditSecurityException
	 */
	public static AuditLogClient getDefaulClient()
			throws AuditSecurityException {
		if (defaultClient == null) {
			// Assigned only once init succeeds, so a failed first call is retried by the next one.
			DefaultAuditLogClient client = new DefaultAuditLogClient();
			client.init();
			defaultClient = client;
		}
		return defaultClient;
	}

	public static boolean isLogServerInitialized() {
		return SimpleAuditLogWriter.isLogServerInitialized();
	}

	protected DefaultAuditLogClient() {

	}

	/**
	 * Fails with AuditSecurityException if SimpleAuditLogWriter.init cannot reach its delegate
	 * factory; the writer is then never registered.
	 */
	protected void init() throws AuditSecurityException {
		loggerFactory = new LoggerFactoryImpl();
		logger = loggerFactory.createSimpleLogger("Default");

		SimpleAuditLogWriter writer = new SimpleAuditLogWriter("Default");
		writer.init();

		logger.addLogWriter(writer);
	}

	@Override
	public void logACLManagementEvent(String m_appId, String m_actorId,
			String m_targetId, String m_affectedACLId, int m_operationId,
			boolean m_status, String m_message) throws AuditSecurityException {
		// Argument order selects DefaultLogger's (String, String, String, int, String, ...)
		// overload, so the acl id arrives as the existing name and the target as the new one. For
		// acl codes, LoggingEvent then stores the acl id as newIDEntityName and the target as the
		// operation resource.
		logger.logEvent(m_appId, m_actorId, m_affectedACLId, m_operationId,
				m_targetId, m_status, m_message, LoggingConstants.ACL_MANAGEMENT_CATEGORY);
	}

	@Override
	public void logACLManagementEvent(String m_appId, String m_actorId,
			String m_aclId, boolean m_inheritPerms,
			boolean m_originalInheritPerms, String m_message)
			throws AuditSecurityException {
		// The original inherit value travels in the status position and the new value in the flag
		// position, so the event's status holds the original setting and its flag the new one.
		logger.logEvent(m_appId, m_actorId, m_aclId,
				LoggingConstants.MODIFY_ACL_INHERIT, m_originalInheritPerms,
				m_inheritPerms, m_message, LoggingConstants.ACL_MANAGEMENT_CATEGORY);
	}

	@Override
	public void logAuthenticationEvent(String m_appId, String m_userId,
			boolean m_status, String m_message) throws AuditSecurityException {
		logger.logEvent(m_appId, m_userId, m_status, m_message, LoggingConstants.AUTHENTICATION_CATEGORY);
	}

	@Override
	public void logAuthorizationEvent(String m_appId, String m_actorId,
			String m_actionId, boolean m_status, String m_message)
			throws AuditSecurityException {
		logger.logEvent(m_appId, m_actorId, m_actionId, m_status, m_message, LoggingConstants.AUTHORIZATION_CATEGORY);
	}
	    @Override
	    public void logDomainEvent( String m_appId, String m_actorId, 
	    		int m_operationId, 
	    		String m_affectedACLId, boolean m_status, 
	    		String m_message) throws AuditSecurityException
	    {
	    	// The int before the id selects the overload that stores the affected id as the
	    	// operation resource.
	    	logger.logEvent(m_appId, m_actorId, m_operationId, m_affectedACLId, m_status, m_message, LoggingConstants.DOMAIN_MANAGEMENT_CATEGORY);
	    }
	
	@Override
	public void logUserManagementEvent(String m_appId, String m_actorId,
			String m_targetId, int m_operationId, boolean m_status,
			String m_message) throws AuditSecurityException {
		// Reaches the single-target overload, which stores the target as the new entity name only.
		logger.logEvent(m_appId, m_actorId, m_targetId, m_operationId, m_status,
				m_message, LoggingConstants.USER_MANAGEMENT_CATEGORY);
		
	}

	@Override
	public void logUserManagementEvent(String m_appId, String m_actorId,
			String m_existingTargetId, String m_newTargetId, int m_operationId,
			boolean m_status, String m_message) throws AuditSecurityException {
		logger.logEvent(m_appId, m_actorId, m_existingTargetId, m_newTargetId,
				m_operationId, m_status, m_message, LoggingConstants.USER_MANAGEMENT_CATEGORY);
	}	
}
