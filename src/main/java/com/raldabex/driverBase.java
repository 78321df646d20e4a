package com.raldabex;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;

/**
 * Base class of the I/O drivers in the drivers.<type> packages (class drivers.<type>.Driver).
 * ioMonitor calls init once per start, then loop while it returns true, then end; command runs
 * in the command dispatcher thread and user on the thread of the UI request. The helpers write
 * the driver's data points and UI objects under its server name.
 */
public class driverBase {

	private String name;

	/**
	 * Returns false when the driver could not start; ioMonitor calls end and tries again later.
	 */
	public boolean init(String name, HashMap<String,String> config) throws Exception {
		init(name);
		errorLog("ioMonitor - no driver implementation [" + name + "]");
		return false;
	}

	/**
	 * Called again while it returns true; the driver paces itself.
	 */
	public boolean loop() throws Exception {
		return false;
	}

	public boolean end() throws Exception {
		return true;
	}

	/**
	 * UI key on an object of this server; id is the object id without the server name, followed by
	 * the pressed value. Returns null when not handled.
	 */
	public String user(String session, String user, String id, HashMap<String,String> fields) {
		return null;
	}

	/**
	 * One "name=value" item queued by SystemState.ioSet("<server>.name", value).
	 */
	public void command(String name, String value) {
		errorLog("ioMonitor - command not handled: " + name + "=" + value + " [" + this.name + "]");
	}

	protected void init(String name) {
		this.name = name;
	}

	protected void ioWrite(String dp, String value) {
		SystemState.ioWrite(name + "." + dp, value);
	}

	protected void ioWriteNoEvents(String dp, String value) {
		SystemState.ioWriteNoEvents(name + "." + dp, value);
	}

	protected void ioWriteForced(String dp, String value) {
		SystemState.ioWriteForced(name + "." + dp, value);
	}

	protected void uiSet(String id, String attr, String value) {
		SystemState.uiSet(name + "." + id, attr, value);
	}

	protected void uiSet(String session, String id, String attr, String value) {
		SystemState.uiSet(session, name + "." + id, attr, value);
	}

	protected String varGet(String n) {
		return SystemState.varGet(n);
	}

	protected void varSet(String n, String v) {
		SystemState.varSet(n, v);
	}

	protected void messageLog(String message) {
		raldabex.messageLog(message);
	}

	protected void errorLog(String message) {
		raldabex.errorLog(message);
	}

	protected boolean isVerboseLog() {
		return Configuration.verboseLog;
	}

	/**
	 * command() may interrupt the loop thread to force an early poll, so the interrupt only ends
	 * the sleep.
	 */
	protected void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Returns "<code>:<body>" (the body of error responses too), or null when the request fails.
	 */
	protected String urlGet(String url, String user, String password) {
		return http(url, null, null, user, password);
	}

	protected String urlPost(String url, String contentType, String body, String user, String password) {
		return http(url, contentType, body == null ? "" : body, user, password);
	}

	private String http(String url, String contentType, String body, String user, String password) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			c.setUseCaches(false);
			if (user != null && user.length() > 0)
				c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
						(user + ":" + (password == null ? "" : password)).getBytes("UTF-8")));
			if (body != null) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				if (contentType != null)
					c.setRequestProperty("Content-Type", contentType);
				OutputStream out = c.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = c.getResponseCode();
			InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			String content = "";
			if (in != null) {
				content = new String(in.readAllBytes(), "UTF-8");
				in.close();
			}
			return code + ":" + content;
		} catch (Exception e) {
			if (isVerboseLog())
				errorLog("ioMonitor - " + (body == null ? "GET " : "POST ") + url + " failed: " + e + " [" + name + "]");
			return null;
		} finally {
			if (c != null)
				c.disconnect();
		}
	}

	protected void deviceSet(int function, String id, String state, String comment) {
		SystemState.deviceSet(false, function, name + "." + id, state, comment);
	}

	protected void enableSystemtopoDiscovery() {
		Configuration.systemtopoDiscovery = true;
	}

	protected void registerDueluxHook(String name, driverBase d, boolean register) {
		HTTPServer.registerDueluxHook(name, d, register);
	}

	protected void registerDueluxFxpXtHook(String key, driverBase d) {
		HTTPServer.registerDueluxFxpXtHook(key, d);
	}

	protected int ioLimitsReservationRequest(int n) {
		return raldabex.ioLimitsReservationRequest(n);
	}
}
