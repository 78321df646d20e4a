package com.raldabex;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class SystemState {
	
	private static final Executor exec = Executors.newCachedThreadPool();
	
	private static Object timeStampMonitor = new Object();
	private static Object haSyncMonitor = new Object();
	private static Object variablesSyncMonitor = new Object();

	private static Connection raldabexDatabaseConnection = null;
	private static Object raldabexDatabaseSyncMonitor = new Object();


	// timeStamps
	public static long timeStamp = 0;				// current time stamp 	
  private static long lastCurrentTimeMillis = 0;								
  private static int currentTimeUniqueIncrement = 0;
	
	private static long camerasMinFreeSpaceL1 = -1;
	private static long camerasMinFreeSpaceL2 = -1;

	private static byte[][] camerasData;
	private static long[] camerasDataTime;
	private static String[] camerasReport;
	private static String[] camerasContentType;
	private static int[] camerasDataWidth;
	private static int[] camerasDataHeight;
	private static double[] camerasRotateRadians;
	private static boolean[] camerasEnabled;
	private static Object[] camerasMotionMonitor;
	private static long[] camerasMotionBeginIndex;
	private static long[] camerasMotionEndIndex;
	private static long[] camerasMotionTime;
	private static long[] camerasMotionTriggerTime;
	private static long[] camerasMotionTriggerDuration;
	private static boolean camerasMotionMarkersInitialized = false;
	private static ArrayList<LinkedList<MotionMarker>> camerasMotionMarkers;
	private static long[] camerasMotionMarkTime;
	private static long[] camerasViewTime;
	private static long[] camerasGetTime;
	private static long[] camerasTime;
	private static CAMObject[] camerasStatus;
	private static long[] camerasErrorTime;
	private static boolean[] cameraStaticImage;
	private static boolean[] cameraStaticImageAcquire;
	private static byte[][] thumbsData;
	private static long[] thumbsDataTime;
	private static int[] thumbsDataWidth;
	private static int[] thumbsDataHeight;
	private static String[] thumbsContentType;
	private static long[] thumbsGetTime;

	private static Hashtable<String, String> variables = new Hashtable<String, String>();
	private static Hashtable<String, Long> variablesTime = new Hashtable<String, Long>();

	private static boolean haActiveState;
	private static boolean haForceInactiveState = false;

	static void cameraInitialize() {
		
		if (Configuration.CamerasURL.size() > 0) {			
			camerasData = new byte[Configuration.CamerasURL.size()][];
			camerasDataTime = new long[Configuration.CamerasURL.size()];
			camerasDataWidth = new int[Configuration.CamerasURL.size()];
			camerasDataHeight = new int[Configuration.CamerasURL.size()];
			camerasRotateRadians = new double[Configuration.CamerasURL.size()];
			camerasReport = new String[Configuration.CamerasURL.size()];
			camerasContentType = new String[Configuration.CamerasURL.size()];
			camerasEnabled = new boolean[Configuration.CamerasURL.size()];
			
			camerasMotionMonitor = new Object[Configuration.CamerasURL.size()];
			camerasMotionBeginIndex = new long[Configuration.CamerasURL.size()]; 
			camerasMotionEndIndex = new long[Configuration.CamerasURL.size()];
			camerasTime = new long[Configuration.CamerasURL.size()];
			camerasErrorTime = new long[Configuration.CamerasURL.size()];
			camerasMotionTime = new long[Configuration.CamerasURL.size()];
			camerasMotionTriggerTime = new long[Configuration.CamerasURL.size()];
			camerasMotionTriggerDuration = new long[Configuration.CamerasURL.size()];
			camerasMotionMarkers = new ArrayList<LinkedList<MotionMarker>>();			
			camerasMotionMarkTime = new long[Configuration.CamerasURL.size()];
			
			camerasViewTime = new long[Configuration.CamerasURL.size()]; 			
			camerasGetTime = new long[Configuration.CamerasURL.size()]; 			
			camerasStatus = new CAMObject[Configuration.CamerasURL.size()];
			cameraStaticImage = new boolean[Configuration.CamerasURL.size()];
			cameraStaticImageAcquire = new boolean[Configuration.CamerasURL.size()];
			
			thumbsData = new byte[Configuration.CamerasURL.size()][];
			thumbsDataTime = new long[Configuration.CamerasURL.size()];
			thumbsDataWidth = new int[Configuration.CamerasURL.size()];
			thumbsDataHeight = new int[Configuration.CamerasURL.size()];
			thumbsContentType = new String[Configuration.CamerasURL.size()];
			thumbsGetTime = new long[Configuration.CamerasURL.size()];

			timeStamp = currentTimeUnique();
			
			if (Configuration.CamerasMinFreeSpaceBytes > 0) {		
  		  camerasMinFreeSpaceL1 = (long)(Configuration.CamerasMinFreeSpaceBytes * 1.05);
        camerasMinFreeSpaceL2 = Configuration.CamerasMinFreeSpaceBytes;
			} else {
			  camerasMinFreeSpaceL1 = 2000000000;   /* 2GB default */
			  camerasMinFreeSpaceL2 = 1000000000;
  		  try {
  		  	File motion = new File("motion");	
  		  	File home = new File("raldabex.ini");
  		  	long totalhomespace = home.getTotalSpace();
  		  	long totalmotionspace = motion.getTotalSpace(); 
  		  	// no separate motion volume: limits relative to the home volume size
  		  	if (!motion.exists() || (totalhomespace == totalmotionspace)) {  		  		
            camerasMinFreeSpaceL1 = (long)(totalhomespace * 0.15);
            camerasMinFreeSpaceL2 = (long)(totalhomespace * 0.10);  		  		
  		  	}
  		  } catch (Exception e1) {}
			}
			
			try {
        for (int i=0; i < Configuration.CamerasURL.size(); i++) {
          camerasRotateRadians[i] = Configuration.CamerasRotateRadians.elementAt(i).doubleValue();
  				camerasEnabled[i] = true;
  				camerasMotionMonitor[i] = new Object();
  				camerasMotionBeginIndex[i] = 0;
  				camerasMotionEndIndex[i] = 0;
  				camerasMotionTime[i] = 0;
  				camerasMotionTriggerTime[i] = 0;
  				camerasMotionTriggerDuration[i] = 0;       
  				camerasMotionMarkers.add(new LinkedList<MotionMarker>());
  				camerasMotionMarkTime[i] = 0;
  				camerasViewTime[i] = 0;
  				camerasGetTime[i] = 0;
  				thumbsGetTime[i] = 0;
  				camerasReport[i] = "";
  				camerasStatus[i] = new CAMObject(i);
  				camerasTime[i] = timeStamp;
  				camerasErrorTime[i] = 0; 
  				cameraStaticImage[i] = Configuration.CamerasType.elementAt(i).equalsIgnoreCase("static");
  				cameraStaticImageAcquire[i] = false;
        }
				
				Runnable task = new Runnable() {		public void run() {
				  try {
				    int i = 0;
			      while (i < Configuration.CamerasURL.size()) {
				 	    cameraRestoreMarkers(i);
				 			
				 	    synchronized(timeStampMonitor) {
				 	      timeStamp = currentTimeUnique();
				 			  camerasTime[i] = timeStamp;
					 		  timeStampMonitor.notifyAll();
					 		}
					 		i++;							
  				  } // while
  				  
  				  cameraDropMarkersDB();
  				  
  				  camerasMotionMarkersInitialized = true;
  				  
  				  raldabex.messageLog("Cameras recording enabled - motion markers initialized");					  
				  } catch (Exception e) {
				    raldabex.errorLog("cameraInitialize - Error in camera recording initialization thread: data may be corrupted - " + e);
				  }
				}};
				exec.execute(task);
				
			} catch (Exception e) {
			  raldabex.errorLog("cameraInitialize - Unrecoverable error during camera recording initialization: data may be corrupted - Aborting...");
			  try {
          Thread.sleep(10000);
        } catch (Exception e1) {}
			  System.exit(0);
			}	
		}
	}
	
	private static void cameraRestoreMarkers(int camIndex) {
	  boolean dbfailure = false;
	  LinkedList<MotionMarker> mml = camerasMotionMarkers.get(camIndex); 	  
	  synchronized (raldabexDatabaseSyncMonitor) {	  

  	  try {

    	  getRaldabexDBConnection();		  		    
  		  PreparedStatement istmt = raldabexDatabaseConnection.prepareStatement("select frame from camerasmarkers where camera = ? and time = 0 order by frame");
        istmt.setInt(1, camIndex);
  			ResultSet rs = istmt.executeQuery();
  			long beginidx = rs.next() ? rs.getLong(1) : -1; 
  			long endidx = rs.next() ? rs.getLong(1) : -1;
  			rs.close();
  			if ((beginidx == -1) || (endidx == -1) ||
  			    (cameraRecGet(camIndex, beginidx, 0, 0) == null) ||
  			    (cameraRecGet(camIndex, endidx, 0, 0) == null)) {
  			  dbfailure = true;
  			
  			} else {
    			istmt = raldabexDatabaseConnection.prepareStatement("select frame, time from camerasmarkers where camera = ? and time > 0 order by frame");
          istmt.setInt(1, camIndex);
  			  rs = istmt.executeQuery();
  			  while (rs.next()) {
  			    long t = rs.getLong(2);
  			    mml.add(new MotionMarker(rs.getLong(1), t));
  			    camerasMotionMarkTime[camIndex] = t;
  			  }
  			  rs.close();
  			  camerasMotionBeginIndex[camIndex] = beginidx;
  			  camerasMotionEndIndex[camIndex] = endidx;
				}
  			 
      } catch (SQLSyntaxErrorException e) {
        dbfailure = true;
  		} catch (Exception e) {
        dbfailure = true;
        raldabexDatabaseConnection = null;
        mml.clear();
  			
  		}
    }
	  
	  
    if (dbfailure) {    
      String cameraname = Configuration.getCameraName(camIndex);
      raldabex.messageLog("Recording markers for camera: " + cameraname + " - rebuilding...");              
      
      camerasMotionBeginIndex[camIndex] = 0;
      camerasMotionEndIndex[camIndex] = 0;							
      
      File motion = new File("motion");
      File path = new File(motion, Configuration.getCameraName(camIndex));
      if (path.isDirectory()) {	
        File endFile = setBeginEndIndex(path, 0, 0, camIndex);
        setMotionMarkers(camIndex);
        if (endFile != null)
          camerasMotionTime[camIndex] = endFile.lastModified() * 1000;
      }
      
      raldabex.messageLog("Recording markers for camera: " + cameraname + " - done");
    }		
	}
	
	private static void cameraDropMarkersDB() {
	  try {
        if (raldabexDatabaseConnection != null) {
          raldabexDatabaseConnection.createStatement().execute("drop table camerasmarkers");
        }
      } catch (Exception e) {}
	}
	

	private static File setBeginEndIndex(File f, long parentIndex, int level, int camIndex) {
	  File endFile = null;  
	  try {   	  

    	if (f.isDirectory()) {
    		File [] fa = f.listFiles();
    		for (int i=0; i < fa.length; i++) {
    			
    			if (fa[i].isDirectory()) {    				
    				File newEndFile;    				
    				if (level == 0) 
    					newEndFile = setBeginEndIndex(fa[i], 1000000 * Long.parseLong(fa[i].getName()), 1, camIndex);
    				else if (level == 1)
        			newEndFile = setBeginEndIndex(fa[i], parentIndex + 1000 * Long.parseLong(fa[i].getName()), 2, camIndex);
    				else
    					return null;
    				if (newEndFile != null)
    				  endFile = newEndFile;
    				
    			} else {    			  
    			  
    				try {
        			String sname = fa[i].getName();
        			if (sname.endsWith(".jpg"))
        			  sname = sname.substring(0, sname.length() - 4);
        			long name = Long.parseLong(sname);
        			name = name + parentIndex;
      			  if ((name < camerasMotionBeginIndex[camIndex]) || (camerasMotionBeginIndex[camIndex] == 0))
      			    camerasMotionBeginIndex[camIndex] = name;  			  
      			  if ((name > camerasMotionEndIndex[camIndex]) || (camerasMotionEndIndex[camIndex] == 0)) {
      			    camerasMotionEndIndex[camIndex] = name;
      			    endFile = fa[i]; 
      			  }
    				} catch (Exception e) {}

    			}
    		}
    		return endFile;
    	}
    	
    } catch (Exception e) {
      raldabex.errorLog("Unrecoverable error during camera recording initialization: data may be corrupted - Aborting...");
       try {
        Thread.sleep(10000);
      } catch (Exception e1) {}
      System.exit(0);
    }
	  return null;
	}
	
	private static void setMotionMarkers(int camIndex) {

	  long evTime = 0;
	  long fTime = 0;
	  long gap = 25 * Configuration.CamerasRefreshMillis * (Configuration.CamerasRecordingDroppedFrames.elementAt(camIndex).intValue() + 1);

    for (long f=camerasMotionBeginIndex[camIndex]; f<camerasMotionEndIndex[camIndex]; f++) {
      long l1 = f / 1000000;
      long l2 = (f / 1000) % 1000;
      long l3 = f % 1000;
      File path = new File("motion", Configuration.getCameraName(camIndex) + "/" + l1 + "/" + l2 + "/" + l3 + ".jpg");                            
      if (path.isFile()) {
	        long t = path.lastModified();
          if (cameraStaticImage[camIndex]) {
          
            // static images: one marker per day
            Calendar frameDate = Calendar.getInstance();
            Calendar markDate = Calendar.getInstance();
            frameDate.setTimeInMillis(t);
            markDate.setTimeInMillis(evTime);
            
            if ((frameDate.get(Calendar.YEAR) != markDate.get(Calendar.YEAR)) ||
                (frameDate.get(Calendar.DAY_OF_YEAR) != markDate.get(Calendar.DAY_OF_YEAR))) {             
              camerasMotionMarkers.get(camIndex).add(new MotionMarker(f, t));
              camerasMotionMarkTime[camIndex] = t;
              evTime = t;
            }
            
          } else {    
    	      if ((Math.abs(t - fTime) > gap) || ((t - evTime) > 900000)) {
    	        camerasMotionMarkers.get(camIndex).add(new MotionMarker(f, t));
    	        camerasMotionMarkTime[camIndex] = t;
    	        evTime = t;          
            }
          }
	        fTime = t;      	     
      } 
    }    
	}
	
	public static synchronized long currentTimeUnique() {	  
    long currentTimeMillis = System.currentTimeMillis();
    if (currentTimeMillis == lastCurrentTimeMillis) {
      currentTimeUniqueIncrement++;
      return currentTimeMillis * 1000 + currentTimeUniqueIncrement;
    } else {
      currentTimeUniqueIncrement = 0;
      lastCurrentTimeMillis = currentTimeMillis;
      return currentTimeMillis * 1000;
    }
    
  }
	
	static void haActiveStateSet(boolean active) {
    haActiveState = active;   
    try {
      userCode.haActiveEvent(active);
    } catch (Exception e) {
      raldabex.errorLog("Exception in user event call: haActiveEvent()" + e);
    }
    events.eventsExec("HAACTIVE", 0, 0, null);
  }
  
  static boolean haActiveStateGet() {
    if (Configuration.haMode != 0) {
      return haActiveState;
    } else {
      return true;
    }
  }
  
  static void haForceInactiveStateSet(boolean inactive) {
    if (Configuration.haMode == 1)
      haForceInactiveState = inactive;
  }
  
  static boolean haForceInactiveStateGet() {
    return haForceInactiveState;
  }
  
  static boolean haEventCommandsDisabled() {
    if (Configuration.haMode != 0) {
      if (Configuration.haDisableCommandEvents && !haActiveState)
        return true;
      else
        return false;
    } else {
      return false;
    }
  }
  
  private static Long haBeaconTime;
  
  static void haBeaconTimeSet() {
    haBeaconTime = System.currentTimeMillis();
  }
  
  static long haBeaconTimeGet() {
    return haBeaconTime;
  }
	
	static void haVarsChangeNotify() {
	  if (Configuration.haMode == 1) {
      try {
        byte[] buf = "HA MASTER VARSCHANGED".getBytes();
        DatagramSocket socket = new DatagramSocket();
        DatagramPacket packet = new DatagramPacket(buf, buf.length, Configuration.haSlaveIP, Configuration.SysLogServerPort);
        socket.send(packet);
        socket.close();
      } catch (Exception e) {}
    }
	}
	
	static void haFilesChangeNotify() {
    if (Configuration.haMode == 1) {
      try {
        byte[] buf = "HA MASTER FILESCHANGED".getBytes();
        DatagramSocket socket = new DatagramSocket();
        DatagramPacket packet = new DatagramPacket(buf, buf.length, Configuration.haSlaveIP, Configuration.SysLogServerPort);
        socket.send(packet);
        socket.close();
      } catch (Exception e) {}
    }
  }
	
	private static long haVarsLastTimestamp = 0;
	
  static Vector<String> haVars(long timestamp) {
    Vector<String> items = new Vector<String>();
    
    Enumeration<String> keys = variablesTime.keys();
    while(keys.hasMoreElements()) {
      try {
        String id = keys.nextElement();
        String value;
        long ts;
        
        synchronized (variablesSyncMonitor) {          
          value = variables.get(id);
          ts = variablesTime.get(id).longValue();  
        }
               
        if ((timestamp == 0) || (ts > timestamp))
          items.add(URLEncoder.encode(id, "UTF-8") + " " + ts + " " + URLEncoder.encode(value, "UTF-8"));
      } catch (Exception e) {}
    } // while
    return items;
  }
  
  
  static void haFiles(int recursionlevel, String root, File file, Vector<Boolean> dir, Vector<String> name, Vector<Long> timestamp) {      

    if (root == null)
      root = file.getPath();
    int rootskip = root.length() + 1;
        
    try {
      if (file.isDirectory()) {
        File [] fa = file.listFiles();
        if ((fa.length > 0) && !file.getPath().equals(root)) {
          dir.add(true);
          name.add(file.getPath().substring(rootskip));
          timestamp.add(file.lastModified());          
        }
        for (int i=0; i<fa.length; i++) {        
          String n = fa[i].getName();        
          if (!n.startsWith(".") &&
              ((recursionlevel > 0) || (!n.equals("logs") && !n.equals("motion") && !n.equals("data"))))
            haFiles(recursionlevel+1, root, fa[i], dir, name, timestamp);
        }
      } else {
        if (file.isFile()) {
          String fname = file.getName();
          if (!fname.startsWith(".")) {
            dir.add(false);
            name.add(file.getPath().substring(rootskip));
            timestamp.add(file.lastModified());         
          }
        }
      }
    } catch (Exception e) {}
  }
  
  

  private static long haVarsSyncTime = 0;
    
  static void haVarsSync(boolean force) {
    Vector<String> items = new Vector<String>(); 
    
    if (Configuration.haMode != -1)
      return;

    long t = System.currentTimeMillis();
    if (!force && (t < (haVarsSyncTime + 30000)))
      return;
    haVarsSyncTime = t;
    
    synchronized (haSyncMonitor) {          
      try {
        URL havarslist = new URL("http", Configuration.haMasterIP.getHostAddress(), Configuration.HTTPServerPort, "/x/havarslist?" + haVarsLastTimestamp);      
        
        
        URLConnection uc = havarslist.openConnection();
        uc.setConnectTimeout(3000); // connect timeout in ms
        uc.setReadTimeout(3000); // socket read timeout in ms
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));             

        String line;
        Boolean commit = false;

        for (line = reader.readLine(); line != null && line.length() > 0; line = reader.readLine())
          if (line.equals("***END***"))
            commit = true;
          else
            items.add(line);
        reader.close(); 

        if (commit) {          
          for (int i=0; i<items.size(); i++) {    
            String[] sa = items.elementAt(i).split(" ");
            String name = URLDecoder.decode(sa[0], "UTF-8");
            String value;
            if (sa.length == 2)
              value = "";
            else
              value = URLDecoder.decode(sa[2], "UTF-8");
            long time = Long.parseLong(sa[1]);
            
            if (time > haVarsLastTimestamp)
              haVarsLastTimestamp = time;
            
            varSet(name, value);
          }
        }
        
      } catch (Exception e) {} 
    }
  }
	
}
