/*
 * Record of one audit event that loggers build and hand to each LogWriter; its fields are set only
 * in constructors. Every constructor stores the application id, category, acting user, operation
 * code, status and message. It then stamps a full US-locale date string and the calling thread's
 * name, so the event reflects where and when it was built, not when it was written. Constructors
 * differ in which of the new name, existing name, resource and flag they fill, and skipped fields
 * stay null or false.
 */
package com.tibco.security.audit;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class LoggingEvent {

	/**
	 * Set once when the class loads, not per event; getStartTime returns this same value.
	 */
	private static long startTime = System.currentTimeMillis();

	private String m_appMessage,
			m_threadName,
			m_timeStamp, m_appId,
			newIDEntityName,
			existingIDEntityName,
			// Hierarchy name - for eg. "User Management",
			// "Authorizations Management" and so on
			m_category,
			// If operation was a user management operations, contains the
			// executing ID entity name else in case of authorize and
			// authenticate operations, contains the acting ID entity name.
			m_executingUser,
			m_operationResource;

	/**
	 * One of the LoggingConstants operation codes; the three-name constructor uses this value to
	 * decide which names to keep.
	 */
	private int m_operation;

	private boolean m_operationStatus;

	/**
	 * Set only by the constructor that takes an operation flag; every other constructor leaves it
	 * false.
	 */
	private boolean m_operationFlag;

	public String getM_existingIDEntityName() {
		return existingIDEntityName;
	}

	public String getM_newIDEntityName() {
		return newIDEntityName;
	}

	public boolean isM_operationFlag() {
		return m_operationFlag;
	}

	public String getM_appId() {
		return m_appId;
	}

	public String getM_appMessage() {
		return m_appMessage;
	}

	public String getM_category() {
		return m_category;
	}

	public String getM_executingUser() {
		return m_executingUser;
	}

	public int getM_operation() {
		return m_operation;
	}

	public String getM_operationResoource() {
		return m_operationResource;
	}

	public boolean isM_operationStatus() {
		return m_operationStatus;
	}

	public String getM_threadName() {
		return m_threadName;
	}

	public String getM_timeStamp() {
		return m_timeStamp;
	}

	/**
	 * Used for authentication, authorization and domain events: the resource string goes into the
	 * operation resource and both entity names stay null. DefaultLogger passes null here for
	 * authentication and the action id for authorization.
	 */
	public LoggingEvent(String m_appId, String m_category,
			String m_executingUser, int m_operation,
			String m_operationResoource,
			boolean m_operationStatus, String m_appMessage)
			throws AuditSecurityException {
		this.m_appId = m_appId;
		this.m_category = m_category;
		this.m_operationResource = m_operationResoource;
		this.m_executingUser = m_executingUser;
		this.m_operation = m_operation;
		this.m_appMessage = m_appMessage;
		this.m_operationStatus = m_operationStatus;

		// A new DateFormat is built per event, and the fixed US locale keeps the timestamp text
		// independent of the default locale.
		m_timeStamp = (DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.US)).format(new Date());
		m_threadName = (Thread.currentThread()).getName();
		
	}

	/**
	 * Stores only the new entity name; the existing entity name and the operation resource stay
	 * null.
	 */
	public LoggingEvent(String m_appId, String m_category,
			String m_executingUser, String newIDEntityName, int m_operation,
			boolean m_operationStatus, String m_appMessage)
			throws AuditSecurityException {
		this.m_appId = m_appId;
		this.m_category = m_category;
		this.m_executingUser = m_executingUser;
		this.newIDEntityName = newIDEntityName;
		this.m_operation = m_operation;
		this.m_appMessage = m_appMessage;
		this.m_operationStatus = m_operationStatus;

		m_timeStamp = (DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.US)).format(new Date());
		m_threadName = (Thread.currentThread()).getName();
	}

	/**
	 * Used for two-target user, role and acl events. What is kept depends on the operation code,
	 * since newIDEntityName is first reset to null.
	 */
	public LoggingEvent(String m_appId, String m_category,
			String m_executingUser, String existingIDEntityName,
			String newIDEntityName, int m_operation,
			boolean m_operationStatus, String m_appMessage)
			throws AuditSecurityException {
		this.m_appId = m_appId;
		this.m_category = m_category;
		this.m_executingUser = m_executingUser;
		this.newIDEntityName = null;
		this.m_operation = m_operation;
		this.m_appMessage = m_appMessage;
		this.m_operationStatus = m_operationStatus;

		// Empty case blocks fall through, so ASSIGN_USER_TO_ROLE, ASSIGN_GROUP_TO_ROLE,
		// CREATE_CHILD_ROLE and CREATE_ROLE reach the role branch. CREATE_USER, DELETE_USER,
		// MODIFY_USER and any unlisted code keep neither name.
		switch (m_operation) {
		case LoggingConstants.CREATE_USER: {
			break;
		}
		case LoggingConstants.ASSIGN_USER_TO_ROLE: {
		}
		case LoggingConstants.ASSIGN_GROUP_TO_ROLE: {
		}
		case LoggingConstants.CREATE_CHILD_ROLE: {
		}
		case LoggingConstants.CREATE_ROLE: {
		}
		case LoggingConstants.DELETE_CHILD_ROLE:
		case LoggingConstants.DELETE_ROLE:
		case LoggingConstants.MODIFY_ROLE:
		case LoggingConstants.ASSIGN_USER_TO_SUPERUSERS:
		case LoggingConstants.REMOVE_GROUP_FROM_ROLE:
		case LoggingConstants.REMOVE_USER_FROM_ROLE:
		case LoggingConstants.REMOVE_USER_FROM_SUPERUSERS:
			// role operations keep both entity names as given
			this.newIDEntityName = newIDEntityName;
			this.existingIDEntityName = existingIDEntityName;
			break;
		// Here the names swap roles. For REMOVE_USER_FROM_ACL with existing "acl1" and new "bob",
		// newIDEntityName becomes "acl1" and the operation resource "bob", while
		// existingIDEntityName stays null.
		case LoggingConstants.CREATE_ACL:
		case LoggingConstants.DELETE_ACL:
		case LoggingConstants.ASSIGN_ROLE_TO_ACL:
		case LoggingConstants.ASSIGN_USER_TO_ACL:
		case LoggingConstants.REMOVE_ROLE_FROM_ACL:
		case LoggingConstants.REMOVE_USER_FROM_ACL:
			// the existing entity parameter carries the acl identifier
			this.newIDEntityName = existingIDEntityName;
			// the new entity parameter is the id affected on this acl
			this.m_operationResource = newIDEntityName;
			break;
		case LoggingConstants.DELETE_USER:
		case LoggingConstants.MODIFY_USER: {
			break;
		}
		default:
		}

		m_timeStamp = (DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.US)).format(new Date());
		m_threadName = (Thread.currentThread()).getName();

	}

	/**
	 * Used for inherit-flag changes: stores the resource and the flag and leaves both entity names
	 * null.
	 */
	public LoggingEvent(String m_appId, String m_category,
			String m_executingUser, String m_operationResource,
			int m_operation, boolean m_operationStatus,
			boolean m_operationFlag, String m_appMessage)
			throws AuditSecurityException {
		this.m_appId = m_appId;
		this.m_category = m_category;
		this.m_executingUser = m_executingUser;
		this.newIDEntityName = null;
		this.m_operation = m_operation;
		this.m_appMessage = m_appMessage;
		this.m_operationStatus = m_operationStatus;
		this.m_operationFlag = m_operationFlag;
		this.m_operationResource = m_operationResource;

		m_timeStamp = (DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.US)).format(new Date());
		m_threadName = (Thread.currentThread()).getName();

	}

	/**
	 * Declared to throw AuditSecurityException, but only returns the load-time value.
	 */
	public static long getStartTime() throws AuditSecurityException {
		return startTime;
	}

	/*
	 * Public methods
	 */
	public String getThreadName() throws AuditSecurityException {
		return m_threadName;
	}
}
