/*
 * Each request goes through handle, which compares the Authorization header with Basic credentials
 * built from user and the current password, runs control on a POST body and then answers with
 * status. control, status and the timer task of a short action share the object's lock and call
 * measure before changing state, so energy accrues at the old state up to that moment. A short
 * action sets the output at once and schedules the revert after that output's delay.
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for a NETIO power socket strip's JSON M2M API (JSONVer 2.1): GET /netio.json gives Agent, GlobalMeasure,
 * Outputs and Inputs; POST /netio.json {"Outputs":[{"ID":n,"Action":a,"Delay":ms}]} switches outputs (0 off, 1 on,
 * 2 short off, 3 short on for Delay ms, 4 toggle, 5/6 no change) and answers like GET. HTTP Basic auth (401 otherwise),
 * 400 for a malformed request. Four outputs with a fixed load each while on; energy counts in Wh.
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.NetioSocket <port> [address [user password]]
 * (the driver always uses port 80: give 80 and a loopback address of its own, e.g. 127.0.0.11); stdin lines
 * "input <n> <0|1>" set a digital input, "password <p>" changes the password.
 */
public class NetioSocket {

	private static final int[] LOADS = { 60, 1200, 0, 15 }; // W while on
	private final HttpServer server;
	private final String user;
	private volatile String password;
	private final int[] state = new int[4], delay = { 5000, 5000, 5000, 5000 }, input = new int[2], s0 = new int[2];
	private final double[] energy = new double[4];
	private long lastMeasure = System.currentTimeMillis();
	private final long started = System.currentTimeMillis();
	private final Timer timer = new Timer(true);

	private NetioSocket(String address, int port, String user, String password) throws Exception {
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/netio.json", this::handle);
		server.start();
	}

	public static NetioSocket start(String address, int port, String user, String password) throws Exception {
		return new NetioSocket(address, port, user, password);
	}

	public static void main(String[] args) throws Exception {
		NetioSocket s = start(args.length > 1 ? args[1] : "127.0.0.1", Integer.parseInt(args[0]), args.length > 3 ? args[2] : "netio",
				args.length > 3 ? args[3] : "netio");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;) {
			String[] w = l.trim().split("\\s+");
			if (w[0].equals("input"))
				s.setInput(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			else if (w[0].equals("password"))
				s.setPassword(w[1]);
		}
	}

	public void stop() {
		server.stop(0);
		timer.cancel();
	}

	public void setPassword(String p) {
		password = p;
	}

	public synchronized void setInput(int n, int v) {
		if (v == 1 && input[n - 1] == 0)
			s0[n - 1]++;
		input[n - 1] = v;
	}

	public synchronized int output(int n) {
		return state[n - 1];
	}

	private void handle(HttpExchange x) throws java.io.IOException {
		int code = 200;
		String body;
		String auth = x.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(auth)) {
			code = 401;
			body = "Unauthorized";
		} else
			try {
				if (x.getRequestMethod().equals("POST"))
					control(new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				body = status().toString();
			} catch (Exception e) {
				code = 400;
				body = "Bad request: " + e.getMessage();
			}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
		x.sendResponseHeaders(code, b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}

	private synchronized void control(JSONObject req) {
		JSONArray outs = req.getJSONArray("Outputs");
		for (int i = 0; i < outs.length(); i++) {
			JSONObject o = outs.getJSONObject(i);
			int id = o.getInt("ID"), action = o.getInt("Action");
			if (id < 1 || id > 4 || action < 0 || action > 6)
				throw new IllegalArgumentException("ID or Action out of range");
			if (o.has("Delay"))
				delay[id - 1] = o.getInt("Delay");
			measure();
			if (action <= 1)
				state[id - 1] = action;
			else if (action <= 3) {
				final int n = id - 1, revert = action == 2 ? 1 : 0;
				state[n] = 1 - revert;
				timer.schedule(new TimerTask() {
					public void run() {
						synchronized (NetioSocket.this) {
							measure();
							state[n] = revert;
						}
					}
				}, delay[n]);
			} else if (action == 4)
				state[id - 1] = 1 - state[id - 1];
		}
	}

	// energy used since the last look, from the outputs' loads
	private void measure() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < 4; i++)
			energy[i] += state[i] * LOADS[i] * (now - lastMeasure) / 3600000.0;
		lastMeasure = now;
	}

	private synchronized JSONObject status() {
		measure();
		JSONArray outs = new JSONArray();
		int totalLoad = 0, totalEnergy = 0;
		for (int i = 0; i < 4; i++) {
			int load = state[i] * LOADS[i];
			totalLoad += load;
			totalEnergy += (int) energy[i];
			outs.put(new JSONObject().put("ID", i + 1).put("Name", "Output " + (i + 1)).put("State", state[i]).put("Action", 6).put("Delay", delay[i])
					.put("Current", load * 1000 / 230).put("PowerFactor", state[i] == 1 ? 0.98 : 0).put("Phase", 0).put("Energy", (int) energy[i])
					.put("ReverseEnergy", 0).put("Load", load));
		}
		JSONArray ins = new JSONArray();
		for (int i = 0; i < 2; i++)
			ins.put(new JSONObject().put("ID", i + 1).put("Name", "Input " + (i + 1)).put("State", input[i]).put("S0Counter", s0[i]));
		// Voltage, frequency, MAC, serial and EnergyStart are fixed, and loads come from LOADS,
		// unlike a real NETIO strip, which reports measured values.
		return new JSONObject()
				.put("Agent", new JSONObject().put("Model", "NETIO 4All").put("DeviceName", "Stand-in strip").put("Version", "3.2.0").put("JSONVer", "2.1")
						.put("MAC", "24:A4:2C:00:00:11").put("SerialNumber", "24A42C000011").put("Uptime", (System.currentTimeMillis() - started) / 1000)
						.put("NumOutputs", 4).put("NumInputs", 2))
				.put("GlobalMeasure", new JSONObject().put("Voltage", 230.0).put("Frequency", 50.0).put("TotalCurrent", totalLoad * 1000 / 230)
						.put("OverallPowerFactor", totalLoad > 0 ? 0.98 : 0).put("Phase", 0).put("TotalLoad", totalLoad).put("TotalEnergy", totalEnergy)
						.put("EnergyStart", "2024-01-01T00:00:00+00:00"))
				.put("Outputs", outs).put("Inputs", ins);
	}
}
