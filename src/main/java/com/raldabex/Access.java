package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web users and session keys.
 *
 * access.ini (working directory, Properties):
 *   urlkey = <key of the pin/login URLs>            (Configuration copies it into raldabex.ini)
 *   user.<id> = <pin> <puk> <admin true|false> <enabled true|false> [<page>,<page>...]
 * pin and puk are kept as SHA-1 hex; values typed there in plain text are hashed when the file is loaded.
 * No page list means all pages.
 *
 * A key (cookie "key") is prepared for each new browser. It gets bound to a user by PIN + PUK; from then on
 * the PIN alone unlocks it, and PIN_ATTEMPTS wrong PINs require the PUK again. An unlocked key stays valid
 * KeysTrustedValidityHours (trusted net or trustedUsers) or KeysNotTrustedValidityHours after the PIN, and
 * KeysInactivityHours after the last activity (0 = no limit). Bound keys are kept in keys.data
 * (<key> = <user> <PIN time millis>); an HA slave also reads the master's keys.master.data.
 *
 * checkFilesRequest codes: -5 unlocked, >=0 bound but locked (the value is the PIN attempts left),
 * -2 prepared key not bound yet, -3 no or unknown key, -1 refused (user disabled; page not allowed).
 */
public class Access {

	public static String urlKey;

	private static final String ACCESSFILE = "access.ini";
	private static final String KEYSFILE = "keys.data";
	private static final String MASTERKEYSFILE = "keys.master.data";
	private static final int PIN_ATTEMPTS = 3;
	private static final long PREPARED_KEY_MILLIS = 3600000L;
	private static final String NAME_FORMAT = "[A-Za-z0-9_@.\\-]+";
	private static final String CODE_FORMAT = "[A-Za-z0-9]+";

	private static class User {
		String pin;
		String puk;
		boolean admin;
		boolean enabled;
		String[] pages;
	}

	private static class Key {
		String user;
		long created;
		long auth;
		long activity;
		int failures;
		boolean trusted;
	}

	private static final Object monitor = new Object();
	private static final SecureRandom random = new SecureRandom();
	private static final Executor exec = Executors.newCachedThreadPool();
	private static Properties access = new Properties();
	private static Hashtable<String, User> users = new Hashtable<String, User>();
	private static Hashtable<String, Key> keys = new Hashtable<String, Key>();
	private static long accessFileTime = 0;
	private static boolean keysChanged = false;

	static boolean initialize() {
		if (accessFileCheckLoad(true) != 1) {
			raldabex.errorLog("RALDABEX access.ini file missing or not readable - not started");
			return false;
		}
		reloadKeys();
		if (urlKey == null)
			raldabex.errorLog("RALDABEX no URLKey set: pin and login pages are served to this machine only");
		return true;
	}

	/**
	 * Loads access.ini when forced or when it changed: 1 loaded, 0 unchanged, -1 error.
	 */
	static int accessFileCheckLoad(boolean force) {
		File f = new File(ACCESSFILE);
		long t = f.lastModified();
		synchronized (monitor) {
			if (!force && t == accessFileTime)
				return 0;
			accessFileTime = t;
			try {
				Properties p = new Properties();
				FileInputStream in = new FileInputStream(f);
				try { p.load(in); } finally { in.close(); }
				Hashtable<String, User> u = new Hashtable<String, User>();
				boolean plain = false;
				for (String name : p.stringPropertyNames()) {
					if (!name.startsWith("user."))
						continue;
					String[] sa = p.getProperty(name).trim().split("\\s+");
					if (sa.length < 4 || !name.substring(5).matches(NAME_FORMAT)) {
						raldabex.errorLog("access.ini format error [" + name + "] - ignored");
						continue;
					}
					User x = new User();
					x.pin = sa[0];
					x.puk = sa[1];
					if (!x.pin.matches("[0-9a-f]{40}")) { x.pin = sha1(x.pin); plain = true; }
					if (!x.puk.matches("[0-9a-f]{40}")) { x.puk = sha1(x.puk); plain = true; }
					x.admin = Boolean.parseBoolean(sa[2]);
					x.enabled = Boolean.parseBoolean(sa[3]);
					x.pages = sa.length > 4 ? sa[4].split(",") : null;
					u.put(name.substring(5), x);
				}
				access = p;
				users = u;
				if (plain)
					saveAccessFile();
				return 1;
			} catch (Exception e) {
				return -1;
			}
		}
	}

	// called with monitor held
	private static boolean saveAccessFile() {
		try {
			for (Iterator<Object> i = access.keySet().iterator(); i.hasNext();)
				if (i.next().toString().startsWith("user."))
					i.remove();
			for (Map.Entry<String, User> e : users.entrySet()) {
				User u = e.getValue();
				access.setProperty("user." + e.getKey(), u.pin + " " + u.puk + " " + u.admin + " " + u.enabled
						+ (u.pages == null ? "" : " " + String.join(",", u.pages)));
			}
			File tmp = new File(ACCESSFILE + ".tmp");
			FileOutputStream out = new FileOutputStream(tmp);
			try { access.store(out, " RALDABEX users"); } finally { out.close(); }
			File f = new File(ACCESSFILE);
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			accessFileTime = f.lastModified();
			return true;
		} catch (Exception e) {
			raldabex.errorLog("RALDABEX error writing access.ini file: " + e);
			return false;
		}
	}

	/**
	 * Reads the bound keys from keys.data and keys.master.data, keeping what is known in memory.
	 */
	static void reloadKeys() {
		synchronized (monitor) {
			if (keysChanged)
				saveKeys();
			Hashtable<String, Key> k = new Hashtable<String, Key>();
			loadKeys(MASTERKEYSFILE, k);
			loadKeys(KEYSFILE, k);
			for (Map.Entry<String, Key> e : keys.entrySet()) {
				Key old = e.getValue();
				Key x = k.get(e.getKey());
				if (old.user == null)
					k.put(e.getKey(), old);
				else if (x != null && old.user.equals(x.user)) {
					x.activity = old.activity;
					x.failures = old.failures;
					x.trusted = old.trusted;
				}
			}
			keys = k;
		}
	}

	private static void loadKeys(String file, Hashtable<String, Key> k) {
		File f = new File(file);
		if (!f.canRead())
			return;
		try {
			Properties p = new Properties();
			FileInputStream in = new FileInputStream(f);
			try { p.load(in); } finally { in.close(); }
			long now = System.currentTimeMillis();
			for (String name : p.stringPropertyNames()) {
				String[] sa = p.getProperty(name).trim().split(" ");
				Key x = new Key();
				x.user = sa[0];
				x.auth = Long.parseLong(sa[1]);
				x.created = x.activity = now;
				k.put(name, x);
			}
		} catch (Exception e) {
			raldabex.errorLog("RALDABEX error reading " + file + " file: " + e);
		}
	}

	// called with monitor held
	private static void saveKeys() {
		try {
			Properties p = new Properties();
			for (Map.Entry<String, Key> e : keys.entrySet())
				if (e.getValue().user != null)
					p.setProperty(e.getKey(), e.getValue().user + " " + e.getValue().auth);
			File tmp = new File(KEYSFILE + ".tmp");
			FileOutputStream out = new FileOutputStream(tmp);
			try { p.store(out, null); } finally { out.close(); }
			Files.move(tmp.toPath(), new File(KEYSFILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
			keysChanged = false;
		} catch (Exception e) {
			raldabex.errorLog("RALDABEX error writing keys.data file: " + e);
		}
	}

	/**
	 * Drops prepared keys never used to log in and keys of removed users, locks expired keys.
	 */
	static void housekeeping() {
		long now = System.currentTimeMillis();
		synchronized (monitor) {
			for (Iterator<Map.Entry<String, Key>> i = keys.entrySet().iterator(); i.hasNext();) {
				Key k = i.next().getValue();
				if (k.user == null) {
					if (now - k.created > PREPARED_KEY_MILLIS)
						i.remove();
				} else if (!users.containsKey(k.user)) {
					i.remove();
					keysChanged = true;
				} else
					unlocked(k, now);
			}
			if (keysChanged)
				saveKeys();
		}
	}

	// true while the PIN entered last is still valid; otherwise the key gets locked
	private static boolean unlocked(Key k, long now) {
		long validity = k.trusted ? Configuration.keyTrustedNetValidityMillis : Configuration.keyNotTrustedNetValidityMillis;
		if (k.auth > 0 && ((validity > 0 && now - k.auth > validity)
				|| (Configuration.keyInactivityMillis > 0 && now - k.activity > Configuration.keyInactivityMillis))) {
			k.auth = 0;
			keysChanged = true;
		}
		return k.auth > 0;
	}

	/**
	 * Checks a request of the given activity (0 pages/data, 1 state polling, 2 cameras, 3 commands).
	 * The path argument is not used. See the class comment for the codes.
	 */
	static int checkFilesRequest(String key, String path, InetAddress addr, boolean secure, int activity) {
		if (key == null)
			return -3;
		synchronized (monitor) {
			Key k = keys.get(key);
			if (k == null)
				return -3;
			if (k.user == null)
				return -2;
			User u = users.get(k.user);
			if (u == null)
				return -3;
			if (!u.enabled)
				return -1;
			long now = System.currentTimeMillis();
			k.trusted = isTrustedIP(addr) || Configuration.trustedUsers.contains(k.user);
			if (!unlocked(k, now))
				return Math.max(0, PIN_ATTEMPTS - k.failures);
			// KeysInactivityMode: browser = any request, camera = all but state polling, other = pages and commands
			int mode = Configuration.keyInactivityMode;
			if (mode == 1 || (mode == 2 && activity != 1) || (mode == 3 && activity != 1 && activity != 2))
				k.activity = now;
			return -5;
		}
	}

	/**
	 * The pin/login page check: as checkFilesRequest, -1 also when the user may not open that page;
	 * a key of a disabled user gives -3, so that the browser can log in again.
	 */
	static int checkPinPageRequest(String urlkey, String key, String path, InetAddress addr, boolean secure) {
		if (!addr.isLoopbackAddress() && !keyCheck(urlkey, urlKey))
			return -1;
		int r = checkFilesRequest(key, null, addr, secure, 0);
		if (r == -1)
			return -3;
		if (r == -5 || r >= 0) {
			synchronized (monitor) {
				Key k = keys.get(key);
				User u = k == null ? null : users.get(k.user);
				if (u != null && u.pages != null) {
					for (String p : u.pages)
						if (p.equals(path))
							return r;
					return -1;
				}
			}
		}
		return r;
	}

	static String prepareAuthentication() {
		Key k = new Key();
		k.created = System.currentTimeMillis();
		String key = newKey();
		synchronized (monitor) {
			keys.put(key, k);
		}
		return key;
	}

	/**
	 * Login with the PIN (key already bound) or with PIN and PUK (binds a new key to the user).
	 * @return the key to use from now on, "puk" when the PUK is needed, null when refused
	 */
	static String checkAuthenticationRequest(String puk, String pin, String key, InetAddress addr, boolean secure) {
		if (pin == null)
			return null;
		String pinSha = sha1(pin);
		String uid = null;
		synchronized (monitor) {
			Key k = key == null ? null : keys.get(key);
			if (puk == null) {
				if (k == null || k.user == null || !users.containsKey(k.user))
					return "puk";
				User u = users.get(k.user);
				if (!u.enabled)
					return null;
				if (k.failures >= PIN_ATTEMPTS)
					return "puk";
				if (!u.pin.equals(pinSha)) {
					k.failures++;
					raldabex.securityLog("LOGIN FAILED - USER [" + k.user + "] WRONG PIN - IP: " + addr.getHostAddress());
					return k.failures >= PIN_ATTEMPTS ? "puk" : null;
				}
				uid = k.user;
			} else {
				String pukSha = sha1(puk);
				for (Map.Entry<String, User> e : users.entrySet()) {
					User u = e.getValue();
					if (u.enabled && u.pin.equals(pinSha) && u.puk.equals(pukSha)) {
						uid = e.getKey();
						break;
					}
				}
				if (uid == null) {
					raldabex.securityLog("LOGIN FAILED - WRONG PIN/PUK - IP: " + addr.getHostAddress());
					return null;
				}
				if (k == null || !uid.equals(k.user)) {
					if (k != null)
						keys.remove(key);
					k = new Key();
					k.created = System.currentTimeMillis();
					key = newKey();
					keys.put(key, k);
				}
				k.user = uid;
			}
			k.failures = 0;
			k.auth = k.activity = System.currentTimeMillis();
			k.trusted = isTrustedIP(addr) || Configuration.trustedUsers.contains(uid);
			saveKeys();
		}
		raldabex.securityLog("LOGIN - USER [" + uid + "] - IP: " + addr.getHostAddress());
		userEvent(true, addr, key, uid, false);
		return key;
	}

	/**
	 * Logout locks the key (the PIN is needed again); reset forgets it (PIN and PUK needed again).
	 */
	static void logoutRequest(String key, boolean reset, InetAddress addr) {
		String uid;
		boolean wasUnlocked;
		synchronized (monitor) {
			Key k = key == null ? null : keys.get(key);
			if (k == null)
				return;
			uid = k.user;
			wasUnlocked = k.auth > 0;
			if (reset)
				keys.remove(key);
			else
				k.auth = 0;
			if (uid != null)
				saveKeys();
		}
		if (uid != null && (wasUnlocked || reset)) {
			raldabex.securityLog((reset ? "LOGOUT RESET" : "LOGOUT") + " - USER [" + uid + "] - IP: " + (addr == null ? "" : addr.getHostAddress()));
			userEvent(false, addr, key, uid, reset);
		}
	}

	// LOGIN / LOGOUT user callbacks and events
	private static void userEvent(final boolean login, final InetAddress addr, final String key, final String uid, final boolean reset) {
		final String address = addr == null ? "" : addr.getHostAddress();
		exec.execute(new Runnable() {
			public void run() {
				try {
					if (login)
						userCode.loginEvent(address, key, uid);
					else
						userCode.logoutEvent(address, key, uid, reset);
				} catch (Exception e) {
					raldabex.errorLog("Exception in user event call: " + (login ? "loginEvent()" : "logoutEvent()") + " " + e);
				}
				events.eventsExec((login ? "LOGIN" : "LOGOUT") + uid, 0, 0, null, key);
			}
		});
	}

	static boolean isAuthenticationKey(String key) {
		synchronized (monitor) {
			Key k = key == null ? null : keys.get(key);
			return k != null && k.user == null;
		}
	}

	static boolean checkKeyPresence(String key) {
		synchronized (monitor) {
			Key k = key == null ? null : keys.get(key);
			User u = (k == null || k.user == null) ? null : users.get(k.user);
			return u != null && u.enabled;
		}
	}

	static String getUserId(String key) {
		synchronized (monitor) {
			Key k = key == null ? null : keys.get(key);
			return k == null ? null : k.user;
		}
	}

	static boolean checkAdmin(String key) {
		synchronized (monitor) {
			Key k = key == null ? null : keys.get(key);
			User u = (k == null || k.user == null) ? null : users.get(k.user);
			return u != null && u.enabled && u.admin && k.auth > 0;
		}
	}

	static String getUserPinSHA1(String key) {
		synchronized (monitor) {
			Key k = key == null ? null : keys.get(key);
			User u = (k == null || k.user == null) ? null : users.get(k.user);
			return u == null ? "" : u.pin;
		}
	}

	static boolean keyCheck(String key, String reference) {
		return key != null && reference != null && MessageDigest.isEqual(key.getBytes(), reference.getBytes());
	}

	static boolean isTrustedIP(InetAddress addr) {
		return checkTrustedIP(addr) == 0;
	}

	/**
	 * 0 when addr is this machine or inside Configuration.trustedNet (ranges a.b.c.d-e.f.g.h, a.b.c.d/n
	 * or single addresses, separated by commas or spaces), -1 otherwise.
	 */
	static long checkTrustedIP(InetAddress addr) {
		if (addr == null)
			return -1;
		if (addr.isLoopbackAddress())
			return 0;
		byte[] b = addr.getAddress();
		String net = Configuration.trustedNet;
		if (b.length != 4 || net == null)
			return -1;
		long ip = ((b[0] & 0xffL) << 24) | ((b[1] & 0xffL) << 16) | ((b[2] & 0xffL) << 8) | (b[3] & 0xffL);
		for (String r : net.split("[ ,;]+")) {
			try {
				long lo, hi;
				int i;
				if ((i = r.indexOf('-')) > 0) {
					lo = ipv4(r.substring(0, i));
					hi = ipv4(r.substring(i + 1));
				} else if ((i = r.indexOf('/')) > 0) {
					long mask = (0xffffffffL << (32 - Integer.parseInt(r.substring(i + 1)))) & 0xffffffffL;
					lo = ipv4(r.substring(0, i)) & mask;
					hi = lo | (~mask & 0xffffffffL);
				} else
					lo = hi = ipv4(r);
				if (ip >= lo && ip <= hi)
					return 0;
			} catch (Exception e) {
			}
		}
		return -1;
	}

	private static long ipv4(String s) {
		String[] sa = s.trim().split("\\.");
		if (sa.length != 4)
			throw new IllegalArgumentException(s);
		long ip = 0;
		for (int i = 0; i < 4; i++) {
			int n = Integer.parseInt(sa[i]);
			if (n < 0 || n > 255)
				throw new IllegalArgumentException(s);
			ip = (ip << 8) | n;
		}
		return ip;
	}

	/**
	 * {"users":[{"id":..,"admin":..,"enabled":..,"pages":[..]|null}]}: all users for an admin key or for
	 * user code (key null), only the own entry for other keys.
	 */
	static String getUsers(String key) {
		synchronized (monitor) {
			String self = getUserId(key);
			boolean all = key == null || checkAdmin(key);
			JSONArray list = new JSONArray();
			for (Map.Entry<String, User> e : new TreeMap<String, User>(users).entrySet()) {
				if (!all && !e.getKey().equals(self))
					continue;
				User u = e.getValue();
				JSONObject o = new JSONObject();
				o.put("id", e.getKey());
				o.put("admin", u.admin);
				o.put("enabled", u.enabled);
				o.put("pages", u.pages == null ? JSONObject.NULL : new JSONArray(u.pages));
				list.put(o);
			}
			return new JSONObject().put("users", list).toString();
		}
	}

	static String newUser(String id, boolean admin, String pin, String puk, boolean enabled, String[] pages) {
		synchronized (monitor) {
			if (id == null || !id.matches(NAME_FORMAT) || users.containsKey(id) || pin == null || !pin.matches(CODE_FORMAT)
					|| puk == null || !puk.matches(CODE_FORMAT))
				return "error";
			User u = new User();
			u.pin = sha1(pin);
			u.puk = sha1(puk);
			return setUser(id, u, admin, enabled, pages);
		}
	}

	/**
	 * Empty or null pin / puk keep the current ones.
	 */
	static String updateUser(String id, boolean admin, String pin, String puk, boolean enabled, String[] pages) {
		synchronized (monitor) {
			User old = id == null ? null : users.get(id);
			if (old == null || (pin != null && pin.length() > 0 && !pin.matches(CODE_FORMAT))
					|| (puk != null && puk.length() > 0 && !puk.matches(CODE_FORMAT)))
				return "error";
			User u = new User();
			u.pin = (pin == null || pin.length() == 0) ? old.pin : sha1(pin);
			u.puk = (puk == null || puk.length() == 0) ? old.puk : sha1(puk);
			return setUser(id, u, admin, enabled, pages);
		}
	}

	// called with monitor held
	private static String setUser(String id, User u, boolean admin, boolean enabled, String[] pages) {
		u.admin = admin;
		u.enabled = enabled;
		if (pages != null) {
			StringBuilder sb = new StringBuilder();
			for (String p : pages) {
				p = p.trim();
				if (p.length() == 0)
					continue;
				if (!p.matches(NAME_FORMAT))
					return "error";
				sb.append(sb.length() == 0 ? "" : ",").append(p);
			}
			u.pages = sb.length() == 0 ? null : sb.toString().split(",");
		}
		User old = users.put(id, u);
		if (saveAccessFile())
			return "ack";
		if (old == null)
			users.remove(id);
		else
			users.put(id, old);
		return "error";
	}

	static String deleteUser(String id) {
		synchronized (monitor) {
			User old = id == null ? null : users.remove(id);
			if (old == null)
				return "error";
			if (!saveAccessFile()) {
				users.put(id, old);
				return "error";
			}
			for (Iterator<Key> i = keys.values().iterator(); i.hasNext();)
				if (id.equals(i.next().user))
					i.remove();
			saveKeys();
			return "ack";
		}
	}

	static String modifyUserPuk(String id, String oldPuk, String newPuk) {
		synchronized (monitor) {
			User u = id == null ? null : users.get(id);
			if (u == null || oldPuk == null || newPuk == null || !newPuk.matches(CODE_FORMAT) || !u.puk.equals(sha1(oldPuk)))
				return "error";
			String old = u.puk;
			u.puk = sha1(newPuk);
			if (saveAccessFile())
				return "ack";
			u.puk = old;
			return "error";
		}
	}

	private static String newKey() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static String sha1(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
