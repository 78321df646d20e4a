package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTest {

	@BeforeAll
	static void start() throws Exception {
		TestRuntime.start();
	}

	@Test
	void pinAndPukLogInAndLogoutLocks() throws Exception {
		String key = TestRuntime.login();
		assertEquals("{", TestRuntime.get("/x/getusers", key).text().substring(0, 1));
		assertEquals("error", TestRuntime.get("/x/auth?9999", key).text());
		assertTrue(TestRuntime.get("/x/logout?logout", key).text().startsWith("logout"));
		assertEquals("authenticate", TestRuntime.get("/x/getusers", key).text());
	}
}
