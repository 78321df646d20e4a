package com.raldabex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

/*
 * Upload progress tracking, the user agent and name checks, and the handlers for PIN pages,
 * PIN authentication, logout and authorization responses.
 */
class RequestProcessor implements Runnable {
	
	private final static String SERVER = "RALDABEX/3.9.0 BETA Build 0139 DEV 23";
	
	private static Hashtable<String, Integer> uploadTableProgress = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> uploadTableSize = new Hashtable<String, Integer>();
	private static Hashtable<String, Long> uploadTableTimestamp = new Hashtable<String, Long>();	
	
	private static byte[] postStreamReader(InputStream is, int length, String key) {
		try {
			ByteArrayOutputStream ba = length > 0 ? new ByteArrayOutputStream(length) : new ByteArrayOutputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			long t = 0;
			int b = 0;
			int step = 0;
			for (int i = 0; i < length; ++i) {
				b = bis.read();
				if (b == -1) {
					if (key != null) {
						uploadTableProgress.remove(key);
						uploadTableSize.remove(key);
						uploadTableTimestamp.remove(key);
					}
					return null;
				}
				ba.write(b);
				// progress is recorded about every 5% of the upload
				if (i >= step) {
					step += length / 20;
					t = System.currentTimeMillis();
					if (key != null) {
						synchronized (uploadTableProgress) {
							uploadTableProgress.put(key, Integer.valueOf(i));
							uploadTableSize.put(key, Integer.valueOf(length));
							uploadTableTimestamp.put(key, Long.valueOf(t));
						}
					}
				}
			}
			if (key != null) {
				synchronized (uploadTableProgress) {
					uploadTableProgress.put(key, Integer.valueOf(length));
					// drop entries not updated for more than one hour
					Enumeration<String> e = uploadTableProgress.keys();
					while (e.hasMoreElements()) {
						String k = e.nextElement().toString();
						if (((Long)uploadTableTimestamp.get(k)).longValue() < t - 3600000) {
							uploadTableProgress.remove(k);
							uploadTableSize.remove(k);
							uploadTableTimestamp.remove(k);
						}
					}
				}
			}
			return ba.toByteArray();
		}
		catch (OutOfMemoryError e) {
			if (key != null) {
				uploadTableProgress.remove(key);
				uploadTableSize.remove(key);
				uploadTableTimestamp.remove(key);
			}
			return null;
		}
		catch (Exception e) {
			if (key != null) {
				uploadTableProgress.remove(key);
				uploadTableSize.remove(key);
				uploadTableTimestamp.remove(key);
			}
			return null;
		}
	}
	
	private static boolean checkUserAgentForPersistentCache(String header) {		
		try {
			int i = header.indexOf("iPhone OS");
			if (i > 0) return vCompare(header.substring(i + 9), 3, 1);
			if (header.indexOf("Safari") > 0) {
				i = header.indexOf("Version/");
				if (i > 0) return vCompare(header.substring(i + 8), 4, 0);
				i = header.indexOf("CriOS/");
				if (i > 0) return vCompare(header.substring(i + 6), 20, 0);
			}
			i = header.indexOf("Firefox/");
			if (i > 0) return vCompare(header.substring(i + 8), 3, 5);
			i = header.indexOf("Chrome/");
			if (i > 0) return vCompare(header.substring(i + 7), 8, 0);
			if (header.contains("iPhone") || header.contains("iPad") || header.contains("iPod")) {
				i = header.indexOf("AppleWebKit/");
				if (i > 0) return vCompare(header.substring(i + 12), 535, 2);
			}
			return false;
		}
		catch (Exception e) {
			return false;
		}
	}
	private static boolean vCompare(String version, int major, int minor) {
		try {
			String[] sa = version.trim().split("[._ ]");
			if (Integer.parseInt(sa[0]) > major) return true;
			if (Integer.parseInt(sa[0]) == major && Integer.parseInt(sa[1]) >= minor) return true;
			return false;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private static boolean checkPinName(String name) {
		try {
		int i = name.indexOf("?");
		if (i > 0) name = name.substring(0, i);
		i = name.indexOf("/pin.");
		if (i >= 0) return true;
		i = name.indexOf("/login.");
		if (i >= 0) return true;
		return false;
		}
		catch (Exception e) {
			return false;
		}
	}
	private static boolean checkPinNameNew(String name) {
		try {
		int i = name.indexOf("?");
		if (i > 0) name = name.substring(0, i);
		String[] sa = name.split("/");
		if (sa.length == 3 && sa[0].length() == 0 && sa[1].indexOf('.') == -1 && (sa[2].indexOf('.') == -1 || sa[2].indexOf(".login") > 0)) return true;
		return false;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private static boolean checkUrlKey(String name, InetAddress addr, boolean newformat) {
		try {
			int i = name.indexOf("?");
			if (i > 0) name = name.substring(0, i);
			if (newformat) {
				if (addr.isLoopbackAddress()) return true;
				String[] sa = name.split("/");
				return Access.keyCheck(sa[1], Access.urlKey);
			}
			else {
				i = name.indexOf("/pin.");
				if (i >= 0) {
					if (addr.isLoopbackAddress()) return true;
					return Access.keyCheck(name.substring(i + 5), Access.urlKey);
				}
				i = name.indexOf("/login.");
				if (i >= 0) {
					if (addr.isLoopbackAddress()) return true;
					return Access.keyCheck(name.substring(i + 7), Access.urlKey);
				}
				return false;
			}
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private static String getCookie(String cookieheader, String name) {
		try {
			String[] sa = cookieheader.split("[ ,;]+");
			for (int i = 0; i < sa.length; ++i) {
				String nv = sa[i].trim();
				int eq = nv.indexOf('=');
				if (eq != -1 && nv.substring(0, eq).equals(name)) return nv.substring(eq + 1);
			}
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	private static String headerText(String s) {
		return s.replaceAll("[\\r\\n]", "");
	}
	
	private static boolean rootRedirect(OutputStream raw, InetAddress addr, boolean secure, String version, String useragent, String host, String query) {
		try {
			String redirect = userCode.WebRootRequestEvent(addr, secure, useragent == null ? "" : useragent);
			if (redirect == null) {
				Thread.sleep((long)(Math.random() * 2000));
				return false;
			}
			Writer out = new OutputStreamWriter(raw, "UTF-8");
			out.write(version);
			out.write(" 302 Found\r\n");
			out.write("Location: ");
			if (redirect.contains("://"))
				out.write(headerText(redirect));
			else {
				out.write(secure ? "https://" : "http://");
				out.write(headerText(host));
				if (!redirect.startsWith("/")) out.write('/');
				out.write(headerText(redirect));
				if (query != null) {
					out.write('?');
					out.write(headerText(query));
				}
			}
			out.write("\r\n");
			out.write("Server: " + SERVER + "\r\n");
			out.write("Content-length: " + 8 + "\r\n");
			out.write("Content-type: text/html\r\n\r\n");
			out.write("redirect");
			out.flush();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean pinPage(OutputStream raw, File docroot, InetAddress addr,
			boolean secure, String cookieheader, String version, boolean cachemanifest, boolean nocontent, boolean head, boolean gzip, long ifmodifiedsince,
			String filename, String host) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		try {
			String query;
			int i = filename.indexOf("?");
			if (i > 0) {
				query = filename.substring(i + 1);
				filename = filename.substring(0, i);
			}
			else query = null;
			String urlkey; String path;
			boolean pinurl; boolean newformat;
			i = filename.indexOf("/pin.");
			if (i == 0) {
				urlkey = filename.substring(5);
				path = "";
				pinurl = true;
				newformat = false;
			}
			else if (i > 0) {
				urlkey = filename.substring(i + 5);
				path = filename.substring(1, i);
				pinurl = true;
				newformat = false;
			}
			else {
				i = filename.indexOf("/login.");
				if (i == 0) {
					urlkey = filename.substring(7);
					path = "";
					pinurl = false;
					newformat = false;
				}
				else if (i > 0) {
					urlkey = filename.substring(i + 7);
					path = filename.substring(1, i);
					pinurl = false;
					newformat = false;
				}
				else {
					i = filename.indexOf(".login");
					if (i > 0) {
						pinurl = false;
						filename = filename.substring(0, i);
					}
					else pinurl = true;
					String[] sa = filename.split("/");
					if (sa.length != 3) {
						Thread.sleep((long)(Math.random() * 5000));
						return false;
					}
					else {
						urlkey = sa[1];
						path = sa[2];
						newformat = true;
					}
				}
			}
			String key = getCookie(cookieheader, "key");
			int mode = Access.checkPinPageRequest(urlkey, key, path, addr, secure);
			if (mode != -5 && mode != -3 && mode != -2 && ! (mode >= 0)) {
				Thread.sleep((long) (Math.random() * 5000));
				return false;
			}
			Writer out = new OutputStreamWriter(raw, "UTF-8");
			if (mode == -3) key = Access.prepareAuthentication();
			String fileName = (pinurl && (mode == -5 || mode >= 0)) ? path + "/index.hsm" : SystemState.getSkin(path) + "/pin.hsc";
			RaldabexFile theFile = new RaldabexFile(docroot, fileName);
			if (theFile.getBytes() == null) {
				raldabex.errorLog("SECURITY ALERT: HTTP SERVER ERROR - REASON: FILE NOT FOUND - IP: " + addr.getHostAddress() + " FILE: " + filename);
				Thread.sleep((long)(Math.random() * 5000));
				return false;
			}
			byte[] theData;
			boolean redirect;
			// the request goes to the other one of the pin and login pages
			if (mode == -5 && ! pinurl || mode != -5 && ! (mode >= 0) && pinurl) {
				redirect = true;
				theData = "redirect".getBytes();
			}
			else {
				redirect = false;
				theData = util.pageParser(theFile, urlkey, path, query, false, cachemanifest);
				if (gzip) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					gzos.write(theData, 0, theData.length);
					gzos.close();
					theData = baos.toByteArray();
				}
			}
			if (version.startsWith("HTTP")) {
				out.write(version);
				if (nocontent) {
					head = false;
					long timestamp = SystemState.runTimeStampGet();
					out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Last-Modified: " + dateFormat.format(new Date(timestamp)) + "\r\n");
					out.write("Server: " + SERVER + "\r\n");
					if (mode == -3) out.write("Set-Cookie: key=" + key + "; path=/; expires=" + "Thu, 31-Dec-2039 23:59:59 GMT" + "\r\n");
					out.write("Content-length: 0\r\n");
					out.write("Content-type: text/html; charset=UTF-8\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.flush();
				}
				else if (redirect) {
					out.write(" 302 Found\r\n");
					out.write("Location: ");
					out.write(secure ? "https://" : "http://");
					out.write(headerText(host));
					if (newformat) {
						out.write(headerText(filename));
						if (pinurl)
							out.write(".login");
					}
					else if (pinurl)
						out.write(headerText(filename.replaceAll("pin\\.", "login.")));
					else
						out.write(headerText(filename.replaceAll("login\\.", "pin.")));
					if (query != null) {
						out.write('?');
						out.write(headerText(query));
					}
					out.write("\r\n");
					out.write("Server: " + SERVER + "\r\n");
					if (mode == -3) out.write("Set-Cookie: key=" + key + "; path=/; expires=" + "Thu, 31-Dec-2039 23:59:59 GMT" + "\r\n");
					out.write("Content-length: " + theData.length + "\r\n");
					out.write("Content-type: text/html; charset=UTF-8\r\n\r\n");
					out.flush();
				}
				else {
					long timestamp = SystemState.runTimeStampGet();					
					if (timestamp <= ifmodifiedsince + 1000) {
						out.write(" 304 Not Modified\r\n");
						out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
						out.write("Last-Modified: " + dateFormat.format(new Date(timestamp)) + "\r\n");
						out.write("Server: " + SERVER + "\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						out.flush();
					}
					else {
						out.write(" 200 OK\r\n");
						out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
						out.write("Last-Modified: " + dateFormat.format(new Date(timestamp)) + "\r\n");
						out.write("Server: " + SERVER + "\r\n");
						if (mode == -3) out.write("Set-Cookie: key=" + key + "; path=/; expires=" + "Thu, 31-Dec-2039 23:59:59 GMT" + "\r\n");
						out.write("Content-length: " + theData.length + "\r\n");
						out.write("Content-type: text/html; charset=UTF-8\r\n");
						if (gzip) out.write("Content-Encoding: gzip\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						out.flush();
					}
				}
			}
			if (! head) {
				raw.write(theData);
				raw.flush();
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean pinAuthentication(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		int sep;
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try {
			String pin; String puk;
			StringTokenizer st = new StringTokenizer(query, "*");
			int tok = st.countTokens();
			switch (tok) {
				case 1:
					pin = st.nextToken();
					puk = null;
					break;
				case 2:
					pin = st.nextToken();
					puk = st.nextToken();
					break;
				default:
					Thread.sleep((long)(Math.random() * 5000));
					return false;
			}
			if (! version.startsWith("HTTP")) return false;
			String key = Access.checkAuthenticationRequest(puk, pin, getCookie(cookieheader, "key"), addr, secure);
			if (key == null) {
				Thread.sleep((long)(Math.random() * 1000));
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: " + SERVER + "\r\n");
				out.write("Content-length: " + 5 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (! head) out.write("error");
			}
			else if (key.equals("puk")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: " + SERVER + "\r\n");
				out.write("Content-length: " + 3 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (! head) out.write("puk");
			}
			else {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: " + SERVER + "\r\n");
				out.write("Set-Cookie: key=" + key + "; path=/; expires=" + "Thu, 31-Dec-2039 23:59:59 GMT" + "\r\n");
				out.write("Content-length: " + 10 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (! head) out.write("authorized");
			}
			out.flush();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean pinLogout(Writer out, InetAddress addr, String cookieheader, String version, boolean head, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		int sep;
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try {
			boolean reset = !query.equals("logout");
			Access.logoutRequest(getCookie(cookieheader, "key"), reset, addr);
			if (! version.startsWith("HTTP")) return false;
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
			out.write("Server: " + SERVER + "\r\n");
			if (reset) {
				out.write("Set-Cookie: key=VOID; path=/; expires=" + "Thu, 31-Dec-2039 23:59:59 GMT" + "\r\n");
				out.write("Content-length: " + 4 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (! head) out.write("lock");
			}
			else {
				out.write("Content-length: " + 6 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (! head) out.write("logout");
			}
			out.flush();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean authorizationCheck(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, int activitytype) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		try {
		int check = Access.checkFilesRequest(getCookie(cookieheader, "key"), null, addr, secure, activitytype); 
		if (check >= 0 || check == -2) {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: " + SERVER + "\r\n");
				out.write("Content-length: " + 12 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (! head) out.write("authenticate");
				out.flush();
			}
			return false;
		}
		else if (check != -5) {
			Thread.sleep((long)(Math.random() * 5000));
			return false;
		}
		else return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
}
