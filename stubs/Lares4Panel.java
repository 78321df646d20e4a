/*
 * Runs a WebSocket server whose message handler first checks each frame's CRC-16. LOGIN then opens
 * a session numbered by a counter, and other commands are accepted only when their ID_LOGIN equals
 * the latest number, so each new login makes earlier IDs fail. Panel state lives in JSON arrays
 * that onMessage and the stdin-driven alarm and fault methods change under the instance lock.
 * Alarms, arming, bypass and scenario changes append to a log that LOGS returns newest first,
 * capped at ITEMS_LOG entries (300 when absent). start waits on a latch that onStart releases, or
 * that onError releases after recording an error reported with a null connection. In that error
 * case it builds a fresh server, trying up to ten more times half a second apart.
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for an alarm panel's WebSocket JSON interface: ws://<address>:<port>/KseniaWsock/, subprotocol KS_WSOCK.
 * Each frame {"SENDER","RECEIVER","CMD","ID","PAYLOAD_TYPE","PAYLOAD","TIMESTAMP","CRC_16"} must carry the CRC-16
 * (seed 0xFFFF, polynomial 0x1021) of its text up to and including ,"CRC_16" (else the reply is PAYLOAD_TYPE ERROR);
 * replies are <CMD>_RES frames built the same way, PAYLOAD.RESULT OK or FAIL. LOGIN {PIN} gives an ID_LOGIN; READ gives
 * the partitions (1-3), zones (1-4; zones 1-2 in partition 1, 3 in 2, 4 in 3), outputs (1-2), system faults and
 * scenarios (1 arms all, 2 disarms all); LOGS gives the event log newest first; CMD_USR with the PIN arms/disarms a
 * partition (MOD I/D), bypasses a zone, sets an output or runs a scenario.
 * Start (root for port 80): java -cp target/test-classes:target/raldabex.jar stubs.Lares4Panel <port> [address [pin]];
 * stdin lines "alarm <zone>", "fault <name> <0|1>".
 */
public class Lares4Panel extends WebSocketServer {

	private final String pin;
	private final JSONArray partitions = new JSONArray(), zones = new JSONArray(), outputs = new JSONArray(), faults = new JSONArray();
	private final JSONArray logs = new JSONArray(); // oldest first
	private int logins;
	private final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
	private volatile Exception bindError;

	private Lares4Panel(String address, int port, String pin) {
		super(new InetSocketAddress(address, port), List.of(new Draft_6455(Collections.emptyList(), List.of(new Protocol("KS_WSOCK")))));
		this.pin = pin;
		String[] p = { "Piano terra", "Primo piano", "Garage" }, z = { "Ingresso", "Cucina", "Camera", "Box" };
		for (int i = 1; i <= 3; i++)
			partitions.put(new JSONObject().put("ID", "" + i).put("DES", p[i - 1]).put("ARM", "D").put("AST", "OK").put("TST", "OK"));
		for (int i = 1; i <= 4; i++)
			zones.put(new JSONObject().put("ID", "" + i).put("DES", z[i - 1]).put("STA", "R").put("BYP", "NO").put("PRT", i <= 2 ? "1" : "" + (i - 1)));
		for (int i = 1; i <= 2; i++)
			outputs.put(new JSONObject().put("ID", "" + i).put("DES", i == 1 ? "Sirena" : "Luce giardino").put("STA", "OFF"));
		log("Avvio centrale", "");
		log("Accesso utente", "Installatore");
		setReuseAddr(true);
	}

	/** Returns once the panel listens; a port still held by a closing socket is tried again for a few seconds. */
	public static Lares4Panel start(String address, int port, String pin) throws Exception {
		for (int k = 0;; k++) {
			Lares4Panel p = new Lares4Panel(address, port, pin);
			p.start();
			p.started.await(5, java.util.concurrent.TimeUnit.SECONDS);
			if (p.bindError == null || k == 10)
				return p;
			Thread.sleep(500);
		}
	}

	public static void main(String[] args) throws Exception {
		Lares4Panel p = start(args.length > 1 ? args[1] : "127.0.0.1", Integer.parseInt(args[0]), args.length > 2 ? args[2] : "123456");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;) {
			String[] w = l.trim().split("\\s+");
			if (w[0].equals("alarm"))
				p.alarm(Integer.parseInt(w[1]));
			else if (w[0].equals("fault"))
				p.fault(w[1], w[2].equals("1"));
		}
	}

	/** A zone goes into alarm, and its partition with it. */
	public synchronized void alarm(int zone) {
		JSONObject z = zones.getJSONObject(zone - 1);
		z.put("STA", "A");
		partitions.getJSONObject(Integer.parseInt(z.getString("PRT")) - 1).put("AST", "AL");
		log("Allarme zona", z.getString("DES"));
	}

	public synchronized void fault(String name, boolean on) {
		for (int i = faults.length() - 1; i >= 0; i--)
			if (faults.getString(i).equals(name))
				faults.remove(i);
		if (on)
			faults.put(name);
	}

	private void log(String ev, String i1) {
		Date now = new Date();
		logs.put(new JSONObject().put("ID", "" + (logs.length() + 1)).put("DATA", new SimpleDateFormat("dd/MM/yyyy").format(now))
				.put("TIME", new SimpleDateFormat("HH:mm:ss").format(now)).put("EV", URLEncoder.encode(ev, StandardCharsets.UTF_8))
				.put("I1", URLEncoder.encode(i1, StandardCharsets.UTF_8)));
	}

	static String crc(String text) {
		int crc = 0xFFFF;
		for (byte b : text.getBytes(StandardCharsets.UTF_8))
			for (int m = 0x80; m > 0; m >>= 1) {
				boolean carry = (crc & 0x8000) != 0;
				crc = (crc << 1 | ((b & m) != 0 ? 1 : 0)) & 0xFFFF;
				if (carry)
					crc ^= 0x1021;
			}
		return String.format("0x%04x", crc);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		if (!handshake.getResourceDescriptor().equals("/KseniaWsock/"))
			conn.close(1008, "unknown resource");
	}

	@Override
	public synchronized void onMessage(WebSocket conn, String message) {
		JSONObject in = new JSONObject(message), pay = in.getJSONObject("PAYLOAD"), out = new JSONObject();
		int c = message.lastIndexOf(",\"CRC_16\"");
		String cmd = in.getString("CMD"), type = in.getString("PAYLOAD_TYPE");
		boolean ok = c > 0 && crc(message.substring(0, c + 9)).equals(in.optString("CRC_16"));
		if (!ok)
			type = "ERROR";
		else if (cmd.equals("LOGIN")) {
			ok = pin.equals(pay.optString("PIN"));
			if (ok)
				out.put("ID_LOGIN", "" + ++logins);
		} else if (!pay.optString("ID_LOGIN").equals("" + logins) || logins == 0)
			ok = false;
		else if (cmd.equals("READ")) {
			JSONArray names = new JSONArray(), status = new JSONArray(), zn = new JSONArray(), zs = new JSONArray(), on = new JSONArray(), os = new JSONArray();
			for (int i = 0; i < partitions.length(); i++) {
				JSONObject p = partitions.getJSONObject(i);
				names.put(new JSONObject().put("ID", p.get("ID")).put("DES", p.get("DES")));
				status.put(new JSONObject().put("ID", p.get("ID")).put("ARM", p.get("ARM")).put("AST", p.get("AST")).put("TST", p.get("TST")));
			}
			for (int i = 0; i < zones.length(); i++) {
				JSONObject z = zones.getJSONObject(i);
				zn.put(new JSONObject().put("ID", z.get("ID")).put("DES", z.get("DES")));
				zs.put(new JSONObject().put("ID", z.get("ID")).put("STA", z.get("STA")).put("BYP", z.get("BYP")));
			}
			for (int i = 0; i < outputs.length(); i++) {
				JSONObject o = outputs.getJSONObject(i);
				on.put(new JSONObject().put("ID", o.get("ID")).put("DES", o.get("DES")));
				os.put(new JSONObject().put("ID", o.get("ID")).put("STA", o.get("STA")));
			}
			out.put("PARTITIONS", names).put("STATUS_PARTITIONS", status).put("ZONES", zn).put("STATUS_ZONES", zs).put("OUTPUTS", on)
					.put("STATUS_OUTPUTS", os).put("STATUS_SYSTEM", new JSONArray().put(new JSONObject().put("FAULT", faults)))
					.put("SCENARIOS", new JSONArray().put(new JSONObject().put("ID", "1").put("DES", "Tutto inserito"))
							.put(new JSONObject().put("ID", "2").put("DES", "Disinserito")));
		} else if (cmd.equals("LOGS")) {
			JSONArray l = new JSONArray();
			for (int i = logs.length() - 1; i >= 0 && l.length() < pay.optInt("ITEMS_LOG", 300); i--)
				l.put(logs.get(i));
			out.put("LOGS", l);
		} else if (cmd.equals("CMD_USR") && pin.equals(pay.optString("PIN")))
			ok = command(type, pay);
		else
			ok = false;
		String text = "{\"SENDER\":\"LARES\",\"RECEIVER\":\"0\",\"CMD\":" + JSONObject.quote(cmd + "_RES") + ",\"ID\":" + JSONObject.quote(in.optString("ID"))
				+ ",\"PAYLOAD_TYPE\":" + JSONObject.quote(type) + ",\"PAYLOAD\":" + out.put("RESULT", ok ? "OK" : "FAIL") + ",\"TIMESTAMP\":\""
				+ System.currentTimeMillis() / 1000 + "\",\"CRC_16\"";
		conn.send(text + ":\"" + crc(text) + "\"}");
	}

	private boolean command(String type, JSONObject pay) {
		try {
			if (type.equals("CMD_ARM_PARTITION")) {
				JSONObject c = pay.getJSONObject("PARTITION"), p = partitions.getJSONObject(Integer.parseInt(c.getString("ID")) - 1);
				p.put("ARM", c.getString("MOD").equals("I") ? "IA" : "D");
				if (p.getString("ARM").equals("D"))
					p.put("AST", "OK");
				log(c.getString("MOD").equals("I") ? "Inserimento" : "Disinserimento", p.getString("DES"));
			} else if (type.equals("CMD_BYP_ZONE")) {
				JSONObject c = pay.getJSONObject("ZONE"), z = zones.getJSONObject(Integer.parseInt(c.getString("ID")) - 1);
				z.put("BYP", c.getString("BYP").equals("ON") ? "MAN" : "NO");
				log(c.getString("BYP").equals("ON") ? "Esclusione zona" : "Inclusione zona", z.getString("DES"));
			} else if (type.equals("CMD_SET_OUTPUT")) {
				JSONObject c = pay.getJSONObject("OUTPUT");
				outputs.getJSONObject(Integer.parseInt(c.getString("ID")) - 1).put("STA", c.getString("STA"));
			} else if (type.equals("CMD_EXE_SCENARIO")) {
				String id = pay.getJSONObject("SCENARIO").getString("ID");
				if (!id.equals("1") && !id.equals("2"))
					return false;
				for (int i = 0; i < partitions.length(); i++)
					partitions.getJSONObject(i).put("ARM", id.equals("1") ? "IA" : "D");
				log("Scenario", id.equals("1") ? "Tutto inserito" : "Disinserito");
			} else
				return false;
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) {
			bindError = ex;
			started.countDown();
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}
}
