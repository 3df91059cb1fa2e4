/*
 * Name-keyed cache of Logger instances: createSimpleLogger returns the existing DefaultLogger for
 * a name, or creates and stores one.
 */
package com.tibco.security.audit.client.impl;

import com.tibco.security.audit.client.Logger;
import com.tibco.security.audit.client.LoggerFactory;

import java.util.Hashtable;
import java.util.Iterator;

public class LoggerFactoryImpl implements LoggerFactory {

	protected Hashtable<String, Logger> m_currentLoggers = new Hashtable<String, Logger>();

	@Override
	public Iterator<Logger> getCurrentLoggers() {
		return m_currentLoggers.values().iterator();
	}

	@Override
	public Logger getLogger(String name) {
		return m_currentLoggers.get(name);
	}

	@Override
	public synchronized Logger createSimpleLogger(String name) {
		Logger l = this.getLogger(name);

		if (l == null) {
			l = new DefaultLogger(name);
			m_currentLoggers.put(name, l);
		}

		return l;
	}
}
