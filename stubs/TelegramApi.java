package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Telegram Bot API of one bot: POST /bot<token>/getMe, getUpdates (offset confirms earlier updates,
 * long poll up to timeout s), sendMessage (JSON) and sendPhoto (multipart, field photo). A wrong token gets 401; a bot
 * can write only to users who wrote to it first (else 400 chat not found). Users write with say(); what the bot sends
 * is kept per chat (text, reply keyboard, photo bytes).
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.TelegramApi <port> [token]; stdin lines
 * "<user id> <first name> <text>" make that user write to the bot; sent messages are printed. The driver reaches it
 * with the JVM option -Dtelegram.api=http://127.0.0.1:<port>/bot.
 */
public class TelegramApi {

	private final HttpServer server;
	private final String token;
	private final List<JSONObject> updates = new ArrayList<JSONObject>();
	private final Map<Long, List<JSONObject>> sent = new HashMap<Long, List<JSONObject>>();
	private final Map<Long, JSONObject> users = new HashMap<Long, JSONObject>();
	private int nextUpdate = 100, nextMessage = 1;
	public volatile int unauthorized = 0;

	private TelegramApi(int port, String token) throws Exception {
		this.token = token;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "TelegramApi");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public static TelegramApi start(int port, String token) throws Exception {
		return new TelegramApi(port, token);
	}

	public static void main(String[] args) throws Exception {
		TelegramApi api = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "123456:stand-in");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;) {
			String[] w = l.trim().split("\\s+", 3);
			if (w.length == 3)
				api.say(Long.parseLong(w[0]), w[1], null, w[2]);
		}
	}

	public void stop() {
		server.stop(0);
	}

	/** The user writes text to the bot. */
	public synchronized void say(long userId, String firstName, String lastName, String text) {
		JSONObject from = new JSONObject().put("id", userId).put("is_bot", false).put("first_name", firstName).putOpt("last_name", lastName);
		users.put(userId, from);
		JSONObject m = new JSONObject().put("message_id", nextMessage++).put("from", from).put("chat", new JSONObject().put("id", userId).put("type", "private"))
				.put("date", System.currentTimeMillis() / 1000).put("text", text);
		updates.add(new JSONObject().put("update_id", nextUpdate++).put("message", m));
		notifyAll();
	}

	/** What the bot sent to the chat, oldest first. */
	public synchronized List<JSONObject> sent(long chatId) {
		return new ArrayList<JSONObject>(sent.getOrDefault(chatId, new ArrayList<JSONObject>()));
	}

	private void handle(HttpExchange x) throws java.io.IOException {
		String path = x.getRequestURI().getPath();
		int code = 200;
		JSONObject r;
		if (!path.startsWith("/bot" + token + "/")) {
			unauthorized++;
			code = 401;
			r = new JSONObject().put("ok", false).put("error_code", 401).put("description", "Unauthorized");
		} else
			try {
				byte[] body = x.getRequestBody().readAllBytes();
				String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
				Map<String, byte[]> p = type.startsWith("multipart/form-data") ? multipart(body, type.substring(type.indexOf("boundary=") + 9)) : json(body);
				r = new JSONObject().put("ok", true).put("result", call(path.substring(path.lastIndexOf('/') + 1), p));
			} catch (IllegalArgumentException e) {
				code = 400;
				r = new JSONObject().put("ok", false).put("error_code", 400).put("description", "Bad Request: " + e.getMessage());
			} catch (InterruptedException e) {
				return;
			}
		byte[] b = r.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(code, b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}

	private synchronized Object call(String method, Map<String, byte[]> p) throws InterruptedException {
		switch (method) {
		case "getMe":
			// Always answers with a fixed name and username, whereas Telegram reports the bot's
			// own profile with further fields such as can_join_groups.
			return new JSONObject().put("id", Long.parseLong(token.split(":")[0])).put("is_bot", true).put("first_name", "Raldabex").put("username", "raldabex_test_bot");
		case "getUpdates":
			// Only offset and timeout are read, and limit and allowed_updates are ignored. Every
			// pending update is returned, whereas Telegram returns at most 100 by default.
			int offset = p.containsKey("offset") ? Integer.parseInt(text(p, "offset")) : 0;
			updates.removeIf(u -> u.getInt("update_id") < offset);
			long end = System.currentTimeMillis() + 1000L * (p.containsKey("timeout") ? Integer.parseInt(text(p, "timeout")) : 0);
			while (updates.isEmpty() && System.currentTimeMillis() < end)
				wait(Math.max(1, end - System.currentTimeMillis()));
			return new JSONArray(updates);
		case "sendMessage":
		case "sendPhoto":
			long chat = Long.parseLong(text(p, "chat_id"));
			if (!users.containsKey(chat))
				throw new IllegalArgumentException("chat not found");
			// The stored and returned message has no from field, whereas Telegram includes the
			// sending bot there.
			JSONObject m = new JSONObject().put("message_id", nextMessage++).put("chat", new JSONObject().put("id", chat).put("type", "private"))
					.put("date", System.currentTimeMillis() / 1000);
			if (method.equals("sendMessage"))
				m.put("text", text(p, "text"));
			else {
				if (!p.containsKey("photo") || p.get("photo").length == 0)
					throw new IllegalArgumentException("there is no photo in the request");
				// Gives a single size entry with no width, height or file_unique_id, whereas
				// Telegram lists several sizes of the photo.
				m.put("photo", new JSONArray().put(new JSONObject().put("file_id", "photo" + m.getInt("message_id")).put("file_size", p.get("photo").length)));
				m.putOpt("caption", p.containsKey("caption") ? text(p, "caption") : null);
			}
			sent.computeIfAbsent(chat, k -> new ArrayList<JSONObject>())
					.add(new JSONObject(m.toString()).putOpt("reply_markup", p.containsKey("reply_markup") ? new JSONObject(text(p, "reply_markup")) : null)
							.putOpt("photo_bytes", p.containsKey("photo") ? p.get("photo") : null));
			System.out.println("TelegramApi: to " + chat + ": " + m);
			return m;
		default:
			// Telegram answers an unknown method with 404 Not Found, not with 400 as here.
			throw new IllegalArgumentException("method not found");
		}
	}

	private static String text(Map<String, byte[]> p, String k) {
		return new String(p.get(k), StandardCharsets.UTF_8);
	}

	private static Map<String, byte[]> json(byte[] body) {
		Map<String, byte[]> p = new HashMap<String, byte[]>();
		if (body.length > 0) {
			JSONObject o = new JSONObject(new String(body, StandardCharsets.UTF_8));
			for (String k : o.keySet())
				p.put(k, o.get(k).toString().getBytes(StandardCharsets.UTF_8));
		}
		return p;
	}

	// form-data parts: name -> bytes
	private static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> p = new HashMap<String, byte[]>();
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : s.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
			if (h < 0 || n < 0 || n > h)
				continue;
			String name = part.substring(n + 6, part.indexOf('"', n + 6));
			String content = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			p.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return p;
	}
}
