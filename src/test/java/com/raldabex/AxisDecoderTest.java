/*
 * Starts two stub decoders on free ports, one with its flag true and one with it false, and three
 * axisdec I/O servers. dec and wrong point at the first stub, and wrong uses a bad password; plain
 * points at the second stub with streaming off. The dec stub's srv source points back at the
 * runtime's own /axis-cgi/mjpg/video.cgi, so the frames that stub collects are the ones the
 * runtime composes for it. A red PNG is written for the file overlay. startDec starts dec on first
 * use for the two tests that need it, and emulator opens raw sockets from chosen local addresses
 * to check which caller gets answered.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AxisVideoDecoder;

/** AxisDecoder: source/restart commands to the decoder (stubs/AxisVideoDecoder), and the video server it emulates for it. */
class AxisDecoderTest {

	static AxisVideoDecoder decoder, basic;

	@BeforeAll
	static void start() throws Exception {
		decoder = AxisVideoDecoder.start(0, "root", "pass", true);
		basic = AxisVideoDecoder.start(0, "root", "pass", false);
		// Each server gets user root and a password; dec and plain use the stubs' password, and
		// wrong uses a different one.
		String auth = "ioServersAuth.%s.User = root\nioServersAuth.%s.Password = %s";
		TestRuntime.start("CamerasRefreshMillis = 200", "ioServers = dec, plain, wrong",
				"ioServersType.dec = axisdec", "ioServersIP.dec = 127.0.0.1", "ioServersPort.dec = " + decoder.port, String.format(auth, "dec", "dec", "pass"),
				"ioServersOptions.dec = resolution=320x240, quality=0.6",
				"ioServersType.plain = axisdec", "ioServersIP.plain = 127.0.0.1", "ioServersPort.plain = " + basic.port, String.format(auth, "plain", "plain", "pass"),
				"ioServersOptions.plain = streaming=false",
				"ioServersType.wrong = axisdec", "ioServersIP.wrong = 127.0.0.1", "ioServersPort.wrong = " + decoder.port, String.format(auth, "wrong", "wrong", "guess"),
				"ioServersOptions.wrong = streaming=false");
		decoder.source("srv", "http://127.0.0.1:" + TestRuntime.port + "/axis-cgi/mjpg/video.cgi");
		// Only this source's name is selected, by the basic auth test.
		basic.source("cam1", "http://127.0.0.1:1/none");
		BufferedImage red = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 64, 48);
		ImageIO.write(red, "png", new File("red.png"));
	}

	/**
	 * Synchronized, and it checks for a monitor thread so that dec starts once even though two
	 * tests call it; it then waits up to 10 s for initialization.
	 */
	private static synchronized void startDec() throws Exception {
		int i = Configuration.ioServersIndex.get("dec");
		if (SystemState.ioServersMonitorThreadGet(i) == null)
			TestRuntime.startIoServer("dec");
		for (int k = 0; k < 100 && !SystemState.ioServersInitializedGet(i); k++)
			Thread.sleep(100);
	}

	// the decoder's next frame after the one it shows now
	private static BufferedImage nextFrame() throws Exception {
		// Two more frames are awaited so that the frame returned began after the frame current at
		// the call.
		int n = decoder.frames();
		for (int k = 0; k < 100 && decoder.frames() < n + 2; k++)
			Thread.sleep(100);
		assertTrue(decoder.frames() >= n + 2, "the decoder gets frames");
		return ImageIO.read(new ByteArrayInputStream(decoder.frame()));
	}

	private static boolean red(int rgb) {
		Color c = new Color(rgb);
		// Loose thresholds accept near-red pixels, not only exact 0xFF0000.
		return c.getRed() > 180 && c.getGreen() < 80 && c.getBlue() < 80;
	}

	@Test
	void sourceCommandSwitchesTheDecoderWhichShowsTheEmulatedStream() throws Exception {
		startDec();
		SystemState.ioSet("dec.source", "srv:Lobby");
		assertEquals("srv", TestRuntime.awaitIo("dec.source", "srv"));
		assertEquals("srv:Lobby", decoder.current());
		// Hello is drawn in white at size 60, 10 px from the left and at top 120.
		SystemState.ioSet("dec.stream", "text[1]:Hello;;left:10 top:120 size:60 color:white");
		BufferedImage f = nextFrame();
		assertEquals(320, f.getWidth());
		assertEquals(240, f.getHeight());
		boolean text = false;
		// Scans row 105 for a pixel whose channels are all at least 0xc0, as white text gives.
		for (int x = 10; x < 200 && !text; x++)
			text = (f.getRGB(x, 105) & 0xc0c0c0) == 0xc0c0c0;
		assertTrue(text, "white text drawn on the composed frame");
		SystemState.ioSet("dec.stream", "file:red.png");
		f = nextFrame();
		// The centre of the 320x240 frame.
		assertTrue(red(f.getRGB(160, 120)), "the file, resized to the decoder's resolution");
		SystemState.ioSet("dec.stream", "off");
		f = nextFrame();
		// A second frame is taken so that the checked frame surely follows the off command.
		f = nextFrame();
		// The 0xf0f0f0 mask lets each channel reach 15 and still count as black.
		assertEquals(0, f.getRGB(160, 120) & 0xf0f0f0, "blanked");

		SystemState.ioSet("dec.source", "nosuch");   // the decoder answers an error: the point keeps its value
		SystemState.ioSet("dec.command", "restart");
		// The restart clears the stub's current source; this waits up to 10 s.
		for (int k = 0; k < 100 && decoder.current() != null; k++)
			Thread.sleep(100);
		assertTrue(decoder.restarts() > 0);
		assertNull(decoder.current());
		// srv, set earlier in this test, survives the rejected nosuch.
		assertEquals("srv", SystemState.ioGet("dec.source"));
	}

	@Test
	void basicAuthDecoderAndRefusedCredentials() throws Exception {
		TestRuntime.startIoServer("plain");
		TestRuntime.startIoServer("wrong");
		SystemState.ioSet("plain.source", "cam1:Gate");
		assertEquals("cam1", TestRuntime.awaitIo("plain.source", "cam1"));
		assertEquals("cam1:Gate", basic.current());
		// Counted before wrong sends its restart, to show that the restart never reaches the stub.
		int restarts = decoder.restarts();
		SystemState.ioSet("wrong.source", "srv");
		SystemState.ioSet("wrong.command", "restart");
		// A fixed wait, since nothing positive will happen to wait for.
		Thread.sleep(1500);
		// With refused credentials the source point is never set.
		assertNull(SystemState.ioGet("wrong.source"));
		assertEquals(restarts, decoder.restarts());
	}

	/**
	 * Sends a raw HTTP/1.0 GET from the given local address on a system-chosen port, and returns
	 * only the body after the blank line.
	 */
	private static String emulator(String from, String path) throws Exception {
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), TestRuntime.port, InetAddress.getByName(from), 0)) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = s.getInputStream();
			String r = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			return r.substring(r.indexOf("\r\n\r\n") + 4);
		}
	}

	@Test
	void emulatorAnswersItsDecoderOnly() throws Exception {
		startDec();
		assertEquals("Properties.Image.Resolution=320x240", emulator("127.0.0.1", "/axis-cgi/view/param.cgi?action=list&group=Properties.Image.Resolution"));
		assertEquals("Properties.API.HTTP.Version=2", emulator("127.0.0.1", "/axis-cgi/view/param.cgi?action=list&group=Properties.API.HTTP.Version"));
		assertEquals("Error: 127.0.0.2 not configured as stream decoder, or not ready", emulator("127.0.0.2", "/axis-cgi/mjpg/video.cgi"));
	}
}
