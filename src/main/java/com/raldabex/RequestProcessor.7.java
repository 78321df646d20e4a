package com.raldabex;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.zip.GZIPOutputStream;

class RequestProcessor implements Runnable {
	private static HashSet<String> cameraRemoteRequestAuthorizedAddressSet = new HashSet<String>();

	// ==================================================================================================
	// Controls the status of an asynchronous video stream (stop or reset)
	// ==================================================================================================
	private boolean controlCameraStream(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		// Timestamp formatter
		SimpleDateFormat Fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		// Stream identifier
		String queryid = null;

		/*
		 * Authorization check
		 */
		if (authorizationCheck(out, addr, secure, cookieheader, version, head, 2) == false) return false;

		// Size format ?
		String[] qa = query.split("[\\.]");
		switch (qa.length) {
			case 2 :
			case 3 :
				query = qa[0];
				break;
			default :
				return false;
		}

		// Session key combined with the client stream suffix
		String sessionid = getCookie(cookieheader, "key") + "/" + qa[1];

		// Set the frame rate for flow control
		String text = "";
		try {
			String[] sa = query.split("\\*");
			switch (sa.length) {
				case 1 :
					queryid = sa[0];
					// Stop asynchronous stream
					SystemState.stopVideoStreamStatus(sessionid, queryid);
					text = "ack";
					break;
				case 3 :
					queryid = sa[0];
					long index = Long.parseLong(sa[1]);
					// A negative index negates the rate value
					SystemState.resetVideoStreamStatus(sessionid, queryid, index < 0 ? -Integer.parseInt(sa[2]) : Integer.parseInt(sa[2]));
					text = "ack";
					break;
				default :
					text = "err";
					break;
			}
		} catch (Exception e) {
			text = "err";
		}
		try {
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + Fmt.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: " + text.length() + "\r\n");
			out.write("Content-type: " + "text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			if (head == false) out.write(text);
			out.flush();
		} catch (Exception e1) {}
		return false;
	}

	// ==================================================================
	// Processor of remote camera image request
	// ==================================================================
	private boolean getCameraRemoteRequest(boolean secureConnection, OutputStream raw, Writer out, InetAddress addr, String version, boolean head, String filename, String query) {
		boolean fail = true;
		boolean sleep = true;
		SimpleDateFormat Fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		String password = null;
		int camera = -1;
		int grid = -1;
		int sep, width = 0, height = 0;
		String name = "";

		// Size format ?
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);

		try {
			// Get password
			int passwordpos = query.indexOf("password=");
			if (passwordpos != -1) {
				sep = query.indexOf('&', passwordpos);
				password = sep == -1 ? query.substring(passwordpos + 9) : query.substring(passwordpos + 9, sep);
			}

			// Get camera index and password
			name = filename.substring(filename.lastIndexOf('/') + 1);
			if (name.startsWith("grid")) {
				try {
					grid = Integer.parseInt(name.substring(4));
				} catch (Exception e) {
					camera = Configuration.getCameraIndex(name);
				}
			} else {
				camera = Configuration.getCameraIndex(name);
			}
			String requestpassword = null;
			String trustedpassword = null;
			if (camera >= 0) {
				requestpassword = Configuration.CamerasRemoteRequestPassword.elementAt(camera);
				trustedpassword = Configuration.CamerasTrustedRequestPassword.elementAt(camera);
			} else if (grid >= 0) {
				requestpassword = Configuration.CameraGridRemoteRequestPassword[grid - 1];
				trustedpassword = Configuration.CameraGridTrustedRequestPassword[grid - 1];
			} else {
				Thread.sleep(10000);
				return false;
			}

			String host = addr.getHostAddress();

			// Check if trusted request
			if (trustedpassword.length() != 0 && trustedpassword.equals(password)) {
				// Check if trusted IP
				if (Access.isTrustedIP(addr) == false) {
					Thread.sleep(10000);
					return false;
				}

				// The trusted IP and password has been recognized
				synchronized (cameraRemoteRequestAuthorizedAddressSet) {
					if (cameraRemoteRequestAuthorizedAddressSet.contains(host)) {

						// The host has been already authorised
						fail = false;
						sleep = false;
					} else {

						// Store the host info
						cameraRemoteRequestAuthorizedAddressSet.add(host);
						fail = false;
						sleep = true;
					}
				}
			} else {

				// Check if secure or local connection
				if (secureConnection == false && Configuration.HTTPServerLowSecurityEnabled == false && addr.isLoopbackAddress() == false) {
					Thread.sleep(10000);
					return false;
				}

				// Camera remote request processor
				synchronized (cameraRemoteRequestAuthorizedAddressSet) {
					if (requestpassword.length() != 0 && requestpassword.equals(password)) {
						if (cameraRemoteRequestAuthorizedAddressSet.contains(host)) {

							// The host has been already authorised
							fail = false;
							sleep = false;
						} else {

							// Store the host info
							cameraRemoteRequestAuthorizedAddressSet.add(host);
							fail = false;
							sleep = true;
						}
					} else {

						// The password has changed or the host is not authorised
						cameraRemoteRequestAuthorizedAddressSet.remove(host);
					}
				}
			}

			// Check for authorization
			if (fail) {
				Thread.sleep(10000);
				return false;
			} else {

				// Wait a moment if accessing the camera for the first time
				if (sleep) Thread.sleep(1000);
			}
		} catch (Exception e) {
			try {
				Thread.sleep(10000);
			} catch (Exception e1) {}
			return false;
		}

		// Check for image size
		try {
			// Get size
			int sizepos = query.indexOf("size=");
			if (sizepos != -1) {
				sep = query.indexOf('&', sizepos);
				String size = sep == -1 ? query.substring(sizepos + 5).toLowerCase() : query.substring(sizepos + 5, sep).toLowerCase();
				width = Integer.parseInt(size.substring(0, size.indexOf('x')));
				height = Integer.parseInt(size.substring(size.indexOf('x') + 1));
			}
		} catch (Exception e) {
			width = 0;
			height = 0;
		}

		try {
			// Get the camera image and extract the byte array
			CameraFrame frame = camera >= 0 ? SystemState.cameraGet(camera, width, height) : SystemState.cameraGridGet(grid - 1, width, height);
			if (frame == null) {

				// Send not found page
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");
				out.write(version);
				out.write(" 404 File Not Found\r\n");
				out.write("Date: " + Fmt.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + so.length() + "\r\n");
				out.write("Content-type: " + "text/html\r\n\r\n");
				if (head == false) out.write(so.toString());
				out.flush();
			} else {

				// Send headers
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + Fmt.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + frame.data.length + "\r\n");
				out.write("Content-type: " + frame.mimetype + "\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (head == false) {
					raw.write(frame.data);
					raw.flush();
				}
			}
		} catch (Exception e) {
			try {
				Thread.sleep(10000);
			} catch (Exception e1) {}
			return false;
		}
		return true;
	}

	// ==================================================================
	// Processor of the remote camera image request stream
	// ==================================================================
	private boolean getCameraStreamRemoteRequest(boolean secureConnection, OutputStream raw, Writer out, InetAddress addr, String version, boolean head, String filename, String query) {
		SimpleDateFormat Fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		String password = null;
		int camera = -1;
		int grid = -1;
		int sep, width = 0, height = 0;
		String name = "";
		int frameperiod = Configuration.CamerasRefreshMillis;

		// Size format ?
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);

		try {
			// Get password
			int passwordpos = query.indexOf("password=");
			if (passwordpos != -1) {
				sep = query.indexOf('&', passwordpos);
				password = sep == -1 ? query.substring(passwordpos + 9) : query.substring(passwordpos + 9, sep);
			}

			// Get camera index and password
			name = filename.substring(filename.lastIndexOf('/') + 1);
			if (name.startsWith("grid")) {
				try {
					grid = Integer.parseInt(name.substring(4));
				} catch (Exception e) {
					camera = Configuration.getCameraIndex(name);
				}
			} else {
				camera = Configuration.getCameraIndex(name);
			}
			String requestpassword = null;
			String trustedpassword = null;
			if (camera >= 0) {
				requestpassword = Configuration.CamerasRemoteRequestPassword.elementAt(camera);
				trustedpassword = Configuration.CamerasTrustedRequestPassword.elementAt(camera);
			} else if (grid >= 0) {
				requestpassword = Configuration.CameraGridRemoteRequestPassword[grid - 1];
				trustedpassword = Configuration.CameraGridTrustedRequestPassword[grid - 1];
			} else {
				Thread.sleep(10000);
				return false;
			}

			// Check if trusted request
			if (trustedpassword.length() != 0 && trustedpassword.equals(password)) {
				// Check if trusted IP
				if (Access.isTrustedIP(addr) == false) {
					Thread.sleep(10000);
					return false;
				}

				// The trusted IP and password has been recognized
				Thread.sleep(100);
			} else {

				// Check if secure or local connection
				if (secureConnection == false && Configuration.HTTPServerLowSecurityEnabled == false && addr.isLoopbackAddress() == false) {
					Thread.sleep(10000);
					return false;
				}

				// Camera remote request processor
				if (requestpassword.length() != 0 && requestpassword.equals(password)) {

					// Wait a moment before streaming
					Thread.sleep(1000);
				} else {
					Thread.sleep(10000);
					return false;
				}
			}
		} catch (Exception e) {
			try {
				Thread.sleep(10000);
			} catch (Exception e1) {}
			return false;
		}

		// Check for image size
		try {
			// Get size
			int sizepos = query.indexOf("size=");
			if (sizepos != -1) {
				sep = query.indexOf('&', sizepos);
				String size = sep == -1 ? query.substring(sizepos + 5).toLowerCase() : query.substring(sizepos + 5, sep).toLowerCase();
				width = Integer.parseInt(size.substring(0, size.indexOf('x')));
				height = Integer.parseInt(size.substring(size.indexOf('x') + 1));
			}
		} catch (Exception e) {
			width = 0;
			height = 0;
		}

		// Check for image period
		try {
			// Get period
			int periodpos = query.indexOf("period=");
			sep = query.indexOf('&', periodpos);
			String period = sep == -1 ? query.substring(periodpos + 7) : query.substring(periodpos + 7, sep);
			frameperiod = Integer.parseInt(period);
			if (frameperiod < Configuration.CamerasRefreshMillis) frameperiod = Configuration.CamerasRefreshMillis;
		} catch (Exception e) {}

		try {
			// Get the camera image and extract the byte array
			CameraFrame frame = camera >= 0 ? SystemState.cameraGet(camera, width, height) : SystemState.cameraGridGet(grid - 1, width, height);
			if (frame == null) {

				// Send not found page
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");
				out.write(version);
				out.write(" 404 File Not Found\r\n");
				out.write("Date: " + Fmt.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + so.length() + "\r\n");
				out.write("Content-type: " + "text/html\r\n\r\n");
				if (head == false) out.write(so.toString());
				out.flush();
				return true;
			} else {

				// Send headers and image stream
				long frametimestamp = System.currentTimeMillis();
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + Fmt.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Connection: close\r\n");
				out.write("Content-type: " + "multipart/x-mixed-replace; boundary=hsycoserverboundary\r\n\r\n");

				// Send a stream of images separated by the boundary
				while (frame != null) {
					out.write("\r\n--hsycoserverboundary\r\n");
					out.write("Content-length: " + frame.data.length + "\r\n");
					out.write("Content-type: " + frame.mimetype + "\r\n\r\n");
					out.flush();
					raw.write(frame.data);
					raw.flush();

					// Wait for the next frame period and advance the frame timestamp
					long t = System.currentTimeMillis();
					if (t < frametimestamp + frameperiod) {
						Thread.sleep(frametimestamp + frameperiod - t);
						frametimestamp += frameperiod;
					} else {
						frametimestamp = t;
					}

					// Get the camera image and extract the byte array
					frame = camera >= 0 ? SystemState.cameraGet(camera, width, height) : SystemState.cameraGridGet(grid - 1, width, height);
				}
			}
		} catch (Exception e) {
			try {
				Thread.sleep(10000);
			} catch (Exception e1) {}
			return false;
		}
		return true;
	}

	// ************************************************************************
	// Processor of the remote recording trigger request from cameras
	// ************************************************************************
	private boolean setCameraRecordingTrigger(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		String cameraName;
		String zoneName = null;
		int camera;

		// Get the camera name
		try {
			int cli = query.indexOf("camera=");
			if (cli >= 0) {
				int cri = query.indexOf(';', cli + 7);
				if (cri == -1) {
					cri = query.indexOf(':', cli + 7);
					if (cri == -1) {
						cri = query.indexOf('&', cli + 7);
					}
				}
				if (cri == -1) {
					cameraName = query.substring(cli + 7);
				} else {
					cameraName = query.substring(cli + 7, cri);
				}
				camera = Configuration.getCameraIndex(cameraName);

				// Get the zone name if provided
				int zli = query.indexOf("zone=");
				if (zli >= 0) {
					int zri = query.indexOf(';', zli + 5);
					if (zri == -1) {
						zoneName = query.substring(zli + 5);
					} else {
						zoneName = query.substring(zli + 5, zri);
					}
				}
			} else {
				cameraName = "";
				camera = -1;
			}
		} catch (Exception e) {
			cameraName = "";
			camera = -1;
		}

		// Trigger the recording if camera has been successfully got from the request
		if (camera >= 0) {
			SystemState.cameraRecTrigger(cameraName, zoneName, camera, "HTTP Motion Notification", Configuration.CamerasRecordingMotionTriggerSeconds, false);
		} else {
			raldabex.errorLog("HTTP Server - setCameraRecordingTrigger - camera name error: [" + query + "]");
		}

		// Send acknowledgement
		try {
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: 2\r\n");
			out.write("Content-type: " + "text/plain\r\n\r\n");
			if (head == false) out.write("OK");
			out.flush();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// =============================================================
	// Call to web service to request ACL user list
	// =============================================================
	private boolean getUsers(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		String json = "";
		SimpleDateFormat Fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		// Strip the suffix after the dot
		int sep;
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);

		try {
			// ************************************
			// *** Authorization check for user ***
			// ************************************
			if (authorizationCheck(out, addr, secure, cookieheader, version, head, 0) == false) return false;

			// Protocol not accepted
			if (!version.startsWith("HTTP")) return false;

			// Get users
			json = Access.getUsers(getCookie(cookieheader, "key"));

			// Header with size of file that follow
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + Fmt.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");

			// GZIP ?
			if (gzip && json.length() > 500) {
				// GZIP output
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzos = new GZIPOutputStream(baos);
				byte[] theData = json.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();

				// Get gzipped data
				theData = baos.toByteArray();

				// Send gzipped data
				out.write("Content-length: " + theData.length + "\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: " + "text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (head == false) {
					raw.write(theData);
					raw.flush();
				}
			} else {
				out.write("Content-length: " + json.length() + "\r\n");
				out.write("Content-type: " + "text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (head == false) out.write(json);
				out.flush();
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// =============================================================
	// Call to web service to request network configuration
	// =============================================================
	private boolean getNetwork(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip) {
		String json = "";
		SimpleDateFormat Fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		try {
			// ************************************
			// *** Authorization check for user ***
			// ************************************
			if (authorizationCheck(out, addr, secure, cookieheader, version, head, 0) == false) return false;

			// Protocol not accepted
			if (!version.startsWith("HTTP")) return false;

			// Get session key
			String key = getCookie(cookieheader, "key");
			if (Configuration.WebAdminNetworkConfigurationLocked == false) {
				if (Access.checkAdmin(key)) {
					NetworkConfiguration net = new NetworkConfiguration();
					if (net.readNetworkConfigurationFiles()) {
						json = net.getJSON();
					} else {
						json = "null";
					}
				} else {
					json = "null";
				}
			} else {
				json = "null";
			}

			// Header with size of file that follow
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + Fmt.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: " + json.length() + "\r\n");
			out.write("Content-type: " + "text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			if (head == false) out.write(json);
			out.flush();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
