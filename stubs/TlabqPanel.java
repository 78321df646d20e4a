package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for a TLAB Q-style alarm panel's JSON-RPC API: POST /sett/jsonrpc.json {"method","params","id"} with
 * HTTP Basic auth, answer {"result":{..}}. Methods: mQgetObj (ids, cnfUser, diag, cnfZone, cnfOut), m_q_get_zone_names,
 * m_q_get_user_base_info, m_q_get_area, m_q_get_rec, m_q_set_area (name, or group arming with a user code: result 200,
 * or 403 for a wrong code), m_q_set_out (stat, name). Areas 1-2 with groups a-d (c, d disabled), areas 3-4 unused;
 * zones 1-4 (status 0x10 rest, 0x1x open, 0x4x alarm); outputs 1-2 (status 0x80 off, 0x81 on). Arming, disarming,
 * outputs and zone alarms add event log records in the layout drivers.tlabq.Log reads (newest first).
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.TlabqPanel <port> [user password]; stdin lines
 * "zone <n> <status hex>". User codes: 1 Mario 123456, 2 Anna 654321.
 */
public class TlabqPanel {

	private final HttpServer server;
	private final String user, password;
	private final String[] areaNames = { "Piano terra", "Primo piano" }, zoneNames = { "Ingresso", "Cucina", "Sala", "Garage" };
	private final String[][] users = { { "1", "Mario", "123456" }, { "2", "Anna", "654321" } };
	private final int[][] groupIns = new int[2][4];
	private final int[] zones = { 0x10, 0x10, 0x10, 0x10 }, outputs = { 0x80, 0x80 };
	private final List<int[]> log = new ArrayList<int[]>(); // newest first

	private TlabqPanel(int port, String user, String password) throws Exception {
		this.user = user;
		this.password = password;
		addLog(8, 0, 0, 0); // mains restored: the panel's power-up
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sett/jsonrpc.json", this::handle);
		server.start();
	}

	public static TlabqPanel start(int port, String user, String password) throws Exception {
		return new TlabqPanel(port, user, password);
	}

	public static void main(String[] args) throws Exception {
		TlabqPanel p = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : "admin", args.length > 2 ? args[2] : "admin");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;) {
			String[] w = l.trim().split("\\s+");
			if (w[0].equals("zone"))
				p.setZone(Integer.parseInt(w[1]), Integer.parseInt(w[2], 16));
		}
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void setZone(int n, int status) {
		if (status >= 0x40 && zones[n - 1] < 0x40)
			addLog(3, n, 0, 0);
		zones[n - 1] = status;
	}

	public synchronized int groupIns(int area, int group) {
		return groupIns[area - 1][group];
	}

	public synchronized int output(int n) {
		return outputs[n - 1];
	}

	// record: [0] code, [1..6] day month year hour minute second, [7] object, [8] groups, [9] user
	private void addLog(int code, int object, int groups, int userId) {
		LocalDateTime t = LocalDateTime.now();
		int[] r = new int[20];
		r[0] = code;
		r[1] = t.getDayOfMonth();
		r[2] = t.getMonthValue();
		r[3] = t.getYear() % 100;
		r[4] = t.getHour();
		r[5] = t.getMinute();
		r[6] = t.getSecond();
		r[7] = object;
		r[8] = groups;
		r[9] = userId;
		log.add(0, r);
		if (log.size() > 400)
			log.remove(400);
	}

	private void handle(HttpExchange x) throws java.io.IOException {
		int code = 200;
		String body;
		String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(x.getRequestHeaders().getFirst("Authorization"))) {
			code = 401;
			body = "{\"error\":\"unauthorized\"}";
		} else
			try {
				JSONObject req = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				body = new JSONObject().put("result", call(req.getString("method"), req.optJSONObject("params"))).put("id", req.opt("id")).toString();
			} catch (Exception e) {
				code = 400;
				body = new JSONObject().put("error", String.valueOf(e.getMessage())).toString();
			}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(code, b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}

	private synchronized JSONObject call(String method, JSONObject p) {
		JSONObject r = new JSONObject();
		switch (method) {
		case "mQgetObj":
			String o = p.getString("oName");
			if (o.equals("ids"))
				r.put("ids", new JSONObject().put("id", "TLQ-000123").put("md", "TP8-88").put("fw", "2.1.05").put("db", 12).put("ta", 240));
			else if (o.equals("cnfUser"))
				r.put("cnfUser", new JSONObject().put("user", new JSONArray().put(1).put(2)));
			else if (o.equals("diag"))
				r.put("diag", new JSONObject().put("temp", "24.5").put("cred", "10.00").put("sirRfMan", new JSONArray()));
			else if (o.equals("cnfZone"))
				r.put("cnfZone", new JSONObject().put("nZf", 4).put("zone", new JSONArray(zones)));
			else if (o.equals("cnfOut"))
				r.put("cnfOut", new JSONObject().put("out", new JSONArray(outputs)));
			else
				throw new IllegalArgumentException("unknown object " + o);
			return r;
		case "m_q_get_zone_names":
			JSONArray names = new JSONArray();
			if (p.getInt("range") == 1)
				for (int i = 0; i < zoneNames.length; i++)
					names.put(new JSONObject().put("i", i).put("n", zoneNames[i]));
			return r.put("zoneNames", names);
		case "m_q_get_user_base_info":
			return r.put("user", new JSONObject().put("name", users[p.getInt("id") - 1][1]));
		case "m_q_get_area":
			return r.put("area", area(p.getInt("aId"), null, 0));
		case "m_q_get_rec":
			JSONArray recs = new JSONArray();
			for (int i = p.getInt("ri") - 1; i < p.getInt("ri") - 1 + p.getInt("num") && i < log.size(); i++)
				recs.put(new JSONObject().put("r", new JSONArray(log.get(i))));
			return r.put("rec", recs);
		case "m_q_set_area":
			return r.put("area", setArea(p));
		case "m_q_set_out":
			int n = p.getInt("id");
			if (p.has("stat")) {
				outputs[n - 1] = 0x80 | (p.getInt("stat") & 1);
				addLog(p.getInt("stat") == 0 ? 10 : 9, n, 0, 0);
			}
			return r;
		default:
			throw new IllegalArgumentException("unknown method " + method);
		}
	}

	private JSONObject setArea(JSONObject p) {
		int a = p.getInt("aId");
		if (p.has("name"))
			areaNames[a - 1] = p.getString("name");
		if (!p.has("grps"))
			return area(a, null, 0);
		String userId = null;
		for (String[] u : users)
			if (u[2].equals(p.optString("uCode")))
				userId = u[0];
		JSONArray g = p.getJSONArray("grps");
		int result = userId == null ? 403 : 200, changed = 0, ins = 0;
		for (int i = 0; i < 4 && i < g.length(); i++) {
			JSONObject gi = g.optJSONObject(i);
			if (gi == null || !gi.has("ins") || i >= 2)
				continue;
			if (result == 200) {
				groupIns[a - 1][i] = gi.getInt("ins");
				changed |= 1 << i;
				ins = gi.getInt("ins");
			}
		}
		if (changed != 0)
			addLog(ins == 1 ? 1 : 2, a, changed, Integer.parseInt(userId));
		return area(a, g, result);
	}

	// groups a-b enabled; with a command's grps, the commanded groups carry its result
	private JSONObject area(int a, JSONArray commanded, int result) {
		JSONObject o = new JSONObject().put("aId", a);
		if (a > 2)
			return o;
		o.put("name", areaNames[a - 1]).put("all", 0).put("man", 0).put("pre", 0).put("acc", 0);
		JSONArray grps = new JSONArray();
		for (int i = 0; i < 4; i++) {
			JSONObject g = new JSONObject().put("name", "Gruppo " + (char) ('A' + i)).put("en", i < 2 ? 1 : 0).put("ins", i < 2 ? groupIns[a - 1][i] : 0);
			JSONObject c = commanded == null ? null : commanded.optJSONObject(i);
			if (c != null && c.has("ins"))
				g.put("result", result);
			grps.put(g);
		}
		return o.put("grps", grps);
	}
}
