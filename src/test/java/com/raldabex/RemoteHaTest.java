/*
 * Runs two dummy servers with one light each, a remote server with password, control and filter
 * "dum", a counter data logger and master high availability naming this machine's IPv4 address as
 * the slave. The first test uses the HTTPS rio routes, which see only dum; the second sends
 * requests from the slave address through fromLocal, since the HA routes answer that partner
 * alone, and is skipped when there is no such address.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 7: the remote server routes (rioget, rioset, riodlget; HTTPS and password) and the high availability
 * routes, which answer only the partner's address: this machine's own non-loopback address plays the slave
 * (the master address is a documentation address that nothing contacts).
 */
class RemoteHaTest {

	/**
	 * Sent as the last "*" field of each rio query.
	 */
	static final String PWD = "rio-secret1";
	static InetAddress local;

	@BeforeAll
	static void start() throws Exception {
		// Keeps the last up, non-loopback, non-link-local IPv4 address; stays null when there is
		// none.
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(n.getInetAddresses()))
				if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress() && n.isUp())
					local = a;
		TestRuntime.start("ioServers = dum, other", "ioServersType.dum = dummy", "ioServersOptions.dum = lights=1",
				"ioServersType.other = dummy", "ioServersOptions.other = lights=1",
				"RemoteServerPassword = " + PWD, "RemoteServerAddress = 127.0.0.1", "RemoteServerControl = true",
				"RemoteServerIOFilter = dum", "DataLoggers = meter", "DataLoggers.meter.Type = counter",
				"SysLogServerPort = " + TestRuntime.freePort(), "haMode = master", "haMasterIP = 192.0.2.1",
				"haSlaveIP = " + (local == null ? "192.0.2.2" : local.getHostAddress()));
		TestRuntime.startIoServer("dum");
		TestRuntime.startIoServer("other");
		// Waits until the second dummy has published, so the filter test sees both servers.
		TestRuntime.awaitIo("other.light.1", "0");
	}

	private static String rio(String path) throws Exception {
		// The true flag sends the request over the secure port, as the remote routes expect.
		return TestRuntime.request(true, "GET", path, null, null).text();
	}

	// a GET from this machine's own address
	private static TestRuntime.Response fromLocal(String path) throws Exception {
		// The URL uses the local address so the server sees the slave's address rather than
		// 127.0.0.1.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + local.getHostAddress() + ":" + TestRuntime.port + path).openConnection();
		// Identity encoding keeps the body uncompressed for byte comparison.
		c.setRequestProperty("Accept-Encoding", "identity");
		TestRuntime.Response r = new TestRuntime.Response();
		r.code = c.getResponseCode();
		r.headers = c.getHeaderFields();
		// On an error status getInputStream throws IOException, which the assertThrows calls rely
		// on.
		InputStream in = c.getInputStream();
		r.body = in.readAllBytes();
		return r;
	}

	@Test
	void remoteServerReadsAndControlsWithinItsFilter() throws Exception {
		assertEquals("0", TestRuntime.awaitIo("dum.light.1", "0"));
		// Only I/O keys inside the filter are listed.
		String s = rio("/x/rioget?1*0*" + PWD);
		assertTrue(s.contains("\"dum.light.1\":\"0\"") && !s.contains("\"other.light.1\":\""), s);
		assertEquals("ack", rio("/x/rioset?io*dum.light.1*1*" + PWD));
		assertEquals("1", TestRuntime.awaitIo("dum.light.1", "1"));
		// Setting a key outside the filter is refused and leaves it unchanged.
		assertThrows(IOException.class, () -> rio("/x/rioset?io*other.light.1*1*" + PWD), "outside the filter");
		assertEquals("0", SystemState.ioGet("other.light.1"));
		// The key form sets a script variable instead of an I/O key.
		assertEquals("ack", rio("/x/rioset?key*$remote*on*" + PWD));
		assertEquals("on", SystemState.varGet("$remote"));
		DataLogger.update("meter", 5.0);
		DataLogger.update("meter", 7.5);
		String d = rio("/x/riodlget?meter*0*" + PWD);
		// After readings 5.0 and 7.5 the series ends with 2.5 and 7.5.
		assertTrue(d.startsWith("{\"datalogger\":{\"name\":\"meter\",\"type\":\"counter\"") && d.contains(",2.5,7.5]"), d);
		// a wrong password gets no reply (one request: the client would retry a GET)
		try (Socket c = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket("127.0.0.1", TestRuntime.sslPort)) {
			c.getOutputStream().write("GET /x/rioget?1*0*wrong-pass HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
			assertEquals(-1, c.getInputStream().read());
		}
	}

	@Test
	void highAvailabilityRoutesAnswerThePartnerOnly() throws Exception {
		assumeTrue(local != null, "no non-loopback IPv4 address on this machine");
		String list = fromLocal("/x/hafileslist").text();
		String[] lines = list.split("\r\n");
		// The list opens with the start timestamp and ends with "*0 ***END***".
		assertEquals(Long.toString(SystemState.startTimeStampGet()), lines[0]);
		assertEquals("*0 ***END***", lines[lines.length - 1]);
		// Each file line is "F", the modification time, a space and the relative path.
		assertTrue(list.contains("F" + Paths.get("raldabex.ini").toFile().lastModified() + " raldabex.ini\r\n"), list);
		assertTrue(list.contains(" www/basic/pin.hsc\r\n") && !list.contains(" data/") && !list.contains(" logs/"), list);
		assertArrayEquals(Files.readAllBytes(Paths.get("www/basic/pin.hsc")), fromLocal("/x/hafile/www%2Fbasic%2Fpin.hsc").body);
		// A path escaping the served tree with ".." is refused.
		assertThrows(IOException.class, () -> fromLocal("/x/hafile/..%2Fpom.xml"));
		SystemState.varSet("$kept!", "a b");
		SystemState.varSet("$temp", "x");
		String vars = fromLocal("/x/havarslist?0").text();
		// Only the variable named with "!" is listed, upper-cased and URL-encoded, with a number
		// and its form-encoded value "a+b".
		assertTrue(vars.matches("%24KEPT%21 \\d+ a\\+b\r\n\\*\\*\\*END\\*\\*\\*\r\n"), vars);
		// With Long.MAX_VALUE as the start no variable is newer, so only the end marker comes
		// back.
		assertEquals("***END***\r\n", fromLocal("/x/havarslist?" + Long.MAX_VALUE).text());
		assertThrows(IOException.class, () -> TestRuntime.get("/x/hafileslist", null), "not the partner");
		// the master asks the slave to step down
		assertEquals("error", fromLocal("/x/haslaverelease").text(), "a master is not released");
		// Switching this runtime to the slave role with the local address as master lets the same
		// request succeed and clear the active state.
		Configuration.haMode = -1;
		Configuration.haMasterIP = local;
		SystemState.haActiveStateSet(true);
		assertEquals("ack", fromLocal("/x/haslaverelease").text());
		assertFalse(SystemState.haActiveStateGet());
	}
}
