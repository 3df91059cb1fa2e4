/*
 * Shared constants for the audit log. The category names become a LoggingEvent's category, the key
 * strings name log settings, and the integer operation codes are carried by events and switched on
 * by LoggingEvent's three-name constructor.
 */
package com.tibco.security.audit;

public interface LoggingConstants {

	/**
	 * DefaultAuditLogClient passes one of these strings per method, for example
	 * AUTHENTICATION_CATEGORY for every authentication event.
	 */
	public final String USER_MANAGEMENT_CATEGORY = "User Management";
	public final String ACL_MANAGEMENT_CATEGORY = "Authorizations Management";
	public final String AUTHENTICATION_CATEGORY = "Authentication";
	public final String AUTHORIZATION_CATEGORY = "Authorization";
	public final String DEPLOYMENT_MANAGEMENT_CATEGORY = "Deployment Management";
	public final String DOMAIN_MANAGEMENT_CATEGORY = "Domain Management";

	/**
	 * Key names for log file, generation, append, enable and locale settings; interface fields are
	 * implicitly public static final.
	 */
	public final String LOG_FILE = "LogFile";
	public final String LOG_GENERATIONS = "LogGenerations";
	public final String LOG_GENERATION_SIZE = "LogGenerationSize";
	public final String LOG_CONFIG_PROPS_FILE = "LOG_PROPERTIES_FILE_NAME";
	public final String LOG_APPEND_FILE = "AppendLogOutput";
	public final String IS_LOG_ENABLED = "LogEnabled";
	public final String LOG_FILE_LOCALE_COUNTRY = "LogFileLocaleCountry";
	public final String LOG_FILE_LOCALE_LANGUAGE = "LogFileLocaleLanguage";

	// Operations
	public final int CREATE_USER = 0;
	/**
	 * Operation codes need not be contiguous, but each must stay distinct, because LoggingEvent
	 * uses them as switch case labels and a duplicate value would fail compilation.
	 */
	public final int DELETE_USER = 1;
	public final int MODIFY_USER = 2;

	public final int CREATE_ROLE = 3;
	public final int DELETE_ROLE = 4;
	public final int MODIFY_ROLE = 5;
	public final int CREATE_CHILD_ROLE = 6;
	public final int DELETE_CHILD_ROLE = 7;

	public final int ASSIGN_USER_TO_ROLE = 9;

	public final int CREATE_ACL = 10;
	public final int DELETE_ACL = 11;

	public final int CREATE_DOMAIN_MACHINE = 15;
	public final int DELETE_DOMAIN_MACHINE = 16;
	public final int MODIFY_DOMAIN_MACHINE = 17;
	public final int CREATE_DOMAIN_COMPONENT = 18;
	public final int DELETE_DOMAIN_COMPONENT = 19;
	public final int MODIFY_DOMAIN_COMPONENT = 20;

	public final int AUTHENTICATE = 21;
	public final int AUTHORIZE = 22;

	public final int REMOVE_USER_FROM_ACL = 23;
	public final int REMOVE_ROLE_FROM_ACL = 24;
	public final int REMOVE_GROUP_FROM_ROLE = 25;
	public final int REMOVE_USER_FROM_ROLE = 26;
	public final int ASSIGN_USER_TO_SUPERUSERS = 27;
	public final int REMOVE_USER_FROM_SUPERUSERS = 28;
	public final int ASSIGN_GROUP_TO_ROLE = 29;
	public final int ASSIGN_USER_TO_ACL = 30;
	public final int ASSIGN_ROLE_TO_ACL = 31;
	/**
	 * DefaultAuditLogClient uses this code when an acl's inherit setting changes.
	 */
	public final int MODIFY_ACL_INHERIT = 32;

}
