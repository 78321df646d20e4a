/*
 * Runs one status-polling thread per camera and holds the HTTP GET helper that
 * CamerasCommandDispatcher also uses for PTZ commands. run loops until quit is set and refreshes
 * heartbeat on each pass. It asks for status only while SystemState.cameraStatus is true for the
 * camera, and reports a failed request through SystemState.cameraError. httpGet takes the host
 * from the configured base URL, or from the variable named for it, and may retry once with Digest
 * authorization after a 401.
 */
package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Polls the status of a camera (models 4, 7, 8) every 5 s: GET <camera host>/cgi-bin/status.cgi. The "key=value" lines
// of the answer, joined with ';', become the camera report of SystemState (JSON state, "cameras" section).
class CamerasStatusClient extends Thread {
	private static final int POLL_MILLIS = 5000;

	public long heartbeat = 0;
	public boolean quit = false;
	private int camIndex;

	CamerasStatusClient(int cam) {
		camIndex = cam;
		heartbeat = System.currentTimeMillis();
	}

	public void run() {
		String camName = Configuration.getCameraName(camIndex);
		String report = null;
		raldabex.messageLog("CamerasStatusClient thread started [" + camName + "]");
		while (!quit) {
			heartbeat = System.currentTimeMillis();
			if (SystemState.cameraStatus(camIndex)) {
				String body = httpGet(camIndex, "/cgi-bin/status.cgi");
				if (body == null) {
					SystemState.cameraError(camIndex);
					if (Configuration.verboseLog) raldabex.errorLog("CamerasStatusClient - status request failed [" + camName + "]");
				} else {
					StringBuilder sb = new StringBuilder();
					for (String line : body.split("[\r\n]+")) {
						// Double quotes, backslashes and control characters are removed, so the
						// report needs no escaping in the JSON state. Lines stop being added once
						// the report reaches 1024 characters, so it can run one line past that.
						line = line.replaceAll("[\"\\\\\\p{Cntrl}]", "").trim();
						if (line.length() > 0 && sb.length() < 1024) sb.append(sb.length() > 0 ? ";" : "").append(line);
					}
					// report starts as null, so the first successful poll always publishes, even
					// an empty answer. Later polls publish only when the text changed.
					if (!sb.toString().equals(report)) {
						report = sb.toString();
						SystemState.cameraReportSet(report, camIndex);
					}
				}
			}
			try { Thread.sleep(POLL_MILLIS); } catch (InterruptedException e) {}
		}
		raldabex.messageLog("CamerasStatusClient thread ended [" + camName + "]");
	}

	// GET file (path and query) from the camera's host with its credentials (Basic, or Digest when asked);
	// returns the body on HTTP 200, null otherwise
	static String httpGet(int cam, String file) {
		try {
			URL base = Configuration.CamerasURL.elementAt(cam);
			if (base == null) base = new URL(SystemState.varGet(Configuration.CamerasURLVariable.elementAt(cam)));
			// Only protocol, host and port come from the base URL; its path and query are replaced
			// by file.
			URL url = new URL(base.getProtocol(), base.getHost(), base.getPort(), file);
			String auth = Configuration.CamerasAuth.elementAt(cam);
			String user = Configuration.CamerasUser.elementAt(cam), password = Configuration.CamerasPassword.elementAt(cam);
			for (int i = 0; i < 2; i++) {
				HttpURLConnection uc = (HttpURLConnection) url.openConnection();
				uc.setConnectTimeout(5000);
				uc.setReadTimeout(5000);
				uc.setRequestProperty("User-Agent", "raldabex/3.9.0");
				if (auth != null) uc.setRequestProperty("Authorization", auth);
				int code = util.httpResponseCode(uc);
				// The Digest retry happens only on the first pass and only when a user is set. A
				// second 401 reaches the code != 200 branch and returns null.
				if (code == 401 && i == 0 && user != null) {
					DigestParams dp = util.httpDigestAuth(util.httpGetHeaderField(uc, "www-authenticate"), "GET", url.getFile(), user, password);
					dp = util.httpDigestAuth(dp);
					uc.disconnect();
					if (dp == null) return null;
					auth = dp.authorization;
					continue;
				}
				if (code != 200) {
					uc.disconnect();
					return null;
				}
				InputStream in = uc.getInputStream();
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					// Reading stops once 65536 bytes are buffered, so the body is capped at that
					// size plus at most one 4096-byte read.
					for (int n; (n = in.read(b)) != -1 && out.size() < 65536; ) out.write(b, 0, n);
					return out.toString("UTF-8");
				} catch (Exception e) {
					uc.disconnect();
					throw e;
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {}
		return null;
	}
}
