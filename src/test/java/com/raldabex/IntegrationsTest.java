/*
 * Boots one runtime with an IFTTT-type I/O server and a counter data logger, loads an events file
 * whose rules and script functions answer the vcall, httpcall and raw routes, and logs in once;
 * both tests share that runtime and key. The first test covers call events, script-built replies
 * and webhook posts, then stops the hook server, so posts after that fail while the value already
 * stored stays. The second checks the web log, certificate download, server-side drawing and the
 * data logger JSON.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 8: vcall, plain httpcall, raw GET/POST, ifttt, weblog, raldabex.pem, draw.<fmt> and getdatalogger. */
class IntegrationsTest {

	/**
	 * Session key from the setup login, sent as the cookie by get().
	 */
	static String key;
	/**
	 * Monitor thread of the "ift" server; callsHooksAndRawRequests sets its quit flag and joins
	 * it, so the server is gone after that test.
	 */
	static ioMonitor hook;

	@BeforeAll
	static void start() throws Exception {
		// The password "hookpass" is the path segment every /ifttt post must carry to be accepted.
		TestRuntime.start("ioServers = ift", "ioServersType.ift = ifttt", "ioServersAuth.ift.Password = hookpass", "DataLoggers = meter", "DataLoggers.meter.Type = counter");
		// The PBX rule fires on a call from 100 to 200, "HTTP ping" on an httpcall with query
		// ping, httpCallEvent answers only the query "hello" (null otherwise), and httpRawEvent
		// builds a complete HTTP reply whose Content-Length is the length of its own body.
		TestRuntime.write("events.txt", String.join("\n",
				"PBX 100 = 200 : $pbx = called",
				"HTTP ping : $http = pinged",
				"function httpCallEvent(host, secure, query) : { return query == 'hello' ? 'world ' + host : null; }",
				"function httpRawEvent(host, secure, version, method, gzip, ctype, query, session, userid, body) : {",
				"  var b = method + ' ' + query + ' ' + userid + ' [' + body + ']';",
				"  return version + ' 200 OK\\r\\nContent-Length: ' + b.length + '\\r\\nContent-Type: text/plain\\r\\n\\r\\n' + b; }", ""));
		// Loaded before the I/O server starts and before any request, so the routes find the rules
		// and functions.
		events.eventsFileCheckLoad();
		hook = TestRuntime.startIoServer("ift");
		key = TestRuntime.login();
	}

	private static String get(String path) throws Exception {
		return TestRuntime.get(path, key).text();
	}

	@Test
	void callsHooksAndRawRequests() throws Exception {
		// The route only acknowledges; the rule runs on its own, so the variable is awaited rather
		// than read.
		assertEquals("ack", TestRuntime.get("/x/vcall/100@pbx.lan/200@pbx.lan", null).text());
		assertEquals("called", TestRuntime.awaitVar("$pbx", "called"));
		assertEquals("ack", TestRuntime.get("/x/vcall?from=101&to=201", null).text());
		// Without a "to" number the call cannot be matched and the route answers "error".
		assertEquals("error", TestRuntime.get("/x/vcall?from=101", null).text());
		assertEquals("world 127.0.0.1", TestRuntime.get("/x/httpcall?hello", null).text());
		assertEquals("ack", TestRuntime.get("/x/httpcall?ping", null).text());
		assertEquals("pinged", SystemState.varGet("$http"));
		// "nobody" matches no rule and httpCallEvent returns null for it, which gives a 404 with
		// body "error".
		TestRuntime.Response r = TestRuntime.get("/x/httpcall?nobody", null);
		assertEquals(404, r.code);
		assertEquals("error", r.text());
		// raw: the user script writes the whole reply
		assertEquals("GET a=1 admin []", get("/x/raw?a=1"));
		// With no query the script concatenates null, so the reply shows "null".
		assertEquals("POST null admin []", TestRuntime.request(false, "POST", "/x/raw", key, new byte[0]).text());
		assertEquals("POST b admin [data]", TestRuntime.request(false, "POST", "/x/raw?b", key, "data".getBytes()).text());
		// IFTTT: a post to the hook lands in the receiving I/O server, only with its password and while it runs
		assertEquals("ack", TestRuntime.request(true, "POST", "/ifttt/hookpass?doorbell", null, "Ring".getBytes()).text());
		assertEquals("Ring", TestRuntime.awaitIo("ift.httpPostData.doorbell", "Ring"));
		// With no query the empty body goes to ift.httpPostData itself.
		assertEquals("ack", TestRuntime.request(true, "POST", "/ifttt/hookpass", null, new byte[0]).text());
		assertEquals("", TestRuntime.awaitIo("ift.httpPostData", ""));
		assertThrows(java.io.IOException.class, () -> TestRuntime.request(true, "POST", "/ifttt/wrong?doorbell", null, "x".getBytes()));
		// The server is stopped here, waiting up to 15 s for its thread, so the next post finds no
		// receiver.
		hook.quit = true;
		hook.join(15000);
		assertThrows(java.io.IOException.class, () -> TestRuntime.request(true, "POST", "/ifttt/hookpass?doorbell", null, "x".getBytes()));
		// The value stored before the stop remains readable.
		assertEquals("Ring", SystemState.ioGet("ift.httpPostData.doorbell"));
	}

	@Test
	void logCertificateDrawingAndDatalogger() throws Exception {
		// The query is level 1 and the URL-encoded text; the reply carries only CRLF, and getlog
		// then shows the text.
		assertEquals("\r\n", get("/x/weblog?1.hello%20web"));
		assertTrue(get("/x/getlog?20*0").contains("hello web"));
		String pem = get("/x/raldabex.pem");
		assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"), pem);
		// The /home/ path gets the certificate without any login.
		assertEquals(pem, TestRuntime.get("/home/raldabex.pem", null).text(), "the URL key instead of a login");
		// with a root redirect set (server/raldabex.ini) a browser gets it before its login, in one reply
		String prepared = TestRuntime.get("/main/pin.home", null).header("Set-Cookie").replaceAll(".*key=([^;]+).*", "$1");
		assertEquals(pem, TestRuntime.get("/x/raldabex.pem", prepared).text());
		// Asked twice so a repeated request with the same prepared key also gets the certificate.
		assertEquals(pem, TestRuntime.get("/x/raldabex.pem", prepared).text());
		// The query is width*height*script: an 80×40 PNG with a red pie arc drawn inside the box
		// from 10,10 of size 20×20.
		TestRuntime.Response r = TestRuntime.get("/x/draw.PNG?80*40*" + URLEncoder.encode("arc(10,10,20,20,0,360,'pie','0,0,0','255,0,0');", "UTF-8"), key);
		assertEquals("image/png", r.header("Content-type"));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(r.body));
		assertEquals(80, img.getWidth());
		// Pixel (17,24) lies inside that pie; masking drops alpha, leaving red 0xff0000.
		assertEquals(0xff0000, img.getRGB(17, 24) & 0xffffff);
		// A script that does not parse gives 404 rather than an image.
		assertEquals(404, TestRuntime.get("/x/draw.png?80*40*nonsense", key).code);
		// Two readings; the listing reports the last one, 7.5, formatted with two decimals.
		DataLogger.update("meter", 5.0);
		DataLogger.update("meter", 7.5);
		String all = get("/x/getdatalogger?");
		assertTrue(all.startsWith("{\"dataloggers\":[{\"name\":\"meter\",\"type\":\"counter\",\"value\":7.50,"), all);
		// Naming one logger gives the single-logger form, which includes its hour grouping.
		String one = get("/x/getdatalogger?meter.c1");
		assertTrue(one.startsWith("{\"datalogger\":{\"name\":\"meter\",\"type\":\"counter\"") && one.contains(",\"groupby\":\"hour\""), one);
	}
}
