package com.raldabex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

class SystemState {

    public final static int NOCHANGE = -2;
    public final static int UNKNOWN = -1;
    public final static int OFF = 0;
    public final static int ON = 1;
    public final static int PAUSE = 2;
    public final static int PLAY = 3;

    public final static int GOING_UP = 1;
    public final static int GOING_DOWN = 2;
    public final static int STABLE_UP = 3;
    public final static int STABLE_DOWN = 4;

    public static final int DMX_OFF = -1;
    public static final int DMX_MERGE = -2;
    public static final int DMX_MERGED = -3;
    public static final int DMX_UNMERGE = -4;

    public static final int UNDEF = -1;
    public static final int LIGHT = 1;
    public static final int AUTOM = 2;

    public static final int DIMMER = 11;
    public static final int BINARY = 100;

    public static final int RALDABEX_DATABASE_CHECKPOINT_ERROR_LIMIT = 5;

    static class Device {
        String family;
        int type;
        String id;
        String value;
        long time;
        int function;
        boolean crosscheck;
        String comment;

        Device(int t, String f, String i, long time) {
            this.type = t;
            this.family = f;
            this.id = i;
            this.value = "-1";
            this.time = time;
            this.function = -1;
            this.crosscheck = false;
            this.comment = "";
        }

        Device(int t, String f, String i, String v, long time, int func, String comment, boolean crosscheck) {
            this.type = t;
            this.family = f;
            this.id = i;
            this.value = v == null ? "unknown" : new String(v);
            this.time = time;
            this.function = func;
            this.crosscheck = crosscheck;
            this.comment = comment == null ? "" : new String(comment);
        }
    }

    private static final Executor exec = Executors.newCachedThreadPool();
    private static Object timeStampMonitor = new Object();

    private static Object haSyncMonitor = new Object();
    private static Object pbxSyncMonitor = new Object();
    private static Object httpCallSyncMonitor = new Object();

    private static Object variablesSyncMonitor = new Object();
    private static Connection raldabexDatabaseConnection = null;
    private static Object raldabexDatabaseSyncMonitor = new Object();
    private static int raldabexDatabaseCheckpointErrorCounter = 0;
    private static Integer raldabexDatabaseBackupTimeSeconds = null;
    private static long raldabexDatabaseBackupTimestampMillis = 0;
    private static Integer raldabexDatabaseBackupConsolidationTimeSeconds = null;
    private static long raldabexDatabaseBackupConsolidationTimestampMillis = 0;
    private static String raldabexDatabaseBackupConsolidationExitStatus = null;
    private static Integer raldabexDatabaseDefragTimeSeconds = null;
    private static long raldabexDatabaseDefragTimestampMillis = 0;

    private static PreparedStatement variablesUpdateStatement = null;
    private static PreparedStatement variablesInsertStatement = null;

    // timeStamp holds the highest device update timestamp
    // ioStamp refers to IO servers only
    public static long timeStamp = 0;
    public static long ioStamp = 0;

    // dmxStamp holds the highest DMX update timestamp
    private static long dmxStamp = 0;

    private static long lastCurrentTimeMillis = 0;
    private static long runTimeStamp = 0;
    private static long startTimeStamp = 0;

    private static int daylight = -1;

    private static int currentTimeUniqueIncrement = 0;

    private static Hashtable<String, Device> devices = new Hashtable<String, Device>();
    private static int dmxDevice[];
    private static int dmxDeviceMem[];
    private static long dmxDeviceTime[];
    private static int dmxDeviceMode[];

    public static Object[] ioServersMonitor;
    public static Socket[] ioServersSocket;
    private static boolean[] ioServersRefresh;
    private static boolean[] ioServersInitialized;
    private static Object[] ioServersMonitorThreads;
    private static Object[] ioServersCommandDispatcherThreads;

    // TODO: synchronize - use concurrent hashtable
    private static Hashtable<String, String> ioDevice = new Hashtable<String, String>();
    private static Hashtable<String, String> ioDeviceDispatch = new Hashtable<String, String>();

    private static Hashtable<String, Long> ioDeviceTime = new Hashtable<String, Long>();

    private static boolean cameraFlushAgedFramesInProgress = false;
    private static long camerasMinFreeSpaceL1 = -1;
    private static long camerasMinFreeSpaceL2 = -1;
    private static long camerasFreeSpace = -1;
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
    private static Hashtable<String, CameraCache> camerasCache = new Hashtable<String, CameraCache>();

    // UI objects, per-session objects and session registry for the web user interface
    private static Hashtable<String, UIObject> uiObjects = new Hashtable<String, UIObject>();
    private static Hashtable<String, Hashtable<String, UIObject>> uiSessionObjects = new Hashtable<String, Hashtable<String, UIObject>>();
    private static Hashtable<String, Long> uiSessionTime = new Hashtable<String, Long>();
    private static Hashtable<String, String> uiSessionPage = new Hashtable<String, String>();

    // TODO: synchronize - use concurrent hashtable
    private static Hashtable<String, String> variables = new Hashtable<String, String>();
    private static Hashtable<String, Long> variablesTime = new Hashtable<String, Long>();
    private static Hashtable<String, Long> programTimerList = new Hashtable<String, Long>();
    private static Hashtable<String, Integer> programTimerRepeat = new Hashtable<String, Integer>();

    private static Vector<Long> locationMAC = new Vector<Long>();
    private static Vector<InetAddress> locationIP = new Vector<InetAddress>();
    private static Vector<Integer> locationZoneId = new Vector<Integer>();
    private static Vector<String> locationSub = new Vector<String>();
    private static Vector<Long> locationZoneTime = new Vector<Long>();
    // beacon location
    private static Hashtable<String, String> locationBeaconUserZone = new Hashtable<String, String>();
    private static Hashtable<String, String> locationBeaconSessionZone = new Hashtable<String, String>();
    private static long locationBeaconHousekeepingTimemillis = 0;

    private static String[][] pbxCallData = new String[10][4];
    private static int pbxCallIndex = 0;

    private static Hashtable<String, RaldabexTimer> userTimers = new Hashtable<String, RaldabexTimer>();

    private static int[] musicPlayerStatus;
    private static String[] musicPlayerAlbum;
    private static String[] musicPlayerDisplay;
    private static long[] musicPlayerLastCommandTime; // time of last command; informational
    private static int[] musicPlayerVolume;
    private static int[] musicPlayerSleep;
    private static int[] musicPlayerShuffle;
    private static int[] musicPlayerRepeat;
    private static String[] musicPlayerSync;
    private static long[] musicPlayerTime; // time of last update; informational

    private static int power;

    private static int sunAzimuth = -1;
    private static int sunElevation = -1;

    private static Hashtable<String, Long> wwwFilesTime = new Hashtable<String, Long>();
    private static int wwwFilesTotal = 0;

    private static long systemtopoTime = 0;

    private static Properties accessSkin = new Properties();
    private static Properties accessLanguage = new Properties();
    private static Properties accessStyle = new Properties();

    // HA sync
    private static Long haBeaconTime;
    private static boolean haActiveState;
    private static long haFilesSyncTime = 0;
    private static long haVarsSyncTime = 0;
    private static long haVarsLastTimestamp = 0;
    private static boolean haForceInactiveState = false;

    // live video streaming
    private static Hashtable<String, Hashtable<String, long[]>> videoStreamsStatus = new Hashtable<String, Hashtable<String, long[]>>();

    // audio server web interface
    private static String[] AudioServerWebQueue = null;
    private static String AudioServerWebTime = null;

    // HSQLDB
    private static boolean raldabexDatabaseHousekeepingInProgress = false;
    private static boolean raldabexDatabaseCheckpointInProgress = false;

    public static boolean exitRequest = false;
    private static boolean databaseRecoveryFailed = false;

    // mapping table
    protected static Hashtable<String, String> HwgMonitorNameIdMap = new Hashtable<String, String>();

    //Cleanup operations
    public static void exit() {
        try {
            if (Configuration.verboseLog)
                raldabex.messageLog("RALDABEX Main Loop: saving cameras recording data...");

            cameraExit();
            
            if (raldabexDatabaseConnection != null) {
                if (Configuration.verboseLog)
                    raldabex.messageLog("RALDABEX Main Loop: database checkpoint...");
                
                raldabexDatabaseCheckPoint();
                
                if (Configuration.verboseLog)
                    raldabex.messageLog("RALDABEX Main Loop: database shutdown...");
                
                raldabexDatabaseConnection.createStatement().execute("shutdown");
                raldabexDatabaseConnection.close();
            }

        } catch (Exception e) {
            // errors during shutdown are ignored
        }
    }

    static Connection getRaldabexDBConnection() throws Exception {
        synchronized (raldabexDatabaseSyncMonitor) {
            if (raldabexDatabaseConnection == null) {
                Statement stmt = null;
                
                try {
                    raldabexDatabaseConnection = DriverManager.getConnection("jdbc:hsqldb:file:data/raldabex;hsqldb.write_delay_millis=100;hsqldb.log_data=false;hsqldb.lock_file=false","raldabex","<DB_PASSWORD>");
                    stmt = raldabexDatabaseConnection.createStatement();
                    
                    stmt.execute("set files space true");
                } catch (Exception e) {
                    if (attemptRaldabexDBRecovery()) {
                        raldabex.messageLog("RALDABEX Database: RALDABEX will restart shortly...");
                        exitRequest = true;
                    } else {
                        throw e;
                    }
                } finally {
                    try {
                        stmt.close (); // Close statement to release resources
                    } catch (Exception e) { }
                }
                
                raldabexDatabaseConnection.setAutoCommit(true);
            }
            return raldabexDatabaseConnection;
        } // synchronized (raldabexDatabaseSyncMonitor)
    }

    static boolean attemptRaldabexDBRecovery() throws Exception {
        if (!databaseRecoveryFailed &&
                Configuration.raldabexDatabaseRecovery &&
                Configuration.raldabexDatabaseBackup) {
            synchronized (raldabexDatabaseSyncMonitor) {
                if (raldabexDatabaseConnection != null) {
                    try {
                        raldabexDatabaseConnection.close();
                    } catch (Exception e) { }
                }
                File dataBackupDir = new File("data_backup");
                if (dataBackupDir.exists() && dataBackupDir.isDirectory()) {
                    // Attempt data recovery from last backup
                    raldabex.errorLog("RALDABEX Database unrecoverable error - attempting recovery from last backup (corrupted database directory renamed as data_original)");
                    try {
                        boolean restoredFromConsolidatedBackup;
                        
                        // Keep current database files: move them to data_original, or zip them if space is short
                        File dataDir = new File("data");
                        File dataFile = new File(dataDir, "raldabex.data");
                        File dataFiles[] = dataDir.listFiles();
                        if (dataFile.getUsableSpace() > 3 * dataFile.length()) {
                            File dataOriginalDir = new File("data_original");
                            if (!dataOriginalDir.isDirectory()) {
                                //noinspection ResultOfMethodCallIgnored
                                dataOriginalDir.mkdir();
                                //noinspection ResultOfMethodCallIgnored
                                dataOriginalDir.setWritable(true, false);
                            }
                            for (int i = 0; i < dataFiles.length; i++) {
                                if (dataFiles[i].getName().startsWith("raldabex.")) {
                                    File to = new File(dataOriginalDir, dataFiles[i].getName());
                                    if (FileServer.isWindows)
                                        //noinspection ResultOfMethodCallIgnored
                                        to.delete();
                                    //noinspection ResultOfMethodCallIgnored
                                    dataFiles[i].renameTo(to);
                                }
                            }
                        } else {
                            int BUFFER = 4096;
                            byte data[] = new byte[BUFFER];
                            BufferedInputStream source;
                            //write ZIP
                            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream("data_original.zip"));
                            for (int i = 0; i < dataFiles.length; i++) {
                                if (dataFiles[i].isFile()) {
                                    String name = dataFiles[i].getName();
                                    int counter = 0;
                                    if (name.startsWith("raldabex.")) {
                                        source = new BufferedInputStream(new FileInputStream(dataFiles[i]), BUFFER);
                                        zos.putNextEntry(new ZipEntry(name));

                                        while ((counter = source.read(data, 0, BUFFER)) != -1) {
                                            zos.write(data, 0, counter);
                                        }
                                        source.close();
                                    }
                                }
                            }
                            zos.close();
                        } 
                
                        // Backup files into data/ directory
                        
                        // Restore from consolidated backup file or from individual backup files
                        restoredFromConsolidatedBackup = false;
                        File dataBackupConsolidatedFile = new File(dataBackupDir, "raldabex.zip");
                        if (dataBackupConsolidatedFile.isFile()) {
                            byte[] buffer = new byte[4096];
                            FileInputStream ins = new FileInputStream(dataBackupConsolidatedFile);
                            ZipInputStream zin = new ZipInputStream(ins);
                            FileOutputStream outs;
                            ZipEntry entry;

                            while ((entry = zin.getNextEntry()) != null) {
                                File to = new File(dataDir, entry.getName());
                                if (FileServer.isWindows)
                                    //noinspection ResultOfMethodCallIgnored
                                    to.delete();
                                outs = new FileOutputStream(to);
                                int len;
                                while ((len = zin.read(buffer)) > 0)
                                    outs.write(buffer, 0, len);
                                outs.close();
                                //noinspection ResultOfMethodCallIgnored
                                to.setWritable(true, false);
                                to.getAbsoluteFile().getParentFile().setLastModified(System.currentTimeMillis());
                                zin.closeEntry();
                            }
                            zin.close();
                            restoredFromConsolidatedBackup = true;
                        }
                          
                        if (!restoredFromConsolidatedBackup) {
                            File dataBackupFiles[] = dataBackupDir.listFiles();
                            for (int i = 0; i < dataBackupFiles.length; i++) {
                                String fname = dataBackupFiles[i].getName();
                                if (dataBackupFiles[i].isFile() &&
                                        !fname.equals("raldabex.zip") &&
                                        fname.startsWith("raldabex.")) {
                                    File to = new File(dataDir, dataBackupFiles[i].getName());
                                    if (FileServer.isWindows)
                                        //noinspection ResultOfMethodCallIgnored
                                        to.delete();
                                    FileInputStream ins = new FileInputStream(dataBackupFiles[i]);
                                    FileOutputStream outs = new FileOutputStream(to);
                                    FileChannel in = ins.getChannel();
                                    FileChannel out = outs.getChannel();
                                    in.transferTo(0, in.size(), out);
                                    ins.close();
                                    outs.close();
                                    //noinspection ResultOfMethodCallIgnored
                                    to.setWritable(true, false);
                                }
                            }
                        }
                        raldabexDatabaseConnection = DriverManager.getConnection("jdbc:hsqldb:file:data/raldabex;hsqldb.write_delay_millis=100;hsqldb.lock_file=false","raldabex","<DB_PASSWORD>");
                        raldabex.messageLog("RALDABEX Database successfully recovered from last backup");
                    } catch (Exception e) {
                        databaseRecoveryFailed = true; // avoid repeated failed attempts in case of systematic failure
                        raldabex.errorLog("RALDABEX Database recovery from last backup failed: " + e);
                        throw e;
                    }
                } else {
                    return false;
                }
            } // synchronized (raldabexDatabaseSyncMonitor)
            return true;
        }
        return false;
    }

    // HA related methods
    static void haInitialize() {
        long t = System.currentTimeMillis();
        if (Configuration.haMode != 0) {
            haActiveState = false;
            haBeaconTime = t;
        }
    }

    //Initialize dmxDevice[i] table
    static void dmxInitialize() {
        synchronized (timeStampMonitor) {
            int size = 1000 * Configuration.dmxServers.size();
            dmxDevice = new int[size];
            dmxDeviceMem = new int[size];
            dmxDeviceMode = new int[size];
            dmxDeviceTime = new long[size];
            timeStamp = currentTimeUnique();
            timeStampMonitor.notifyAll();
        }
    }

    static void ioInitialize() {
        ioServersMonitor = new Object[Configuration.ioServers.size()];
        for (int i = 0; i < ioServersMonitor.length; i++)
            ioServersMonitor[i] = new Object();
        ioServersSocket = new Socket[Configuration.ioServers.size()];
        ioServersRefresh = new boolean[Configuration.ioServers.size()];
        ioServersInitialized = new boolean[Configuration.ioServers.size()];
        ioServersMonitorThreads = new Object[Configuration.ioServers.size()];
        ioServersCommandDispatcherThreads = new Object[Configuration.ioServers.size()];
    }

    static void musicInitialize() {
        synchronized (timeStampMonitor) {
            musicPlayerStatus = new int[Configuration.slimPlayers.size()];
            musicPlayerAlbum = new String[Configuration.slimPlayers.size()];
            musicPlayerDisplay = new String[Configuration.slimPlayers.size()];
            musicPlayerLastCommandTime = new long[Configuration.slimPlayers.size()];
            musicPlayerVolume = new int[Configuration.slimPlayers.size()];
            musicPlayerSleep = new int[Configuration.slimPlayers.size()];
            musicPlayerShuffle = new int[Configuration.slimPlayers.size()];
            musicPlayerRepeat = new int[Configuration.slimPlayers.size()];
            musicPlayerSync = new String[Configuration.slimPlayers.size()];
            musicPlayerTime = new long[Configuration.slimPlayers.size()];
            timeStamp = currentTimeUnique();
	        for (int i=0; i<musicPlayerStatus.length; i++) {
                musicPlayerStatus[i] = -1;
                musicPlayerAlbum[i] = null;
                musicPlayerDisplay[i] = null;
                musicPlayerLastCommandTime[i] = 0;
                musicPlayerVolume[i] = -1;
                musicPlayerSleep[i] = -1;
                musicPlayerShuffle[i] = -1;
                musicPlayerRepeat[i] = -1;
                musicPlayerSync[i] = null;
                musicPlayerTime[i] = timeStamp;
	        }
	        timeStampMonitor.notifyAll();
        }
    }

    private static void cameraExit() {
        Statement stmt;
        synchronized (raldabexDatabaseSyncMonitor) {
            try {
                getRaldabexDBConnection();
                stmt = raldabexDatabaseConnection.createStatement();
            } catch (Exception e) {
                raldabexDatabaseConnection = null;
                return;
            }
        }

        try {
            stmt.execute("drop table camerasmarkers");
        } catch (Exception ignored) {
        }

        PreparedStatement istmt;
        try {
            stmt.execute("create cached table camerasmarkers (camera integer, frame bigint, time bigint)");
            stmt.execute("create index frameidx on camerasmarkers (camera, frame)");
            istmt = raldabexDatabaseConnection.prepareStatement("insert into camerasmarkers values (?, ?, ?)");
        } catch (Exception e) {
            return;
        }

        try {
            // repeat for each camera
            synchronized (camerasData) {
                for (int i = 0; i < Configuration.CamerasURL.size(); i++) {
                    // disable the camera before saving its recording markers
                    camerasEnabled[i] = false;
                    camerasDataTime[i] = 0;
                    istmt.setInt(1, i);
                    istmt.setLong(2, camerasMotionBeginIndex[i]);
                    istmt.setLong(3, 0);
                    istmt.execute();

                    // save motion detector markers to database
                    LinkedList<MotionMarker> mml = camerasMotionMarkers.get(i);
                    for (int j = 0; j < mml.size(); j++) {
                        MotionMarker m = mml.get(j);
                        istmt.setInt(1, i);
                        istmt.setLong(2, m.frame);
                        istmt.setLong(3, m.time);
                        istmt.execute();
                    }

                    istmt.setInt(1, i);
                    istmt.setLong(2, camerasMotionEndIndex[i]);
                    istmt.setLong(3, 0);
                    istmt.execute();
                }
            }
        } catch (Exception ignored) {
        }
    }

}
