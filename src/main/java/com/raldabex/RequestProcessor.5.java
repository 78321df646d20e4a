package com.raldabex;

class RequestProcessor implements Runnable {

	private static final java.util.concurrent.Executor exec = java.util.concurrent.Executors.newCachedThreadPool();

	private boolean cameraVideo(
			java.io.OutputStream raw, java.io.Writer out,
			java.net.InetAddress addr, boolean secure,
			String cookieheader, String version, boolean head, String query) {
		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))
			return false;

		if (head) return false;

		int sep;
		if ((sep = query.lastIndexOf('.')) > 0) query = query.substring(0, sep);
		try {
			java.util.StringTokenizer st = new java.util.StringTokenizer(query, "*");
			String function = st.nextToken();
			if (function.equals("frame") && st.countTokens() == 2) {
				int camera = Integer.parseInt(st.nextToken()) - 1;
				int framestart = Integer.parseInt(st.nextToken());
				if (!aclCheckAndResponse("camera", Configuration.getCameraName(camera)+"=download", out, cookieheader, version, addr))
					return true;
				CameraFrame f = SystemState.cameraRecGet(camera, framestart, 0, 0);
				String mime = f.mimetype;
				if (f.data != null) {
					if (version.startsWith("HTTP")) {
						out.write(version);
						out.write(" 200 OK\r\n");
						out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
						out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
						out.write("Content-length: " + f.data.length + "\r\n");
						out.write("Content-disposition: attachment; filename=" + Configuration.Cameras.elementAt(camera) + ((mime.endsWith("/png"))?".png":".jpg") + "\r\n");
						out.write("Content-type: " + mime + "\r\n\r\n");
						out.flush();
					}
					if (!head) {
						raw.write(f.data);
						raw.flush();
					}
					return true;
				} else {
					out.write(version);
					out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: 5\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.write("error");
					out.flush();
				}
				return false;
			} else if (function.equals("create") && st.countTokens() == 3) {
				int camera = Integer.parseInt(st.nextToken()) - 1;
				int framestart = Integer.parseInt(st.nextToken());
				int frameend = Integer.parseInt(st.nextToken());
				if (!aclCheckAndResponse("camera", Configuration.getCameraName(camera)+"=download", out, cookieheader, version, addr))
					return true;
				VideoGenerator.createVideoFromRecFrames(camera, framestart, frameend);
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: 3\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("ack");
				out.flush();
				return true;
			} else if (function.equals("progress") && st.countTokens() == 0) {
				String s = VideoGenerator.getProgress();
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + s.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write(s);
				out.flush();
				return true;
			} else if (function.equals("download") && st.countTokens() == 0) {
				String mime = "video/mp4";
				byte[] f = VideoGenerator.getFile();
				if (f != null) {
					if (version.startsWith("HTTP")) {
						out.write(version);
						out.write(" 200 OK\r\n");
						out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
						out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
						out.write("Content-length: " + f.length + "\r\n");
						out.write("Content-disposition: attachment; filename=rec.mp4\r\n");
						out.write("Content-type: video/mp4\r\n\r\n");
						out.flush();
					}
					if (!head) {
						raw.write(f);
						raw.flush();
					}
					return true;
				} else {
					out.write(version);
					out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: 5\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.write("error");
					out.flush();
				}
			} else {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: 5\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("error");
				out.flush();
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean slimButton(java.io.Writer out,
			java.net.InetAddress addr, boolean secure,
			String cookieheader, String version, boolean head, String query) {

		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		String button;
		int ret = 0;
		int index;

		if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))
			return false;
		if (head) return false;
		int sep;
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try {
			java.util.StringTokenizer st = new java.util.StringTokenizer(query, "@");

			if (st.countTokens() == 2) {
				button = st.nextToken();
				index = Integer.parseInt(st.nextToken());
				ret = raldabex.slimButton(index, button);
				raldabex.messageLog("WEB MUSIC PLAYER [" + index + "]: "+button+(ret!=0?" [OK]":" [ERROR]"));
			} else {
				ret = 0;
			}
		} catch (Exception e) {
			ret = 0;
		}
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + ((ret==0)?5:3) + "\r\n");  //5 or 3
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write((ret==0)?"error":"ack");
			out.flush();
			return true;
		} catch (Exception e) {}
		return false;
	}

	private boolean virtualRemote(java.io.Writer out,
			java.net.InetAddress addr, boolean secure,
			String cookieheader, String version, boolean head, String query, boolean rio) {

		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		String id;
		String rem;
		int virtualRemoteRet = 0;
		boolean noLog = false;
		boolean noEvent = false;
		boolean varRet = false;
		String retMessage = "ack";
		boolean returnDelay = false;

		if (!rio) {
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))
				return false;
		}
		if (head) return false;

		String sessionId;
		String userId;

		if (!rio) {
			//Check user
			String[] qa = query.split("[\\.]"); // .
			switch (qa.length) {
			case 2:
			case 3:
				query = qa[0];
				String key = getCookie(cookieheader, "key");
				sessionId = key + "/" +qa[1];
				userId = Access.getUserId(key);
				break;
			default:
				return false;
			}
		} else {
			sessionId = null;
			userId = "!RIO"; //RIO user
		}

		try {
			int sep;
			if ((sep = query.lastIndexOf('@')) >= 0) {
				id = java.net.URLDecoder.decode(query.substring(0, sep), "UTF-8");
				rem = java.net.URLDecoder.decode(query.substring(sep + 1), "UTF-8");
				String[] fields = query.substring(0, sep).split("@", -1); // @
				java.util.HashMap<String, String> hfields = null;
				if (!rio) {
					if (!aclCheckAndResponse("io", rem + "=" + id, out, cookieheader, version, addr))
						return true;
				} else {
					if (!acl.allowed(true, "!RIO", "io", rem + "=" + id))
						return true;
				}
				if (rem.startsWith("$")) {
					if (fields.length != 1) {
						for (int i = 0; i<fields.length; i+=2) {
							SystemState.varSet(rem + "." + java.net.URLDecoder.decode(fields[i], "UTF-8"), java.net.URLDecoder.decode(fields[i+1], "UTF-8"));
							varRet = true;
						}
					} else {
						SystemState.varSet(rem, id);
						varRet = true;
					}
				}
				String userRet;
				if (fields.length > 1) {
					hfields = new java.util.HashMap<String, String>();
					for (int i = 0; i<fields.length; i+=2) {
						hfields.put(java.net.URLDecoder.decode(fields[i], "UTF-8"), java.net.URLDecoder.decode(fields[i+1], "UTF-8"));
					}
				}
				if ((userRet = PluginsWrapper.interceptUserKeys(sessionId, userId, rem, id, hfields)) == null) {
					String pluginRet;
					switch (Configuration.userCommandMode) {
						case 4:
							if (fields.length == 1) {
								userRet = user.userCommand(sessionId, userId, rem, id);
							} else {
								userRet = user.userSubmit(sessionId, userId, rem, hfields);
							}
							break;
						case 3:
							userRet = user.userCommand(sessionId, userId, rem, id);
							break;
						case 2:
							userRet = user.userCommand(userId, rem, id);
							break;
						case 1:
							userRet = user.userCommand(rem, id);
							break;
						default:
							userRet = null;
							virtualRemoteRet = user.virtualRemote(rem, id);
							if (virtualRemoteRet < 0) {
								noLog = true;
							}
							break;
					}
					if (fields.length == 1) {
						pluginRet = userCode.userCommand(sessionId, userId, rem, id);
					} else {
						pluginRet = userCode.userSubmit(sessionId, userId, rem, hfields);
					}
					if (pluginRet != null && (userRet == null || userRet.length() == 0)) {
						userRet = pluginRet;
					}
				} else {
					noEvent = true;
				}
				if (userRet != null) {
					if (userRet.startsWith("!")) {
						userRet = userRet.substring(1);
						noLog = true;
					}
					if (userRet.startsWith("page:")) {
						returnDelay = true;
						org.json.JSONObject j = new org.json.JSONObject();
						j.put("page", userRet.substring(5));
						retMessage = "ack" + j.toString();
					} else if (userRet.startsWith("app:")) {
						org.json.JSONObject j = new org.json.JSONObject();
						j.put("app", userRet.substring(4));
						retMessage = "ack" + j.toString();
					} else if (userRet.startsWith("copy:")) {
						org.json.JSONObject j = new org.json.JSONObject();
						j.put("copy", userRet.substring(5));
						retMessage = "ack" + j.toString();
					} else if (userRet.startsWith("share:")) {
						org.json.JSONObject j = new org.json.JSONObject();
						j.put("share", userRet.substring(6));
						retMessage = "ack" + j.toString();
					} else if (userRet.equalsIgnoreCase("error")) {
						retMessage = "error";
					} else if (userRet.startsWith("{") && userRet.endsWith("}")) {
						noEvent = true;
						retMessage = "ack" + userRet;
					}
				}

				if (noEvent == false) {
					final String r,i,s;
					final boolean b, ret;
					r = new String(rem);
					i = new String(id);
					s = sessionId==null?null:new String(sessionId);
					b = noLog;
					ret = (userRet != null || virtualRemoteRet != 0 || varRet);

					Runnable task = new Runnable() {
						public void run() {
							try {
								int eventsRet = events.eventsExec("USER"+r, 0, 0, i, s);
								if (!b) raldabex.messageLog("WEB USER COMMAND [" + r + "]: "+i+(!ret&&eventsRet==0?" [ERROR]":" [OK]"));
							} catch (Exception e) {}
						}
					};
					exec.execute(task);
				}
			} else {
				retMessage = "error";
			}
		} catch (Exception e) {
			retMessage = "error";
		}
		try {
			if (version.startsWith("HTTP")) {
				if (returnDelay) Thread.sleep(200);
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + retMessage.getBytes("UTF-8").length + "\r\n");
				out.write("Content-type: text/plain; charset=UTF-8\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(retMessage);
			out.flush();
			return true;
		} catch (Exception e) {}
		return false;
	}

	private boolean nlpRemote(java.io.Writer out,
			java.net.InetAddress addr, boolean secure,
			String cookieheader, String version, boolean head, String query) {

		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		String text;
		String retMessage = "ack";

		if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))
			return false;

		if (head) return false;

		//Check user
		String[] qa = query.split("[\\.]"); // .
		switch (qa.length) {
		case 2:
		case 3:
			query = qa[0];
			String key = getCookie(cookieheader, "key");
			String sessionId = key + "/" +qa[1];
			String userId = Access.getUserId(key);
			try {
				text = java.net.URLDecoder.decode(query, "UTF-8");
				if (!aclCheckAndResponse("io", "nlp="+text, out, cookieheader, version, addr))
					return true;

				retMessage = NLPEngine.languageProcessor(sessionId, userId, text);
			} catch (Exception e) {
				retMessage = "error";
			}
			try {
				if (version.startsWith("HTTP")) {
					out.write(version);
					out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + retMessage.getBytes("UTF-8").length + "\r\n");
					out.write("Content-type: text/plain; charset=UTF-8\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				}
				out.write(retMessage);
				out.flush();
				return true;
			} catch (Exception e) {}
			return false;
		default:
			return false;
		}
	}

	private boolean irTrans(java.io.Writer out,
			java.net.InetAddress addr, boolean secure,
			String cookieheader, String version, boolean head, String query) {

		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		String command;
		String irid;
		int ret = 0;

		if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))
			return false;
		if (head) return false;

		int sep;
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try {
			int s = query.lastIndexOf('@');
			command = java.net.URLDecoder.decode(query.substring(0, s), "UTF-8");
			irid = java.net.URLDecoder.decode(query.substring(s + 1), "UTF-8");
			if (!aclCheckAndResponse("io", irid+"="+command, out, cookieheader, version, addr))
				return true;

			ret = raldabex.irtransCommand(irid, command);
			raldabex.messageLog("WEB IRTRANS [" + irid + "]: "+command+(ret!=-1?" [OK]":" [ERROR]"));
		} catch (Exception e) {
			ret = -1;
		}
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + ((ret==-1)?5:3) + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write((ret==-1)?"error":"ack");
			out.flush();
			return true;
		} catch (Exception e) {}
		return false;
	}

}
