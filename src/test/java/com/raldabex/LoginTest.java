/*
 * Exercises the login flow of a default runtime: PIN and PUK pairs sent to /x/auth, the key cookie
 * they bind, logout and lock, the pin and login pages with the root redirect, and refusals for
 * missing keys, wrong PINs and a non-admin user. All tests share the runtime and its user table,
 * and the admin PIN 1234 with PUK 5678 is what the auth queries use; cookie() extracts the key
 * from each reply's Set-Cookie.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 1: login and sessions (/x/auth, /x/logout, pin/login pages, root redirect) and the auth failure paths. */
class LoginTest {

	@BeforeAll
	static void start() throws Exception {
		TestRuntime.start();
	}

	/**
	 * Returns null without a Set-Cookie header, otherwise the text after "key=" up to the first
	 * ";".
	 */
	private static String cookie(TestRuntime.Response r) {
		String c = r.header("Set-Cookie");
		return c == null ? null : c.substring(c.indexOf("key=") + 4).split(";")[0];
	}

	@Test
	void pinAndPukLogInAndLogoutLocks() throws Exception {
		String key = TestRuntime.login();
		// A reply starting with "{" is the JSON user list, so the key is logged in.
		assertEquals("{", TestRuntime.get("/x/getusers", key).text().substring(0, 1));
		// a new browser needs the PUK; a bound key the PIN alone
		assertEquals("puk", TestRuntime.get("/x/auth?1234", null).text());
		assertEquals("error", TestRuntime.get("/x/auth?1234*0000", null).text());
		// A bound key with a wrong PIN is refused without yet asking for the PUK.
		assertEquals("error", TestRuntime.get("/x/auth?9999", key).text());
		assertTrue(TestRuntime.get("/x/logout?logout", key).text().startsWith("logout"));
		assertEquals("authenticate", TestRuntime.get("/x/getusers", key).text());
		// After logout the same key is unlocked by the PIN alone and comes back in Set-Cookie.
		TestRuntime.Response r = TestRuntime.get("/x/auth?1234.x", key);
		assertEquals("authorized", r.text());
		assertEquals(key, cookie(r), "the PIN unlocks the same key again");
		// three wrong PINs ask for the PUK again
		for (int i = 0; i < 2; i++)
			assertEquals("error", TestRuntime.get("/x/auth?1111", key).text());
		// The third wrong PIN in a row switches to "puk"; the right PIN alone then still gets
		// "puk" until the PUK is sent with it.
		assertEquals("puk", TestRuntime.get("/x/auth?1111", key).text());
		assertEquals("puk", TestRuntime.get("/x/auth?1234", key).text());
		assertEquals("authorized", TestRuntime.get("/x/auth?1234*5678", key).text());
		// lock forgets the key
		r = TestRuntime.get("/x/logout?lock", key);
		assertEquals("lock", r.text());
		// Lock overwrites the cookie with VOID, so the old key no longer authenticates.
		assertEquals("VOID", cookie(r));
		assertEquals("authenticate", TestRuntime.get("/x/getstate?0", key).text());
	}

	@Test
	void pinAndLoginPagesInBothUrlFormsAndRootRedirect() throws Exception {
		String base = "http://127.0.0.1:" + TestRuntime.port;
		// The root path redirects to /home/main.
		TestRuntime.Response r = TestRuntime.get("/", null);
		assertEquals(302, r.code);
		assertEquals(base + "/home/main", r.header("Location"));
		// not logged in: the pin URL sends to the login URL with a prepared key
		r = TestRuntime.get("/main/pin.home", null);
		assertEquals(302, r.code);
		assertEquals(base + "/main/login.home", r.header("Location"));
		String prepared = cookie(r);
		assertNotNull(prepared);
		assertEquals("authenticate", TestRuntime.get("/x/getusers", prepared).text());
		r = TestRuntime.get("/main/login.home", prepared);
		assertEquals(200, r.code);
		assertTrue(r.text().contains("<title>main - login</title>") && r.text().contains("/x/auth?"), r.text());
		// The short /home form without login redirects to its .login variant, which also serves
		// the form.
		assertEquals(base + "/home/main.login", TestRuntime.get("/home/main", prepared).header("Location"));
		assertTrue(TestRuntime.get("/home/main.login", prepared).text().contains("/x/auth?"));
		// logged in: the page itself, its directives gone and its placeholders filled
		r = TestRuntime.get("/x/auth?1234*5678", prepared);
		String key = cookie(r);
		// Logging in from a prepared key issues a new key.
		assertNotEquals(prepared, key);
		String page = TestRuntime.get("/main/pin.home", key).text();
		// A served page has its "<!--#" directives removed and its skin placeholder filled.
		assertTrue(page.contains("<h1>main</h1>") && page.contains("getstylecss?skin=basic") && !page.contains("<!--#"), page);
		assertEquals(page, TestRuntime.get("/home/main", key).text());
		assertEquals(base + "/main/pin.home", TestRuntime.get("/main/login.home", key).header("Location"));
		assertEquals(base + "/home/main", TestRuntime.get("/home/main.login", key).header("Location"));
		// "nocontent" gives 200 with an empty body.
		r = TestRuntime.get("/main/pin.home?nocontent", key);
		assertEquals(200, r.code);
		assertEquals(0, r.body.length);
	}

	@Test
	void noKeyWrongPinAndNonAdminAreRefused() throws Exception {
		String admin = TestRuntime.login();
		// Adds a second user whose PIN 1111 and PUK 2222 are used below; the update at the end
		// changes only the last field to false, after which that user is refused.
		assertEquals("ack", TestRuntime.get("/x/saveadmin?new:bob:1111:2222:false:true", admin).text());
		// no key at all: the connection is closed without a reply
		assertThrows(IOException.class, () -> TestRuntime.get("/x/getusers", null));
		// getstate without a key answers "authenticate" instead of closing the connection.
		assertEquals("authenticate", TestRuntime.get("/x/getstate?0", null).text());
		// The PIN and PUK must belong to the same user.
		assertEquals("error", TestRuntime.get("/x/auth?1234*2222", null).text(), "PIN of one user, PUK of another");
		String bob = cookie(TestRuntime.get("/x/auth?1111*2222", null));
		assertEquals("noaccess", TestRuntime.get("/x/getlog?10*0", bob).text());
		assertEquals("noaccess", TestRuntime.get("/x/files?ls*www", bob).text());
		// A non-admin deleting admin gets "null".
		assertEquals("null", TestRuntime.get("/x/saveadmin?delete:admin", bob).text());
		assertEquals("error", TestRuntime.get("/x/kill", bob).text());
		// The refused kill leaves exitRequest false, so the shared runtime keeps running.
		assertFalse(SystemState.exitRequest);
		// a user disabled by the admin is refused at once
		assertEquals("ack", TestRuntime.get("/x/saveadmin?update:bob:1111:2222:false:false", admin).text());
		assertThrows(IOException.class, () -> TestRuntime.get("/x/getusers", bob));
	}
}
