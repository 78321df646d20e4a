package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.SipPhoneHost;

/** The SIP I/O server driving the phone console over SSH (host= option), against stubs/SipPhoneHost on port 22 of loopback addresses. */
class SipTest {

	static SipPhoneHost host, host2;

	@BeforeAll
	static void start() throws Exception {
		// SSH login phone/pw, then the SIP account ph/sipsecret that ph's auth settings must
		// match.
		host = SipPhoneHost.start("127.0.41.22", 22, "phone", "pw", "ph", "sipsecret", new File("../sip1").getCanonicalFile());
		host2 = SipPhoneHost.start("127.0.41.23", 22, "phone", "pw", "ph", "sipsecret", new File("../sip2").getCanonicalFile());
		TestRuntime.start("ioServers = ph, ph2, nologin",
				"ioServersType.ph = sip", "ioServersIP.ph = 127.0.0.1", "ioServersAuth.ph.User = ph", "ioServersAuth.ph.Password = sipsecret",
				"ioServersOptions.ph = host=127.0.41.22, user=phone, password=pw, mode=ivr",
				"ioServersType.ph2 = sip", "ioServersIP.ph2 = 127.0.0.1", "ioServersOptions.ph2 = host=127.0.41.23, user=phone, password=pw",
				"ioServersType.nologin = sip", "ioServersIP.nologin = 127.0.0.1", "ioServersOptions.nologin = host=127.0.41.22, user=phone, password=wrong");
		// the audio server the main loop starts, which raldabex.tts hands the IVR prompts to
		AudioServer a = new AudioServer();
		// Daemon, so the thread does not keep the JVM alive after the tests.
		a.setDaemon(true);
		a.start();
		Field f = raldabex.class.getDeclaredField("audioServer");
		f.setAccessible(true);
		// The static field takes a null receiver.
		f.set(null, a);
	}

	@AfterAll
	static void stop() throws Exception {
		host.stop();
		host2.stop();
	}

	@Test
	void ivrPhoneTakesAndPlacesCallsAndPlaysPrompts() throws Exception {
		TestRuntime.startIoServer("ph");
		assertEquals("online", TestRuntime.awaitIo("ph.connection", "online"));
		assertEquals("1", SystemState.ioGet("ph.registration"));
		assertEquals("ivr", TestRuntime.awaitIo("ph.mode", "ivr"));
		assertEquals("0", TestRuntime.awaitIo("ph.autoanswer", "0"));

		// An incoming call shows "ring" and the user part of the caller's URI in ph.call.
		host.ring("sip:alice@127.0.0.1");
		assertEquals("ring", TestRuntime.awaitIo("ph.status", "ring"));
		assertEquals("alice", SystemState.ioGet("ph.call"));
		SystemState.ioSet("ph.call", "answer");
		assertEquals("active", TestRuntime.awaitIo("ph.status", "active"));
		host.tone('7');
		assertEquals("7", TestRuntime.awaitIo("ph.dtmf", "7"));
		// text to speech, copied to the phone host by SCP and played into the call
		SystemState.ioSet("ph.play.voice.en", "press one");
		// Polls up to 10 s for the host to start playing the prompt.
		for (int i = 0; i < 100 && host.playing() == null; i++)
			Thread.sleep(100);
		assertEquals("/tmp/raldabex__sipaudio.wav", host.playing());
		// The prompt is stored on the host's disk at 8000 Hz.
		assertEquals(8000f, AudioSystem.getAudioFileFormat(new File(host.disk, "tmp/raldabex__sipaudio.wav")).getFormat().getSampleRate());
		SystemState.ioSet("ph.dtmf", "12#");
		// The string with a non-DTMF character is dropped entirely, so the host hears only "12#".
		SystemState.ioSet("ph.dtmf", "9x");
		SystemState.ioSet("ph.volume", "5");
		// Awaiting the volume ensures both DTMF writes were handled before the check.
		assertEquals("5", TestRuntime.awaitIo("ph.volume", "5"));
		assertEquals("12#", host.heard.toString(), "only DTMF digits are sent");
		SystemState.ioSet("ph.mute", "1");
		assertEquals("1", TestRuntime.awaitIo("ph.mute", "1"));
		SystemState.ioSet("ph.call", "hangup");
		assertEquals("hangup", TestRuntime.awaitIo("ph.status", "hangup"));
		// Hangup resets mute and stops playback.
		assertEquals("0", SystemState.ioGet("ph.mute"));
		assertNull(host.playing());

		// Writing a SIP URI dials it; ph.call then shows its user part.
		SystemState.ioSet("ph.call", "sip:bob@127.0.0.1");
		assertEquals("dial", TestRuntime.awaitIo("ph.status", "dial"));
		assertEquals("bob", SystemState.ioGet("ph.call"));
		host.answer();
		assertEquals("active", TestRuntime.awaitIo("ph.status", "active"));
		host.hangup();
		assertEquals("hangup", TestRuntime.awaitIo("ph.status", "hangup"));
		// A call hung up by the far end clears ph.call.
		assertEquals("", SystemState.ioGet("ph.call"));

		SystemState.ioSet("ph.backlit", "1");
		assertEquals("1", TestRuntime.awaitIo("ph.backlit", "1"));
		// The backlight command reached the host.
		assertEquals(Boolean.TRUE, host.backlight);
	}

	@Test
	void phoneWithoutAccountRunsUnregisteredUntilItsConsoleDies() throws Exception {
		// This server has no SIP account, so it runs with registration 0.
		ioMonitor m = TestRuntime.startIoServer("ph2");
		assertEquals("online", TestRuntime.awaitIo("ph2.connection", "online"));
		assertEquals("0", SystemState.ioGet("ph2.registration"));
		host2.ring("sip:carol@127.0.0.1");
		assertEquals("carol", TestRuntime.awaitIo("ph2.call", "carol"));
		host2.dropConsole();
		m.join(100000); // the dispatcher's heartbeat to the lost console fails: the server ends within two heartbeats
		assertFalse(m.isAlive());
		assertEquals("offline", SystemState.ioGet("ph2.connection"));
	}

	@Test
	void refusedSshLoginEndsTheServer() throws Exception {
		ioMonitor m = TestRuntime.startIoServer("nologin");
		// With the SSH login refused the server ends within 15 s and never publishes a connection
		// key.
		m.join(15000);
		assertFalse(m.isAlive());
		assertNull(SystemState.ioGet("nologin.connection"));
	}
}
