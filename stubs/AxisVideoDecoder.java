package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for an Axis-style video decoder (its HTTP API as the AxisDecoder I/O server uses it):
 * /axis-cgi/admin/alarm.cgi?sourcename=S&textmessage=T switches the screen to the configured video source S (an
 * MJPEG URL the decoder then pulls, e.g. the program's own /axis-cgi/mjpg/video.cgi) and answers "OK", or an error
 * for an unknown source; /axis-cgi/restart.cgi restarts it (no source until the next switch). Access needs the
 * user and password, by Basic or, in digest mode, only by Digest (MD5, qop=auth).
 * Usage: AxisVideoDecoder <port> [user] [password] [basic|digest] [source=url ...]
 */
public class AxisVideoDecoder {

	public final int port;
	private final String user, password, realm = "AXIS decoder";
	private final boolean digest;
	private final Map<String, String> sources = new LinkedHashMap<String, String>();
	private final HttpServer http;
	private String source, text;
	private int restarts, frames;
	private byte[] frame;
	private Thread puller;

	AxisVideoDecoder(int port, String user, String password, boolean digest) throws Exception {
		this.user = user;
		this.password = password;
		this.digest = digest;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		http.createContext("/axis-cgi/", this::handle);
		http.start();
		this.port = http.getAddress().getPort();
	}

	public static AxisVideoDecoder start(int port, String user, String password, boolean digest) throws Exception {
		return new AxisVideoDecoder(port, user, password, digest);
	}

	public static void main(String[] args) throws Exception {
		AxisVideoDecoder d = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "root", args.length > 2 ? args[2] : "pass",
				args.length > 3 && args[3].equals("digest"));
		for (int i = 4; i < args.length; i++)
			d.source(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		System.out.println("Axis decoder on 127.0.0.1:" + d.port);
	}

	/** Configures a video source the decoder can switch to. */
	public synchronized void source(String name, String mjpegUrl) {
		sources.put(name, mjpegUrl);
	}

	public synchronized String current() {
		return source == null ? null : source + (text == null || text.isEmpty() ? "" : ":" + text);
	}

	public synchronized int restarts() {
		return restarts;
	}

	public synchronized int frames() {
		return frames;
	}

	/** The last JPEG frame shown. */
	public synchronized byte[] frame() {
		return frame;
	}

	public void stop() {
		http.stop(0);
		show(null, null, null);
	}

	private void handle(HttpExchange x) throws java.io.IOException {
		String path = x.getRequestURI().getPath();
		String answer;
		int code = 200;
		if (!authorized(x)) {
			x.getResponseHeaders().add("WWW-Authenticate", digest
					? "Digest realm=\"" + realm + "\", nonce=\"" + UUID.randomUUID().toString().replace("-", "") + "\", qop=\"auth\""
					: "Basic realm=\"" + realm + "\"");
			code = 401;
			answer = "Unauthorized";
		} else if (path.equals("/axis-cgi/admin/alarm.cgi")) {
			Map<String, String> q = new HashMap<String, String>();
			String query = x.getRequestURI().getQuery();
			for (String p : (query == null ? "" : query).split("&"))
				if (p.indexOf('=') > 0)
					q.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
			String s = q.get("sourcename");
			String url;
			synchronized (this) {
				url = sources.get(s);
			}
			if (url == null)
				answer = "Error: unknown source " + s;
			else {
				show(s, q.get("textmessage"), url);
				answer = "OK";
			}
		} else if (path.equals("/axis-cgi/restart.cgi")) {
			// This stub only clears the shown source and counts the restart, answering "OK" with
			// its server still running; a real Axis device reboots on restart.cgi and does not
			// answer until it is back up.
			show(null, null, null);
			synchronized (this) {
				restarts++;
			}
			answer = "OK";
		} else {
			code = 404;
			answer = "Error: no such page";
		}
		byte[] b = (answer + "\r\n").getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	private boolean authorized(HttpExchange x) {
		String a = x.getRequestHeaders().getFirst("Authorization");
		if (a == null)
			return false;
		if (!digest)
			return a.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		if (!a.startsWith("Digest "))
			return false;
		Map<String, String> p = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(a.substring(7));
		while (m.find())
			p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		String ha1 = md5(user + ":" + realm + ":" + password), ha2 = md5(x.getRequestMethod() + ":" + p.get("uri"));
		return user.equals(p.get("username")) && x.getRequestURI().toString().equals(p.get("uri"))
				&& md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Switches the screen: stops pulling the old source, pulls the new one's MJPEG stream. */
	private synchronized void show(String s, String t, String url) {
		source = s;
		text = t;
		if (puller != null)
			puller.interrupt();
		puller = null;
		if (url == null)
			return;
		Thread p = new Thread(() -> pull(url), "axis-decoder-pull");
		p.setDaemon(true);
		puller = p;
		p.start();
	}

	private void pull(String url) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setReadTimeout(10000);
			InputStream in = c.getInputStream();
			while (!Thread.currentThread().isInterrupted()) {
				int length = -1;
				for (String l; !(l = line(in)).isEmpty() || length < 0;)
					if (l.toLowerCase().startsWith("content-length:"))
						length = Integer.parseInt(l.substring(15).trim());
				byte[] jpeg = in.readNBytes(length);
				if (jpeg.length < length)
					break;
				synchronized (this) {
					if (puller != Thread.currentThread())
						break;
					frame = jpeg;
					frames++;
				}
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.disconnect();
		}
	}

	private static String line(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				throw new java.io.EOFException();
			if (c != '\r')
				b.write(c);
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}
}
