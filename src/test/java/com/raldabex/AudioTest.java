/*
 * Sets up a dummy I/O server and four user events, each of which sends audio to a different kind
 * of target. Setup writes a 50 ms tone, a manifest-only raldabex.jar and the events file. It then
 * loads the events and starts the audio server as a daemon thread. Each test fires an event by
 * name and checks the audio where it lands: the browser queue and /x/getaudio, an I/O point
 * holding a URL, or RTP packets caught on a loopback socket.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 4: the audio server's targets (text to speech by espeak-ng), the web audio routes and RTP streaming. */
class AudioTest {

	/**
	 * Receives the RTP packets; its port is written into the rtp event's target.
	 */
	static DatagramSocket rtp;

	@BeforeAll
	static void start() throws Exception {
		TestRuntime.start("ioServers = dum", "ioServersType.dum = dummy");
		rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// The first packet may take up to 5 s; the RTP test shortens the timeout after that
		// packet.
		rtp.setSoTimeout(5000);
		tone("tone.wav", 44100f, 2205); // 50 ms, 16 bit mono
		pathingJar();
		// say speaks to web1, play queues a missing file for web3 ahead of the tone for web2, rtp
		// streams the tone to the local socket, and io sends it to dum.player.
		TestRuntime.write("events.txt", String.join("\n",
				"USER say : AUDIO web1 = voice \"hello world\"",
				"USER play : AUDIO web3 = file missing.wav, AUDIO web2 = file tone.wav",
				"USER rtp : AUDIO snom@127.0.0.1:" + rtp.getLocalPort() + " = file tone.wav",
				"USER io : AUDIO io@dum.player = file tone.wav", ""));
		// Loads the file just written so that eventsExec can find these events by name.
		events.eventsFileCheckLoad();
		TestRuntime.startIoServer("dum");
		AudioServer a = new AudioServer();
		a.setDaemon(true);
		a.start();
	}

	// a 1 kHz tone of n frames at the given rate
	static void tone(String path, float rate, int n) throws Exception {
		// Two bytes per frame, each sample written low byte first to match the little-endian
		// format below.
		byte[] pcm = new byte[2 * n];
		for (int i = 0; i < n; i++) {
			// An amplitude of 8000 fits the signed 16-bit range; at 44100 Hz one 1 kHz period
			// spans 44.1 samples.
			short v = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / rate));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		AudioFormat f = new AudioFormat(rate, 16, 1, true, false);
		// The length is given in frames, not bytes: 2205 frames at 44100 Hz is 50 ms, or 4410
		// bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, n), AudioFileFormat.Type.WAVE, new File(path));
	}

	// raldabex.jar as the program's child processes load it (-cp raldabex.jar:.): here a jar naming the test classpath
	static void pathingJar() throws Exception {
		StringBuilder cp = new StringBuilder();
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
			cp.append(new File(p).toURI()).append(' ');
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().put(Attributes.Name.CLASS_PATH, cp.toString().trim());
		// No entries are written, so the jar holds only its manifest.
		new JarOutputStream(new FileOutputStream("raldabex.jar"), m).close();
	}

	/**
	 * Returns the queued items as target:timestamp strings newer than ts, asked for with the given
	 * session key.
	 */
	static JSONArray queue(String key, long ts) throws Exception {
		return new JSONObject(TestRuntime.get("/x/getaudioqueue?" + ts, key).text()).getJSONArray("audio");
	}

	/**
	 * Polls the whole queue (ts 0) up to 100 times, 100 ms apart, and returns the text after
	 * "target:", so "web1:1234" gives "1234"; returns null if the target never shows up.
	 */
	static String awaitQueued(String key, String target) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Object o : queue(key, 0))
				if (o.toString().startsWith(target + ":"))
					return o.toString().substring(target.length() + 1);
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void spokenTextAndFilesReachTheBrowserQueue() throws Exception {
		String key = TestRuntime.login();
		events.eventsExec("USERsay", 0, 0, null);
		events.eventsExec("USERplay", 0, 0, null);
		String said = awaitQueued(key, "web1"), played = awaitQueued(key, "web2");
		assertNotNull(said);
		assertNotNull(played);
		JSONArray after = queue(key, Long.parseLong(said)); // what came after ts, and not the missing file
		// Only web2 follows the speech, because web3's missing file never entered the queue.
		assertEquals(1, after.length());
		assertEquals("web2:" + played, after.get(0));
		byte[] speech = TestRuntime.get("/x/getaudio?" + said, null).body;
		AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(speech));
		// More frames than half the frame rate means more than 0.5 s of audio.
		assertTrue(in.getFrameLength() > in.getFormat().getFrameRate() / 2, "at least half a second of speech");
		byte[] tone = Files.readAllBytes(new File("tone.wav").toPath());
		// The tone file must come back byte for byte, even though this request sends no session
		// key.
		assertArrayEquals(tone, TestRuntime.get("/x/getaudio?" + played, null).body);
	}

	@Test
	void ioTargetGetsAUrlTheDefaultSettingsServeToADevice() throws Exception {
		events.eventsExec("USERio", 0, 0, null);
		String url = TestRuntime.awaitIo("dum.player", null);
		// plain HTTP answers a device's (non-loopback) address only with HTTPServerLowSecurityEnabled, off here
		assertTrue(url != null && url.matches("https://[^/]+:" + TestRuntime.sslPort + "/x/getaudioforio/\\d+/file\\.wav"), url);
		byte[] tone = Files.readAllBytes(new File("tone.wav").toPath());
		// Only the path part of the URL is requested from the runtime, which must return the
		// unchanged tone file.
		assertArrayEquals(tone, TestRuntime.request(true, "GET", url.replaceFirst("https://[^/]+", ""), null, null).body);
	}

	@Test
	void snomTargetStreamsTheFileAsRtpThroughTheExecChild() throws Exception {
		events.eventsExec("USERrtp", 0, 0, null);
		byte[] buf = new byte[2000];
		int payload = 0, seq = -1;
		try {
			for (;;) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				rtp.receive(p);
				// 0x80 is RTP version 2 with no padding, no extension and no CSRC entries.
				assertEquals(0x80, buf[0] & 0xff);
				assertEquals(11, buf[1] & 0x7f); // L16 mono 44.1 kHz
				// The big-endian sequence number must go up by one per packet, wrapping at 65536.
				int s = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
				if (seq >= 0)
					assertEquals((seq + 1) & 0xffff, s);
				seq = s;
				// RTP's fixed header is 12 bytes; the rest of the packet is audio.
				payload += p.getLength() - 12;
				// After the first packet, 1 s of silence marks the end of the stream and leaves
				// the loop through the timeout.
				rtp.setSoTimeout(1000);
			}
		} catch (SocketTimeoutException e) {}
		// All 2205 two-byte frames, 4410 bytes, must arrive.
		assertEquals(2 * 2205, payload);
	}

	@Test
	void unknownAudioIsNotServed() throws Exception {
		// An unknown audio id and a queue request without a session both end in an IOException.
		assertThrows(IOException.class, () -> TestRuntime.get("/x/getaudio?123", null));
		assertThrows(IOException.class, () -> TestRuntime.get("/x/getaudioqueue?0", null));
	}
}
