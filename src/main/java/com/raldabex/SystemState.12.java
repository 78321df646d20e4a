package com.raldabex;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

class SystemState {

	static private Integer raldabexDatabaseBackupTimeSeconds					= null;
	static private long raldabexDatabaseBackupTimestampMillis					= 0;
	static private Integer raldabexDatabaseBackupConsolidationTimeSeconds		= null;
	static private long raldabexDatabaseBackupConsolidationTimestampMillis		= 0;
	static private String raldabexDatabaseBackupConsolidationExitStatus		= null;
	static private Integer raldabexDatabaseDefragTimeSeconds					= null;
	static private long raldabexDatabaseDefragTimestampMillis					= 0;

	public static long timeStamp											= 0;

	static private boolean[] ioServersInitialized;
	static private Hashtable<String,String> ioDevice						= new Hashtable<String,String>();
	static private Hashtable<String,Long> ioDeviceTime						= new Hashtable<String,Long>();

	static private long[] camerasErrorTime;

	static private Hashtable<String,UIObject> uiObjects						= new Hashtable<String,UIObject>();
	static private Hashtable<String,Hashtable<String,UIObject>> uiSessionObjects	= new Hashtable<String,Hashtable<String,UIObject>>();
	static private Hashtable<String,Long> uiSessionTime						= new Hashtable<String,Long>();
	static private Hashtable<String,String> variables						= new Hashtable<String,String>();

	static private Hashtable<String,Long> wwwFilesTime						= new Hashtable<String,Long>();
	static private int wwwFilesTotal										= 0;

	static private Properties accessSkin									= new Properties();
	static private Properties accessLanguage								= new Properties();
	static private Properties accessStyle									= new Properties();
	static private Hashtable<String,Hashtable<String,long[]>> videoStreamsStatus	= new Hashtable<String,Hashtable<String,long[]>>();
	
	static String JSONVarsGet() {
		
		boolean empty = true;
		StringBuffer item;
		StringBuffer retJSON = new StringBuffer("{\"vars\":{");
		
		for(Enumeration<String> en = variables.keys(); en.hasMoreElements(); ) {
			String key = en.nextElement();
			try {
				item = new StringBuffer();
				item.append('"'); item.append(URLEncoder.encode(key, "UTF-8").replace('+', ' ')); item.append("\":\"");
				item.append(URLEncoder.encode(variables.get(key), "UTF-8").replace('+', ' ')); item.append('"');
				if(empty) empty = false; else retJSON.append(',');
				retJSON.append(item);
			}
			catch(Exception e) {
			}
		}
		
		retJSON.append("}}");
		
		return retJSON.toString();
	}
	
	static String JSONVarsGet(String name) {
		
		StringBuffer retJSON = new StringBuffer("{\"vars\":{");
		String value = variables.get(name);
		
		try {
			if(value != null) {
				retJSON.append('"'); retJSON.append(URLEncoder.encode(name, "UTF-8").replace('+', ' ')); retJSON.append("\":\"");
				retJSON.append(URLEncoder.encode(value, "UTF-8").replace('+', ' ')); retJSON.append('"');
			}
		}
		catch(UnsupportedEncodingException e) {
			return null;
		}
		
		retJSON.append("}}");
		
		return retJSON.toString();
	}
	
	static String JSONIOGet(long ts) {
		
		long time;
		String key, value;
		boolean empty = true;
		StringBuffer item;
		StringBuffer retJSON = new StringBuffer("{\"timestamp\":\"" + timeStamp + "\",\"io\":{");
		DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
		
		for(Enumeration<String> en = ioDevice.keys(); en.hasMoreElements(); ) {
			key = en.nextElement();
			value = ioDevice.get(key);
			time = ioDeviceTime.get(key);
			if(time > ts) {
				try {
					item = new StringBuffer();
					item.append('"'); item.append(URLEncoder.encode(key, "UTF-8").replace('+', ' ')); item.append("\":[\"");
					item.append(df.format(time / 1000)); item.append("\",\"");
					item.append(URLEncoder.encode(value, "UTF-8").replace('+', ' ')); item.append("\"]");
					if(empty) empty = false; else retJSON.append(',');
					retJSON.append(item);
				}
				catch(Exception e) {
				}
			}
		}
		
		retJSON.append("}}");
		
		return retJSON.toString();
	}
	
	static String JSONIOGet(String name) {
		
		String value;
		long time;
		StringBuffer retJSON = new StringBuffer("{\"io\":{");
		DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
		
		value = ioDevice.get(name);
		if(value != null) {
			time = ioDeviceTime.get(name);
			try {
				retJSON.append('"'); retJSON.append(URLEncoder.encode(name, "UTF-8").replace('+', ' ')); retJSON.append("\":[\"");
				retJSON.append(df.format(time / 1000)); retJSON.append("\",\"");
				retJSON.append(URLEncoder.encode(value, "UTF-8").replace('+', ' ')); retJSON.append("\"]");
			}
			catch(UnsupportedEncodingException e) {
				return null;
			}
		}
		
		retJSON.append("}}");
		
		return retJSON.toString();
	}
	
	static String JSONUIGet(String key, String clientid, String name) {

		Hashtable<String,UIObject> sessiondata;
		StringBuffer retJSON = new StringBuffer("{\"ui\":{");
		
		if(key != null) {
			if(clientid != null) {
				if(clientid.equals("latest")) {
					long latestts = 0;
					sessiondata = null;
					Enumeration<String> keys = uiSessionObjects.keys();
					while(keys.hasMoreElements()) {
						String k = keys.nextElement();
						if(k.startsWith(key)) {
							Long t = uiSessionTime.get(k);
							if(t != null && t > latestts) {
								latestts = t;
								sessiondata = uiSessionObjects.get(k);
							}
						}
					}
				}
				else {
					sessiondata = uiSessionObjects.get(key + "/" + clientid);
				}
			}
			else {
				sessiondata = uiSessionObjects.get(key);
			}
		}
		else {
			sessiondata = null;
		}
		try {
			if(sessiondata != null && sessiondata.containsKey(name))
				retJSON.append("\"" + name + "\":\"" + URLEncoder.encode(sessiondata.get(name).value, "UTF-8").replace('+', ' ') + "\"");
			else if(uiObjects.containsKey(name))
				retJSON.append("\"" + name + "\":\"" + URLEncoder.encode(uiObjects.get(name).value, "UTF-8").replace('+', ' ') + "\"");
		}
		catch(UnsupportedEncodingException e) {
			return null;
		}
		
		retJSON.append("}}");
		
		return retJSON.toString();
	}
	
	public static Set<String> ioListAll() {
		
		return ioDevice.keySet();
	}
	
	public static Set<String> ioListByServerName(String name) {
		
		int i;
		String key;
		HashSet<String> s = new HashSet<String>();
		
		Enumeration<String> e = ioDevice.keys();
		while(e.hasMoreElements()) {
			key = e.nextElement();
			i = key.indexOf('.');
			if(i > 0 && key.substring(0, i).equals(name))
				s.add(key);
		}
		
		return s;
	}
	
	public static Set<String> ioListByServerType(String type) {
		
		int i;
		String key;
		HashSet<String> s = new HashSet<String>();
		HashSet<String> names = new HashSet<String>();
		
		for(i = 0; i < Configuration.ioServersTypeName.size(); i++) {
			if(Configuration.ioServersTypeName.elementAt(i).equalsIgnoreCase(type))
				names.add(Configuration.ioServersName.elementAt(i));
		}
		
		Enumeration<String> e = ioDevice.keys();
		while(e.hasMoreElements()) {
			key = e.nextElement();
			i = key.indexOf('.');
			if(i > 0 && names.contains(key.substring(0, i)))
				s.add(key);
		}
		
		return s;
	}
	
	static String embedState(String what) {
		
		String line;
		StringBuffer so;
		BufferedReader cis, sis;
		
		try {
			
			if("jsonstate".equals(what)) {
				
				so = new StringBuffer();
				sis = new BufferedReader(new StringReader(JSONStateGet(null, null, null, null, null, -1, null, false)));
				while((line = sis.readLine()) != null)
					so.append(line);
				return so.toString();
			}
			else if("jsontopo".equals(what))
				return util.topoParser().toString();
			else if("jsonconfig".equals(what)) {
				
				so = new StringBuffer();
				cis = new BufferedReader(new StringReader(JSONConfigGet()));
				while((line = cis.readLine()) != null)
					so.append(line);
				return so.toString();
			}
			else
				return "";
		}
		catch(Exception e) {
			return "";
		}
	}

	static void jarIndexFilesScanner() {

		try {
			JarFile jar = new JarFile(new File("raldabex.jar"), false, ZipFile.OPEN_READ);
			Enumeration<JarEntry> entries = jar.entries();
			while(entries.hasMoreElements()) {
				String entry = entries.nextElement().getName();
				if(entry.endsWith("/index.hsm"))
					util.pageParser(new RaldabexFile(new File(entry), null), null, entry.substring(4, entry.length() - 10), null, true, false);
			}
			jar.close();
		}
		catch(Exception e) {
		}
	}

	static long wwwFilesTimestamp() {
		
		long t, n, maxts = 0;
		File counterfile = new File("www", ".counter");
		boolean updatecounter = false;
		wwwFilesTotal = 0;
		
		/* wwwfiles scanner */
		try {
			if((maxts = new File("systemtopo.txt").lastModified()) > 0) wwwFilesTotal++;
		}
		catch(Exception e) {
		}
		try {
			if((t = new File("raldabex.jar").lastModified()) > maxts) maxts = t;
			if(t > 0) wwwFilesTotal++;
		}
		catch(Exception e) {
		}
		try {
			if((t = new File("raldabex.ini").lastModified()) > maxts) maxts = t;
			if(t > 0) wwwFilesTotal++;
		}
		catch(Exception e) {
		}
		if((t = wwwScanFilesTimestamp(new File("www"), null)) > maxts) maxts = t;
		if((t = wwwScanFilesTimestamp(new File("plugins"), null)) > maxts) maxts = t;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(counterfile));
			n = Long.parseLong(reader.readLine());
			reader.close();
			if(n != wwwFilesTotal) updatecounter = true; 
		}
		catch(Exception e) {
			updatecounter = true;
		}
		if(updatecounter) {
			try {
				BufferedWriter writer = new BufferedWriter(new FileWriter(counterfile));
				writer.write(Integer.toString(wwwFilesTotal));
				writer.close();
			} catch (IOException e) {}
		}
		if((t = counterfile.lastModified()) > maxts) maxts = t;
		
		return maxts;
	}
	
	static private long wwwScanFilesTimestamp(File root, File file) {
		
		long t, maxts = 0;
		
		try {
			File f;
			if(file == null)
				f = root;
			else
				f = file;
			if(f.isDirectory()) {
				if(Configuration.HTTPServerPublicDirectory.length() == 0 || !f.getPath().startsWith("www/" + Configuration.HTTPServerPublicDirectory)) {
					File[] fa = f.listFiles();
					for(int i = 0; i < fa.length; i++) {
						t = wwwScanFilesTimestamp(root, fa[i]);
						if(t > maxts) maxts = t;
					}
				}
			}
			else if(f.isFile()) {
				String path = f.getPath();
				String name = f.getName();
				if(name.startsWith(".") || !path.contains("www/")) return 0;
				t = f.lastModified();
				if(t > maxts) maxts = t;
				if(name.equals("index.hsm")) {
					Long value = wwwFilesTime.get(path);
					if(value == null || value.longValue() != t) {
						wwwFilesTime.put(path, t);
						util.pageParser(new RaldabexFile(f, null), null, path.substring(4, path.length() - 10), null, true, false);
					}
				}
				wwwFilesTotal++;
			}
		}
		catch(Exception e) {
		}
		
		return maxts;
	}
	
	static public String getSkin(String path) {
		
		String skin = accessSkin.getProperty(path);
		
		return skin != null ? skin : path;
	}
	
	static public String getLanguage(String path) {
		
		String lang = accessLanguage.getProperty(path);
		
		return lang != null ? lang : "en";
	}
	
	static public String getStyle(String path) {
		
		return accessStyle.getProperty(path);
	}
	
	static public void setSkin(String path, String skin) {
		
		accessSkin.setProperty(path, skin);
	}
	
	static public void setLanguage(String path, String language) {
		
		accessLanguage.setProperty(path, language);
	}
	
	static public void setStyle(String path, String style) {
		
		if(style != null)
			accessStyle.setProperty(path, style);
		else
			accessStyle.remove(path);
	}
	
	static void setVideoStreamStatus(String sessionid, String queryid, long camid) {
		
		long[] data = new long[2];
		
		synchronized(videoStreamsStatus) {
			Hashtable<String,long[]> queries = videoStreamsStatus.get(sessionid);
			if(queries == null) {
				queries = new Hashtable<String,long[]>();
				data[0] = System.currentTimeMillis();
				data[1] = camid;
				queries.put(queryid, data);
				videoStreamsStatus.put(sessionid, queries);
			}
			else {
				data[0] = System.currentTimeMillis();
				data[1] = camid;
				queries.put(queryid, data);
			}
		}
	}
	
	static long checkVideoStreamStatus(String sessionid, String queryid) {
		
		long[] data = new long[2];
		
		synchronized(videoStreamsStatus) {
			Hashtable<String,long[]> queries = videoStreamsStatus.get(sessionid);
			if(queries == null) return Long.MIN_VALUE;
			data = queries.get(queryid);
			if(data == null || data[0] == -1) return Long.MIN_VALUE;
			data[0] = System.currentTimeMillis();
			queries.put(queryid, data);
			return data[1];
		}
	}
	
	static long resetVideoStreamStatus(String sessionid, String queryid, long camid) {
		
		long[] data = new long[2];
		
		synchronized(videoStreamsStatus) {
			Hashtable<String,long[]> queries = videoStreamsStatus.get(sessionid);
			if(queries == null) return Long.MIN_VALUE;
			data = queries.get(queryid);
			if(data == null || data[0] == -1) return Long.MIN_VALUE;
			data[1] = camid;
			return camid;
		}
	}
	
	static void stopVideoStreamStatus(String sessionid, String queryid) {

		long[] stop = new long[] {-1, 0};

		synchronized(videoStreamsStatus) {
			Hashtable<String,long[]> queries = videoStreamsStatus.get(sessionid);
			if(queries == null) {
				queries = new Hashtable<String,long[]>();
				queries.put(queryid, stop);
				videoStreamsStatus.put(sessionid, queries);
			}
			else {
				queries.put(queryid, stop);
			}
		}
	}
	
	static void deleteVideoStreamStatus(String sessionid, String queryid) {
		
		synchronized(videoStreamsStatus) {
			Hashtable<String,long[]> queries = videoStreamsStatus.get(sessionid);
			if(queries != null) {
				queries.remove(queryid);
				if(queries.size() == 0)
					videoStreamsStatus.remove(sessionid);
			}
		}
	}
	
	static void deleteVideoStreamStatus(String sessionid) {
		
		synchronized(videoStreamsStatus) {
			videoStreamsStatus.remove(sessionid);
		}
	}
	
	static String getVideoStreamsList(String sessionid) {
		
		String queryid;
		Long ts;
		long now;
		StringBuffer sb = new StringBuffer();
		
		synchronized(videoStreamsStatus) {
			now = System.currentTimeMillis();
			Hashtable<String,long[]> queries = videoStreamsStatus.get(sessionid);
			if(queries != null) {
				for(Enumeration<String> e = queries.keys();  e.hasMoreElements(); ) {
					queryid = e.nextElement();
					if((ts = queries.get(queryid)[0]) != null && ts > (now - 30000)) {
						if(sb.length() > 0)	sb.append(',');
						sb.append('"'); sb.append(queryid); sb.append('"');
					}
					else {
						deleteVideoStreamStatus(sessionid, queryid);
					}
				}
			}
			return sb.toString();
		}
	}

	static public Hashtable<String, String> getSystemStatusInfo() throws Exception {
		
		int i, ioErrors = 0, cameraErrors = 0;
		long now, m;
		Hashtable<String,String> status = new Hashtable<String,String>();
		StringBuffer ioErrorsList = new StringBuffer();
		StringBuffer cameraErrorsList = new StringBuffer();
		
		now = System.currentTimeMillis();
		if(Configuration.Cameras.size() > 0) {
			status.put("camera.total", Integer.toString(camerasErrorTime.length));
			for(i = 0; i < camerasErrorTime.length; i++) {
				if(camerasErrorTime[i] > now - 90000) {
					cameraErrors++;
					if(cameraErrorsList.length() > 0) cameraErrorsList.append(", ");
					cameraErrorsList.append(Configuration.Cameras.elementAt(i));
				}
			}
			status.put("camera.errors", Integer.toString(cameraErrors));
			status.put("camera.errors.list", cameraErrorsList.toString());
		}
		if(Configuration.ioServers.size() > 0) {
			status.put("io.total", Integer.toString(ioServersInitialized.length));
			for(i = 0; i < ioServersInitialized.length; i++) {
				if(!ioServersInitialized[i] && Configuration.ioServersType.elementAt(i) >= 0) {
					ioErrors++;
					if(ioErrorsList.length() > 0) ioErrorsList.append(", ");
					ioErrorsList.append(Configuration.ioServersName.elementAt(i));
				}
			}
			status.put("io.errors", Integer.toString(ioErrors));
			status.put("io.errors.list", ioErrorsList.toString());
		}
		if(raldabexDatabaseBackupTimeSeconds != null) {
			status.put("database.backup.time", Integer.toString(raldabexDatabaseBackupTimeSeconds));
			status.put("database.backup.elapsed", Long.toString((now - raldabexDatabaseBackupTimestampMillis) / 1000));
		}
		if(raldabexDatabaseBackupConsolidationTimeSeconds != null) {
			status.put("database.backup.consolidation.time", Integer.toString(raldabexDatabaseBackupConsolidationTimeSeconds));
			status.put("database.backup.consolidation.elapsed", Long.toString((now - raldabexDatabaseBackupConsolidationTimestampMillis) / 1000));
			status.put("database.backup.consolidation.status", raldabexDatabaseBackupConsolidationExitStatus);
		}
		if(raldabexDatabaseDefragTimeSeconds != null) {
			status.put("database.defrag.time", Integer.toString(raldabexDatabaseDefragTimeSeconds));
			status.put("database.defrag.elapsed", Long.toString((now - raldabexDatabaseDefragTimestampMillis) / 1000));
		}
		try {
			if((m = new File("data/raldabex.data").lastModified()) > 0)
				status.put("database.update.elapsed", Long.toString((now - m) / 1000));
		}
		catch(Exception e) {
		}
		
		return status;
	}
	

}
