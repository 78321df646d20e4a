package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for a video management server's Web Endpoint REST API over plain HTTP, under /mt/api/rest/v1:
 * POST login (authorizationToken "<nonce>:<epoch>:<sha256 hex of epoch+key>", at most 5 minutes off), POST logout,
 * GET alarms (header x-avg-session), PUT alarm (action ACKNOWLEDGE: ACTIVE to ACKNOWLEDGED, TRIGGER: to ACTIVE),
 * GET sites?session=. An unknown session gets 401. Alarms: 1 "Door 1", 2 "Entrée.Nord", both INACTIVE.
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.AvigilonWeb <port> [nonce key user password];
 * stdin lines "state <id> <STATE>", "expire".
 */
public class AvigilonWeb {

	public final AtomicInteger logins = new AtomicInteger();
	private final String nonce, key, user, password;
	private final HttpServer server;
	private final HashSet<String> sessions = new HashSet<String>();
	private final Map<String, String[]> alarms = new LinkedHashMap<String, String[]>(); // id -> {name, state}

	private AvigilonWeb(int port, String nonce, String key, String user, String password) throws Exception {
		this.nonce = nonce;
		this.key = key;
		this.user = user;
		this.password = password;
		alarms.put("1", new String[] { "Door 1", "INACTIVE" });
		alarms.put("2", new String[] { "Entrée.Nord", "INACTIVE" });
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mt/api/rest/v1/", this::handle);
		server.start();
	}

	public static AvigilonWeb start(int port, String nonce, String key, String user, String password) throws Exception {
		return new AvigilonWeb(port, nonce, key, user, password);
	}

	public static void main(String[] args) throws Exception {
		AvigilonWeb s = args.length > 4 ? start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4])
				: start(Integer.parseInt(args[0]), "nonce", "key", "admin", "secret");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;) {
			String[] w = l.trim().split("\\s+");
			if (w[0].equals("state"))
				s.state(w[1], w[2]);
			else if (w[0].equals("expire"))
				s.expireSessions();
		}
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void state(String id, String state) {
		alarms.get(id)[1] = state;
	}

	public synchronized void expireSessions() {
		sessions.clear();
	}

	private boolean tokenOk(String token) {
		String[] t = token.split(":");
		try {
			return t.length == 3 && t[0].equals(nonce) && Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(t[1])) < 300
					&& t[2].equals(DigestUtils.sha256Hex(t[1] + key));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private synchronized void handle(HttpExchange x) {
		int code = 200;
		JSONObject reply = new JSONObject().put("status", "success");
		try {
			String call = x.getRequestMethod() + " " + x.getRequestURI().getPath().substring(16);
			String query = x.getRequestURI().getQuery();
			String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
			String session = call.startsWith("GET alarms") ? x.getRequestHeaders().getFirst("x-avg-session")
					: query != null && query.startsWith("session=") ? query.substring(8) : body.optString("session", null);
			if (call.equals("POST login")) {
				if (user.equals(body.optString("username")) && password.equals(body.optString("password")) && tokenOk(body.optString("authorizationToken"))) {
					session = UUID.randomUUID().toString();
					sessions.add(session);
					logins.incrementAndGet();
					reply.put("result", new JSONObject().put("session", session));
				} else
					code = 401;
			} else if (session == null || !sessions.contains(session))
				code = 401;
			else if (call.equals("POST logout"))
				sessions.remove(session);
			else if (call.equals("GET sites"))
				reply.put("result", new JSONObject().put("sites", new JSONArray().put(new JSONObject().put("id", "1").put("name", "Site"))));
			else if (call.equals("GET alarms")) {
				JSONArray list = new JSONArray();
				for (Map.Entry<String, String[]> a : alarms.entrySet())
					list.put(new JSONObject().put("id", a.getKey()).put("name", a.getValue()[0]).put("state", a.getValue()[1]));
				reply.put("result", new JSONObject().put("alarms", list));
			} else if (call.equals("PUT alarm") && alarms.containsKey(body.optString("id"))) {
				String[] a = alarms.get(body.getString("id"));
				if (body.optString("action").equals("TRIGGER"))
					a[1] = "ACTIVE";
				else if (body.optString("action").equals("ACKNOWLEDGE") && a[1].equals("ACTIVE"))
					a[1] = "ACKNOWLEDGED";
				else
					code = 400;
			} else
				code = call.startsWith("PUT") ? 400 : 404;
		} catch (Exception e) {
			code = 400;
		}
		if (code != 200)
			reply.put("status", "error").put("code", code);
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
}
