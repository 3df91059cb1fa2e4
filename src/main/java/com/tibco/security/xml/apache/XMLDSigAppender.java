/*
 * Sends log4j events to a PrintStream while it is attached to the root logger: activate() attaches
 * it and marks it active, deActivate() detaches it, and append() writes each event in TTCC layout.
 * It uses its own layout, so requiresLayout() reports false.
 */
package com.tibco.security.xml.apache;

import java.io.PrintStream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.TTCCLayout;
import org.apache.log4j.spi.LoggingEvent;

/** Custom appender that prints root logger messages to a PrintStream while active */
public class XMLDSigAppender extends AppenderSkeleton {
	
	protected PrintStream m_ps;
	protected boolean m_bActive;
	protected Layout m_layOut;
	
	public XMLDSigAppender(PrintStream ps) {
		this.m_ps = ps;
		m_bActive = false;
		m_layOut = new TTCCLayout();
	}
	
	protected void append(final LoggingEvent event) {
		m_ps.println(m_layOut.format(event));
		
		// TTCCLayout leaves throwables out of its formatted text, so any stack trace lines are
		// printed here after the event line.
		if (m_layOut.ignoresThrowable()) {
		      String[] s = event.getThrowableStrRep();
		      if (s != null) {
		        int len = s.length;
		        for(int i = 0; i < len; i++)
		          m_ps.println(s[i]);
		      }
		}
	}
	public void activate() {
		Logger logger = Logger.getRootLogger();
		logger.addAppender( this );
		m_bActive = true;
	}
	public void deActivate() {
		Logger root = Logger.getRootLogger();
		root.removeAppender( this );
		m_bActive = false;
	}
	
	public boolean isActive() { return m_bActive; }
	public boolean requiresLayout() { return false; }
	
	/**
	 * Only the reference is dropped; the stream itself is not closed here.
	 */
	public void close() {
		m_ps = null;
	}

}
