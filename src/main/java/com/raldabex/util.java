/*
 * Groups the static helpers the server calls from elsewhere: hex, BCD and Base64 conversions,
 * content types by extension, haversine distance and sunrise or sunset times from the configured
 * coordinates, MAC parsing, atomic file replacement and file logging. Comm ports are looked up by
 * configured name and dispatched on their configured type to a serial port, byte queues or a
 * lazily connected TCP socket, each under per-port read and write locks; until initComm runs the
 * lock arrays are empty, so every port name is unknown. The HTTP client sends Basic credentials
 * and retries once with a Digest Authorization built from a 401 challenge. Mail goes through the
 * configured SMTP server with camera images attached. The topology file is read into a sorted map
 * that is exported as JSON or rewritten with newly detected devices, and page templates have their
 * directives recorded or their placeholders filled.
 */
package com.raldabex;

import com.fazecast.jSerialComm.SerialPort;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Static helpers of the server: comm ports, sun times, topology file, page templates, HTTP client
 * with Digest authentication, mail, encodings, MAC addresses and small file helpers.
 */
public class util {

	/**
	 * Lower-cases os.name (empty when unset) so any "Windows ..." name matches; it picks the
	 * temporary-file prefix in safePropertiesStore and topoUpdate.
	 */
	static boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

	//-----------------------------------------------------------------------------------------------
	// encodings
	//-----------------------------------------------------------------------------------------------

	static String encodeBase64String(String s) {
		// Used to build the Basic Authorization value from "user:password"; UTF-8 bytes are
		// encoded, so non-ASCII credentials become multi-byte sequences before Base64.
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	// upper-case hex, two characters a byte
	static String decodeHex(byte[] b) {
		// Each byte is split by shift and mask, so negative bytes don't sign-extend: (byte)0xFF >>
		// 4 is -1, and & 0xF turns it into 15, giving "FF"; {0x0A, 0xFF} yields "0AFF".
		if (b == null)
			return "";
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b)
			sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 0xF, 16))).append(Character.toUpperCase(Character.forDigit(x & 0xF, 16)));
		return sb.toString();
	}

	/**
	 * Parses pairs of hex digits after trimming; length/2 truncates, so "0A1" gives the single
	 * byte 0x0A, and any non-hex pair, including one with an inner space, throws
	 * NumberFormatException, which writeComm catches.
	 */
	private static byte[] encodeHex(String s) {
		s = s.trim();
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static int decodeBCD(byte b) {
		// High nibble is tens and low nibble units: 0x59 gives 5*10+9 = 59; nibbles above 9 are
		// not rejected, so 0x1F gives 25.
		return ((b >> 4) & 0xF) * 10 + (b & 0xF);
	}

	static byte encodeBCD(int v) {
		// Keeps the last two decimal digits only, meant for 0..99: 123 gives tens 2 and units 3,
		// so 0x23.
		return (byte)((((v / 10) % 10) << 4) | (v % 10));
	}

	static int utf8Length(String s) {
		// Counts encoded bytes, not chars: "é" has length 1 but gives 2.
		return s.getBytes(StandardCharsets.UTF_8).length;
	}

	// value formatted with a java.text.DecimalFormat pattern; locale like "it" or "zh_CN", null = default
	static String DecimalFormat(String locale, String pattern, String value) {
		// An underscore tag is turned into a hyphen tag for forLanguageTag, so "zh_CN" becomes
		// "zh-CN"; the locale supplies decimal and grouping symbols. With "it", pattern "#,##0.00"
		// and value "1234.5" the result is "1.234,50"; a non-numeric value throws
		// NumberFormatException to the caller.
		Locale l = locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('_', '-'));
		return new java.text.DecimalFormat(pattern, DecimalFormatSymbols.getInstance(l)).format(Double.parseDouble(value.trim()));
	}

	static String guessContentTypeFromName(String name) {
		String n = name.toLowerCase();
		// The extension is the text after the last dot; with no dot lastIndexOf is -1, so the
		// whole lower-cased name is tested. "Logo.PNG" gives "png", hence image/png.
		String ext = n.substring(n.lastIndexOf('.') + 1);
		switch (ext) {
			case "html": case "htm": return "text/html";
			case "css": return "text/css";
			case "js": return "text/javascript";
			case "txt": case "log": case "ini": return "text/plain";
			case "csv": return "text/csv";
			case "xml": return "text/xml";
			case "json": return "application/json";
			case "png": return "image/png";
			case "gif": return "image/gif";
			case "jpg": case "jpeg": return "image/jpeg";
			case "svg": return "image/svg+xml";
			case "ico": return "image/x-icon";
			case "bmp": return "image/bmp";
			case "webp": return "image/webp";
			case "wav": return "audio/wav";
			case "mp3": return "audio/mpeg";
			case "ogg": return "audio/ogg";
			case "mp4": return "video/mp4";
			case "webm": return "video/webm";
			case "pdf": return "application/pdf";
			case "zip": return "application/zip";
			case "woff": return "font/woff";
			case "woff2": return "font/woff2";
			case "ttf": return "font/ttf";
		}
		// Extensions missing from the table fall back to the JDK's file-name map, and to
		// application/octet-stream when that has none.
		String t = URLConnection.guessContentTypeFromName(n);
		return t != null ? t : "application/octet-stream";
	}

	//-----------------------------------------------------------------------------------------------
	// geography and sun
	//-----------------------------------------------------------------------------------------------

	// great-circle (haversine) distance in metres, -1 when a coordinate is missing or out of range
	static Double geoDistance(Double lat1, Double lon1, Double lat2, Double lon2) {
		// Returns -1.0 rather than throwing, so callers must test for a negative distance before
		// using it.
		if (lat1 == null || lon1 == null || lat2 == null || lon2 == null || Math.abs(lat1) > 90 || Math.abs(lat2) > 90
				|| Math.abs(lon1) > 180 || Math.abs(lon2) > 180)
			return -1.0;
		double dlat = Math.toRadians(lat2 - lat1), dlon = Math.toRadians(lon2 - lon1);
		// Haversine term a = sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlon/2), with all angles in
		// radians.
		double a = Math.pow(Math.sin(dlat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dlon / 2), 2);
		// 6371000 is the mean Earth radius in metres; Math.min(1, ...) stops rounding from pushing
		// asin past its domain. One degree of latitude gives a ≈ 7.6e-5, sqrt ≈ 0.008727, so about
		// 111195 m.
		return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	// next sunrise after now at Configuration.Latitude/Longitude, in ms; offset adds SunriseOffsetMinutes
	static long getNextSunrise(long now, boolean offset) {
		// The result is epoch milliseconds; the offset, in minutes, shifts the event after the
		// astronomical time is computed.
		return nextSunEvent(now, true, offset ? Configuration.SunriseOffsetMinutes : 0);
	}

	static long getNextSunset(long now, boolean offset) {
		return nextSunEvent(now, false, offset ? Configuration.SunsetOffsetMinutes : 0);
	}

	// sunrise equation (NOAA/Meeus approximations); with no sunrise or sunset the times fall at solar noon or midnight
	private static long nextSunEvent(long now, boolean rise, int offsetMinutes) {
		// Latitude goes to radians for the trigonometry, while longitude stays in degrees because
		// it is only used as a fraction of a turn (lon/360), east positive.
		double lat = Math.toRadians(Configuration.Latitude), lon = Configuration.Longitude;
		// Epoch ms divided by a day plus 2440587.5 is the Julian date; subtracting 2451545.0
		// counts days from J2000 noon. now = 0 gives -10957.5, floored to -10958.
		long n0 = (long)Math.floor(now / 86400000.0 + 2440587.5 - 2451545.0);
		long best = Long.MAX_VALUE;
		// Tries the days n0-1 to n0+2 and keeps the earliest event after now, so a today's event
		// already passed, or one shifted across the day boundary by longitude, still leaves a
		// later candidate.
		for (long n = n0 - 1; n <= n0 + 2; n++) {
			double jstar = n - lon / 360.0;
			// Solar mean anomaly for the day, reduced modulo 360 degrees before converting to
			// radians.
			double m = Math.toRadians((357.5291 + 0.98560028 * jstar) % 360.0);
			// Equation of the centre, the correction from mean to true anomaly, in degrees.
			double c = 1.9148 * Math.sin(m) + 0.0200 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
			// Ecliptic longitude: true anomaly plus 180 degrees plus the argument of perihelion
			// 102.9372.
			double l = Math.toRadians((Math.toDegrees(m) + c + 180.0 + 102.9372) % 360.0);
			// Julian date of solar transit (local solar noon), corrected by the equation-of-time
			// terms.
			double jtransit = 2451545.0 + jstar + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * l);
			// Solar declination from the ecliptic longitude and the axial tilt 23.4397 degrees.
			double decl = Math.asin(Math.sin(l) * Math.sin(Math.toRadians(23.4397)));
			// Cosine of the hour angle when the sun's centre is at -0.833 degrees, the usual
			// allowance for refraction and the solar disc radius.
			double cosw = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(decl)) / (Math.cos(lat) * Math.cos(decl));
			// Clamping keeps acos defined: cosw 1.2 becomes 1, so w is 0 and rise and set both
			// equal the transit.
			double w = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cosw))));
			// Sunrise lies w/360 of a day before transit and sunset the same amount after it.
			double j = rise ? jtransit - w / 360.0 : jtransit + w / 360.0;
			// Converts the Julian date back to epoch ms and adds the offset; -30 minutes subtracts
			// 1800000 ms.
			long t = Math.round((j - 2440587.5) * 86400000.0) + offsetMinutes * 60000L;
			// Strictly after now, so an event at exactly now is skipped in favour of the next
			// day's.
			if (t > now && t < best)
				best = t;
		}
		// Stays Long.MAX_VALUE if none of the four candidates lies after now.
		return best;
	}

	//-----------------------------------------------------------------------------------------------
	// MAC addresses (as long: the 48 bits of the address)
	//-----------------------------------------------------------------------------------------------

	// "aa:bb:cc:dd:ee:ff" or "aa-bb-cc-dd-ee-ff" to 6 bytes, null when not a MAC address
	static byte[] parseMacAddressBytes(String s) {
		if (s == null)
			return null;
		// Either separator is accepted and they may be mixed, as in "aa:bb-cc:dd-ee:ff"; a wrong
		// group count yields null.
		String[] sa = s.trim().split("[:-]");
		if (sa.length != 6)
			return null;
		byte[] b = new byte[6];
		for (int i = 0; i < 6; i++) {
			// One or two hex digits per group, so "a:b:c:d:e:f" parses to 0A:0B:0C:0D:0E:0F.
			if (!sa[i].matches("[0-9a-fA-F]{1,2}"))
				return null;
			b[i] = (byte)Integer.parseInt(sa[i], 16);
		}
		return b;
	}

	static long parseMacAddress(String s) {
		// -1 when the text is not a MAC, because macToLong maps the null from the parser to -1.
		return macToLong(parseMacAddressBytes(s));
	}

	/**
	 * Packs big-endian with x & 0xFF to avoid sign extension: 00:11:22:33:44:55 becomes
	 * 0x001122334455. The 48 bits leave the sign bit clear, so a parsed MAC is never negative and
	 * -1 can mark failure.
	 */
	private static long macToLong(byte[] b) {
		if (b == null || b.length != 6)
			return -1;
		long v = 0;
		for (byte x : b)
			v = (v << 8) | (x & 0xFF);
		return v;
	}

	static String printMacAddress(long mac) {
		StringBuilder sb = new StringBuilder();
		// Takes byte i from bits 8i..8i+7, most significant first, giving "00:11:22:33:44:55";
		// only the low 48 bits are printed, so -1 prints FF:FF:FF:FF:FF:FF.
		for (int i = 5; i >= 0; i--) {
			sb.append(String.format("%02X", (mac >> (8 * i)) & 0xFF));
			if (i > 0)
				sb.append(':');
		}
		return sb.toString();
	}

	// MAC of a local interface address or of a neighbour in the ARP table (/proc/net/arp); -1 when unknown
	static long getClientMacAddress(InetAddress ip) {
		try {
			// An address of this host is answered from its own interface; any exception here falls
			// through to the ARP lookup.
			NetworkInterface ni = NetworkInterface.getByInetAddress(ip);
			if (ni != null && ni.getHardwareAddress() != null && ni.getHardwareAddress().length == 6)
				return macToLong(ni.getHardwareAddress());
		} catch (Exception e) {
		}
		// Where this file does not exist, as on Windows, the reader throws and the method returns
		// -1.
		try (BufferedReader r = new BufferedReader(new FileReader("/proc/net/arp"))) {
			String line;
			while ((line = r.readLine()) != null) {
				String[] sa = line.trim().split("\\s+");
				// In /proc/net/arp the first column is the IP and the fourth the hardware address;
				// the header line never equals an IP, so it is skipped.
				if (sa.length >= 4 && sa[0].equals(ip.getHostAddress())) {
					long mac = parseMacAddress(sa[3]);
					// mac > 0 rejects unparsable entries (-1) and the all-zero address.
					if (mac > 0)
						return mac;
				}
			}
		} catch (Exception e) {
		}
		return -1;
	}

	//-----------------------------------------------------------------------------------------------
	// files
	//-----------------------------------------------------------------------------------------------

	// stores p through a temporary file renamed over the old one, so a crash never leaves half a file
	static void safePropertiesStore(Properties p, String file) throws IOException {
		// Absolute, so getParentFile is non-null even for a bare file name.
		File f = new File(file).getAbsoluteFile();
		// The temporary file sits in the target's directory so the rename stays within one file
		// system; ".~" makes it hidden on Unix-like systems.
		File tmp = new File(f.getParentFile(), (isWindows ? "_" : ".~") + f.getName());
		try (FileOutputStream fos = new FileOutputStream(tmp)) {
			p.store(fos, null);
			// Forces the data to the device before the rename, so the renamed file already holds
			// the complete content.
			fos.getFD().sync();
		}
		moveReplacing(tmp, f);
	}

	private static void moveReplacing(File from, File to) throws IOException {
		try {
			// Tries an atomic replacing rename and falls back to a plain replacing move where the
			// file system can't do it atomically.
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	// appends "date text" as a line to the file (FILELOG command of the events)
	static void fileLog(String path, String text) {
		try {
			File f = new File(path);
			// Missing parent directories are created; if that fails, the write below throws and
			// the failure is logged.
			File dir = f.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.isDirectory())
				dir.mkdirs();
			// Local time with milliseconds, then the text and a CRLF line end.
			String line = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date()) + " " + text + "\r\n";
			// Locking util.class serializes appends from threads of this process, so lines from
			// concurrent events don't interleave.
			synchronized (util.class) {
				Files.write(f.toPath(), line.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
			}
		} catch (Exception e) {
			// Failures are logged rather than thrown, so the event that asked for the log line
			// carries on.
			raldabex.errorLog("FILELOG " + path + " failed: " + e.getLocalizedMessage());
		}
	}

	//-----------------------------------------------------------------------------------------------
	// comm ports: Configuration.CommPorts* (type 0 serial, 1 "io" queues, 2 irtrans queue, 3 TCP server).
	// A port is named by its CommPorts name (or its CommPortsId), case-insensitive.
	//-----------------------------------------------------------------------------------------------

	private static Object[] commReadLocks = new Object[0];
	/**
	 * Read and write monitors per port, indexed like Configuration.CommPorts, so one thread can
	 * read while another writes the same port; both arrays are replaced together by initComm.
	 */
	private static Object[] commWriteLocks = new Object[0];
	/**
	 * TCP connections per port index, null while unconnected; the array object is also the monitor
	 * for connecting and closing.
	 */
	private static Socket[] commSockets = new Socket[0];

	static Vector<String> listComm() {
		Vector<String> v = new Vector<String>();
		try {
			// Each entry reads "system name (descriptive name)"; Throwable is caught so Errors
			// from the serial library also leave just an empty list and a log line.
			for (SerialPort sp : SerialPort.getCommPorts())
				v.add(sp.getSystemPortName() + " (" + sp.getDescriptivePortName() + ")");
		} catch (Throwable t) {
			raldabex.errorLog("Serial ports not available: " + t);
		}
		return v;
	}

	/**
	 * Opens a serial port. stopBits 1, 2, 3 (=1.5); parity 0 none, 1 odd, 2 even, 3 mark, 4 space;
	 * flow bits 1 RTS/CTS in, 2 RTS/CTS out, 4 XON/XOFF in, 8 XON/XOFF out. Reads and writes block up
	 * to timeout ms. Null when the port can't be opened.
	 */
	static SerialPort openComm(String id, int baudrate, int dataBits, int stopBits, int parity, int flow, int timeout) {
		try {
			SerialPort sp = SerialPort.getCommPort(id);
			// stopBits 2 and 3 select two and one-and-a-half stop bits, any other value one;
			// parity is passed straight to jSerialComm, whose constants 0 to 4 are none, odd,
			// even, mark and space.
			sp.setComPortParameters(baudrate, dataBits, stopBits == 2 ? SerialPort.TWO_STOP_BITS
					: stopBits == 3 ? SerialPort.ONE_POINT_FIVE_STOP_BITS : SerialPort.ONE_STOP_BIT, parity);
			// Each flow bit adds one jSerialComm flag: flow 3 enables RTS and CTS, flow 12 both
			// XON/XOFF directions.
			int fc = SerialPort.FLOW_CONTROL_DISABLED;
			if ((flow & 1) != 0) fc |= SerialPort.FLOW_CONTROL_RTS_ENABLED;
			if ((flow & 2) != 0) fc |= SerialPort.FLOW_CONTROL_CTS_ENABLED;
			if ((flow & 4) != 0) fc |= SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
			if ((flow & 8) != 0) fc |= SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
			sp.setFlowControl(fc);
			// Both directions block, each for at most timeout ms.
			sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, timeout, timeout);
			return sp.openPort() ? sp : null;
		} catch (Throwable t) {
			raldabex.errorLog("Serial port " + id + " not opened: " + t);
			return null;
		}
	}

	// builds the per-port state once Configuration has loaded every CommPort
	static void initComm() {
		// The new arrays are filled completely before the swap, so no thread finds a null lock.
		int n = Configuration.CommPorts.size();
		Object[] rl = new Object[n], wl = new Object[n];
		for (int i = 0; i < n; i++) {
			rl[i] = new Object();
			wl[i] = new Object();
			if (Configuration.verboseLog)
				raldabex.messageLog("Comm port [" + Configuration.CommPorts.elementAt(i) + "] ready: " + Configuration.CommPortsId.elementAt(i));
		}
		synchronized (util.class) {
			// Assigned under the same monitor as fileLog; any sockets in the old array are no
			// longer tracked once it is replaced.
			commSockets = new Socket[n];
			commReadLocks = rl;
			commWriteLocks = wl;
		}
	}

	private static int commIndex(String port) {
		if (port == null)
			return -1;
		port = port.trim();
		// Bounded by both the lock array and the configured list, so before initComm no port is
		// found, and the first name or id that matches wins.
		for (int i = 0; i < commReadLocks.length && i < Configuration.CommPorts.size(); i++)
			if (Configuration.CommPorts.elementAt(i).equalsIgnoreCase(port) || Configuration.CommPortsId.elementAt(i).equalsIgnoreCase(port))
				return i;
		return -1;
	}

	private static int commTimeout(int i) {
		Integer[] p = Configuration.CommPortsParams.elementAt(i);
		// Only TCP ports (type 3) take their timeout from the first parameter; all others,
		// including the queue ports, use 2000 ms.
		return Configuration.CommPortsType.elementAt(i) == 3 && p != null ? p[0] : 2000;
	}

	// the connected socket of a TCP comm port, connecting (main address, then failover) when needed
	private static Socket commSocket(int i) {
		// Synchronized on the socket array so a reader and a writer of the same port, holding
		// different port locks, don't both open a connection.
		synchronized (commSockets) {
			Socket s = commSockets[i];
			// An open socket is reused; one whose peer has gone is closed by the error path of the
			// next read or write.
			if (s != null && !s.isClosed())
				return s;
			int timeout = commTimeout(i);
			// The main address is tried first and the failover second; a missing one is skipped.
			InetSocketAddress[] addrs = { Configuration.CommPortsTCPAddress.elementAt(i), Configuration.CommPortsTCPAddressFailover.elementAt(i) };
			for (InetSocketAddress a : addrs) {
				if (a == null)
					continue;
				try {
					s = new Socket();
					// A fresh InetSocketAddress from the host string resolves the name on each
					// connect, so a changed name lookup takes effect on reconnection.
					s.connect(new InetSocketAddress(a.getHostString(), a.getPort()), timeout);
					// The connect timeout also bounds each blocking read, which then ends with
					// SocketTimeoutException.
					s.setSoTimeout(timeout);
					s.setKeepAlive(true);
					s.setTcpNoDelay(true);
					commSockets[i] = s;
					return s;
				} catch (Exception e) {
					// The failed socket is closed before the next address is tried.
					try { s.close(); } catch (Exception e2) {}
					if (Configuration.verboseLog)
						raldabex.errorLog("Comm port [" + Configuration.CommPorts.elementAt(i) + "] not connected to " + a + ": " + e.getLocalizedMessage());
				}
			}
			// Null when neither address connects; readers return null and writers -1.
			return null;
		}
	}

	private static void commSocketClose(int i) {
		synchronized (commSockets) {
			try {
				if (commSockets[i] != null)
					commSockets[i].close();
			} catch (Exception e) {
			}
			// Cleared so the next commSocket call connects again.
			commSockets[i] = null;
		}
	}

	/**
	 * Reads len bytes, waiting up to the port's timeout; the bytes read so far on a timeout, null on an
	 * error or an unknown port. len 0 discards what was received and not read yet.
	 */
	static byte[] readCommBytes(String port, int len) {
		int i = commIndex(port);
		if (i < 0 || len < 0)
			return null;
		// Holding the port's read lock keeps concurrent readers from splitting one answer between
		// them.
		synchronized (commReadLocks[i]) {
			try {
				switch (Configuration.CommPortsType.elementAt(i)) {
					case 0: {
						SerialPort sp = Configuration.CommPortsSerial.elementAt(i);
						// Reopens a serial port closed by closeComm, so close needs no matching
						// open.
						if (!sp.isOpen() && !sp.openPort())
							return null;
						if (len == 0) {
							// With len 0, whatever is buffered is read into a throwaway array.
							int a = sp.bytesAvailable();
							if (a > 0)
								sp.readBytes(new byte[a], a);
							return new byte[0];
						}
						byte[] b = new byte[len];
						// readBytes blocks up to the port timeout and may return fewer than len; a
						// negative count is an error and gives null.
						int r = sp.readBytes(b, len);
						return r < 0 ? null : Arrays.copyOf(b, r);
					}
					case 1:
					case 2: {
						// Types 1 and 2 read the same way, from the receive queue other code
						// fills.
						ArrayBlockingQueue<Byte> q = Configuration.CommPortsQueueRx.elementAt(i);
						if (len == 0) {
							q.clear();
							return new byte[0];
						}
						ByteArrayOutputStream bos = new ByteArrayOutputStream(len);
						// One deadline for the whole read, not per byte: with 2000 ms and the
						// first byte after 1500 ms, only 500 ms remain for the rest.
						long end = System.currentTimeMillis() + commTimeout(i);
						while (bos.size() < len) {
							// Math.max(0, ...) makes polls after the deadline non-waiting, so only
							// bytes already queued are still taken.
							Byte b = q.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
							if (b == null)
								break;
							bos.write(b);
						}
						return bos.toByteArray();
					}
					case 3: {
						Socket s = commSocket(i);
						if (s == null)
							return null;
						InputStream in = s.getInputStream();
						if (len == 0) {
							// available() counts only what is buffered now; those bytes are
							// skipped and later arrivals stay.
							int a = in.available();
							if (a > 0)
								in.skip(a);
							return new byte[0];
						}
						ByteArrayOutputStream bos = new ByteArrayOutputStream(len);
						byte[] b = new byte[len];
						try {
							while (bos.size() < len) {
								// Asks for no more than the remaining count, so bytes beyond len
								// stay in the stream for the next call.
								int r = in.read(b, 0, len - bos.size());
								// End of stream goes to the outer catch, which closes the socket
								// and returns null, so the next call reconnects.
								if (r < 0)
									throw new IOException("connection closed");
								bos.write(b, 0, r);
							}
						} catch (SocketTimeoutException e) {
						}
						return bos.toByteArray();
					}
				}
			} catch (Exception e) {
				// Only TCP ports have a connection to drop; serial and queue ports stay as they
				// are.
				if (Configuration.CommPortsType.elementAt(i) == 3)
					commSocketClose(i);
				if (Configuration.verboseLog)
					raldabex.errorLog("Comm port [" + port + "] read error: " + e.getLocalizedMessage());
			}
			return null;
		}
	}

	// writes b; the number of bytes written, -1 on an error, an unknown port or a receive-only port
	static int writeCommBytes(String port, byte[] b) {
		int i = commIndex(port);
		if (i < 0)
			return -1;
		// The write lock is separate from the read lock, so a write isn't held up by a read
		// waiting for its timeout.
		synchronized (commWriteLocks[i]) {
			try {
				switch (Configuration.CommPortsType.elementAt(i)) {
					case 0: {
						SerialPort sp = Configuration.CommPortsSerial.elementAt(i);
						if (!sp.isOpen() && !sp.openPort())
							return -1;
						// The serial library's count is passed through; fewer than b.length counts
						// as a failure in writeComm.
						return sp.writeBytes(b, b.length);
					}
					case 1:
						// offer doesn't block: a full transmit queue gives 0. Type 2 has no case
						// and reaches the -1 below.
						return Configuration.CommPortsQueueTx.elementAt(i).offer(b) ? b.length : 0;
					case 3: {
						Socket s = commSocket(i);
						if (s == null)
							return -1;
						OutputStream out = s.getOutputStream();
						out.write(b);
						// Flushed so the bytes leave with no delay from buffering.
						out.flush();
						return b.length;
					}
				}
			} catch (Exception e) {
				if (Configuration.CommPortsType.elementAt(i) == 3)
					commSocketClose(i);
				if (Configuration.verboseLog)
					raldabex.errorLog("Comm port [" + port + "] write error: " + e.getLocalizedMessage());
			}
			return -1;
		}
	}

	// writes hex data (two characters a byte), as the COMM command of the events does
	static void writeComm(String port, String hexdata) {
		try {
			// "0D0A" becomes two bytes; a short write, -1 or a bad hex pair is logged, not thrown.
			byte[] b = encodeHex(hexdata);
			if (writeCommBytes(port, b) != b.length)
				raldabex.errorLog("Comm port [" + port + "] write failed");
		} catch (Exception e) {
			raldabex.errorLog("Comm port [" + port + "] write failed: " + e.getLocalizedMessage());
		}
	}

	// closes the port; the next read or write opens it again
	static void closeComm(String port) {
		int i = commIndex(port);
		if (i < 0)
			return;
		try {
			// Serial ports are closed and TCP sockets dropped; queue ports have nothing to close,
			// so their unread input is discarded.
			switch (Configuration.CommPortsType.elementAt(i)) {
				case 0: Configuration.CommPortsSerial.elementAt(i).closePort(); break;
				case 3: commSocketClose(i); break;
				default: Configuration.CommPortsQueueRx.elementAt(i).clear();
			}
		} catch (Exception e) {
		}
	}

	//-----------------------------------------------------------------------------------------------
	// HTTP client
	//-----------------------------------------------------------------------------------------------

	// the status code; when the connection throws on it, the code read from the status line; -1 without answer
	static int httpResponseCode(HttpURLConnection uc) {
		try {
			// getResponseCode can throw on an odd answer; header field 0 is then the status line,
			// and "HTTP/1.1 401 Unauthorized" splits into three words giving 401. With no status
			// line the null throws and -1 is returned.
			return uc.getResponseCode();
		} catch (Exception e) {
			try {
				String[] sa = uc.getHeaderField(0).trim().split(" +");
				return Integer.parseInt(sa[1]);
			} catch (Exception e2) {
				return -1;
			}
		}
	}

	// header value by case-insensitive name; of repeated headers a Digest challenge is preferred
	static String httpGetHeaderField(URLConnection uc, String name) {
		String found = null;
		// All entries are scanned because header names may differ in case; the status line's null
		// key is skipped. With "Basic realm=x" and a Digest challenge both present, the Digest one
		// is returned; otherwise the first value found.
		for (Map.Entry<String, List<String>> e : uc.getHeaderFields().entrySet())
			if (e.getKey() != null && e.getKey().equalsIgnoreCase(name))
				for (String v : e.getValue()) {
					if (v.regionMatches(true, 0, "Digest", 0, 6))
						return v;
					if (found == null)
						found = v;
				}
		return found;
	}

	/**
	 * Group 1 is the parameter name; group 2 a quoted value that may hold backslash escapes; group
	 * 3 an unquoted token ending at a comma or whitespace.
	 */
	private static final Pattern DIGEST_PARAM = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]*))");

	/**
	 * Parses a WWW-Authenticate Digest challenge (RFC 2617/7616; qop "auth" or none; MD5, SHA-256 and
	 * their -sess forms). Null when the challenge is not a usable Digest one. The result has no
	 * authorization yet: httpDigestAuth(DigestParams) makes it.
	 */
	static DigestParams httpDigestAuth(String wwwAuth, String method, String uri, String user, String password) {
		if (wwwAuth == null || user == null || password == null)
			return null;
		String h = wwwAuth.trim();
		// The scheme must be followed by a space; parameters are parsed from after those seven
		// characters.
		if (!h.regionMatches(true, 0, "Digest ", 0, 7))
			return null;
		DigestParams dp = new DigestParams();
		Matcher m = DIGEST_PARAM.matcher(h.substring(7));
		while (m.find()) {
			// Quoted values are unescaped, so a\"b becomes a"b.
			String v = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
			// Parameters such as stale or domain are ignored; a repeated parameter keeps its last
			// value.
			switch (m.group(1).toLowerCase()) {
				case "realm": dp.realm = v; break;
				case "nonce": dp.nonce = v; break;
				case "opaque": dp.opaque = v; break;
				case "algorithm": dp.algorithm = v; break;
				case "qop": dp.qop = v; break;
			}
		}
		// Hashing an empty string probes the algorithm: a name digestHash does not know rejects
		// the whole challenge.
		if (dp.nonce == null || digestHash(dp.algorithm, "") == null)
			return null;
		if (dp.qop != null) {
			boolean auth = false;
			// "auth,auth-int" is accepted and reduced to "auth"; "auth-int" alone gives null.
			// Without qop the response uses the form without nc and cnonce.
			for (String q : dp.qop.split(","))
				auth |= q.trim().equalsIgnoreCase("auth");
			if (!auth)
				return null;
			dp.qop = "auth";
		}
		dp.user = user;
		dp.password = password;
		dp.method = method;
		// An empty request path is sent as "/".
		dp.uri = uri == null || uri.length() == 0 ? "/" : uri;
		return dp;
	}

	// advances the nonce count and makes the Authorization value for the next request
	static DigestParams httpDigestAuth(DigestParams dp) {
		if (dp == null)
			return null;
		// Each call advances nc, so re-using the same DigestParams for further requests keeps the
		// count rising; nc 26 is written "0000001a".
		dp.nc++;
		String realm = dp.realm == null ? "" : dp.realm;
		String nc = String.format("%08x", dp.nc);
		byte[] rnd = new byte[8];
		// Eight random bytes give a 16-character lower-case client nonce, new for every request.
		new SecureRandom().nextBytes(rnd);
		String cnonce = decodeHex(rnd).toLowerCase();
		// HA1 = H(user:realm:password); the -sess forms rehash it as H(HA1:nonce:cnonce).
		String ha1 = digestHash(dp.algorithm, dp.user + ":" + realm + ":" + dp.password);
		if (dp.algorithm != null && dp.algorithm.toLowerCase().endsWith("-sess"))
			ha1 = digestHash(dp.algorithm, ha1 + ":" + dp.nonce + ":" + cnonce);
		// HA2 = H(method:uri), with no body hash because only qop "auth" is kept.
		String ha2 = digestHash(dp.algorithm, dp.method + ":" + dp.uri);
		// With qop, response = H(HA1:nonce:nc:cnonce:qop:HA2); without it, H(HA1:nonce:HA2).
		String response = dp.qop != null ? digestHash(dp.algorithm, ha1 + ":" + dp.nonce + ":" + nc + ":" + cnonce + ":" + dp.qop + ":" + ha2)
				: digestHash(dp.algorithm, ha1 + ":" + dp.nonce + ":" + ha2);
		StringBuilder sb = new StringBuilder("Digest username=\"").append(dp.user).append("\", realm=\"").append(realm)
			.append("\", nonce=\"").append(dp.nonce).append("\", uri=\"").append(dp.uri).append("\", response=\"").append(response).append('"');
		// The algorithm is echoed as the server wrote it; qop and nc go unquoted, the other values
		// quoted.
		if (dp.algorithm != null)
			sb.append(", algorithm=").append(dp.algorithm);
		if (dp.opaque != null)
			sb.append(", opaque=\"").append(dp.opaque).append('"');
		if (dp.qop != null)
			sb.append(", qop=").append(dp.qop).append(", nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
		// The Authorization value is stored in the same object, which is also returned.
		dp.authorization = sb.toString();
		return dp;
	}

	// lower-case hex digest for a Digest algorithm name (null = MD5); null when the algorithm is unknown
	private static String digestHash(String algorithm, String s) {
		String a = algorithm == null ? "md5" : algorithm.toLowerCase();
		// "SHA-256-sess" loses its five-character suffix and becomes "sha-256".
		if (a.endsWith("-sess"))
			a = a.substring(0, a.length() - 5);
		try {
			// Names other than md5 and sha-256 map to "-", which getInstance rejects, so the
			// method returns null.
			MessageDigest md = MessageDigest.getInstance(a.equals("md5") ? "MD5" : a.equals("sha-256") ? "SHA-256" : "-");
			// Lower-cased because decodeHex writes upper case and the response values are
			// lower-case hex.
			return decodeHex(md.digest(s.getBytes(StandardCharsets.UTF_8))).toLowerCase();
		} catch (Exception e) {
			return null;
		}
	}

	static HttpResponse httpGet(URL url, String user, String password) {
		return httpRequest(url, "GET", null, null, user, password);
	}

	static HttpResponse httpPostRead(URL url, String contentType, String data, String user, String password) {
		// A null body becomes empty, so a POST always writes a request body.
		return httpRequest(url, "POST", contentType, data == null ? "" : data, user, password);
	}

	// one request with Basic credentials, repeated once with Digest ones when the server asks for them
	private static HttpResponse httpRequest(URL url, String method, String contentType, String data, String user, String password) {
		DigestParams dp = null;
		try {
			// At most two passes: the first with Basic credentials or none, the second with
			// Digest.
			for (int attempt = 0; attempt < 2; attempt++) {
				HttpURLConnection uc = (HttpURLConnection)url.openConnection();
				uc.setConnectTimeout(10000);
				uc.setReadTimeout(20000);
				uc.setRequestMethod(method);
				uc.setRequestProperty("User-Agent", "raldabex/" + raldabex.VERSION_MAJOR + "." + raldabex.VERSION_MINOR + "." + raldabex.VERSION_PATCH);
				// Basic credentials are sent before any challenge, and only when both user and
				// password are set.
				if (dp != null)
					uc.setRequestProperty("Authorization", dp.authorization);
				else if (user != null && password != null)
					uc.setRequestProperty("Authorization", "Basic " + encodeBase64String(user + ":" + password));
				// The body is written before the status is read, encoded as UTF-8.
				if (data != null) {
					uc.setDoOutput(true);
					if (contentType != null && contentType.length() > 0)
						uc.setRequestProperty("Content-Type", contentType);
					OutputStream os = uc.getOutputStream();
					os.write(data.getBytes(StandardCharsets.UTF_8));
					os.close();
				}
				int code = httpResponseCode(uc);
				// Digest is tried once per call and only with a user; a missing password or an
				// unusable challenge makes httpDigestAuth return null, so the 401 answer is
				// returned as it is.
				if (code == 401 && dp == null && user != null) {
					// getFile is the path with its query, as the digest uri must match the request
					// line.
					String uri = url.getFile();
					dp = httpDigestAuth(httpDigestAuth(httpGetHeaderField(uc, "www-authenticate"), method, uri, user, password));
					if (dp != null) {
						// Releases this connection before the retry opens a new one.
						uc.disconnect();
						continue;
					}
				}
				// Error answers carry their body in the error stream, which may be null; the
				// content is then empty.
				InputStream in = code >= 400 ? uc.getErrorStream() : uc.getInputStream();
				String content = "";
				if (in != null) {
					content = new String(in.readAllBytes(), charsetOf(uc.getContentType()));
					in.close();
				}
				return new HttpResponse(code, content);
			}
		} catch (Exception e) {
			if (Configuration.verboseLog)
				raldabex.errorLog("HTTP " + method + " " + url + " failed: " + e.getLocalizedMessage());
		}
		// Reached only after an exception, as every pass of the loop returns or continues.
		return new HttpResponse(-1, "");
	}

	private static Charset charsetOf(String contentType) {
		try {
			// "text/html; charset=ISO-8859-1" gives ISO-8859-1; a null type or an unknown charset
			// name throws, and UTF-8 is used.
			Matcher m = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
			if (m.find())
				return Charset.forName(m.group(1));
		} catch (Exception e) {
		}
		return StandardCharsets.UTF_8;
	}

	//-----------------------------------------------------------------------------------------------
	// mail and camera images
	//-----------------------------------------------------------------------------------------------

	/**
	 * Sends a mail through the Smtp* server of raldabex.ini. Each body item is a text line, except
	 * "cam:<camera>[#<recorded frame>]", which attaches that camera image. to may list several
	 * addresses separated by commas.
	 */
	static void sendMail(String to, String from, String subject, Vector<String> body) throws Exception {
		if (Configuration.SmtpHostName == null || Configuration.SmtpHostName.length() == 0)
			throw new Exception("no SMTP server configured (SmtpName)");
		Properties p = new Properties();
		p.put("mail.smtp.host", Configuration.SmtpHostName);
		p.put("mail.smtp.port", Integer.toString(Configuration.SmtpHostPort));
		p.put("mail.smtp.connectiontimeout", "30000");
		p.put("mail.smtp.timeout", "30000");
		// Authentication is turned on only when a user name is configured.
		boolean auth = Configuration.SmtpHostUser != null && Configuration.SmtpHostUser.length() > 0;
		p.put("mail.smtp.auth", Boolean.toString(auth));
		// 1 is TLS from the start, 2 STARTTLS on a plain connection; any other value sends
		// unencrypted.
		if (Configuration.SmtpHostSSL == 1)
			p.put("mail.smtp.ssl.enable", "true");
		else if (Configuration.SmtpHostSSL == 2)
			p.put("mail.smtp.starttls.enable", "true");
		Session session = Session.getInstance(p);
		session.setDebug(Configuration.SmtpDebug);
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		// parse splits the comma-separated list into one recipient each.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new Date());
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		// Added first so the text comes before the attachments, even though its content is set
		// after the loop.
		mp.addBodyPart(text);
		StringBuilder sb = new StringBuilder();
		for (String line : body) {
			// The "cam:" prefix is matched case-insensitively; a null line adds an empty line.
			if (line != null && line.toLowerCase().startsWith("cam:")) {
				CameraFrame cf = cameraFrame(line);
				MimeBodyPart part = new MimeBodyPart();
				String type = cf.mimetype == null ? "image/jpeg" : cf.mimetype;
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(cf.data, type)));
				// Characters other than letters, digits, underscore, dot and hyphen become
				// underscores: "cam:Front Door#3" gives "Front_Door_3.jpg"; only types ending in
				// "png" get ".png".
				part.setFileName(line.substring(4).replaceAll("[^\\w.-]", "_") + (type.endsWith("png") ? ".png" : ".jpg"));
				mp.addBodyPart(part);
			} else
				sb.append(line == null ? "" : line).append("\r\n");
		}
		text.setText(sb.toString(), "UTF-8");
		msg.setContent(mp);
		// Authenticated sends pass the configured credentials to Transport directly.
		if (auth)
			Transport.send(msg, Configuration.SmtpHostUser, Configuration.SmtpHostPassword);
		else
			Transport.send(msg);
	}

	// the image "cam:<camera>[#<frame>]": the camera's current frame, or a recorded one by index
	private static CameraFrame cameraFrame(String spec) throws Exception {
		String name = spec.substring(4).trim();
		long frame = -1;
		int h = name.indexOf('#');
		if (h >= 0) {
			// A non-numeric frame after '#' throws NumberFormatException to the caller.
			frame = Long.parseLong(name.substring(h + 1).trim());
			name = name.substring(0, h).trim();
		}
		int cam = -1;
		// Camera names match case-insensitively; without a break the last matching camera wins.
		for (int i = 0; i < Configuration.Cameras.size(); i++)
			if (Configuration.Cameras.elementAt(i).equalsIgnoreCase(name))
				cam = i;
		if (cam < 0)
			throw new Exception("unknown camera " + name);
		// A frame index of 0 or more selects a recorded frame, otherwise the current one.
		CameraFrame cf = frame >= 0 ? SystemState.cameraRecGet(cam, frame, 0, 0) : SystemState.cameraGet(cam, 0, 0);
		if (cf == null || cf.data == null)
			throw new Exception("no image from camera " + name);
		return cf;
	}

	// a JPEG file in raldabex.TMPDIR with the image "cam:<camera>[#<frame>]"; the caller deletes it
	public static File getCameraTempFile(String spec) throws Exception {
		CameraFrame cf = cameraFrame(spec);
		byte[] data = cf.data;
		// Anything not already JPEG, including an unknown type, is decoded and redrawn onto an RGB
		// image, so an alpha channel the JPEG writer can't store is dropped.
		if (cf.mimetype == null || !(cf.mimetype.contains("jpeg") || cf.mimetype.contains("jpg"))) {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null)
				throw new Exception("unreadable image from " + spec);
			BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(rgb, "jpg", bos);
			data = bos.toByteArray();
		}
		if (!raldabex.TMPDIR.isDirectory())
			raldabex.TMPDIR.mkdirs();
		// createTempFile gives each call its own name "cam_....jpg" in the temporary directory,
		// creating that directory first when needed.
		File f = File.createTempFile("cam_", ".jpg", raldabex.TMPDIR);
		Files.write(f.toPath(), data);
		return f;
	}

	//-----------------------------------------------------------------------------------------------
	// system topology: systemtopo.txt, one "<server>.<device> = <function>,<comment>" a line
	//-----------------------------------------------------------------------------------------------

	private static final File TOPOFILE = new File("systemtopo.txt");

	// device -> {function, comment}; empty when there is no file, null on a read error
	private static TreeMap<String, String[]> topoRead() {
		// The file is systemtopo.txt in the working directory; a TreeMap keeps devices sorted, so
		// the JSON and the rewritten file list them in key order.
		TreeMap<String, String[]> m = new TreeMap<String, String[]>();
		if (!TOPOFILE.isFile())
			return m;
		try (BufferedReader r = Files.newBufferedReader(TOPOFILE.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				// Comment lines and lines without a key before '=' are skipped.
				if (line.startsWith("#") || eq <= 0)
					continue;
				// Limit 2 keeps commas inside the comment. The function goes through parseInt, so
				// " 07 " is stored as "7", a non-numeric function silently drops the line, and a
				// repeated device keeps its last line.
				String[] v = line.substring(eq + 1).split(",", 2);
				try {
					m.put(line.substring(0, eq).trim(), new String[] { Integer.toString(Integer.parseInt(v[0].trim())), v.length > 1 ? v[1].trim() : "" });
				} catch (NumberFormatException e) {
				}
			}
			return m;
		} catch (Exception e) {
			// Null on a read error, unlike the empty map for a missing file, so callers can tell
			// the two apart.
			return null;
		}
	}

	// registers the devices of systemtopo.txt, with their function and comment, as not yet detected
	static void topoFunctionParser() {
		TreeMap<String, String[]> m = topoRead();
		if (m == null) {
			raldabex.errorLog("systemtopo.txt not readable");
			return;
		}
		for (Map.Entry<String, String[]> e : m.entrySet())
			SystemState.deviceSet(true, Integer.parseInt(e.getValue()[0]), e.getKey(), "-1", e.getValue()[1]);
	}

	// the topology as JSON: {"topotime":<file time>,"topo":{"<device>":[function,"<URL-encoded comment>"],...}}
	static StringBuffer topoParser() {
		TreeMap<String, String[]> m = topoRead();
		if (m == null)
			return null;
		// topotime is the file's modification time in ms, 0 when the file is missing.
		StringBuffer sb = new StringBuffer("{\"topotime\":").append(TOPOFILE.lastModified()).append(",\"topo\":{");
		boolean sep = false;
		for (Map.Entry<String, String[]> e : m.entrySet()) {
			try {
				// Keys are JSON-quoted; the function was normalized by parseInt, so it is a bare
				// number; the comment is URL-encoded, so a quote in it can't end the JSON string,
				// and "Hall light" becomes "Hall+light".
				sb.append(sep ? "," : "").append(org.json.JSONObject.quote(e.getKey())).append(":[").append(e.getValue()[0])
					.append(",\"").append(URLEncoder.encode(e.getValue()[1], "UTF-8")).append("\"]");
				sep = true;
			} catch (Exception ex) {
			}
		}
		return sb.append("}}");
	}

	// adds the detected devices missing from systemtopo.txt; false when the file can't be written
	static boolean topoUpdate() {
		TreeMap<String, String[]> m = topoRead();
		if (m == null)
			return false;
		int added = 0;
		// Only devices missing from the file are added; existing lines keep their function and
		// comment.
		for (String dev : SystemState.deviceListDetected())
			if (!m.containsKey(dev)) {
				String comment = SystemState.deviceCommentGet(dev);
				// Line breaks in a comment become spaces, so each entry stays on one line.
				m.put(dev, new String[] { Integer.toString(SystemState.deviceFunctionGet(dev)), comment == null ? "" : comment.replaceAll("[\\r\\n]+", " ") });
				added++;
			}
		// Nothing new means no rewrite and still success.
		if (added == 0)
			return true;
		// Relative like TOPOFILE, so the temporary file sits beside it in the working directory.
		File tmp = new File((isWindows ? "_" : ".~") + TOPOFILE.getName());
		try {
			StringBuilder sb = new StringBuilder("# system topology: <server>.<device> = <function>,<comment>\r\n");
			// The whole file is rewritten from the map, so comment lines and lines dropped by
			// topoRead don't survive, apart from the new header.
			for (Map.Entry<String, String[]> e : m.entrySet())
				sb.append(e.getKey()).append(" = ").append(e.getValue()[0]).append(',').append(e.getValue()[1]).append("\r\n");
			Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
			moveReplacing(tmp, TOPOFILE);
		} catch (Exception e) {
			// The temporary file is deleted, and the old topology file is left as it was.
			tmp.delete();
			raldabex.errorLog("systemtopo.txt not updated: " + e.getLocalizedMessage());
			return false;
		}
		raldabex.messageLog("systemtopo.txt updated: " + added + " new devices");
		SystemState.runTimeStampSet(SystemState.wwwFilesTimestamp());
		return true;
	}

	//-----------------------------------------------------------------------------------------------
	// page templates (.hsm pages, .hsc skin pages, skin style.css)
	//-----------------------------------------------------------------------------------------------

	// <!--#skin name-->, <!--#language xx-->, <!--#style name--> in an index.hsm set the page's settings
	private static final Pattern DIRECTIVE = Pattern.compile("<!--#(skin|language|style)\\s+([^\\s>]+)\\s*-->\\r?\\n?");
	// {{name}} or {{name|default}}
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([\\w.-]+)(?:\\|([^}]*))?\\}\\}");

	/**
	 * With preparse, reads the directives of a page's index.hsm and records skin, language and style for
	 * path (SystemState.setSkin/...). Otherwise returns the page with its directives removed and the
	 * placeholders {{urlkey}}, {{path}}, {{query}}, {{skin}}, {{language}}, {{style}} (HTML-escaped; a page
	 * without style keeps the placeholder's default)
	 * and {{manifest}} (the html manifest attribute, when cachemanifest) filled in. Null when the file
	 * can't be read.
	 */
	static byte[] pageParser(RaldabexFile file, String urlkey, String path, String query, boolean preparse, boolean cachemanifest) {
		byte[] b = file.getBytes();
		if (b == null)
			return null;
		String text = new String(b, StandardCharsets.UTF_8);
		// Preparsing without a path returns the bytes unchanged and records nothing.
		if (preparse) {
			if (path == null)
				return b;
			String style = null;
			Matcher m = DIRECTIVE.matcher(text);
			while (m.find()) {
				// The directive pattern takes a value without whitespace or '>' and eats the
				// trailing line break; with repeated directives the last skin, language and style
				// win, and style is passed as null when absent.
				if (m.group(1).equals("skin"))
					SystemState.setSkin(path, m.group(2));
				else if (m.group(1).equals("language"))
					SystemState.setLanguage(path, m.group(2));
				else
					style = m.group(2);
			}
			SystemState.setStyle(path, style);
			return b;
		}
		// A null path is treated as empty, which also turns off the manifest attribute.
		String p = path == null ? "" : path;
		String style = SystemState.getStyle(p);
		Properties v = new Properties();
		// htmlEscape turns null into an empty string, so every setting is defined even when unset.
		v.setProperty("urlkey", htmlEscape(urlkey));
		v.setProperty("path", htmlEscape(p));
		v.setProperty("query", htmlEscape(query));
		v.setProperty("skin", htmlEscape(SystemState.getSkin(p)));
		v.setProperty("language", htmlEscape(SystemState.getLanguage(p)));
		// Without a style, "style" stays unset, so {{style|default}} falls back to its default.
		if (style != null)
			v.setProperty("style", htmlEscape(style));
		// Path "home" gives  manifest="/home/index.raldabex.manifest".
		v.setProperty("manifest", cachemanifest && p.length() > 0 ? " manifest=\"/" + htmlEscape(p) + "/index.raldabex.manifest\"" : "");
		// Directives are removed before placeholders are filled.
		return fill(DIRECTIVE.matcher(text).replaceAll(""), v).getBytes(StandardCharsets.UTF_8);
	}

	// the file with its {{name}} placeholders filled from p ({{skin}} from skin when p lacks it); null when unreadable
	static byte[] fileParser(RaldabexFile file, String skin, Properties p) {
		byte[] b = file.getBytes();
		if (b == null)
			return null;
		Properties v = new Properties();
		// Set before putAll, so a "skin" entry in p overrides the argument.
		if (skin != null)
			v.setProperty("skin", skin);
		v.putAll(p);
		return fill(new String(b, StandardCharsets.UTF_8), v).getBytes(StandardCharsets.UTF_8);
	}

	// unknown placeholders take their default, or stay as they are
	private static String fill(String text, Properties values) {
		// Placeholder names are letters, digits, underscore, dot and hyphen; an optional default
		// follows '|' and ends at the first '}'.
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String r = values.getProperty(m.group(1));
			// With no value, {{lang|en}} gives "en", {{lang|}} gives an empty string, and {{lang}}
			// stays as written.
			if (r == null)
				r = m.group(2) != null ? m.group(2) : m.group();
			// quoteReplacement keeps '$' and '\' in values literal instead of reading them as
			// group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String htmlEscape(String s) {
		// '&' is replaced first so the entities added afterwards aren't escaped again: a<b becomes
		// a&lt;b.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
