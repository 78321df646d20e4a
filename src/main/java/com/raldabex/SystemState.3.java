package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared system state: device values, DMX channels, sun position, daylight and power,
 * plus the high-availability file synchronisation with a master.
 */
class SystemState {

 // Centralized devices' state
 static class Device {
  String family;
  int type;
  String id;
  String value;
  long time;
  int function;
  boolean crosscheck;
  String comment;
  
  Device(int type, String family,String id,long time) {
   this.type=type;
   this.family=family;
   this.id=id;
   this.value="-1";
   this.time=time;	
   this.function=-1;
   this.crosscheck=false;
   this.comment="";
  }

  Device(int type, String family,String id,String value,long time,int function,String comment,boolean crosscheck) {
   this.type=type;
   this.family=family;
   this.id=id;
   this.value=value==null ? "unknown" : new String(value);
   this.time=time;  
   this.function=function;
   this.crosscheck=crosscheck;
   this.comment= comment==null ? "" : new String(comment);
  }
 }
 
 // Background threads cached pool
 private final static Executor exec=Executors.newCachedThreadPool();

 // Monitors
 private static Object timeStampMonitor=new Object();
 private static Object haSyncMonitor=new Object();
 
 // System global state, changed with setter methods 
 public static long timeStamp=0;
 private static long dmxStamp=0; // DMX by-pass
 private static long runTimeStamp=0;
 private static long startTimeStamp=0;
 private static int daylight=-1;
 private static Hashtable<String,Device> devices=new Hashtable<String,Device>();
 private static int[] dmxDevice; // DMX channels state
 private static int[] dmxDeviceMem; // DMX memory state
 private static long[] dmxDeviceTime; // DMX channel update
 private static int[] dmxDeviceMode; // DMX status
 private static int power;
 private static int sunAzimuth=-1;
 private static int sunElevation=-1;

 // HA files sync (master on slave)
 private static long haFilesSyncTime=0;
 public static boolean exitRequest=false;

 static void haFilesSync(boolean force) {  
  if ((Configuration.haMode!=-1) || (Configuration.haDisableFilesSync)) return;
  // Controlled to be executed max 1 time every 5 minutes unless forced
  long t=System.currentTimeMillis();
  if (!force && t<haFilesSyncTime+300000) return;
  haFilesSyncTime=t;
  boolean changed=false;
  boolean keysdatafound=false;
  
  // Local files
  Vector<Boolean> dirLocal=new Vector<Boolean>();
  Vector<String> nameLocal=new Vector<String>();
  Vector<Long> timestampLocal=new Vector<Long>();

  // Master's files
  Vector<Boolean> dirRemote=new Vector<Boolean>();
  Vector<String> nameRemote=new Vector<String>();
  Vector<Long> timestampRemote=new Vector<Long>();

  synchronized(haSyncMonitor) {
   try {
    // Populate local files list
    haFiles(0,null,new File("."),dirLocal,nameLocal,timestampLocal);
    // Get the master files list and populate related remote (master) structures
    URL hafileslist=new URL("http",Configuration.haMasterIP.getHostAddress(),Configuration.HTTPServerPort,"/x/hafileslist");
    URLConnection uc=hafileslist.openConnection();
    uc.setConnectTimeout(3000);
    uc.setReadTimeout(3000);
    BufferedReader reader=new BufferedReader(new InputStreamReader(uc.getInputStream()));
    long remoteStartTs=Long.parseLong(reader.readLine()); // remote start timestamp
    Boolean commit=false;
    for(String line = reader.readLine(); line!= null && line.length()>0; line=reader.readLine()) {
     if (line.equals("*0 ***END***")) {
      commit=true;
     } else {
      int i=line.indexOf(' ');
      dirRemote.add(line.charAt(0)=='D');
      timestampRemote.add(Long.parseLong(line.substring(1,i)));
      String n=line.substring(i+1);
      nameRemote.add(n);
      if ("keys.data".equals(n)) keysdatafound=true;
     }
    }
    reader.close();
    // The whole list was received correctly, so do a check comparing local and remote
    if (commit && (nameRemote.size()>0)) {
     for (int i=0; i<nameRemote.size(); i++) {
      String name=nameRemote.elementAt(i);
      if (!haPathInBase(name)) continue;
      long ts=timestampRemote.elementAt(i);
      int li=nameLocal.indexOf(name);
      if (li==-1) { // local does not exist, try to create it using the master's version
       if (dirRemote.elementAt(i)) { // add it as directory (if it does not already exist)
        int psep=name.lastIndexOf(File.pathSeparator);
        if (psep!=-1) {
         name=name.substring(psep+1);
        }
        File dir=new File(name);
        dir.mkdir();
        changed=true;
       } else { // load it from the master unless it is in the kill files list
        // and not older than the master's start
        if ((remoteStartTs>ts) || (Configuration.AutoKillFiles.indexOf(name)==-1)) {
         if (haRemoteFileLoadUpdate(name,ts)) changed=true;
        }
       }
      } else { // local exists, so check the timestamp and if needed update from master
       if ( (ts>timestampLocal.elementAt(li)) && (!dirLocal.elementAt(li)) ) {
        // file (not directory), loaded unless it is in the kill files list
        // and not older than the master's start
        if ((remoteStartTs>ts) || (Configuration.AutoKillFiles.indexOf(name)==-1)) {
         if (haRemoteFileLoadUpdate(name,ts)) changed=true; 
        }
       }
       // Remove the existing local in order to do the last step with locals not existing on the master
       dirLocal.remove(li);
       nameLocal.remove(li);
       timestampLocal.remove(li);
      }
     }
     // The last step: loop through remaining locals and delete them
     for (int i=nameLocal.size()-1; i>=0; i--) {
      String name=nameLocal.elementAt(i);
      if ("keys.master.data".equals(name)) {
       if (!keysdatafound) {
        raldabex.messageLog("haFilesSync - delete ["+name+"]");
        File f=new File(name);
        f.delete();
        changed=true;
        Access.reloadKeys();
       }
      } else if (!"keys.data".equals(name)) {
       raldabex.messageLog("haFilesSync - delete ["+name+"]");
       File f=new File(name);
       f.delete();
       changed=true;
      }
     }
     if (changed) raldabex.messageLog("haFilesSync - files synchronized from master");
    }
   } catch (Exception e) {
    // No log entries
   }
  }
 }
 
 private static boolean haPathInBase(String name) {
  try {
   java.nio.file.Path base=new File(".").toPath().toAbsolutePath().normalize();
   return base.resolve(name).normalize().startsWith(base);
  } catch (Exception e) {
   return false;
  }
 }

 private static boolean haRemoteFileLoadUpdate(String name,long timestamp) {
  int mode=0;
  String rename=null;
  try {
   if (!haPathInBase(name)) return false;
   if (name.indexOf(File.pathSeparator)==-1) {
    if (name.equals("raldabex.ini")) {
     if (!new File("raldabex.slavediff.ini").canRead()) return false;
     rename="raldabex.master.ini";
     mode=4;
    } else if (name.startsWith("console.log")) {
     return false;
    } else if (name.equals("raldabex.keys")) {
     return false;
    } else if (name.equals("keys.data")) {
     if (Configuration.haClientSessionsFailover) {
      rename="keys.master.data";
      mode=3;
     }
    } else if (name.equals("license.txt")) {
     return false;
    } else if (name.endsWith(".so")) {
     return false;
    } else if (name.endsWith(".jnilib")) {
     return false;
    } else if (name.equals("access.ini")) {
     mode=1;
    } else if (name.equals("scheduler.ini")) {
     mode=2;
    } else if (name.equals("raldabex.slavediff.ini")) {
     mode=4;
    } else if (name.equals("data_backup/raldabex.zip")) {
     if (Configuration.haDatabaseSlaveSync && Configuration.raldabexDatabaseBackupConsolidation) {
      mode=5; // restore the master's database after restart
     }
    } else if (name.equals("timers.data")) {
     raldabex.messageLog("haRemoteFileLoadUpdate - Loading file from master ["+name+"]");
     URL hafile=new URL("http",Configuration.haMasterIP.getHostAddress(),Configuration.HTTPServerPort,"/x/hafile/timers.data");
     URLConnection uc=hafile.openConnection();
     uc.setConnectTimeout(3000);
     uc.setReadTimeout(3000);
     Properties p=new Properties();
     p.load(uc.getInputStream());
     Enumeration<?> e=p.propertyNames();
     while (e.hasMoreElements()) {
      String key=e.nextElement().toString();
      String[] sap=p.getProperty(key,"").split("[ ,;]+");
      userTimerSet(key,Integer.parseInt(sap[1]),Integer.parseInt(sap[2]),Integer.parseInt(sap[3]),sap[4]);
      userTimerSetMode(key,Integer.parseInt(sap[0])==1);
      File f=new File("timers.data");
      f.setLastModified(timestamp);
     }
     return true;
    } 
   }
   raldabex.messageLog("haRemoteFileLoadUpdate - Loading file from master ["+name+"]");
   URL hafile=new URL("http",Configuration.haMasterIP.getHostAddress(),Configuration.HTTPServerPort,"/x/hafile/"+URLEncoder.encode(name,"UTF-8"));
   URLConnection uc=hafile.openConnection();
   uc.setConnectTimeout(3000);
   uc.setReadTimeout(3000);
   int contentLength=uc.getContentLength();
   if (contentLength<0) {
    raldabex.errorLog("haRemoteFileLoadUpdate - Error reading file from master ["+name+"]");
    return false;
   }
   byte[] data=new byte[contentLength];
   int off=0;
   if (contentLength>0) {
    InputStream bin=new BufferedInputStream(uc.getInputStream(),contentLength);
    for (int r;off<contentLength;off+=r) {
     r=bin.read(data,off,data.length-off);
     if (r==-1) {
      bin.close();
      return false;
     }
    }
    bin.close();
   }
   if (off==contentLength) {
    File f=new File(rename==null ? name : rename);
    FileOutputStream fo=new FileOutputStream(f);
    fo.write(data);
    fo.close();
    f.setLastModified(timestamp);
    switch(mode) {
     case 1: Access.accessFileCheckLoad(false); break;
     case 2: UserScheduler.load(); break;
     case 3: Access.reloadKeys(); break;
     case 4: haRaldabexIniUpdateFromMaster(); break;
     case 5: {
      File dataBackupDir=new File("data_backup");
      File dataRestoreNowDir=new File("data_restore_now");
      FileServer.delete(dataRestoreNowDir,true);
      FileServer.copy(dataBackupDir,dataRestoreNowDir);
      raldabex.messageLog("haRemoteFileLoadUpdate - master's database will be restored after restart");
      exitRequest=true;
     } break;
    }
   } else {
    raldabex.errorLog("haRemoteFileLoadUpdate - Error reading file from master ["+name+"]");
    return false;
   }
   
   
  } catch (Exception e) {
   raldabex.errorLog("haRemoteFileLoadUpdate - Exception reading file from master ["+name+"]");
   return false;
  }
  return true;
 }

 static boolean haRaldabexIniUpdateFromMaster() {
  File hsycomasterini=new File("raldabex.master.ini");
  File hsyslavediffini=new File("raldabex.slavediff.ini");
  Properties differences=new Properties();
  boolean firstLine=true;
  try {
   FileInputStream dfis=new FileInputStream(hsyslavediffini);
   differences.load(dfis);
   dfis.close();
   if (differences.size()>0) {
    BufferedReader masterin=new BufferedReader(new FileReader(hsycomasterini));
    StringWriter sw=new StringWriter();
    PrintWriter out=new PrintWriter(sw,true);
    String line;
    while((line=masterin.readLine())!=null) {
     if (!firstLine) out.println();
     else firstLine=false;
     String[] linea=line.split("=",2);
     if (linea.length==0) {
      out.print(line);
     } else {
      String left=linea[0].trim();
      String difference=differences.getProperty(left);       
      if (difference==null) {
       out.print(line);
      }	else {
       if (difference.length()>0) {
        out.print(left+" = "+difference);
        differences.remove(left);
       }	else {
        differences.remove(left);
       }
      }
     }
    }
    masterin.close();
    for (String key: differences.stringPropertyNames()) {
     out.println(key+" = "+differences.getProperty(key));
    }
    out.println();
    FileServer.upload("raldabex.ini",sw.toString());
    out.close();
    sw.close();
    return true;
   }
  } catch(Exception e) {
   return false;
  }
  return false;
 }
 
 public static void daylightSet(boolean day) {
  if (daylight==-1) {
   daylight=day ? 1 : 0;
  } else {
   if (day) {
    if (daylight!=1) {
     daylight=1;
     Runnable task=new Runnable() {
      public void run() {
       try { userCode.DaylightEvent(true); } catch (Exception e) { raldabex.errorLog("Exception in user event call: DaylightEvent(true) - "+e); }
       events.eventsExec("DAY",0,0,null);
      }
     };
     exec.execute(task);
    }
   } else {
    if (daylight!=0) {
     daylight=0;
     Runnable task=new Runnable() {
      public void run() {
       try { userCode.DaylightEvent(false); } catch (Exception e) { raldabex.errorLog("Exception in user event call: DaylightEvent(false) - "+e); }
       events.eventsExec("NIGHT",0,0,null);
      }
     };
     exec.execute(task);
    }
   }
  }
 }

 public static int daylightGet() {
  return daylight;
 }

 public static void runTimeStampSet(long ts) {
  runTimeStamp=ts;
 }
 public static long runTimeStampGet() {
  return runTimeStamp;
 }
 public static void startTimeStampSet(long ts) {
  startTimeStamp=ts;
 }
 public static long startTimeStampGet() {
  return startTimeStamp;
 }
 
 // Device update: creates the device on first use, otherwise updates it
 public static void deviceSet(boolean check,int function,String device,String state,String comment) {
  synchronized(timeStampMonitor) {
   Device dev=devices.get(device);
   if (dev==null) {
    int s=device.indexOf('.');  
    if (s==-1) return; // silently ignore device without index
    String gateway=device.substring(0,s);
    String devid=device.substring(s+1);
    int ioindex=Configuration.ioServers.indexOf(gateway);
    int type=ioindex!=-1 ? Configuration.ioServersType.elementAt(ioindex) : -1;
    timeStamp=currentTimeUnique();
    dev=new Device(type,gateway,devid,state,timeStamp,function,comment,check);
    devices.put(device,dev);
    timeStampMonitor.notifyAll();
   } else {
    if (function!=-1) dev.function=function;
    if (check) {
     dev.crosscheck=true;
    } else {
     if (dev.crosscheck) dev.crosscheck=false;
    }
    // Update the device value only if it differs
    if ((dev.value==null) || (!(dev.value.equals(state)) )) {
     dev.value=state==null ? "unknown" : new String(state);
     timeStamp=currentTimeUnique();
     dev.time=timeStamp;
     timeStampMonitor.notifyAll();
    }  
   }
  }
 }
 
 public static String deviceGet(String device) {
  return devices.get(device).value;
 }
 
 public static int deviceFunctionGet(String device) {
  try {
   return devices.get(device).function;
  } catch(Exception e) {
   return -1;
  }
 }

 public static String deviceCommentGet(String device) {
  return devices.get(device).comment;
 }

 public static Vector<String> deviceListofChanged(long timestamp) {
  Vector<String> list=new Vector<String>();
  Enumeration<String> e = devices.keys();
  while (e.hasMoreElements()) {
   String key=e.nextElement();
   Device dev=devices.get(key);
   if ((dev.time>timestamp) && (dev.value!=null))  list.add(key);
  }
  return list;
 }

 public static Vector<String> deviceListDetected() {
  Vector<String> d=new Vector<String>();
  Enumeration<String> e = devices.keys();
  while (e.hasMoreElements()) {
   String key=e.nextElement();
   Device dev=devices.get(key);
   if ((dev.value!=null) && (!(dev.value.equals("-1"))) )  d.add(key);
  }
  return d;
 }

 public static void powerSet(int p) {
  int userP=userCode.PowerEvent(p);
  int newP=userP<0? p : userP;
  boolean change;
  synchronized(timeStampMonitor) {
   if (newP!=power) {
    change=true;
    power=newP;
    timeStamp=currentTimeUnique();
    timeStampMonitor.notifyAll();
   } else change=false;
  }
  if (change) {
   int fp=newP;
   Runnable task=new Runnable() {
    public void run() {
     events.eventsExec("POWER",fp,0,null);
    }
   };
   exec.execute(task);
  }
 }
 
 public static long powerGet() {
  return power;
 }
 
 public static void sunPositionSet(int azimuth,int elevation) {
  sunAzimuth=azimuth;
  sunElevation=elevation;
 }
 public static int sunAzimuthGet() {
  return sunAzimuth;
 }
 public static int sunElevationGet() {
  return sunElevation;
 }
 
 public static boolean dmxBusStatus(int dmxIndex) {
  int off;
  Socket kissSocket=null;
  InetSocketAddress kissInetAddress=null;
  OutputStream out=null;
  BufferedInputStream bin=null;
  byte[] data=new byte[513];
  byte[] status=new byte[513];
  int offset=dmxIndex*1000; // Always 1000 for each DMX server
  
  try {
   kissInetAddress=Configuration.dmxServersTCPSocket.elementAt(dmxIndex);
  } catch (Exception e) { raldabex.errorLog("dmxBusStatus - Exception for DMX Server ["+dmxIndex+"] - "+e); return false; }
  try {
   kissSocket=new Socket();
   kissSocket.connect(kissInetAddress,3000);
   kissSocket.setSoTimeout(10000);
   out=kissSocket.getOutputStream();
   bin=new BufferedInputStream(kissSocket.getInputStream());
   out.write(172);
   for (off=0;off<513;) {
    int r=bin.read(data,off,data.length-off);
    if (r==-1) return false;
    off+=r;
   }
   out.write(179);
   for (off=0;off<513;) {
       int r=bin.read(status,off,status.length-off);
       if (r==-1) return false;
       off+=r;
   }
   int i;
   synchronized(timeStampMonitor) {
    timeStamp=currentTimeUnique();
    dmxStamp=timeStamp;
    i=1;
   }
   for (; i<=512;i++) {
    int c=i+offset;
    int value=userCode.DmxFilter(c,data[i]&0xff,true);
    dmxDevice[c]=value;
    dmxDeviceMem[c]=value==0? 255 : value;
    dmxDeviceMode[c]=status[i]==1 ? -3 : 0;
    dmxDeviceTime[c]=timeStamp;
   }
  } catch (Exception e) {
   raldabex.errorLog("dmxBusStatus - Generic exception - "+e.getLocalizedMessage()); return false; 
  } finally {
   try { bin.close(); } catch (Exception e) {}
   try { out.close(); } catch (Exception e) {}
   try { kissSocket.close(); } catch (Exception e) {}
  }
  return true;
 }
 
 // Only for Init phase (without events)
 public static void dmxSetInit(int device,int state) {
  synchronized(timeStampMonitor) {
   timeStamp=currentTimeUnique();
   dmxStamp=timeStamp;
   int[] dmxDeviceMem=SystemState.dmxDeviceMem;
   dmxDevice[device]=state;
   dmxDeviceMem[device]=state;
   dmxDeviceMode[device]=0;
   dmxDeviceTime[device]=timeStamp;
  }
 }
 
 public static void dmxSet(int device,int state) {
  int c;
  int s;
  int oldstate;
  synchronized(timeStampMonitor) {
   if (dmxDeviceMode[device]==0) {
    if ((dmxDevice[device]>=0) && (state>=0)) {
     if (dmxDeviceMem[device]!=state) {
      dmxDeviceMem[device]=state;
     }
     if (dmxDevice[device]!=state) {
      oldstate=dmxDevice[device];
      timeStamp=currentTimeUnique();
      dmxDevice[device]=state;
      dmxDeviceMode[device]=0;
      dmxStamp=timeStamp; // DMX bypass
      dmxDeviceTime[device]=timeStamp;
      c=device;
      s=state;
      Runnable task=new Runnable() {
       public void run() {
        try { userCode.DmxEvent(c,s); } catch (Exception e) { raldabex.errorLog("Exception in user event call: dmxSet(channel, state) - "+e); }
        events.eventsExec("DMX"+c,s,oldstate,null);
       }
      };
      exec.execute(task);
      timeStampMonitor.notifyAll();
     }
    } else if ((dmxDevice[device]>0) && (state==-1)) {
     // Turn off
     int currentstate=dmxDevice[device];
     if (currentstate!=0) {
      timeStamp=currentTimeUnique();
      dmxDevice[device]=0;
      dmxDeviceMode[device]=0;
      dmxDeviceMem[device]=currentstate;
      dmxStamp=timeStamp; // DMX bypass
      dmxDeviceTime[device]=timeStamp;
      timeStampMonitor.notifyAll();
      c=device;
      Runnable task=new Runnable() {
       public void run() {
        try { userCode.DmxEvent(c,0); } catch (Exception e) { raldabex.errorLog("Exception in user event call: DmxEvent(channel, 0) - "+e); }
        events.eventsExec("DMX"+c,0,currentstate,null);
       }
      };
      exec.execute(task);
     }
    }
   }
  }
 }
 
}
