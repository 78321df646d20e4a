/*
 * Checks the state-reading and command routes against a runtime with a dummy I/O server of three
 * lights, a DMX server, a timer, a beacon base and a geographic location. Setup loads events,
 * phrases and an access list before starting the I/O server and logging in. The events give the
 * user command, the button and the geographic rule their effects, and the access list blocks light
 * 2. The first test reads state, including a long poll released by a change from another thread.
 * The second sends commands and checks each effect.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 3 and 4: state reads (getstate long poll, getio, getvars, getui, getconfig, gettopo) and web commands. */
class WebStateTest {

	static String key;

	@BeforeAll
	static void start() throws Exception {
		TestRuntime.start("ioServers = dum", "ioServersType.dum = dummy", "ioServersOptions.dum = lights=3",
				"dmxServers = dmx1", "dmxServersIP.dmx1 = 127.0.0.1", "dmxServersPort.dmx1 = " + TestRuntime.freePort(),
				"Timers = t1", "LocationBases = b1, home", "LocationBaseBeacon.b1 = f7826da6-4fa2-4e98-8024-bc5b71e0893e 1 2",
				"LocationGeo.home = 45.0 9.0 100");
		TestRuntime.write("events.txt", String.join("\n",
				"USER btn = on : $btn = pressed",
				"LOCATIONGEO admin = home : $geo = in",
				"function userCommand(session, userid, name, value) : { return name == 'goto' ? 'page:' + value : null; }", ""));
		events.eventsFileCheckLoad();
		TestRuntime.write("nlp.ini", "lights on = IO dum.light.3 1\n");
		NLPEngine.load();
		TestRuntime.write("acl.ini", "deny * io dum.light.2=*\n");
		acl.aclFileCheckLoad();
		TestRuntime.startIoServer("dum");
		assertEquals("online", TestRuntime.awaitIo("dum.connection", "online"));
		key = TestRuntime.login();
	}

	private static String get(String path) throws Exception {
		return TestRuntime.get(path, key).text();
	}

	@Test
	void stateReadsAndTheLongPollReturningOnAChange() throws Exception {
		String s = get("/x/getstate?0");
		assertTrue(s.contains("\"dum.light.1\"") && s.contains("\"t1\""), s);
		// The timestamp in this reply is the stamp that the next poll passes back.
		long ts = Long.parseLong(s.replaceAll("(?s).*\"timestamp\":(\\d+).*", "$1"));
		// a poll with the current timestamp waits until something changes
		long t0 = System.currentTimeMillis();
		// The change comes one second later from another thread, so the poll below must block for
		// roughly that long.
		new Thread(() -> {
			try {
				Thread.sleep(1000);
				SystemState.ioSet("dum.light.1", "1");
			} catch (Exception e) {}
		}).start();
		s = get("/x/getstate?" + ts + ".c1.main.start.x");
		long waited = System.currentTimeMillis() - t0;
		// The window allows some timing slack below one second, and fails if the poll only returns
		// after eight seconds or more.
		assertTrue(waited >= 900 && waited < 8000, "waited " + waited);
		assertTrue(s.contains("\"dum.light.1\":"), s);
		// Without a key the poll answers authenticate instead of state.
		assertEquals("authenticate", TestRuntime.get("/x/getstate?" + ts, null).text());
		assertTrue(get("/x/getio?0").matches(".*\"dum.light.1\":\\[\"[^\"]+\",\"1\"\\].*"));
		SystemState.ioWrite("dum.input.1", "1"); // as a driver reports an input
		String io = get("/x/getio?0");
		// getio quotes its timestamp, unlike getstate.
		String iots = io.replaceAll("(?s)\\{\"timestamp\":\"(\\d+)\".*", "$1");
		assertFalse(get("/x/getio?" + iots).contains("dum.input.1"), "polled again with its stamp: no unchanged point");
		// Dots inside point names are sent as %2E, with .x ending the query; an unknown point
		// gives an empty io object.
		assertEquals("{\"io\":{}}", get("/x/getio?dum%2Enone.x"));
		assertTrue(get("/x/getio?dum%2Elight%2E1.x").matches("\\{\"io\":\\{\"dum.light.1\":\\[\"[^\"]+\",\"1\"\\]}}"));
		SystemState.varSet("$room", "living room");
		// Variable names come back upper case and percent-encoded, so $room is read as %24ROOM.
		assertEquals("{\"vars\":{\"%24ROOM\":\"living room\"}}", get("/x/getvars?%24ROOM.x"));
		assertTrue(get("/x/getvars").contains("\"living room\""));
		SystemState.uiSet("lbl", "text", "common");
		// A value stored under key/c1 overrides the common one for requests that name client c1.
		SystemState.uiSet(key + "/c1", "lbl", "text", "mine");
		assertEquals("{\"ui\":{\"lbl.text\":\"common\"}}", get("/x/getui?lbl%2Etext.x"));
		assertEquals("{\"ui\":{\"lbl.text\":\"mine\"}}", get("/x/getui?lbl%2Etext.c1.x"));
		String c = get("/x/getconfig");
		assertTrue(c.contains("\"urlkey\":\"home\"") && c.contains("\"timerids\":[\"t1\"]") && c.contains("\"dum\""), c);
		TestRuntime.write("systemtopo.txt", "dum.light.1 = 1,Kitchen\n");
		assertTrue(get("/x/gettopo").contains("Kitchen"), get("/x/gettopo"));
	}

	@Test
	void commandsChangeState() throws Exception {
		assertEquals("ack", get("/x/iocommand?dum.light.2=1.x"), "an ACL deny still answers ack");
		// flip inverts light 3, which from its starting value becomes 1.
		assertEquals("ack", get("/x/iocommand?dum.light.3=flip.x"));
		assertEquals("1", TestRuntime.awaitIo("dum.light.3", "1"));
		assertEquals("0", SystemState.ioGet("dum.light.2"));
		// Pairs of channel*level: channel 1 goes to 100 and channel 2 to 50.
		assertEquals("ack", get("/x/dmxcommand?1*100*2*50.x"));
		assertEquals(100, SystemState.dmxGet(1));
		assertEquals("ack", get("/x/dmxcommand?1*OFF"));
		assertEquals(0, SystemState.dmxGet(1));
		assertEquals("ack", get("/x/dmxcommand?1*ON"));
		assertEquals(100, SystemState.dmxGet(1), "ON restores the level before OFF");
		assertEquals("error", get("/x/dmxcommand?1*x"));
		// virtual remote: $variables, form fields, user commands with their events and replies
		assertEquals("ack", get("/x/virtualremote?night@$mode.c1"));
		assertEquals("night", SystemState.varGet("$mode"));
		// Several value@field pairs before a $name store each field as $name.field, so $form.b
		// reads 2.
		assertEquals("ack", get("/x/virtualremote?a@1@b@2@$form.c1"));
		assertEquals("2", SystemState.varGet("$form.b"));
		assertEquals("ack", get("/x/virtualremote?on@btn.c1"));
		assertEquals("pressed", TestRuntime.awaitVar("$btn", "pressed"));
		// The page that userCommand answers is appended after ack as JSON.
		assertEquals("ack{\"page\":\"main\"}", get("/x/virtualremote?main@goto.c1"));
		assertEquals("error", get("/x/virtualremote?nothing.c1"));
		// the scheduler calendar
		long stamp = Long.parseLong(get("/x/scheduler_read?0").trim());
		assertEquals("ack", get("/x/scheduler_write?new,on,202601010000,t1,202601020000.x"));
		// The same entry with its two stamps swapped is refused.
		assertEquals("error", get("/x/scheduler_write?new,on,202601020000,t1,202601010000"));
		String cal = get("/x/scheduler_read?" + stamp);
		// A read with an older stamp returns a new stamp line followed by the entries; a read with
		// that new stamp then returns the stamp alone.
		assertTrue(cal.endsWith("\r\n1,1,202601010000,t1,202601020000\r\n"), cal);
		long stamp2 = Long.parseLong(cal.split("\r\n")[0]);
		assertEquals(stamp2 + "\r\n", get("/x/scheduler_read?" + stamp2));
		// phrases, beacons and geographic locations
		assertEquals("ack", get("/x/nlp?Turn%20the%20lights%20ON%20please.c1"));
		assertEquals("1", TestRuntime.awaitIo("dum.light.3", "1"));
		assertEquals("error", get("/x/nlp?open%20the%20door.c1"));
		// b1=F2 reports zone 2 for the user on beacon base b1; an unknown base is refused.
		assertEquals("ack", get("/x/location?b1=F2.c1"));
		assertEquals("2", SystemState.locationBeaconGetZone("admin", "b1"));
		assertEquals("error", get("/x/location?b9=F2.c1"));
		// A position close to home's 45.0 9.0 fires the LOCATIONGEO rule, which sets $geo to in.
		assertEquals("ack", get("/x/location?lat=45.0002,lon=9.0,alt=0,speed=0,course=0,ah=10,av=10,as=0,ac=0,cid=c1"));
		assertEquals("in", TestRuntime.awaitVar("$geo", "in"));
	}
}
