package com.raldabex;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

class RequestProcessor implements Runnable {
	
	private boolean userTimers(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz");
		StringTokenizer st;
		int ret = 0;
		
		if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3)) return false;
		if (head) return false;

		/*===============================================================================*
		 *	PROCESS USER TIMER CONTROL REQUEST                                           *
		 *===============================================================================*/		
		
		int sep = query.indexOf('.');
		if (sep > 0) query = query.substring(0, sep);
		try {
			
			st = new StringTokenizer (query, "*");
			if (st.countTokens() == 5)
			{
				int action = Integer.parseInt(st.nextToken());
				String name = st.nextToken();
				String times = st.nextToken();
				int duration = Integer.parseInt(st.nextToken());
				String days = st.nextToken();
				
				// WEB USER RBAC CHECK: TIMER - RETURN ERROR MESSAGE IF ACCESS IS DENIED
				if (!aclCheckAndResponse("timer", name + "=" + action, out, cookieheader, version, addr)) return true;
				
				// CREATE TIMER AND PREPARE SUCCESS REPLY
				SystemState.userTimerSet(name, Integer.parseInt(times.substring(0,2)), Integer.parseInt(times.substring(2,4)), duration, days);
				ret = SystemState.userTimerSetMode(name, action==1);
			}
		}
		catch (Exception e) {} // error return
		
		/*===============================================================================*
		 *	FORMAT AND RETURN REPLY VIA HTTP                                             *
		 *===============================================================================*/
		
		try {
			
			if (version.startsWith("HTTP"))
			{
				out.write(version); out.write(" 200 OK\r\n"); // ASSUME OK
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + (ret==0?5:3) + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ret==0?"error":"ack");
			out.flush();
			
			raldabex.messageLog( "WEB TIMER COMMAND [" + query + "]: " + (ret!=0?" [OK]":" [ERROR]") );
			return true;
		}
		catch (Exception e) {} // error return
		
		return false;
	}
	
	private boolean getFile(OutputStream raw, Writer out, InetAddress addr, String version, boolean head, boolean gzip, File documentRootDirectory, String filename) {

		SimpleDateFormat dateFormat = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		/*===============================================================================*
		 *	CHECK CONFIGURATION HTTP SECURITY SETTINGS                                   *
		 *===============================================================================*/		
		
		try {
		
			if (!Access.isTrustedIP(addr)) {
				Thread.sleep(10000);
				return false;
			}
			
		
			/*===============================================================================*
			 *	GET FILE CONTENT                                                             *
			 *===============================================================================*/			
			
			String contentType = util.guessContentTypeFromName(filename);
			byte[] theData = new RaldabexFile(documentRootDirectory, filename).getBytes();
		
			if (theData != null) {
				
				/*===============================================================================*
				 *	GZIP COMPRESSION FOR TEXT DATA                                               *
				 *===============================================================================*/
		
				if (gzip && theData.length > 500 && contentType.startsWith("text")) { // use gzip compression
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					gzos.write(theData, 0, theData.length);
					gzos.close();
					theData = baos.toByteArray();
				}
				else gzip = false; // no gzip compression
				
				/*===============================================================================*
				 *	RETURN HTTP HEADER [OPTIONAL] AND CONTENT                                    *
				 *===============================================================================*/
				
				if (version.startsWith("HTTP")) {
					out.write(version); out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + theData.length + "\r\n");
					if (gzip) out.write("Content-Encoding: " + "gzip\r\n");
					out.write("Content-type: " + contentType + "\r\n\r\n");
					out.flush();
				}
				if (!head) {
					raw.write(theData);
					raw.flush();
				}
			}
			else {
				raldabex.errorLog("SECURITY ALERT: HTTP SERVER ERROR - REASON: FILE NOT FOUND - IP: " + addr.getHostAddress() + " FILE: " + filename );
				
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");
				if (version.startsWith("HTTP")) {
					out.write(version); out.write(" 404 File Not Found\r\n"); // not found, return HTTP error
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + so.length() + "\r\n");
					out.write("Content-type: text/html\r\n\r\n");
				}
				out.write(so.toString());
				out.flush();
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean getCamera(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query, boolean base64) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		/*===============================================================================*
		 *	AUTHORIZATION CHECK                                                          *
		 *===============================================================================*/
		
		// WEB USER FUNCTION ACCESS CHECK - RETURN ERROR MESSAGE IF ACCESS IS DENIED
		if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 2)) return false;
		
		/*===============================================================================*
		 *	PROCESS CAMERA CONTROL REQUEST                                               *
		 *===============================================================================*/
		
		String queryid = null;
		long index = 0;
		int camera = -1;
		int width = 0;
		int height = 0;
		
		int sep = query.indexOf('.');
		if (sep > 0) query = query.substring(0, sep);
		try {
			String[] sa = query.split("\\*");
			switch (sa.length) {
				case 5: queryid = sa[0];
				index = Long.parseLong(sa[1]);
				try { 
					camera = Integer.parseInt(sa[2]) - 1;
				} catch (Exception e) { 
					if (sa[2].toLowerCase().startsWith("grid")) {
						camera = Integer.parseInt(sa[2].substring(4)) - 1;
						index = -1;
					}
					else {
						camera = Configuration.getCameraIndex(sa[2]); 
					}
				}
				width = Integer.parseInt(sa[3]);
				height = Integer.parseInt(sa[4]); break;
				case 4: index = Long.parseLong(sa[0]); 
				try { 
					camera = Integer.parseInt(sa[1]) - 1;
				} catch (Exception e) {
					if (sa[1].toLowerCase().startsWith("grid")) {
						camera = Integer.parseInt(sa[1].substring(4)) - 1;
						index = -1;
					}
					else {
						camera = Configuration.getCameraIndex(sa[1]); 
					}
				}
				width = Integer.parseInt(sa[2]);
				height = Integer.parseInt(sa[3]); break;
				case 3: queryid = sa[0];
				index = Long.parseLong(sa[1]); 
				try { 
					camera = Integer.parseInt(sa[2]) - 1;
				} catch (Exception e) {
					if (sa[2].toLowerCase().startsWith("grid")) {
						camera = Integer.parseInt(sa[2].substring(4)) - 1;
						index = -1;
					}
					else {
						camera = Configuration.getCameraIndex(sa[2]); 
					}
				} break;
				case 2: index = Long.parseLong(sa[0]); 
				try { 
					camera = Integer.parseInt(sa[1]) - 1;
				} catch (Exception e) {
					if (sa[1].toLowerCase().startsWith("grid")) {
						camera = Integer.parseInt(sa[1].substring(4)) - 1;
						index = -1;
					}
					else {
						camera = Configuration.getCameraIndex(sa[1]); 
					}
				} break;
			}
		}
		catch (Exception e) { // error return
			queryid = null;
			index = 0;
			camera = -1;
			width = 0;
			height = 0;
		}
		
		/*===============================================================================*
		 *	FORMAT AND RETURN REPLY VIA HTTP                                             *
		 *===============================================================================*/
		
		try {
			
			CameraFrame frame;
			if (index > 0) frame = SystemState.cameraRecGet(camera, index, width, height);
			else if (index == 0) frame = SystemState.cameraGet(camera, width, height);
			else frame = SystemState.cameraGridGet(camera, width, height);
			
			if (frame == null) {
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");

				out.write(version); out.write(" 404 File Not Found\r\n"); // not found, return HTTP error
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + so.length() + "\r\n");
				out.write("Content-type: text/html\r\n\r\n");
				if (!head) {
					out.write(so.toString());
				}
				out.flush();
			}
			else {
				
				if (base64) {
					out.write(version); 
					out.write(frame.date.length() > 0?" 200 OK\r\n":" 204 OK\r\n"); // ASSUME OK
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					if (width >= 100) {
						out.write("Set-Cookie: frametime.");
						if (queryid == null) {
							if (index < 0) { out.write("grid"); out.write(Integer.toString(camera+1)); }
							else { out.write(Configuration.getCameraName(camera)); }
						}
						else out.write(queryid);
						
						out.write("=");
						out.write(URLEncoder.encode(frame.date, "UTF-8"));
						out.write("; path=/\r\n");
					}
					if (gzip && frame.data.length > 2000) {
						byte[] data64 = Base64.encodeBase64(frame.data);
						byte[] responseHeader = ("data:" + frame.mimetype + ";base64,").getBytes();
						byte[] response = new byte[responseHeader.length + data64.length];
						System.arraycopy(responseHeader, 0, response, 0, responseHeader.length);
						System.arraycopy(data64, 0, response, responseHeader.length, data64.length);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						GZIPOutputStream gzos = new GZIPOutputStream(baos);
						gzos.write(response, 0, response.length);
						gzos.close();
						byte[] data = baos.toByteArray();
						out.write("Content-length: " + data.length + "\r\n");
						out.write("Content-Encoding: " + "gzip\r\n");
						out.write("Content-type: " + "text/plain\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						out.flush();
						if (!head) {
							raw.write(data);
							raw.flush();
						}
					}
					else {
						byte[] data64 = Base64.encodeBase64(frame.data);
						out.write("Content-length: " + (13 + frame.mimetype.length() + data64.length) + "\r\n");
						out.write("Content-type: " + "text/plain\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						out.flush();
						if (!head) {
							out.write("data:");
							out.write(frame.mimetype);
							out.write(";base64,");
							out.flush();
							raw.write(data64);
							raw.flush();
						}
					}
				}
				else {
					out.write(version); 
					out.write(frame.date.length() > 0?" 200 OK\r\n":" 204 OK\r\n"); // ASSUME OK
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					if (width >= 100) {
						out.write("Set-Cookie: frametime.");
						if (queryid == null) {
							if (index < 0) { out.write("grid"); out.write(Integer.toString(camera+1)); }
							else { out.write(Configuration.getCameraName(camera)); }
						}
						else out.write(queryid);
						out.write("=");
						out.write(URLEncoder.encode(frame.date, "UTF-8"));
						out.write("; path=/\r\n");
					}
					out.write("Content-length: " + frame.data.length + "\r\n");
					out.write("Content-type: " + frame.mimetype + "\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.flush();
					
					if (!head) {
						raw.write(frame.data);
						raw.flush();
					}
				}

			}
			return true;
		}
		catch (Exception e) {} // error return
		
		return false;
	}

	private boolean getCameraStream(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		/*===============================================================================*
		 *	AUTHORIZATION CHECK                                                          *
		 *===============================================================================*/
		
		String queryid = null;
		long index = 0;
		int camera = -1;
		int width = 0;
		int height = 0;
		long camid = Long.MIN_VALUE;
		int frameperiod = Configuration.CamerasRefreshMillis;
		
		// WEB USER FUNCTION ACCESS CHECK - RETURN ERROR MESSAGE IF ACCESS IS DENIED
		if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 2)) return false;
		
		/*===============================================================================*
		 *	PROCESS CAMERA STREAM REQUEST                                                *
		 *===============================================================================*/
		
		String[] qa = query.split("[\\.]");
		switch (qa.length) {
			case 3:
			case 2: String sessionid = getCookie(cookieheader, "key") + "/" + qa[1];
			query = qa[0];
			
			try {
				String[] sa = query.split("\\*");
				switch (sa.length) {
					case 6: frameperiod = Integer.parseInt(sa[5]);
					case 5: queryid = sa[0];
					index = Long.parseLong(sa[1]);
					camid = camera = Integer.parseInt(sa[2]);
					if (index < 0) camid = -camid;
					camera--;
					width = Integer.parseInt(sa[3]);
					height = Integer.parseInt(sa[4]); break;
					case 4: frameperiod = Integer.parseInt(sa[3]);
					case 3: queryid = sa[0];
					index = Long.parseLong(sa[1]);
					camid = camera = Integer.parseInt(sa[2]);
					if (index < 0) camid = -camid;
					camera--;
					break;
				}
				if (frameperiod < Configuration.CamerasRefreshMillis) frameperiod = Configuration.CamerasRefreshMillis;
			}
			catch (Exception e) { // error return
				index = 0;
				camera = -1;
				camid = Long.MIN_VALUE;
				width = 0;
				height = 0;
			}
			
			try {
				CameraFrame frame;
				if (index > 0) frame = null; // recorded frames are not streamed
				else if (index == 0) frame = SystemState.cameraGet(camera, width, height);
				else frame = SystemState.cameraGridGet(camera, width, height);
				if (frame == null) {
					StringBuffer so = new StringBuffer();
					so.append("<HTML>\r\n");
					so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
					so.append("</HEAD>\r\n");
					so.append("<BODY>");
					so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
					so.append("</BODY></HTML>\r\n");
					
					out.write(version); out.write(" 404 File Not Found\r\n"); // not found, return HTTP error
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + so.length() + "\r\n");
					out.write("Content-type: text/html\r\n\r\n");
					if (!head) {
						out.write(so.toString());
					}
					out.flush();
				}
				else {
					
					// INITIALIZE - MAKE CAMERA STREAM REQUEST
					SystemState.setVideoStreamStatus(sessionid, queryid, camid);
					long authtimestamp = System.currentTimeMillis();
					long frametimestamp = authtimestamp;
					
					out.write(version); out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Connection: close\r\n");
					out.write("Content-type: multipart/x-mixed-replace; boundary=hsycoserverboundary\r\n\r\n");
					while (frame != null) {
						out.write("\r\n--hsycoserverboundary\r\n");
						out.write("Content-length: " + frame.data.length + "\r\n");
						out.write("Content-type: " + frame.mimetype + "\r\n\r\n");
						out.flush();
						
						raw.write(frame.data);
						raw.flush();
						long t = System.currentTimeMillis();
						if (t < frametimestamp + frameperiod) {
							Thread.sleep(frametimestamp + frameperiod - t);
							frametimestamp = frametimestamp + frameperiod;
						}
						else frametimestamp = t;
						
						if (t > authtimestamp + 60000) {
							if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 2)) return false;
							authtimestamp = t;
						}
						
						long currentcamid = SystemState.checkVideoStreamStatus(sessionid, queryid);
						if (currentcamid == Long.MIN_VALUE) frame = null;
						else {
							if (currentcamid != camid) {
								camid = currentcamid;
								if (currentcamid < 0) { index = -1; camera = (int) -currentcamid - 1; }
								else { index = 0; camera = (int) currentcamid - 1; }
							}
							if (index == 0) frame = SystemState.cameraGet(camera, width, height);
							else frame = SystemState.cameraGridGet(camera, width, height);
						}
					}
				}
			}
			catch (Exception e) {} // error return
			SystemState.deleteVideoStreamStatus(sessionid, queryid); // FINALIZE - TERMINATE CAMERA STREAM REQUEST(S)
		}
		return false;
	}
}
