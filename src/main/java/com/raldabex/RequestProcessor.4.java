package com.raldabex;

import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class RequestProcessor implements Runnable {

	private boolean aclCheckAndResponse(String type, String expression, Writer out, String cookieheader, String version, InetAddress addr) {	
		SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz"); // date format
		boolean trusted = Access.isTrustedIP(addr);
		String key = getCookie(cookieheader, "key");
		String userid = Access.getUserId(key);
		if (acl.allowed(trusted, userid, type, expression)) return true;
		try {
			if(version.startsWith("HTTP")) { // send a MIME header
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write(new StringBuilder("Date: ").append(gmtFrmt.format(new Date())).append("\r\n").toString());
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: 3\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write("ack");
			out.flush();
		} catch (Exception err) {};
		return false;
	}
	
	private boolean ioCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz"); // date format
		boolean ret;
		int sep;
		String name,newst;
		int eqsep;
		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,3)) return false;
		if (head) return false;
		if ((sep=query.lastIndexOf('.'))>0) query=query.substring(0,sep); // strip off the last period and the characters after it
		try {
			eqsep=query.indexOf('=');
			name=query.substring(0,eqsep); newst=query.substring(eqsep+1);
			if (!aclCheckAndResponse("io", new StringBuilder(name).append("=").append(newst).toString(), out, cookieheader, version, addr)) return true;
			if(newst.equals("flip")) {
				String iostate=SystemState.ioGet(name); 
				if(SystemState.ioGetType(name).equals("knx")) { SystemState.ioSet(name,newst); ret=true; }
				else {
					if(iostate!=null) {
					   		if(iostate.equals("0")) SystemState.ioSet(name,"1");
					   		else if(iostate.equals("1")) SystemState.ioSet(name,"0");
					   		else if(iostate.equals("off")) SystemState.ioSet(name,"on");
					   		else if(iostate.equals("on")) SystemState.ioSet(name,"off");
					   		else if(iostate.equals("up")) SystemState.ioSet(name,"stop");
					   		else if(iostate.equals("down")) SystemState.ioSet(name,"stop");
					   		else if(iostate.equals("offup")) SystemState.ioSet(name,"down");
					   		else if(iostate.equals("offdown")) SystemState.ioSet(name,"up");
					   		else if(iostate.equals("unknown")) SystemState.ioSet(name, (SystemState.deviceFunctionGet(name) !=2) ? "off" : "down"); // unknown state: shutters go down, anything else is switched off
					   		else if(iostate.endsWith("%")) { 
								try {
									int dim=Integer.parseInt((iostate.substring(0,iostate.length()-1)));
									if(dim>0) SystemState.ioSet(name,"off");
									else SystemState.ioSet(name,"on");
								} catch (Exception ee) { ret=false; } 
							}
					   		else {
								try {
									int dim=Integer.parseInt(iostate);
									if(dim>0) SystemState.ioSet(name,"off");
									else SystemState.ioSet(name,"on");
								} catch (Exception ee) { ret=false; }
							}
					   		ret=true;
					}
					else { SystemState.ioSet(name,"off"); ret=true; }
				}	
			}
			else if(newst.equals("3b1")) ret=iocommand3button(name, 1)==1;
			else if(newst.equals("3b2")) ret=iocommand3button(name, 2)==1;
			else if(newst.equals("3b3")) ret=iocommand3button(name, 3)==1;
			else { SystemState.ioSet(name,newst); ret=true; }
		}
		catch(Exception eee) { ret=false; }
		raldabex.messageLog(new StringBuilder().append("WEB I/O COMMAND [").append(query).append("]: ").append(ret?"[OK]":"[ERROR]").toString());
		try {
			if(version.startsWith("HTTP")) { // send a MIME header
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write(new StringBuilder("Date: ").append(gmtFrmt.format(new Date())).append("\r\n").toString());
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write(new StringBuilder("Content-length: ").append(ret?3:5).append("\r\n").toString());
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ret?"ack":"error");
			out.flush();
		} catch (Exception err1) { return false; };
		return true;
	}

	private static int iocommand3button(String name, int but) {
		int i;
		try {
			String iostate=SystemState.ioGet(name); 
			switch(SystemState.deviceFunctionGet(name)) {
				case 2:
					if(SystemState.ioGetType(name).equals("knx")) { SystemState.ioSet(name, new StringBuilder("3b").append(but).toString()); return 1; }
					switch(but) {
						case 1: SystemState.ioSet(name,"up"); return 1;
						case 2: SystemState.ioSet(name,"stop"); return 1;
						case 3: SystemState.ioSet(name,"down"); return 1;
					}
					break;
				case 11: // dimmers
					if(SystemState.ioGetType(name).equals("knx")) { SystemState.ioSet(name, new StringBuilder("3b").append(but).toString()); return 1; }
					if(iostate.equals("0") || iostate.equals("off")) i=0; else if(iostate.endsWith("%")) i=Integer.parseInt(iostate.substring(0,iostate.length()-1)); else return 0;
					switch(but) {
						case 1: // 10% decrement
							if(i>=20) { SystemState.ioSet(name, new StringBuilder().append(i-10).append("%").toString()); return 1; }
							if(i>10) { SystemState.ioSet(name,"10%"); return 1; }
							return 1;
						case 2: // toggle on/off
							if(i==0) { SystemState.ioSet(name,"on"); return 1; }
							SystemState.ioSet(name,"off"); return 1;
						case 3: // 10% increment
							if(i<=90) { SystemState.ioSet(name, new StringBuilder().append(i+10).append("%").toString()); return 1; }
							if(i<100) SystemState.ioSet(name,"100%"); return 1;
					}
					break;
			}				
		}
		catch(Exception eee) { }
		return 0;
	}

	private boolean dmxCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz"); // date format
		StringBuffer logsb=new StringBuffer("WEB DMX COMMAND ");
		boolean ret;
		int sep;
		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,3)) return false;
		if (head) return false;
		if ((sep=query.indexOf('.'))>0) query=query.substring(0,sep); // strip off the first period and the characters after it
		try {
			String[] sa=query.split("[*]");
			int[] cha=new int[sa.length/2],sta=new int[sa.length/2];
			StringBuffer chsb=new StringBuffer(),stsb=new StringBuffer();
			boolean forcearmed=false,forceon=true;
			if (!aclCheckAndResponse("io", new StringBuilder("dmx.").append(sa[0]).toString(), out, cookieheader, version, addr)) return true;
			for(int ii=0;ii<sa.length;ii=ii+2) {
				int ch=Integer.parseInt(sa[ii]),st;
				if (sa[ii+1].equalsIgnoreCase("ON")) {
					forcearmed=true;
					st=SystemState.dmxMemGet(ch);
					if (st>0) forceon=false;
				}
				else if (sa[ii+1].equalsIgnoreCase("OFF")) st=-1;
				else st=Integer.parseInt(sa[ii+1]);
				cha[ii/2]=ch; sta[ii/2]=st; 
				chsb.append(ch); chsb.append(" "); stsb.append((st==-1)?"OFF":st); stsb.append(" ");
			}
			if (forcearmed && forceon) for(int ii=0;ii<sta.length;ii++) sta[ii]=255;
			SystemState.dmxSet(cha,sta);
			logsb.append("CHANNELS [ ");logsb.append(chsb);logsb.append("] STATES [ ");logsb.append(stsb);logsb.append("]");
			ret=true;
		}
		catch(Exception eee) {
			logsb.append('[');logsb.append(query);logsb.append("]");
			ret=false; 
		}
		logsb.append(ret?": [OK]":": [ERROR]");
		raldabex.messageLog(logsb.toString());
		try {
			if(version.startsWith("HTTP")) { // send a MIME header
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write(new StringBuilder("Date: ").append(gmtFrmt.format(new Date())).append("\r\n").toString());
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write(new StringBuilder("Content-length: ").append(ret?3:5).append("\r\n").toString());
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ret?"ack":"error");
			out.flush();
		} catch (Exception err1) { return false; };
		return true;
	}

	private static final Executor exec = Executors.newCachedThreadPool();

	private boolean locationNotification(OutputStream raw,Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz"); // date format
		boolean ack=true;
		try {
			String key=getCookie(cookieheader, "key"),session;
			if (!Access.checkKeyPresence(key)) {
				raldabex.errorLog(new StringBuilder("LOCATION NOTIFICATION: KEY NOT FOUND: ").append(key).toString());
				return false;
			}
			// beacon zone notifications
			if (query.indexOf("lat=")<0 || query.indexOf("lon=")<0 || query.indexOf("alt=")<0) {
				String[] queryElems=query.split("[\\.]");
				String[] notifElems=queryElems[0].split("[,]");
				session=(queryElems.length>1)?new StringBuilder(String.valueOf(key)).append("/").append(queryElems[1]).toString():key; // if client id is present add it to the key part of the session
				for(int i=0;i<notifElems.length;i++) {
					int eqsep=notifElems[i].indexOf('=');
					String binId=URLDecoder.decode(notifElems[i].substring(0,eqsep),"UTF-8").toUpperCase();
					String distance=notifElems[i].substring(eqsep+1).toUpperCase();
					if(Configuration.BeaconsSet.contains(binId)) {
						SystemState.locationBeaconSetZone(session,addr.getHostAddress(),Access.getUserId(key),binId,distance);
					}
					else ack=false;
				}
			}
			// geographic coordinates
			else {
				String[] dataElems=query.split("[,]");
				try {
					String name,value;
					Double lat=null,lon=null,alt=null,speed=null,course=null,ah=null,av=null,as=null,ac=null;
					//use of wrapper classes instead of native data types to make null comparison possible
					String userId,clientId=null,locationId;
					Boolean background=false;
					for(int i=0;i<dataElems.length;i++) {
						String[] eachNotificationElement=dataElems[i].split("[=]");
						if (eachNotificationElement.length==2) {
							name=eachNotificationElement[0].trim();
							value=eachNotificationElement[1].trim();				
							if (name.equalsIgnoreCase("lat")) lat= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("lon")) lon= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("alt")) alt= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("speed")) speed= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("course")) course= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("ah")) ah= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("av")) av= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("as")) as= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("ac")) ac= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("cid")) clientId=value;
							else if (name.equalsIgnoreCase("bg")) background=value.equals("1");
						}
					}
					if (lat!=null&&lon!=null&&alt!=null&&speed!=null&&course!=null&&ah!=null&&av!=null&&as!=null&&ac!=null) {
					ack=true;
					userId=Access.getUserId(key);
					session=(clientId!=null&&clientId.length()>0)?new StringBuilder(String.valueOf(key)).append("/").append(clientId).toString():key; // if client id is present add it to the key part of the session
					userCode.LocationGeoEvent(session,addr.getHostAddress(),userId,lat,lon,alt,speed,course,ah,av,as,ac,background);
					for (int i=0;i<Configuration.GeoLocations.size();i++) {
						Object[] array=Configuration.GeoLocations.get(i);
						Double cfgLat = (Double)array[1],cfgLon = (Double)array[2],cfgRadius=(Double)array[3];
						Double distance= util.geoDistance(lat, lon, cfgLat, cfgLon);
						if (distance>=0) { // raise the event only for a valid distance
						locationId=(String)array[0];
						final String userIdenv=userId,locationIdenv=locationId;
						final int inside=(distance<=(cfgRadius+ah))?1:0;
						Runnable respRun= new Runnable() {
							public void run() {
								try {
									events.eventsExec(new StringBuilder("LOCATIONGEO").append(userIdenv).append(locationIdenv).toString(), inside, 0, null);
								} catch (Exception error){
									raldabex.errorLog(new StringBuilder("Exception in LOCATIONGEO event call: ").append(error).toString());
								}
							}
						};
						exec.execute(respRun);
						}
					}
					}
				} catch (Exception turnstileerr){
					// ignore data
				}
			}
			if(version.startsWith("HTTP")) { // send a MIME header
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write(new StringBuilder("Date: ").append(gmtFrmt.format(new Date())).append("\r\n").toString());
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write(new StringBuilder("Content-length: ").append(!ack?5:3).append("\r\n").toString());
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(!ack?"error":"ack");
			out.flush();
		} catch (Exception err1) { return false; }
		return true;
	}

	private boolean cameraCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz"); // date format
		boolean ret;
		int sep;
		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,3)) return false;
		if (head) return false;
		if ((sep=query.lastIndexOf('.'))>0) query=query.substring(0,sep); // strip off the last period and the characters after it
		try {
			StringTokenizer st=new StringTokenizer(query,"*");
			if (st.countTokens()==3) {
				String function=st.nextToken(),action=st.nextToken();
				int camera=Integer.parseInt(st.nextToken())-1; // cameras are numbered from 1 but internal processing begins from 0
				if (!aclCheckAndResponse("camera", new StringBuilder(String.valueOf(Configuration.getCameraName(camera))).append("=").append(function).append(".").append(action).toString(), out, cookieheader, version, addr)) return true;
				ret=raldabex.cameraCommand(function,action,camera)!=0;
			}
			else ret=false;			
		}
		catch(Exception eee) { ret=false; }
		try {
			if(version.startsWith("HTTP")) { // send a MIME header
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write(new StringBuilder("Date: ").append(gmtFrmt.format(new Date())).append("\r\n").toString());
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write(new StringBuilder("Content-length: ").append(ret?3:5).append("\r\n").toString());
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ret?"ack":"error");
			out.flush();
		} catch (Exception err1) { return false; }
		return true;
	}

	private boolean cameraMail(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz"); // date format
		boolean ret;
		int sep;
		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,3)) return false;
		if (head) return false;
		if ((sep=query.lastIndexOf('.'))>0) query=query.substring(0,sep); // strip off the last period and the characters after it
		try {
			StringTokenizer st=new StringTokenizer(query,"*");
			if (st.countTokens()==3) {
				String email=st.nextToken();
				int camera=Integer.parseInt(st.nextToken())-1; // cameras are numbered from 1 but internal processing begins from 0
				String cameraname=Configuration.getCameraName(camera);
				long frameid=Long.parseLong(st.nextToken());
				if (!aclCheckAndResponse("camera", new StringBuilder(String.valueOf(cameraname)).append("=mail").toString(), out, cookieheader, version, addr)) return true;
				Vector<String> bv=new Vector<String>(); bv.add(new StringBuilder().append("cam:").append(cameraname).append("#").append(frameid).toString());
				util.sendMail(email, new StringBuilder().append("raldabex@").append(Configuration.publicServerName).toString(), new StringBuilder().append("RALDABEX").append(" - ").append(cameraname).toString(), bv);
				ret=true;
			}
			else ret=false;			
		}
		catch(Exception eee) { ret=false; }
		try {
			if(version.startsWith("HTTP")) { // send a MIME header
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write(new StringBuilder("Date: ").append(gmtFrmt.format(new Date())).append("\r\n").toString());
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write(new StringBuilder("Content-length: ").append(ret?3:5).append("\r\n").toString());
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ret?"ack":"error");
			out.flush();
		} catch (Exception err1) { return false; }
		return true;
	}

}
