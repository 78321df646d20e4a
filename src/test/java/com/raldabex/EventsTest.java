/*
 * Drives the event engine end to end. Each test writes events.txt and any side files through load,
 * which gives the file a new modification time and calls eventsFileCheckLoad. The test then raises
 * triggers by setting variables, IO points, DMX channels or UI requests, or by calling eventsExec
 * directly, and polls the variables the actions set. The setup starts an SMTP server, an HTTP
 * server and a listening socket, then starts the runtime with every device the event lines name,
 * so those lines parse. Program state is static, so every variable uses the $P9_ prefix, and each
 * load replaces all earlier events.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

/** The event language (events.txt and the files beside it) and the user code (plug-ins, script callbacks, user). */
class EventsTest {

	/**
	 * The server MAIL actions deliver to; its port is passed to the runtime as SmtpPort.
	 */
	static GreenMail smtp;
	/**
	 * Records the last request's Authorization header and body, and answers "pong <method>
	 * <body>", which the URL trigger lines match against.
	 */
	static HttpServer web;
	static ServerSocket comm;
	/**
	 * Written on the HTTP server's thread and read by the test only after a URL trigger has been
	 * seen to fire.
	 */
	static String webAuth, webBody;
	/**
	 * Base modification time for events.txt: each load adds 2000 ms, so every load is seen as a
	 * change, and the errors JSON reports this value as its timestamp.
	 */
	static long stamp = System.currentTimeMillis();

	@BeforeAll
	static void start() throws Exception {
		smtp = new GreenMail(new ServerSetup(TestRuntime.freePort(), "127.0.0.1", "smtp"));
		smtp.start();
		// Port 0 lets the system choose; the URL lines read the chosen port back through
		// web.getAddress().
		web = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", x -> {
			webAuth = x.getRequestHeaders().getFirst("Authorization");
			webBody = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] b = ("pong " + x.getRequestMethod() + " " + webBody).getBytes(StandardCharsets.UTF_8);
			// Only the path /missing gets 404; every other path gets 200. For example, a POST with
			// body "a b" is answered with "pong POST a b".
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		web.start();
		// CommPort c1 is configured with this address and port; the actions test accepts one
		// connection here and reads what the COMM action sends.
		comm = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		// Declares every device an event line names (dummy IO server, DMX, camera, timer, data
		// logger, location base, comm port, SMTP), so those lines load without errors.
		TestRuntime.start("userLog = true", "ioServers = dummy", "ioServersType.dummy = dummy",
				"dmxServers = d1", "dmxServersIP.d1 = 127.0.0.1", "dmxServersPort = " + TestRuntime.freePort(),
				"Cameras = cam1", "Camera.cam1.URL = http://127.0.0.1:" + TestRuntime.freePort() + "/image.jpg",
				"Timers = t1", "DataLoggers = dl1", "DataLoggers.dl1.Type = range",
				"LocationBases = home", "LocationGeo.home = 45.0 9.0 100",
				"CommPorts = c1", "CommPort.c1.Type = server", "CommPort.c1.IP = 127.0.0.1", "CommPort.c1.Port = " + comm.getLocalPort(),
				"SmtpName = 127.0.0.1", "SmtpPort = " + smtp.getSmtp().getPort());
		// IO dummy.* points can only be set and read once this server runs.
		TestRuntime.startIoServer("dummy");
	}

	@AfterAll
	static void stop() throws Exception {
		smtp.stop();
		web.stop(0);
		comm.close();
	}

	/** Writes events.txt (and path/text pairs beside it), drops the other event files of earlier loads and reloads. */
	static void load(String main, String... more) throws Exception {
		// The else belongs to the inner if: in a directory every child is deleted, while a plain
		// file, such as the plug-in events file, is deleted itself. Only this load's files remain.
		for (File f : new File[] { new File("events"), new File("plugins/p9/events.txt") })
			if (f.isDirectory())
				for (File c : f.listFiles())
					c.delete();
			else
				f.delete();
		TestRuntime.write("events.txt", main);
		for (int i = 0; i < more.length; i += 2)
			TestRuntime.write(more[i], more[i + 1]);
		// Without a newer modification time eventsFileCheckLoad treats the file as unchanged and
		// skips the reload, as the end of the first test checks.
		new File("events.txt").setLastModified(stamp += 2000); // a new modification time for each load
		events.eventsFileCheckLoad();
	}

	/**
	 * Polls every 100 ms for about 10 s and returns the last value read, so assertEquals shows
	 * what was there on a timeout (null if the variable was never set).
	 */
	static String await(String var, String value) throws InterruptedException {
		String v = null;
		for (int i = 0; i < 100 && !value.equals(v = SystemState.varGet(var)); i++)
			Thread.sleep(100);
		return v;
	}

	/**
	 * The condition is read once more after the loop, so the result matches the final state even
	 * when the loop ended on its count.
	 */
	static boolean waitFor(java.util.function.BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++)
			Thread.sleep(100);
		return c.getAsBoolean();
	}

	/**
	 * ISO-8859-1 decodes any byte sequence; a file that cannot be read adds an empty string rather
	 * than failing.
	 */
	static String logs() throws Exception {
		try (Stream<Path> s = Files.walk(Path.of("logs"))) {
			return s.filter(Files::isRegularFile).map(p -> {
				try {
					return Files.readString(p, StandardCharsets.ISO_8859_1);
				} catch (Exception e) {
					return "";
				}
			}).collect(Collectors.joining());
		}
	}

	static String user(String key, String command) throws Exception {
		return TestRuntime.get("/x/virtualremote?" + command + ".1", key).text();
	}

	@Test
	void filesLoadWithInitEventsAndErrorsAndReloadOnChange() throws Exception {
		// The main file holds a trailing # comment, a quoted # kept as text, and an action list
		// continued on the next line after a comma. It also holds a line with no separator, an
		// unknown event and an unknown action. The ~ file and the _unsafe file must be skipped;
		// the plug-in folder's events.txt must load.
		load(String.join("\n",
				"INIT : $P9_INIT = main   # a comment",
				"INIT : $P9_MULTI = \"a#b\",",
				"   $P9_MULTI2 = c",
				"this line has no separator",
				"FOO bar : $P9_BAD = 1",
				"USER p9x : FROBNICATE = 1",
				"USER p9x : $P9_X = 1",
				""),
				"events/extra.txt", "INIT : $P9_EXTRA = 1\n",
				"events/~skipped.txt", "INIT : $P9_SKIPPED = 1\n",
				"events/old_unsafe.txt", "INIT : $P9_SKIPPED = 1\n",
				"plugins/p9/events.txt", "INIT : $P9_PLUGINFILE = 1\n");
		assertEquals("main", await("$P9_INIT", "main"));
		assertEquals("a#b", SystemState.varGet("$P9_MULTI"));
		assertEquals("c", SystemState.varGet("$P9_MULTI2"));
		assertEquals("1", await("$P9_EXTRA", "1"));
		assertEquals("1", await("$P9_PLUGINFILE", "1"));
		// Both skipped files set this one variable, so null shows that neither ran.
		assertNull(SystemState.varGet("$P9_SKIPPED"));

		String key = TestRuntime.login();
		// Each error is a [line, message] pair, URL-encoded: spaces become + and ':' becomes %3A.
		String errors = TestRuntime.get("/x/geteventserrors", key).text();
		assertTrue(errors.contains("[\"4\",\"missing+event+%3A+action+separator"), errors);
		assertTrue(errors.contains("[\"5\",\"event+format+error%3A+FOO+bar\"]"), errors);
		assertTrue(errors.contains("[\"6\",\"action+format+error%3A+FROBNICATE+%3D+1\"]"), errors);
		// Splitting on "],[" gives one part per pair, so three parts means only the fourth, fifth
		// and sixth lines of events.txt failed.
		assertEquals(3, errors.split("\\],\\[").length, errors);
		// The line with the unknown action is dropped, while the valid line with the same USER key
		// still loads, so eventsExec finds exactly one event.
		assertEquals(1, events.eventsExec("USER" + "p9x", 0, 0, null), "the good line after the bad ones");
		// The errors of one file can be asked for by its path.
		assertTrue(TestRuntime.get("/x/geteventserrors?events/extra.txt", key).text().endsWith("\"errors\":[]}"));

		// a change reloads all the files: the old events are gone
		SystemState.varSet("$P9_EXTRA", "0");
		load("USER p9y : $P9_Y = 1\n", "events/extra.txt", "INIT : $P9_EXTRA = 2\n");
		assertEquals("2", await("$P9_EXTRA", "2"));
		// A reload rebuilds the event list from the files: p9x is no longer defined, so nothing
		// runs.
		assertEquals(0, events.eventsExec("USER" + "p9x", 0, 0, null));
		assertEquals(1, events.eventsExec("USER" + "p9y", 0, 0, null));
		assertEquals("{\"timestamp\":" + stamp + ",\"errors\":[]}", events.eventsErrorsJSONGet(null));
		SystemState.varSet("$P9_EXTRA", "0");
		// The modification time has not changed, so nothing is reloaded; the pause below gives
		// INIT the time it would need to reset the variable if it ran.
		events.eventsFileCheckLoad(); // no change, no reload: INIT does not run again
		Thread.sleep(300);
		assertEquals("0", SystemState.varGet("$P9_EXTRA"));
	}

	@Test
	void triggersFireFromTheirSourcesWithConditions() throws Exception {
		// The current time as HHmm, for example 14:07 gives 1407. The two TIME lines split the day
		// at this minute, so only the "yes" line can match.
		int now = Integer.parseInt(new java.text.SimpleDateFormat("HHmm").format(new java.util.Date()));
		load(String.join("\n",
				"$P9_A > 5 AND NOT ($P9_B = \"x\" OR $P9_B *= zz) : $P9_COND = yes",
				"$P9_C = 1 OR $P9_C = 2 AND $P9_D = 1 : $P9_ORDER = yes",
				"$P9_P >= 50% : $P9_PCT = yes",
				"$P9_NUM *= 23 : $P9_CONTAINS = yes",
				"IO dummy.lamp = 1 : $P9_IO = on",
				"USER p9key = go : $P9_USER = ok, UISESSIONSET lbl.text = \"mine\"",
				"DAY : $P9_DAY = day",
				"NIGHT : $P9_DAY = night",
				"TIME >= " + String.format("%04d", now) + " AND TIME < 2400 : $P9_TIME = yes",
				"TIME < " + String.format("%04d", now) + " : $P9_TIME = no",
				"HTTP p9hello : $P9_HTTP = called",
				"PAGE proj = home : $P9_PAGE = seen",
				"LOGIN admin : $P9_LOGIN = in",
				"LOGOUT admin : $P9_LOGIN = out",
				"DMX 5 = ON : $P9_DMX = on",
				"LOCATIONGEO admin = home : $P9_GEO = inside",
				"SECURITY panel = ON \"2\" : $P9_SEC = armed",
				"SECURITY panel = ALARM 2 : $P9_SEC = alarm",
				"HAACTIVE : $P9_HA = active",
				""));
		// B is set before A so that A's trigger sees B = "abzzc": A > 5 holds, but B contains zz,
		// so NOT (...) is false.
		SystemState.varSet("$P9_B", "abzzc");
		SystemState.varSet("$P9_A", "7");
		Thread.sleep(500);
		assertNull(SystemState.varGet("$P9_COND"), "NOT (... OR $P9_B *= zz) is false");
		// B alone matches neither test, so setting A again fires the event with the condition
		// true.
		SystemState.varSet("$P9_B", "y");
		SystemState.varSet("$P9_A", "8");
		assertEquals("yes", await("$P9_COND", "yes"));
		// D is set before C: the line reads as (C=1 OR C=2) AND D=1, left to right, so with D = 0
		// nothing fires. P = 0.2 is also below 50%, which is compared as 0.5.
		SystemState.varSet("$P9_D", "0");
		SystemState.varSet("$P9_C", "1");
		SystemState.varSet("$P9_P", "0.2");
		Thread.sleep(500);
		assertNull(SystemState.varGet("$P9_ORDER"), "(C=1 OR C=2) AND D=1: left to right");
		assertNull(SystemState.varGet("$P9_PCT"));
		SystemState.varSet("$P9_P", "0.5");
		assertEquals("yes", await("$P9_PCT", "yes"));
		// *= also works on numbers: 1234 contains 23.
		SystemState.varSet("$P9_NUM", "1234");
		assertEquals("yes", await("$P9_CONTAINS", "yes"), "*= between numbers");

		SystemState.ioSet("dummy.lamp", "on");
		assertEquals("on", await("$P9_IO", "on"));
		String key = TestRuntime.login();
		assertEquals("ack", user(key, "go@p9key"));
		assertEquals("ok", await("$P9_USER", "ok"));
		assertEquals("mine", SystemState.uiGet(key + "/1", "lbl", "text"));
		// The value goes true and then false, so the last change is to night and fires NIGHT; the
		// switch back fires DAY.
		SystemState.daylightSet(true);
		SystemState.daylightSet(false);
		assertEquals("night", await("$P9_DAY", "night"));
		SystemState.daylightSet(true);
		assertEquals("day", await("$P9_DAY", "day"));
		// A TIME trigger is raised here by hand instead of waiting for the minute clock.
		events.eventsExec("TIME", 0, 0, null); // as the minute clock raises it
		assertEquals("yes", await("$P9_TIME", "yes"));
		assertEquals("ack", TestRuntime.get("/x/httpcall?p9hello", null).text());
		// Requesting the page state for proj/home raises PAGE; the login above already raised
		// LOGIN admin.
		TestRuntime.get("/x/getstate?0.7.proj.home.0", key);
		assertEquals("seen", await("$P9_PAGE", "seen"));
		assertEquals("in", await("$P9_LOGIN", "in"));
		TestRuntime.get("/x/logout?logout", key);
		assertEquals("out", await("$P9_LOGIN", "out"));
		// A new session for the calls after logout.
		key = TestRuntime.login();
		// A level of 200 counts as ON for the DMX 5 line.
		SystemState.dmxSet(5, 200);
		assertEquals("on", await("$P9_DMX", "on"));
		// A position a few metres from the home base configured at start makes admin inside.
		TestRuntime.get("/x/location?lat=45.0001,lon=9.0001,alt=0,speed=0,course=0,ah=10,av=10,as=0,ac=0", key);
		assertEquals("inside", await("$P9_GEO", "inside"));
		// a Tecnoalarm panel as its driver registers and raises it
		PluginsWrapper.register("panel", Configuration.TECNOALARM, new Object());
		SystemState.ioWrite("panel.program.2.status", "day");
		SystemState.ioWrite("panel.program.2.alarm", "0");
		events.eventsExec("SECURITY" + "panel", 0, 0, null);
		assertEquals("armed", await("$P9_SEC", "armed"));
		SystemState.ioWrite("panel.program.2.alarm", "1");
		events.eventsExec("SECURITY" + "panel", 0, 0, null);
		assertEquals("alarm", await("$P9_SEC", "alarm"));
		SystemState.haActiveStateSet(true);
		assertEquals("active", await("$P9_HA", "active"));
	}

	@Test
	void actionsDoTheirWork() throws Exception {
		// Taken before load: the USERTIMERSET line and the timers.data check both use this hour
		// and minute.
		Calendar c = Calendar.getInstance();
		String url = "\"http://127.0.0.1:" + web.getAddress().getPort();
		TestRuntime.write("p9/a.wav", "RIFF");
		// Maps a phrase to USER p9nlpkey on; NLPEngine.load must read it before the NLP action
		// runs.
		TestRuntime.write("nlp.ini", "switch p9 lights on = USER p9nlpkey on\n");
		NLPEngine.load();
		// Worked values: N 7, +5 gives 12, *2 gives 24; R 10/3, round 2 gives 3.33; F formatted
		// 0.0 gives 3.1; S "a b" c gives "a bc", +"!" gives "a bc!"; M 17 % 5 gives 2. PING 500 =
		// error checks that a bare number is not taken as a host.
		load(String.join("\n",
				"USER p9vars : $P9_N = 7, $P9_N + 5, $P9_N * 2, $P9_R = 10, $P9_R / 3, $P9_R round 2,",
				"  $P9_F = 3.14159, $P9_F format 0.0, $P9_S = \"a b\" c, $P9_S + \"!\", $P9_M = 17, $P9_M % 5, $P9_IOV = IO dummy.l1",
				"USER p9io : IO dummy.l1 = ON, IO dummy.l2 dummy.l3 = FLIP",
				"USER p9ui : UISET lbl.text = \"v=\" $P9_N, UISESSIONSET lbl.text = \"mine\"",
				"USER p9log : LOG = \"p9 log line \" $P9_N, FILELOG p9/file.log = \"p9 file \" $P9_N",
				"USER p9wait : WAIT = 0.5",
				"USER p9user : USER p9chain = hello",
				"USER p9chain = hello : $P9_CHAIN = yes",
				"USER p9url : URL get " + url + "/get\", URL post admin:secret " + url + "/post\" text/plain \"a%20b\"",
				"URL " + url + "/get\" = 200 : $P9_URLGET = 200",
				"URL " + url + "/post\" *= \"pong post a b\" : $P9_URLPOST = yes",
				"USER p9mail : MAIL to@p9.test = from@p9.test \"p9 subject\" \"line one\" $P9_N",
				"USER p9ping : PING 127.0.0.1 = 500",
				"PING 127.0.0.1 = ok : $P9_PING = ok",
				"PING 500 = error : $P9_BOGUS = yes",
				"USER p9dl : DATALOGGER dl1 = 12.5, DATALOGGER dl1 = file log p9/dl.log",
				"USER p9ut : USERTIMERSET t1 = true " + c.get(Calendar.HOUR_OF_DAY) + " " + c.get(Calendar.MINUTE) + " 2 12345",
				"USER p9dmx : DMX 10 11 = 200, DMX 12 = DMX 10, DMX 11 = OFF",
				"USER p9cam : CAMERA cam1 = 10",
				"CAMERA cam1 : $P9_CAM = rec",
				"USER p9audio : AUDIO web1 = file p9/a.wav",
				"USER p9comm : COMM c1 = 70390a",
				"USER p9nlp : NLP = \"please switch the p9 lights on\"",
				"USER p9nlpkey = on : $P9_NLP = yes",
				"USER p9leak : LEAK water = period 0, LEAK water = 1, LEAK water = 2",
				"LEAK water = on : $P9_LEAK = on",
				"USER p9ha : HAACTIVE = false",
				"USER p9never : DATESET = IO dummy.date", // loads; never run here: it would set this machine's clock
				""));
		// Every line loaded, including DATESET, which is never run.
		assertEquals("{\"timestamp\":" + stamp + ",\"errors\":[]}", events.eventsErrorsJSONGet(null));
		Thread audio = new AudioServer();
		audio.setDaemon(true);
		audio.start();
		// p9io runs and is awaited first so that dummy.l1 is already 1 when p9vars copies it into
		// $P9_IOV.
		assertEquals(1, events.eventsExec("USER" + "p9io", 0, 0, null));
		assertEquals("1", TestRuntime.awaitIo("dummy.l1", "1"));
		// The extra argument "s1" is the session the UISESSIONSET action writes to.
		for (String k : new String[] { "p9vars", "p9ui", "p9log", "p9user", "p9url", "p9mail", "p9ping", "p9dl", "p9ut",
				"p9dmx", "p9cam", "p9audio", "p9comm", "p9nlp", "p9leak" })
			assertEquals(1, events.eventsExec("USER" + k, 0, 0, null, "s1"), k);

		assertEquals("1", SystemState.varGet("$P9_IOV"));
		assertEquals("24", SystemState.varGet("$P9_N"));
		assertEquals("3.33", SystemState.varGet("$P9_R"));
		assertEquals("3.1", SystemState.varGet("$P9_F"));
		assertEquals("a bc!", SystemState.varGet("$P9_S"));
		assertEquals("2", SystemState.varGet("$P9_M"));
		// FLIP of a point with no value gives 0.
		assertEquals("0", TestRuntime.awaitIo("dummy.l2", "0"), "FLIP of an unknown point");
		assertEquals("v=24", SystemState.uiGet("lbl", "text"));
		assertEquals("mine", SystemState.uiGet("s1", "lbl", "text"));
		assertEquals("yes", await("$P9_CHAIN", "yes"));
		assertTrue(Files.readString(Path.of("p9/file.log")).endsWith(" p9 file 24\r\n"));
		assertTrue(logs().contains("p9 log line 24"));
		// eventsExec returns only after the WAIT action, so at least 500 ms pass.
		long t = System.currentTimeMillis();
		events.eventsExec("USER" + "p9wait", 0, 0, null);
		assertTrue(System.currentTimeMillis() - t >= 500);

		assertEquals("200", await("$P9_URLGET", "200"));
		assertEquals("yes", await("$P9_URLPOST", "yes"));
		assertEquals("a b", webBody);
		// The admin:secret pair in the URL post action becomes a Basic Authorization header.
		assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("admin:secret".getBytes()), webAuth);
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		jakarta.mail.internet.MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("p9 subject", m.getSubject());
		assertTrue(GreenMailUtil.getBody(m).contains("line one"));
		assertEquals("ok", await("$P9_PING", "ok"));
		// PING 500 names no host, so that line never fires.
		assertNull(SystemState.varGet("$P9_BOGUS"), "the timeout is no host");
		assertTrue(Files.readString(Path.of("p9/dl.log")).contains("12.5"));
		// USERTIMERSET t1 is stored in timers.data as "t1=1 <hour> <minute> 2 ...".
		assertTrue(Files.readString(Path.of("timers.data")).matches("(?s).*t1=1 " + c.get(Calendar.HOUR_OF_DAY) + " " + c.get(Calendar.MINUTE) + " 2 .*"));
		assertEquals(200, SystemState.dmxGet(10));
		// DMX 10 and 11 go to 200, then DMX 12 copies channel 10, and channel 11 is set to OFF,
		// which gives 0.
		assertEquals(0, SystemState.dmxGet(11));
		assertEquals(200, SystemState.dmxGet(12));
		assertEquals("rec", await("$P9_CAM", "rec"));
		// AUDIO to web1 leaves exactly one __webaudio_ file in TMPDIR.
		assertTrue(waitFor(() -> {
			String[] w = raldabex.TMPDIR.list((d, n) -> n.startsWith("__webaudio_"));
			return w != null && w.length == 1;
		}), "queued for the web clients");
		// Blocks until the comm port c1 connects; the COMM value arrives as the three bytes
		// checked below.
		try (Socket s = comm.accept()) {
			InputStream in = s.getInputStream();
			assertArrayEquals(new byte[] { 'p', '9', '\n' }, in.readNBytes(3));
		}
		assertEquals("yes", await("$P9_NLP", "yes"));
		assertEquals("on", await("$P9_LEAK", "on"));
		// HAACTIVE = false forces a master inactive; it acts only in master mode
		Configuration.haMode = 1;
		events.eventsExec("USER" + "p9ha", 0, 0, null);
		Configuration.haMode = 0;
		assertTrue(SystemState.haForceInactiveStateGet());
	}

	@Test
	void scriptsSeeTheTriggerAndShareInitCode() throws Exception {
		// INIT defines p9tag for the later scripts. The scripts also read triggerKey, triggerValue
		// and sessionId, and IOEvent and userCommand are script callbacks.
		load(String.join("\n",
				"INIT : {",
				"  function p9tag(x) { return 'js:' + x; }",
				"}",
				"USER p9js : {",
				"  varSet('$P9_JS', p9tag(triggerKey + '/' + triggerValue + '/' + sessionId));",
				"}",
				"USER p9throw : { if (triggerKey != null) throw 'boom'; }",
				"USER p9throw : $P9_AFTER = yes",
				"USER p9bad : { var x = ; }",
				"function IOEvent(name, value) : { if (name == 'dummy.js') varSet('$P9_CB', name + '=' + value); }",
				"function userCommand(session, userid, key, value) : { if (key == 'p9cmd') return '{\"js\":' + value + '}'; }",
				""));
		// Scripts are test-run at load, but that run sets nothing.
		assertNull(SystemState.varGet("$P9_JS"), "the test run at load changes nothing");
		String key = TestRuntime.login();
		assertEquals("ack", user(key, "hi@p9js"));
		// The key and value reach the script in capitals (USERP9JS, HI), and the session as key +
		// "/1".
		assertEquals("js:USERP9JS/HI/" + key + "/1", await("$P9_JS", "js:USERP9JS/HI/" + key + "/1"));
		// The first p9throw line throws; the second line with the same key must still run.
		events.eventsExec("USER" + "p9throw", 0, 0, null);
		assertEquals("yes", await("$P9_AFTER", "yes"), "a script exception stops no other event");
		assertTrue(logs().contains("EVENTS: run-time script error: boom"));
		String errors = events.eventsErrorsJSONGet(null);
		// The ninth line, p9bad, has a syntax error: it is recorded at load and not loaded, so
		// eventsExec finds nothing for it.
		assertTrue(errors.contains("[\"9\",\"action+script+error"), errors);
		assertEquals(0, events.eventsExec("USER" + "p9bad", 0, 0, null));
		SystemState.ioSet("dummy.js", "on");
		// The IOEvent callback gets the point name and the value 1.
		assertEquals("dummy.js=1", await("$P9_CB", "dummy.js=1"));
		// The text userCommand returns is appended after "ack".
		assertEquals("ack{\"js\":5}", user(key, "5@p9cmd"));
	}

	@Test
	void pluginClassesRegisterTheirCallbacks() throws Exception {
		// The test classes directory, which is on the class path; plugin compiles into it.
		File classes = new File(EventsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		plugin(classes, "p9", "Probe", "public static int calls;\npublic String getUserVersion() { return \"probe\"; }\n" +
				"public void IOEvent(String n, String v) { if (n.equals(\"dummy.plug\")) { calls++; varSet(\"$P9_PLUGIN\", v); } }\n" +
				"public String userCommand(String s, String u, String k, String v) { return k.equals(\"p9plug\") ? \"{\\\"p\\\":\\\"\" + v + \"\\\"}\" : null; }");
		// Locked has lid(): with no license it must be refused, so its IOEvent never sets
		// $P9_LOCKED.
		plugin(classes, "p9", "Locked", "public String lid() { return \"p9\"; }\npublic void IOEvent(String n, String v) { varSet(\"$P9_LOCKED\", v); }");
		plugin(classes, "p9jar", "InJar", "public String getUserVersion() { return \"jar\"; }");
		// plugins/p9/ on disk; the jar holds plugins/p9jar/ and again plugins/p9/ (skipped: found on disk)
		new File("plugins/p9").mkdirs();
		for (String n : new String[] { "Probe", "Locked" })
			Files.copy(new File(classes, "plugins/p9/" + n + ".class").toPath(), Path.of("plugins/p9/" + n + ".class"));
		// The jar holds InJar and a second Probe. The Probe on disk is used, so the calls check
		// shows it registered once.
		try (JarOutputStream j = new JarOutputStream(Files.newOutputStream(Path.of("raldabex.jar")))) {
			for (String e : new String[] { "plugins/p9jar/InJar.class", "plugins/p9/Probe.class" }) {
				j.putNextEntry(new JarEntry(e));
				j.write(Files.readAllBytes(new File(classes, e).toPath()));
			}
		}
		userCode.register(); // no license.txt yet, as at a first start: a plug-in with lid() is refused all the same
		// The default user class first, then probe and jar.
		assertEquals("default; probe; jar", userCode.getUserVersion());
		assertEquals(0, Configuration.userCommandMode, "the default user class handles no commands");
		assertTrue(logs().contains("License error: plugins.p9.Locked not authorized"));

		SystemState.ioSet("dummy.plug", "on");
		assertEquals("1", await("$P9_PLUGIN", "1"));
		Thread.sleep(300);
		assertNull(SystemState.varGet("$P9_LOCKED"));
		assertEquals(1, Class.forName("plugins.p9.Probe").getField("calls").getInt(null), "registered once");
		assertEquals("ack{\"p\":\"v\"}", user(TestRuntime.login(), "v@p9plug"));
	}

	/** Compiles plugins.<pkg>.<name> extends userBase into the test classes (on the class path, as raldabex.jar is). */
	static void plugin(File classes, String pkg, String name, String body) throws Exception {
		// The source goes into a new temporary directory; only the class file is kept.
		Path src = Files.createTempDirectory("p9src").resolve(name + ".java");
		Files.writeString(src, "package plugins." + pkg + ";\npublic class " + name + " extends com.raldabex.userBase {\n" + body + "\n}\n");
		// The directory or jar holding userBase is the class path javac needs to resolve the
		// superclass.
		String cp = new File(userBase.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The compiler returns 0 on success; the class lands under plugins/<pkg>/ in the test
		// classes, for example plugins/p9/Probe.class.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", classes.getPath(), src.toString()));
	}
}
