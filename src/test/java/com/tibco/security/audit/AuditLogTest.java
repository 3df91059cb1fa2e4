/*
 * Exercises the client side of audit logging: the default client, the logger factory with
 * DefaultLogger, and the client writer factory. Whether the client finds a server depends on the
 * system property tibco.audit.server.logFile, set to a temp file before each test and cleared
 * after; clearing it mid-test simulates a missing server. Events are compared as pipe-joined
 * fields: category, app, user, operation code, existing entity, new entity, resource, status, flag
 * and message.
 */
package com.tibco.security.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.security.audit.client.AuditLogClient;
import com.tibco.security.audit.client.Logger;
import com.tibco.security.audit.client.impl.ClientLogWriterFactoryImpl;
import com.tibco.security.audit.client.impl.DefaultAuditLogClient;
import com.tibco.security.audit.client.impl.DefaultLogger;
import com.tibco.security.audit.client.impl.LoggerFactoryImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuditLogTest {

	/** The audit log server stand-in writes to the file this property names. */
	private static final String SERVER_LOG = "tibco.audit.server.logFile";
	/**
	 * One temp file serves the whole class and is deleted at JVM exit; logged reads only the
	 * newest lines, so earlier tests' lines do not matter.
	 */
	private static final File log = newLog();

	private static File newLog() {
		try {
			File f = File.createTempFile("audit", ".log");
			f.deleteOnExit();
			return f;
		} catch (Exception e) {
			// createTempFile throws a checked IOException, which a static field initialiser cannot
			// pass on.
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void startServer() {
		System.setProperty(SERVER_LOG, log.getPath());
	}

	@After
	public void stopServer() {
		System.clearProperty(SERVER_LOG);
	}

	/** The server's lines from the n-th last on, without timestamp and thread. */
	private static List<String> logged(int n) throws Exception {
		List<String> lines = Files.readAllLines(log.toPath());
		List<String> out = new ArrayList<String>();
		// Takes the last n lines and fails if the file has fewer. Each line is split into at most
		// three tab-separated parts, the third part is kept, and its remaining tabs become '|':
		// "t\tth\tA\tb" gives "A|b".
		for (String l : lines.subList(lines.size() - n, lines.size())) {
			out.add(l.split("\t", 3)[2].replace('\t', '|'));
		}
		return out;
	}

	private static String describe(LoggingEvent e) {
		// Same field order as the server lines, so both are compared with the same expected
		// strings; String.valueOf turns the int code and the booleans into text.
		return String.join("|", e.getM_category(), e.getM_appId(), e.getM_executingUser(),
				String.valueOf(e.getM_operation()), e.getM_existingIDEntityName(), e.getM_newIDEntityName(),
				e.getM_operationResoource(), String.valueOf(e.isM_operationStatus()),
				String.valueOf(e.isM_operationFlag()), e.getM_appMessage());
	}

	/**
	 * Writer that only records events in memory, for checks without a server.
	 */
	private static class Recorder implements LogWriter {
		final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		public String getName() { return "rec"; }
		public void doAppend(LoggingEvent event) { events.add(event); }
		public void close() { }
	}

	@Test
	public void defaultClientSendsEachEventToTheServer() throws Exception {
		// With the property gone, getDefaulClient must throw AuditSecurityException.
		System.clearProperty(SERVER_LOG);
		try {
			DefaultAuditLogClient.getDefaulClient();
			fail("no audit log server");
		} catch (AuditSecurityException expected) {
		}
		startServer();
		AuditLogClient c = DefaultAuditLogClient.getDefaulClient();
		// A second call returns the same client instance.
		assertSame(c, DefaultAuditLogClient.getDefaulClient());
		c.logAuthenticationEvent("app", "alice", true, "login");
		c.logAuthorizationEvent("app", "alice", "read", false, "denied");
		c.logUserManagementEvent("app", "admin", "bob", LoggingConstants.CREATE_USER, true, "u1");
		c.logUserManagementEvent("app", "admin", "r1", "r2", LoggingConstants.CREATE_CHILD_ROLE, true, "u2");
		c.logACLManagementEvent("app", "admin", "bob", "acl1", LoggingConstants.ASSIGN_USER_TO_ACL, true, "a1");
		c.logACLManagementEvent("app", "admin", "acl1", true, false, "a2");
		c.logDomainEvent("app", "admin", LoggingConstants.CREATE_DOMAIN_MACHINE, "host1", false, "d");
		// The expected codes show what each call records: authentication is 21 with no entities,
		// and user creation puts bob in the new-entity field with code 0.
		assertEquals(Arrays.asList(
				"Authentication|app|alice|21|null|null|null|true|false|login",
				"Authorization|app|alice|22|null|null|read|false|false|denied",
				"User Management|app|admin|0|null|bob|null|true|false|u1",
				"User Management|app|admin|6|r1|r2|null|true|false|u2",
				"Authorizations Management|app|admin|30|null|acl1|bob|true|false|a1",
				"Authorizations Management|app|admin|32|null|null|acl1|false|true|a2",
				"Domain Management|app|admin|15|null|null|host1|false|false|d"), logged(7));
	}

	@Test
	public void serverInitializedFollowsTheServer() {
		// The property set by @Before makes this true, and clearing it makes the next call false,
		// so the answer follows the property at call time.
		assertTrue(DefaultAuditLogClient.isLogServerInitialized());
		System.clearProperty(SERVER_LOG);
		assertFalse(DefaultAuditLogClient.isLogServerInitialized());
	}

	@Test
	public void loggerFactoryAndDefaultLoggerDeliverEveryOverload() throws Exception {
		LoggerFactoryImpl f = new LoggerFactoryImpl();
		Logger l = f.createSimpleLogger("L");
		// Asking again for the same name returns the same logger, and an unknown name gives null.
		assertSame(l, f.createSimpleLogger("L"));
		assertSame(l, f.getLogger("L"));
		assertNull(f.getLogger("M"));
		Iterator<Logger> all = f.getCurrentLoggers();
		assertSame(l, all.next());
		assertFalse(all.hasNext());

		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.err is captured and restored in finally, so later output is not lost even if
		// logEvent throws.
		System.setErr(new PrintStream(buf, true));
		try {
			l.logEvent("app", "alice", true, "lost", LoggingConstants.AUTHENTICATION_CATEGORY);
		} finally {
			System.setErr(err);
		}
		assertTrue(buf.toString().contains("No Writers have been added for Audit Log"));

		Recorder old = new Recorder(), rec = new Recorder();
		l.addLogWriter(old);
		l.addLogWriter(rec);
		assertEquals(Collections.singletonList(rec), Collections.list(l.getAllWriters()));
		String cat = LoggingConstants.DEPLOYMENT_MANAGEMENT_CATEGORY;
		l.logEvent("app", "alice", true, "m1", cat);
		l.logEvent("app", "alice", "read", true, "m2", cat);
		// This overload puts "t" in the new-entity field with DELETE_USER recorded as code 1.
		l.logEvent("app", "bob", "t", LoggingConstants.DELETE_USER, false, "m3", cat);
		l.logEvent("app", "bob", "r1", "r2", LoggingConstants.ASSIGN_USER_TO_ROLE, true, "m4", cat);
		l.logEvent("app", "bob", LoggingConstants.DELETE_DOMAIN_COMPONENT, "c1", true, "m5", cat);
		// Here acl2 lands in the new-entity field and r3 in the resource.
		l.logEvent("app", "bob", "acl2", LoggingConstants.REMOVE_ROLE_FROM_ACL, "r3", true, "m6", cat);
		// The expected line has status true and flag false, whereas logACLManagementEvent(...,
		// true, false, ...) above gives status false and flag true.
		l.logEvent("app", "bob", "acl3", LoggingConstants.MODIFY_ACL_INHERIT, true, false, "m7", cat);
		List<String> got = new ArrayList<String>();
		for (LoggingEvent e : rec.events) {
			got.add(describe(e));
		}
		assertEquals(Arrays.asList(
				cat + "|app|alice|21|null|null|null|true|false|m1",
				cat + "|app|alice|22|null|null|read|true|false|m2",
				cat + "|app|bob|1|null|t|null|false|false|m3",
				cat + "|app|bob|9|r1|r2|null|true|false|m4",
				cat + "|app|bob|19|null|null|c1|true|false|m5",
				cat + "|app|bob|24|null|acl2|r3|true|false|m6",
				cat + "|app|bob|32|null|null|acl3|true|false|m7"), got);
		assertTrue(old.events.isEmpty());
	}

	@Test
	public void clientWriterFactoryReachesTheServer() throws Exception {
		ClientLogWriterFactoryImpl f = new ClientLogWriterFactoryImpl();
		System.clearProperty(SERVER_LOG);
		try {
			// Without a server, creation fails and W is not registered, so getWriter returns null.
			f.createClientWriter("W");
			fail("no audit log server");
		} catch (AuditSecurityException expected) {
		}
		assertNull(f.getWriter("W"));
		startServer();
		LogWriter w = f.createClientWriter("W");
		assertSame(w, f.createClientWriter("W"));
		assertSame(w, f.getWriter("W"));
		assertSame(w, f.getCurrentWriters().next());
		try {
			// createWriter always throws on the client factory.
			f.createWriter("X");
			fail("client factory creates no server writers");
		} catch (AuditSecurityException expected) {
		}
		// An event appended straight to the writer shows up as one server line with code 22.
		w.doAppend(new LoggingEvent("app", LoggingConstants.AUTHORIZATION_CATEGORY, "carol",
				LoggingConstants.AUTHORIZE, "write", true, "w"));
		assertEquals(Collections.singletonList("Authorization|app|carol|22|null|null|write|true|false|w"), logged(1));
	}

	@Test
	public void eventKeepsNoEntityNamesForUserOperations() throws Exception {
		Recorder rec = new Recorder();
		DefaultLogger l = new DefaultLogger("E");
		l.addLogWriter(rec);
		// For MODIFY_USER both entity names are dropped: the line shows null|null with code 2.
		l.logEvent("app", "eve", "old", "new", LoggingConstants.MODIFY_USER, true, "x",
				LoggingConstants.USER_MANAGEMENT_CATEGORY);
		LoggingEvent e = rec.events.get(0);
		assertEquals("User Management|app|eve|2|null|null|null|true|false|x", describe(e));
		assertEquals(Thread.currentThread().getName(), e.getThreadName());
		assertEquals(e.getThreadName(), e.getM_threadName());
		// The timestamp must start with a weekday name, a month word, a day number and a
		// four-digit year.
		assertTrue(e.getM_timeStamp().matches("\\w+day, \\w+ \\d+, \\d{4} .*"));
		assertTrue(LoggingEvent.getStartTime() <= System.currentTimeMillis());
	}
}
