package com.raldabex;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class SystemState {

    static class Device {
        String family;
        int type;
        String id;
        String value;
        long time;
        int function;
        boolean crosscheck;
        String comment;

        Device(int type, String family, String id, long time) {
            this.type = type;
            this.family = family;
            this.id = id;
            value = "-1";
            this.time = time;
            function = -1;
            crosscheck = false;
            comment = "";
        }

        Device(int type, String family, String id, String value, long time, int function, String comment,
                boolean crosscheck) {
            this.type = type;
            this.family = family;
            this.id = id;
            this.value = value == null ? "unknown" : new String(value);
            this.time = time;
            this.function = function;
            this.crosscheck = crosscheck;
            this.comment = comment == null ? "" : new String(comment);
        }
    }

    private static final Executor exec = Executors.newCachedThreadPool();
    private static Object timeStampMonitor = new Object();
    public static long timeStamp = 0;
    public static long ioStamp = 0;
    private static long runTimeStamp = 0;
    private static long startTimeStamp = 0;
    
    private static int daylight = -1;

    private static Hashtable<String, Device> devices = new Hashtable<String, Device>();
    private static int [] dmxDevice;
    private static long[] dmxDeviceTime;
    private static int [] dmxDeviceMode;
    private static Hashtable<String, String> ioDevice = new Hashtable<String, String>();
    private static Hashtable<String, Long> ioDeviceTime = new Hashtable<String, Long>();
    private static String[] camerasReport;
    private static long[] camerasMotionBeginIndex;
    private static long[] camerasMotionEndIndex;
    private static long[] camerasMotionTime;
    private static long[] camerasTime;
    
    private static Hashtable<String, UIObject> uiObjects = new Hashtable<String, UIObject>();
    private static Hashtable<String, Hashtable<String, UIObject>> uiSessionObjects = new Hashtable<String, Hashtable<String, UIObject>>();
    private static Hashtable<String, Long> uiSessionTime = new Hashtable<String, Long>();
    private static Hashtable<String, String> uiSessionPage = new Hashtable<String, String>();
    private static Vector<InetAddress> locationIP = new Vector<InetAddress>();
    private static Vector<Integer> locationZoneId = new Vector<Integer>();
    private static Vector<Long> locationZoneTime = new Vector<Long>();
    private static Hashtable<String, RaldabexTimer> userTimers = new Hashtable<String, RaldabexTimer>();
    private static long systemtopoTime = 0;
    private static String AudioServerWebTime = null;
    
    static String JSONStateGet (String use, String sesid, String page, String scopes, String filter, long ts, InetAddress clientIP, boolean wait) {
        String sessionid = null;
        if (use != null) {
            if (sesid != null) {
                if (sesid.equals("latest")) {
                    long latest = 0;
                    page = null;
                    Enumeration<String> keys = uiSessionObjects.keys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        if (key.startsWith(use)) {
                            Long t = uiSessionTime.get(key);
                            if (t != null) {
                                if (t > latest) {
                                    latest = t;
                                    sessionid = key;
                                }
                            }
                        }
                    }
                }
                else {
                    sessionid = use + "/" + sesid;
                }
                // check for page change
                if (page != null) {
                    String lastpage = uiSessionPage.get(sessionid);
                    if (!page.equals(lastpage)) {
                        uiSessionPage.put(sessionid, page);
                        final String clientAddress = clientIP.getHostAddress();
                        final String sessionCopy = new String(sessionid);
                        final String userName = Access.getUserId(use);
                        final String pa[] = page.split("[\\/]");
                        Runnable task = new Runnable() {
                            public void run() {
                                try {
                                    userCode.pageEvent(clientAddress, sessionCopy, userName, pa[0], pa[1]);
                                } catch (Exception e) {
                                }
                                try {
                                    events.eventsExec("PAGE" + pa[0] + "=" + pa[1], 0, 0, null, sessionCopy);
                                } catch (Exception e) {
                                }
                            }
                        };
                        exec.execute(task);
                    }
                }
            } else {
                sessionid = use;
            }
        }
        HashSet<String> filterSet = null;
        if (filter != null) {
            filterSet = new HashSet<String>();
            String [] fa = filter.split("[\\,]");
            for (int i=0; i<fa.length; i++) filterSet.add(fa[i]);
        }
        long initialTimeStamp;
        Hashtable<String, UIObject> sessiondata = null;
        Vector<Hashtable<String, UIObject>> scopedata = null;
        Vector<Long> scopetime = null;
        synchronized(timeStampMonitor) {
            if (ts > 0 && wait && timeStamp <= ts) try {
                timeStampMonitor.wait(10000L);
            } catch (InterruptedException e) {
            }
            initialTimeStamp = timeStamp;
            if (sessionid != null) {
                sessiondata = uiSessionObjects.get(sessionid);
                if (sessiondata != null) {
                    if (sessiondata.size() > 0) uiSessionTime.put(sessionid, System.currentTimeMillis());
                    else {
                        uiSessionObjects.remove(sessionid);
                        // clear user state async
                        final String sessionCopy = new String(sessionid);
                        Runnable task = new Runnable() {
                            public void run() {
                                try {
                                    userCode.uiClearEvent(sessionCopy);
                                } catch (Exception e) {
                                }
                            }
                        };
                        exec.execute(task);
                    }
                }
            }
            // check scopes
            if (scopes != null) {
                String [] sa = scopes.split(",");
                scopedata = new Vector<Hashtable<String, UIObject>>(sa.length);
                scopetime = new Vector<Long>(sa.length);
                for (int i=0; i<sa.length; i++) {
                  try {
                    int sep = sa[i].indexOf(':');
                    String scopeid = URLDecoder.decode(sa[i].substring(0, sep),"UTF-8");
                    Hashtable<String, UIObject> scopeobjects = uiSessionObjects.get(scopeid);
                    if (scopeobjects != null) {
                        if (scopeobjects.size() > 0) {
                            scopedata.add(scopeobjects);
                            scopetime.add(Long.parseLong(sa[i].substring(sep + 1)));
                            if (!scopeid.endsWith("!")) uiSessionTime.put(scopeid, System.currentTimeMillis());
                        }
                        else {
                            uiSessionObjects.remove(scopeid);
                            // clear user state async
                            final String scopeCopy = new String(scopeid);
                            Runnable task = new Runnable() {
                                public void run() {
                                    try {
                                        userCode.uiClearEvent(scopeCopy);
                                    } catch (Exception e) {
                                    }
                                }
                            };
                            exec.execute(task);
                        }
                    }
                  }
                  catch (Exception e) {
                  }
                }
            }
        }

        // create string buffers for output of data 
        StringBuffer retJSON = new StringBuffer("\r\n{\"hsycostate\":{\r\n\"timestamp\":");
        StringBuffer location = new StringBuffer();
        StringBuffer devs = new StringBuffer("\r\n\"devices\":{");
        StringBuffer dmx = new StringBuffer("\r\n\"dmx\":{");
        StringBuffer cameras = new StringBuffer("\r\n\"cameras\":{");
        StringBuffer timers = new StringBuffer("\r\n\"timers\":{");
        StringBuffer uiobjs = new StringBuffer("\r\n\"ui\":{");
        StringBuffer videostreams = new StringBuffer("\r\n\"videostreams\":");
        if (ts > -1) {
            // check devices status
            Enumeration<String> e = devices.keys();
            while (e.hasMoreElements()) {
                String devkey = e.nextElement();
                Device dev = devices.get(devkey);
                if (dev.time > ts && dev.value != null) {
                    if (filterSet == null || filterSet.contains(devkey)) {
                        devs.append("\"" + devkey + "\":" + JSONObject.quote(dev.value) + ",");
                    }
                }
            }
            
            // check ui objects
            if (sessiondata == null) {
                e = uiObjects.keys();
                while (e.hasMoreElements()) {
                    String k = e.nextElement();
                    if (uiObjects.get(k).time > ts) {
                        try {
                            if (filterSet == null || uiNameMatch(k, filterSet)) uiobjs.append("\"" + k + "\":\"" + URLEncoder.encode(uiObjects.get(k).value,"UTF-8").replace('+', ' ') + "\",");
                        } catch (Exception e1) {
                        }
                    }
                }
            } else {
                Enumeration<String> f = uiObjects.keys();
                while (f.hasMoreElements()) {
                    String k = f.nextElement();
                    if (uiObjects.get(k).time > ts && (!sessiondata.containsKey(k) || sessiondata.get(k).value == null)) {
                        try {
                            if (filterSet == null || uiNameMatch(k, filterSet)) uiobjs.append("\"" + k + "\":\"" + URLEncoder.encode(uiObjects.get(k).value, "UTF-8").replace('+', ' ') + "\",");
                        } catch (Exception e1) { }
                    }
                }
                Enumeration<String> g = sessiondata.keys();
                while (g.hasMoreElements()) {
                    String k = g.nextElement();
                    if (sessiondata.get(k).time > ts) {
                        try {
                            String value = sessiondata.get(k).value;
                            if (filterSet == null || uiNameMatch(k, filterSet)) {
                                if (value != null) uiobjs.append("\"" + k + "\":\"" + URLEncoder.encode(value, "UTF-8").replace('+', ' ') + "\",");
                                else {
                                    uiobjs.append("\"" + k + "\":\"" + URLEncoder.encode(uiObjects.get(k).value,"UTF-8").replace('+', ' ') + "\",");
                                }
                            }
                        } catch (Exception e1) { }
                    }
                }
            }
            if (scopedata != null) {
                for (int i=0; i<scopedata.size(); i++) {
                    Hashtable<String, UIObject> scopeobjects = scopedata.elementAt(i);
                    long scopets = scopetime.elementAt(i);
                    Enumeration<String> g = scopeobjects.keys();
                    while (g.hasMoreElements()) {
                        String k = g.nextElement();
                        if (scopeobjects.get(k).time > scopets) {
                            if (uiObjects == null || !uiObjects.containsKey(k)) {
                                if (sessiondata == null || !sessiondata.containsKey(k)) {
                                    try {
                                        if (filterSet == null || uiNameMatch(k, filterSet)) uiobjs.append("\"" + k + "\":\"" + URLEncoder.encode(scopeobjects.get(k).value,"UTF-8").replace('+', ' ') + "\",");
                                    } catch (Exception e1) { }
                                }
                            }
                        }
                    }
                }
            }
            // check DMX devices status
            for(int i=1; i<dmxDevice.length; i++) {
                if (dmxDeviceTime[i] > ts) {
                    if (dmxDevice[i] != -1 && (dmxDeviceMode[i] != 0) && (dmxDeviceMode[i] != -4)) {
                        dmx.append("\"" + Integer.toString(i) + "\":" + Integer.toString(1000 + dmxDevice[i]) + ",");
                    }
                    else {
                        dmx.append("\"" + Integer.toString(i) + "\":" + Integer.toString(dmxDevice[i]) + ",");
                    }
                }
            }
            // check cameras
            for(int i=0; i<Configuration.CamerasURL.size(); i++) {
                if (camerasTime[i] > ts) {
                    cameras.append("\"" + Configuration.getCameraName(i) + "\":[");
                    cameras.append(Long.toString(camerasMotionTime[i]) + ",");
                    cameras.append(Long.toString(camerasMotionBeginIndex[i]) + ",");
                    cameras.append(Long.toString(camerasMotionEndIndex[i]) + ",\"");
                    cameras.append(camerasReport[i] + "\"],");
                }
            }
            // check timers
            Enumeration<RaldabexTimer> e2 = userTimers.elements();
            while (e2.hasMoreElements()) {
                RaldabexTimer ht = e2.nextElement();
                if (ht.getTimestamp() > ts) {
                    timers.append("\"" + ht.getName() + "\":[");
                    timers.append(ht.getMode() ? "1," : "0,");
                    timers.append(ht.getState() ? "1," : "0,");
                    timers.append(Integer.toString(ht.getHour()) + ",");
                    timers.append(Integer.toString(ht.getMin()) + ",");
                    timers.append(Integer.toString(ht.getDuration()) + ",");
                    boolean [] days = ht.getDays();
                    int d = 0;
                    for (int j=0; j<days.length; j++) {
                        if (days[j]) {
                            d = d * 10 + j + 1;
                        }
                    }
                    timers.append(Integer.toString(d) + "],");
                }
            }
            String beaconzone = locationBeaconGetZone(sessionid);
            if (beaconzone != null) {
                location.append("\r\n\"location\":\"");
                location.append(beaconzone.toLowerCase());
                location.append("\",");
            }
            // device location info
            int ci = locationIP.indexOf(clientIP);
            long t = ((ci >= 0) ?  locationZoneTime.elementAt(ci) : 0);
            if ((ci < 0) || ((ts >= (t + (10 * 60 * 60 * 1000L * 1000L))) && t != 0)) {
                locationClientSetIP(clientIP);
            } else {
                int z = locationZoneId.elementAt(ci);
                if (z >= 0) {
                    if (beaconzone == null) {
                        location.append("\r\n\"location\":\"");
                        location.append(Configuration.Locations.elementAt(z));
                        location.append("\",");
                    }
                }
            }
            if (sessionid != null) {
                String videostreamslist = getVideoStreamsList(sessionid);
                if (videostreamslist.length() == 0) videostreams.append("null");
                else {
                    videostreams.append('[');
                    videostreams.append(videostreamslist);
                    videostreams.append("]");
                }
            }
            else videostreams.append("null");
        } else {
            videostreams.append("null");
            // create null cameras
            initialTimeStamp = 0;
            for(int i=0; i<Configuration.CamerasURL.size(); i++) {
                if (camerasTime[i] > ts) {
                    cameras.append("\"" + Configuration.getCameraName(i) + "\":[0,0,0],");
                }
            }
            // create null timers
            Enumeration<RaldabexTimer> e1 = userTimers.elements();
            while (e1.hasMoreElements()) {
                RaldabexTimer ht = e1.nextElement();
                timers.append("\"" + ht.getName() + "\":[0,0,0,0,0,0],");
            }
        }
        // empty sections handle
        if (devs.charAt(devs.length() - 1) == '{') {
            devs.deleteCharAt(devs.length() - 1);
            devs.append("null");
        } else {
            devs.deleteCharAt(devs.length() - 1);
            devs.append("}");
        }
        if (dmx.charAt(dmx.length() - 1) == '{') {
            dmx.deleteCharAt(dmx.length() - 1);
            dmx.append("null");
        } else {
            dmx.deleteCharAt(dmx.length() - 1);
            dmx.append("}");
        }
        if (cameras.charAt(cameras.length() - 1) == '{') {
            cameras.deleteCharAt(cameras.length() - 1);
            cameras.append("null");
        } else {
            cameras.deleteCharAt(cameras.length() - 1);
            cameras.append("}");
        }
        if (uiobjs.charAt(uiobjs.length() - 1) == '{') {
            uiobjs.deleteCharAt(uiobjs.length() - 1);
            uiobjs.append("null");
        } else {
            uiobjs.deleteCharAt(uiobjs.length() - 1);
            uiobjs.append("}");
        }
        if (timers.charAt(timers.length() - 1) == '{') {
            timers.deleteCharAt(timers.length() - 1);
            timers.append("null");
        } else {
            timers.deleteCharAt(timers.length() - 1);
            timers.append("}");
        }
        retJSON.append(initialTimeStamp);
        retJSON.append(",");
        retJSON.append(location);
        if (ts == 0) {
            retJSON.append("\"psha\":\"");
            retJSON.append(Access.getUserPinSHA1(use));
            retJSON.append("\",");
        }
        retJSON.append("\r\n\"logicstates\":{\"runts\":"); 
        retJSON.append(Long.toString(runTimeStamp));
        retJSON.append(",\"startts\":"); 
        retJSON.append(startTimeStamp);
        retJSON.append(",\"sid\":\""); 
        retJSON.append(Configuration.publicServerName);
        switch (Configuration.haMode) {
        case -1: 
            retJSON.append("/s");
            break;
        case 1: 
            retJSON.append("/p");
            break;
        }
        retJSON.append("\",\"power\":");
        retJSON.append(powerGet());
        retJSON.append(",\"daylight\":");
        retJSON.append(Integer.toString(daylight));
        if (AudioServerWebTime != null) {
            retJSON.append(",\"webaudio\":");
            retJSON.append(AudioServerWebTime);
        }
        if (sessiondata != null) retJSON.append(",\"sessiondata\":\"true\"");
        retJSON.append("},");
        retJSON.append(videostreams);
        retJSON.append(",");
        retJSON.append(devs);
        retJSON.append(",");
        retJSON.append(dmx);
        retJSON.append(",");
        retJSON.append(cameras);
        retJSON.append(",");
        retJSON.append(uiobjs);
        retJSON.append(",");
        retJSON.append(timers);
        retJSON.append(",\r\n\"localtime\":[");
        Calendar lt = Calendar.getInstance();
        retJSON.append(lt.get(Calendar.YEAR));
        retJSON.append(',');
        retJSON.append(lt.get(Calendar.MONTH));
        retJSON.append(',');
        retJSON.append(lt.get(Calendar.DAY_OF_MONTH));
        retJSON.append(',');
        retJSON.append(lt.get(Calendar.HOUR_OF_DAY));
        retJSON.append(',');
        retJSON.append(lt.get(Calendar.MINUTE));
        retJSON.append(',');
        retJSON.append(lt.get(Calendar.SECOND));
        retJSON.append(',');
        retJSON.append(lt.get(Calendar.MILLISECOND));
        retJSON.append(',');
        retJSON.append(lt.get(Calendar.DAY_OF_WEEK));
        retJSON.append("]");
        retJSON.append("\r\n}}");
        return retJSON.toString();
    }

    private static boolean uiNameMatch(String name, HashSet<String> filter) {
        boolean r = false;
        try {
            r = filter.contains(name.substring(0, name.lastIndexOf('.')));
        } catch (Exception e) {
        }
        return (r);
    }

    static String JSONRIOGet(long ts, short mode) {
        long initialTimeStamp;
        synchronized(timeStampMonitor) {
            if (ts > 0) {
                for (int i=0; i<40; i++) {
                    if (ioStamp <= ts) {
                        try {
                            timeStampMonitor.wait(100L);
                        } catch (InterruptedException e) {
                        }
                    }
                    else break;
                }
            }
            initialTimeStamp = ioStamp;
        }

        // create string buffers for output of data 
        StringBuffer retJSON = new StringBuffer("\r\n{\"hsycostate\":{\r\n\"timestamp\":");
        StringBuffer io = new StringBuffer("\r\n\"io\":{");
        StringBuffer ui = new StringBuffer("\r\n\"ui\":{");
        StringBuffer topo = new StringBuffer("\r\n\"topo\":{");
        if ((mode & 0x01) != 0) {
            Enumeration<String> e = ioDevice.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                if (Configuration.RemoteServerIOFilter != null) {
                    int keysep = key.indexOf('.');
                    String keyroot = (keysep == -1 ? key : key.substring(0, keysep));
                    if (!Configuration.RemoteServerIOFilter.contains(keyroot)) continue;
                }
                String value = ioDevice.get(key);
                long time = ioDeviceTime.get(key);
                if (time > ts && value != null) io.append("\"" + key + "\":" + JSONObject.quote(value) + ",");
            }
            if (ts == 0) {
                Enumeration<String> e1 = devices.keys();
                while (e1.hasMoreElements()) {
                    String key = e1.nextElement();
                    Device device = devices.get(key);
                    if (device != null) {
                        topo.append("\"" + key + "\":[");
                        topo.append(device.function);
                        topo.append(",\"");
                        try {
                            topo.append(URLEncoder.encode(device.comment, "UTF-8"));
                        } catch (Exception e2) {
                        }
                        topo.append("\"],");
                    }
                }
            }
        }
        if ((mode & 0x02) != 0) {
            Enumeration<String> e = uiObjects.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                if (key.startsWith("__raldabex__")) continue;
                if (Configuration.RemoteServerUIFilter != null) {
                    int keysep = key.indexOf('.');
                    String keyroot = (keysep == -1 ? key : key.substring(0, keysep));
                    if (!Configuration.RemoteServerUIFilter.contains(keyroot)) continue;
                }
                if (uiObjects.get(key).time > ts) {
                    try {
                        ui.append("\"" + key + "\":\"" + URLEncoder.encode(uiObjects.get(key).value,"UTF-8").replace('+', ' ') + "\",");
                    } catch (Exception e1) {
                    }
                }
            }
        }
        // empty sections handle
        retJSON.append(initialTimeStamp);
        if (Configuration.ioServersSystemName != null) {
            retJSON.append(",\"system\":\"");
            retJSON.append(Configuration.ioServersSystemName);
            retJSON.append('"');
        }
        retJSON.append(",\"topotime\":");
        retJSON.append(systemtopoTime);
        if (io.charAt(io.length() - 1) != '{') {
            io.deleteCharAt(io.length() - 1);
            io.append("}");
            retJSON.append(",");
            retJSON.append(io);
        }
        if (ui.charAt(ui.length() - 1) != '{') {
            ui.deleteCharAt(ui.length() - 1);
            ui.append("}");
            retJSON.append(",");
            retJSON.append(ui);
        }
        if (topo.charAt(topo.length() - 1) != '{') {
            topo.deleteCharAt(topo.length() - 1);
            topo.append("}");
            retJSON.append(",");
            retJSON.append(topo);
        }
        retJSON.append("}}");
        return retJSON.toString();
    }
}
