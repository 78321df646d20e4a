/*
 * Holds the whole runtime state of the controller in static fields and exposes it through static
 * setters, getters and JSON builders: field devices, DMX channels, I/O points, live camera frames
 * and motion recordings on disk, web UI objects, variables persisted in an embedded HSQLDB
 * database, user and program timers, client location, music players and high-availability file and
 * variable sync. Most setters change state under timeStampMonitor, give timeStamp (or dmxStamp or
 * ioStamp) a fresh currentTimeUnique() value and call notifyAll. That wakes the long-polling
 * readers JSONStateGet, JSONRIOGet and dmxDispatchWait, which then report only items whose own
 * time is greater than the client's last timestamp. User hooks and event scripts are usually
 * handed to the shared cached thread pool, so setters return without running them. The dmx, io,
 * music and camera initializers size the per-index arrays from Configuration and must run before
 * the matching setters and getters are used.
 */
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
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLSyntaxErrorException;
import java.util.Calendar;
import java.util.Enumeration;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.json.JSONObject;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.zip.ZipFile;

class SystemState {

    /**
     * Generic status values. NOCHANGE (-2) is the status musicPlayerSet treats as "leave the
     * current player status alone", and UNKNOWN (-1) matches the initial status written by
     * musicInitialize.
     */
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

    /**
     * DMX channel modes as stored in dmxDeviceMode; 0 is normal control. DMX_MERGE (-2) and
     * DMX_UNMERGE (-4) are the values dmxMerge writes, and DMX_MERGED (-3) is what dmxBusStatus
     * sets for channels whose status byte is 1. DMX_OFF (-1) equals the state value that dmxSet
     * treats as a switch-off request.
     */
    public static final int DMX_OFF = -1;
    public static final int DMX_MERGE = -2;
    public static final int DMX_MERGED = -3;
    public static final int DMX_UNMERGE = -4;

    public static final int UNDEF = -1;
    public static final int LIGHT = 1;
    public static final int AUTOM = 2;

    public static final int DIMMER = 11;
    public static final int BINARY = 100;

    /**
     * Same limit as the literal 5 in raldabexDatabaseCheckPoint: once that many checkpoint
     * failures have been counted, each further failure can request a restart.
     */
    public static final int RALDABEX_DATABASE_CHECKPOINT_ERROR_LIMIT = 5;

    /**
     * Last known state of one field device, keyed in devices by "gateway.id". time is the
     * currentTimeUnique() value of the last value change, which JSONStateGet and
     * deviceListofChanged compare with a client timestamp.
     */
    static class Device {
        String family;
        int type;
        String id;
        String value;
        long time;
        int function;
        boolean crosscheck;
        String comment;

        /**
         * Placeholder form. The value "-1" is the marker deviceListDetected uses to leave a device
         * out of the detected list, and function -1 means no function assigned.
         */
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

        /**
         * Full form used by deviceSet. A null value is stored as "unknown" and a null comment as
         * an empty string, so readers never see null in either field.
         */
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

    /**
     * Shared cached pool. Every asynchronous user hook and event script in this class is submitted
     * here, so they run on pool threads with no fixed order between them.
     */
    private static final Executor exec = Executors.newCachedThreadPool();
    /**
     * Guards timeStamp and most shared tables (devices, DMX arrays, I/O maps, UI objects, timers,
     * music players). Waiters in JSONStateGet, JSONRIOGet and dmxDispatchWait block on it until a
     * setter calls notifyAll.
     */
    private static Object timeStampMonitor = new Object();

    /**
     * Each of these serializes only its own method group: HA sync, PBX call pairing and generic
     * HTTP calls.
     */
    private static Object haSyncMonitor = new Object();
    private static Object pbxSyncMonitor = new Object();
    private static Object httpCallSyncMonitor = new Object();

    /**
     * Held by varSet and varGet so that a read-compare-write on variables happens as one step. It
     * does not guard the database statements.
     */
    private static Object variablesSyncMonitor = new Object();
    /**
     * Single shared JDBC connection. getRaldabexDBConnection opens it on first use and
     * attemptRaldabexDBRecovery replaces it. Some failures set it to null so that the next caller
     * reopens it.
     */
    private static Connection raldabexDatabaseConnection = null;
    private static Object raldabexDatabaseSyncMonitor = new Object();
    /**
     * Counts checkpoint failures in raldabexDatabaseCheckPoint; nothing decreases it.
     */
    private static int raldabexDatabaseCheckpointErrorCounter = 0;
    /**
     * Housekeeping statistics reported by getSystemStatusInfo. The Integer durations stay null
     * until the first attempt and become -1 after a failure; each is paired with its completion
     * time in milliseconds.
     */
    private static Integer raldabexDatabaseBackupTimeSeconds = null;
    private static long raldabexDatabaseBackupTimestampMillis = 0;
    private static Integer raldabexDatabaseBackupConsolidationTimeSeconds = null;
    private static long raldabexDatabaseBackupConsolidationTimestampMillis = 0;
    private static String raldabexDatabaseBackupConsolidationExitStatus = null;
    private static Integer raldabexDatabaseDefragTimeSeconds = null;
    private static long raldabexDatabaseDefragTimestampMillis = 0;

    /**
     * Created by varSyncPersistent. varSetPersistent synchronizes on each statement so that
     * parameter binding and execution are not interleaved between threads.
     */
    private static PreparedStatement variablesUpdateStatement = null;
    private static PreparedStatement variablesInsertStatement = null;

    // timeStamp holds the highest device update timestamp
    // ioStamp refers to IO servers only
    public static long timeStamp = 0;
    /**
     * ioStamp is a currentTimeUnique() value (milliseconds times 1000 plus a per-millisecond
     * counter) raised by every I/O map change; JSONRIOGet waits on it.
     */
    public static long ioStamp = 0;

    // dmxStamp holds the highest DMX update timestamp
    private static long dmxStamp = 0;

    /**
     * State for currentTimeUnique: the last millisecond seen and how many values have already been
     * issued within it.
     */
    private static long lastCurrentTimeMillis = 0;
    /**
     * Plain values stored by the matching set methods and echoed in the logicstates section of
     * JSONStateGet.
     */
    private static long runTimeStamp = 0;
    private static long startTimeStamp = 0;

    /**
     * -1 until the first daylightSet call, then 1 for day and 0 for night.
     */
    private static int daylight = -1;

    private static int currentTimeUniqueIncrement = 0;

    /**
     * Keyed by the full device name "gateway.id". deviceSet creates entries and never removes
     * them.
     */
    private static Hashtable<String, Device> devices = new Hashtable<String, Device>();
    /**
     * DMX tables indexed by channel number = server index * 1000 + bus channel (1..512), so server
     * 2 channel 10 is slot 2010. dmxDevice holds the level, dmxDeviceMem the remembered level kept
     * on switch-off, dmxDeviceMode the merge mode and dmxDeviceTime the change stamp.
     */
    private static int dmxDevice[];
    private static int dmxDeviceMem[];
    private static long dmxDeviceTime[];
    private static int dmxDeviceMode[];

    /**
     * One lock object per configured I/O server. It guards that server's slots in the arrays below
     * and is the monitor that ioSet and ioDispatchRefresh notify and ioDispatchWait waits on.
     */
    public static Object[] ioServersMonitor;
    public static Socket[] ioServersSocket;
    private static boolean[] ioServersRefresh;
    private static boolean[] ioServersInitialized;
    private static Object[] ioServersMonitorThreads;
    private static Object[] ioServersCommandDispatcherThreads;

    // TODO: synchronize - use concurrent hashtable
    private static Hashtable<String, String> ioDevice = new Hashtable<String, String>();
    /**
     * Pending commands written by ioSet for servers that have neither a transmit queue nor a
     * plugin. ioDispatchGet prefers these over the current value in ioDevice.
     */
    private static Hashtable<String, String> ioDeviceDispatch = new Hashtable<String, String>();

    /**
     * Change time of each ioDevice entry as a currentTimeUnique() value; ioTimeGet divides it by
     * 1000 to return milliseconds.
     */
    private static Hashtable<String, Long> ioDeviceTime = new Hashtable<String, Long>();

    /**
     * Set while a cameraFlushAgedFrames task runs, so that a second call does not start another
     * one.
     */
    private static boolean cameraFlushAgedFramesInProgress = false;
    /**
     * Free-space thresholds in bytes for the motion directory. cameraAvailableSpace(true) compares
     * a fresh measurement with L1; cameraAvailableSpace(false) compares the cached
     * camerasFreeSpace with L2. Both are -1 until cameraInitialize sets them.
     */
    private static long camerasMinFreeSpaceL1 = -1;
    private static long camerasMinFreeSpaceL2 = -1;
    private static long camerasFreeSpace = -1;
    /**
     * Per-camera tables indexed by camera number and allocated by cameraInitialize. The
     * camerasData array object itself is the lock for live frames, enabled flags and trigger
     * state.
     */
    private static byte[][] camerasData;
    private static long[] camerasDataTime;
    private static String[] camerasReport;
    private static String[] camerasContentType;
    private static int[] camerasDataWidth;
    private static int[] camerasDataHeight;
    private static double[] camerasRotateRadians;
    private static boolean[] camerasEnabled;
    private static Object[] camerasMotionMonitor;
    /**
     * First and last recorded frame numbers for each camera; 0 means no frame recorded. Frame n is
     * stored at motion/<camera>/<n/1000000>/<(n/1000)%1000>/<n%1000>.jpg.
     */
    private static long[] camerasMotionBeginIndex;
    private static long[] camerasMotionEndIndex;
    private static long[] camerasMotionTime;
    /**
     * Recording trigger: start time and duration, both in milliseconds. A duration of -1 marks
     * recording as disabled by cameraRecMode.
     */
    private static long[] camerasMotionTriggerTime;
    private static long[] camerasMotionTriggerDuration;
    private static boolean camerasMotionMarkersInitialized = false;
    /**
     * One marker list per camera, each marker pairing the first frame of a recorded event with its
     * time. Guarded by camerasMotionMonitor[camera].
     */
    private static ArrayList<LinkedList<MotionMarker>> camerasMotionMarkers;
    private static long[] camerasMotionMarkTime;
    /**
     * Milliseconds of the last view and of the last full-frame read. cameraViewStatus,
     * cameraViewCheck and cameraSkip age these.
     */
    private static long[] camerasViewTime;
    private static long[] camerasGetTime;
    /**
     * Per-camera change stamp in currentTimeUnique units. JSONStateGet compares it with the client
     * timestamp to decide whether to resend that camera's recording data.
     */
    private static long[] camerasTime;
    private static CAMObject[] camerasStatus;
    private static long[] camerasErrorTime;
    /**
     * A static camera stores a frame only after a trigger has set its acquire flag, and keeps its
     * last frame when cameraScratch is called.
     */
    private static boolean[] cameraStaticImage;
    private static boolean[] cameraStaticImageAcquire;
    private static byte[][] thumbsData;
    private static long[] thumbsDataTime;
    private static int[] thumbsDataWidth;
    private static int[] thumbsDataHeight;
    private static String[] thumbsContentType;
    private static long[] thumbsGetTime;
    /**
     * Encoded camera and grid images keyed "id:WxH", with negative ids for grids;
     * cameraCacheGetAndPreset describes how entries are filled.
     */
    private static Hashtable<String, CameraCache> camerasCache = new Hashtable<String, CameraCache>();

    // UI objects, per-session objects and session registry for the web user interface
    private static Hashtable<String, UIObject> uiObjects = new Hashtable<String, UIObject>();
    /**
     * uiObjects above holds common values keyed "id.attr". This map holds per-session overrides
     * keyed by session id, then by "id.attr". uiSessionTime holds each session's last access in
     * milliseconds, or Long.MAX_VALUE for ids ending in "!", which uiGarbageCollector therefore
     * never expires. uiSessionPage holds the last page each session reported.
     */
    private static Hashtable<String, Hashtable<String, UIObject>> uiSessionObjects = new Hashtable<String, Hashtable<String, UIObject>>();
    private static Hashtable<String, Long> uiSessionTime = new Hashtable<String, Long>();
    private static Hashtable<String, String> uiSessionPage = new Hashtable<String, String>();

    // TODO: synchronize - use concurrent hashtable
    private static Hashtable<String, String> variables = new Hashtable<String, String>();
    /**
     * Variable names are stored upper-cased. variablesTime records a currentTimeUnique() stamp
     * only for persistent names (ending in "!"), plus stamp 1 for each value loaded from the
     * database; haVars uses it to pick changes for the HA peer.
     */
    private static Hashtable<String, Long> variablesTime = new Hashtable<String, Long>();
    /**
     * Program timers keyed by upper-cased name. The first map holds the due time in milliseconds
     * of System.nanoTime(); the second holds the repeat period in seconds for repeating timers.
     */
    private static Hashtable<String, Long> programTimerList = new Hashtable<String, Long>();
    private static Hashtable<String, Integer> programTimerRepeat = new Hashtable<String, Integer>();

    /**
     * Parallel vectors for network clients. One index refers to one client's MAC, last IP (null
     * until seen), zone id (-1 when unknown), sub-location and zone change stamp.
     */
    private static Vector<Long> locationMAC = new Vector<Long>();
    private static Vector<InetAddress> locationIP = new Vector<InetAddress>();
    private static Vector<Integer> locationZoneId = new Vector<Integer>();
    private static Vector<String> locationSub = new Vector<String>();
    private static Vector<Long> locationZoneTime = new Vector<Long>();
    // beacon location
    private static Hashtable<String, String> locationBeaconUserZone = new Hashtable<String, String>();
    private static Hashtable<String, String> locationBeaconSessionZone = new Hashtable<String, String>();
    private static long locationBeaconHousekeepingTimemillis = 0;

    /**
     * Ring of ten half-known PBX calls, each row holding id, host, caller and called. pbxCallIndex
     * is the next row to overwrite.
     */
    private static String[][] pbxCallData = new String[10][4];
    private static int pbxCallIndex = 0;

    /**
     * User timers by name. Each RaldabexTimer holds the schedule and state read by the due checks
     * and by the JSON output.
     */
    private static Hashtable<String, RaldabexTimer> userTimers = new Hashtable<String, RaldabexTimer>();

    /**
     * Per-player tables allocated by musicInitialize; -1 and null mean not yet reported.
     */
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

    /**
     * Last seen modification time of each index.hsm under www, so that wwwScanFilesTimestamp
     * reparses a page only when its file changed. wwwFilesTotal is the file count from the last
     * scan.
     */
    private static Hashtable<String, Long> wwwFilesTime = new Hashtable<String, Long>();
    private static int wwwFilesTotal = 0;

    /**
     * Reported as topotime by JSONRIOGet; no code in this class changes it from 0.
     */
    private static long systemtopoTime = 0;

    /**
     * Per-path skin, language and style overrides read by getSkin, getLanguage and getStyle.
     */
    private static Properties accessSkin = new Properties();
    private static Properties accessLanguage = new Properties();
    private static Properties accessStyle = new Properties();

    // HA sync
    private static Long haBeaconTime;
    /**
     * haBeaconTime is a Long that stays null until haInitialize or haBeaconTimeSet runs, so
     * haBeaconTimeGet, which unboxes it, must not be called before then. haActiveState is only
     * consulted when Configuration.haMode is not 0.
     */
    private static boolean haActiveState;
    /**
     * Throttles for the slave-side sync methods, plus the highest variable stamp already pulled
     * from the master.
     */
    private static long haFilesSyncTime = 0;
    private static long haVarsSyncTime = 0;
    private static long haVarsLastTimestamp = 0;
    private static boolean haForceInactiveState = false;

    // live video streaming
    private static Hashtable<String, Hashtable<String, long[]>> videoStreamsStatus = new Hashtable<String, Hashtable<String, long[]>>();

    // audio server web interface
    private static String[] AudioServerWebQueue = null;
    /**
     * Most recent audio queue, as entries of the form "timestamp@payload", and the timestamp part
     * of its last entry.
     */
    private static String AudioServerWebTime = null;

    // HSQLDB
    private static boolean raldabexDatabaseHousekeepingInProgress = false;
    /**
     * Set while housekeeping or a checkpoint runs, so that raldabexDatabaseCheckPoint and
     * raldabexDatabaseHousekeeping do not overlap.
     */
    private static boolean raldabexDatabaseCheckpointInProgress = false;

    /**
     * Set when a restart is needed: after database recovery, after suspected corruption, and after
     * the master's database has been staged for restore.
     */
    public static boolean exitRequest = false;
    /**
     * Once a recovery attempt fails, no further attempt is made for the life of the process.
     */
    private static boolean databaseRecoveryFailed = false;

    // mapping table
    protected static Hashtable<String, String> HwgMonitorNameIdMap = new Hashtable<String, String>();

    //Cleanup operations
    public static void exit() {
        // Shutdown sequence. Camera markers are written first because cameraExit needs the open
        // connection. A checkpoint then flushes the data before the database shutdown command and
        // the close.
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
                
                // "shutdown" is the HSQLDB SQL command that closes the database files. Any
                // exception in these steps is swallowed, so exit returns normally.
                raldabexDatabaseConnection.createStatement().execute("shutdown");
                raldabexDatabaseConnection.close();
            }

        } catch (Exception e) {
            // errors during shutdown are ignored
        }
    }

    /**
     * Returns the shared connection, opening it on first use under raldabexDatabaseSyncMonitor so
     * that only one thread opens it.
     */
    static Connection getRaldabexDBConnection() throws Exception {
        synchronized (raldabexDatabaseSyncMonitor) {
            if (raldabexDatabaseConnection == null) {
                Statement stmt = null;
                
                try {
                    // Opens the file database under data/ with a short write delay, data logging
                    // off and no lock file; an exception falls through to the recovery path.
                    raldabexDatabaseConnection = DriverManager.getConnection("jdbc:hsqldb:file:data/raldabex;hsqldb.write_delay_millis=100;hsqldb.log_data=false;hsqldb.lock_file=false","raldabex","<DB_PASSWORD>");
                    stmt = raldabexDatabaseConnection.createStatement();
                    
                    stmt.execute("set files space true");
                } catch (Exception e) {
                    // Successful recovery leaves raldabexDatabaseConnection pointing at the
                    // restored files and requests a restart. When recovery is off or has no
                    // backup, the original exception is rethrown.
                    if (attemptRaldabexDBRecovery()) {
                        raldabex.messageLog("RALDABEX Database: RALDABEX will restart shortly...");
                        exitRequest = true;
                    } else {
                        throw e;
                    }
                } finally {
                    // Closes the statement whether or not the open succeeded; any error from close
                    // is ignored.
                    try {
                        stmt.close (); // Close statement to release resources
                    } catch (Exception e) { }
                }
                
                // Autocommit is on, so each variable insert or update is committed as it executes.
                raldabexDatabaseConnection.setAutoCommit(true);
            }
            return raldabexDatabaseConnection;
        } // synchronized (raldabexDatabaseSyncMonitor)
    }

    /**
     * Restores the database from data_backup when recovery and backup are both enabled and no
     * earlier attempt failed. Returns false if those conditions do not hold or the backup
     * directory is missing, and true after a successful restore. On failure it marks recovery as
     * failed and rethrows.
     */
    static boolean attemptRaldabexDBRecovery() throws Exception {
        if (!databaseRecoveryFailed &&
                Configuration.raldabexDatabaseRecovery &&
                Configuration.raldabexDatabaseBackup) {
            synchronized (raldabexDatabaseSyncMonitor) {
                // Closes whatever connection is open so the database files can be moved.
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
                        // Keeps the current files. With more than three times the data file's size
                        // free, they are moved into data_original; otherwise they are packed into
                        // data_original.zip. For example, a 2 GB data file with 5 GB free is
                        // zipped, since 5 is not above 6.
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
                                    // On Windows the target is deleted first because renameTo
                                    // there does not replace an existing file.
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
                            // Only regular files whose names start with "raldabex." are copied
                            // into the zip, in 4096-byte chunks.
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
                        // A consolidated backup raldabex.zip takes precedence; each entry is
                        // extracted into data/ under its own name.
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
                          
                        // Without the zip, every other "raldabex.*" file in data_backup is copied
                        // into data/ with a channel transfer.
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
                        // Reopens the database on the restored files; the caller then requests a
                        // restart.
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
        // Only when HA is enabled: start inactive and stamp the beacon time, so that
        // haBeaconTimeGet has a value to return.
        long t = System.currentTimeMillis();
        if (Configuration.haMode != 0) {
            haActiveState = false;
            haBeaconTime = t;
        }
    }

    //Initialize dmxDevice[i] table
    static void dmxInitialize() {
        // Allocates 1000 slots per DMX server; dmxBusStatus leaves slot 0 of each block and the
        // slots above 512 unused. All levels, memories and modes start at 0, and timeStamp is
        // bumped with notifyAll so pollers see the reset.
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
        // Allocates the per-server arrays and one monitor object per configured I/O server. Must
        // run before ioSet, ioDispatchWait or the thread getters and setters.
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
        // Allocates and resets the player tables under timeStampMonitor and sets every player's
        // change time to the new timeStamp.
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

    /**
     * Saves recording bounds and markers into the camerasmarkers table at shutdown, so that
     * cameraRestoreMarkers can reload them instead of rescanning the disk.
     */
    private static void cameraExit() {
        Statement stmt;
        synchronized (raldabexDatabaseSyncMonitor) {
            try {
                // The call re-enters raldabexDatabaseSyncMonitor, which Java monitors allow. On
                // failure the connection is dropped and nothing is saved.
                getRaldabexDBConnection();
                stmt = raldabexDatabaseConnection.createStatement();
            } catch (Exception e) {
                raldabexDatabaseConnection = null;
                return;
            }
        }

        try {
            // The old table is dropped first so the saved rows reflect only this run; a missing
            // table raises an error that is ignored.
            stmt.execute("drop table camerasmarkers");
        } catch (Exception ignored) {
        }

        PreparedStatement istmt;
        try {
            // If creating the table fails, nothing is saved and the next start rebuilds the
            // markers from the files.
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
                    // Row layout per camera: the begin index with time 0, then one row per marker
                    // with its real time, then the end index with time 0. The two time-0 rows are
                    // the ones cameraRestoreMarkers reads back as bounds.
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

	/**
	 * Does nothing when no cameras are configured. Otherwise it allocates the per-camera tables,
	 * derives the free-space thresholds and starts a pool task that restores the recording
	 * markers.
	 */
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
			
			// A configured minimum puts L1 5% above it and L2 equal to it, so 10 GB gives 10.5 GB
			// and 10 GB.
			if (Configuration.CamerasMinFreeSpaceBytes > 0) {		
  		  camerasMinFreeSpaceL1 = (long)(Configuration.CamerasMinFreeSpaceBytes * 1.05);
        camerasMinFreeSpaceL2 = Configuration.CamerasMinFreeSpaceBytes;
			} else {
			  // Without a configured minimum, L1 and L2 are 2 GB and 1 GB. When motion/ is absent
			  // or its volume has the same total size as the one holding raldabex.ini, they become
			  // 15% and 10% of that volume instead: 75 GB and 50 GB for a 500 GB volume.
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
			
			// Each camera starts enabled with empty recording bounds. A camera whose type is
			// "static" (ignoring case) is marked as a static-image camera.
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
				
				// Markers are restored one camera at a time in the pool, and each camera's
				// camerasTime is bumped as it finishes so clients refetch its bounds. Only after
				// all cameras is the table dropped and recording enabled.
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
  				  
  				  // Dropping the saved table means a later start that finds no table, because
  				  // cameraExit did not run, rebuilds from the files instead of reading old rows.
  				  cameraDropMarkersDB();
  				  
  				  // Until this flag is true, cameraRecTrigger does nothing and cameraRecSet
  				  // refuses frames for static cameras.
  				  camerasMotionMarkersInitialized = true;
  				  
  				  raldabex.messageLog("Cameras recording enabled - motion markers initialized");					  
				  } catch (Exception e) {
				    raldabex.errorLog("cameraInitialize - Error in camera recording initialization thread: data may be corrupted - " + e);
				  }
				}};
				exec.execute(task);
				
			} catch (Exception e) {
			  // A failure while filling the tables ends the process after a ten-second pause.
			  raldabex.errorLog("cameraInitialize - Unrecoverable error during camera recording initialization: data may be corrupted - Aborting...");
			  try {
          Thread.sleep(10000);
        } catch (Exception e1) {}
			  System.exit(0);
			}	
		}
	}
	
	/**
	 * Loads one camera's bounds and markers from camerasmarkers. If the rows are missing or either
	 * bound frame no longer exists on disk, the bounds are recomputed from the motion tree and the
	 * markers are rebuilt from file times.
	 */
	private static void cameraRestoreMarkers(int camIndex) {
	  boolean dbfailure = false;
	  LinkedList<MotionMarker> mml = camerasMotionMarkers.get(camIndex); 	  
	  synchronized (raldabexDatabaseSyncMonitor) {	  

  	  try {

    	  getRaldabexDBConnection();		  		    
  		  // The two time-0 rows, ordered by frame, are the begin and end indexes written by
  		  // cameraExit; a missing row leaves -1 and forces a rebuild.
  		  PreparedStatement istmt = raldabexDatabaseConnection.prepareStatement("select frame from camerasmarkers where camera = ? and time = 0 order by frame");
        istmt.setInt(1, camIndex);
  			ResultSet rs = istmt.executeQuery();
  			long beginidx = rs.next() ? rs.getLong(1) : -1; 
  			long endidx = rs.next() ? rs.getLong(1) : -1;
  			rs.close();
  			// cameraRecGet returns null when the frame file is absent or unreadable, so stored
  			// bounds that no longer match the disk are discarded.
  			if ((beginidx == -1) || (endidx == -1) ||
  			    (cameraRecGet(camIndex, beginidx, 0, 0) == null) ||
  			    (cameraRecGet(camIndex, endidx, 0, 0) == null)) {
  			  dbfailure = true;
  			
  			} else {
    			// Markers come back in frame order. The last one's time becomes
    			// camerasMotionMarkTime, the reference for the next marker in cameraRecSet.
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
        // A syntax error, such as querying a table that does not exist, keeps the connection. Any
        // other error drops the connection and clears the partially loaded markers.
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
      
      // The rebuild starts from zero bounds because setBeginEndIndex treats 0 as unset.
      camerasMotionBeginIndex[camIndex] = 0;
      camerasMotionEndIndex[camIndex] = 0;							
      
      File motion = new File("motion");
      File path = new File(motion, Configuration.getCameraName(camIndex));
      if (path.isDirectory()) {	
        File endFile = setBeginEndIndex(path, 0, 0, camIndex);
        setMotionMarkers(camIndex);
        // The file holding the highest frame seeds camerasMotionTime; its modification time is
        // multiplied by 1000 into currentTimeUnique units.
        if (endFile != null)
          camerasMotionTime[camIndex] = endFile.lastModified() * 1000;
      }
      
      raldabex.messageLog("Recording markers for camera: " + cameraname + " - done");
    }		
	}
	
	/**
	 * Removes the saved markers once they have been loaded. Errors, including a missing table, are
	 * ignored.
	 */
	private static void cameraDropMarkersDB() {
	  try {
        if (raldabexDatabaseConnection != null) {
          raldabexDatabaseConnection.createStatement().execute("drop table camerasmarkers");
        }
      } catch (Exception e) {}
	}
	

	/**
	 * Recursively scans motion/<camera> and widens the begin and end indexes to cover every
	 * numbered frame present. Level 0 reads first-level directory names as millions, level 1 reads
	 * second-level names as thousands, and level 2 reads file names "<n>.jpg" as units, so
	 * motion/cam/3/42/7.jpg is frame 3042007. Returns the file with the highest frame seen, or
	 * null.
	 */
	private static File setBeginEndIndex(File f, long parentIndex, int level, int camIndex) {
	  File endFile = null;  
	  try {   	  

    	if (f.isDirectory()) {
    		File [] fa = f.listFiles();
    		for (int i=0; i < fa.length; i++) {
    			
    			if (fa[i].isDirectory()) {    				
    				File newEndFile;    				
    				// A directory name that is not a number throws here and reaches the outer
    				// handler, which ends the process. A directory found below the second level
    				// ends this call with null.
    				if (level == 0) 
    					newEndFile = setBeginEndIndex(fa[i], 1000000 * Long.parseLong(fa[i].getName()), 1, camIndex);
    				else if (level == 1)
        			newEndFile = setBeginEndIndex(fa[i], parentIndex + 1000 * Long.parseLong(fa[i].getName()), 2, camIndex);
    				else
    					return null;
    				if (newEndFile != null)
    				  endFile = newEndFile;
    				
    			} else {    			  
    			  
    				// A file name that does not parse as a number is skipped silently.
    				try {
        			String sname = fa[i].getName();
        			if (sname.endsWith(".jpg"))
        			  sname = sname.substring(0, sname.length() - 4);
        			long name = Long.parseLong(sname);
        			name = name + parentIndex;
      			  // 0 is treated as unset, so the first parsed frame initializes both bounds.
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
	
	/**
	 * Rebuilds markers by walking every frame number from begin up to, but not including, end and
	 * reading file modification times. A new marker starts when the gap since the previous
	 * existing frame exceeds 25 refresh periods times (dropped frames + 1), or when 15 minutes
	 * have passed since the last marker. With a 200 ms refresh and no dropped frames, the gap is
	 * 5000 ms. Static cameras get one marker per calendar day instead.
	 */
	private static void setMotionMarkers(int camIndex) {

	  long evTime = 0;
	  long fTime = 0;
	  long gap = 25 * Configuration.CamerasRefreshMillis * (Configuration.CamerasRecordingDroppedFrames.elementAt(camIndex).intValue() + 1);

    for (long f=camerasMotionBeginIndex[camIndex]; f<camerasMotionEndIndex[camIndex]; f++) {
      long l1 = f / 1000000;
      long l2 = (f / 1000) % 1000;
      long l3 = f % 1000;
      File path = new File("motion", Configuration.getCameraName(camIndex) + "/" + l1 + "/" + l2 + "/" + l3 + ".jpg");                            
      // Gaps in the numbering are skipped; fTime advances only on frames that exist.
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
    	      // Math.abs means a file time going backwards by more than the gap also starts a
    	      // marker.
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
	
	/**
	 * Turns the wall clock into a timestamp of milliseconds times 1000, adding a counter for
	 * repeated calls within the same millisecond. For example, two calls in millisecond 5000
	 * return 5000000 and 5000001, and the counter resets when the millisecond changes. The method
	 * is synchronized on the class, so the counter is read and updated as one step.
	 */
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
	
	/**
	 * Stores the new HA role, runs the user hook on the caller's thread (its exceptions are
	 * logged) and then runs the HAACTIVE event scripts.
	 */
	static void haActiveStateSet(boolean active) {
    haActiveState = active;   
    try {
      userCode.haActiveEvent(active);
    } catch (Exception e) {
      raldabex.errorLog("Exception in user event call: haActiveEvent()" + e);
    }
    events.eventsExec("HAACTIVE", 0, 0, null);
  }
  
  /**
   * Without HA (haMode 0) the node always reports itself active.
   */
  static boolean haActiveStateGet() {
    if (Configuration.haMode != 0) {
      return haActiveState;
    } else {
      return true;
    }
  }
  
  /**
   * Takes effect only when haMode is 1, the mode whose change notifications go to
   * Configuration.haSlaveIP.
   */
  static void haForceInactiveStateSet(boolean inactive) {
    if (Configuration.haMode == 1)
      haForceInactiveState = inactive;
  }
  
  static boolean haForceInactiveStateGet() {
    return haForceInactiveState;
  }
  
  /**
   * True only when HA is enabled, the disable option is set and this node is inactive.
   */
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
  
  static void haBeaconTimeSet() {
    haBeaconTime = System.currentTimeMillis();
  }
  
  static long haBeaconTimeGet() {
    return haBeaconTime;
  }
	
	/**
	 * With haMode 1, sends a single UDP datagram to the peer at haSlaveIP on the syslog port to
	 * signal changed variables. Send errors are ignored.
	 */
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
	
	/**
	 * Same as haVarsChangeNotify, with the files-changed message instead.
	 */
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
	
  /**
   * Lists variables whose recorded change stamp is newer than timestamp (all of them for 0) as
   * "name stamp value" lines with name and value URL-encoded; haVarsSync splits this format on
   * spaces. Values are read under variablesSyncMonitor, and an entry that disappeared meanwhile is
   * skipped by the catch.
   */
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
  
  
  /**
   * Recursively collects names, directory flags and modification times of everything below root,
   * with names relative to root: root "." and "./www/a.html" give "www/a.html". Hidden entries are
   * skipped, as are logs, motion and data at the top level. A directory is listed only if it is
   * not root and has entries.
   */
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
    
  /**
   * Slave side (haMode -1) of variable sync. At most every 30 seconds unless forced, it fetches
   * the master's changes since haVarsLastTimestamp and applies them through varSet, which also
   * fires variable events.
   */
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
        // The last pulled stamp is sent as the query, so the master returns only newer variables.
        URL havarslist = new URL("http", Configuration.haMasterIP.getHostAddress(), Configuration.HTTPServerPort, "/x/havarslist?" + haVarsLastTimestamp);      
        
        
        URLConnection uc = havarslist.openConnection();
        uc.setConnectTimeout(3000); // connect timeout in ms
        uc.setReadTimeout(3000); // socket read timeout in ms
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));             

        String line;
        Boolean commit = false;

        // Lines are collected until a blank line or end of stream. Nothing is applied unless the
        // "***END***" line arrived, so a cut-off response changes nothing.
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
            // An empty value is encoded as an empty string, which String.split drops as a trailing
            // field. So "A 5 " splits into ["A","5"] and means value "".
            if (sa.length == 2)
              value = "";
            else
              value = URLDecoder.decode(sa[2], "UTF-8");
            long time = Long.parseLong(sa[1]);
            
            // Tracks the highest stamp applied so that the next request is incremental.
            if (time > haVarsLastTimestamp)
              haVarsLastTimestamp = time;
            
            varSet(name, value);
          }
        }
        
      } catch (Exception e) {} 
    }
  }

 /**
  * Slave side of file sync, unless it is disabled. At most every five minutes unless forced, it
  * compares the local tree with the master's list, downloads missing or newer files, creates
  * missing directories and deletes local files the master does not list.
  */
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
    // Response format: the first line is the master's start time. Each following line is a type
    // letter ("D" for directory), the timestamp and, after the first space, the name, for example
    // "D1234 www". The line "*0 ***END***" marks a complete list.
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
      // Names that resolve outside the working directory are ignored.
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
       // An existing file is replaced only when the master's copy is newer; directories are never
       // replaced.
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
      // keys.master.data is deleted, and the keys reloaded, only when the master no longer lists
      // keys.data. keys.data itself is never deleted by this step.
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
 
 /**
  * True when name, resolved against the working directory and normalized, stays inside it. "../x",
  * an absolute path elsewhere, or any exception gives false.
  */
 private static boolean haPathInBase(String name) {
  try {
   java.nio.file.Path base=new File(".").toPath().toAbsolutePath().normalize();
   return base.resolve(name).normalize().startsWith(base);
  } catch (Exception e) {
   return false;
  }
 }

 /**
  * Downloads one file from the master, applies it and returns true if something was stored. The
  * file name chooses a mode that selects the follow-up reload, and some names are never copied.
  * The stored file's modification time is set to the master's timestamp, so the next comparison
  * sees both copies as equal.
  */
 private static boolean haRemoteFileLoadUpdate(String name,long timestamp) {
  int mode=0;
  String rename=null;
  try {
   if (!haPathInBase(name)) return false;
   if (name.indexOf(File.pathSeparator)==-1) {
    // raldabex.ini is taken only when a local override file exists. It is stored as
    // raldabex.master.ini and merged by haRaldabexIniUpdateFromMaster (mode 4).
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
   // A missing Content-Length (-1) counts as a failure. Otherwise exactly that many bytes are
   // read, and a short stream returns false without writing anything.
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
    // The file is written under the rename target when one was set.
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
     // Stages the backup for restore: data_restore_now is replaced by a copy of data_backup, then
     // a restart is requested.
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

 /**
  * Builds raldabex.ini from raldabex.master.ini plus the overrides in raldabex.slavediff.ini. A
  * master line whose key has a non-empty override becomes "key = override", an empty override
  * drops the line, and overrides whose key never appeared are appended. For example, master "port
  * = 80" with override "port=8080" yields "port = 8080". Returns false when the override file is
  * empty or cannot be read.
  */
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
    // The merged text is handed to FileServer.upload as the new raldabex.ini.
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
 
 /**
  * The first call only records the state. Later calls fire DAY or NIGHT in the pool, after the
  * user hook, and only when the state actually flips.
  */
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
  // Runs under timeStampMonitor so the device table, timeStamp and the notifyAll stay consistent
  // for pollers.
  synchronized(timeStampMonitor) {
   Device dev=devices.get(device);
   if (dev==null) {
    // Names without a "." cannot be split into gateway and id and are dropped. The device type
    // comes from the I/O server configured under the gateway name, or is -1 if there is none.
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
    // function -1 keeps the stored function. The crosscheck flag follows check on every call
    // without bumping timeStamp.
    if (function!=-1) dev.function=function;
    if (check) {
     dev.crosscheck=true;
    } else {
     if (dev.crosscheck) dev.crosscheck=false;
    }
    // Update the device value only if it differs
    if ((dev.value==null) || (!(dev.value.equals(state)) )) {
     dev.value=state==null ? "unknown" : new String(state);
     // Only a value change stamps the device, so repeated identical reports are not resent to
     // clients.
     timeStamp=currentTimeUnique();
     dev.time=timeStamp;
     timeStampMonitor.notifyAll();
    }  
   }
  }
 }
 
 /**
  * Throws NullPointerException for a name never set, whereas deviceFunctionGet returns -1 in that
  * case.
  */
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

 /**
  * Devices whose last value change is strictly newer than timestamp.
  */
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

 /**
  * Devices that have reported a value other than the "-1" placeholder.
  */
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

 /**
  * The user hook may replace the reading: a negative return keeps p, and any other return is
  * stored (PowerEvent returning 2500 stores 2500). POWER event scripts run in the pool only when
  * the stored value changed.
  */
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
 
 /**
  * Reads a DMX server's full universe over TCP: after one command byte it reads 513 level bytes,
  * and after another it reads 513 status bytes. Bus channels 1..512 are stored at slot
  * dmxIndex*1000 + channel. Returns false on any connection, read or short-stream failure.
  */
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
   // read can return fewer bytes than requested, so it loops until all 513 have arrived; -1 means
   // the server closed early.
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
    // DmxFilter lets user code adjust each level. A level of 0 stores 255 as the remembered level,
    // and status byte 1 marks the channel as merged (-3).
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
  // Initial load: sets level and memory and resets the mode, without firing events or notifying
  // waiters.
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
 
 /**
  * Only channels in normal mode 0 are driven. A non-negative state on a non-negative channel
  * becomes both the level and the memory. -1 on a lit channel switches it off while remembering
  * the old level: 180 followed by -1 gives level 0 and memory 180. Each real change queues
  * DmxEvent and the DMX<channel> scripts with the new and old level.
  */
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

    /**
     * Same rule as the single-channel dmxSet, but only for channels in merged mode -3 and with no
     * switch-off case.
     */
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

    /**
     * Batch version of dmxSet. All changes share one timeStamp, waiters are notified once, and an
     * event task is queued for each changed channel carrying that channel's final level, so a
     * channel listed twice reports the last state in both tasks.
     */
    public static void dmxSet(int[] device, int[] state) {
        boolean changed = false;
        int[] oldstate = new int[device.length];
        boolean[] channelchanged = new boolean[device.length];
        synchronized(timeStampMonitor) {
            timeStamp = currentTimeUnique();
            for (int i=0; i<device.length; i++) {
                if (dmxDeviceMode[device[i]] == 0) {
                    if (dmxDevice[device[i]] >= 0 && state[i] >= 0) {
                        if (dmxDeviceMem[device[i]] != state[i]) dmxDeviceMem[device[i]] = state[i];
                        if (dmxDevice[device[i]] != state[i]) {  //CHANGED
                            oldstate[i] = dmxDevice[device[i]];
                            channelchanged[i] = true;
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
                            oldstate[i] = currentstate;
                            channelchanged[i] = true;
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
                    if (!channelchanged[i]) continue;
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

    /**
     * merge true sets mode -2 and false sets -4. dmxStamp is bumped so dmxDispatchWait callers see
     * the request.
     */
    public static void dmxMerge(int device, boolean merge) {
        synchronized(timeStampMonitor) {
            timeStamp = currentTimeUnique();
            dmxDeviceMode[device] = merge?-2:-4;
            dmxStamp = timeStamp;
            dmxDeviceTime[device] = timeStamp;
            timeStampMonitor.notifyAll();
        }
    }

    /**
     * Inclusive range form. An empty range (to < from) does nothing, and errors are ignored.
     */
    public static void dmxMerge(int from, int to, boolean merge) {
        try {
            if (to >= from) {
                int[] channels = new int[to - from + 1];
                for (int c=from; c<= to; c++) channels[c-from] = c;
                dmxMerge(channels, merge);
            }
        } catch (Exception e) {}
    }

    /**
     * Channels whose bus number (index modulo 1000) is outside 1..512 are skipped, for example
     * 2000 and 1513.
     */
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

    /**
     * Changes only the remembered level. timeStamp moves but dmxStamp does not, so dmxDispatchWait
     * keeps waiting.
     */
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

    /**
     * Turns every merged (-3) channel back into a merge request (-2).
     */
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

    /**
     * Sets the modes in the inclusive range to 0 (normal); an index outside the tables ends the
     * loop silently.
     */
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

    /**
     * Blocks until dmxStamp passes timestamp or about millis have elapsed, then returns the
     * current dmxStamp for the caller's next call.
     */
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

    /**
     * The I/O write variants differ only in side effects. ioWrite stores a changed value, logs it
     * when verbose or event logging is on, and runs IOEvent and the IO<name> scripts in the pool.
     * An identical value does nothing, and null removes the point.
     */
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

    /**
     * Like ioWrite, but the user hook and event scripts run on the caller's thread after the lock
     * is released, so the caller returns only after they finish.
     */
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

    /**
     * Like ioWrite, but logs only in verbose mode.
     */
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

    /**
     * Stores and stamps changes without any user hook or event script.
     */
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

    /**
     * Like ioWriteNoEvents, but logs only in verbose mode.
     */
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

    /**
     * Stores the value and fires events even when it is unchanged. ioStamp moves on every call,
     * removals included.
     */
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

    /**
     * Like ioWriteForced, but logs only in verbose mode.
     */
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

    /**
     * Sends a command to point "server.point". Type 3 servers go to Modbus. Servers with a
     * transmit queue get "point=value" appended when the queue has room, and the command is
     * dropped otherwise. Plugin-handled servers receive it through PluginsWrapper. The rest get it
     * in ioDeviceDispatch with their monitor notified. Unknown server names are ignored.
     */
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
            // namesep -1 means the name had no "." and substring threw.
            if (namesep == -1)
                raldabex.errorLog("Error: ioSet(" + name + ", " + value + ") - name format error");
            else
                raldabex.errorLog("Exception: ioSet(" + name + ", " + value + ") - " + e);
        }
    }

    /**
     * "*" returns all known point names joined by commas, in hash-table order.
     */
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

    /**
     * Milliseconds of the last change, or 0 for an unknown point.
     */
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

    /**
     * A pending command value takes precedence over the last reported value.
     */
    public static String ioDispatchGet(String name) {
        String v = ioDeviceDispatch.get(name);
        return v!=null ? v : ioDevice.get(name);
    }

    /**
     * The flag stays set until ioDispatchWait consumes it, so a refresh requested while no thread
     * is waiting is still reported by the next wait.
     */
    public static void ioDispatchRefresh(int index) {
        Object monitor = ioServersMonitor[index];
        synchronized(monitor) {
            try {
                ioServersRefresh[index] = true;
                monitor.notifyAll();
            } catch (Exception e) {}
        }
    }

    /**
     * Waits up to millis for a notify, then reports and clears the refresh flag. A wake-up caused
     * only by ioSet returns false.
     */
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

    /**
     * Zero or negative sizes leave the stored size unchanged.
     */
    public static void cameraSetFramesSize(int camera, int cameraWidth, int cameraHeight, int thumbWidth, int thumbHeight) {
        if (cameraWidth>0) camerasDataWidth[camera] = cameraWidth;
        if (cameraHeight>0) camerasDataHeight[camera] = cameraHeight;
        if (thumbWidth>0) thumbsDataWidth[camera] = thumbWidth;
        if (thumbHeight>0) thumbsDataHeight[camera] = thumbHeight;
    }

    /**
     * With check true, the motion directory's usable space is measured and the result is false
     * when it is at or below L1. It is true when the directory does not exist or the measurement
     * fails, and in the failure case free space becomes unknown (-1). With check false, the last
     * measurement is compared with L2 and an unknown value counts as enough.
     */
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

    /**
     * Frames for disabled cameras are dropped. For static cameras, storing a frame clears the
     * acquire flag, so one frame is taken per trigger.
     */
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

    /**
     * Static cameras keep their last image; other cameras lose the frame and its time.
     */
    public static void cameraScratch(int camera) {
        if (!cameraStaticImage[camera]) {
            synchronized(camerasData) {
                camerasData[camera] = null;
                camerasDataTime[camera] = 0;
            }
        }
    }

    /**
     * Stamps the camera so the next JSONStateGet reply includes the new report. No notifyAll is
     * issued, so waiters see it on their next wake-up.
     */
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


  //Get camera last image, reducing, rotating or virtually zooming it to the specified width and heigth
  //If no change is needed the camera buffer is returned as it is
  public static CameraFrame cameraGet(final int camera, int width, int height)
    {
    // Returns the current frame fitted to width x height. Negative sizes force exactly those
    // dimensions, virtual zoom crops the full frame, and width 0 selects the full frame. Otherwise
    // the thumbnail is used when its width is at least as close to the request, and a source more
    // than 2.5 times wider than requested is decoded with subsampling. For example, a 1920-wide
    // frame requested at width 300 decodes at subsample 6 (1920/300 rounded).
    final CAMObject camo = camoGet(camera);
    BufferedImage image = null,rotated = null;
    Graphics2D gr = null;
    BufferedImage img;
    ImageReader reader = null;
    ImageWriter writer = null;
    byte[] imgbuf;

    final boolean sizeforced;
    byte[] data = null;
    long frametime=0;
    long now;
    boolean rotate;
    final int subsample;
    final int sourcewitdth;
    final boolean vptz;
    final boolean usethumb;

    //If size argument is negative use the absolute value and set
    //the flag "sizeforced" to tell other code to do exactly as requested
    if(width>=0 && height>=0)
      sizeforced = false;
    else
      { width = Math.abs(width); height = Math.abs(height); sizeforced=true; }

    //Check if a vptz is set
    if(camo.s_zoom>1)
      { usethumb = false; sourcewitdth = camerasDataWidth[camera]; subsample = 1; vptz = true; }
    else
      {
      vptz = false;
      //Resolution 0 mean autodetect: use highest resolution
      if (width==0)
        {
        usethumb = false;
        sourcewitdth = camerasDataWidth[camera];
        subsample = 1;
        }
      else
        {
        //If a thumbnail is available that match requested resolution
        //better then camera resolution use thumbnail
        if(thumbsDataWidth[camera]==0)
          usethumb = false;
        else
          {
            // Ties favour the thumbnail. With a 1920 frame and a 320 thumbnail, a request for 400
            // gives deltas of 1520 and 80, so the thumbnail is used.
            final int deltaframe = Math.abs(width-camerasDataWidth[camera]);
            final int deltathumb = Math.abs(width-thumbsDataWidth[camera]);
            usethumb = (deltathumb<=deltaframe);
            }

        //Decide image buffer resolution:
        //if frame/thumbnai is at least 2.5 time greater then asked resize it using submapling
        //It improve performance and memory usage
        sourcewitdth = usethumb?thumbsDataWidth[camera]:camerasDataWidth[camera];
        if((double)width*2.5<sourcewitdth)
          subsample = (int)Math.round((double)sourcewitdth/(double)width);
        else
          subsample = 1;
        }
      }

    //Check if this camera need a rotation
    rotate = (camerasRotateRadians[camera]!=0);

    //Get thumb or frame from camera buffers
    if(usethumb)
      {
      synchronized(thumbsData)
        {
        // The buffer is cloned under the lock, so decoding works on a private copy while new
        // frames keep arriving; a zero time means no frame is stored.
        if (thumbsDataTime[camera] > 0)
          { frametime=thumbsDataTime[camera]; data = thumbsData[camera].clone(); }
        }

      //Log last thumbnail view
      thumbsGetTime[camera]=now=System.currentTimeMillis();
      }
    else
      {
      synchronized(camerasData)
        {
        if (camerasDataTime[camera] > 0)
          { frametime=camerasDataTime[camera]; data = camerasData[camera].clone(); }
        }

      //Log last camera view
      camerasGetTime[camera]=now=System.currentTimeMillis();
      }

    //Log last camera view
    camerasViewTime[camera] = now;

    try
      {
      // The frame time is formatted as "yyyy/MM/dd HH:mm:ss" for the CameraFrame. With no
      // rotation, subsampling, zoom or forced size, the stored bytes are returned without
      // decoding.
      if(data!=null)
        {
        //Format timestamp of frame
        final String mod = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(frametime));

        //If no changes must be done on frame (no reduction, no rotation)
        //return buffer directly as deliver to application without requiring conversions via BufferedImage
        //else do it
        if(rotate==false && subsample<=1 && vptz==false && sizeforced==false)
          return new CameraFrame(data,mod,camerasContentType[camera]);
        else
          {
          //Fix the image so that it resized to specified width and heigth
          //creating a new bufferedimage to apply the rotation and other work to
          reader = ImageIO.getImageReadersByFormatName(camerasContentType[camera].endsWith("/png")?"png":"jpg").next();
          // The reader is chosen from the content type: types ending in "/png" use the PNG reader
          // and all others use JPEG.
          final ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
          reader.setInput(iis, true);
          final ImageReadParam readp = reader.getDefaultReadParam();
          if(subsample>1) readp.setSourceSubsampling(subsample, subsample, 0, 0);
          final BufferedImage source = reader.read(0, readp);

          //Check if rotation is requested in case apply it using a support buffer image
          if(rotate)
            {
            // Rotation is drawn into a buffer of the full frame size under virtual zoom, or of the
            // requested size otherwise, turning about the buffer's centre.
            final int w = vptz?camerasDataWidth[camera]:width, h = vptz?camerasDataHeight[camera]:height;
            rotated = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            gr=rotated.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gr.rotate(camerasRotateRadians[camera],w/2,h/2);
            gr.drawImage(source, 0, 0, w, h, null);
            gr.dispose();
            image = rotated;
            }
          else
            image = source;

          //Check for VPTZ: crop-resize the original area to final area
          if(vptz)
            {
            // Crops the area given by the camera's vptz_sx1..vptz_sy2 coordinates and scales it to
            // the requested size.
            final BufferedImage ptz = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            gr=ptz.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gr.drawImage(image, 0, 0, width-1, height-1, camo.vptz_sx1, camo.vptz_sy1, camo.vptz_sx2, camo.vptz_sy2, null);
            gr.dispose();
            image = ptz;
            }

          //Rework the image on a new buffer if required
          if(sizeforced && (image.getWidth()!=width || image.getHeight()!=height))
            {
            // A forced size redraws the image only when its dimensions still differ.
            img=new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            gr=img.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gr.drawImage(image, 0, 0, width, height, null);
            gr.dispose();
            image = img;
            }

          //Retrieve and prepare and JPEG writer
          writer = ImageIO.getImageWritersByFormatName("jpg").next();
          // The output is re-encoded as JPEG at Configuration.CamerasResizedQuality.
          final ByteArrayOutputStream imgout = new ByteArrayOutputStream();
          final ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
          writer.setOutput(ios);

          //Write image on output buffer using selected compression level
          final ImageWriteParam writep = writer.getDefaultWriteParam();
          writep.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
          writep.setCompressionQuality(Configuration.CamerasResizedQuality);
          writer.write(null, new IIOImage(image,null,null), writep);
          iis.close();ios.close();
          imgbuf = imgout.toByteArray();

          //Return created image (encapsulated in CameraFrame class)
          return new CameraFrame(imgbuf,mod,camerasContentType[camera]);
          }
        }
      else
        {
        //Image not available create a "content missing" image resized as requested
        image = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);

        //Retrieve and prepare and JPEG writer to write the image in its buffer
        writer = ImageIO.getImageWritersByFormatName("jpg").next();
        // Without a frame, a blank JPEG of the requested size is returned with an empty time
        // string. A zero width or height makes BufferedImage throw, and the method then returns
        // null.
        final ByteArrayOutputStream imgout = new ByteArrayOutputStream();
        final ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
        writer.setOutput(ios);
        writer.write(image);
        ios.close();
        imgbuf = imgout.toByteArray();

        //Return created image (encapsulated in CameraFrame class)
        return new CameraFrame(imgbuf,"",camerasContentType[camera]);
        }
      }
    catch (final Exception e2)
      { return null; }
    finally
      {
      // Cleanup runs on every path; each call is guarded because any of these may still be null.
      try{image.flush();}catch(final Exception e3){}
      try{rotated.flush();}catch(final Exception e3){}
      try{gr.dispose();}catch(final Exception e3){}
      try{reader.dispose();}catch(final Exception e3){}
      try{writer.dispose();}catch(final Exception e3){}
      }
    }


  //Create and retrieve a reduced grid of camera images to specified heigth and width
  //If a cached version of the grid is available within the requested image dimension
  //The cached version is returned, else the grid is rebuilded
  public static CameraFrame cameraGridGet(int gridI, int width, int height)
    {
    // Builds one JPEG mosaic of a configured camera grid, or returns a cached one. Non-negative
    // sizes are capped by the grid's configured resolution, while negative sizes are used as
    // absolute values without the cap. Returns null for an undefined grid or on any error.
    final String mod = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    byte[] data,imgbuf;
    ImageReader reader = null;
    ImageWriter writer = null;
    BufferedImage gridImage=null,frame=null;Graphics2D grid=null;

    try
      {
      //Check if grid exist
      if(Configuration.CameraGrid[gridI]==null)
        return null;

      //Negative sizes are used as absolute values, without grid resolution limits
      if(width>=0 && height>=0)
        {
        //If a grid resolution is specified use it if less then requested image dimensions
        if(Configuration.CameraGridResolutionX[gridI]>0 && Configuration.CameraGridResolutionX[gridI]<width)
          width = Configuration.CameraGridResolutionX[gridI];
        if(Configuration.CameraGridResolutionY[gridI]>0 && Configuration.CameraGridResolutionY[gridI]<height)
          height = Configuration.CameraGridResolutionY[gridI];
        }
      else
        { width=Math.abs(width); height=Math.abs(height); }

      //Check if a grid of this size as already been periously generated
      //and if yes if is presently cached and content is coherent
      data = cameraCacheGetAndPreset(-(gridI+1),width,height);
      
      //If a cached version have been returned to the caller use it as restult
      if(data!=null)
        return new CameraFrame(data,mod,"image/jpeg");

      //Calculate dimension of single frames
      final int framewidth=width / Configuration.CameraGrid[gridI][0].length;
      // Grid ids are cached as -(grid+1), so grid 0 uses -1 and cannot collide with a camera
      // index. Each cell's width is the total width divided by the first row's column count, and
      // its height the total height divided by the row count, so 800x600 with two rows of two
      // gives 400x300 cells.
      final int frameheight=height / Configuration.CameraGrid[gridI].length;

      //Create a buffer image as grid place holder
      gridImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
      grid = gridImage.createGraphics();
      grid.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        for (int r = 0;r<Configuration.CameraGrid[gridI].length;r++)
          for (int c = 0;c<Configuration.CameraGrid[gridI][r].length;c++)
            {
            // A negative entry leaves its cell black.
            final int cami = Configuration.CameraGrid[gridI][r][c];

            //Proceed only for mapped cameras
            if(cami>=0)
              {
              //If a thumbnail is available that match requested resolution
              //better then camera resolution use thumbnail
              final boolean usethumb;
              // Same thumbnail and subsampling choice as cameraGet, computed against the cell
              // width.
              if(thumbsDataWidth[cami]==0)
                usethumb = false;
              else
                {
                final int deltaframe = Math.abs(framewidth-camerasDataWidth[cami]);
                final int deltathumb = Math.abs(framewidth-thumbsDataWidth[cami]);
                usethumb = (deltathumb<=deltaframe);
                }

              //Decide image buffer resolution:
              //if frame/thumbnai is at lest 2.5 time bigger then asked resize it using submapling
              //To mprove performance and memory usage
              final int subsample,sourcewitdth = usethumb?thumbsDataWidth[cami]:camerasDataWidth[cami];
              if((double)framewidth*2.5<sourcewitdth)
                subsample = (int)Math.round((double)sourcewitdth/(double)framewidth);
              else
                subsample = 1;

              //Check if this camera need a rotation
              final boolean rotate = (camerasRotateRadians[cami]!=0);

              //Get thumb or frame from camera buffers
              if(usethumb)
                {
                synchronized(thumbsData) { if (thumbsDataTime[cami] > 0) data = thumbsData[cami].clone(); else data=null; }
                thumbsGetTime[cami]=System.currentTimeMillis();
                }
              else
                {
                synchronized(camerasData) { if (camerasDataTime[cami] > 0) data = camerasData[cami].clone(); else data=null; }
                camerasGetTime[cami]=System.currentTimeMillis();
                }

              if(data!=null)
                {
                ImageInputStream iis = null;
                try
                  {
                  reader = ImageIO.getImageReadersByFormatName(camerasContentType[cami].endsWith("/png")?"png":"jpg").next();
                  iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
                  reader.setInput(iis, true);
                  final ImageReadParam readp = reader.getDefaultReadParam();
                  if(subsample>1) readp.setSourceSubsampling(subsample, subsample, 0, 0);
                  frame=reader.read(0, readp);

                  //Apply rotations for this camera if needed
                  if(rotate)
                    {
                    // Rotated cells are translated to the cell, scaled from the decoded frame to
                    // the cell size and rotated about the frame centre; the clip keeps the result
                    // inside its cell.
                    final double w = frame.getWidth();
                    final double h = frame.getHeight();
                    final AffineTransform at = new AffineTransform();
                    at.setToTranslation(c*framewidth,r*frameheight);
                    at.scale(framewidth/w,frameheight/h);
                    at.rotate(camerasRotateRadians[cami],w/2d,h/2d);
                    grid.setClip(c*framewidth,r*frameheight,framewidth,frameheight);
                    grid.drawImage(frame, at, null);
                    }
                  else
                    {
                    grid.setClip(c*framewidth,r*frameheight,framewidth,frameheight);
                    grid.drawImage(frame,c*framewidth,r*frameheight,framewidth,frameheight,null);
                    }
                  }
                catch(final Exception ex)
                  {}
                finally
                  {iis.close();reader.dispose();}
                }
              }
            }

      //Retrieve and prepare JPEG writer
      writer = ImageIO.getImageWritersByFormatName("jpg").next();
      final ByteArrayOutputStream imgout = new ByteArrayOutputStream();
      final ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
      writer.setOutput(ios);

      //Write grid on output buffer using selected compression level
      final ImageWriteParam writep = writer.getDefaultWriteParam();
      writep.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      writep.setCompressionQuality(Configuration.CamerasResizedQuality);
      writer.write(null, new IIOImage(gridImage,null,null), writep);
      ios.close();
      // The encoded grid is then stored in the cache, which wakes callers waiting for the same
      // grid and size.
      imgbuf = imgout.toByteArray();

      //Cache grid content
      imgbuf = cameraCacheSet(-(gridI+1),width,height,imgbuf);

      //Return grid as CameraFrame
      return new CameraFrame(imgbuf,mod,"image/jpeg");
      }
    catch(final Exception e)
      { return null; }
    finally
      {
      try{gridImage.flush();}catch(final Exception e){}
      try{frame.flush();}catch(final Exception e){}
      try{grid.dispose();}catch(final Exception e){}
      try{reader.dispose();}catch(final Exception e){}
      try{writer.dispose();}catch(final Exception e){}
      }
    }


  //Retrieve a cached image that match the passed resolution and cameraid
  //If no cached object exist a entry for this cache object is preset: successive calls
  //will wait until the cache have been filled or preset become invalid and return null;
  private static byte[] cameraCacheGetAndPreset(final int cameraid,final int width,final int height)
    {
    // Cache handshake. With no entry, a fresh placeholder is stored and null is returned, telling
    // the caller to build the image and call cameraCacheSet. With a placeholder under 10 seconds
    // old, the caller waits up to 10 seconds and looks again, and an entry filled during that wait
    // has its data returned. Anything else, such as a stale placeholder or a finished entry met
    // without waiting, is replaced by a new placeholder and null is returned, so this caller
    // rebuilds.
    final String k = new StringBuilder().append(cameraid).append(":").append(width).append("x").append(height).toString();
    long t;
    CameraCache e;
    boolean wait = false;

    try
      {
      do
        {
        synchronized(camerasCache)
          {
          //Retrieve present time (in ms since 1970)
          t=System.currentTimeMillis();

          //Retrieve cache element
          e = camerasCache.get(k);

          //If retrieve cache element is missing preset and go to fill image
          if(e==null)
            {
            //Preset cache object creation
            camerasCache.put(k, new CameraCache());
            //Return null to caller asking to fill cached object
            return null;
            }

          //Else if a PRESET is been already issued
          else if(e.preset>e.timestamp && e.preset>t-10000)
            {
            wait=true;
            camerasCache.wait(10000);
            }

          //Else if waited and preset<timestamp here object is completed, return it
          else if(wait && e.preset<e.timestamp)
            return e.data;

          //Else if no images are done in wait loop or a PRESET is expired
          //create new preset: reset preset and timestamp
          else
            {
            camerasCache.put(k, new CameraCache());
            return null;
            }
          }
        //Repeat for so many time untill a valid operation is found or an exception is catched
        } while(true);
      }
    catch(final Exception ex)
      {
      return null;
      }
    }


  //Set image buffer in cache
  private static byte[] cameraCacheSet(final int cameraid, final int width, final int height, final byte[] data)
    {
    // Stores the finished image, wakes every caller waiting in cameraCacheGetAndPreset and returns
    // data unchanged so the caller can use the result directly.
    final String k = new StringBuilder().append(cameraid).append(":").append(width).append("x").append(height).toString();
    try
      {
      synchronized(camerasCache) 
        {
        camerasCache.put(k, new CameraCache(data));
        camerasCache.notifyAll();
        return data;
        }
      }
    catch(final Exception e)
      { return null; }
    }


  //Clear expired elements in camera cache
  public static void cameraCacheClean()
    {
    // Removes entries whose timestamp is older than one camera refresh period, one key at a time
    // while enumerating the table.
    final long t=System.currentTimeMillis()-Configuration.CamerasRefreshMillis;
    CameraCache e;
    String k;

    //Cicle trough camera cache buffers
    final Enumeration<String> keys = camerasCache.keys();
    while(keys.hasMoreElements())
      {
      k = keys.nextElement();
      e= camerasCache.get(k);
      
      //If an element is older then required delete it
      if(e.timestamp<t)
        {
        try
          {
          synchronized(camerasCache) { camerasCache.remove(k); }
          }
        catch (final Exception e1)
          {}
        }
      }
    }


  //Return true is present camera is marked as "skip required"
  public static boolean cameraSkip(final int camera)
    {
    // Static cameras are skipped unless a trigger asked for a frame. Other cameras are skipped
    // when their buffer has not been read for more than 60 seconds.
    if(cameraStaticImage[camera] && !cameraStaticImageAcquire[camera])
      return true;

    //Skip if the camera buffer has not been read for more then 60 seconds
    synchronized(camerasData)
      { return (System.currentTimeMillis()-camerasGetTime[camera]>60000); }
    }


  //Return true if present camera shows a static image
  public static boolean cameraStatic(final int camera)
    { return cameraStaticImage[camera]; }


  //Return true is present thumbnail is marked as "skip required"
  public static boolean thumbSkip(final int camera)
    {
    //Skip if the thumbnail buffer has not been read for more then 60 seconds
    synchronized(thumbsData)
      { return (System.currentTimeMillis()-thumbsGetTime[camera]>60000); }
    }


  //Return if an event have started recording for passed start time and camera
  public static boolean cameraRecStatus(final long time,final int camera)
    {
    // For static cameras, the acquire flag is reported. Otherwise recording is active while time
    // minus the trigger time is below the trigger duration plus the pre-buffer (buffer frames
    // times refresh period), so a 30 s trigger with 10 frames of 200 ms stays active for 32 s.
    // Once expired, the duration is reset to 0. A disabled camera (-1) and a time of 0 or less
    // report false.
    if(time>0)
      {
      synchronized(camerasData)
        {
        //If this camera is a static image camera forward status
        if(cameraStaticImage[camera])
          return cameraStaticImageAcquire[camera];
        else
          //Check if actual camera motion status fall within event time plus previous buffering time
          if(camerasMotionTriggerDuration[camera]>0)
            {
            //Calculate how much time of buffering is preset by camera configuration
            final long camBufferTimeframe = (Configuration.CamerasMotionBuffer.elementAt(camera).intValue()*Configuration.CamerasRefreshMillis);
            if((time-camerasMotionTriggerTime[camera]) < (camerasMotionTriggerDuration[camera]+camBufferTimeframe))
              return true;

            //If event is terminated reset value and return recording off
            else
              { camerasMotionTriggerDuration[camera]=0;return false; }
            }
      //Else return false
      return false;
      }
    }
    else
      return false;
  }


  /**
   * True when cameraGet served this camera in the last 15 seconds; an index out of range returns
   * false.
   */
  public static boolean cameraViewStatus(final String cameraName)
    {
    final int camera = Configuration.getCameraIndex(cameraName);
    try
      {
      if(camerasViewTime[camera]>System.currentTimeMillis()-15000)
        return true;
      else
        return false;
      }
    catch(final Exception e)
      {return false;}
    }


  /**
   * Compares the caller's last known view state with whether the camera was viewed in the 15
   * seconds before time. On a change it queues CameraViewEvent and the CAMERAVIEW<name> scripts (1
   * for viewed, 0 for not) and returns the new state, which the caller passes back next time.
   */
  public static boolean cameraViewCheck(final long time,final int camera,final boolean state)
    {
    //Detect if view status has changed
    if(state^(camerasViewTime[camera]>time-15000))
      {
      final boolean newstate = !state;
      final String name=Configuration.getCameraName(camera);
      final Runnable task = new Runnable()
        {@Override public void run()
          { try { userCode.CameraViewEvent(name,newstate); } catch (final Exception e) { raldabex.errorLog("Exception in user event call: CameraViewEvent()"+e); } events.eventsExec("CAMERAVIEW"+name,newstate?1:0,0,null); }};
      exec.execute(task);
      return newstate;
      }
    else
      return state;
    }


  public static boolean cameraStatus(final int camera)
    { synchronized(camerasData) { return camerasEnabled[camera]; } }


  public static void cameraError(final int camera)
    { camerasErrorTime[camera] = System.currentTimeMillis(); }

	//=======================================================================================
	// Camera Recording Module
	//=======================================================================================

	public static void cameraRecTrigger(String name, String zone, int cameraIdx, String zevent, int seconds, boolean toReset) {
		// Triggers arriving before the markers are restored are ignored.
		if (!camerasMotionMarkersInitialized) return;
		long now = System.currentTimeMillis();
		// Stores an ignore-until time of now plus seconds for the dropped-frames setting when
		// toReset is set, or 0 otherwise.
		Configuration.CamerasRecordingDroppedFramesIgnoreTime.set(cameraIdx, toReset ? now + seconds * 1000 : 0L);
		synchronized(camerasData) {
			String status = "";
			if (cameraStaticImage[cameraIdx]) {
				cameraStaticImageAcquire[cameraIdx] = true;
			} else {
				// Duration -1 means recording was disabled by cameraRecMode. A positive seconds
				// starts or extends recording from now. Zero or less stops it and clears the
				// marker time, so the next recorded frame opens a new marker.
				if (camerasMotionTriggerDuration[cameraIdx] != -1) { // Recording is enabled
					if (seconds > 0) { // Start or reset recording
						camerasMotionTriggerTime[cameraIdx] = now;
						camerasMotionTriggerDuration[cameraIdx] = seconds * 1000;
						status = "";
					} else {
						camerasMotionTriggerTime[cameraIdx] = now;
						camerasMotionTriggerDuration[cameraIdx] = 0;
						camerasMotionMarkTime[cameraIdx] = 0; // to force mark recording next recording
						status = " (STOP)"; // Stop recording
					}
				} else status = " (DISABLED)";
				if (zone == null) {
					raldabex.messageLog("SYSTEM STATE: CAMERA " + "[" + name + "]" + " RECORDING TRIGGER" + status + ": [" + zevent + "]");
				} else {
					raldabex.messageLog("SYSTEM STATE: CAMERA " + "[" + name + "]" + " ZONE " + "[" + zone + "]" + " RECORDING TRIGGER" + status + ": [" + zevent + "]");
				}
			}
		}
		// The motion hook and the CAMERA<name> scripts run in the pool even when recording is
		// disabled; for the hook, the zone is appended as "name:zone".
		final String name_ = new String(name);
		final String zone_ = (zone == null) ? null : new String(zone);
		final String namezone_ = (zone == null) ? new String(name) : new String(name) + ":" + zone;
		final long rt_ = now;
		Runnable task = new Runnable() {
			public void run() {
				try {
					userCode.CameraMotionEvent(namezone_, rt_);
				} catch (Exception e) { raldabex.errorLog("Exception in user event call: CameraMotionEvent()" + e); }
				events.eventsExec("CAMERA" + name_, 0, 0, zone_);
			}
		};
		exec.execute(task);
	}

	/**
	 * Name-based form. camerasData is locked here and again inside the call, which the reentrant
	 * lock allows; an unknown name is logged.
	 */
	public static void cameraRecTrigger(String name, String zevent, int seconds, boolean toReset) {
		synchronized(camerasData) {
			try {
				cameraRecTrigger(name, null, Configuration.getCameraIndex(name), zevent, seconds, toReset);
			} catch (Exception e) { raldabex.errorLog("cameraMotionTrigger - Camera name error: [" + name + "]"); }
		}
	}

	/**
	 * Enabling resets the trigger to idle (duration 0). Disabling stores -1, which
	 * cameraRecTrigger and cameraRecStatus treat as disabled.
	 */
	public static void cameraRecMode(String name, boolean enabled) {
		synchronized(camerasData) {
			try {
				int idx = Configuration.getCameraIndex(name);
				if (enabled) {
					camerasMotionTriggerTime[idx] = 0;
					camerasMotionTriggerDuration[idx] = 0;
				} else {
					camerasMotionTriggerTime[idx] = 0;
					camerasMotionTriggerDuration[idx] = -1;
				}
			} catch (Exception e) { raldabex.errorLog("cameraRecMode - Camera name error: [" + name + "]"); }
		}
	}

	/**
	 * Disabling also zeroes the frame time, so readers see no current frame.
	 */
	public static void cameraMode(String name, boolean enabled) {
		synchronized(camerasData) {
			try {
				int idx = Configuration.getCameraIndex(name);
				camerasEnabled[idx] = enabled;
				if (!enabled) camerasDataTime[idx] = 0;
			} catch (Exception e) { raldabex.errorLog("cameraMode - Camera name error: [" + name + "]"); }
		}
	}

	/**
	 * Appends one recorded frame under the next frame number and returns true when it is stored.
	 * It refuses when the cached free space is at or below L2 and, for static cameras, until
	 * markers are restored. Errors are logged at most once a minute.
	 */
	public static boolean cameraRecSet(byte[] data, long timestamp, int idx) {
		try {
			if (!cameraAvailableSpace(false)) {
				raldabex.errorLog("cameraRecSet - Camera recording skipped - Disk full");
				return false;
			}
			if (cameraStaticImage[idx] && !camerasMotionMarkersInitialized) return false;
			String name = Configuration.Cameras.elementAt(idx);
			// Marker interval: 25 refresh periods times (dropped frames + 1), so 200 ms with one
			// dropped frame gives 10000 ms.
			long markInt = 25 * Configuration.CamerasRefreshMillis * (Configuration.CamerasRecordingDroppedFrames.elementAt(idx) + 1);
			synchronized(camerasMotionMonitor[idx]) {
				// Frame 3042007 goes to motion/<name>/3/42/7.jpg; missing directories are created
				// and made world-writable.
				long l = camerasMotionEndIndex[idx] + 1;
				long l1 = l/1000000;
				long l2 = (l/1000) % 1000;
				long l3 = l % 1000;
				File proot = new File("motion");
				if (!proot.isDirectory()) {
					proot.mkdir();
					proot.setWritable(true, false);
				}
				File pcam = new File(proot, name);
				if (!pcam.isDirectory()) {
					pcam.mkdir();
					pcam.setWritable(true, false);
				}
				File pl1 = new File(pcam, Long.toString(l1));
				if (!pl1.isDirectory()) {
					pl1.mkdir();
					pl1.setWritable(true, false);
				}
				File pl2 = new File(pl1, Long.toString(l2));
				if (!pl2.isDirectory()) {
					pl2.mkdir();
					pl2.setWritable(true, false);
				}
				File pathname = new File(pl2, l3 + ".jpg");
				FileOutputStream fos = new FileOutputStream(pathname);
				try {
					fos.write(data);
				} finally {
					fos.close();
				}
				pathname.setWritable(true, false);
				// The file's modification time is set to the capture time, which the marker
				// rebuild and the frame search in CameraEvents rely on.
				pathname.setLastModified(timestamp);
				// Static cameras open one marker per calendar day. Other cameras compare the
				// capture time with camerasMotionTime divided by 1000, since that field is in
				// currentTimeUnique units, and also open a marker after 15 minutes without one.
				if (cameraStaticImage[idx]) { // use static images
					Calendar markDate = Calendar.getInstance();
					Calendar frameDate = Calendar.getInstance();
					frameDate.setTimeInMillis(timestamp);
					markDate.setTimeInMillis(camerasMotionMarkTime[idx]);
					if (frameDate.get(Calendar.YEAR) != markDate.get(Calendar.YEAR) ||
						frameDate.get(Calendar.DAY_OF_YEAR) != markDate.get(Calendar.DAY_OF_YEAR)) { // one marker per day
						camerasMotionMarkers.get(idx).add(new MotionMarker(l, timestamp));
						camerasMotionMarkTime[idx] = timestamp;
					}
				} else if (timestamp - (camerasMotionTime[idx] / 1000) > markInt || timestamp - camerasMotionMarkTime[idx] > 900000) { // 15m
					camerasMotionMarkers.get(idx).add(new MotionMarker(l, timestamp));
					camerasMotionMarkTime[idx] = timestamp;
				}
				// The index update is stamped and notified so pollers see the new end frame. The
				// first frame ever recorded also becomes the begin index.
				synchronized(timeStampMonitor) {
					timeStamp = currentTimeUnique();
					if (camerasMotionBeginIndex[idx] == 0) camerasMotionBeginIndex[idx] = l;
					camerasMotionEndIndex[idx] = l;
					camerasMotionTime[idx] = timeStamp;
					camerasTime[idx] = timeStamp;
					timeStampMonitor.notifyAll();
				}
			}
			return true;
		} catch (Exception e) {
			// Repeated errors are logged only if the previous one was more than a minute earlier.
			if (camerasErrorTime[idx] + 60000 < timestamp) {
				raldabex.errorLog("Error recording image in CamerasClient thread loop [" + Configuration.Cameras.elementAt(idx) + "]" + " - " + e.getMessage());
			}
			camerasErrorTime[idx] = timestamp;
			return false;
		}
	}

	/**
	 * Modification time of a recorded frame; File.lastModified returns 0 when the file is missing.
	 */
	private static long cameraRecGetTime(int cam, long index) {
		try {
			long l1 = index/1000000;
			long l2 = (index/1000) % 1000;
			long l3 = index % 1000;
			File f = new File("motion", Configuration.getCameraName(cam)+"/"+l1+"/"+l2+"/"+l3+".jpg");
			return f.lastModified();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Binary search over frame numbers between from and to, based on file times. It stops when the
	 * range is narrower than 2 and returns its lower end, which is the last frame before time. For
	 * example, frames 100..104 with times 10, 20, 30, 40, 50 searched for 30 narrow to 100..102,
	 * then 101..102, and return 101.
	 */
	private static long cameraRecFindFrame(int cam, long time, long from, long to) {
		try {
			if (Math.abs(from - to) < 2) return from;
			long middle = (from + to) / 2;
			long timemiddle = cameraRecGetTime(cam, middle);
			if (time <= timemiddle) {
				return cameraRecFindFrame(cam, time, from, middle);
			} else {
				return cameraRecFindFrame(cam, time, middle, to);
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Reads recorded frame index and returns null if the file is missing or anything fails. The
	 * raw bytes are returned as image/jpeg unless the camera is rotated or width calls for
	 * subsampling. Subsampling starts when width times 1.5 is below the camera width, so 640
	 * against 1920 decodes at subsample 3.
	 */
	public static CameraFrame cameraRecGet(int cam, long index, int width, int height) {
		int subsample = 1;
		if (width == 0) {
			subsample = 1;
		} else {
			if ((width * 1.5) < camerasDataWidth[cam]) {
				subsample = (int)Math.round((double)camerasDataWidth[cam] / (double)width);
			}
		}
		boolean rotate = camerasRotateRadians[cam] == 0 ? false : true;
		try {
			long l1 = index/1000000;
			long l2 = (index/1000) % 1000;
			long l3 = index % 1000;
			File path = new File("motion", Configuration.getCameraName(cam)+"/"+l1+"/"+l2+"/"+l3+".jpg");
			if (!path.isFile()) return null;
			DataInputStream fis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
			byte[] data = new byte[(int)path.length()];
			fis.readFully(data);
			fis.close();
			String mod = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(path.lastModified()));
			if (rotate || subsample > 1) {
				ImageReader reader = ImageIO.getImageReadersByFormatName(camerasContentType[cam].endsWith("/png")? "png":"jpg").next();
				ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
				reader.setInput(iis, true);
				ImageReadParam readp = reader.getDefaultReadParam();
				if (subsample > 1) {
					readp.setSourceSubsampling(subsample,subsample,0,0);
				}
				BufferedImage source = reader.read(0, readp);
				BufferedImage image;
				if (rotate) {
					int w = width > 0 ? width : source.getWidth();
					int h = height > 0 ? height : source.getHeight();
					BufferedImage rim = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
					Graphics2D gr = rim.createGraphics();
					gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					gr.rotate(camerasRotateRadians[cam], w/2, h/2);
					gr.drawImage(source,0,0,w,h,null);
					image = rim;
				} else {
					image = source;
				}
				ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
				ByteArrayOutputStream imgout = new ByteArrayOutputStream();
				ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
				writer.setOutput(ios);
				ImageWriteParam writep = writer.getDefaultWriteParam();
				writep.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				writep.setCompressionQuality(Configuration.CamerasResizedQuality);
				writer.write(null, new IIOImage(image, null, null), writep);
				iis.close();
				ios.close();
				return new CameraFrame(imgout.toByteArray(), mod, camerasContentType[cam]);
			} else {
				return new CameraFrame(data, mod, "image/jpeg");
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Frame number about seconds back from the newest frame, counting one frame per refresh period
	 * times (dropped frames + 1). 60 s with 200 ms and 4 dropped frames is 60 frames back.
	 */
	public static long cameraRecGetIndex(int cam, int seconds) {
		long delta = Math.round((seconds * 1000.0) / (Configuration.CamerasRefreshMillis * (Configuration.CamerasRecordingDroppedFrames.elementAt(cam) + 1)));
		return camerasMotionEndIndex[cam] - delta;
	}

	/**
	 * Returns JSON with the marker count, the refresh period and up to numberOfItems markers (0
	 * for all), newest first, as parallel frame and time arrays. A numeric offsetIndex skips that
	 * many newest markers. "d" plus yyyyMMddHHmmss, or "t" plus epoch seconds, instead finds the
	 * newest marker at or before that time, adds a pointer to the closest frame and places the
	 * found event mid-page. An unparseable date returns null.
	 */
	public static String CameraEvents(int cam, String offsetIndex, int numberOfItems) {
		int lastOffsetIndex = 0;
		long frametimestamp = 0;
		StringBuffer retJSON = new StringBuffer("{\"size\":");
		StringBuffer frames = new StringBuffer();
		StringBuffer times = new StringBuffer();
		StringBuffer framepointer = new StringBuffer();
		synchronized(camerasMotionMonitor[cam]) {
			LinkedList<MotionMarker> mml = camerasMotionMarkers.get(cam);
			int size;
			size = mml.size();
			if (offsetIndex != null && offsetIndex.length() != 0) {
				if (Character.isDigit(offsetIndex.charAt(0))) { // Absolute offset index
					lastOffsetIndex = Integer.parseInt(offsetIndex);
				} else { // Search for video associated with the specified date
					try {
						if (offsetIndex.charAt(0) == 'd' && offsetIndex.length() == 15) {
							SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
							frametimestamp = format.parse(offsetIndex.substring(1)).getTime();
						} else if (offsetIndex.charAt(0) == 't' && offsetIndex.length() > 2) {
							long dt = Long.parseLong(offsetIndex.substring(1));
							frametimestamp = dt * 1000;
						} else return null;
					} catch (Exception e) { return null; }
					for (int i = 0; i < size; i++) {
						MotionMarker m = mml.get(size - 1 - i);
						// Marker times are truncated to whole seconds before the comparison.
						long di = (m.time / 1000) * 1000;
						if (di <= frametimestamp) {
							long ff = m.frame;
							long lf;
							// The event ends at the newest frame for the newest marker, and
							// otherwise just before the next marker's first frame.
							if (i == 0) lf = camerasMotionEndIndex[cam];
							else lf = mml.get(size - i).frame - 1;
							long fi = cameraRecFindFrame(cam, frametimestamp, ff, lf);

							int eventOffsetIndex = i;
							// Centres the match: with numberOfItems 10 and the event 7 places from
							// the newest, the page starts 2 from the newest.
							lastOffsetIndex = eventOffsetIndex > (numberOfItems / 2) ? eventOffsetIndex - (numberOfItems / 2) : 0; // Reverse event index
							framepointer.append("{\"frame\":");
							framepointer.append(fi);
							framepointer.append(",\"recindex\":");
							framepointer.append(eventOffsetIndex);
							framepointer.append(",\"offset\":");
							framepointer.append(lastOffsetIndex);
							framepointer.append("}");
							break;
						}
					}
				}

			}
		}

		// The list is read again under the lock because markers may have been added or flushed
		// since the search.
		synchronized(camerasMotionMonitor[cam]) {
			LinkedList<MotionMarker> mml = camerasMotionMarkers.get(cam);
			int size;
			size = mml.size();
			retJSON.append(size);
			retJSON.append(',');
			retJSON.append("\"camerasrefreshmillis\":");
			retJSON.append(Configuration.CamerasRefreshMillis);
			retJSON.append(',');

		    // Walks from the newest marker after the offset down to index 0, stopping after
		    // numberOfItems entries unless that is 0.
		    for(int i = size - 1 - lastOffsetIndex; (i >= 0) && (numberOfItems == 0 || i > (size - 1 - lastOffsetIndex - numberOfItems)); i--) {
				MotionMarker m = mml.get(i);
				frames.append(m.frame);
				frames.append(',');
				times.append('\"');
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				times.append(format.format(new Date(m.time)));
				times.append("\",");
			}
		}
		if (framepointer.length() > 0) {
			retJSON.append("\"pointer\":");
			retJSON.append(framepointer);
			retJSON.append(',');
		}
		if (frames.length() > 0) {
			frames.deleteCharAt(frames.length() - 1);
			retJSON.append("\"frame\":[");
			retJSON.append(frames);
			retJSON.append(']');
		} else retJSON.append("\"frame\":null");
		if (times.length() > 0) {
			times.deleteCharAt(times.length() - 1);
			retJSON.append(",\"time\":[");
			retJSON.append(times);
			retJSON.append(']');
		} else retJSON.append(",\"time\":null");

		retJSON.append("}");

		return retJSON.toString();
	}

	/**
	 * Deletes expired recordings in a pool task. For each camera, frames older than its maximum
	 * age are removed from the begin index forward. When free space is at or below L1, the oldest
	 * tenth of the range goes regardless of age: begin 1000 and end 2000 deletes up to 1100. The
	 * begin index moves first, then markers before it are dropped, then files and emptied
	 * directories are deleted.
	 */
	public static void cameraFlushAgedFrames() {
		if (!cameraFlushAgedFramesInProgress) {
			cameraFlushAgedFramesInProgress = true;
			Runnable task = new Runnable() {
				public void run() {
					boolean space = cameraAvailableSpace(true);
					long begintime = System.currentTimeMillis();
					for (int c = 0; c < Configuration.Cameras.size(); c++) {
						String cameraname = Configuration.getCameraName(c);
						long expindex = camerasMotionEndIndex[c];
						long begin = camerasMotionBeginIndex[c];
						long exp = System.currentTimeMillis() - (Configuration.CamerasMaxAge.elementAt(c)*1000L);
						if (begin > 0 && begin <= expindex) {
							if (space) {
								// Stops at the first frame newer than the age limit. A missing
								// file reads as time 0 and counts as expired, and if every frame
								// has expired they are all deleted.
								for (long i = begin; i <= expindex; i++) {
									long l1 = i/1000000;
									long l2 = (i/1000) % 1000;
									long l3 = i % 1000;
									File frame = new File("motion", cameraname+"/"+l1+"/"+l2+"/"+l3+".jpg");
									if (frame.lastModified() > exp) {
										expindex = i - 1;
										break;
									}
								}
							} else { // Disk full: delete the oldest tenth of the recorded frames
								expindex = begin + (expindex - begin) / 10;
								raldabex.errorLog("cameraFlushAgedFrames - " + " Early delete [" + cameraname + "]" + " frames - Disk full");
							}
							// Nothing moves when the first frame is already current, i.e. expindex
							// equals begin minus 1.
							if (expindex > 0 && begin != expindex + 1) {
								synchronized(timeStampMonitor) {
									timeStamp = currentTimeUnique();
									camerasMotionBeginIndex[c] = expindex + 1;
									camerasTime[c] = timeStamp;
									timeStampMonitor.notifyAll();
								}
							}
							synchronized(camerasMotionMonitor[c]) {
								try {
									while (camerasMotionMarkers.get(c).getFirst().frame < camerasMotionBeginIndex[c]) {
										camerasMotionMarkers.get(c).removeFirst();
									}
								} catch (Exception ex) {}
							}
							for (long i = begin; i <= expindex; i++) {
								long l1 = i/1000000;
								long l2 = (i/1000) % 1000;
								long l3 = i % 1000;
								File frame = new File("motion", cameraname+"/"+l1+"/"+l2+"/"+l3+".jpg");
								try {
									boolean ret = frame.delete();
									if (Configuration.verboseLog) raldabex.messageLog("cameraFlushAgedFrames - " + " Delete file: " + frame.getPath() + ((ret) ? " [OK]":" [ERROR]"));
									// Slot 999 is the last in its thousands directory, so after
									// deleting it that directory is removed too; likewise the
									// millions directory after its 999th thousands group.
									if (l3 == 999) {
										File l2dir = new File("motion", cameraname+"/"+l1+"/"+l2);
										ret = l2dir.delete();
										if (Configuration.verboseLog) raldabex.messageLog("cameraFlushAgedFrames - " + " Delete file: " + l2dir.getPath() + ((ret) ? " [OK]":" [ERROR]"));
										if (l2 == 999) {
											File l1dir = new File("motion", cameraname+"/"+l1);
											ret = l1dir.delete();
											if (Configuration.verboseLog) raldabex.messageLog("cameraFlushAgedFrames - " + " Delete file: " + l1dir.getPath() + ((ret) ? " [OK]":" [ERROR]"));
										}
									}
								} catch (Exception e) {}
							}
						}
					}
					if (Configuration.verboseLog) raldabex.messageLog("cameraFlushAgedFrames - Completed in " + ((System.currentTimeMillis()-begintime)/1000) + " seconds");
					cameraFlushAgedFramesInProgress = false;
				}
			};
			exec.execute(task);
		}
	}

	//=======================================================================================
	// User timers Module
	//=======================================================================================

	public static void userTimerAdd(String id, String[] devices) {
		userTimers.put(id, new RaldabexTimer(id, devices));
	}

	/**
	 * Timer names in table order, or null when there are none or the enumeration fails.
	 */
	public static String[] userTimerIds() {
		try {
			int size = userTimers.size();
			if (size > 0) {
				String[] ret = new String[size];
				int i = 0;
				String id;
				Enumeration<String> e = userTimers.keys();
				while (e.hasMoreElements()) {
					id = e.nextElement();
					ret[i++] = id;
				}
				return ret;
			}
		} catch (Exception e) { return null; }
		return null;
	}
	
	/**
	 * Writes every timer's text form to timers.data and tells the HA peer that files changed.
	 */
	public static void userTimerStoreAll() throws Exception {
		Properties p = new Properties();
		Enumeration<RaldabexTimer> e = userTimers.elements();
		while (e.hasMoreElements()) {
			RaldabexTimer ht = e.nextElement();
			p.setProperty(ht.getName(), ht.toString());
		}
		util.safePropertiesStore (p, "timers.data");
		haFilesChangeNotify();
	}
	
	/**
	 * Updates an existing timer; null arguments keep the current field. days lists the digits 1..7
	 * of the active days, so "135" enables days[0], days[2] and days[4]; "0000000" enables all
	 * seven, and any other non-null string without such a digit returns 0. An out-of-range hour
	 * (0..23), minute (0..59) or duration (0..1439 minutes) also returns 0. An unknown name
	 * throws, is logged and returns 0. Returns 1 after saving.
	 */
	public static int userTimerSet(final String name, final Integer hour, final Integer min, final Integer duration, final String days) {
		boolean [] ba = {true,true,true,true,true,true,true};
		try {
			synchronized(timeStampMonitor) {
				timeStamp = currentTimeUnique();
				RaldabexTimer ht = userTimers.get(name);				
				if (days != null && !days.equals("0000000")) {
					boolean nodays = true;
					for (int d=0; d<7; d++) {
						if (days.indexOf(Integer.toString(d+1)) != -1) {
							nodays = false;
						} else ba[d] = false;
					}
					if (nodays) return 0;
				}
				if ((hour != null && (hour < 0 || hour > 23)) ||
					(min != null && (min < 0 || min > 59)) || 
					(duration != null && (duration < 0 || duration > 1439))) {
					return 0;	
				}
				ht.RaldabexTimerSet(
					hour != null ? hour : ht.getHour(),
					min != null ? min : ht.getMin(),
					duration != null ? duration : ht.getDuration(),					
					days != null ? ba : ht.getDays(), 
					timeStamp);
				userTimers.put(name, ht);
				userTimerStoreAll();
				timeStampMonitor.notifyAll();
			}
			return 1;			
		} catch (Exception e){
			raldabex.errorLog("userTimerSet - Generic exception [" + name + "] - " + e.getLocalizedMessage());
		}
		return 0;
	}
	
	/**
	 * Switching an active timer off first ends its active state, calls UserTimerEvent on this
	 * thread and queues the TIMER<name> scripts. The mode is then stored and the file saved.
	 */
	public static int userTimerSetMode(final String name, final boolean on) {
		try {
			synchronized(timeStampMonitor) {
				RaldabexTimer ht = userTimers.get(name);
				timeStamp = currentTimeUnique();
				if (!on && ht.getState()) {
					ht.RaldabexTimerSetState(false, timeStamp);
					userCode.UserTimerEvent(name, false);
					final String s = new String (name);
					Runnable task = new Runnable() {
					    public void run() {        
					    	events.eventsExec("TIMER" + s, 0, 0, null);
				        }	
					};
					exec.execute(task);			
				}
				ht.RaldabexTimerSetMode(on, timeStamp);
				userTimers.put(name, ht);
				userTimerStoreAll();
				timeStampMonitor.notifyAll();
			}
			return 1;			
		} catch (Exception e){
			raldabex.errorLog("userTimerSetMode - Generic exception [" + name + "] - " + e.getLocalizedMessage());
		}
		return 0;
	}	

	/**
	 * Changes the active state without saving timers.data or firing events.
	 */
	public static int userTimerSetState(final String name, final boolean active) {
		RaldabexTimer ht = userTimers.get(name);
		try {
			synchronized(timeStampMonitor) {
				timeStamp = currentTimeUnique();
				ht.RaldabexTimerSetState(active, timeStamp);
				userTimers.put(name, ht);
				timeStampMonitor.notifyAll();
			}
			return 1;			
		} catch (Exception e){
			raldabex.errorLog("userTimerSetState - Generic exception [" + name + "] - " + e.getLocalizedMessage());
		}
		return 0;
	}

	public static boolean userTimerGetState(final String name) {
		try {
			return userTimers.get(name).getState();
		} catch (Exception e){}
		return false;
	}
	
	public static String[] userTimerGetDevices(final String name) {
		try {
			synchronized(timeStampMonitor) {
				return userTimers.get(name).getDevices();
			}			
		} catch (Exception e){
			raldabex.errorLog("userTimerGetDevices - Generic exception [" + name + "] - " + e.getLocalizedMessage());
		}
		return null;
	}	
	
	/**
	 * Returns enabled, not yet active timers whose window contains the current minute, or null
	 * when none match or on error. dow follows Calendar (1 is Sunday), so Sunday maps to days[6]
	 * and Monday to days[0]. The window runs from the start minute for duration minutes and may
	 * cross midnight: 22:30 for 120 minutes is 1350 to 30, so 00:15 (minute 15) is inside.
	 */
	public static Vector<String> userTimersDue(final int dow, final int hour, final int minute) {	
		try {
			Vector<String> timers = null;
			Enumeration<RaldabexTimer> e = userTimers.elements();
			while (e.hasMoreElements()) {
				RaldabexTimer ht = e.nextElement();
				if (ht.getMode() && !ht.getState()) {
					boolean match = false;
					boolean [] days = ht.getDays();
					
					switch (dow) {
					case 1:
						match = days[6];
						break;
					case 2:
						match = days[0];
						break;
					case 3:
						match = days[1];
						break;
					case 4:
						match = days[2];
						break;
					case 5:
						match = days[3];
						break;
					case 6:
						match = days[4];
						break;
					case 7:
						match = days[5];
					}				
					if (match) {
						int t1 = 60 * ht.getHour() + ht.getMin();
						int t2 = (t1 + ht.getDuration())%1440;
						int T = 60 * hour + minute;
						
						// Equal start and end minutes (duration 0) never match.
						if (t1 < t2) {
							if (T >= t1 && T < t2) {
								if (timers == null) timers = new Vector<String>();
								timers.add(ht.getName());
							}																															
						} else if (t1 > t2) {
							if (T < t2 || T >= t1) {
								if (timers == null) timers = new Vector<String>();
								timers.add(ht.getName());
							}																															
						}					
					}
				}
			}
			return timers;
		} catch (Exception e){}		
		return null;
	}
	
	/**
	 * Returns active timers that should end because their day no longer matches or the current
	 * minute is outside their window, using the same midnight rule as userTimersDue.
	 */
	public static Vector<String> userTimersPastDue(final int dow, final int hour, final int minute) {	
		try {
			Vector<String> timers = null;
			Enumeration<RaldabexTimer> e = userTimers.elements();
			while (e.hasMoreElements()) {
				RaldabexTimer ht = e.nextElement();
				if (ht.getState()) {
					boolean match = false;
					boolean [] days = ht.getDays();
					
					switch (dow) {
					case 1:
						match = days[6];
						break;
					case 2:
						match = days[0];
						break;
					case 3:
						match = days[1];
						break;
					case 4:
						match = days[2];
						break;
					case 5:
						match = days[3];
						break;
					case 6:
						match = days[4];
						break;
					case 7:
						match = days[5];
					}				
					if (!match) {
						if (timers == null) timers = new Vector<String>();
						timers.add(ht.getName());
					} else {					
						int t1 = 60 * ht.getHour() + ht.getMin();
						int t2 = (t1 + ht.getDuration())%1440;
						int T = 60 * hour + minute;
						if (t1 < t2) {
							if (!(T >= t1 && T < t2)) {
								if (timers == null) timers = new Vector<String>();
								timers.add(ht.getName());
							}																															
						} else if (t1 > t2) {
							if (T >= t2 && T < t1) {
								if (timers == null) timers = new Vector<String>();
								timers.add(ht.getName());
							}																															
						}
					}
				}
			}
			return timers;
		} catch (Exception e){}		
		return null;
	}

	
	// User location tracking	
	
	public static void locationClientSetZone(final long clientMAC, final int zoneId, final String sub, final boolean associated) {

		// Records a client's zone by MAC; zone -1 means unknown. A disassociation from a zone or
		// sub-location other than the recorded one is ignored. The change stamp moves only when
		// the client's IP is known. The LocationEvent hook and the LOCATION<mac> scripts run in
		// the pool after every accepted call, even without a change.
		InetAddress ip = null;
		
		synchronized(timeStampMonitor) {
			int i = locationMAC.indexOf(clientMAC);
			
			if (i >= 0) {
				int z = locationZoneId.elementAt(i);
				String s = locationSub.elementAt(i);
				if (!associated && (z != zoneId || (sub == null ? s != null : !sub.equals(s)))) return;
				if (z != (associated ? zoneId : -1)) {
					locationZoneId.setElementAt(associated ? zoneId : -1, i);
					ip = locationIP.elementAt(i);
					if (ip != null) {
						timeStamp = SystemState.currentTimeUnique();
						locationZoneTime.setElementAt(timeStamp, i);
						timeStampMonitor.notifyAll();
					}
				}
				if (sub == null ? s != null : !sub.equals(s)) {
					locationSub.setElementAt(sub, i);
				}
			} else {
				// An unknown MAC is appended to all the parallel vectors, with no IP yet.
				locationMAC.add(clientMAC);
				locationIP.add(null);
				locationZoneId.add(associated ? zoneId : -1);
				locationSub.add(sub);
				locationZoneTime.add((long)0);
			}
		}
		
		final InetAddress ipf = ip;				
		final long mac = clientMAC;
		final String macstring = util.printMacAddress(clientMAC);
		final int zone = associated ? zoneId : -1;
		final String zonename = Configuration.getLocationName(zoneId);

		if (associated) {
			raldabex.messageLog("LOCATION: " + macstring + " LOCATED AT " + Configuration.getLocationName(zoneId));
		} else {
			raldabex.messageLog("LOCATION: " + macstring + " POSITION UNKNOWN");
		}
				
		Runnable task = new Runnable() {
			public void run() {
				try {
					userCode.LocationEvent(mac, ipf, zone);
					if (zone == -1) { 
						events.eventsExec("LOCATION" + macstring, 0, 0, null);
					} else {
						events.eventsExec("LOCATION" + macstring, 1, 0, zonename);
					}
				} catch (Exception e) {
					raldabex.errorLog("Exception in user event call: LocationEvent()" + e);
				}
			}
		};
		exec.execute(task);
	}
	
	/**
	 * Links a web client's IP to its MAC when locations are configured. Trusted IPs, and addresses
	 * with no MAC in the lookup tables, are ignored. A known MAC seen at a new IP re-announces its
	 * zone so that the event carries the new address.
	 */
	public static void locationClientSetIP(final InetAddress IP) {
		
		int zone = -1;
		
		if (Configuration.Locations.size() == 0) return;
		
		long clientTrustedIp = Access.checkTrustedIP(IP);
		if (clientTrustedIp != 0) {
			return;
		} else {
			long clientMAC = util.getClientMacAddress(IP);
			if (clientMAC < 0) {
				return;  // not in the trusted list and not in DHCP/ARP tables				
			}
			
			synchronized(timeStampMonitor) {			
				int i = locationMAC.indexOf(clientMAC);
				
				if (i >= 0) {
					InetAddress ip = locationIP.elementAt(i);
					
					if (!IP.equals(ip)) {
						locationIP.setElementAt(IP, i);
						zone = locationZoneId.elementAt(i);
						if (zone >= 0) {
							// Entering timeStampMonitor again inside locationClientSetZone is
							// allowed because the lock is reentrant.
							locationClientSetZone(clientMAC, zone, locationSub.elementAt(i), true);
						}
					} else {
						return; // IP not changed
					}			
				} else {
					locationMAC.add(clientMAC);
					locationIP.add(IP);
					locationZoneId.add(-1);
					locationSub.add(null);
					locationZoneTime.add((long)0);
				}
			}		
		}		
	}	
	
	/**
	 * Zone id for a MAC string, or -1 when the MAC is unknown or cannot be parsed.
	 */
	public static int locationClientGetZone(String mac) {
		try {
			int i = locationMAC.indexOf(Long.valueOf(util.parseMacAddress(mac)));
			if (i >= 0) return locationZoneId.elementAt(i);
		} catch (Exception e) {
			return -1;
		}
		return -1;
	}	
	
	/**
	 * Zone name for an IP, or null if the IP is unknown or its zone is -1.
	 */
	public static String locationClientGetZoneId(InetAddress IP) {
		try {
			int ci = locationIP.indexOf(IP);
			if (ci >= 0) {
				int z = locationZoneId.elementAt(ci);
				if (z >= 0) return Configuration.getLocationName(z);				
			}
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * Updates the beacon presence of user in zone. distance must start with "B" (background) or
	 * "F" (foreground); any other first letter discards the call. "off" or null removes the
	 * presence, while for example "FNEAR" stores "NEAR <now>" under "USER/ZONE". The
	 * LocationBeaconEvent hook runs when presence or distance changed; the LOCATIONBEACON scripts
	 * run only on entering or leaving.
	 */
	public static void locationBeaconSetZone(final String session, final String address, final String user, final String zone, String distance) {	
		try {
			boolean changedUserZone, changedDistance;
			String key = (user + "/" + zone).toUpperCase();
			boolean background = false;
			
			if (distance != null) {
				switch (distance.charAt(0)) {
				case 'B':
					distance = distance.substring(1);
					background = true;
					break;
				case 'F':
					distance = distance.substring(1);
					break;
				default:
					return;
				}
			}
								
			if (distance != null && !distance.equalsIgnoreCase("off")) {
				String now = Long.toString(System.currentTimeMillis());
				String old = locationBeaconUserZone.put(key, distance.toUpperCase() + " " + now);
				if (old == null) {
					changedUserZone = true;
					changedDistance = true;
				} else {
					changedUserZone = false;
					changedDistance = !(old.split(" ")[0].equals(distance.toUpperCase()));
				}
				if (session != null) locationBeaconSessionZone.put(session, zone.toUpperCase() + " " + now);				
			} else {
				changedDistance = changedUserZone = locationBeaconUserZone.remove(key) != null;
				if (session != null) {
					String sz = locationBeaconSessionZone.get(session);
					// A session's zone is cleared only when it is the zone being left.
					if (sz != null && zone.equalsIgnoreCase(sz.split(" ")[0])) {
						locationBeaconSessionZone.remove(session);
					}
				}				
			}
			
			final boolean changedUserZoneFinal = changedUserZone;
			final boolean changedDistanceFinal = changedDistance;
			final String sessionFinal = session;
			final String addressFinal = new String (address);
			final String userFinal = user.toLowerCase();
			final String zoneFinal = zone.toLowerCase();
			final String distanceFinal = distance == null ? "off" : distance.toLowerCase();
			final boolean backbroundFinal = background;
				
			Runnable task = new Runnable() {
				public void run() {
					try {
						if (changedUserZoneFinal || changedDistanceFinal) {
							userCode.LocationBeaconEvent(sessionFinal, addressFinal, userFinal, zoneFinal, distanceFinal, backbroundFinal);
						}
						if (changedUserZoneFinal) {
							events.eventsExec("LOCATIONBEACON" + userFinal + zoneFinal, 0, 0, null);
							events.eventsExec("LOCATIONBEACON" + zoneFinal, 0, 0, null);				
						}
					} catch (Exception e) {
						raldabex.errorLog("Exception in user event call: LocationBeaconEvent()" + e);
					}
				}
			};
			exec.execute(task);
		} catch (Exception e) {}
	}

	/**
	 * Zone last reported for session, taken from the part of the stored value before the space.
	 */
	public static String locationBeaconGetZone(String session) {
		try {
			return locationBeaconSessionZone.get(session).split(" ")[0];
		} catch (Exception e) {
			return null;
		}
	}
	
	public static String locationBeaconGetZone(String user, String zone) {
		try {
			// stored value is "DISTANCE timestamp": return the distance only
			return locationBeaconUserZone.get((user + "/" + zone).toUpperCase()).split(" ")[0];
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * True when any user has presence in zone, matched on the part of the key after "/".
	 */
	public static boolean locationBeaconIsZoneOccupied(String zone) {
		try {
			Enumeration<String> keys = locationBeaconUserZone.keys();			
			while (keys.hasMoreElements()) {
				if (keys.nextElement().split("[/]")[1].equalsIgnoreCase(zone)) return true;
			}
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Runs at most once a minute. It drops session and user entries older than 24 hours, and for
	 * each dropped user entry calls the hook with "off" and runs the LOCATIONBEACON scripts on
	 * this thread.
	 */
	public static void locationBeaconHousekeeping() {
		
		long now = System.currentTimeMillis();
		final long LOCATION_TIMEOUT_MILLIS = 24 * 60 * 60 * 1000; // 24 hours

		if (now > locationBeaconHousekeepingTimemillis + 60000) {			
			try {
				String key, ts;
				long t;
				Enumeration<String> keys = locationBeaconSessionZone.keys();
				while (keys.hasMoreElements()) {
					key = keys.nextElement();
					ts = locationBeaconSessionZone.get(key).split(" ")[1];
					t = Long.parseLong(ts);
					if (now > t + LOCATION_TIMEOUT_MILLIS) locationBeaconSessionZone.remove(key);
				}
			} catch (Exception e) {}
			
			try {
				String key, ts, value;
				long t;
				Enumeration<String> keys = locationBeaconUserZone.keys();
				while (keys.hasMoreElements()) {
					key = keys.nextElement();
					ts = locationBeaconUserZone.get(key).split(" ")[1];
					t = Long.parseLong(ts);
					if (now > t + LOCATION_TIMEOUT_MILLIS) {
						value = locationBeaconUserZone.remove(key);
						if (value != null) {
							String user = key.split("/")[0].toLowerCase();
							String zone = key.split("/")[1].toLowerCase();
							userCode.LocationBeaconEvent(null, null, user, zone, "off", false);
							events.eventsExec("LOCATIONBEACON" + user + zone, 0, 0, null);
							events.eventsExec("LOCATIONBEACON" + zone, 0, 0, null);
						}
					}
				}
			} catch (Exception e) {}
			
			locationBeaconHousekeepingTimemillis = now;
		}
	}
	
	
	// Generic HTTP call
	
	public static String httpCallSet(final String host, final boolean secure, final String query) {
		// Serialized HTTP callback: runs the user hook, then the HTTP<query> scripts. When the
		// hook returns null and eventsExec returned 1, the reply is "ack". Empty queries return
		// null.
		synchronized(httpCallSyncMonitor) {
			try {	
				if (query.length() <= 0) return null;
				
				try {
					String ret = userCode.httpCallEvent(host, secure, query);
					int eret = events.eventsExec("HTTP" + query, 0, 0, null);
					if (ret == null && eret == 1) {
						ret = "ack";
					}
					if (Configuration.verboseLog) {
						raldabex.messageLog("HTTP CALL [" + host + "]: " + query + " [" + ret + "]");
					}
					return ret;
				} catch (Exception e) {
					raldabex.errorLog("Exception in user event call: httpCallEvent() - " + e);
				}
			} catch (Exception e){}
			return null;
		}
	}
	
	
	// PBX calls
	
	public static boolean pbxCallSet(final String id, final String host, final String caller, final String called) {		
		
		// Pairs PBX call halves by id. With both caller and called, the PBXCallEvent hook and the
		// PBX<caller> scripts run in the pool and true is returned. With one half, a stored row
		// with the same id supplies the other half and the call is repeated with both. A new id is
		// stored in the next ring slot, overwriting the oldest of ten. Example: (A, caller 100) is
		// stored, then (A, called 200) completes as 100 calling 200.
		int foundindex = -1;
		boolean settingcaller = false;
		
		synchronized(pbxSyncMonitor) {
			try {	
				if (caller != null && caller.length() > 0 && called != null && called.length() > 0) {
					final String h = new String (host);
					final String cr = new String (caller);
					final String cd = new String (called);
					Runnable task = new Runnable() {
					    public void run() {        
							try {
								boolean ret = userCode.PBXCallEvent(h, cr, cd);
								raldabex.messageLog("PBX CALL [" + h + "]: FROM: " + cr + " TO: " + cd + (ret ? " [OK]" : " [ERROR]"));
								events.eventsExec("PBX" + cr, 0, 0, cd);
							} catch (Exception e) {
								raldabex.errorLog("Exception in user event call: PBXCallEvent() - " + e);
							}
				        }	
					};
					exec.execute(task);
					return true;
				} else {
					if (caller != null && caller.length() > 0) settingcaller = true;					
					else if (called != null && called.length() > 0) settingcaller = false;					
				}
				
				for (int i=0; i<pbxCallData.length; i++) {
					if (id.equals(pbxCallData[i][0])) {
						foundindex = i;
						break;
					}
				}

				if (foundindex >= 0 && settingcaller) {
					if (pbxCallData[foundindex][3] != null) return pbxCallSet(id, host, caller, pbxCallData[foundindex][3]);
					return false;
				} else if (foundindex >= 0 && !settingcaller) {
					if (pbxCallData[foundindex][2] != null) return pbxCallSet(id, host, pbxCallData[foundindex][2], called);
					return false;
				} else if (foundindex == -1) {
					pbxCallData[pbxCallIndex][0] = new String(id);
					pbxCallData[pbxCallIndex][1] = new String(host);
					pbxCallData[pbxCallIndex][2] = settingcaller ? new String(caller) : null;
					pbxCallData[pbxCallIndex][3] = settingcaller ? null : new String(called);
					pbxCallIndex = pbxCallIndex < pbxCallData.length-1 ? pbxCallIndex+1 : 0;
					return true;					
				}
			} catch (Exception e) {}
			return false;	
		}
	}		
	
	
	// UI interface
	
	public static boolean uiClear(String session) {
		// Clears a session's page, overrides and access time but leaves its empty map, which
		// JSONStateGet later removes while firing uiClearEvent.
		synchronized(SystemState.timeStampMonitor) {
			try {
				uiSessionPage.remove(session);
				Hashtable<String, UIObject> sessionobjects = uiSessionObjects.get(session);
				if (sessionobjects != null) sessionobjects.clear();
				uiSessionTime.remove(session);
				return true;
			} catch (Exception e) {}
		}
		return false;
	}	
	
	/**
	 * Clears sessions not accessed for an hour; sessions stamped Long.MAX_VALUE never qualify.
	 */
	static void uiGarbageCollector() {
		final long lifetime = System.currentTimeMillis() - 3600000L; // one hour
		Enumeration<String> e = SystemState.uiSessionTime.keys();
		while(e.hasMoreElements()) {
			try {
				String session = e.nextElement();
				if (uiSessionTime.get(session) < lifetime) {
					uiClear(session);
				}
			} catch (Exception e1) {}
		}
	}
	
	/**
	 * Sets a per-session override of "id.attr"; the first override creates the session. A null
	 * value reverts an existing override to the common object, and is refused when no common
	 * object exists or there is no override to revert.
	 */
	public static boolean uiSet(String session, String id, String attr, String value) // Session specific UI objects
	{
		try{
			if(session==null || session.length()<1 || id.length()<1 || attr.length()<1)
				return(false);
		}catch(Exception e) { return(false); }
		synchronized(timeStampMonitor)
		{
			try{
				Hashtable<String, UIObject> sessiondata = uiSessionObjects.get(session);
				if(sessiondata==null) // New session
				{
					sessiondata = new Hashtable<String, UIObject>();
					uiSessionObjects.put(session, sessiondata);
					// Session ids ending in "!" are stamped Long.MAX_VALUE, so uiGarbageCollector
					// keeps them.
					uiSessionTime.put(session, session.endsWith("!")?Long.MAX_VALUE:System.currentTimeMillis());
				}
				String key = id+"."+attr;
				timeStamp = currentTimeUnique();
				if(sessiondata.containsKey(key))
				{
					UIObject o = sessiondata.get(key);
					if(value!=null)
					{
						o.value = new String(value);
						o.time = timeStamp;
					}
					else
					{
						if(!uiObjects.containsKey(key)) // Replies to Unknown UI Objects are ignored
							return(false);
						o.value = null;
						o.time = timeStamp;
					}
				}
				else
				{
					if(value==null) // Replies to Unknown UI Objects are ignored
						return(false);
					else sessiondata.put(key, new UIObject(value, timeStamp));
				}
				timeStampMonitor.notifyAll();
				return(true);
			}catch(Exception e) {}
			return(false);
		}
	}

	/**
	 * Creates or updates the common object "id.attr", which every session without an override
	 * sees.
	 */
	public static boolean uiSet(String id, String attr, String value) // Common UI objects
	{
		try{
			if(id.length()<1 || attr.length()<1)
				return(false);
		}catch(Exception e) { return(false); }
		synchronized(timeStampMonitor)
		{
			try{
				String key = id+"."+attr;
				timeStamp = currentTimeUnique();
				if(uiObjects.containsKey(key)) // Common Objects
				{
					UIObject o = uiObjects.get(key);
					// new String(value) throws on null, and the catch turns that into false.
					o.value = new String(value);
					o.time = timeStamp;
				}
				else
				{
					uiObjects.put(key, new UIObject(value, timeStamp)); // Creates Common Objects for system use
				}
				timeStampMonitor.notifyAll();
				return(true);
			}catch(Exception e) {}
			return(false);
		}
	}

	/**
	 * Common object addressed by its full name, which must be at least three characters long.
	 */
	public static boolean uiSet(String name, String value) // Similar to above but without 'attr'
	{
		try{
			if(name.length()<3)
				return(false);
		}catch(Exception e) { return(false); }
		synchronized(timeStampMonitor)
		{
			try{
				timeStamp = currentTimeUnique();
				if(uiObjects.containsKey(name)) // Common Objects
				{
					UIObject o = uiObjects.get(name);
					o.value = new String(value);
					o.time = timeStamp;
				}
				else
				{
					uiObjects.put(name, new UIObject(value, timeStamp));
				}
				timeStampMonitor.notifyAll();
				return(true);
			}catch(Exception e) {}
			return(false);
		}
	}

	/**
	 * Null when the session or key is unknown.
	 */
	public static String uiGet(String session, String id, String attr)
	{
		try{
			return(uiSessionObjects.get(session).get(id+"."+attr).value);
		}catch(Exception e) {}
		return(null);
	}
	
	public static String uiGet(String id, String attr)
	{
		try{
			return(uiObjects.get(id+"."+attr).value);
		}catch(Exception e) {}
		return(null);
	}

	/**
	 * Creates the variables table if needed (creating an existing table fails and the error is
	 * ignored), prepares the insert and update statements and loads every stored variable. Loaded
	 * names get stamp 1, so a full HA listing (timestamp 0) includes them but incremental listings
	 * do not.
	 */
	static void varSyncPersistent() throws Exception // Loads the persistent variables from the database
	{
		String id;
		synchronized(raldabexDatabaseSyncMonitor) { getRaldabexDBConnection(); } 
		Statement stmt = raldabexDatabaseConnection.createStatement();
		try{ stmt.execute("create cached table variables (id varchar(255) not null unique, value varchar(65536))"); }catch(Exception e) {}
		try{ stmt.execute("set table variables new space"); }catch(Exception e) {}
		stmt.close();
		PreparedStatement selectAll = raldabexDatabaseConnection.prepareStatement("select id, value from variables");
		variablesInsertStatement = raldabexDatabaseConnection.prepareStatement("insert into variables values (?, ?)");
		variablesUpdateStatement = raldabexDatabaseConnection.prepareStatement("update variables set value=? where id=?");
		ResultSet rs = selectAll.executeQuery();
		while(rs.next())
		{
			id = rs.getString(1);
			variables.put(id, rs.getString(2));
			variablesTime.put(id, 1L);
		}
		rs.close();
	}
	
	/**
	 * Every setter ends here with an already upper-cased name. In the main space, the value is
	 * stored and varEvent plus the scripts named after the variable run in the pool. Names ending
	 * in "!" are also written to the database, stamped and announced to the HA peer. An alternate
	 * space only stores the value, with no events.
	 */
	private static void varSetInternal(final Hashtable<String, String> alternateSpace, final String name, final String value, boolean insert) // Called by all varSet functions
	{
		try{
			if(alternateSpace==null)
			{
				variables.put(name, value);
				final String n=name, v=value; // name must be final to be sent to an anonymous subclass
				Runnable task=new Runnable(){
					public void run()
					{
						try{ userCode.varEvent(n, v); }catch(Exception e){ raldabex.errorLog("Exception in user event call: varEvent(name, value) - "+e); }
						events.eventsExec(n, 0, 0, v);
					}
				};
				exec.execute(task);
				if(name.endsWith("!")) // Persistent variable
				{
					varSetPersistent(name, value, insert);
					variablesTime.put(name, currentTimeUnique());
					haVarsChangeNotify();
				}
			}
			else alternateSpace.put(name, value);
		}catch(Exception e) {}
	}
	
	/**
	 * Copies each entry of an alternate space into the main variables when it differs, firing
	 * events and persisting as varSet would.
	 */
	static void varCommit(Hashtable<String, String> space) // Copies the changed values of an alternate space into the variables
	{
		String name, oldvalue, value;
		Enumeration<String> names = space.keys();
		while(names.hasMoreElements())
		{
			name = names.nextElement();
			value = space.get(name);
			oldvalue = varGet(name);
			if(oldvalue==null || !oldvalue.equals(value)) varSetInternal(null, name.toUpperCase(), value, oldvalue==null);
		}
	}

	public static void varSet(String name, String value)
	{
		varSet((Hashtable<String, String>)null, name, value);
	}
	
	public static void varSet(Hashtable<String, String> alternateSpace, String name, String value)
	{
		synchronized(variablesSyncMonitor)
		{
			try{
				// insert is chosen when there is no previous value, so the database receives an
				// INSERT for a new persistent name and an UPDATE otherwise.
				String oldvalue=varGet(alternateSpace, name);
				if(oldvalue==null || !oldvalue.equals(value)) varSetInternal(alternateSpace, name.toUpperCase(), value, oldvalue==null);
			}catch(Exception e) {}
		}
	}
	
	public static void varSet(String name, String operand, String operator)
	{
		varSet(null, name, operand, operator);
	}
	
	/**
	 * Computes the new value from the current one. "format" passes it to util.DecimalFormat, using
	 * a two-letter language prefix "xx:" from the operand or else the configured language.
	 * Otherwise numbers combine with + - * / % or "round" (the operand gives the decimals), and a
	 * trailing "%" is scaled by 100 when only one side has it. Values that are not numbers
	 * concatenate with "+" or "." and stay unchanged for other operators.
	 */
	public static void varSet(Hashtable<String, String> alternateSpace, String name, String operand, String operator)
	{
		String oldvalue, newvalue=null;
		
		synchronized(variablesSyncMonitor)
		{
			try{
				oldvalue=varGet(alternateSpace, name);
				if(operator.equalsIgnoreCase("format"))
				{
					if(operand.length()>3 && operand.charAt(2)==':') // Language prefix in the operand
					{
						String basevalue;
						newvalue = util.DecimalFormat(operand.substring(0, 2), operand.substring(3), basevalue=oldvalue==null?"0":oldvalue);
					}
					else
					{
						String basevalue, locale;
						switch(Configuration.language)
						{
							case 0:
								locale="en";
								break;
							case 1:
								locale="it";
								break;
							case 2:
								locale="fr";
								break;
							case 3:
								locale="zh_CN";
								break;
							default:
								locale=null;
								break;  
						}
						newvalue = util.DecimalFormat(locale, operand, basevalue=oldvalue==null?"0":oldvalue);
					}
				}
				else
				{
					boolean operandpercent = operand!=null && operand.endsWith("%");
					boolean basevaluepercent = oldvalue!=null && oldvalue.endsWith("%");
					Double doperand, dbase;
					String basevalue;
					try{
						// Percent handling: "50%" + "10%" stays in percent and gives "60%"; "200"
						// * "10%" uses 0.1 and gives "20"; "50%" + "10" uses 0.5 and gives "10.5".
						if(operandpercent)
							if(basevaluepercent) doperand = Double.parseDouble(operand.substring(0, operand.length()-1).trim());
							else doperand = Double.parseDouble(operand.substring(0, operand.length()-1).trim())/100;
						else doperand = Double.parseDouble(operand);
						basevalue=oldvalue==null?"0":oldvalue;
					}catch(Exception e)
					{
						// With a non-numeric operand, an absent old value becomes an empty string,
						// so the string branch concatenates onto "".
						doperand=null;
						basevalue=oldvalue==null?"":oldvalue;
						operandpercent=false;
					}
					try{
						if(basevaluepercent)
							if(operandpercent) dbase=Double.parseDouble(basevalue.substring(0, basevalue.length()-1).trim()); // The same type is used, does not transform to %
							else dbase=Double.parseDouble(basevalue.substring(0, basevalue.length()-1).trim())/100; // operand is not a %, base to be transformed
						else dbase = Double.parseDouble(basevalue);
					}catch(Exception e)
					{
						dbase=null;
						basevaluepercent=false;
					}
					if(doperand!=null && dbase!=null) // Numeric operation
					{
						switch(operator.charAt(0))
						{
							case '+':
								dbase+=doperand;
								break;
							case '-':
								dbase-=doperand;
								break;
							case '*':
								dbase*=doperand;
								break;
							case '/':
								dbase/=doperand;
								break;
							case '%':
								dbase%=doperand;
								break;
							default:
								if(operator.equalsIgnoreCase("round"))
								{
									// round with operand 2 turns 3.14159 into 3.14.
									double scale = Math.pow(10.0, doperand);
									dbase = Math.round(dbase*scale)/scale; 
								}
								break;
						}
						newvalue = Double.toString(dbase);
						// Whole results drop ".0", so 2 + 3 gives "5" rather than "5.0".
						if(newvalue.endsWith(".0")) newvalue = newvalue.substring(0, newvalue.length()-2);
						if(operandpercent&&basevaluepercent) newvalue += "%"; // If one of them was not percent, does not append %.
					}
					else // String operation
					{
						switch(operator.charAt(0))
						{
							case '+':
							case '.':
								newvalue = basevalue+operand;
								break;
							default:
								newvalue = basevalue;
								break; 
						}
					}
				}
				if(oldvalue==null || !oldvalue.equals(newvalue)) varSetInternal(alternateSpace, name.toUpperCase(), newvalue, oldvalue==null);
			}catch(Exception e) {}
		}
	}

	public static String varGet(String id) // "*" returns the comma separated list of all variable names
	{
		if("*".equals(id))
		{
			StringBuffer sb = new StringBuffer();
			Set<String> variables = varListAll();
			Iterator<String> i = variables.iterator();
			while(i.hasNext())
			{
				if(sb.length()>0) sb.append(',');
				sb.append(i.next().toUpperCase());
			}
			return(sb.toString());
		}
		return(varGet(null, id));
	}
	
	/**
	 * Reads a variable, trying the alternate space first when one is given. Names ending in "$"
	 * are computed: $TIME$, $SUNSET$ and $SUNRISE$ give epoch seconds, and $DATE:DOW$ gives 1 for
	 * Monday through 7 for Sunday. $TIME:…$, $DATE:…$, $SUNSET:…$ and $SUNRISE:…$ expand a pattern
	 * in which H, M and S (or Y, M and D for dates) become two-digit fields and other characters
	 * are copied, so $TIME:H.M$ gives "14.05". $POWER$, $SUNAZIMUTH$, $SUNELEVATION$ and
	 * $HAMASTER$ report live values.
	 */
	public static String varGet(Hashtable<String, String> alternateSpace, String id)
	{
		String value, ID = id.toUpperCase();
		synchronized(variablesSyncMonitor)
		{
			try{
				if(id.endsWith("!"))
				{
					if(alternateSpace==null) return(variables.get(ID));
					else if((value=alternateSpace.get(ID))!=null) return(value);
					else return(variables.get(ID));
				}
				else if(id.endsWith("$")) // Computed system variables
				{
					if(ID.startsWith("$TIME"))
					{
						if(ID.equals("$TIME$"))
						{
							return(Long.toString(System.currentTimeMillis()/1000));
						}
						else if(ID.charAt(5)==':' && ID.length()>7)
						{
							Calendar cal = Calendar.getInstance();
							int field;	
							StringBuffer sb = new StringBuffer();
							char c;
							// The loop stops before the closing "$".
							for(int i=6; i<ID.length()-1; i++)
							{
								switch(c=ID.charAt(i))
								{
									case 'S':
										field = cal.get(Calendar.SECOND);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									case 'M':
										field = cal.get(Calendar.MINUTE);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									case 'H':
										field = cal.get(Calendar.HOUR_OF_DAY);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									default:
										sb.append(c);
										break;
								}
							}
							return(sb.toString());
						}
						else return(null);
					}
					else if(ID.startsWith("$DATE:"))
					{
						if(ID.equals("$DATE:DOW$")) // Monday is 1, Sunday is 7
						{
							switch(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
							{
								case 1:
									return("7");
								case 2:
									return("1");
								case 3:
									return("2");
								case 4:
									return("3");
								case 5:
									return("4");
								case 6:
									return("5");
								case 7:
									return("6");
								default:
									return("0");
							}
						}
						else if(id.length()>7)
						{
							Calendar cal = Calendar.getInstance();
							int field;	
							StringBuffer sb = new StringBuffer();
							char c;
							for(int i=6; i<ID.length()-1; i++)
							{
								switch(c=ID.charAt(i))
								{
									case 'Y':
										sb.append(cal.get(Calendar.YEAR));
										break;
									case 'M':
										field = cal.get(Calendar.MONTH)+1;
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									case 'D':
										field=cal.get(Calendar.DAY_OF_MONTH);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									default:
										sb.append(c);
										break;
								}
							}
							return(sb.toString());
						}
						else return(null);
					}
					else if(ID.startsWith("$SUNSET"))
					{
						if(ID.equals("$SUNSET$"))
						{
							return(Long.toString(util.getNextSunset(System.currentTimeMillis(), false)/1000));
						}
						else if(ID.charAt(7)==':' && ID.length()>9)
						{							
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(util.getNextSunset(System.currentTimeMillis(), false));
							int field;	
							StringBuffer sb = new StringBuffer();
							char c;
							for(int i=8; i<ID.length()-1; i++)
							{
								switch(c=ID.charAt(i))
								{
									case 'S':
										field = cal.get(Calendar.SECOND);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									case 'M':
										field = cal.get(Calendar.MINUTE);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									case 'H':
										field = cal.get(Calendar.HOUR_OF_DAY);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									default:
										sb.append(c);
										break;
								}
							}
							return(sb.toString());
						}
						else return(null);
					}
					else if(ID.startsWith("$SUNRISE"))
					{
						if(ID.equals("$SUNRISE$"))
						{
							return(Long.toString(util.getNextSunrise(System.currentTimeMillis(), false)/1000));
						}
						else if(ID.charAt(8)==':' && ID.length()>10)
						{							
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(util.getNextSunrise(System.currentTimeMillis(), false));
							int field;	
							StringBuffer sb = new StringBuffer();
							char c;
							for(int i=9; i<ID.length()-1; i++)
							{
								switch(c=ID.charAt(i))
								{
									case 'S':
										field = cal.get(Calendar.SECOND);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									case 'M':
										field = cal.get(Calendar.MINUTE);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									case 'H':
										field = cal.get(Calendar.HOUR_OF_DAY);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									default:
										sb.append(c);
										break;
								}
							}
							return(sb.toString());
						}
						else return(null);
					}
					else if(ID.equals("$POWER$"))
					{
						return(Long.toString(powerGet()));
					}
					else if(ID.equals("$SUNAZIMUTH$"))
					{
						return(Integer.toString(sunAzimuthGet()));
					}
					else if(ID.equals("$SUNELEVATION$"))
					{
						return(Integer.toString(sunElevationGet()));
					}
					else if(ID.equals("$HAMASTER$"))
					{
						// haMode -1, the side that pulls from the master, is reported as 0.
						return(Configuration.haMode==-1?"0":"1");
					}
					else return(null);
				}
				else
				{
					if(alternateSpace==null) return(variables.get(ID)); // No Session
					else if((value=alternateSpace.get(ID))!=null) return(value);
					else return(variables.get(ID));
					
				}
			}catch(Exception e){ return(null); }
		}
	}

	/**
	 * Writes a persistent variable. Database errors are logged, and the in-memory value stays set
	 * either way.
	 */
	private static void varSetPersistent(String id, String value, boolean insert) // Called by varSetInternal
	{	
		try{
			if(insert)
			{
				synchronized(variablesInsertStatement)
				{
					variablesInsertStatement.setString(1, id);
					variablesInsertStatement.setString(2, value);
					variablesInsertStatement.execute();
				}
			}
			else
			{
				synchronized(variablesUpdateStatement)
				{
					// The update statement takes the value as parameter 1 and the id as parameter
					// 2, matching its "set value=? where id=?" text.
					variablesUpdateStatement.setString(2, id);
					variablesUpdateStatement.setString(1, value);
					variablesUpdateStatement.execute();
				}
			}
		}catch(Exception e) { raldabex.errorLog("varSetPersistent - Database error [" + id + "] - " + e); }
	}
	
	/**
	 * Upper-cased names of all main-space variables, persistent or not.
	 */
	public static Set<String> varListAll()
	{
		HashSet<String> s = new HashSet<String>();
		Enumeration<String> e = variables.keys();
		while(e.hasMoreElements())
			s.add(e.nextElement().toUpperCase());
		return(s);
	}
	
	/**
	 * Names starting with prefix (case-insensitive) whose persistence, marked by a trailing "!",
	 * matches persistent.
	 */
	public static Set<String> varListByNamePrefix(String prefix, boolean persistent)
	{
		HashSet<String> s = new HashSet<String>();
		String key, PREFIX=prefix.toUpperCase();
		boolean ispersistent;
		Enumeration<String> e = variables.keys();
		while(e.hasMoreElements())
		{
			key = e.nextElement().toUpperCase();
			ispersistent = key.endsWith("!");
			if(key.startsWith(PREFIX) && ispersistent==persistent) s.add(key);
		}
		return(s);
	}
	
	/**
	 * Flushes the database files with an HSQLDB CHECKPOINT unless a checkpoint or housekeeping run
	 * is already in progress. Failures are counted, and once the count has reached 5, each further
	 * failure requests a restart when backup-based recovery is possible.
	 */
	static void raldabexDatabaseCheckPoint()
	{
		if(raldabexDatabaseConnection!=null && !raldabexDatabaseCheckpointInProgress)
		{
			synchronized(raldabexDatabaseSyncMonitor)
			{
				if(!raldabexDatabaseHousekeepingInProgress)
				{
					raldabexDatabaseCheckpointInProgress = true;
					try{ raldabexDatabaseConnection.createStatement().execute("checkpoint"); } // Flushes database files to disk
					catch(Exception e)
					{
						if(raldabexDatabaseCheckpointErrorCounter>=5)
						{
							if(!databaseRecoveryFailed && Configuration.raldabexDatabaseRecovery && Configuration.raldabexDatabaseBackup)
							{
								raldabex.messageLog("RALDABEX Database: Possible corruption detected. RALDABEX will restart shortly...");
								exitRequest = true;
							}
						}
						else raldabexDatabaseCheckpointErrorCounter++;
					}
					raldabexDatabaseCheckpointInProgress = false;
				}
			}
		}
	}
	
	/**
	 * Switches HSQLDB's transaction log on or off; errors are ignored.
	 */
	static void raldabexDatabaseTransactionLog(boolean enable)
	{
		if(raldabexDatabaseConnection!=null)
		{
			try{ raldabexDatabaseConnection.createStatement().execute("set files log "+(enable?"true":"false")); }catch(Exception e) {}
		}
	}
		
	/**
	 * Queues one housekeeping run unless one is already in progress: checkpoint, defrag (only when
	 * no compact day is configured), backup into data_backup, then optional consolidation by a
	 * child process. A failed defrag, or a consolidation that reports corruption, requests a
	 * restart when recovery is enabled with backups.
	 */
	static void raldabexDatabaseHousekeeping(){
		if (raldabexDatabaseConnection != null) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					StringBuffer sb = new StringBuffer ("RALDABEX Database: ");
					boolean backupcompleted = false;
					synchronized (raldabexDatabaseSyncMonitor) {
						raldabexDatabaseHousekeepingInProgress = true;
						raldabexDatabaseCheckpointInProgress = true;
						try {
							raldabexDatabaseConnection.createStatement().execute("checkpoint");
						} catch (Exception e) {
							// Do nothing 
						}
						raldabexDatabaseCheckpointInProgress = false;
						if (Configuration.DatabaseCompactDay == null) {
							try {
								long defragtime = System.currentTimeMillis();
								raldabexDatabaseConnection.createStatement().execute("checkpoint defrag");
								long now = System.currentTimeMillis();
								raldabexDatabaseDefragTimeSeconds = (int) ((now - defragtime)/1000);
								raldabexDatabaseDefragTimestampMillis = now;
								sb.append("Defrag in " + raldabexDatabaseDefragTimeSeconds + "s. ");
							} catch (Exception e) {
								raldabexDatabaseDefragTimeSeconds = -1;
								sb.append("Defrag FAILED. ");
								if (! databaseRecoveryFailed) {
									// request a restart when recovery from backups is possible
									if (Configuration.raldabexDatabaseRecovery) {
										if (Configuration.raldabexDatabaseBackup) {
											raldabex.messageLog("RALDABEX Database: Possible corruption detected. RALDABEX will restart shortly...");
				            				exitRequest = true;	       						
										}
									}
		    					}
							}
						}
		    		}
		     		if (Configuration.raldabexDatabaseBackup) {
		    			try {
		    				String temppath = new File (".").getCanonicalPath() + "/.__data_backup/";
		    				String realpath = new File (".").getCanonicalPath() + "/data_backup/";
		    				long backuptime = System.currentTimeMillis();
		    				// With consolidation, old non-zip backup files are removed and the
		    				// backup is written straight into data_backup, keeping raldabex.zip.
		    				// Without it, the backup goes to .__data_backup and replaces
		    				// data_backup only after it has succeeded, so a failed backup leaves
		    				// the previous one in place.
		    				if (Configuration.raldabexDatabaseBackupConsolidation) {
	    						File[] files = new File(realpath).listFiles();
	    						if (files != null){
	    							for (int i = 0; i < files.length; i++) {
	    								if (! files[i].getName().endsWith(".zip")) {
		    								files[i].delete();
	    								}
	    							}
	    						}
	    						raldabexDatabaseConnection.createStatement().execute("backup database to '" + realpath + "' not blocking as files");
		    				} else {
		    					FileServer.delete(temppath, true);
		    					raldabexDatabaseConnection.createStatement().execute("backup database to '" + temppath + "' not blocking as files");
			    				FileServer.delete(realpath, true);
			    				FileServer.rename(temppath, realpath);
		    				}
			    			long now = System.currentTimeMillis();
			    			raldabexDatabaseBackupTimeSeconds = (int) ((now - backuptime)/1000);
			    			raldabexDatabaseBackupTimestampMillis = now;
			    			sb.append("Backup in " + raldabexDatabaseBackupTimeSeconds + "s");
	    					backupcompleted = true;
		    			} catch (Exception e) {
		    				raldabexDatabaseBackupTimeSeconds = -1;
		    				sb.append("Backup FAILED (Exception: " + e.getMessage() + ")");
		    			}
			    	}
		    		// The summary is logged only when defrag or backup ran.
		    		if ((Configuration.DatabaseCompactDay == null) || Configuration.raldabexDatabaseBackup) {
	        			raldabex.messageLog(sb.toString());
	        		}
		    		// The in-progress flag is cleared before consolidation, so checkpoints resume
		    		// while the child process runs.
		    		raldabexDatabaseHousekeepingInProgress = false;
			    	if (backupcompleted && Configuration.raldabexDatabaseBackupConsolidation) {
			    		boolean corrupted = raldabexDatabaseBackupConsolidationController();
	    				if (corrupted && Configuration.raldabexDatabaseRecovery) {
							raldabex.messageLog("RALDABEX Database: Possible corruption detected. RALDABEX will restart shortly...");
	        				exitRequest = true;	       						
	    				}
			    	}
				}
			};
			if (! raldabexDatabaseHousekeepingInProgress) {
				exec.execute(task);
			} else {
				raldabex.errorLog("RALDABEX Database: Defrag/Backup SKIPPED");
			}
		}
	}
	
	static boolean raldabexDatabaseHousekeepingInProgress() {
		return raldabexDatabaseHousekeepingInProgress;
	}

	/**
	 * Consolidates a backup copy: opens it as its own HSQLDB database, defrags it, shuts it down
	 * to a script, zips the .properties and .script files into <database>.zip and deletes them.
	 * Its parameters follow the order of the command line built by
	 * raldabexDatabaseBackupConsolidationController.
	 */
	static int raldabexDatabaseBackupConsolidationExecutor (String directory, String database, String user, String password) {
        // Returns 0 on success, 1 on exception, 2 if the data file is missing, 3 if there is not enough space
        int FILEBUFFER = 4096;
 		byte[] data = new byte[FILEBUFFER];
		
		try {
			String jdbcpath = new File (".").getCanonicalPath() + "/" + directory;
			String jdbcfile = jdbcpath + "/" + database;
	
			raldabex.messageLog("EXEC DATABASE CONSO: STARTING... [" + jdbcfile  + "]");
			
			File dbdatafile = new File(jdbcfile + ".data");
			if (dbdatafile.exists()) {
				// Requires free space above 1.3 times the data file size, so more than 1.3 GB for
				// a 1 GB file.
				if (dbdatafile.getUsableSpace() > dbdatafile.length() * 1.3) {
					
					// Open the backup database on the filesystem as is
		        	Connection conn = DriverManager.getConnection ("jdbc:hsqldb:file:" + jdbcfile + ";hsqldb.write_delay_millis=100;hsqldb.lock_file=false", user, password);

		        	// Defrag the database
		        	conn.createStatement().execute("checkpoint defrag");
			    		        	
		        	// Shutdown the database
		        	conn.createStatement().execute("shutdown script");
		        	conn.close();

		            // Archive onto a zip file
		            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jdbcfile + ".zip"));
		            
		            for (int i = 0; i < 2; i++) {
		            	String name = database + ((i == 0) ? ".properties" : ".script");
		            	int counter = 0;
		            	BufferedInputStream source = new BufferedInputStream(new FileInputStream (jdbcpath + "/" + name), FILEBUFFER);
		            	zos.putNextEntry(new ZipEntry(name));
		            	while ((counter = source.read(data, 0, FILEBUFFER)) != -1) {
		            		zos.write(data, 0, counter);
		            	}
		            	source.close();
		            }
		            zos.close();

		            // Clean up files
		            (new File(jdbcfile + ".properties")).delete();
		            (new File(jdbcfile + ".script")).delete();
		            
		            raldabex.messageLog("EXEC DATABASE CONSO: DONE");
		            
		            return 0; 
				} else {
					raldabex.errorLog("EXEC DATABASE CONSO: NOT ENOUGH SPACE AVAILABLE");
					return 3;
				}
			} else {
				raldabex.errorLog("EXEC DATABASE CONSO: BACKUP FILE NOT FOUND");
				return 2;
			}
        } catch (Exception e) {
        	raldabex.errorLog("EXEC DATABASE CONSO: EXCEPTION: " + e);
            return 1;
        }		
	}
	
	/**
	 * Runs consolidation in a separate JVM (the "exec dbconso" command) and checks on it once per
	 * second until it exits, returning true when the outcome suggests a corrupted backup. It
	 * drains the child's output, aborts when free space falls to 10% of the volume, and follows
	 * progress through the files: a growing .data.new (state 1), then a growing .script.new (state
	 * 2), then a growing zip (state 3). A file that stops growing for more than 3600 one-second
	 * ticks, or grows past both 10 MB and twice the original data size, aborts the run and counts
	 * as corruption.
	 */
	static boolean raldabexDatabaseBackupConsolidationController() {
		String DB_DIR = "data_backup";
		String DB_NAME = "raldabex";
		String DB_USER = "raldabex";
		String DB_PASSWORD = "<DB_PASSWORD>";

		final int STALL_COUNTER_TICKS_LIMIT = 3600; // each tick is about one second, i.e. the amount of time before marking as stalled

		// Runs the jar in the working directory, preferring .raldabex.jar when it exists, with the
		// backup directory, database name and credentials as arguments.
		final String[] cmd = {"java", "-Djava.library.path=.", "-cp", (new File (".raldabex.jar").exists())?".raldabex.jar:.":"raldabex.jar:.", "com.raldabex.raldabex", "exec", "dbconso", DB_DIR, DB_NAME, DB_USER, DB_PASSWORD};
		
		boolean abort = false;
		boolean corrupted = false;
		int state = -1;
		int newstate = 0;
		int stallcounter = 0;
		long originaldatafilesize = -1;
		long newdatafilesize = -1;
		long newscriptfilesize = -1;
		long newzipfilesize = -1;
		
		try {
			long starttime = System.nanoTime();
			
			String jdbcpath = new File (".").getCanonicalPath() + "/" + DB_DIR;
			String jdbcfileroot = jdbcpath + "/" + DB_NAME;
			File jdbcpathfile = new File(jdbcpath);
			File dbdatafile = new File(jdbcfileroot + ".data");
			File dbnewdatafile = new File(jdbcfileroot + ".data.new");
			File dbscriptfile = new File(jdbcfileroot + ".script");
			File dbnewscriptfile = new File(jdbcfileroot + ".script.new");
			File dbzipfile = new File(jdbcfileroot + ".zip");
			long dbzipfileoriginaltime = dbzipfile.lastModified();

			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(cmd);

			BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			
			while (proc.isAlive()) {
				if (newstate != state) {
					state = newstate;
					raldabex.messageLog("RALDABEX Database: Backup consolidation in progress (" + state + ")");
				}
				// Reading whatever is buffered keeps the child from blocking on a full output
				// pipe.
				while (brout.ready()) {
					brout.read();
				}
				while (brerr.ready()) {
					brerr.read();
				}
				if (abort) {
					// Kill the consolidation process
					proc.destroy();
				} else {
					// Check for sufficient disk available space to mitigate 
					// the risk of loosing a partially already consoldidated 
					// database (.data, .script, etc.)
					if (jdbcpathfile.getUsableSpace() > (jdbcpathfile.getTotalSpace() * 0.1)) {
						if (dbdatafile.exists()) {
							if (originaldatafilesize < 0) {
								// Keep note of original data file size
								originaldatafilesize = dbdatafile.length();
							}
							// STATES:
							//   - 1 = pre-consolidation backup db data running...
							//   - 2 = scripting in progress...
							//   - 3 = post-consolidation packing...
							if (dbnewscriptfile.exists()) {
								newstate = 2; // scripting underway
								long size = dbnewscriptfile.length();
								if (size > newscriptfilesize) {
									newscriptfilesize = size;
									stallcounter = 0;
									// Runaway rule: with an 8 MB original data file, a 17 MB
									// script exceeds both 10 MB and 16 MB, so the run is aborted.
									if ((size > 10*1000000) & (originaldatafilesize != 0) & (size > originaldatafilesize*2)) {
										abort = true;
										corrupted = true;
										raldabexDatabaseBackupConsolidationExitStatus = "runaway";
										raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to runaway script file");
									}									
								} else {
									if (stallcounter > STALL_COUNTER_TICKS_LIMIT) {
										abort = true;
										corrupted = true;
										raldabexDatabaseBackupConsolidationExitStatus = "stalled.scripting";
										raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to stalled script file (scripting)");
									} else {
										stallcounter++;
									}
								}
							} else {
								if (state != 1) {
									newstate = 1;
									stallcounter = 0;
								} else {
									long size = dbnewdatafile.length();
									if (size != 0 && size > newdatafilesize) {
										newdatafilesize = size;
										stallcounter = 0;
										if ((size > 10*1000000) & (originaldatafilesize != 0) & (size > originaldatafilesize*2)) {
											abort = true;
											corrupted = true;
											raldabexDatabaseBackupConsolidationExitStatus = "runaway";
											raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to runaway data file");
										}									
									} else {
										if (stallcounter > STALL_COUNTER_TICKS_LIMIT) {
											abort = true;
											corrupted = true;
											raldabexDatabaseBackupConsolidationExitStatus = "stalled.pre";
											raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to stalled script file (pre)");
										} else {
											stallcounter++;
										}
									}
								}
							}
						} else if (dbscriptfile.exists() && ! dbnewscriptfile.exists()) {
							if (state != 3) {
								newstate = 3;
								stallcounter = 0;
							} else {
								// Only a zip newer than the one present at the start counts as
								// progress.
								if (dbzipfile.exists() && dbzipfile.lastModified() > dbzipfileoriginaltime) {
									long size = dbzipfile.length();
									if (size > newzipfilesize) {
										newzipfilesize = size;
										stallcounter = 0;
										if (newscriptfilesize >= 0 && size > newscriptfilesize) {
											abort = true;
											corrupted = true;
											raldabexDatabaseBackupConsolidationExitStatus = "runaway.zip";
											raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to runaway zip file");
										}
									} else {
										if (stallcounter > STALL_COUNTER_TICKS_LIMIT) {
											abort = true;
											corrupted = true;
											raldabexDatabaseBackupConsolidationExitStatus = "stalled.zip";
											raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to stalled zip file");
										} else {
											stallcounter++;
										}
									}
								} else {
									if (stallcounter > STALL_COUNTER_TICKS_LIMIT) {
										abort = true;
										corrupted = true;
										raldabexDatabaseBackupConsolidationExitStatus = "stalled.post";
										raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to stalled script file (post)");
									} else {
										stallcounter++;
									}
								}
							}
						}
					} else {
						abort = true;
						raldabexDatabaseBackupConsolidationExitStatus = "nospace";
						raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to insufficient space");
					}
				}
				Thread.sleep(1000);
			}
			// An abort removes the partial script and reports corruption for every cause except
			// lack of space.
			if (abort) {
				// Once aborted, remove the pending .script.new file
				dbnewscriptfile.delete();				
				raldabexDatabaseBackupConsolidationTimeSeconds = -1;
				return corrupted;
			}
			int e = proc.exitValue();
			if (e == 0) {
				raldabexDatabaseBackupConsolidationTimeSeconds = (int) ((System.nanoTime() - starttime)/1000000000);
				raldabexDatabaseBackupConsolidationTimestampMillis = System.currentTimeMillis();
				raldabexDatabaseBackupConsolidationExitStatus = "done";
				raldabex.messageLog("RALDABEX Database: Backup consolidation completed in " + raldabexDatabaseBackupConsolidationTimeSeconds + "s");
			} else {
				raldabexDatabaseBackupConsolidationTimeSeconds = -1;
				raldabexDatabaseBackupConsolidationExitStatus = "error=" + Math.abs(e);
				raldabex.messageLog("RALDABEX Database: Backup consolidation error (" + e + ")");
				if (e == 1) { // Treat exit status 1 as corruption
					corrupted = true;
				}
			}
        } catch (Exception e) {
    		raldabexDatabaseBackupConsolidationTimeSeconds = -1;
    		raldabexDatabaseBackupConsolidationExitStatus = "exception";
            raldabex.errorLog("RALDABEX Database: Backup consolidation exception: " + e); 
        }
		
		return corrupted;
	}
	
	
    /**
     * programTimerSet
     *
     * Set a program timer.
     * Programs can use timers for multi-purpose operations, such as blocking,
     * creating watchdogs etc. Only one program timer with the same name is allowed
     *
     * @param name     name of the timer
     * @param seconds  expiry time in seconds
     */
	public static void programTimerSet(String name, int seconds) {
		// Arms a timer only if none with that name (case-insensitive) exists; negative seconds or
		// a null name are ignored. Due times come from System.nanoTime, so wall-clock changes do
		// not move them.
		if ((seconds < 0) || (name == null)) {
			return;
		}
		String key = name.toUpperCase();
		synchronized(programTimerList) {
			if (programTimerList.containsKey(key)) {
				return; // Timer already exists for formatted name
			}
			programTimerList.put(key, System.nanoTime()/1000000 + (seconds * 1000L)); // milliseconds
		}
	}

    /**
     * programTimerClear
     *
     * Clear a program timer.
     *
     * @param name   name of the timer
     */
	public static void programTimerClear(String name) {
		if (name == null) {
			return;
		}
		String key = name.toUpperCase();
		synchronized(programTimerList) {
			programTimerList.remove(key);
			programTimerRepeat.remove(key);
		}
	}

    /**
     * programTimerReset
     *
     * Reset a program timer.
     *
     * @param name     name of the timer
     * @param seconds  expiry time in seconds
     */
	public static void programTimerReset(String name, int seconds) {
		// Like programTimerSet, but replaces an existing due time; any existing repeat period
		// stays.
		if ((seconds < 0) || (name == null)) {
			return;
		}
		String key = name.toUpperCase();
		synchronized(programTimerList) {
			programTimerList.put(key, System.nanoTime()/1000000 + (seconds * 1000L)); // milliseconds
		}
	}

    /**
     * programTimerRepeat
     *
     * Create a repeatable program timer. A repeatable timer is similar to
     * a program timer but is automatically re-set by the timer facility.
     * Only one repeatable timer with the same name is allowed.
     *
     * @param name     name of the timer
     * @param seconds  expiry and re-expiry time in seconds
     */
	public static void programTimerRepeat(String name, int seconds) {
		// Arms the timer and records seconds as its repeat period.
		if ((seconds < 0) || (name == null)) {
			return;
		}
		String key = name.toUpperCase();
		synchronized(programTimerList) {
			programTimerList.put(key, System.nanoTime()/1000000 + (seconds * 1000L)); // milliseconds
			programTimerRepeat.put(key, seconds); 
		}
	}

    /**
     * programTimerRepeatResetAll
     *
     * Reset all the repeat timers.
     */
	public static void programTimerRepeatResetAll() {
		// Re-arms every repeating timer to fire one period from now.
		synchronized(programTimerList) {
			int size = programTimerList.size();
			if (size > 0) {
				long now = System.nanoTime()/1000000;
				Enumeration<String> names = programTimerList.keys();
				while (names.hasMoreElements()) {
					String key = names.nextElement();
					Integer repeat = programTimerRepeat.get(key);
					if (repeat != null) {
						programTimerList.put(key, now + (repeat.intValue() * 1000)); // milliseconds
					}
				}
			}
		}
	}

	/**
     * programTimerDue
     *
     * Return a list of the expired program timers (cleared upon query,
     * repeatable timers are re-armed).
     *
     * @return an array of string containing the list of the expired timers.
     */
	public static String[] programTimerDue() {
		// Returns the expired timers, or null if there are none. Timers whose name starts with "$"
		// also publish their remaining whole seconds as a variable on every call. Repeating timers
		// are re-armed from their previous due time rather than from now, so a 10 s timer due at
		// 1000 ms and polled at 1300 ms next falls due at 11000 ms; other expired timers are
		// removed.
		synchronized(programTimerList) {
			int size = programTimerList.size();
			if (size <= 0) {
				return null;
			}
			long now = System.nanoTime()/1000000; // milliseconds
			ArrayList<String>al = new ArrayList<String>();
			Enumeration<String> names = programTimerList.keys();
			while (names.hasMoreElements()) {
				String key = names.nextElement();
				long duetime = programTimerList.get(key).longValue();
				if (key.startsWith("$")) {
					varSet(key, Long.toString((duetime <= now)?0:((duetime - now)/1000))); // Publish the remaining seconds of "$" timers
				}
				if (duetime <= now) {
					al.add(key);
					Integer repeat = programTimerRepeat.get(key);
					if (repeat != null) {
						programTimerList.put(key, duetime + (repeat.intValue() * 1000)); // milliseconds
					} else {
						programTimerList.remove(key);
					}
				}
			}
			if (al.size() > 0) {
				String[] ra = new String[al.size()];
				for (int i=0; i<ra.length; i++) {
					ra[i] = al.get(i);
				}
				return ra;
			} else {
				return null;
			}
		}
	}

    // CAM controller interface
    public static CAMObject camoGet(int camid) {
    	// Null for a camera index outside the table.
    	try {
    		return camerasStatus[camid];
    	} catch (Exception e) {
    		return null;
    	}
    }
    
// Process a music player status event
    public static void musicPlayerSet(int playerindex, int status, final String album, final String display, 
    		                          int sleep, int shuffle, int repeat, int volume, String sync) {
        // Applies one player report. Status -2 leaves the status alone, and a change from a known
        // status (not -1) queues SlimStatusEvent and the MUSIC<player> scripts. For album, display
        // and sync, null clears the field and an empty string leaves it unchanged. Any change
        // stamps the player and notifies pollers.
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
        // Set stores the current time, Mark makes the stored time negative and Reset clears it to
        // 0; musicPlayerRefreshList reads the sign.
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
        // Parses the ";"-separated player ids; null when there are none or they cannot be parsed.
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
    	// Positive entries whose time has passed are returned as i. Negative entries are returned
    	// as -i once the configured screen-saver time plus one second has elapsed since the marked
    	// command: with 30 s, a command marked at t qualifies after t + 31000 ms.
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
    /**
     * Dispatches on type. "csvwrite" followed by "from X", "to Y" and "groupby G", in any order,
     * exports a range, with from and to multiplied by 100 (from 5 gives 500); a repeated keyword
     * returns false. Unknown types return false.
     */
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
        // Replaces the queue with the given "timestamp@payload" entries. The timestamp of the last
        // entry becomes AudioServerWebTime, and pollers are notified only when the queue is
        // non-empty.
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
        // Entries newer than time, newest first, with the stored timestamp as "ts"; an empty queue
        // still reports the last known ts.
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
    	// Builds the static configuration JSON: version and keys, beacons, camera grids as nested
    	// arrays, per-camera features and sizes, skins, DMX, timer, IR and data logger ids, and
    	// I/O servers grouped by type with their UI object lists.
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
	            // rsep and csep insert the commas between rows and between cells; null grids and
	            // rows are skipped.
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
        // Maps each camera's PTZ setting to a feature name: ptz, vptz, rovio, static (for static
        // cameras without a recognised PTZ setting) or null.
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
    			// A skin is any jar folder containing main.hsc, named by the path between "www/"
    			// and "/main.hsc": "www/classic/main.hsc" gives "classic".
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
	        // Server ids are grouped by type name before output, so each type appears once.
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
    
    /**
     * Builds the state JSON for a web client, optionally after waiting for changes. use and sesid
     * name the session: "use/sesid", or with "latest" the most recently used session whose id
     * starts with use. A page change queues pageEvent and the PAGE scripts. With ts > 0 and wait,
     * it blocks up to 10 s for a newer timeStamp and then reports items newer than ts. ts -1
     * returns a skeleton with zeroed cameras and timers.
     */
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
            // There is a single wait: any notifyAll or 10 seconds ends it, whether or not anything
            // changed.
            if (ts > 0 && wait && timeStamp <= ts) try {
                timeStampMonitor.wait(10000L);
            } catch (InterruptedException e) {
            }
            // The stamp is taken before the reply is built, so a change made while building is
            // reported again on the next request instead of being lost.
            initialTimeStamp = timeStamp;
            if (sessionid != null) {
                sessiondata = uiSessionObjects.get(sessionid);
                // An emptied session map (after uiClear) is removed here and uiClearEvent is
                // queued; otherwise the session's access time is refreshed.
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
                // Without a session, every common object newer than ts is sent, its value
                // URL-encoded with "+" turned back into spaces.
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
                    // With a session, a common object is sent only where the session has no
                    // override or the override was cleared. Session values follow, and a cleared
                    // override sends the common value.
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
                            // Scope objects are sent only for keys that neither the common table
                            // nor the session already holds.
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
                // Channel 0 is skipped. Channels in a merge mode other than 0 and -4 are sent as
                // 1000 plus the level, so a merged channel at 40 reports 1040; a level of -1 is
                // sent unchanged.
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
                    // Days are encoded as digits in order, so Monday and Wednesday (days[0] and
                    // days[2]) give 13.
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
            // Skeleton output: timestamp 0, and every camera and timer with zero values.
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
        // Only the initial request (ts 0) carries the user's PIN hash.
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
        // haMode -1 adds "/s" and haMode 1 adds "/p" to the server id.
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
        // Local time fields as Calendar returns them: months count from 0, and day of week counts
        // from 1 for Sunday.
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

    /**
     * Matches the part of "id.attr" before the last "." against the filter; names without a "."
     * never match.
     */
    private static boolean uiNameMatch(String name, HashSet<String> filter) {
        boolean r = false;
        try {
            r = filter.contains(name.substring(0, name.lastIndexOf('.')));
        } catch (Exception e) {
        }
        return (r);
    }

    /**
     * Builds the remote I/O state JSON. With ts > 0 it waits in up to 40 steps of 100 ms for
     * ioStamp to pass ts. Mode bit 1 sends points changed after ts, plus device topology on a full
     * request (ts 0). Mode bit 2 sends common UI objects except the "__raldabex__" ones.
     * Configured filters limit both to allowed server or object prefixes, and empty sections are
     * left out.
     */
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
	
	/**
	 * All main-space variables, with name and value URL-encoded and "+" shown as spaces; entries
	 * that fail to encode are skipped.
	 */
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
	
	/**
	 * Exact-name lookup, so the name must already be upper-cased; an unknown name yields an empty
	 * vars object.
	 */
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
	
	/**
	 * Points changed after ts, each with its change time formatted in milliseconds (the stored
	 * stamp divided by 1000).
	 */
	static String JSONIOGet(long ts) {
		
		long time;
		String key, value;
		boolean empty = true;
		StringBuffer item;
		StringBuffer retJSON = new StringBuffer("{\"timestamp\":\"" + ioStamp + "\",\"io\":{");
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
	
	/**
	 * Resolves the session as JSONStateGet does ("key/clientid", "latest", or key alone), then
	 * returns the session override of name, or else the common object.
	 */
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
	
	/**
	 * Live key view of the I/O table, not a copy.
	 */
	public static Set<String> ioListAll() {
		
		return ioDevice.keySet();
	}
	
	/**
	 * Points whose prefix before the first "." equals name.
	 */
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
	
	/**
	 * Points whose server type matches type, ignoring case.
	 */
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
	
	/**
	 * Returns the skeleton state, topology or configuration JSON as single-line text with line
	 * breaks removed, or an empty string for other names or on error.
	 */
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

	/**
	 * Parses every index.hsm packaged in raldabex.jar. The page name is the path without "www/"
	 * and "/index.hsm", so "www/app/index.hsm" gives "app".
	 */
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

	/**
	 * Newest modification time across systemtopo.txt, raldabex.jar, raldabex.ini and the www and
	 * plugins trees, counting the files along the way. The count is kept in www/.counter and
	 * rewritten when it changes, so deleting a file, which raises no modification time, still
	 * advances the result through the counter file's time.
	 */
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
	
	/**
	 * Recursive helper. It skips the public directory subtree, hidden files and files outside
	 * "www/" paths, and reparses an index.hsm whenever its modification time differs from the last
	 * one seen.
	 */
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
	
	/**
	 * Skin override for path, or the path itself.
	 */
	static public String getSkin(String path) {
		
		String skin = accessSkin.getProperty(path);
		
		return skin != null ? skin : path;
	}
	
	/**
	 * Language override for path, defaulting to "en".
	 */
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
	
	/**
	 * A null style removes the override.
	 */
	static public void setStyle(String path, String style) {
		
		if(style != null)
			accessStyle.setProperty(path, style);
		else
			accessStyle.remove(path);
	}
	
	/**
	 * Records query queryid of the session as live on camera camid, stamped now.
	 */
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
	
	/**
	 * Returns the camera of a live query and refreshes its stamp, or Long.MIN_VALUE when the query
	 * is unknown or stopped.
	 */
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
	
	/**
	 * Switches a live query to another camera without refreshing its stamp.
	 */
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
	
	/**
	 * Marks a query stopped with time -1, so the check and reset methods return Long.MIN_VALUE for
	 * it.
	 */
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
	
	/**
	 * Comma-separated quoted ids of queries stamped in the last 30 seconds; older and stopped ones
	 * are deleted during the scan.
	 */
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

	/**
	 * Summary for status pages: cameras with an error in the last 90 seconds, I/O servers not
	 * initialized (ignoring negative types), database backup, consolidation and defrag durations
	 * with seconds elapsed since each, and seconds since the data file last changed.
	 */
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
