package com.raldabex;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Vector;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * HTTP or HTTPS listener: accepts connections and hands them to the RequestProcessor workers.
 * The main loop makes a new one whenever the previous one is no longer alive.
 */
public class HTTPServer extends Thread {

	// idle time after which a kept-alive connection is closed by its worker
	private static final int READ_TIMEOUT_MILLIS = 15000;

	// Duelux tool pages are served at /duelux/<driver name>/...
	private static final String DUELUX_PREFIX = "/duelux/";

	// the workers are started once per protocol (index 0 = HTTPS, 1 = HTTP, as in RequestProcessor)
	private static boolean[] workersStarted = new boolean[2];

	static Hashtable<String, Domino> DominoHook = new Hashtable<String, Domino>();
	static Hashtable<String, Contatto> ContattoHook = new Hashtable<String, Contatto>();
	static Hashtable<String, String> DummyHook = new Hashtable<String, String>();
	static Hashtable<String, driverBase> DueluxHook = new Hashtable<String, driverBase>();
	static Hashtable<String, driverBase> DueluxFxpXtHook = new Hashtable<String, driverBase>();

	// IFTTT web hook: the I/O server that receives /ifttt/<password> posts, null when off
	public static volatile String IFTTTDriverName = null;
	public static volatile String IFTTTPassword = null;

	private ServerSocket server;
	private boolean secure;
	private int port;

	public HTTPServer(String docroot, int port, boolean secure, int threads) throws Exception {
		this.port = port;
		this.secure = secure;
		synchronized (workersStarted) {
			int i = secure ? 0 : 1;
			if (!workersStarted[i]) {
				File root = new File(docroot);
				for (int n = 0; n < threads; n++) {
					Thread t = new Thread(new RequestProcessor(root, secure));
					t.setDaemon(true);
					t.start();
				}
				workersStarted[i] = true;
			}
		}
		if (secure) {
			KeyStore ks = X509Certificates.loadKeyStore();
			if (ks.size() == 0)
				throw new Exception("no server certificate in " + X509Certificates.KEYSTORE);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, X509Certificates.KEYSTORE_PASSWORD);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			SSLServerSocket ssl = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
			if (Configuration.HTTPSCompatibility == 0) {
				// "new": only the current protocol versions
				Vector<String> protocols = new Vector<String>();
				for (String p : ssl.getSupportedProtocols())
					if (p.equals("TLSv1.2") || p.equals("TLSv1.3"))
						protocols.add(p);
				ssl.setEnabledProtocols(protocols.toArray(new String[0]));
			}
			server = ssl;
		} else {
			server = new ServerSocket();
		}
		try {
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(port), 100);
		} catch (Exception e) {
			server.close();
			throw e;
		}
		setName(secure ? "HTTPSServer" : "HTTPServer");
	}

	public void run() {
		raldabex.messageLog((secure ? "HTTPS" : "HTTP") + " server listening on port " + port);
		try {
			while (true) {
				Socket s = server.accept();
				try {
					s.setSoTimeout(READ_TIMEOUT_MILLIS);
				} catch (Exception e) {
					try { s.close(); } catch (Exception ex) {}
					continue;
				}
				RequestProcessor.processRequest(s, secure);
			}
		} catch (Exception e) {
			raldabex.errorLog((secure ? "HTTPS" : "HTTP") + " server error: " + e);
		} finally {
			try { server.close(); } catch (Exception e) {}
		}
	}

	static void registerDominoHook(String key, Domino d) {
		DominoHook.put(key, d);
	}

	static void registerContattoHook(String key, Contatto c) {
		ContattoHook.put(key, c);
	}

	static void registerDummyHook(String name, String password) {
		DummyHook.put(name, password);
	}

	static void registerDueluxHook(String name, driverBase d, boolean register) {
		if (register)
			DueluxHook.put(name, d);
		else
			DueluxHook.remove(name, d);
	}

	static void registerDueluxFxpXtHook(String key, driverBase d) {
		DueluxFxpXtHook.put(key, d);
	}

	/**
	 * True for /duelux/<name>/... when a Duelux driver called <name> offers its tools proxy.
	 */
	static boolean checkDueluxURL(String path) {
		if (path == null || !path.startsWith(DUELUX_PREFIX))
			return false;
		String[] sa = path.split("/");
		return sa.length > 2 && DueluxHook.containsKey(sa[2]);
	}
}
