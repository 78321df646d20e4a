package com.raldabex;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

class RequestProcessor implements Runnable {

	private boolean getAudioServerFile(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, boolean head, boolean gzip, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		int sep;
		
		if ((sep = query.indexOf('.')) > 0)
			query = query.substring(0, sep);
		
		long ts;
		
		try {
			ts = Long.parseLong(query);
		} catch (Exception e) {
			return false;
		}
		
		try {	
			if (!version.startsWith("HTTP"))
				return false;
		
			File audioFile = new File(raldabex.TMPDIR, "__webaudio_"+ts+".wav");
			
			if (!audioFile.canRead()) {
				Thread.sleep((long)(Math.random()*5000));
				return false;
			}
		
			String contentType = util.guessContentTypeFromName(".wav");
		
			RaldabexFile theFile = new RaldabexFile(raldabex.TMPDIR, "__webaudio_"+ts+".wav");
		
			byte[] theData = theFile.getBytes();
		
			if (theData != null) {
				
				if (gzip && theData.length > 500 && contentType.startsWith("text")) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
				
					gzos.write(theData, 0, theData.length);
				
					gzos.close();
				
					theData = baos.toByteArray();
				} else gzip = false;

				if (version.startsWith("HTTP")) { /* send HTTP headers */
					out.write(version);
					out.write(" 200 OK\r\n");			
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + theData.length + "\r\n");
					if (gzip) {
						out.write("Content-Encoding: gzip\r\n");
					}
					out.write("Content-type: " + contentType + "\r\n\r\n");
					out.flush();
				}
			
				if (!head) {
					raw.write(theData);
					raw.flush();
				}
			} else {
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");

				if (version.startsWith("HTTP")) { // send HTTP Headers
					out.write(version);
					out.write(" 404 File Not Found\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + so.length() + "\r\n");
					out.write("Content-type: text/html\r\n\r\n");
				}
				out.write(so.toString());
				out.flush();
			}
			return true;
		} catch (Exception e) {
			return false;
		}	

	}
	
	private boolean drawGraphic(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, boolean head, String format, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		byte[] theData;
		
		try {	

			if (!version.startsWith("HTTP"))
				return false;
			
			int check = Access.checkFilesRequest(getCookie(cookieheader, "key"), null, addr, secure, 1);
			
			if (check != -5) { // not logged
				Thread.sleep((long)(Math.random()*5000));
				return false;
			}
			
			String[] sa = query.split("[*]", 3);
			
			theData = Graphics.draw2D(Integer.parseInt(sa[0]), Integer.parseInt(sa[1]), 
				URLDecoder.decode(sa[2], "UTF-8"), format);
			
			if (theData != null) {

				if (version.startsWith("HTTP")) { /* send HTTP headers */
					out.write(version);
					out.write(" 200 OK\r\n");			
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + theData.length + "\r\n");
					out.write("Content-type: " + util.guessContentTypeFromName("."+format) + "\r\n\r\n");
					out.flush();
				}
			
				if (!head) {
					raw.write(theData);
					raw.flush();
				}
			} else {
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");

				if (version.startsWith("HTTP")) { // send HTTP Headers
					out.write(version);
					out.write(" 404 File Not Found\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + so.length() + "\r\n");
					out.write("Content-type: text/html\r\n\r\n");
				}
				out.write(so.toString());
				out.flush();
			} 
			return true;
		} catch (Exception e) {
			return false;
		}	

	}
	
	private boolean getSystemTime(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, boolean head, boolean gzip, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		try {	

			if (!version.startsWith("HTTP"))
				return false;
			
			int check = Access.checkFilesRequest(getCookie(cookieheader, "key"), null, addr, secure, 1);
			
			if (check != -5) { // not logged
				Thread.sleep((long)(Math.random()*5000));
				return false;
			}
			
			String json = SystemTime.reqCurrentLocalTime();
			
			out.write(version);
			out.write(" 200 OK\r\n");			
			out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			if (gzip && json.length() > 500) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				GZIPOutputStream gzos = new GZIPOutputStream(baos);
				
				byte[] theData = json.getBytes();
				
				gzos.write(theData, 0, theData.length);
				
				gzos.close();
				
				theData = baos.toByteArray();
				
				out.write("Content-length: "+theData.length+"\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (!head) {
					raw.write(theData);
					raw.flush();
				}
			} else {
				out.write("Content-length: " + json.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head)
					out.write(json);
				out.flush();
			}
			return true;
		} catch (Exception e) {
			return false;
		}	

	}
	
	private boolean setSystemTime(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, boolean head, boolean gzip, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		int sep;
		
		if ((sep = query.indexOf('.')) > 0)
			query = query.substring(0, sep);

		String[] sa = query.split("[*]");
		
		try {	

			if (!version.startsWith("HTTP"))
				return false;
			
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
				return false;
			
			boolean admin = Access.checkAdmin(getCookie(cookieheader, "key"));
			
			if (!admin){
					out.write(version);
					out.write(" 200 OK\r\n");			
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: 8\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.write("noaccess");
					out.flush();
					return false;
			}	
			boolean error = false;
			
			if (query.equals("auto")) {
				SystemTime.execNtpdate();
				raldabex.messageLog("SECURITY ALERT: WEB ADMIN - DATE/TIME CHANGE: AUTO");
			} else {
				if (sa.length == 5) {
					if (SystemTime.execDate(Integer.parseInt(sa[0]), Integer.parseInt(sa[1]), Integer.parseInt(sa[2]),
							Integer.parseInt(sa[3]), Integer.parseInt(sa[4]), 0)) {
						raldabex.messageLog("SECURITY ALERT: WEB ADMIN - DATE/TIME CHANGE: "+sa[0]+"/"+sa[1]+"/"+
							sa[2]+" "+sa[3]+":"+sa[4]);
					} else error = true;
				} else error = true;
			}

			out.write(version);
			out.write(" 200 OK\r\n");			
			out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: "+(error ? 5 : 3)+"\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			out.write(error ? "error" : "ack");
			out.flush();
			return true;
		} catch (Exception e) {
			return false;
		}	

	}	

	/* Remote Access Methods */
	
	private boolean rioGet(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, boolean head, boolean gzip, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		String json = "";
		
		try { 
			String[] sa = query.trim().split("[*]", 3);

			if (secure && sa.length == 3 && sa[2].equals(Configuration.RemoteServerPassword) && 
					(Configuration.RemoteServerAddress == null || Configuration.RemoteServerAddress.contains(addr))) {
				
				json = SystemState.JSONRIOGet(Long.parseLong(sa[1]), Short.parseShort(sa[0]));
			
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
				OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
			
				osw.write(json);
			
				osw.flush();
			
				out.write(version);
				out.write(" 200 OK\r\n");			
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: "+bos.size()+"\r\n");
				out.write("Content-type: text/plain; charset=UTF-8\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				raw.write(bos.toByteArray());
				raw.flush();
				return true;
			}
		} catch (Exception e) { }
		
		try { Thread.sleep(10000); } catch (Exception e) { }
		
		return false;
	}		

	private boolean rioSet(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, boolean head, boolean gzip, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		try { 
			String[] sa = query.trim().split("[*]", 4);

			if (Configuration.RemoteServerControl && secure && sa.length == 4 && sa[3].equals(Configuration.RemoteServerPassword) && 
					(Configuration.RemoteServerAddress == null || Configuration.RemoteServerAddress.contains(addr))) {
				
				if (sa[0].equals("io")) {
					String key = URLDecoder.decode(sa[1], "UTF-8");
					if (Configuration.RemoteServerIOFilter == null ||
							Configuration.RemoteServerIOFilter.contains(key.substring(0, key.indexOf('.')))) {
						String value = URLDecoder.decode(sa[2], "UTF-8");
						SystemState.ioSet(key, value);
						out.write(version);
						out.write(" 200 OK\r\n");			
						out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
						out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
						out.write("Content-length: 3\r\n");
						out.write("Content-type: text/plain\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						
						if (!head)
							out.write("ack");
						
						out.flush();
					}
				} else if (sa[0].equals("key")) {
					virtualRemote(out, addr, secure, null, version, head, sa[2]+"@"+sa[1], true);
				}
				
				return true;
			}
		} catch (Exception e) { }
		
		try { Thread.sleep(10000); } catch (Exception e) { }
		
		return false;
	}	

	
	private boolean rioDataLoggerGet(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, boolean head, boolean gzip, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		String json = "";
		
		try { 
			String[] sa = query.trim().split("[*]", 3);

			if (secure && sa.length == 3 && sa[2].equals(Configuration.RemoteServerPassword) && 
					(Configuration.RemoteServerAddress == null || Configuration.RemoteServerAddress.contains(addr))) {
				
				json = DataLogger.JSONRIOGet(Long.parseLong(sa[1]), sa[0]);
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
				OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
			
				osw.write(json);
			
				osw.flush();
			
				out.write(version);
				out.write(" 200 OK\r\n");			
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: "+bos.size()+"\r\n");
				out.write("Content-type: text/plain; charset=UTF-8\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				raw.write(bos.toByteArray());
				raw.flush();
				return true;
			}
		} catch (Exception e) { }
		
		try { Thread.sleep(10000); } catch (Exception e) { }
		
		return false;
	}		
	
	/* Util methods */
	
	private boolean getPem(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, String useragent, boolean head, boolean gzip, String filename) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		try {
			if (filename.equals("/x/raldabex.pem")) {
				if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) {
					if (userCode.WebRootRequestEvent(addr, secure, (useragent==null) ? "" : useragent) == null) {
						throw new Exception();
					}
				}
			} else {
				String[] sa = filename.split("/");
		
				if (sa.length != 3)
					throw new Exception();
		
				if (!Access.keyCheck(sa[1], Access.urlKey))
					throw new Exception();
			}				
		
			String pem = X509Certificates.getSelfSignedPem();
			
			if (pem != null) {
				out.write(version);
				out.write(" 200 OK\r\n");			
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-disposition: attachment; filename=raldabex.pem\r\n");
				out.write("Content-length: " + pem.length() + "\r\n");
				out.write("Content-type: application/x-pem-file\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head) {
					out.write(pem);
				}
				out.flush();
			} else {
				out.write(version);
				out.write(" 200 OK\r\n");			
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: 5\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head)
					out.write("error");
				out.flush();
			}
			return true;
		} catch (Exception e) {  
			try { Thread.sleep(5000); } catch (Exception e1) { }
			return false;
		}

	}

}

;
