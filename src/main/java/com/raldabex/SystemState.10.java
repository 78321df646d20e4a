package com.raldabex;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class SystemState {

	// The executor used to run user event calls
	private static final Executor exec = Executors.newCachedThreadPool();
	
	public  static long           timeStamp               = 0;
	private static Object         timeStampMonitor        = new Object();		
	
	private static int[]     camerasDataWidth = null;                           // Camera data widths
	private static int[]     camerasDataHeight = null;                          // Camera data heights

	private static int[]     musicPlayerStatus = null;                          // SL Music player status
    private static String[]  musicPlayerAlbum = null;                           // SL Music player album identifier
    private static String[]  musicPlayerDisplay = null;                         // SL Music player display identifier
    private static long[]    musicPlayerLastCommandTime = null;                 // SL Music player last command time, zero if no time out set
    private static int[]     musicPlayerVolume = null;                          // SL Music player volume
    private static int[]     musicPlayerSleep = null;                           // SL Music player sleep counter
    private static int[]     musicPlayerShuffle = null;                         // SL Music player shuffle mode
    private static int[]     musicPlayerRepeat = null;                          // SL Music player repeat mode
    private static String[]  musicPlayerSync = null;                            // SL Music players synchronized with this one
    private static long[]    musicPlayerTime = null;                            // SL most recent status time, unique time
    
    private static String[] AudioServerWebQueue = null;             			// Audio server web commands queue
    private static String  AudioServerWebTime = null;              				// Audio server web queue most recent time
    
// Process a music player status event
    public static void musicPlayerSet(int playerindex, int status, final String album, final String display, 
    		                          int sleep, int shuffle, int repeat, int volume, String sync) {
        boolean changed = false;
        synchronized (timeStampMonitor) {
	        if(status != -2 && status != musicPlayerStatus[playerindex]) {
	        	int prevStatus = musicPlayerStatus[playerindex];
	            musicPlayerStatus[playerindex] = status;
	            changed = true;
	            if(prevStatus != -1) {		            
		            // Notify user Slim status
	    			final int s = status;
	    			final int pi = playerindex;
	    			Runnable task = new Runnable() {
	    				public void run() {
				            try { userCode.SlimStatusEvent(pi, s); } catch(Exception e) { raldabex.errorLog("Exception in user event call: SlimStatusEvent()"+e); }
		                    // Events on status
				            events.eventsExec("MUSIC"+pi, s, 0, null);
	    				}
	    			};
	    			exec.execute(task);
	            }
	        }
	        if(album == null) {
	        	if(musicPlayerAlbum[playerindex] != null) {
	        		musicPlayerAlbum[playerindex] = null;
	        		changed = true;
	        	}
	        } else if(album.length() > 0 && !album.equals(musicPlayerAlbum[playerindex])) {
	        	musicPlayerAlbum[playerindex] = album;
	            changed = true;
	        }
	        if(display == null) {
	        	if(musicPlayerDisplay[playerindex] != null) {
	        		musicPlayerDisplay[playerindex] = null;
	        		changed = true;
	        	}
	        } else if(display.length() > 0 && !display.equals(musicPlayerDisplay[playerindex])) {
	        	musicPlayerDisplay[playerindex] = display;
	            changed = true;
	        }
	        if(sleep != musicPlayerSleep[playerindex]) {
	        	musicPlayerSleep[playerindex] = sleep;
	            changed = true;
	        }
	        if(shuffle != musicPlayerShuffle[playerindex]) {
	        	musicPlayerShuffle[playerindex] = shuffle;
	            changed = true;
	        }
	        if(repeat != musicPlayerRepeat[playerindex]) {
	        	musicPlayerRepeat[playerindex] = repeat;
	            changed = true;
	        }
	        if(volume != musicPlayerVolume[playerindex]) {
	        	musicPlayerVolume[playerindex] = volume;
	        	changed = true;
	        }
	        if(sync == null) {
	        	if(musicPlayerSync[playerindex] != null) {
	        		musicPlayerSync[playerindex] = null;
	        		changed = true;
	        	}
	        } else if(sync.length() > 0 && !sync.equals(musicPlayerSync[playerindex])) {
	        	musicPlayerSync[playerindex] = sync;
	        	changed = true;
	        }
	        if(changed) {
	        	timeStamp = currentTimeUnique();
	        	musicPlayerTime[playerindex] = timeStamp;
	        	timeStampMonitor.notifyAll();
	        }
        }
    }
    
// Process a music player command time event 
    public static void musicPlayerSetCommandTime(int playerindex) {
        synchronized (timeStampMonitor) {musicPlayerLastCommandTime[playerindex] = System.currentTimeMillis();}   
    }    
    public static void musicPlayerMarkCommandTime(int playerindex) {
        synchronized (timeStampMonitor) {musicPlayerLastCommandTime[playerindex] = -Math.abs(musicPlayerLastCommandTime[playerindex]);}   
    }    
    public static void musicPlayerResetCommandTime(int playerindex) {
        synchronized (timeStampMonitor) {musicPlayerLastCommandTime[playerindex] = 0;}   
    }    
    
// Get the status of a music player
    public static int musicPlayerGetStatus(int playerindex) {
        synchronized (timeStampMonitor) {return musicPlayerStatus[playerindex];}   
    }    

// Get the player ids synched with a player, null if none
    public static Vector<Integer> musicPlayerGetSync(int playerindex) {
        synchronized (timeStampMonitor) {
            try {
            	String sync = musicPlayerSync[playerindex];
            	if(sync == null) {return null;}
            	String[] sa = sync.split(";");
            	Vector<Integer> ids = new Vector<Integer>();
            	for(int i=0;i<sa.length;i++) {
            		ids.add(Integer.parseInt(sa[i]));
            	}
            	return ids;
            } catch(Exception e) {
            	return null;
            }
        } 
    }

// Get list of players which screen saver trigger time has past
    public static Vector<Integer> musicPlayerRefreshList() {
    	Vector<Integer> rv = new Vector<Integer>();
    	long now = System.currentTimeMillis();
        synchronized (timeStampMonitor) {
	        for(int i=0;i<musicPlayerLastCommandTime.length;i++) {
	        	long time = musicPlayerLastCommandTime[i];
		
	        	if(time > 0 && time < now) {rv.add(i);}                       // Time reached, the screen has to be invoked
	        												                               
	        	else if(time < 0 ) {       
			        // Check if a screen saver is needed
				    long sst = Configuration.getSlimPlayerScreenSaverTime(i);
				    if(sst > 0 && 1000*(1+Configuration.getSlimPlayerScreenSaverTime(i))-time < now) {
				       rv.add(-i);                  
				    }
	        	}
	        }
        }
        return rv;
    }
    
// Data logger calls
    public static boolean dataLoggerOptions(String name, String param, String value) {
    	try {DataLogger.setOptions(name, param, value); return true; } catch (Exception e) {return false;}
    }
    public static boolean dataLoggerUpdate(String name, Double value) {
    	try {DataLogger.update(name, value); return true; } catch (Exception e) {return false;}
    }
    public static boolean dataLoggerClear(String name) {
    	try {DataLogger.clear(name);return true;} catch (Exception e) {return false;}
    }
    public static boolean dataLoggerSave(String type, String[] names, String path, boolean timestamp) {
    	try {
    		if(type.equalsIgnoreCase("log")) {
    			DataLogger.saveLog(names, path, timestamp);
    			return true;
    		} else if(type.equalsIgnoreCase("stat")) {
    			DataLogger.saveStat(names, path);
    			return true;
    		} else if(type.equalsIgnoreCase("csvread")) {
    			DataLogger.CSVRead(names, path, false);
    			return true;
    		} else if(type.equalsIgnoreCase("csvreadover")) {
    			DataLogger.CSVRead(names, path, true);
    			return true;
    		} else if(type.equalsIgnoreCase("csvwrite")) {
    			DataLogger.CSVWrite(names, path);
    			return true;
    		} else if(type.toLowerCase().startsWith("csvwrite")) {
    			String[] sa = type.split(" ");
    			long from=0, to=0; String groupby=null; boolean fl=false, tl=false,gl=false; 
    			for(int i=0;i<sa.length;i++) {
    				if(sa[i].equalsIgnoreCase("from")) {if(fl) {return false;} else {fl=true;} from = Long.parseLong(sa[i+1])*100;}
    				else if(sa[i].equalsIgnoreCase("to")) {if(tl) {return false;} else {tl=true;} to = Long.parseLong(sa[i+1])*100;}
    				else if(sa[i].equalsIgnoreCase("groupby")) {if(gl) {return false;} else {gl=true;} groupby = sa[i+1];}    				
    			}
    			DataLogger.CSVWrite(names, from, to, path, groupby);
    			return true;
    		}
    	} catch (Exception e) {return false;}
    	return false;
    }
    
// Set the most recent Audio Server web queue
    public static void AudioServerWebQueueSet(Vector<String> queue) {
        synchronized (timeStampMonitor) {
    	    timeStamp = currentTimeUnique();
    	    AudioServerWebQueue = queue.toArray(new String[queue.size()]);
    	    if(AudioServerWebQueue.length > 0) {
    	        String last = AudioServerWebQueue[AudioServerWebQueue.length-1];
    	        int tssep = last.indexOf('@');
    	        AudioServerWebTime = tssep == -1 ? last : last.substring(0, tssep);
    	        timeStampMonitor.notifyAll();
    	    }
    	    
    	}
    }
    
// Get the most recent Audio Server web queue at this time
    public static String JSONAudioServerWebQueueGet(long time) {
        synchronized (timeStampMonitor) {
    	    if(AudioServerWebQueue == null || AudioServerWebQueue.length == 0) {
    		    if(AudioServerWebTime != null) {return "{\"ts\":"+AudioServerWebTime+",\"audio\":[]}";}
    		    else {return "{\"audio\":[]}";}
    	    }
    	    boolean empty = true;
    	    StringBuffer sb = new StringBuffer("{\"ts\":"+AudioServerWebTime+",\"audio\":[");
    	    for(int i=AudioServerWebQueue.length-1;i >= 0;i--) {
    	    	String[] sa = AudioServerWebQueue[i].split("@",2);
    	    	long ts = Long.parseLong(sa[0]);
    	    	if(ts > time) {
    	    		if(empty) {empty = false;} else {sb.append(',');}
    	    		sb.append('"');sb.append(sa[1]);sb.append('"');
    	    	}
    	    }
    	    sb.append("]}");
    	    return sb.toString();
        }
    }
    
// Return the Raldabex configuration JSON object
    @SuppressWarnings("resource")
	static String JSONConfigGet() {
    	StringBuffer retJSON = new StringBuffer();
        boolean rsep = false, csep = false;
        retJSON.append("\r\n{\"hsycoconfig\":{");
        retJSON.append("\r\n\"version\":\"3.9.0 BETA Build 0139 DEV 23\",");
        retJSON.append("\r\n\"userversion\":\""+userCode.getUserVersion()+"\",");
        retJSON.append("\r\n\"urlkey\":\""+Access.urlKey+"\",");
        retJSON.append("\r\n\"csvseparator\":\""+DataLogger.csvSeparator+"\",");
        retJSON.append("\r\n\"camerasrefreshmillis\":"+Configuration.CamerasRefreshMillis);
        
        if(Configuration.Beacons.size() > 0) {
        	retJSON.append(",\r\n\"beacons\":{");
        	for(int i=0;i<Configuration.Beacons.size();i++) {
        		if(i>0) {retJSON.append(",");}
        		retJSON.append("\"");
        		retJSON.append(Configuration.Beacons.elementAt(i));
        		retJSON.append("\":[\"");
        		retJSON.append(Configuration.BeaconUUID.elementAt(i));
        		retJSON.append("\",\"");
        		retJSON.append(Configuration.BeaconMajor.elementAt(i));
        		retJSON.append("\",\"");
        		retJSON.append(Configuration.BeaconMinor.elementAt(i));
        		retJSON.append("\"]");
        	}
        	retJSON.append("}");
        }
        if(Configuration.CameraGrid != null) {        
	        retJSON.append(",\r\n\"cameragrids\":[");
	        if(Configuration.Cameras.size() > 0){
	            for(int g=0;g < Configuration.CameraGrid.length;g++) {
	                if(Configuration.CameraGrid[g] != null) {
	                    if(rsep) {retJSON.append(",");rsep=false;}
	                    retJSON.append("[");
	                    for(int r=0;r < Configuration.CameraGrid[g].length;r++) {
	                        if(Configuration.CameraGrid[g][r] != null) {
	                            if(rsep) {retJSON.append(",");rsep=false;}
	                            retJSON.append("[");
	                            for(int c=0;c < Configuration.CameraGrid[g][r].length;c++) {
	                                if(csep) {retJSON.append(",");} else {csep=true;}
	                                retJSON.append(Configuration.CameraGrid[g][r][c]);
	                            }
	                            retJSON.append("]");
	                            csep=false;
	                            rsep=true;
	                        }
	                    }
	                    retJSON.append("]");
	                    csep=false;
	                    rsep=true;
	                }
	            }
	        }
	        retJSON.append("]");
        }
        csep=false;
        retJSON.append(",\r\n\"camerafeatures\":[");
        for(int g=0;g < Configuration.CamerasPTZ.size();g++) {
            if(csep) {retJSON.append(",");} else {csep=true;} 
            String ptz = Configuration.CamerasPTZ.elementAt(g);
            if(ptz.equalsIgnoreCase("axis")) {retJSON.append("\"ptz\"");} 
            else if(ptz.equalsIgnoreCase("axis-vptz")) {retJSON.append("\"vptz\"");} 
            else if(ptz.equalsIgnoreCase("vptz")) {retJSON.append("\"vptz\"");} 
            else if(ptz.equalsIgnoreCase("panasonic")) {retJSON.append("\"ptz\"");} 
            else if(ptz.equalsIgnoreCase("mobotix")) {retJSON.append("\"ptz\"");} 
            else if(ptz.equalsIgnoreCase("panasonic-wv")) {retJSON.append("\"ptz\"");} 
            else if(ptz.equalsIgnoreCase("user")) {retJSON.append("\"ptz\"");}
            else if(ptz.equalsIgnoreCase("rovio")) {retJSON.append("\"rovio\"");}
            else if(ptz.startsWith("samsung")) {retJSON.append("\"ptz\"");}
            else if(Configuration.CamerasType.elementAt(g).equals("static")) {retJSON.append("\"static\"");}
            else { retJSON.append("\"null\"");}
        }
        retJSON.append("]");
        
        csep=false;
        retJSON.append(",\r\n\"cameraids\":[");
        for(int g=0;g < Configuration.Cameras.size();g++) {
            if(csep) {retJSON.append(",");} else {csep=true;}
            retJSON.append('"');retJSON.append(Configuration.Cameras.elementAt(g));retJSON.append('"');
        }
        retJSON.append("]");
        
        csep=false;
        retJSON.append(",\r\n\"camerasizes\":[");
        for(int g=0;g < Configuration.Cameras.size();g++) {
            if(csep) {retJSON.append(",");} else {csep=true;}
            retJSON.append('[');retJSON.append(camerasDataWidth[g]);retJSON.append(',');retJSON.append(camerasDataHeight[g]);retJSON.append(']');
        }
        retJSON.append("]");
        
// Skins list from jar
        try {
        	StringBuffer skins = new StringBuffer();
    		JarFile jar = new JarFile(new File("raldabex.jar"), false, JarFile.OPEN_READ);
    		Enumeration<JarEntry> entries = jar.entries();
    		while(entries.hasMoreElements()) {
    			String entry = entries.nextElement().getName();
    			if(entry.startsWith("www/") && entry.endsWith("/main.hsc")) {
    				if(skins.length() > 0) {skins.append(',');}
    				skins.append('"');skins.append(entry.substring(4, entry.length()-9));skins.append('"');
    			}
    		}
    		jar.close();
        	retJSON.append(",\r\n\"skins\":[");
        	retJSON.append(skins.toString());
        	retJSON.append("]");
        } catch(Exception e) {}
                
        csep=false;
        retJSON.append(",\r\n\"dmxids\":[");
        for(int g=0;g < Configuration.dmxServers.size();g++) {
            if(csep) {retJSON.append(",");} else {csep=true;}
            retJSON.append('"');retJSON.append(Configuration.dmxServers.elementAt(g));retJSON.append('"');
        }
        retJSON.append("]");

        csep=false;
        retJSON.append(",\r\n\"timerids\":[");
        String[] timers = userTimerIds();
        if(timers != null) {
	        for(int g=0;g < timers.length;g++) {
	            if(csep) {retJSON.append(",");} else {csep=true;}
	            retJSON.append('"');retJSON.append(timers[g]);retJSON.append('"');
	        }
        }
        retJSON.append("]");
        
        csep=false;
        retJSON.append(",\r\n\"irids\":[");
        for(int g=0;g < Configuration.IRTrans.size();g++) {
            if(csep) {retJSON.append(",");} else {csep=true;}
            retJSON.append('"');retJSON.append(Configuration.IRTrans.elementAt(g));retJSON.append('"');
        }
        retJSON.append("]");
        
        csep=false;
        retJSON.append(",\r\n\"dataloggerids\":[");
        String[] dls = DataLogger.getInstancesNames();
        if(dls != null) {
	        for(int g=0;g < dls.length;g++) {
	            if(csep) {retJSON.append(",");} else {csep=true;}
	            retJSON.append('"');retJSON.append(dls[g]);retJSON.append('"');
	        }
        }
        retJSON.append("]");

        try {
        	csep=false;
        	StringBuffer sb = new StringBuffer();
	        sb.append(",\r\n\"ioservers\":{");
	        Hashtable<String, Vector<String>> ioservers = new Hashtable<String, Vector<String>>();
	        for(int i=0;i<Configuration.ioServersName.size();i++) {
	        	String id = Configuration.ioServersName.elementAt(i);
	        	String type = Configuration.ioServersTypeName.elementAt(i);
	        	Vector<String> ids = ioservers.get(type);
	        	if(ids==null) {
	        		ids = new Vector<String>();
	        		ids.add(id);
	        		ioservers.put(type, ids);
	        	} else {
	        		ids.add(id);
	        	}
	        }
	        Enumeration<String> e = ioservers.keys();
	        while(e.hasMoreElements()) {
	        	String type = e.nextElement();
	        	Vector<String> ids = ioservers.get(type);
	            if(csep) {sb.append(",");} else {csep=true;}
	            sb.append('"');sb.append(type);sb.append("\":{\"ids\":[");
	        	for(int i=0;i<ids.size();i++) {
	        		if(i>0) {sb.append(",");}
	        		sb.append('"');
	        		sb.append(ids.elementAt(i));
	        		sb.append('"');
	        	}
	        	sb.append("],\"ui\":[");
	        	String[] uis = Configuration.WebObjects.get(type);
	        	if(uis!=null) {
	        	  for(int i=0;i<uis.length;i++) {
		        		if(i>0) {sb.append(",");}
		        		sb.append('"');
		        		sb.append(uis[i]);
		        		sb.append('"');
		           }
	        	}
	        	sb.append("]}");
	        }
	        sb.append("}");
	        retJSON.append(sb);
        } catch(Exception e) {};        
        retJSON.append("\r\n}}");
        return retJSON.toString();
    }
    
}
