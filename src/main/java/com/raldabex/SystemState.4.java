package com.raldabex;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/*
 * Shared state and accessors for DMX channels, IO values, IO server threads
 * and camera and thumbnail buffers.
 */
class SystemState {

    private static final Executor exec = Executors.newCachedThreadPool();

    private static Object timeStampMonitor = new Object();
    public static long timeStamp = 0;
    public static long ioStamp = 0;
    private static long dmxStamp = 0;

    private static Hashtable<String,Device> devices = new Hashtable<String,Device>();

    private static int dmxDevice[];
    private static int dmxDeviceMem[];
    private static long dmxDeviceTime[];
    private static int dmxDeviceMode[];               // -3: merged, 0: not merged

    public static Object[] ioServersMonitor;
    private static boolean[] ioServersRefresh;
    private static boolean[] ioServersInitialized;

    private static Object[] ioServersMonitorThreads;
    private static Object[] ioServersCommandDispatcherThreads;

    private static Hashtable<String, String> ioDevice = new Hashtable<String, String>();
    private static Hashtable<String, String> ioDeviceDispatch = new Hashtable<String, String>();
    private static Hashtable<String, Long> ioDeviceTime = new Hashtable<String, Long>();

    private static long camerasMinFreeSpaceL1 = -1;
    private static long camerasMinFreeSpaceL2 = -1;

    private static long camerasFreeSpace = -1;

    private static byte[][] camerasData;
    private static long camerasDataTime[];
    private static String camerasReport[];
    private static String[] camerasContentType;
    private static int camerasDataWidth[];
    private static int camerasDataHeight[];
    private static boolean camerasEnabled[];
    private static long[] camerasTime;
    private static boolean cameraStaticImage[];
    private static boolean cameraStaticImageAcquire[];

    private static byte[][] thumbsData;
    private static long thumbsDataTime[];
    private static int thumbsDataWidth[];
    private static int thumbsDataHeight[];
    private static String[] thumbsContentType;

    public static void dmxSetWhenMerged(final int c, final int s) {
        synchronized(timeStampMonitor) {
            if (dmxDeviceMode[c] == -3 && dmxDevice[c] >= 0 && s >= 0) {
                if (dmxDeviceMem[c] != s) dmxDeviceMem[c] = s;
                if (dmxDevice[c] != s) {
                    final int oldstate = dmxDevice[c];
                    timeStamp = currentTimeUnique();
                    dmxDevice[c] = s;
                    dmxStamp = timeStamp;
                    dmxDeviceTime[c] = timeStamp;
                    Runnable task = new Runnable() {
                        public void run() {
                            try {
                                userCode.DmxEvent(c,s);
                            } catch(Exception e) {
                                raldabex.errorLog("Exception in user event call: dmxSet(channel, state) - " + e);
                            }
                            events.eventsExec("DMX" + c, s, oldstate, null);
                        }
                    };
                    exec.execute(task);
                    timeStampMonitor.notifyAll();
                }
            }
        }
    }

    public static void dmxSet(int[] device, int[] state) {
        boolean changed = false;
        int[] oldstate = new int[device.length];
        synchronized(timeStampMonitor) {
            timeStamp = currentTimeUnique();
            for (int i=0; i<device.length; i++) {
                if (dmxDeviceMode[device[i]] == 0) {
                    if (dmxDevice[device[i]] >= 0 && state[i] >= 0) {
                        if (dmxDeviceMem[device[i]] != state[i]) dmxDeviceMem[device[i]] = state[i];
                        if (dmxDevice[device[i]] != state[i]) {  //CHANGED
                            oldstate[i] = dmxDevice[device[i]];
                            changed = true;
                            dmxDevice[device[i]] = state[i];
                            dmxDeviceMode[device[i]] = 0;
                            dmxStamp = timeStamp;
                            dmxDeviceTime[device[i]] = timeStamp;
                        }
                    }
                    else if (dmxDevice[device[i]] > 0 && state[i] == -1) {      // switch off, keeping the current level in memory
                        int currentstate = dmxDevice[device[i]];
                        if (currentstate != 0) {
                            changed = true;
                            dmxDevice[device[i]] = 0;
                            dmxDeviceMode[device[i]] = 0;
                            dmxDeviceMem[device[i]] = currentstate;
                            dmxStamp = timeStamp;
                            dmxDeviceTime[device[i]] = timeStamp;
                        }
                    }
                }
            }
            if (changed) {
                timeStampMonitor.notifyAll();
                for (int i=0; i<device.length; i++) {
                    final int c = device[i];
                    final int s = dmxDevice[device[i]];
                    final int o = oldstate[i];
                    Runnable task = new Runnable() {
                        public void run() {
                            try {
                                userCode.DmxEvent(c,s);
                            } catch(Exception e) {
                                raldabex.errorLog("Exception in user event call: dmxSet(channel, state) - " + e);
                            }
                            events.eventsExec("DMX" + c, s, o, null);
                        }
                    };
                    exec.execute(task);
                }
            }
        }
    }

    public static void dmxMerge(int device, boolean merge) {
        synchronized(timeStampMonitor) {
            timeStamp = currentTimeUnique();
            dmxDeviceMode[device] = merge?-2:-4;
            dmxStamp = timeStamp;
            dmxDeviceTime[device] = timeStamp;
            timeStampMonitor.notifyAll();
        }
    }

    public static void dmxMerge(int from, int to, boolean merge) {
        try {
            if (to >= from) {
                int[] channels = new int[to - from + 1];
                for (int c=from; c<= to; c++) channels[c-from] = c;
                dmxMerge(channels, merge);
            }
        } catch (Exception e) {}
    }

    public static void dmxMerge(int[] device, boolean merge) {
        synchronized(timeStampMonitor) {
            timeStamp = currentTimeUnique();
            for (int i=0; i<device.length; i++) {
                int c = device[i];
                int cbus = c % 1000;
                if (cbus >= 1 && cbus <= 512) {
                    dmxDeviceMode[c] = merge?-2:-4;
                    dmxStamp = timeStamp;
                    dmxDeviceTime[c] = timeStamp;
                }
            }
            timeStampMonitor.notifyAll();
        }
    }

    public static void dmxMemSet(int device, int state) {
        synchronized(timeStampMonitor) {
            timeStamp = currentTimeUnique();
            if (dmxDeviceMem[device] != state) dmxDeviceMem[device] = state;
            timeStampMonitor.notifyAll();
        }
    }

    public static void dmxSetMode(int device, int mode) {
        synchronized(timeStampMonitor) {
            timeStamp = currentTimeUnique();
            dmxDeviceMode[device] = mode;
            dmxStamp = timeStamp;
            timeStampMonitor.notifyAll();
        }
    }

    public static void dmxResetMerge() {
        synchronized(timeStampMonitor) {
            for (int i=0; i<dmxDeviceMode.length; i++)
                if (dmxDeviceMode[i] == -3)
                    dmxDeviceMode[i] = -2;
            timeStamp = currentTimeUnique();
            dmxStamp = timeStamp;
            timeStampMonitor.notifyAll();
        }
    }

    public static void dmxClearMergeStatus(int from, int to) {
        try {
            if (to >= from) {
                synchronized(timeStampMonitor) {
                    for (int i=from; i<=to; i++)
                        dmxDeviceMode[i] = 0;
                    timeStamp = currentTimeUnique();
                    dmxStamp = timeStamp;
                    timeStampMonitor.notifyAll();
                }
            }
        } catch (Exception e) {}
    }

    public static int dmxGet(int device) {
        return dmxDevice[device];
    }

    public static int dmxGetMode(int device) {
        return dmxDeviceMode[device];
    }

    public static int dmxMemGet(int device) {
        return dmxDeviceMem[device];
    }

    public static long dmxTimeGet(int device) {
        return dmxDeviceTime[device];
    }

    public static long dmxDispatchWait(long timestamp, int millis) {
        long start = System.currentTimeMillis();
        synchronized(timeStampMonitor) {
            while (dmxStamp <= timestamp && start + millis > System.currentTimeMillis()) {
                try {
                    timeStampMonitor.wait(millis);
                } catch(InterruptedException e) {}
            }
        }
        return dmxStamp;
    }

    public static void ioWrite(final String name, final String value) {
        synchronized(timeStampMonitor) {
            if (value == null) {
                ioStamp = currentTimeUnique();
                ioDevice.remove(name);
                ioDeviceTime.remove(name);
            }
            else {
                String current = ioDevice.get(name);
                if (current == null || !current.equals(value)) {
                    ioStamp = currentTimeUnique();
                    ioDevice.put(name, value);
                    ioDeviceTime.put(name, ioStamp);
                    if(Configuration.verboseLog || Configuration.eventsLog) raldabex.messageLog("IO MONITOR EVENT: " + name + " = " + value);
                    final String n = new String(name);
                    final String v = new String(value);
                    Runnable task = new Runnable() {
                        public void run() {
                            try {
                                userCode.IOEvent(n, v);
                            } catch(Exception e) {
                                raldabex.errorLog("Exception in user event call: IOEvent(name, value) - " + e);
                            }
                            events.eventsExec("IO" + n, 0, 0, v);
                        }
                    };
                    exec.execute(task);
                }
            }
        }
    }

    public static void ioWriteSynchronous(String name, String value) {
        boolean changed = false;
        synchronized(timeStampMonitor) {
            if (value == null) {
                ioStamp = currentTimeUnique();
                ioDevice.remove(name);
                ioDeviceTime.remove(name);
                changed = false;
            }
            else {
                String current = ioDevice.get(name);
                if (current == null || !current.equals(value)) {
                    ioStamp = currentTimeUnique();
                    ioDevice.put(name, value);
                    ioDeviceTime.put(name, ioStamp);
                    changed = true;
                    if(Configuration.verboseLog || Configuration.eventsLog) raldabex.messageLog("IO MONITOR EVENT: " + name + " = " + value);
                }
            }
        }
        if (changed) {
            try {
                userCode.IOEvent(name, value);
            } catch(Exception e) {
                raldabex.errorLog("Exception in user event call: IOEvent(name, value) - " + e);
            }
            events.eventsExec("IO" + name, 0, 0, value);
        }
    }

    public static void ioWriteNoLog(final String name, final String value) {
        synchronized(timeStampMonitor) {
            if (value == null) {
                ioStamp = currentTimeUnique();
                ioDevice.remove(name);
                ioDeviceTime.remove(name);
            }
            else {
                String current = ioDevice.get(name);
                if (current == null || !current.equals(value)) {
                    ioStamp = currentTimeUnique();
                    ioDevice.put(name, value);
                    ioDeviceTime.put(name, ioStamp);
                    if(Configuration.verboseLog) raldabex.messageLog("IO MONITOR EVENT: " + name + " = " + value);
                    final String n = new String(name);
                    final String v = new String(value);
                    Runnable task = new Runnable() {
                        public void run() {
                            try {
                                userCode.IOEvent(n, v);
                            } catch(Exception e) {
                                raldabex.errorLog("Exception in user event call: IOEvent(name, value) - " + e);
                            }
                            events.eventsExec("IO" + n, 0, 0, v);
                        }
                    };
                    exec.execute(task);
                }
            }
        }
    }

    public static void ioWriteNoEvents(String name, String value) {
        synchronized(timeStampMonitor) {
            if (value == null) {
                ioStamp = currentTimeUnique();
                ioDevice.remove(name);
                ioDeviceTime.remove(name);
            }
            else {
                String current = ioDevice.get(name);
                if (current == null || !current.equals(value)) {
                    if(Configuration.verboseLog || Configuration.eventsLog) raldabex.messageLog("IO MONITOR NO EVENT: " + name + " = " + value);
                    ioStamp = currentTimeUnique();
                    ioDevice.put(name, value);
                    ioDeviceTime.put(name, ioStamp);
                }
            }
        }
    }

    public static void ioWriteNoEventsNoLog(String name, String value) {
        synchronized(timeStampMonitor) {
            if (value == null) {
                ioStamp = currentTimeUnique();
                ioDevice.remove(name);
                ioDeviceTime.remove(name);
            }
            else {
                String current = ioDevice.get(name);
                if (current == null || !current.equals(value)) {
                    if(Configuration.verboseLog) raldabex.messageLog("IO MONITOR NO EVENT: " + name + " = " + value);
                    ioStamp = currentTimeUnique();
                    ioDevice.put(name, value);
                    ioDeviceTime.put(name, ioStamp);
                }
            }
        }
    }

    public static void ioWriteForced(final String name, final String value) {
        synchronized(timeStampMonitor) {
            ioStamp = currentTimeUnique();
            if (value == null) {
                ioDevice.remove(name);
                ioDeviceTime.remove(name);
            }
            else {
                ioDevice.put(name, value);
                ioDeviceTime.put(name, ioStamp);
                if(Configuration.verboseLog || Configuration.eventsLog) raldabex.messageLog("IO MONITOR FORCED: " + name + " = " + value);
                final String n = new String(name);
                final String v = new String(value);
                Runnable task = new Runnable() {
                    public void run() {
                        try {
                            userCode.IOEvent(n, v);
                        } catch(Exception e) {
                            raldabex.errorLog("Exception in user event call: IOEvent(name, value) - " + e);
                        }
                        events.eventsExec("IO" + n, 0, 0, v);
                    }
                };
                exec.execute(task);
            }
        }
    }

    public static void ioWriteForcedNoLog(final String name, final String value) {
        synchronized(timeStampMonitor) {
            ioStamp = currentTimeUnique();
            if (value == null) {
                ioDevice.remove(name);
                ioDeviceTime.remove(name);
            }
            else {
                ioDevice.put(name, value);
                ioDeviceTime.put(name, ioStamp);
                if(Configuration.verboseLog) raldabex.messageLog("IO MONITOR FORCED: " + name + " = " + value);
                final String n = new String(name);
                final String v = new String(value);
                Runnable task = new Runnable() {
                    public void run() {
                        try {
                            userCode.IOEvent(n, v);
                        } catch(Exception e) {
                            raldabex.errorLog("Exception in user event call: IOEvent(name, value) - " + e);
                        }
                        events.eventsExec("IO" + n, 0, 0, v);
                    }
                };
                exec.execute(task);
            }
        }
    }

    public static void ioSet(String name, String value) {
        int namesep = -1;
        try {
            namesep = name.indexOf('.');
            String servername = name.substring(0, namesep);
            Integer serverindex = Configuration.ioServersIndex.get(servername);
            if (serverindex != null) {
                // server type 3 is handled by the Modbus driver
                if (Configuration.ioServersType.elementAt(serverindex).intValue() == 3)
                    Modbus.set(servername, name.substring(namesep + 1), value, true);
                else {
                    ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(serverindex);
                    if (ioqtx != null) {
                        synchronized(ioqtx) {
                            if (ioqtx.remainingCapacity() > 0)
                                ioqtx.add(name.substring(namesep + 1) + "=" + value);
                        }
                    }
                    else if (PluginsWrapper.checkIoQueueTx(servername))
                        PluginsWrapper.interceptIoQueueTx(servername, name.substring(namesep + 1), value);
                    else {
                        Object monitor = ioServersMonitor[serverindex];
                        synchronized(monitor) {
                            ioDeviceDispatch.put(name, value);
                            monitor.notifyAll();
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (namesep == -1)
                raldabex.errorLog("Error: ioSet(" + name + ", " + value + ") - name format error");
            else
                raldabex.errorLog("Exception: ioSet(" + name + ", " + value + ") - " + e);
        }
    }

    public static String ioGet(String name) {
        if ("*".equals(name)) {
            StringBuffer sb = new StringBuffer();
            Set<String> devices = ioListAll();
            Iterator<String> i = devices.iterator();
            while (i.hasNext()) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(i.next());
            }
            return sb.toString();
        }
        return ioDevice.get(name);
    }

    public static String ioGetType(String name) {
        try {
            return Configuration.ioServersGetTypeByName(name.substring(0, name.indexOf('.'))).toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    public static long ioTimeGet(String name) {
        Long t = ioDeviceTime.get(name);
        return t!=null?t/1000:0;
    }

    public static void ioServersInitializedSet(int index, boolean initialized) {
        synchronized(ioServersMonitor[index]) {
            ioServersInitialized[index] = initialized;
        }
    }

    public static boolean ioServersInitializedGet(int index) {
        synchronized(ioServersMonitor[index]) {
            return ioServersInitialized[index];
        }
    }

    static Object ioServersMonitorThreadGet(int index) {
        synchronized(ioServersMonitor[index]) {
            return ioServersMonitorThreads[index];
        }
    }

    static void ioServersMonitorThreadSet(int index, Object obj) {
        synchronized(ioServersMonitor[index]) {
            ioServersMonitorThreads[index] = obj;
        }
    }

    static Object ioServersCommandDispatcherThreadGet(int index) {
        synchronized(ioServersMonitor[index]) {
            return ioServersCommandDispatcherThreads[index];
        }
    }

    static void ioServersCommandDispatcherThreadSet(int index, Object obj) {
        synchronized(ioServersMonitor[index]) {
            ioServersCommandDispatcherThreads[index] = obj;
        }
    }

    public static String ioDispatchGet(String name) {
        String v = ioDeviceDispatch.get(name);
        return v!=null ? v : ioDevice.get(name);
    }

    public static void ioDispatchRefresh(int index) {
        Object monitor = ioServersMonitor[index];
        synchronized(monitor) {
            try {
                ioServersRefresh[index] = true;
                monitor.notifyAll();
            } catch (Exception e) {}
        }
    }

    public static boolean ioDispatchWait(int index, int millis) {
        Object monitor = ioServersMonitor[index];
        synchronized(monitor) {
            try {
                monitor.wait(millis);
            } catch (Exception e) {}
            if (ioServersRefresh[index]) {
                ioServersRefresh[index] = false;
                return true;
            }
            else return false;
        }
    }

    public static void cameraSetFramesSize(int camera, int cameraWidth, int cameraHeight, int thumbWidth, int thumbHeight) {
        if (cameraWidth>0) camerasDataWidth[camera] = cameraWidth;
        if (cameraHeight>0) camerasDataHeight[camera] = cameraHeight;
        if (thumbWidth>0) thumbsDataWidth[camera] = thumbWidth;
        if (thumbHeight>0) thumbsDataHeight[camera] = thumbHeight;
    }

    public static boolean cameraAvailableSpace(boolean check) {
        if (check) {
            try {
                File motionpath = new File("motion");
                if (motionpath.exists()) {
                    camerasFreeSpace = motionpath.getUsableSpace();
                    if (camerasFreeSpace > camerasMinFreeSpaceL1) return true;
                    else return false;
                }
                else return true;
            } catch(Exception e) {
                camerasFreeSpace = -1;
                raldabex.errorLog("cameraAvailableSpace - Generic exception - " + e.getLocalizedMessage());
                return true;
            }
        }
        else {
            if (camerasFreeSpace == -1 || camerasFreeSpace > camerasMinFreeSpaceL2) return true;
            else return false;
        }
    }

    public static void cameraSet(byte[] data, String contentType, int camera) {
        synchronized(camerasData) {
            if (camerasEnabled[camera]) {
                if (cameraStaticImage[camera])
                    cameraStaticImageAcquire[camera] = false;
                camerasData[camera] = data;
                camerasDataTime[camera] = System.currentTimeMillis();
                camerasContentType[camera] = contentType;
            }
        }
    }

    public static void cameraScratch(int camera) {
        if (!cameraStaticImage[camera]) {
            synchronized(camerasData) {
                camerasData[camera] = null;
                camerasDataTime[camera] = 0;
            }
        }
    }

    public static void cameraReportSet(String data, int camera) {
        synchronized(camerasData) {
            timeStamp = camerasTime[camera] = currentTimeUnique();
            camerasReport[camera] = data;
        }
    }

    public static String cameraReportGet(int camera) {
        synchronized(camerasData) {
            return camerasReport[camera];
        }
    }

    public static void thumbSet(byte[] data, String contentType, int camera) {
        synchronized(thumbsData) {
            if (camerasEnabled[camera]) {
                thumbsData[camera] = data;
                thumbsDataTime[camera] = System.currentTimeMillis();
                thumbsContentType[camera] = contentType;
            }
        }
    }

    public static void thumbScratch(int camera) {
        synchronized(thumbsData) {
            thumbsData[camera] = null;
            thumbsDataTime[camera] = 0;
        }
    }

}
