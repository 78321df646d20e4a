package com.raldabex;

import drivers.duelux.Driver;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

class RequestProcessor implements Runnable {

	private boolean getLog(OutputStream streamOut, Writer out, InetAddress ia, boolean secure, String cookieheader,
			String version, boolean headWrite, boolean gzipEnabled, String path) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		int dotIndex;
		byte[] dataReal;
		if ((dotIndex = path.indexOf('.')) > 0)
			path = path.substring(0, dotIndex);
		int lines = 0;
		long stamp = 0;
		String datas = "";
		try {
			dotIndex = path.indexOf('*');
			lines = Integer.parseInt(path.substring(0, dotIndex));
			stamp = Long.parseLong(path.substring(dotIndex + 1));
		} catch (Exception ne) {
			stamp = 0;
			lines = 10;
		}
		try {
			if (!version.startsWith("HTTP"))
				return false;

			if (!authorizationCheck(out, ia, secure, cookieheader, version, headWrite, 0))
				return false;

			String key = getCookie(cookieheader, "key");

			if (!Access.checkAdmin(key)) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: 8\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("noaccess");

				out.flush();
				return false;
			}

			datas = raldabex.xLogJSONGet(lines, stamp);

			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");

			if (gzipEnabled && datas.length() > 500) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final GZIPOutputStream gzos = new GZIPOutputStream(baos);

				final byte[] theData = datas.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();

				dataReal = baos.toByteArray();

				out.write("Content-length: " + dataReal.length + "\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (!headWrite) {
					streamOut.write(dataReal);
					streamOut.flush();
				}
			} else {
				out.write("Content-length: " + datas.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!headWrite)
					out.write(datas);
				out.flush();
			}
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	private boolean setLog(OutputStream streamOut, Writer out, InetAddress ia, boolean secure, String cookieheader,
			String version, boolean headWrite, boolean gzipEnabled, String path) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		int dotIndex;
		if ((dotIndex = path.indexOf('.')) > 0)
			path = path.substring(0, dotIndex);
		boolean error = false;
		String type = null;
		boolean mode = false;
		try {
			dotIndex = path.indexOf('*');
			type = path.substring(0, dotIndex);
			mode = path.substring(dotIndex + 1).equals("1");
		} catch (Exception ne) {
			return false;
		}
		try {
			if (!version.startsWith("HTTP"))
				return false;

			if (!authorizationCheck(out, ia, secure, cookieheader, version, headWrite, 0))
				return false;
			String key = getCookie(cookieheader, "key");

			if (!Access.checkAdmin(key)) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: 8\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("noaccess");

				out.flush();
				return false;
			}

			if (type.equalsIgnoreCase("verbose")) {
				Configuration.verboseLog = mode;
				Configuration.xLogRequestTime = System.currentTimeMillis();
				raldabex.messageLog("Log Viewer mode: verbose " + ((mode) ? "enabled" : "disabled"));
			} else if (type.equalsIgnoreCase("events")) {
				Configuration.eventsLog = mode;
				Configuration.xLogRequestTime = System.currentTimeMillis();
				raldabex.messageLog("Log Viewer mode: events " + ((mode) ? "enabled" : "disabled"));
			} else if (type.equalsIgnoreCase("user")) {
				Configuration.userLog = mode;
				Configuration.xLogRequestTime = System.currentTimeMillis();
				raldabex.messageLog("Log Viewer mode: user " + ((mode) ? "enabled" : "disabled"));
			} else
				error = true;

			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: " + ((error) ? 5 : 3) + "\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			out.write((error) ? "error" : "ack");

			out.flush();
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	private boolean getEventsErrors(OutputStream streamOut, Writer out, InetAddress ia, boolean secure,
			String cookieheader, String version, boolean headWrite, boolean gzipEnabled, String path) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		byte[] dataReal;
		String data = "";
		try {
			if (!version.startsWith("HTTP"))
				return false;

			if (!authorizationCheck(out, ia, secure, cookieheader, version, headWrite, 0))
				return false;

			String key = getCookie(cookieheader, "key");

			if (!Access.checkAdmin(key)) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: 8\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("noaccess");

				out.flush();
				return false;
			}

			final String type = (path != null) ? URLDecoder.decode(path, "UTF-8") : null;
			data = events.eventsErrorsJSONGet(type);

			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");

			if (gzipEnabled && data.length() > 500) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final GZIPOutputStream gzos = new GZIPOutputStream(baos);

				final byte[] theData = data.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();

				dataReal = baos.toByteArray();

				out.write("Content-length: " + dataReal.length + "\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (!headWrite) {
					streamOut.write(dataReal);
					streamOut.flush();
				}
			} else {
				out.write("Content-length: " + data.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!headWrite)
					out.write(data);
				out.flush();
			}
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	private boolean getDatalogger(OutputStream streamOut, Writer out, InetAddress ia, boolean secure,
			String cookieheader, String version, boolean headWrite, boolean gzipEnabled, String path) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		byte[] dataReal;
		String data = "";
		try {
			if (!version.startsWith("HTTP"))
				return false;

			if (!authorizationCheck(out, ia, secure, cookieheader, version, headWrite, 0))
				return false;

			String key = getCookie(cookieheader, "key");
			String user = Access.getUserId(key);
			String session = null;
			int indexClientId = path.indexOf('.', path.lastIndexOf('*'));
			if (indexClientId == -1)
				session = null;
			else {
				session = key + "/" + path.substring(indexClientId + 1);
				path = path.substring(0, indexClientId);
			}

			data = DataLogger.JSONStateGet(session, user, path);

			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");

			if (gzipEnabled && data.length() > 500) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final GZIPOutputStream gzos = new GZIPOutputStream(baos);

				final byte[] theData = data.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();

				dataReal = baos.toByteArray();

				out.write("Content-length: " + dataReal.length + "\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (!headWrite) {
					streamOut.write(dataReal);
					streamOut.flush();
				}
			} else {
				out.write("Content-length: " + data.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!headWrite)
					out.write(data);
				out.flush();
			}
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	private boolean getSchedulerCalendar(OutputStream streamOut, Writer out, InetAddress ia, boolean secure,
			String cookieheader, String version, boolean headWrite, boolean gzipEnabled, String path) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		int dotIndex;
		byte[] dataReal;
		String data = "";
		if ((dotIndex = path.indexOf('.')) > 0)
			path = path.substring(0, dotIndex);
		long stamp = 0;
		try {
			stamp = Long.parseLong(path);
		} catch (Exception ne) {
			stamp = 0;
		}
		try {
			if (!version.startsWith("HTTP"))
				return false;

			if (!authorizationCheck(out, ia, secure, cookieheader, version, headWrite, 0))
				return false;

			data = UserScheduler.read(stamp);

			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");

			if (gzipEnabled && data.length() > 500) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final GZIPOutputStream gzos = new GZIPOutputStream(baos);

				final byte[] theData = data.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();

				dataReal = baos.toByteArray();

				out.write("Content-length: " + dataReal.length + "\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (!headWrite) {
					streamOut.write(dataReal);
					streamOut.flush();
				}
			} else {
				out.write("Content-length: " + data.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!headWrite)
					out.write(data);
				out.flush();
			}
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	private boolean setSchedulerCalendar(OutputStream streamOut, Writer out, InetAddress ia, boolean secure,
			String cookieheader, String version, boolean headWrite, boolean gzipEnabled, String path) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		int dotIndex;
		String data = "";
		if ((dotIndex = path.indexOf('.', path.lastIndexOf(','))) > 0)
			path = path.substring(0, dotIndex);
		try {
			if (!version.startsWith("HTTP"))
				return false;

			if (!authorizationCheck(out, ia, secure, cookieheader, version, headWrite, 0))
				return false;

			final String[] lineArray = path.split("[,]");

			if (!aclCheckAndResponse("timer", lineArray[3] + "=" + lineArray[1], out, cookieheader, version, ia))
				return true;

			data = UserScheduler.write(path);

			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: " + data.length() + "\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			if (!headWrite)
				out.write(data);
			out.flush();
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	private boolean fxpXt(OutputStream streamOut, Writer out, InetAddress ia, boolean secure, String cookieheader,
			String version, boolean headWrite, boolean gzipEnabled, String path, int type) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		byte[] data = null;
		boolean dominoFound = false;
		try {

			if (secure) {
				final String[] pl = path.trim().split("[&]", 3);

				if (pl.length == 3) {
					final String key = URLDecoder.decode(pl[0], "UTF-8");
					final String serviceName = pl[1];
					final byte[] fxb = Base64.decodeBase64(pl[2]);

					if (type == 0) {
						Domino ds = (Domino) HTTPServer.DominoHook.get(serviceName + ":" + key);

						if (ds != null) {
							dominoFound = true;
							data = ds.writeRawMessage(fxb);
						} else
							dominoFound = false;

					} else if (type == 1) {
						Contatto hs = (Contatto) HTTPServer.ContattoHook.get(serviceName + ":" + key);
						if (hs != null) {
							dominoFound = true;
							data = hs.writeRawMessage(fxb);
						} else
							dominoFound = false;
					} else if (type == 2) {
						Driver hs = (Driver) HTTPServer.DueluxFxpXtHook.get(serviceName + ":" + key);
						if (hs != null) {
							dominoFound = true;
							data = hs.writeRawMessage(fxb);
						} else
							dominoFound = false;
					}

					if (dominoFound) {
						if (data != null) {

							final String data64 = Base64.encodeBase64URLSafeString(data);

							out.write(version);
							out.write(" 200 OK\r\n");
							out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
							out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
							out.write("Content-length: " + data64.length() + "\r\n");
							out.write("Content-type: text/plain; charset=UTF-8\r\n");
							out.write("Cache-Control: no-store, no-cache\r\n\r\n");
							out.write(data64);

							out.flush();
							return true;
						}
						Thread.sleep(10000);
						// No response from the service
						final StringBuffer so = new StringBuffer();
						so.append("<HTML>\r\n");
						so.append("<HEAD><TITLE>Service Unavailable</TITLE>\r\n");
						so.append("</HEAD>\r\n");
						so.append("<BODY>");
						so.append("<H1>HTTP Error 503: Service Unavailable</H1>\r\n");
						so.append("</BODY></HTML>\r\n");

						out.write(version);
						out.write(" 503 Service Unavailable\r\n");
						out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
						out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");

						out.write("Content-length: " + so.length() + "\r\n");
						out.write("Content-type: text/html\r\n\r\n");
						out.write(so.toString());
						out.flush();
						return false;
					}

				}
			}
		} catch (Exception e) {
			// Ignored
		}
		try {
			Thread.sleep(10000);
		} catch (Exception ee) {
			// Ignored
		}
		return false;
	}

}
