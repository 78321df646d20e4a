package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The program as the tests run it: the working directory (target/run) becomes a fresh copy of the runtime folder
 * server/, raldabex.ini gets the test's own lines, and the start steps of raldabex.main run up to the licence gate,
 * then the HTTP and HTTPS servers start on free ports. Each test class runs in its own JVM (pom.xml).
 */
final class TestRuntime {

	static int port, sslPort;
	private static boolean started;

	/** Starts the program once per JVM; iniLines are added to server/raldabex.ini (a later key wins). */
	static synchronized void start(String... iniLines) throws Exception {
		if (started)
			return;
		File run = new File(".").getCanonicalFile();
		File server = new File(System.getProperty("raldabex.server")).getCanonicalFile();
		for (File f : run.listFiles())
			delete(f);
		List<String> ignored = new java.util.ArrayList<String>();
		for (String l : Files.readAllLines(new File(server, ".gitignore").toPath()))
			if (l.startsWith("/"))
				ignored.add(l.replace("/", ""));
		ignored.add(".gitignore");
		copy(server, run, ignored);
		port = freePort();
		sslPort = freePort();
		StringBuilder ini = new StringBuilder(new String(Files.readAllBytes(new File(server, "raldabex.ini").toPath()), StandardCharsets.ISO_8859_1));
		ini.append("\nHTTPServerPort = ").append(port).append("\nHTTPSSLServerPort = ").append(sslPort).append('\n');
		for (String l : iniLines)
			ini.append(l).append('\n');
		Files.write(new File(run, "raldabex.ini").toPath(), ini.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!Configuration.initialize())
			throw new IllegalStateException("Configuration.initialize failed");
		SystemState.varSyncPersistent();
		userCode.register();
		if (!Access.initialize())
			throw new IllegalStateException("Access.initialize failed");
		SystemState.startTimeStampSet(System.currentTimeMillis());
		SystemState.runTimeStampSet(SystemState.wwwFilesTimestamp());
		SystemState.dmxInitialize();
		SystemState.ioInitialize();
		SystemState.cameraInitialize();
		SystemState.haInitialize();
		util.topoFunctionParser();
		NLPEngine.load();
		events.eventsFileCheckLoad();
		acl.aclFileCheckLoad();
		SystemState.jarIndexFilesScanner();
		Thread http = new HTTPServer("www", port, false, 16);
		http.setDaemon(true);
		http.start();
		if (X509Certificates.importCert(Configuration.publicServerName) < 0 || !X509Certificates.checkCert(Configuration.publicServerName))
			X509Certificates.generateSelfSignedCert(Configuration.publicServerName);
		Thread https = new HTTPServer("www", sslPort, true, 16);
		https.setDaemon(true);
		https.start();
		HttpsURLConnection.setDefaultHostnameVerifier((h, s) -> true);
		javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance("TLS");
		sc.init(null, new javax.net.ssl.TrustManager[] { new javax.net.ssl.X509TrustManager() {
			public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) {}
			public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) {}
			public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
		} }, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		started = true;
	}

	/** Starts the I/O server `name` as the main loop does: its ioMonitor, and its ioCommandDispatcher once the monitor asks for one. */
	static ioMonitor startIoServer(String name) {
		final int i = Configuration.ioServersIndex.get(name).intValue();
		final ioMonitor m = new ioMonitor(i);
		m.heartbeat = Long.MAX_VALUE;
		m.setDaemon(true);
		m.start();
		Thread watch = new Thread() {
			public void run() {
				try {
					while (m.isAlive()) {
						if (m.dispatcher && SystemState.ioServersSocket[i] != null) {
							ioCommandDispatcher d = new ioCommandDispatcher(i);
							d.setDaemon(true);
							d.start();
							d.join();
						}
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {}
			}
		};
		watch.setDaemon(true);
		watch.start();
		return m;
	}

	/** Registers the plug-ins as userCode finds them beside the program (plugins/<dir>/*.class) and runs their StartupEvent as the licensed main loop does. */
	static void startPlugins() throws Exception {
		File classes = new File(new File(TestRuntime.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "classes/plugins");
		for (File p : classes.listFiles()) {
			File dir = new File("plugins", p.getName());
			dir.mkdirs();
			for (File f : p.listFiles())
				if (f.isFile())
					Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		userCode.register();
		userCode.StartupEvent();
	}

	/** Waits up to 20 s for an I/O point to hold the value; returns the last value seen. */
	static String awaitIo(String name, String value) throws InterruptedException {
		String v = null;
		for (int k = 0; k < 200; k++) {
			v = SystemState.ioGet(name);
			if (value == null ? v != null : value.equals(v))
				break;
			Thread.sleep(100);
		}
		return v;
	}

	/** Waits up to 10 s for a variable to hold the value; returns the last value seen. */
	static String awaitVar(String name, String value) throws InterruptedException {
		String v = null;
		for (int k = 0; k < 100 && !value.equals(v = SystemState.varGet(name)); k++)
			Thread.sleep(100);
		return v;
	}

	static final class Response {
		int code;
		Map<String, List<String>> headers;
		byte[] body;

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet())
				if (name.equalsIgnoreCase(e.getKey()))
					return e.getValue().get(0);
			return null;
		}
	}

	/** One request to the HTTP (or HTTPS) server; key is the session cookie or null. */
	static Response request(boolean secure, String method, String path, String key, byte[] body) throws Exception {
		URL u = new URL((secure ? "https://127.0.0.1:" + sslPort : "http://127.0.0.1:" + port) + path);
		HttpURLConnection c = (HttpURLConnection) u.openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		c.setReadTimeout(30000);
		if (key != null)
			c.setRequestProperty("Cookie", "key=" + key);
		if (body != null) {
			c.setDoOutput(true);
			OutputStream o = c.getOutputStream();
			o.write(body);
			o.close();
		}
		Response r = new Response();
		r.code = c.getResponseCode();
		r.headers = c.getHeaderFields();
		InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(b);
			in.close();
		}
		r.body = b.toByteArray();
		return r;
	}

	static Response get(String path, String key) throws Exception {
		return request(false, "GET", path, key, null);
	}

	/** Logs in as the runtime folder's admin user (PIN 1234, PUK 5678) and returns the session key. */
	static String login() throws Exception {
		Response r = get("/x/auth?1234*5678", null);
		String cookie = r.header("Set-Cookie");
		if (!r.text().startsWith("authorized") || cookie == null)
			throw new IllegalStateException("login failed: " + r.text());
		return cookie.substring(cookie.indexOf("key=") + 4).split(";")[0];
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void write(String path, String text) throws Exception {
		File f = new File(path);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void copy(File from, File to, List<String> ignored) throws Exception {
		for (File f : from.listFiles()) {
			if (ignored.contains(f.getName()))
				continue;
			File t = new File(to, f.getName());
			if (f.isDirectory()) {
				t.mkdirs();
				copy(f, t, List.of());
			} else
				Files.copy(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}
}
