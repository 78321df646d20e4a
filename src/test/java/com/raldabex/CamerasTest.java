/*
 * Tests the camera clients end to end against five stub cameras and a GreenMail SMTP server, with
 * c4 pointed at a free port where nothing is started. Setup mimics the main loop: it starts one
 * CamerasClient daemon per camera and keeps it in clients by name. It also starts a status client
 * for models 4, 7 and 8, and a command dispatcher where the camera object asks for one. Tests read
 * images through the runtime's web routes, mostly through liveImage, which waits for a camera's
 * first frame. recordedFrame triggers c1's recording and waits for its first frame file, which the
 * recording, mail and video tests reuse.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import stubs.IpCamera;

class CamerasTest {

	// c1 JPEG + Basic, c2 MJPEG + Digest, c3 PTZ model with status and commands, c4 unreachable (Basic),
	// c5 Digest with a wrong password, c6 MJPEG whose stand-in goes away
	static IpCamera c1, c2, c3, c5, c6;
	/**
	 * Filled in start, so that tests can join a camera's client thread and check that it ended.
	 */
	static final Map<String, CamerasClient> clients = new HashMap<String, CamerasClient>();
	static GreenMail smtp;
	static String key;

	@BeforeAll
	static void start() throws Exception {
		// a "204" frame carries a body, which a kept-alive connection would read as the next answer
		System.setProperty("http.keepAlive", "false");
		c1 = IpCamera.start(0, "admin", "secret", "basic");
		c2 = IpCamera.start(0, "admin", "secret", "digest");
		c3 = IpCamera.start(0, null, null, "none");
		c5 = IpCamera.start(0, "admin", "secret", "digest");
		c6 = IpCamera.start(0, null, null, "none");
		smtp = new GreenMail(new ServerSetup(TestRuntime.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// c2's and c5's passwords carry a !digest! prefix, and c5's is the wrong one; c4 gets a
		// free port where no stub is started; grid 1 composes c1 and c2 at 640x240.
		TestRuntime.start("Cameras = c1 c2 c3 c4 c5 c6", "CamerasRefreshMillis = 200", "CamerasRecordingMotionTriggerSeconds = 2",
				"Camera.c1.URL = http://127.0.0.1:" + c1.port() + "/snapshot.jpg", "Camera.c1.User = admin", "Camera.c1.Password = secret",
				"Camera.c1.RemoteRequestPassword = remotepw",
				"Camera.c2.URL = http://127.0.0.1:" + c2.port() + "/video.mjpg", "Camera.c2.User = admin", "Camera.c2.Password = !digest!secret",
				"Camera.c3.URL = http://127.0.0.1:" + c3.port() + "/snapshot.jpg", "Camera.c3.Type = SNC-C7225", "Camera.c3.PTZ = axis",
				"Camera.c4.URL = http://127.0.0.1:" + TestRuntime.freePort() + "/snapshot.jpg", "Camera.c4.User = admin", "Camera.c4.Password = secret",
				"Camera.c5.URL = http://127.0.0.1:" + c5.port() + "/snapshot.jpg", "Camera.c5.User = admin", "Camera.c5.Password = !digest!wrong",
				"Camera.c6.URL = http://127.0.0.1:" + c6.port() + "/video.mjpg",
				"CameraGrid.1 = c1 c2", "CameraGrid.1.Resolution = 640x240", "CameraGrid.1.RemoteRequestPassword = gridpw",
				"SmtpName = 127.0.0.1", "SmtpPort = " + smtp.getSmtp().getPort());
		key = TestRuntime.login();
		// as the main loop starts them
		for (int i = 0; i < Configuration.Cameras.size(); i++) {
			CamerasClient c = new CamerasClient(i, false);
			clients.put(Configuration.getCameraName(i), c);
			daemon(c);
			int model = SystemState.camoGet(i).model;
			// Only these model numbers get a status client; c3's reports, read in the PTZ test,
			// come from one.
			if (model == 4 || model == 7 || model == 8)
				daemon(new CamerasStatusClient(i));
			if (SystemState.camoGet(i).command_dispatcher)
				daemon(new CamerasCommandDispatcher(i));
		}
	}

	@AfterAll
	static void stop() {
		smtp.stop();
	}

	@Test
	void jpegSnapshotsWithBasicAuthArePolledAndServed() throws Exception {
		byte[] a = liveImage("1"), b;
		assertEquals(IpCamera.WIDTH, image(a).getWidth());
		int frames = c1.frames.get();
		// Polls until the served image changes, which needs the client to fetch a new snapshot.
		do {
			Thread.sleep(200);
			b = liveImage("c1");
		} while (Arrays.equals(a, b));
		assertTrue(c1.frames.get() > frames, "the client polls the camera again while it is viewed");
		String b64 = TestRuntime.get("/x/getcamera64.jpg?0*1", key).text();
		assertTrue(b64.startsWith("data:image/jpeg;base64,"), b64);
		// The route returns a data URI; 23 is the length of its "data:image/jpeg;base64," prefix.
		assertEquals(IpCamera.WIDTH, image(java.util.Base64.getDecoder().decode(b64.substring(23))).getWidth());
	}

	@Test
	void mjpegStreamWithDigestAuthIsReadOverOneConnection() throws Exception {
		liveImage("c2");
		// Both counts are taken first; a second of streaming must bring at least 5 frames and no
		// new request.
		int requests = c2.requests.get(), frames = c2.frames.get();
		Thread.sleep(1000);
		assertTrue(c2.frames.get() >= frames + 5);
		assertEquals(requests, c2.requests.get(), "the frames come over the connection that is open");
	}

	@Test
	void gridComposesItsCameras() throws Exception {
		liveImage("c1");
		liveImage("c2");
		// The size in the request, 800x600, is not used; the grid's configured 640x240 is.
		TestRuntime.Response r = TestRuntime.get("/x/getcamera.jpg?0*grid1*800*600", key);
		assertEquals(200, r.code);
		BufferedImage g = image(r.body);
		assertEquals(640, g.getWidth());
		assertEquals(240, g.getHeight());
		// A remote request carries the grid's own password instead of a session key.
		BufferedImage remote = image(TestRuntime.get("/x/camera/grid1?password=gridpw&size=640x240", null).body);
		assertEquals(640, remote.getWidth());
	}

	@Test
	void recordingTriggerStoresFramesAndMotionMarkers() throws Exception {
		long frame = recordedFrame();
		String json = TestRuntime.get("/x/getmotion?1", key).text();
		// Exactly one marker is expected, frame 1, with a 14-digit time.
		assertTrue(json.matches("\\{\"size\":1,\"camerasrefreshmillis\":200,\"frame\":\\[1\\],\"time\":\\[\"\\d{14}\"\\]\\}"), json);
		TestRuntime.Response r = TestRuntime.get("/x/getcamera.jpg?" + frame + "*1", key);
		assertEquals(200, r.code);
		// Frame 1, served through the route, must equal the file on disk.
		assertArrayEquals(Files.readAllBytes(new File("motion/c1/0/0/1.jpg").toPath()), r.body);
		r = TestRuntime.get("/x/cameravideo?frame*1*" + frame, key);
		assertEquals("attachment; filename=c1.jpg", r.header("Content-disposition"));
		assertArrayEquals(Files.readAllBytes(new File("motion/c1/0/0/1.jpg").toPath()), r.body);
	}

	@Test
	void recordedFrameIsMailed() throws Exception {
		long frame = recordedFrame();
		// Star-separated fields: the recipient, camera 1 and the frame.
		assertEquals("ack", TestRuntime.get("/x/cameramail?guard@example.com*1*" + frame + ".x", key).text());
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("RALDABEX - c1", m.getSubject());
		MimeMultipart mp = (MimeMultipart) m.getContent();
		assertEquals("c1_" + frame + ".jpg", mp.getBodyPart(1).getFileName());
		assertEquals(IpCamera.WIDTH, ImageIO.read(mp.getBodyPart(1).getInputStream()).getWidth());
	}

	@Test
	void recordedFramesBecomeAVideo() throws Exception {
		// Skipped, not failed, when the binary at that path is not executable.
		Assumptions.assumeTrue(new File("/usr/bin/ffmpeg").canExecute(), "ffmpeg (Debian) is not installed");
		long first = recordedFrame();
		Thread.sleep(1000);
		// Asks for frames first to first+3, after one more second of recording.
		assertEquals("ack", TestRuntime.get("/x/cameravideo?create*1*" + first + "*" + (first + 3), key).text());
		String p = "0";
		// Polls the progress up to 100 times, 200 ms apart, and stops early at 100 or error.
		for (int i = 0; i < 100 && !p.equals("100") && !p.equals("error"); i++) {
			Thread.sleep(200);
			p = TestRuntime.get("/x/cameravideo?progress", key).text();
		}
		assertEquals("100", p);
		TestRuntime.Response r = TestRuntime.get("/x/cameravideo?download", key);
		assertEquals("video/mp4", r.header("Content-type"));
		// Bytes 4 to 7 of an MP4 file are the ftyp box type.
		assertEquals("ftyp", new String(r.body, 4, 4, "US-ASCII"));
	}

	@Test
	void statusReportsWhatPtzCommandsChange() throws Exception {
		int c = Configuration.getCameraIndex("c3");
		// The last field names camera 3, which is c3, the PTZ one; camera 1 in the third call
		// answers error.
		assertEquals("ack", TestRuntime.get("/x/cameracommand?move*right*3", key).text());
		assertEquals("pan=10;tilt=0;zoom=1;preset=0", awaitReport(c, "pan=10;tilt=0;zoom=1;preset=0"));
		assertEquals("ack", TestRuntime.get("/x/cameracommand?move*-left*3", key).text());
		assertEquals("pan=9;tilt=0;zoom=1;preset=0", awaitReport(c, "pan=9;tilt=0;zoom=1;preset=0"));
		assertEquals("error", TestRuntime.get("/x/cameracommand?move*left*1", key).text(), "c1 takes no commands");
	}

	@Test
	void liveStreamRunsUntilStopped() throws Exception {
		liveImage("c1");
		// The same q1 and s1 are passed to controlcamerastream below to stop this stream.
		HttpURLConnection uc = open("/x/getcamerastream.jpg?q1*0*1.s1", key);
		assertEquals("multipart/x-mixed-replace; boundary=hsycoserverboundary", uc.getContentType());
		DataInputStream in = new DataInputStream(uc.getInputStream());
		assertEquals(IpCamera.WIDTH, image(part(in)).getWidth());
		// A second part is read before the stop to show that the stream keeps flowing.
		assertNotNull(part(in));
		assertEquals("ack", TestRuntime.get("/x/controlcamerastream?q1.s1", key).text());
		int parts = 0;
		// After the stop, only a few parts already on their way may still arrive before the end of
		// the stream.
		while (part(in) != null)
			parts++;
		assertTrue(parts < 5, "the stream ends once stopped");
	}

	@Test
	void remoteRequestsNeedTheCameraPassword() throws Exception {
		liveImage("c1");
		assertEquals(IpCamera.WIDTH, image(TestRuntime.get("/x/camera/c1?password=remotepw", null).body).getWidth());
		HttpURLConnection uc = open("/x/camerastream/c1?password=remotepw&period=200", null);
		assertEquals(IpCamera.WIDTH, image(part(new DataInputStream(uc.getInputStream()))).getWidth());
		uc.disconnect();
		// A raw socket lets a connection closed without any reply show up as read returning -1.
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", TestRuntime.port)) {
			s.setSoTimeout(20000);
			s.getOutputStream().write("GET /x/camera/c1?password=wrong HTTP/1.1\r\nHost: x\r\n\r\n".getBytes("US-ASCII"));
			assertEquals(-1, s.getInputStream().read(), "closed without an answer");
		}
	}

	@Test
	void unreachableCameraEndsItsClient() throws Exception {
		// Gives c4's client up to 10 s to give up on the address where nothing answers.
		clients.get("c4").join(10000);
		assertFalse(clients.get("c4").isAlive());
		assertEquals(204, TestRuntime.get("/x/getcamera.jpg?0*c4*320*240", key).code, "a blank frame without a date");
	}

	@Test
	void wrongDigestCredentialsEndTheClient() throws Exception {
		clients.get("c5").join(10000);
		assertFalse(clients.get("c5").isAlive());
		assertEquals(2, c5.requests.get(), "the challenge, then one wrong answer");
		assertEquals(0, c5.frames.get());
	}

	@Test
	void cameraGoneEndsItsClient() throws Exception {
		liveImage("c6");
		c6.stop();
		// Up to 15 s for the client to end once its camera has stopped.
		clients.get("c6").join(15000);
		assertFalse(clients.get("c6").isAlive());
		assertEquals(204, TestRuntime.get("/x/getcamera.jpg?0*c6*320*240", key).code);
	}

	// the live image of a camera (number or name), waiting for the first one
	private static byte[] liveImage(String cam) throws Exception {
		// Up to 100 tries, 100 ms apart; any code but 200 means try again.
		for (int i = 0; i < 100; i++) {
			TestRuntime.Response r = TestRuntime.get("/x/getcamera.jpg?0*" + cam + "*320*240", key);
			if (r.code == 200)
				return r.body;
			Thread.sleep(100);
		}
		throw new AssertionError("no image from " + cam);
	}

	// triggers the recording of c1 (once markers are loaded) and returns the first recorded frame
	private static synchronized long recordedFrame() throws Exception {
		liveImage("c1");
		File f = new File("motion/c1/0/0/1.jpg");
		// The trigger is sent again on every try, up to 40 tries 500 ms apart, until frame 1 is on
		// disk.
		for (int i = 0; i < 40 && !f.isFile(); i++) {
			assertEquals("OK", TestRuntime.get("/x/camerarec?camera=c1", null).text());
			Thread.sleep(500);
		}
		assertTrue(f.isFile());
		// Always 1, because the file waited for is frame 1.
		return 1;
	}

	private static String awaitReport(int cam, String report) throws InterruptedException {
		String r = null;
		// Polls up to 150 times, 100 ms apart, and returns the last report read, so that on
		// timeout the caller's assertEquals shows what was there.
		for (int i = 0; i < 150 && !report.equals(r = SystemState.cameraReportGet(cam)); i++)
			Thread.sleep(100);
		return r;
	}

	/**
	 * Opens a connection the caller reads as a stream; a key, if given, goes in the key cookie,
	 * and the 20 s read timeout stops a stalled stream from hanging the test.
	 */
	private static HttpURLConnection open(String path, String key) throws Exception {
		HttpURLConnection uc = (HttpURLConnection) new URL("http://127.0.0.1:" + TestRuntime.port + path).openConnection();
		uc.setReadTimeout(20000);
		if (key != null)
			uc.setRequestProperty("Cookie", "key=" + key);
		return uc;
	}

	// the next image of a multipart stream, null at its end
	private static byte[] part(DataInputStream in) throws Exception {
		// Lines are read until a blank one that follows a Content-Length header; that many bytes
		// are the image, and boundary lines are skipped.
		int length = -1;
		for (String l; (l = line(in)) != null;) {
			if (l.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(l.substring(15).trim());
			else if (l.isEmpty() && length >= 0) {
				byte[] b = new byte[length];
				in.readFully(b);
				return b;
			}
		}
		// Reached when the stream ends before a complete part.
		return null;
	}

	/**
	 * Reads bytes up to LF, one char each, and trim drops the CR; at end of stream it returns
	 * null, even after a partial line.
	 */
	private static String line(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1;) {
			if (c == '\n')
				return sb.toString().trim();
			sb.append((char) c);
		}
		return null;
	}

	private static BufferedImage image(byte[] b) throws Exception {
		BufferedImage i = ImageIO.read(new ByteArrayInputStream(b));
		assertNotNull(i, "not an image");
		return i;
	}

	/**
	 * Daemon threads do not keep the JVM alive once the tests finish.
	 */
	private static void daemon(Thread t) {
		t.setDaemon(true);
		t.start();
	}
}
