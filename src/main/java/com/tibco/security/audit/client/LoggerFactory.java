/*
 * Creates and looks up named Logger instances; LoggerFactoryImpl reuses one logger per name.
 */
package com.tibco.security.audit.client;

import java.util.Iterator;

public interface LoggerFactory {

	public abstract Iterator<Logger> getCurrentLoggers();

	public abstract Logger getLogger(String m_name);

	public abstract Logger createSimpleLogger(String m_name);

}
