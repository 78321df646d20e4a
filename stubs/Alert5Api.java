package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for an Alert5 supervision server's HTTP/JSON API: GET /info, POST /sessions/create and /sessions/refresh,
 * and with "Authorization: Bearer <user token>" GET /protected/app|aree|dev[/<id>], POST /protected/events and
 * /protected/command. One system (1) with areas 1-2 and devices 1-3. Commands: system 5/6 disarm/arm all its areas,
 * 9 reset alarms; area 10/13 disarm/arm (StatoOperativo 0/1); device 10 reset alarm, 25/26 re-enable/bypass
 * (StatoOperativo 1/0). Each command and alarm adds an event. A user token stops working after expireTokens() until
 * the session token refreshes it (401 meanwhile).
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.Alert5Api <port> [user password]; stdin lines
 * "alarm <device>", "open <device> <0|1>", "expire".
 */
public class Alert5Api {

	public final AtomicInteger logins = new AtomicInteger(), refreshes = new AtomicInteger();
	private final String user, password;
	private final HttpServer server;
	private final HashSet<String> userTokens = new HashSet<String>(), sessionTokens = new HashSet<String>();
	// rows as the API lists them: systems, areas, devices; events newest last
	private final JSONArray apparati = new JSONArray(), aree = new JSONArray(), dispositivi = new JSONArray();
	private final List<JSONObject> eventi = new ArrayList<JSONObject>();

	private Alert5Api(int port, String user, String password) throws Exception {
		this.user = user;
		this.password = password;
		apparati.put(new JSONObject().put("IdApparato", 1).put("Apparato", "Centrale Nord").put("TipoApparato", "Antintrusione")
				.put("StatoOperativo", 1).put("StatoApparato", 1).put("StatoAllarme", 0).put("StatoGuasto", 0));
		for (int a = 1; a <= 2; a++)
			aree.put(new JSONObject().put("IdApparato", 1).put("IdArea", a).put("Area", a == 1 ? "Piano terra" : "Primo piano")
					.put("Codice", 10 + a).put("StatoOperativo", 0).put("StatoArea", 1).put("StatoAllarme", 0).put("StatoGuasto", 0));
		String[] devs = { "Porta ingresso", "Finestra cucina", "Volumetrico sala" };
		for (int d = 1; d <= 3; d++)
			dispositivi.put(new JSONObject().put("IdApparato", 1).put("IdArea", d == 3 ? 2 : 1).put("IdDispositivo", d).put("Dispositivo", devs[d - 1])
					.put("Codice", 100 + d).put("StatoOperativo", 1).put("StatoDispositivo", 0).put("StatoAllarme", 0).put("StatoGuasto", 0));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static Alert5Api start(int port, String user, String password) throws Exception {
		return new Alert5Api(port, user, password);
	}

	public static void main(String[] args) throws Exception {
		Alert5Api api = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : "cliente", args.length > 2 ? args[2] : "secret");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;) {
			String[] w = l.trim().split("\\s+");
			if (w[0].equals("alarm"))
				api.alarm(Integer.parseInt(w[1]));
			else if (w[0].equals("open"))
				api.open(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			else if (w[0].equals("expire"))
				api.expireTokens();
		}
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void expireTokens() {
		userTokens.clear();
	}

	/** A device goes into alarm, and with it its area and system. */
	public synchronized void alarm(int dev) {
		JSONObject d = find(dispositivi, "IdDispositivo", dev);
		d.put("StatoAllarme", 1);
		find(aree, "IdArea", d.getInt("IdArea")).put("StatoAllarme", 1);
		find(apparati, "IdApparato", d.getInt("IdApparato")).put("StatoAllarme", 1);
		event("Allarme", d);
	}

	public synchronized void open(int dev, int open) {
		find(dispositivi, "IdDispositivo", dev).put("StatoDispositivo", open);
	}

	private static JSONObject find(JSONArray rows, String key, int id) {
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).getInt(key) == id)
				return rows.getJSONObject(i);
		return null;
	}

	private void event(String what, JSONObject row) {
		JSONObject sys = find(apparati, "IdApparato", row.getInt("IdApparato"));
		JSONObject area = row.has("IdArea") ? find(aree, "IdArea", row.getInt("IdArea")) : null;
		eventi.add(new JSONObject().put("DataEvento", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date())).put("Evento", what)
				.put("Apparato", sys.getString("Apparato")).put("Area", area == null ? "" : area.getString("Area"))
				.put("Dispositivo", row.optString("Dispositivo", "")).put("CodiceTessera", "").put("Anagrafica", user));
	}

	private synchronized void handle(HttpExchange x) {
		int code = 200;
		JSONObject reply = new JSONObject().put("errore", 0).put("descrizione", "OK");
		try {
			String path = x.getRequestURI().getPath();
			String auth = x.getRequestHeaders().getFirst("Authorization");
			String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
			if (path.equals("/info"))
				reply.put("info", new JSONObject().put("info", new JSONObject().put("nome", "Alert5 API").put("versione", "2.1")));
			else if (path.equals("/sessions/create") && user.equals(body.optString("username")) && password.equals(body.optString("password"))) {
				String s = UUID.randomUUID().toString(), u = UUID.randomUUID().toString();
				sessionTokens.add(s);
				userTokens.add(u);
				logins.incrementAndGet();
				reply.put("info", new JSONObject().put("user_token", u).put("session_token", s));
			} else if (path.equals("/sessions/refresh") && sessionTokens.contains(body.optString("session_token"))) {
				String u = UUID.randomUUID().toString();
				userTokens.add(u);
				refreshes.incrementAndGet();
				reply.put("info", new JSONObject().put("user_token", u));
			} else if (!path.startsWith("/protected/") || auth == null || !userTokens.contains(auth.replaceFirst("^Bearer ", ""))) {
				code = 401;
				reply.put("errore", 401).put("descrizione", "Non autorizzato");
			} else
				code = protectedCall(path.substring(11).split("/"), body, reply);
		} catch (Exception e) {
			code = 400;
			reply.put("errore", 400).put("descrizione", String.valueOf(e));
		}
		try {
			byte[] b = reply.toString().getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "application/json");
			x.sendResponseHeaders(code, b.length);
			OutputStream o = x.getResponseBody();
			o.write(b);
			o.close();
		} catch (Exception e) {
		}
	}

	private int protectedCall(String[] p, JSONObject body, JSONObject reply) {
		JSONObject info = new JSONObject();
		reply.put("info", info);
		String[] lists = { "app", "apparati", "IdApparato", "aree", "aree", "IdArea", "dev", "dispositivi", "IdDispositivo" };
		for (int k = 0; k < lists.length; k += 3)
			if (p[0].equals(lists[k])) {
				JSONArray rows = k == 0 ? apparati : k == 3 ? aree : dispositivi;
				if (p.length == 1) {
					info.put(lists[k + 1], rows);
					return 200;
				}
				JSONObject row = find(rows, lists[k + 2], Integer.parseInt(p[1]));
				if (row == null)
					return 404;
				JSONArray cmds = new JSONArray();
				for (int c : k == 0 ? new int[] { 5, 6, 9 } : k == 3 ? new int[] { 10, 13 } : new int[] { 10, 25, 26 })
					cmds.put(new JSONObject().put("IdComando", c).put("Descrizione", commandName(k / 3, c)));
				info.put(lists[k + 1], new JSONArray().put(new JSONObject(row.toString()).put("Comandi", cmds)));
				return 200;
			}
		if (p[0].equals("events")) {
			SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), out = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			JSONArray list = new JSONArray();
			try {
				Date from = in.parse(body.getString("inizio")), to = in.parse(body.getString("fine"));
				for (int i = eventi.size() - 1; i >= 0 && list.length() < body.optInt("limit", 100); i--) {
					Date t = out.parse(eventi.get(i).getString("DataEvento"));
					if (!t.before(from) && !t.after(new Date(to.getTime() + 999)))
						list.put(eventi.get(i));
				}
			} catch (java.text.ParseException e) {
				return 400;
			}
			info.put("eventi", list);
			return 200;
		}
		if (p[0].equals("command")) {
			int sys = body.getInt("IdApparato"), area = body.getInt("IdArea"), dev = body.getInt("IdDispositivo"), c = body.getInt("IdComando");
			int type = dev != 0 ? 2 : area != 0 ? 1 : 0;
			JSONObject row = type == 2 ? find(dispositivi, "IdDispositivo", dev) : type == 1 ? find(aree, "IdArea", area) : find(apparati, "IdApparato", sys);
			String name = commandName(type, c);
			if (row == null || name == null) {
				reply.put("errore", 1).put("descrizione", "Comando non valido");
				return 200;
			}
			if (type == 0 && c == 9)
				for (JSONArray rows : new JSONArray[] { apparati, aree, dispositivi })
					for (int i = 0; i < rows.length(); i++)
						if (rows.getJSONObject(i).getInt("IdApparato") == sys)
							rows.getJSONObject(i).put("StatoAllarme", 0);
			if (type == 0 && c != 9)
				for (int i = 0; i < aree.length(); i++)
					if (aree.getJSONObject(i).getInt("IdApparato") == sys)
						aree.getJSONObject(i).put("StatoOperativo", c == 6 ? 1 : 0);
			if (type == 1)
				row.put("StatoOperativo", c == 13 ? 1 : 0);
			if (type == 2 && c == 10)
				row.put("StatoAllarme", 0);
			else if (type == 2)
				row.put("StatoOperativo", c == 25 ? 1 : 0);
			event(name, row);
			return 200;
		}
		return 404;
	}

	private static String commandName(int type, int c) {
		String[][] names = { { "5", "Disinserimento aree", "6", "Inserimento aree", "9", "Reset allarmi" }, { "10", "Disinserimento", "13", "Inserimento" },
				{ "10", "Reset allarme", "25", "Riattivazione", "26", "Esclusione" } };
		for (int i = 0; i < names[type].length; i += 2)
			if (names[type][i].equals(Integer.toString(c)))
				return names[type][i + 1];
		return null;
	}
}
