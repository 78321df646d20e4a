/*
 * Serves a fake hotel over one HTTP context: handle checks both tokens, then the one-shot limit
 * that limit arms and the next call with valid tokens clears, and only then hands the path tail to
 * route. Rooms, stays and tasks are shared by the HTTP threads and the stdin or test callers, so
 * the methods touching them after start are synchronized. Checking out drops only the Reservation,
 * so the customer stays in customers/search. Route throws IllegalArgumentException for bad input,
 * which handle turns into a 400 with its message.
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for a hotel's Mews Connector API: POST /api/connector/v1/<route> with {"ClientToken","AccessToken",
 * "Client",..}; routes configuration/get, departments/getAll, services/getAll, customers/search, resources/getAll,
 * reservations/getAll (reservations overlapping StartUtc-EndUtc) and tasks/add (Name, DeadlineUtc and a known
 * DepartmentId required). Wrong tokens get 401, a bad request 400 ({"Message"}); limit(s) makes the next call a 429
 * with Retry-After. Floor 1 holds rooms 101 and 102, room 201 has no parent. Customers check in and out of rooms.
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.MewsConnector <port> [clientToken accessToken];
 * stdin lines "checkin <customer id> <first> <last> <room>", "checkout <customer id>", "state <room> <state>". The
 * driver reaches it only through its public field MEWSAPIURL = http://127.0.0.1:<port>/api/connector/v1/.
 */
public class MewsConnector {

	private final HttpServer server;
	private final String clientToken, accessToken;
	private final Map<String, JSONObject> rooms = new LinkedHashMap<String, JSONObject>(); // by name
	private final Map<String, JSONObject> stays = new LinkedHashMap<String, JSONObject>(); // customer id -> customer with Reservation
	private final List<JSONObject> tasks = new ArrayList<JSONObject>();
	private volatile int limitSeconds = 0;
	public volatile int refused = 0;

	private MewsConnector(int port, String clientToken, String accessToken) throws Exception {
		this.clientToken = clientToken;
		this.accessToken = accessToken;
		room("Floor 1", "Clean", null);
		room("101", "Clean", "Floor 1");
		room("102", "Dirty", "Floor 1");
		room("201", "Inspected", null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/connector/v1/", this::handle);
		server.start();
	}

	public static MewsConnector start(int port, String clientToken, String accessToken) throws Exception {
		return new MewsConnector(port, clientToken, accessToken);
	}

	public static void main(String[] args) throws Exception {
		MewsConnector m = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : "client-token", args.length > 2 ? args[2] : "access-token");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;) {
			String[] w = l.trim().split("\\s+");
			if (w[0].equals("checkin"))
				m.checkIn(w[1], w[2], w[3], w[4]);
			else if (w[0].equals("checkout"))
				m.checkOut(w[1]);
			else if (w[0].equals("state"))
				m.setState(w[1], w[2]);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void room(String name, String state, String parent) {
		JSONObject r = new JSONObject().put("Id", "r-" + name.replace(' ', '-').toLowerCase()).put("Name", name).put("State", state).put("IsActive", true);
		if (parent != null)
			r.put("ParentResourceId", rooms.get(parent).getString("Id"));
		rooms.put(name, r);
	}

	public synchronized void setState(String room, String state) {
		rooms.get(room).put("State", state);
	}

	/** The customer checks in today for two nights. */
	public synchronized void checkIn(String customerId, String first, String last, String room) {
		LocalDate d = LocalDate.now(ZoneOffset.UTC);
		JSONObject res = new JSONObject().put("Id", "res-" + customerId).put("State", "Started").put("Purpose", "Leisure")
				.put("StartUtc", d + "T14:00:00Z").put("EndUtc", d.plusDays(2) + "T10:00:00Z").put("AssignedResourceId", rooms.get(room).getString("Id"))
				.put("ServiceId", "s-stay").put("AdultCount", "2").put("ChildCount", "0").put("Options",
						new JSONObject().put("OwnerCheckedIn", true).put("AllCompanionsCheckedIn", true).put("AnyCompanionCheckedIn", true));
		stays.put(customerId, new JSONObject().put("Id", customerId).put("FirstName", first).put("LastName", last).put("Sex", "Female").put("Reservation", res));
	}

	public synchronized List<JSONObject> tasks() {
		return new ArrayList<JSONObject>(tasks);
	}

	public synchronized void checkOut(String customerId) {
		stays.get(customerId).remove("Reservation");
	}

	/** The next call is refused with 429 and Retry-After in the given seconds. */
	public void limit(int seconds) {
		limitSeconds = seconds;
	}

	private void handle(HttpExchange x) throws java.io.IOException {
		int code = 200;
		JSONObject r;
		try {
			JSONObject p = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Only the two tokens are checked here, so a missing or wrong Client field is
			// accepted, unlike the Mews Connector API, which requires Client.
			if (!clientToken.equals(p.optString("ClientToken")) || !accessToken.equals(p.optString("AccessToken"))) {
				code = 401;
				refused++;
				r = new JSONObject().put("Message", "Invalid ClientToken or AccessToken.");
			} else if (limitSeconds > 0) {
				code = 429;
				r = new JSONObject().put("Message", "Too many requests.");
				x.getResponseHeaders().set("Retry-After", DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH)
						.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(limitSeconds)));
				limitSeconds = 0;
			} else
				r = route(x.getRequestURI().getPath().substring("/api/connector/v1/".length()), p);
		} catch (IllegalArgumentException e) {
			code = 400;
			r = new JSONObject().put("Message", e.getMessage());
		}
		byte[] b = r.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(code, b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}

	private synchronized JSONObject route(String route, JSONObject p) {
		JSONObject r = new JSONObject();
		switch (route) {
		case "configuration/get":
			return r.put("Enterprise", new JSONObject().put("Name", "Hotel Stand-in").put("LegalEnvironmentCode", "IT")
					.put("Address", new JSONObject().put("City", "Milano").put("PostalCode", "20121").put("CountryCode", "IT")));
		case "departments/getAll":
			return r.put("Departments", new JSONArray().put(new JSONObject().put("Id", "d-hk").put("Name", "Housekeeping").put("IsActive", true))
					.put(new JSONObject().put("Id", "d-mt").put("Name", "Maintenance").put("IsActive", true)));
		case "services/getAll":
			return r.put("Services", new JSONArray()
					.put(new JSONObject().put("Id", "s-stay").put("Name", "Stay").put("IsActive", true).put("Data", new JSONObject().put("Discriminator", "Bookable")))
					.put(new JSONObject().put("Id", "s-bar").put("Name", "Bar").put("IsActive", true).put("Data", new JSONObject().put("Discriminator", "Additional"))));
		case "resources/getAll":
			return r.put("Resources", new JSONArray(rooms.values()));
		case "customers/search":
			return r.put("Customers", new JSONArray(stays.values()));
		case "reservations/getAll":
			String from = p.getString("StartUtc"), to = p.getString("EndUtc");
			JSONArray list = new JSONArray();
			for (JSONObject c : stays.values()) {
				JSONObject res = c.optJSONObject("Reservation");
				if (res != null && res.getString("StartUtc").compareTo(to) <= 0 && res.getString("EndUtc").compareTo(from) >= 0)
					list.put(new JSONObject().put("Id", res.getString("Id")).put("AssignedResourceId", res.getString("AssignedResourceId")));
			}
			return r.put("Reservations", list);
		case "tasks/add":
			if (p.optString("Name").isEmpty() || p.optString("DeadlineUtc").isEmpty() || !p.optString("DepartmentId").matches("d-hk|d-mt"))
				throw new IllegalArgumentException("Invalid Name, DeadlineUtc or DepartmentId.");
			tasks.add(new JSONObject().put("Name", p.getString("Name")).put("Description", p.optString("Description")).put("DeadlineUtc", p.getString("DeadlineUtc"))
					.put("DepartmentId", p.getString("DepartmentId")));
			return r;
		default:
			throw new IllegalArgumentException("Unknown operation " + route);
		}
	}
}
