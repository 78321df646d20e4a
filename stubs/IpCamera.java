/*
 * Serves every path through one HttpServer context whose handler counts the request, checks the
 * Authorization header against the configured scheme, and only then routes by path, with 404 for
 * anything unknown. The pan, tilt, zoom and preset fields are state shared between two sides: the
 * PTZ CGI changes them under the instance lock, while the status CGI and the image drawer read
 * them without it. Each snapshot or stream frame is drawn fresh and bumps the frame counter. The
 * MJPEG loop writes one part about every 100 ms until stop clears the open flag, the thread is
 * interrupted or a write to the client fails. The Digest nonce is drawn once per instance, so
 * every challenge from one camera carries the same nonce.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for an IP camera with pan/tilt/zoom (HTTP), as CamerasClient, CamerasStatusClient and
 * CamerasCommandDispatcher reach it: JPEG snapshots at /snapshot.jpg, an MJPEG stream at /video.mjpg (images drawn
 * here, changing with time and with the camera's position), the status CGI /cgi-bin/status.cgi ("key=value" lines)
 * and the PTZ CGI /cgi-bin/ptz.cgi?command=move|zoom|preset&value=...[&step=1]. Every path asks for Basic or
 * Digest (MD5, qop auth) credentials when the camera has a user.
 */
public class IpCamera {
	public static final int WIDTH = 320, HEIGHT = 240;
	private static final String REALM = "IpCamera", BOUNDARY = "ipcameraframe";
	private static final long STREAM_PERIOD_MILLIS = 100;

	/** The camera's position: what the PTZ CGI changes and the status CGI and the images report. */
	public volatile int pan, tilt, zoom = 1, preset;
	/** Requests answered (401s included) and images made. */
	public final AtomicInteger requests = new AtomicInteger(), frames = new AtomicInteger();
	private final HttpServer server;
	private final String user, password, auth, nonce;
	private volatile boolean open = true;

	/** auth: "none", "basic" or "digest"; user and password are what the camera accepts; port 0 takes a free one. */
	public static IpCamera start(int port, String user, String password, String auth) throws IOException {
		return new IpCamera(port, user, password, auth);
	}

	/** java stubs.IpCamera port [user password [basic|digest]] */
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		boolean creds = args.length >= 3;
		start(port, creds ? args[1] : null, creds ? args[2] : null, creds ? (args.length > 3 ? args[3] : "basic") : "none");
		System.out.println("IpCamera on 127.0.0.1:" + port + ": /snapshot.jpg /video.mjpg /cgi-bin/status.cgi /cgi-bin/ptz.cgi");
	}

	private IpCamera(int port, String user, String password, String auth) throws IOException {
		this.user = user;
		this.password = password;
		this.auth = auth.toLowerCase();
		byte[] b = new byte[12];
		new SecureRandom().nextBytes(b);
		nonce = hex(b);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 20);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "IpCamera-" + port);
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		open = false;
		server.stop(0);
	}

	private void handle(HttpExchange x) throws IOException {
		requests.incrementAndGet();
		try {
			if (!authorized(x)) {
				x.getResponseHeaders().add("WWW-Authenticate", auth.equals("digest")
						? "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5"
						: "Basic realm=\"" + REALM + "\"");
				send(x, 401, "text/plain", "Unauthorized");
				return;
			}
			String path = x.getRequestURI().getPath();
			if (path.equals("/snapshot.jpg"))
				send(x, 200, "image/jpeg", image());
			else if (path.equals("/video.mjpg"))
				stream(x);
			else if (path.equals("/cgi-bin/status.cgi"))
				send(x, 200, "text/plain", "pan=" + pan + "\ntilt=" + tilt + "\nzoom=" + zoom + "\npreset=" + preset + "\n");
			else if (path.equals("/cgi-bin/ptz.cgi"))
				send(x, ptz(query(x.getRequestURI().getRawQuery())) ? 200 : 400, "text/plain", "OK");
			else
				send(x, 404, "text/plain", "Not found");
		} catch (IOException e) {
			// the client went away
		} finally {
			x.close();
		}
	}

	private boolean authorized(HttpExchange x) {
		if (auth.equals("none"))
			return true;
		String h = x.getRequestHeaders().getFirst("Authorization");
		if (h == null)
			return false;
		if (auth.equals("basic"))
			return h.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		if (!h.startsWith("Digest "))
			return false;
		Map<String, String> p = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))").matcher(h.substring(7));
		while (m.find())
			p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
		String ha1 = md5(user + ":" + REALM + ":" + password), ha2 = md5(x.getRequestMethod() + ":" + p.get("uri"));
		return user.equals(p.get("username")) && nonce.equals(p.get("nonce")) && "auth".equals(p.get("qop"))
				&& x.getRequestURI().toString().equals(p.get("uri"))
				&& md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
	}

	// move up|down|left|right|upleft...|home|stop (10 degrees, 1 with step), zoom in|out|stop (1..4), preset <n>
	private boolean ptz(Map<String, String> q) {
		String c = q.getOrDefault("command", ""), v = q.getOrDefault("value", "");
		int d = "1".equals(q.get("step")) ? 1 : 10;
		synchronized (this) {
			if (c.equals("move") && v.matches("home|stop|(up|down)?(left|right)?") && v.length() > 0) {
				if (v.equals("home")) {
					pan = tilt = 0;
					zoom = 1;
				}
				if (v.contains("left")) pan -= d;
				if (v.contains("right")) pan += d;
				if (v.contains("up")) tilt += d;
				if (v.contains("down")) tilt -= d;
			} else if (c.equals("zoom") && v.matches("in|out|stop"))
				zoom = Math.max(1, Math.min(4, zoom + (v.equals("in") ? 1 : v.equals("out") ? -1 : 0)));
			else if (c.equals("preset") && v.matches("\\d{1,2}")) {
				preset = Integer.parseInt(v);
				pan = 30 * preset;
				tilt = 0;
			} else
				return false;
		}
		return true;
	}

	private void stream(HttpExchange x) throws IOException {
		x.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
		x.sendResponseHeaders(200, 0);
		OutputStream o = x.getResponseBody();
		while (open) {
			byte[] img = image();
			o.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + img.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			o.write(img);
			o.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			o.flush();
			try {
				Thread.sleep(STREAM_PERIOD_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// a scene of squares seen through the camera's position, with the frame number and time
	private byte[] image() throws IOException {
		int n = frames.incrementAndGet(), s = 40 * zoom;
		BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(30, 50, 80));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.ORANGE);
		for (int gx = -Math.floorMod(pan * zoom, s); gx < WIDTH; gx += s)
			for (int gy = -Math.floorMod(-tilt * zoom, s); gy < HEIGHT; gy += s)
				g.fillRect(gx, gy, s / 2, s / 2);
		g.setColor(Color.WHITE);
		g.fillRect(n % WIDTH, HEIGHT - 4, 8, 4); // moves on every frame
		try {
			g.drawString("#" + n + " " + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " pan " + pan + " tilt " + tilt + " zoom " + zoom, 6, 14);
		} catch (Throwable e) {
			// no fonts on this machine: the moving mark is enough
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}

	private static void send(HttpExchange x, int code, String type, String text) throws IOException {
		send(x, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		x.getResponseBody().write(body);
	}

	private static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<String, String>();
		if (q != null)
			for (String kv : q.split("&")) {
				int e = kv.indexOf('=');
				if (e > 0)
					m.put(kv.substring(0, e), java.net.URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
