/*
 * Exercises the administration web routes with a key from TestRuntime.login, on a runtime whose
 * only I/O server is the system one. Setup loads an events file whose single rule uses an unknown
 * trigger, which gives geteventserrors one error to report. usersAndPuk walks saveadmin through
 * creating, updating and deleting a user and changing the caller's own PUK, and puts the PUK back
 * afterwards. The second test covers logs, status, time, styles, dictionaries and kill, then
 * repeats routes with a non-admin user's key to check each refusal.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 5: the admin routes. saveadmin network and password and setsystemtime change this machine: only their
 * refusals are run here (a password of the wrong form, a malformed date).
 */
class WebAdminTest {

	static String key;

	@BeforeAll
	static void start() throws Exception {
		TestRuntime.start("ioServers = sys", "ioServersType.sys = system");
		TestRuntime.write("events.txt", "NOSUCHTRIGGER x : $a = 1\n");
		events.eventsFileCheckLoad();
		key = TestRuntime.login();
	}

	private static String get(String path) throws Exception {
		return TestRuntime.get(path, key).text();
	}

	@Test
	void usersAndPuk() throws Exception {
		// Fields after new are id, code, PUK, admin flag, enabled flag and comma-separated pages.
		// The getusers reply and the later auth with code*PUK bear out this order.
		assertEquals("ack", get("/x/saveadmin?new:eve:4444:5555:true:true:main,other"));
		assertEquals("error", get("/x/saveadmin?new:eve:4444:5555:true:true"), "the user exists");
		String u = get("/x/getusers");
		assertTrue(u.contains("{\"pages\":[\"main\",\"other\"],\"admin\":true,\"id\":\"eve\",\"enabled\":true}"), u);
		assertEquals("ack", get("/x/saveadmin?update:eve:4445:5556:false:true"));
		// An update without the pages field clears them to null.
		assertTrue(get("/x/getusers").contains("{\"pages\":null,\"admin\":false,\"id\":\"eve\",\"enabled\":true}"));
		// Login with code*PUK needs no cookie; the updated pair 4445*5556 is accepted.
		assertEquals("authorized", TestRuntime.get("/x/auth?4445*5556", null).text());
		// The admin may neither update nor delete the account its own key belongs to.
		assertEquals("noself", get("/x/saveadmin?update:admin:1:2:true:true"));
		assertEquals("noself", get("/x/saveadmin?delete:admin"));
		// any user changes its own PUK, with the old one
		assertEquals("error", get("/x/saveadmin?puk:0000:9999"));
		// The admin's PUK moves from 5678 to 9999, the login with 1234*9999 confirms it, and the
		// next call puts 5678 back.
		assertEquals("ack", get("/x/saveadmin?puk:5678:9999"));
		assertEquals("authorized", TestRuntime.get("/x/auth?1234*9999", null).text());
		assertEquals("ack", get("/x/saveadmin?puk:9999:5678"));
		assertEquals("ack", get("/x/saveadmin?delete:eve"));
		assertFalse(get("/x/getusers").contains("eve"));
		assertEquals("error", get("/x/saveadmin?password:short"));
		assertEquals("error", get("/x/saveadmin?unknown:x"));
	}

	@Test
	void logsStatusTimeSkinFilesAndKill() throws Exception {
		assertEquals("ack", get("/x/setlog?verbose*1.x"));
		assertTrue(Configuration.verboseLog);
		String log = get("/x/getlog?50*0");
		assertTrue(log.contains("\"verbose\":1") && log.contains("verbose enabled"), log);
		assertEquals("ack", get("/x/setlog?verbose*0"));
		String e = get("/x/geteventserrors");
		// The pattern requires exactly one error entry: line "1" with a message, from the events
		// file written in setup.
		assertTrue(e.matches("\\{\"timestamp\":\\d+,\"errors\":\\[\\[\"1\",\"[^\"]+\"\\]\\]\\}"), e);
		assertEquals("{\"errors\":[]}", get("/x/geteventserrors?nosuch.txt"));
		String net = get("/x/getnetwork");
		// The reply depends on this machine: it is a JSON object starting with dns only when
		// /etc/network/interfaces is readable.
		assertEquals(new File("/etc/network/interfaces").canRead(), net.startsWith("{\"dns\":"), net);
		// the system I/O server fills the status
		TestRuntime.startIoServer("sys");
		// Waits for any value of disk.free.percent, so the status has been filled before it is
		// read.
		TestRuntime.awaitIo("sys.disk.free.percent", null);
		String s = get("/x/getsystemstatus");
		assertTrue(s.contains("\"start.time\":\"" + SystemState.startTimeStampGet() + "\"") && s.contains("\"disk.free.percent\""), s);
		String t = get("/x/getsystemtime");
		assertTrue(t.contains("\"year\":\"" + Calendar.getInstance().get(Calendar.YEAR) + "\""), t);
		// A malformed date is refused; a valid one would change this machine's clock.
		assertEquals("error", get("/x/setsystemtime?2030*1"));
		String css = get("/x/getstylecss?skin=basic&color=red&font=serif.x");
		assertTrue(css.contains("font-family: serif; background: #fff; color: red;"), css);
		// A skin name that climbs to a parent path is refused.
		assertEquals("error", get("/x/getstylecss?skin=../basic"));
		String d = get("/x/getdictionary?basic");
		assertTrue(d.contains("<obj id=\"label\"><![CDATA[<span class=\"label\"") && !d.contains("<!--"), d);
		assertEquals("error", get("/x/getdictionary?nosuch"));
		assertEquals("ack", get("/x/kill"));
		// kill only raises the exit flag. Resetting it lets the non-admin check at the end show
		// that kill leaves the flag untouched.
		assertTrue(SystemState.exitRequest);
		SystemState.exitRequest = false;
		// a user that is no admin
		assertEquals("ack", get("/x/saveadmin?new:joe:7777:8888:false:true"));
		// The non-admin key is cut from the Set-Cookie header that the auth reply sets.
		String joe = TestRuntime.get("/x/auth?7777*8888", null).header("Set-Cookie").replaceAll(".*key=([^;]+).*", "$1");
		for (String p : new String[] { "/x/getstylecss?skin=basic", "/x/getdictionary?basic", "/x/setsystemtime?auto", "/x/getlog?1*0", "/x/setlog?verbose*1", "/x/geteventserrors", "/x/getui?a%2Eb.x", "/x/getvars" })
			assertEquals("noaccess", TestRuntime.get(p, joe).text(), p);
		// Refusals differ by route: noaccess for most, while network and saveadmin answer null,
		// status answers an empty object and kill answers error.
		assertEquals("null", TestRuntime.get("/x/getnetwork", joe).text());
		assertEquals("{\"systemstatus\":{}}", TestRuntime.get("/x/getsystemstatus", joe).text());
		assertEquals("null", TestRuntime.get("/x/saveadmin?new:x:1:2:true:true", joe).text());
		assertEquals("error", TestRuntime.get("/x/kill", joe).text());
		assertFalse(SystemState.exitRequest);
	}
}
