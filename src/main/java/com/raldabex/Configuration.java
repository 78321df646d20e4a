/*
 * Loads the raldabex.ini settings into static fields at startup and keeps the runtime registries
 * that the rest of the program reads: I/O servers, DMX servers, cameras and camera grids, location
 * bases, serial ports, players and scheduler groups. initialize reads the file once and parses
 * each setting with its default. It appends every accepted device to a group of parallel Vector
 * fields, where one shared index identifies one device. ioServersDefinition and
 * defineCameraIOServers append I/O server entries, ioServersStop and ioServersRestart flag them
 * through ioServersControl, and the getters translate between names and indexes, returning
 * fallback values instead of throwing. The getters only find data after initialize has filled the
 * vectors, and setLocalTrustedNet derives trusted address ranges from the host's IPv4 interfaces
 * when trustedNet is left local.
 */
package com.raldabex;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.jar.JarFile;

/**
* Manager for all configuration values.
*/

public class Configuration {
    /**
    * IO Drivers identifiers.
    */

    public static final int MODBUS = 0x00000003;
    /**
     * Driver type ids that ioServersDefinition stores in ioServersType, one per I/O server; the
     * values are not contiguous, and a few drivers there use bare numbers 10 to 14 that have no
     * constant. DOMINO and EKAHAU also serve as slot indexes into driverCounts when initialize
     * counts configured servers.
     */
    public static final int HWGIO = 0x00000001;
    public static final int HWGXML = 0x00000002;
    public static final int EKAHAU = 0x00000004;
    public static final int HIDSOLO = 0x00000007;
    public static final int DOMINO = 0x00000008;
    public static final int MYHOME = 0x00000009;
    public static final int MNET = 0x0000000F;
    public static final int CONTATTO = 0x00000010;
    public static final int POWERONE = 0x00000011;
    public static final int BAOS = 0x00000012;
    public static final int KNX = 0x00000013;
    public static final int AIRZONE = 0x00000015;
    public static final int TRIDONIC = 0x00000016;
    public static final int DUMMY = 0x00000017;
    public static final int ISMG = 0x00000018;
    public static final int DAIKIN = 0x00000019;
    public static final int WXONLINE = 0x0000001A;
    public static final int AXISDEC = 0x0000001B;
    public static final int GUARDALL = 0x0000001C;
    public static final int TLAB = 0x0000001D;
    public static final int CSX75_2 = 0x0000001E;
    public static final int HSYCOREMOTE = 0x0000001F;
    public static final int FP2000_2 = 0x00000020;
    public static final int ELMO_2 = 0x00000021;
    public static final int BACNET = 0x00000022;
    public static final int ATS_2 = 0x00000023;
    public static final int ATON_2 = 0x00000024;
    public static final int GSM_2 = 0x00000025;
    public static final int SYSTEM = 0x00000026;
    public static final int INIM_2 = 0x00000027;
    public static final int WYRESTORM = 0x00000028;
    public static final int SIP = 0x00000029;
    public static final int NOTIFIER_2 = 0x0000002A;
    public static final int ARDUINO = 0x0000002B;
    public static final int GALAXY = 0x0000002C;
    public static final int GKBUS = 0x0000002D;
    public static final int MODBUSSERVER = 0x0000002E;
    public static final int HEPHAIS = 0x0000002F;
    public static final int MYHOMESDK = 0x00000030;
    public static final int PARADOX = 0x00000031;
    public static final int BENTEL = 0x00000032;
    public static final int TECNOALARM = 0x00000033;
    public static final int SSH = 0x00000034;
    public static final int HESA_2 = 0x00000035;
    public static final int NETWORX = 0x00000036;

    /**
     * Type id given to every I/O server whose type has no built-in branch in ioServersDefinition
     * and is accepted by DriversWrapper instead.
     */
    public static final int USERDRIVER = 0x00000064;

    /**
    * Log mode.
    */

    public static boolean verboseLog = false;
    /**
     * quietLog is loaded as the negation of the persistentLog setting, so the default
     * persistentLog of true leaves quietLog false and persistentLog=false makes it true.
     */
    public static boolean quietLog = false;
    public static boolean eventsLog = false;
    public static boolean userLog = false;

    /**
    * Global error counter threshold.
    */

    public static int exceptionWatchdogThreshold = 0;

    /**
    * Loading timeout.
    */

    public static int eventsLoadTimeout = 20000;

    /**
    * Backup parameter.
    */

    public static boolean raldabexDatabaseBackup = false;
    /**
     * Each database flag is read from its own Database... key, defaults to false when the key is
     * absent, and is true only for the text true in any letter case.
     */
    public static boolean raldabexDatabaseBackupConsolidation = false;
    public static boolean raldabexDatabaseTransactionLog = false;
    public static boolean raldabexDatabaseRecovery = false;

    /**
    * Root Backup parameters.
    */

    public static Integer RootBackupDay = null;
    /**
     * Together with RootBackupDay, these hold -1 for an asterisk, a weekday code or day of month
     * for the day, 0 to 23 for the hour and 0 to 59 for the minute; all three are set back to null
     * together when any part fails validation.
     */
    public static Integer RootBackupHour = null;
    public static Integer RootBackupMinute = null;

    /**
    * Database compaction and optimization.
    */

    public static Integer DatabaseCompactDay = null;
    /**
     * Same encoding as the RootBackup schedule: -1 for an asterisk, 1001 to 1007 for weekdays or a
     * day of month, and null for all three after a format error.
     */
    public static Integer DatabaseCompactHour = null;
    public static Integer DatabaseCompactMinute = null;
    /**
     * Raw trimmed DatabaseCompactEnable text, assigned only when the setting is non-empty;
     * initialize stores it without interpreting it.
     */
    public static String DatabaseCompactEnable = null;

    /**
    * Root Backup destination.
    */

    public static String RootBackupDestinations[] = null;
    /**
     * Trimmed comma-separated entries; both arrays are filled only after the backup schedule was
     * accepted, and a missing destination list forces both back to null.
     */
    public static String RootBackupExclude[] = null;

    /**
    * Log expiration days.
    */

    public static long logMaxAgeMillis = 0;

    /**
    * Log levels as originally configured.
    */

    public static boolean verboseLogOriginal = false;
    /**
     * Copies of the configured log levels; initialize assigns each live flag and its copy in one
     * chained statement, so the pair starts with the same value.
     */
    public static boolean quietLogOriginal = false;
    public static boolean eventsLogOriginal = false;
    public static boolean userLogOriginal = false;

    /**
    * Time of the last log request.
    */

    public static long xLogRequestTime = 0;

    /**
    * Security Log persistent storage policy.
    */

    public static boolean securityLogDailyFiles = false;

    /**
    * User command code mode.
    */

    public static int userCommandMode = 0;

    /**
    * System topology discovery flag.
    */

    public static boolean systemtopoDiscovery = false;

    /**
    * DMX servers.
    */

    public static Vector<String> dmxServers = new Vector<String>();
    /**
     * These DMX vectors are index-aligned with dmxServers, so entry n of each describes the same
     * server and transports it does not use hold null. When a server has addresses, the UDP one
     * uses the TCP port plus one.
     */
    public static Vector<InetSocketAddress> dmxServersTCPSocket = new Vector<InetSocketAddress>();
    public static Vector<InetSocketAddress> dmxServersUDPSocket = new Vector<InetSocketAddress>();
    public static Vector<String> dmxServersComm = new Vector<String>();
    public static Vector<String> dmxServersDeviceId = new Vector<String>();

    /**
    * DMX params.
    */

    public static boolean dmxBusMerged[];

    /**
    * IO servers.
    */

    public static Hashtable<String,Integer> ioServersIndex = new Hashtable<String,Integer>();
    /**
     * The ioServers vectors are parallel: position n in each describes the same I/O server, so
     * every append or removal has to touch all of them. ioServersIndex maps a server name to that
     * shared position.
     */
    public static Vector<String> ioServers = new Vector<String>();
    public static Vector<String> ioServersName = new Vector<String>();
    public static Vector<String> ioServersComm = new Vector<String>();
    public static Vector<String> ioServersHost = new Vector<String>();
    public static Vector<Integer> ioServersPort = new Vector<Integer>();

    /**
     * Raw options text per server as configured; entries created for cameras store null.
     */
    public static Vector<String> ioServersOptions = new Vector<String>();
    public static Vector<InetSocketAddress> ioServersTCPAddress = new Vector<InetSocketAddress>();
    public static Vector<Integer> ioServersType = new Vector<Integer>();
    public static Vector<String> ioServersTypeName = new Vector<String>();
    /**
     * Outgoing command queue per server, with a capacity chosen by the driver branch in
     * ioServersDefinition, or null for types that get no queue.
     */
    public static Vector<ArrayBlockingQueue<String>> ioQueueTx = new Vector<ArrayBlockingQueue<String>>();

    /**
    * IO servers authentication parameters.
    */

    public static Vector<String> ioServersUser = new Vector<String>();
    /**
     * Credentials per server, stored as trimmed text; empty strings when the ioServersAuth keys
     * are absent.
     */
    public static Vector<String> ioServersPassword = new Vector<String>();

    /**
    * IO servers statistics.
    */

    public static Vector<Integer> ioServersCounter = new Vector<Integer>();
    /**
     * ioServersControl starts at 0 for each server; ioServersStop writes 1 and ioServersRestart
     * writes 2 at the server's index.
     */
    public static Vector<Integer> ioServersControl = new Vector<Integer>();
    /**
     * Taken from ioServersShutdownInactive.<name> when set, otherwise the default chosen by the
     * driver branch; entries created for cameras always store true.
     */
    public static Vector<Boolean> ioServersShutdownWhenInactive = new Vector<Boolean>();

    /**
    * System IO Server name.
    */

    public static String ioServersSystemName = null;
    /**
     * Name of the first strato-type server, kept so initialize can reject a second one;
     * ioServersSystemName plays the same role for the system type.
     */
    private static String ioServersStratoName = null;

    /**
    * Scheduler.
    */

    public static Hashtable<String,Hashtable<String, Integer>> schedulerGroups = new Hashtable<String,Hashtable<String, Integer>>();
    /**
     * Set from SystemState.currentTimeUnique() on each registration or removal, inside the
     * schedulerGroups lock.
     */
    public static long schedulerGroupsRefresh = 0;

    /**
    * HTTP server parameters.
    */

    public static int HTTPServerPort;
    public static boolean HTTPServerLowSecurityEnabled;
    public static String HTTPServerPublicDirectory;
    public static int HTTPSSLServerPort;
    public static String publicServerName;
    public static int HTTPServerThreads;
    /**
     * 0 when HTTPSCompatibility is new in any letter case, -1 for every other value or a read
     * failure.
     */
    public static int HTTPSCompatibility;
    /**
     * Empty string when HTTPRootRedirect is absent.
     */
    public static String HTTPRootRedirect;
    public static final String HTTPServerDocRoot = "www";

    /**
    * Offline Cache enablement.
    */

    public static boolean OffLineCacheEnabled;

    /**
    * Motion Detection parameters.
    */

    public static final String MotionDetectionImgRoot = "motion";

    /**
    *  Logs access path.
    */

    public static final String LogsRoot = "logs";

    /**
    * Web parameters.
    */

    public static boolean WebAdminNetworkConfigurationLocked = true;

    /**
    * Time and time zone auto update flag.
    */

    public static boolean timeAutoUpdate;
    /**
     * Either the zone applied from the TimeZone setting or, when that setting is blank or not
     * applied, the JVM default zone.
     */
    public static TimeZone timeZone = null;
    /**
     * Null unless TimeAutoUpdate holds text other than true or false, in which case that text is
     * kept here as the server name.
     */
    public static String timeNtpServer = null;

    /**
    * IP cameras.
    */

    public static Vector<String> Cameras = new Vector<String>();
    /**
     * The Camera vectors are parallel with Cameras: once a camera's URLs parse in initialize, each
     * of them receives exactly one element for it, so a shared index identifies the camera.
     */
    public static Vector<URL> CamerasURL = new Vector<URL>();
    public static Vector<URL> CamerasThumbURL = new Vector<URL>();
    /**
     * Holds the raw $-prefixed text for static cameras, whose CamerasURL entry is null, and null
     * for all other cameras.
     */
    public static Vector<String> CamerasURLVariable = new Vector<String>();
    public static Vector<String> CamerasPTZ = new Vector<String>();
    public static Vector<String> CamerasType = new Vector<String>();
    public static Vector<Integer> CamerasMaxAge = new Vector<Integer>();
    public static Vector<Integer> CamerasRecordingDroppedFrames = new Vector<Integer>();
    /**
     * Starts at 0 for every camera, including when DroppedFrames fails to parse.
     */
    public static Vector<Long> CamerasRecordingDroppedFramesIgnoreTime = new Vector<Long>();
    public static Vector<Integer> CamerasMotionBuffer = new Vector<Integer>();
    /**
     * Rotation converted from the degrees in Camera.<name>.Rotate; a setting of 90 becomes about
     * 1.5708.
     */
    public static Vector<Double> CamerasRotateRadians = new Vector<Double>();
    /**
     * Precomputed Basic authorization value, or null when credentials are missing or the password
     * carries the !digest! prefix.
     */
    public static Vector<String> CamerasAuth = new Vector<String>();
    public static Vector<String> CamerasUser = new Vector<String>();
    public static Vector<String> CamerasPassword = new Vector<String>();
    public static Vector<String> CamerasRemoteRequestPassword = new Vector<String>();
    public static Vector<String> CamerasTrustedRequestPassword = new Vector<String>();

    /**
    * Minimum camera refresh ratio.
    */

    public static int CamerasRefreshMillis;

    /**
    * Downsize quality parameter.
    */

    public static float CamerasResizedQuality;

    /**
    * Camera recording motion trigger.
    */

    public static int CamerasRecordingMotionTriggerSeconds;

    /**
    * Recording enforcement.
    */

    public static long CamerasMinFreeSpaceBytes = -1;

    /**
    * Camera grid definition.
    */

    public static int CameraGrid[][][] = new int[100][][];
    /**
     * Grid n from CameraGrid.n is stored at index n-1; the resolution slots hold 0 when no valid
     * positive resolution is configured.
     */
    public static int CameraGridResolutionX[] = new int[100];
    public static int CameraGridResolutionY[] = new int[100];
    /**
     * Request passwords per grid, trimmed, empty when the keys are absent.
     */
    public static String CameraGridRemoteRequestPassword[] = new String[100];
    public static String CameraGridTrustedRequestPassword[] = new String[100];


    /**
    * Camera performance indicator.
    */

    public static long CamerasPollingPerformanceIndicator[] = null;

    /**
    * Geo coordinates and time offsets.
    */

    public static double Longitude;
    public static double Latitude;
    /**
     * Offsets in minutes read from SunriseOffsetMinutes and SunsetOffsetMinutes, 0 when absent.
     */
    public static int SunriseOffsetMinutes;
    public static int SunsetOffsetMinutes;

    /**
    * Local language code.
    */

    public static int language = 0;

    /**
    * SysLog Server port.
    */

    public static int SysLogServerPort;

    /**
    * Trusted Location bases.
    */

    public static Vector<String> Locations = new Vector<String>();
    /**
     * Locations, LocationIP and LocationBSSID are parallel; LocationBSSID holds null when a base
     * lists only an IP.
     */
    public static Vector<InetAddress> LocationIP = new Vector<InetAddress>();
    public static Vector<String> LocationBSSID = new Vector<String>();
    public static Vector<String> Beacons = new Vector<String>();
    /**
     * BeaconsSet holds the same upper-cased names as Beacons for membership tests; BeaconUUID,
     * BeaconMajor and BeaconMinor are parallel with Beacons.
     */
    public static HashSet<String> BeaconsSet = new HashSet<String>();
    public static Vector<String> BeaconUUID = new Vector<String>();
    public static Vector<Integer> BeaconMajor = new Vector<Integer>();
    public static Vector<Integer> BeaconMinor = new Vector<Integer>();
    /**
     * Each element is an array of the upper-cased name followed by latitude, longitude and radius
     * as Doubles.
     */
    public static Vector<Object[]> GeoLocations = new Vector<Object[]>();

    /**
    * Serial and IO ports.
    */

    public static Vector<String> CommPorts = new Vector<String>();
    /**
     * The CommPorts vectors are parallel; CommPortsType holds 0 for serial, 1 for io, 2 for
     * irtrans and 3 for server ports, and slots a type does not use hold null.
     */
    public static Vector<String> CommPortsId = new Vector<String>();
    public static Vector<Integer> CommPortsType = new Vector<Integer>();
    /**
     * For serial ports: baud, data bits, stop-bit code, parity, flow and timeout; io ports store
     * the first five, server ports only the timeout, and irtrans ports null.
     */
    public static Vector<Integer[]> CommPortsParams = new Vector<Integer[]>();
    public static Vector<SerialPort> CommPortsSerial = new Vector<SerialPort>();
    public static Vector<ArrayBlockingQueue<Byte>> CommPortsQueueRx = new Vector<ArrayBlockingQueue<Byte>>();
    public static Vector<ArrayBlockingQueue<byte[]>> CommPortsQueueTx = new Vector<ArrayBlockingQueue<byte[]>>();
    public static Vector<InetSocketAddress> CommPortsTCPAddress = new Vector<InetSocketAddress>();
    public static Vector<InetSocketAddress> CommPortsTCPAddressFailover = new Vector<InetSocketAddress>();
    /**
     * Set when any irtrans port is configured.
     */
    public static boolean CommPortsIRTrans = false;

    /**
    * Slim Devices/Logitech Squeezebox Players.
    */

    public static Vector<String> slimPlayers = new Vector<String>();
    public static Vector<String> slimPlayersId = new Vector<String>();
    /**
     * Starts at -1 for each player until setSlimPlayerScreenSaverTime stores a value.
     */
    public static Vector<Integer> slimPlayersScreenSaverTime = new Vector<Integer>();
    public static String slimServerName;
    public static int slimServerPort;

    /**
    * IRTrans Servers.
    */

    public static Vector<String> IRTrans = new Vector<String>();
    public static Vector<String> IRTransIP = new Vector<String>();
    public static int IRTransPort;
    public static Infrared IRHexStore = new Infrared();

    /**
    * Auto kill files auto monitor.
    */

    public static Vector<String> AutoKillFiles = new Vector<String>();
    /**
     * Modification time recorded per monitored file at load, parallel with AutoKillFiles.
     */
    public static Vector<Long> AutoKillFilesTime = new Vector<Long>();

    /**
    * Trusted Net.
    */

    public static String trustedNet;
    /**
     * trustedNetLocal is true when trustedNet was blank or local, which lets setLocalTrustedNet
     * replace trustedNet with ranges computed from the host interfaces.
     */
    public static boolean trustedNetLocal;
    public static HashSet<String> trustedUsers = new HashSet<String>();
    /**
     * Durations in milliseconds derived from the Keys...Hours settings, which accept hours with
     * optional minutes.
     */
    public static long keyTrustedNetValidityMillis;
    public static long keyNotTrustedNetValidityMillis;
    public static long keyInactivityMillis;
    /**
     * 0 when keyInactivityMillis is 0, otherwise 1, 2 or 3 depending on the prefix of
     * KeysInactivityMode.
     */
    public static int keyInactivityMode;

    /**
    * HA Mode.
    */

    public static int haMode;
    /**
     * haMode is 1 for master, -1 for slave and 0 when HA is off or any HA setting fails
     * validation.
     */
    public static java.net.InetAddress haMasterIP;
    public static java.net.InetAddress haSlaveIP;
    public static java.net.InetAddress haActiveIP;
    public static boolean haClientSessionsFailover;
    public static boolean haDisableCommandEvents;
    public static boolean haDisableFilesSync;
    public static boolean haDatabaseSlaveSync;
    /**
     * Kept at 4000 unless haTimeoutSeconds is a number greater than 1.
     */
    public static int haTimeoutMillis = 4000;

    /**
    * Remote server.
    */

    public static String RemoteServerPassword;
    public static boolean RemoteServerControl;
    /**
     * RemoteServerAddress is null both for the * setting and when remote access is disabled; each
     * filter set is null when it would be empty.
     */
    public static HashSet<InetAddress> RemoteServerAddress;
    public static HashSet<String> RemoteServerIOFilter;
    public static HashSet<String> RemoteServerUIFilter;

    /**
    * Audio server.
    */

    public static int AudioServerTTS;
    /**
     * Volume, quality and speed are plain integers defaulting to 0.
     */
    public static int AudioServerVolume;
    public static int AudioServerQuality;
    public static int AudioServerSpeed;

    /**
    * Smtp server.
    */

    public static String SmtpHostName;
    public static int SmtpHostPort;
    public static String SmtpHostUser;
    public static String SmtpHostPassword;
    /**
     * 0 for plain SMTP, 1 for the SmtpSSL values true or ssl, 2 for esmtp.
     */
    public static int SmtpHostSSL;
    public static boolean SmtpDebug;

    /**
    * Web page objects definitions.
    */

    public static Hashtable<String,String[]> WebObjects = new Hashtable<String,String[]>();

	/**
    * Actual driver count.
    */

    static int driverCounts[] = new int[14];
    /**
     * llllc refers to the same 14-slot int array as driverCounts, so an increment through either
     * name is seen through both.
     */
    static int[] llllc = driverCounts;

	/**
    * Properties.
    */

	static Properties properties = new PropertiesLowerCase();

    /**
    * Load configuration data.
    *
    * @return true in case of success, false otherwise
    */

    public static boolean initialize() {
        // Timer states read from timers.data; they are applied only after the Timers list is
        // parsed further down, and stay empty if the file is missing or unreadable.
        Properties ptimers = new Properties();
        // Loop index shared by every list below; haTimeoutSeconds is also parsed into it.
        int i;

        /**
         * Check available userCommand.
         */

        try { if (!user.userSubmit("", "", "", null).equals("### userBase ###")) { userCommandMode = 4; } }
        catch (Exception e) { userCommandMode = 4; }

        // After the userSubmit probe, the user class is probed from the widest userCommand
        // signature down: four arguments set mode 3, three set 2 and two set 1. A probe that
        // throws or returns anything but the ### userBase ### marker selects its mode, and later
        // probes run only while no mode is chosen, so mode 0 means every probe returned the
        // marker.
        if (userCommandMode != 4) {
            try { if (!user.userCommand("", "", "", "").equals("### userBase ###")) { userCommandMode = 3; } }
            catch (Exception e) { userCommandMode = 3; }
        }

        // Reached only when userSubmit and the four-argument form both returned the marker.
        if (userCommandMode == 0) {
            try { if (!user.userCommand("", "", "").equals("### userBase ###")) { userCommandMode = 2; } }
            catch (Exception e) { userCommandMode = 2; }
        }

        if (userCommandMode == 0) {
            try { if (!user.userCommand("", "").equals("### userBase ###")) { userCommandMode = 1; } }
            catch (Exception e) { userCommandMode = 1; }
        }

        /**
         * Load timers.data file.
         */

        try (FileInputStream tfis = new FileInputStream(new File("timers.data"))) { ptimers.load(tfis); }
        catch (Exception e) { }

        /**
         * Load the user scheduler.
         */

        UserScheduler.load();

        /**
         * Load raldabex.ini file.
         */

        try {
            // Everything from here to the end of initialize runs inside one try: an unguarded
            // parse failure anywhere, such as a non-numeric HTTPServerPort, is logged as
            // unrecoverable and makes initialize return false with all later settings left
            // unloaded.
            File hsycofile = new File("raldabex.ini");
            FileInputStream hsycofis = new FileInputStream(hsycofile);
            // If raldabex.ini cannot be opened the exception reaches the outer catch and
            // initialize returns false before any setting is read.
            Configuration.properties.load(hsycofis);
            hsycofis.close();

            try {
                /**
                 * StartupDelay management.
                 */

                int delay = Integer.valueOf(Configuration.properties.getProperty("StartupDelay", "0").trim()).intValue();
                // StartupDelay is in seconds, so 10 makes startup sleep 10000 ms before any other
                // setting is read; a non-numeric value is logged and skipped with no delay.
                if (delay > 0) {
                    raldabex.messageLog("Waiting " + delay + " seconds...");
                    Thread.sleep(delay * 1000);
                    raldabex.messageLog("...done");
                }
            } catch (Exception e) { raldabex.errorLog("Error reading configuration file: StartupDelay format error - ignored"); }

            /**
             * URLKey management.
             */

            String urlKey = Configuration.properties.getProperty("URLKey", "").trim();

            // When URLKey is missing from raldabex.ini, the urlkey entry of access.ini is used
            // instead and appended to raldabex.ini as a URLKey line, so the next start finds it
            // there. Any failure reading access.ini or writing raldabex.ini leaves Access.urlKey
            // null.
            if (urlKey.length() == 0) {
                try {
                    Properties ap = new Properties();
                    FileInputStream afis = new FileInputStream(new File("access.ini"));
                    ap.load(afis);
                    afis.close();

                    urlKey = ap.getProperty("urlkey", "").trim();

                    if (urlKey.length() > 0) {
                        FileWriter hsycofw = new FileWriter(hsycofile, true);
                        hsycofw.write(System.getProperty("line.separator"));
                        hsycofw.write("URLKey = " + urlKey);
                        hsycofw.close();
                        Access.urlKey = new String(urlKey);
                    } else {
                        Access.urlKey = null;
                    }
                } catch (Exception e) { Access.urlKey = null; }
            } else { Access.urlKey = new String(urlKey); }

            /**
             * Log levels.
             */

            verboseLog = verboseLogOriginal = Boolean.valueOf(Configuration.properties.getProperty("verboseLog", "false").trim()).booleanValue();
            eventsLog = eventsLogOriginal = Boolean.valueOf(Configuration.properties.getProperty("eventsLog", "false").trim()).booleanValue();
            userLog = userLogOriginal = Boolean.valueOf(Configuration.properties.getProperty("userLog", "false").trim()).booleanValue();
            // persistentLog is inverted here, so persistentLog=false yields quietLog true and its
            // copy true.
            quietLog = quietLogOriginal = !(Boolean.valueOf(Configuration.properties.getProperty("persistentLog", "true").trim()).booleanValue());

            securityLogDailyFiles = Boolean.valueOf(Configuration.properties.getProperty("securityLogDailyFiles", "false").trim()).booleanValue();

            /**
             * HTTP Server.
             */

            HTTPServerPort = Integer.valueOf(Configuration.properties.getProperty("HTTPServerPort", "0").trim()).intValue();
            // Like every plain Boolean.valueOf read in this method, only the text true in any
            // letter case gives true; yes or 1 read as false.
            HTTPServerLowSecurityEnabled = Boolean.valueOf(Configuration.properties.getProperty("HTTPServerLowSecurityEnabled", "false").trim()).booleanValue();
            HTTPServerPublicDirectory = Configuration.properties.getProperty("HTTPServerPublicDirectory", "").trim();

            /**
             * HTTPS server.
             */

            HTTPSSLServerPort = Integer.valueOf(Configuration.properties.getProperty("HTTPSSLServerPort", "0").trim()).intValue();
            // A non-numeric HTTPSSLServerPort is not guarded and aborts initialize through the
            // outer catch.
            OffLineCacheEnabled = Boolean.valueOf(Configuration.properties.getProperty("OffLineCache", "false").trim()).booleanValue();
            // ServerName wins when present; CertCommonName is the fallback and raldabex the last
            // default.
            publicServerName = Configuration.properties.getProperty("ServerName", Configuration.properties.getProperty("CertCommonName", "raldabex")).trim();

            /**
             * Root Redirect.
             */

            HTTPRootRedirect = Configuration.properties.getProperty("HTTPRootRedirect", "").trim();

            /**
             * IRTrans Port.
             */

            IRTransPort = Integer.valueOf(Configuration.properties.getProperty("IRTransPort", "21000").trim()).intValue();

            /**
             * Max number of HTTP threads.
             */

            HTTPServerThreads = Integer.valueOf(Configuration.properties.getProperty("HTTPServerThreads", "256").trim()).intValue();

            /**
             * Minimum camera ratio default parameter.
             */

            CamerasRefreshMillis = Integer.valueOf(Configuration.properties.getProperty("CamerasRefreshMillis", "1000").trim()).intValue();

            /**
             * Downsized images quality default parameter.
             */

            CamerasResizedQuality = Float.valueOf(Configuration.properties.getProperty("CamerasResizedQuality", "0.7").trim()).floatValue();

            /**
             * Motion trigger default parameter.
             */

            CamerasRecordingMotionTriggerSeconds = Integer.valueOf(Configuration.properties.getProperty("CamerasRecordingMotionTriggerSeconds", "5").trim()).intValue();

            /**
             * Geo coordinates.
             */

            Longitude = Double.valueOf(Configuration.properties.getProperty("Longitude", "0").trim()).doubleValue();
            // Longitude and Latitude default to 0; a non-numeric value is not guarded and aborts
            // initialize.
            Latitude = Double.valueOf(Configuration.properties.getProperty("Latitude", "0").trim()).doubleValue();

            /**
             * Sunrise/sunset time offsets.
             */

            SunriseOffsetMinutes = Integer.valueOf(Configuration.properties.getProperty("SunriseOffsetMinutes", "0").trim()).intValue();
            // Negative offsets are accepted as given; only a non-numeric value fails, and it
            // aborts initialize.
            SunsetOffsetMinutes = Integer.valueOf(Configuration.properties.getProperty("SunsetOffsetMinutes", "0").trim()).intValue();

            /**
             * SysLog Server port.
             */

            SysLogServerPort = Integer.valueOf(Configuration.properties.getProperty("SysLogServerPort", "0").trim()).intValue();

            /**
             * WebAdmin network configuration lock.
             */

            WebAdminNetworkConfigurationLocked = Boolean.valueOf(Configuration.properties.getProperty("WebAdminNetConfigLock", "false").trim()).booleanValue();

            /**
             * ExceptionWatchdog.
             */

            exceptionWatchdogThreshold = Integer.valueOf(Configuration.properties.getProperty("ExceptionWatchdog", "5").trim()).intValue();

            /**
            * Database parameters.
            */

            raldabexDatabaseBackup = Boolean.valueOf(Configuration.properties.getProperty("DatabaseBackup", "false").trim()).booleanValue();
            // Each database flag needs the exact word true in any case to turn on.
            raldabexDatabaseBackupConsolidation = Boolean.valueOf(Configuration.properties.getProperty("DatabaseBackupConsolidation", "false").trim()).booleanValue();
            raldabexDatabaseTransactionLog = Boolean.valueOf(Configuration.properties.getProperty("DatabaseTransactionLog", "false").trim()).booleanValue();
            raldabexDatabaseRecovery = Boolean.valueOf(Configuration.properties.getProperty("DatabaseRecovery", "false").trim()).booleanValue();

            /**
             * Default loading timeout.
             */

            eventsLoadTimeout = Integer.valueOf(Configuration.properties.getProperty("eventsLoadTimeout", Integer.toString(eventsLoadTimeout/1000)).trim()).intValue() * 1000;

            /**
             * HTTPS compatibility property.
             */

            try {
                // Only new in any letter case selects 0; every other value, including the default
                // text, selects -1.
                String sar[] = { Configuration.properties.getProperty("HTTPSCompatibility", "default").trim() };
                if (sar[0].equalsIgnoreCase("new")) { HTTPSCompatibility = 0; }
                else { HTTPSCompatibility = -1; }
            } catch (Exception e) { HTTPSCompatibility = -1; }

            /**
             * Backup day, hour and minute definition + backup Exclude and Destination.
             */

            try {
                // Day accepts an asterisk, a three-letter weekday or a day of month from 1 to 31;
                // weekdays map to 1001 for sun through 1007 for sat and the asterisk to -1. Hour
                // accepts an asterisk or 0 to 23, minute only 0 to 59. Day Mon, hour * and minute
                // 30 give 1002, -1 and 30. Any invalid part throws into the catch, which logs and
                // nulls all three.
                String day = Configuration.properties.getProperty("RootBackupDay", "").trim().toLowerCase();
                String hour = Configuration.properties.getProperty("RootBackupHour", "").trim();
                String minute = Configuration.properties.getProperty("RootBackupMinute", "").trim();

                // A blank day skips the whole block, so hour and minute are not checked and the
                // three fields keep their current values.
                if (day.length() > 0) {
                    if (day.equals("*")) { RootBackupDay = -1; }
                    else if (day.equals("mon")) { RootBackupDay = 1002; }
                    else if (day.equals("tue")) { RootBackupDay = 1003; }
                    else if (day.equals("wed")) { RootBackupDay = 1004; }
                    else if (day.equals("thu")) { RootBackupDay = 1005; }
                    else if (day.equals("fri")) { RootBackupDay = 1006; }
                    else if (day.equals("sat")) { RootBackupDay = 1007; }
                    else if (day.equals("sun")) { RootBackupDay = 1001; }
                    else {
                        RootBackupDay = Integer.valueOf(day).intValue();
                        if ((RootBackupDay < 1) || (RootBackupDay > 31)) { throw new Exception(); }
                    }
                    if (hour.equals("*")) { RootBackupHour = -1; }
                    else {
                        RootBackupHour = Integer.valueOf(hour).intValue();
                        if ((RootBackupHour < 0) || (RootBackupHour > 23)) { throw new Exception(); }
                    }
                    RootBackupMinute = Integer.valueOf(minute).intValue();
                    if ((RootBackupMinute < 0) || (RootBackupMinute > 59)) { throw new Exception(); }
                }
            } catch (Exception e) {
                raldabex.errorLog("Error reading configuration file: RootBackup... format error - ignored");
                RootBackupDay = null;
                RootBackupHour = null;
                RootBackupMinute = null;
            }

            // Exclude and destination lists are parsed only for an accepted schedule; without
            // destinations the day stays set but both arrays become null and an error is logged.
            if (RootBackupDay != null) {
                /**
                 * RootBackupExclude definition.
                 */

                String exclude = Configuration.properties.getProperty("RootBackupExclude", "").trim();

                if (exclude.length() != 0) {
                    // Items are split on commas only and trimmed, so spaces inside an entry
                    // survive and a list a, b gives the two entries a and b.
                    String[] items = exclude.split(",");
                    RootBackupExclude = new String[items.length];
                    for (i=0; i<RootBackupExclude.length; i++) { RootBackupExclude[i] = items[i].trim(); }
                } else { RootBackupExclude = null; }

                /**
                 * RootBackupDestinations definition.
                 */

                String dest = Configuration.properties.getProperty("RootBackupDestinations", "").trim();

                if (dest.length() != 0) {
                    String[] items = dest.split(",");
                    RootBackupDestinations = new String[items.length];
                    for (i=0; i<RootBackupDestinations.length; i++) { RootBackupDestinations[i] = items[i].trim(); }
                } else {
                    raldabex.errorLog("Error reading configuration file: RootBackupDestination not defined - root backup disabled");
                    RootBackupDestinations = null;
                    RootBackupExclude = null;
                }
            }

            /**
             * Database compaction and optimization.
             */

            try {
                // The enable text is stored as given, before and independently of the schedule
                // checks below.
                String v = Configuration.properties.getProperty("DatabaseCompactEnable", "").trim();
                if (v.length() > 0) { DatabaseCompactEnable = v; }

                // Same day, hour and minute rules and encodings as the RootBackup schedule, with
                // its own error message on failure.
                String day = Configuration.properties.getProperty("DatabaseCompactDay", "").trim().toLowerCase();
                String hour = Configuration.properties.getProperty("DatabaseCompactHour", "").trim();
                String minute = Configuration.properties.getProperty("DatabaseCompactMinute", "").trim();

                if (day.length() > 0) {
                    if (day.equals("*")) { DatabaseCompactDay = -1; }
                    else if (day.equals("mon")) { DatabaseCompactDay = 1002; }
                    else if (day.equals("tue")) { DatabaseCompactDay = 1003; }
                    else if (day.equals("wed")) { DatabaseCompactDay = 1004; }
                    else if (day.equals("thu")) { DatabaseCompactDay = 1005; }
                    else if (day.equals("fri")) { DatabaseCompactDay = 1006; }
                    else if (day.equals("sat")) { DatabaseCompactDay = 1007; }
                    else if (day.equals("sun")) { DatabaseCompactDay = 1001; }
                    else {
                        DatabaseCompactDay = Integer.valueOf(day).intValue();
                        if ((DatabaseCompactDay < 1) || (DatabaseCompactDay > 31)) { throw new Exception(); }
                    }
                    if (hour.equals("*")) { DatabaseCompactHour = -1; }
                    else {
                        DatabaseCompactHour = Integer.valueOf(hour).intValue();
                        if ((DatabaseCompactHour < 0) || (DatabaseCompactHour > 23)) { throw new Exception(); }
                    }
                    DatabaseCompactMinute = Integer.valueOf(minute).intValue();
                    if ((DatabaseCompactMinute < 0) || (DatabaseCompactMinute > 59)) { throw new Exception(); }
                }
            } catch (Exception e) {
                raldabex.errorLog("Error reading configuration file: DatabaseCompact... format error - ignored");
                DatabaseCompactDay = null;
                DatabaseCompactHour = null;
                DatabaseCompactMinute = null;
            }

            /**
             * LogMaxAge parameter.
             */

            try {
                // LogMaxAge is in days: 7 gives 7 * 86400000 = 604800000 ms. The long constant
                // keeps the product in long arithmetic, and a negative count is reset to 0 and
                // logged.
                logMaxAgeMillis = 86400000L * Integer.parseInt(Configuration.properties.getProperty("LogMaxAge", "0").trim());
                if (logMaxAgeMillis < 0) {
                    logMaxAgeMillis = 0;
                    raldabex.errorLog("Error reading configuration file: LogMaxAge format error - ignored");
                }
            } catch (Exception e) { raldabex.errorLog("Error reading configuration file: LogMaxAge format error - ignored"); }

            /**
             * Minimum free space for recording at least.
             */

            try {
                // Spaces are removed and the text upper-cased, then a K, M, G or T suffix
                // multiplies by a power of 1000: 500 m becomes 500M and then 500000000 bytes. Only
                // positive results replace the initial -1, and a blank or malformed value is
                // ignored without a message.
                long l = -1;
                String s = Configuration.properties.getProperty("CamerasMinFreeSpaceBytes", "").trim().replaceAll(" ", "").toUpperCase();

                if (s.endsWith("K")) { l = Long.parseLong(s.substring(0, s.length()-1)) * 1000L; }
                else if (s.endsWith("M")) { l = Long.parseLong(s.substring(0, s.length()-1)) * 1000000L; }
                else if (s.endsWith("G")) { l = Long.parseLong(s.substring(0, s.length()-1)) * 1000000000L; }
                else if (s.endsWith("T")) { l = Long.parseLong(s.substring(0, s.length()-1)) * 1000000000000L; }
                else if (s.length() > 0) { l = Long.parseLong(s); }

                if (l > 0) { CamerasMinFreeSpaceBytes = l; }
            } catch (Exception e) { }

            /**
             * If current CPU is Intel J1900/U1900, patch clock source
             */

            if (SystemTime.clockSourcePatch()) { raldabex.messageLog("Clock source changed to [acpi_pm] on Intel J1900/U1900 CPU"); }

            // Runs before the time settings are read, whatever TimeAutoUpdate holds.
            SystemTime.networkUpdateService(false);

            // TimeAutoUpdate has three cases: false disables updates, true enables them with no
            // named server, and any other text enables them with that text kept as the NTP server
            // name.
            String timeauto = Configuration.properties.getProperty("TimeAutoUpdate", "true").trim();

            if (timeauto.equalsIgnoreCase("false")) {
                timeAutoUpdate = false;
                timeNtpServer = null;
            } else {
                timeAutoUpdate = true;
                timeNtpServer = (timeauto.equalsIgnoreCase("true") ? null : timeauto);
            }

            /**
             * Time zone auto update.
             */

            String timezone = Configuration.properties.getProperty("TimeZone", "").trim();
            // TimeZone.getTimeZone returns GMT for an unknown ID, so the choice rests on
            // execTimeZone accepting the zone; a blank setting or a rejected zone falls back to
            // the JVM default and is logged either way.
            TimeZone newZone = TimeZone.getTimeZone(timezone);

            if (timezone.length() > 0 && SystemTime.execTimeZone(newZone)) {
                timeZone = newZone;
                raldabex.messageLog("Time zone set to: " + timeZone.getID() + " (" + timeZone.getDisplayName(false, TimeZone.LONG) + ")");
            } else {
                timeZone = TimeZone.getDefault();
                raldabex.messageLog("Time zone is: " + timeZone.getID() + " (" + timeZone.getDisplayName(false, TimeZone.LONG) + ")");
            }

            // The time update runs only after the time zone is settled and only when auto update
            // is on.
            if (timeAutoUpdate) { SystemTime.execNtpdate(); }

            /**
             * SMTP mail server setup.
             */

            SmtpHostName = Configuration.properties.getProperty("SmtpName", null);

            // Without SmtpName all SMTP fields are reset; with it, SmtpSSL picks the mode and a
            // default port that SmtpPort can override.
            if (SmtpHostName != null) {
                int port;

                SmtpHostName = SmtpHostName.trim();
                String ssl = Configuration.properties.getProperty("SmtpSSL", "false").trim();

                // true or ssl gives mode 1 on port 465, esmtp gives mode 2 on 587, anything else
                // mode 0 on 25; so SmtpSSL=esmtp with no SmtpPort yields 587.
                if (ssl.equalsIgnoreCase("true") || ssl.equalsIgnoreCase("ssl")) {
                    SmtpHostSSL = 1;
                    port = 465;
                } else if (ssl.equalsIgnoreCase("esmtp")) {
                    SmtpHostSSL = 2;
                    port = 587;
                } else {
                    SmtpHostSSL = 0;
                    port = 25;
                }

                // An unparsable SmtpPort is not guarded and aborts initialize through the outer
                // catch.
                SmtpHostPort = Integer.valueOf(Configuration.properties.getProperty("SmtpPort", Integer.toString(port)).trim()).intValue();
                SmtpHostUser = Configuration.properties.getProperty("SmtpUser", "").trim();
                SmtpHostPassword = Configuration.properties.getProperty("SmtpPassword", "").trim();
                SmtpDebug = Boolean.valueOf(Configuration.properties.getProperty("SmtpDebug", "false").trim()).booleanValue();
            } else {
                SmtpHostPort = 0;
                SmtpHostUser = null;
                SmtpHostPassword = null;
                SmtpHostSSL = 0;
                SmtpDebug = false;
            }

            /**
             * Audio Server TTS.
             */

            String ttsengine = Configuration.properties.getProperty("AudioServerTTS", "").trim();

            // Engine names are compared case-insensitively; unknown or blank names give 0.
            if (ttsengine.equalsIgnoreCase("cepstral")) { AudioServerTTS = 1; }
            else if (ttsengine.equalsIgnoreCase("acapela")) { AudioServerTTS = 2; }
            else { AudioServerTTS = 0; }

            /**
             * Audio Server Volume.
             */

            AudioServerVolume = Integer.valueOf(Configuration.properties.getProperty("AudioServerVolume", "0").trim()).intValue();

            /**
             * Audio Server Quality.
             */

            AudioServerQuality = Integer.valueOf(Configuration.properties.getProperty("AudioServerQuality", "0").trim()).intValue();

            /**
             * Audio Server Speed.
             */

            AudioServerSpeed = Integer.valueOf(Configuration.properties.getProperty("AudioServerSpeed", "0").trim()).intValue();

            /**
             * Trusted Network setup.
             */

            trustedNet = Configuration.properties.getProperty("trustedNet", "").trim();

            // trustedNetLocal must be set before setLocalTrustedNet runs, because that method does
            // nothing while the flag is false. If the computation fails, trustedNet keeps the
            // blank or local text.
            if ((trustedNet.length() == 0) || (trustedNet.equalsIgnoreCase("local"))) {
                trustedNetLocal = true;
                setLocalTrustedNet();
            } else {
                trustedNetLocal = false;
            }

            /**
             * Trusted Users setup.
             */

            String[] items;

            // Names are split on runs of spaces, commas and semicolons and added to a set, so
            // duplicates collapse and the set is never cleared here.
            if (Configuration.properties.getProperty("trustedUsers") != null) {
                items = Configuration.properties.getProperty("trustedUsers").trim().split("[ ,;]+");
                for (i=0; i<items.length; i++) {
                    if (items[i].length() > 0) { trustedUsers.add(items[i]); }
                }
            }

            /**
             * Remote Server Password and control.
             */

            RemoteServerPassword = Configuration.properties.getProperty("RemoteServerPassword", "").trim();

            // Remote access needs a password of at least 8 characters; a blank or shorter password
            // disables every remote setting, and only the short case logs an error.
            if (RemoteServerPassword.length() == 0) {
                RemoteServerPassword = null;
                RemoteServerControl = false;
                RemoteServerIOFilter = null;
                RemoteServerUIFilter = null;
                RemoteServerAddress = null;
            } else if (RemoteServerPassword.length() < 8) {
                RemoteServerPassword = null;
                RemoteServerControl = false;
                RemoteServerIOFilter = null;
                RemoteServerUIFilter = null;
                RemoteServerAddress = null;
                raldabex.errorLog("Error reading configuration file: RemoteServerPassword not set or shorter than 8 characters - Remote Server access is disabled");
            } else {
                // RemoteServerControl is read only when the password was accepted.
                RemoteServerControl = Boolean.valueOf(Configuration.properties.getProperty("RemoteServerControl", "false").trim()).booleanValue();

                /**
                 * Remote IO Servers association.
                 */

                RemoteServerIOFilter = new HashSet<String>();
                // Splitting an empty string yields one empty item, which the length check skips,
                // so an absent filter ends up as null below.
                items = Configuration.properties.getProperty("RemoteServerIOFilter", "").trim().split("[ ,;]+");

                for (i=0; i<items.length; i++) {
                    try { if (items[i].length() > 0) { RemoteServerIOFilter.add(items[i]); } } catch (Exception e) { }
                }

                // An empty filter is stored as null rather than as an empty set.
                if (RemoteServerIOFilter.size() < 1) {
                    RemoteServerIOFilter = null;
                }

                /**
                 * Remote UI Object association.
                 */

                RemoteServerUIFilter = new HashSet<String>();
                items = Configuration.properties.getProperty("RemoteServerUIFilter", "").trim().split("[ ,;]+");

                for (i=0; i<items.length; i++) {
                    try { if (items[i].length() > 0) { RemoteServerUIFilter.add(items[i]); } } catch (Exception e) { }
                }

                // Same rule for the UI filter: null when no names were given.
                if (RemoteServerUIFilter.size() < 1) {
                    RemoteServerUIFilter = null;
                }

                /**
                 * Authorized addresses for remote connections.
                 */

                String rsa = Configuration.properties.getProperty("RemoteServerAddress", "").trim();

                // An asterisk stores null and keeps remote access enabled. Otherwise each name is
                // resolved with InetAddress.getByName; names that fail are dropped, and if none
                // resolve, including a blank setting, remote access is disabled entirely.
                if (rsa.equals("*")) {
                    RemoteServerAddress = null;
                } else {
                    items = rsa.split("[ ,;]+");
                    RemoteServerAddress = new HashSet<InetAddress>();

                    for (i=0;i<items.length;i++) {
                        try { if (items[i].length() > 0) { RemoteServerAddress.add(InetAddress.getByName(items[i])); } } catch (Exception e) { }
                    }

                    if (RemoteServerAddress.size() < 1) {
                        RemoteServerPassword = null;
                        RemoteServerControl = false;
                        RemoteServerIOFilter = null;
                        RemoteServerUIFilter = null;
                        RemoteServerAddress = null;
                        raldabex.errorLog("Error reading configuration file: RemoteServerAddress not set or format error - Remote Server access is disabled");
                    }
                }
            }

            /**
             * DataLogger Csv separator parameter.
             */

            String csvsep = Configuration.properties.getProperty("DataLoggerCsvSeparator", "").trim();
            // Only comma, semicolon and tab are recognised; any other value leaves the DataLogger
            // separator unchanged.
            if (csvsep.equalsIgnoreCase("comma")) { DataLogger.setCsvSeparator(","); }
            else if (csvsep.equalsIgnoreCase("semicolon")) { DataLogger.setCsvSeparator(";"); }
            else if (csvsep.equalsIgnoreCase("tab")) { DataLogger.setCsvSeparator("\t"); }

            /**
             * DataLogger consolidation interval.
             */

            String dlconsointerval = Configuration.properties.getProperty("DataLoggerConsolidationExecutionInterval", "").trim();
            // The interval is passed on only when set; a non-integer value is logged and skipped.
            if (dlconsointerval.length() > 0) {
                try { DataLogger.setConsolidationExecutionInterval(Integer.parseInt(dlconsointerval)); }
                catch (Exception e) { raldabex.errorLog("Error reading configuration file: DataLoggerConsolidationExecutionInterval value or format error"); }
            }

            /**
             * Default Language code.
             */

            try {
                // Codes 0 to 7 follow the order of the checks; an unknown code leaves language at
                // its current value, 0 on a first load.
                String temp = Configuration.properties.getProperty("Language", "en").trim();
                if (temp.equalsIgnoreCase("en")) { language = 0; }
                else if (temp.equalsIgnoreCase("it")) { language = 1; }
                else if (temp.equalsIgnoreCase("fr")) { language = 2; }
                else if (temp.equalsIgnoreCase("cn")) { language = 3; }
                else if (temp.equalsIgnoreCase("de")) { language = 4; }
                else if (temp.equalsIgnoreCase("sl")) { language = 5; }
                else if (temp.equalsIgnoreCase("pl")) { language = 6; }
                else if (temp.equalsIgnoreCase("dk")) { language = 7; }
            } catch (Exception e) { raldabex.errorLog("Error reading configuration file: Language format error"); }

            /**
             * KeysTrustedValidityHours.
             */

            try {
                // Hours with optional minutes, separated by space, comma, colon or dot: 1:30 gives
                // 3600000 + 30 * 60000 = 5400000 ms. Tokens after the second are ignored, and a
                // parse error keeps the previous value and logs.
                String sar[] = Configuration.properties.getProperty("KeysTrustedValidityHours", "0").trim().split("[ ,:.]+");
                if (sar.length == 1) { keyTrustedNetValidityMillis = Integer.valueOf(sar[0]).intValue() * 3600000L; }
                else { keyTrustedNetValidityMillis = Integer.valueOf(sar[0]).intValue() * 3600000L + Integer.valueOf(sar[1]).intValue() * 60000L; }
            } catch (Exception e) { raldabex.errorLog("Error reading configuration file: KeysTrustedValidityHours format error"); }

            /**
             * KeysNotTrustedValidityHours.
             */

            try {
                // Same hours and minutes format as KeysTrustedValidityHours; 0:45 gives 2700000
                // ms.
                String sar[] = Configuration.properties.getProperty("KeysNotTrustedValidityHours", "0").trim().split("[ ,:.]+");
                if (sar.length == 1) { keyNotTrustedNetValidityMillis = Integer.valueOf(sar[0]).intValue() * 3600000L; }
                else { keyNotTrustedNetValidityMillis = Integer.valueOf(sar[0]).intValue() * 3600000L + Integer.valueOf(sar[1]).intValue() * 60000L; }
            } catch (Exception e) { raldabex.errorLog("Error reading configuration file: KeysNotTrustedValidityHours format error"); }

            /**
             * KeysInactivityHours.
             */

            try {
                // Same format again; this value also decides below whether KeysInactivityMode is
                // read at all.
                String sar[] = Configuration.properties.getProperty("KeysInactivityHours", "0").trim().split("[ ,:.]+");
                if (sar.length == 1) { keyInactivityMillis = Integer.valueOf(sar[0]).intValue() * 3600000L; }
                else { keyInactivityMillis = Integer.valueOf(sar[0]).intValue() * 3600000L + Integer.valueOf(sar[1]).intValue() * 60000L; }
            } catch (Exception e) { raldabex.errorLog("Error reading configuration file: KeysInactivityHours format error"); }

            /**
             * KeysInactivityMode.
             */

            if (keyInactivityMillis > 0) {
                // Matched by prefix on the lower-cased text: browse... gives 1, camera... gives 2,
                // anything else 3; the default browser gives 1.
                String s = Configuration.properties.getProperty("KeysInactivityMode", "browser").trim().toLowerCase();
                if (s.startsWith("browse")) { keyInactivityMode = 1; }
                else if (s.startsWith("camera")) { keyInactivityMode = 2; }
                else { keyInactivityMode = 3; }
            } else { keyInactivityMode = 0; }

            /**
             * Load and activate the actual DMX Servers.
             */

            items = Configuration.properties.getProperty("dmxServers", "").trim().split("[ ,;]+");

            // Entries starting with # are skipped. dmxServersId.<name> takes precedence and adds a
            // device id entry without counting it in driverCounts. Otherwise an IP gives a TCP and
            // UDP address pair, or a Comm value gives a port name, each counted in
            // driverCounts[2].
            for (i=0; i<items.length; i++) {
                if ((items[i].length() > 0) && (!items[i].startsWith("#"))) {
                    try {
                        String id = Configuration.properties.getProperty("dmxServersId." + items[i]);

                        if (id == null) {
                            String addr = Configuration.properties.getProperty("dmxServersIP." + items[i], "").trim();
                            String comm = Configuration.properties.getProperty("dmxServersComm." + items[i], "").trim();

                            if (addr.length() > 0) {
                                // The per-server port falls back to the global dmxServersPort;
                                // when neither is set the empty string fails to parse and the
                                // entry is reported as an address error. Port 5000 yields TCP 5000
                                // and UDP 5001.
                                int port = Integer.valueOf(Configuration.properties.getProperty("dmxServersPort." + items[i], Configuration.properties.getProperty("dmxServersPort", "")).trim()).intValue();
                                dmxServersTCPSocket.add(new InetSocketAddress(addr, port));
                                dmxServersUDPSocket.add(new InetSocketAddress(addr, port + 1));
                                dmxServersComm.add(null);
                                dmxServersDeviceId.add(null);
                                dmxServers.add(items[i]);
                                Configuration.driverCounts[2]++;
                            } else if (comm.length() > 0) {
                                dmxServersTCPSocket.add(null);
                                dmxServersUDPSocket.add(null);
                                dmxServersComm.add(comm);
                                dmxServersDeviceId.add(null);
                                dmxServers.add(items[i]);
                                Configuration.driverCounts[2]++;
                            } else {
                                throw(new Exception());
                            }
                        } else {
                            dmxServersTCPSocket.add(null);
                            dmxServersUDPSocket.add(null);
                            dmxServersComm.add(null);
                            dmxServersDeviceId.add(id.trim());
                            dmxServers.add(items[i]);
                        }
                    } catch (Exception e) {
                        // One bad entry clears every DMX vector and stops the loop, so no DMX
                        // server is configured at all after an error.
                        raldabex.errorLog("Error reading configuration file: dmxServers." + items[i] + " address error");
                        dmxServersTCPSocket.clear();
                        dmxServersUDPSocket.clear();
                        dmxServersComm.clear();
                        dmxServersDeviceId.clear();
                        dmxServers.clear();
                        break;
                    }
                }
            }

            // Sized after the loop so there is one false flag per accepted DMX server,
            // index-aligned with dmxServers.
            dmxBusMerged = new boolean[dmxServers.size()];

            /**
             * Load and then activate the actual IO Servers.
             */

            if (Configuration.properties.getProperty("ioServers") != null) {
                // Each duelux entry adds 25 here instead of incrementing a counter; the total is
                // converted into whole units after the loop.
                int percentileAccumulator = 0;
                items = Configuration.properties.getProperty("ioServers").trim().split("[ ,;]+");
                for (i=0; i<items.length; i++) {
                    // A blank item, which a leading separator or a blank ioServers value produces,
                    // is reported as a name error; items starting with # are skipped without a
                    // message.
                    if (items[i].length() > 0) {
                        if (!items[i].startsWith("#")) {
                            try {
                                // Port comes from ioServersPort.<name>, then the global
                                // ioServersPort, then 0, which ioServersDefinition replaces with
                                // the driver default. host keeps only ioServersIP, while addr
                                // falls back to ioServersComm so one value covers network and
                                // serial drivers.
                                int port = Integer.valueOf(Configuration.properties.getProperty("ioServersPort." + items[i], Configuration.properties.getProperty("ioServersPort", "0")).trim()).intValue();
                                String host = Configuration.properties.getProperty("ioServersIP." + items[i], "").trim();
                                String addr = Configuration.properties.getProperty("ioServersIP." + items[i], Configuration.properties.getProperty("ioServersComm." + items[i], "")).trim();
                                String type = Configuration.properties.getProperty("ioServersType." + items[i], "").trim().toLowerCase();
                                String user = Configuration.properties.getProperty("ioServersAuth." + items[i] + ".User", "").trim();
                                String password = Configuration.properties.getProperty("ioServersAuth." + items[i] + ".Password", "").trim();
                                String options = Configuration.properties.getProperty("ioServersOptions." + items[i], "").trim();
                                String shutdowninactive = Configuration.properties.getProperty("ioServersShutdownInactive." + items[i], "").trim();

                                // At most one system and one strato server are accepted; a later
                                // duplicate is logged and skipped by continue before any counting
                                // or definition.
                                if (type.equalsIgnoreCase("system")) {
                                    if (ioServersSystemName != null) {
                                        raldabex.errorLog("Error reading configuration file: ioServers." + items[i] + " only one SYSTEM I/O server is allowed");
                                        continue;
                                }
                                ioServersSystemName = new String(items[i]);
                            }
                            if (type.equalsIgnoreCase("strato")) {
                                if (ioServersStratoName != null) {
                                    raldabex.errorLog("Error reading configuration file: ioServers." + items[i] + " only one STRATO I/O server is allowed");
                                    continue;
                                }
                                ioServersStratoName = new String(items[i]);
                            }
                            // The category counters are bumped before ioServersDefinition runs, so
                            // an entry that then fails definition is still counted. A type named
                            // in no branch and absent from the final exclusion list falls into the
                            // driverCounts[EKAHAU] tally.
                            if (type.equalsIgnoreCase("domino")) { Configuration.driverCounts[DOMINO]++; }
                            else if (type.equalsIgnoreCase("contatto")) { Configuration.driverCounts[9]++; }
                            else if (type.equalsIgnoreCase("myhome") || type.equalsIgnoreCase("myhomesdk")) { Configuration.driverCounts[0]++; }
                            else if (type.equalsIgnoreCase("baos") || type.equalsIgnoreCase("knx")) { Configuration.driverCounts[10]++; }
                            else if (type.equalsIgnoreCase("guardall") || type.equalsIgnoreCase("tlab") || type.equalsIgnoreCase("csx75") || type.equalsIgnoreCase("boschmap") || type.equalsIgnoreCase("elmo") || type.equalsIgnoreCase("ats") || type.equalsIgnoreCase("inim") || type.equalsIgnoreCase("hesa") || type.equalsIgnoreCase("galaxy") || type.equalsIgnoreCase("paradox") || type.equalsIgnoreCase("bentel") || type.equalsIgnoreCase("networx") || type.equalsIgnoreCase("tecnoalarm") || type.equalsIgnoreCase("satel") || type.equalsIgnoreCase("texecom") || type.equalsIgnoreCase("protege") || type.equalsIgnoreCase("tlabq") || type.equalsIgnoreCase("xgenconnect") || type.equalsIgnoreCase("lares4") || type.equalsIgnoreCase("ksenia") || type.equalsIgnoreCase("siemensedp")) { Configuration.driverCounts[3]++; }
                            else if (type.equalsIgnoreCase("duelux")) { percentileAccumulator+=25; }
                            else if (!type.equalsIgnoreCase("dummy") && !type.equalsIgnoreCase("wxonline") && !type.equalsIgnoreCase("system") && !type.equalsIgnoreCase("strato") && !type.equalsIgnoreCase("exosensepi") && !type.equalsIgnoreCase("iono") && !type.equalsIgnoreCase("ionopi") && !type.equalsIgnoreCase("ionopimax") && !type.equalsIgnoreCase("ssh") && !type.equalsIgnoreCase("smtpserver") && !type.equalsIgnoreCase("telegram") && !type.equalsIgnoreCase("ifttt") && !type.equalsIgnoreCase("googlecal") && !type.equalsIgnoreCase("lorawan")) { Configuration.driverCounts[EKAHAU]++; }

                            // Only the negative results are logged; 1 for success and 0 for an
                            // unexpected error pass without a message.
                            switch (ioServersDefinition(items[i], host, addr, port, type, user, password, shutdowninactive, options)) {
                                case -1: { raldabex.errorLog("Error reading configuration file: ioServers." + items[i] + " type error"); break; }
                                case -2: { raldabex.errorLog("Error reading configuration file: ioServers." + items[i] + " User and Password required"); break; }
                                case -3: { raldabex.errorLog("Error reading configuration file: ioServers." + items[i] + " address error"); break; }
                            }
                        } catch (Exception e) { raldabex.errorLog("Error reading configuration file: ioServers." + items[i] + " unknown error: " + e.getLocalizedMessage()); }
                    }
                } else { raldabex.errorLog("Error reading configuration file: ioServers name error"); }
            }
            // Rounds the duelux total up to whole units of 100: three entries give 75 and add 1,
            // five give 125 and add 2.
            if (percentileAccumulator > 0) { Configuration.driverCounts[EKAHAU] += Math.ceil(percentileAccumulator / 100.0); }
        }

        /**
         * Load and then activate the configured Cameras.
         */

        items = Configuration.properties.getProperty("Cameras", "").trim().split("[ ,;]+");
        // The array is allocated whenever the list yields at least one item, and it is indexed by
        // position in the Cameras setting, counting skipped and commented entries, not by position
        // in the Cameras vector.
        if (items.length > 0) { CamerasPollingPerformanceIndicator = new long[items.length]; }

        for (i=0; i<items.length; i++) {
            if ((items[i].length() > 0) && (!items[i].startsWith("#"))) {
                String u = Configuration.properties.getProperty("Camera." + items[i] + ".URL");
                String type = Configuration.properties.getProperty("Camera." + items[i] + ".Type", "").trim().toLowerCase();

                // A camera without a URL is logged and skipped before anything is added for it.
                if (u == null || u.length() == 0) {
                    raldabex.errorLog("Error reading configuration file: Camera." + items[i] + " - configuration error, ignored");
                } else {
                    try {
                        URL curl;
                        String cvar;

                        // A static camera whose URL starts with $ keeps that text in
                        // CamerasURLVariable and has no URL object; any other value must parse as
                        // a URL or the whole camera is skipped by the outer catch.
                        if (type.equals("static") && u.startsWith("$")) {
                            curl = null;
                            cvar = u.trim();
                        } else {
                            curl = new URL(u.trim());
                            cvar = null;
                        }
                        String t = Configuration.properties.getProperty("Camera." + items[i] + ".URL.Small");

                        // The thumbnail URL is the last step that can throw before Cameras.add;
                        // from here on every per-camera vector gets exactly one element, which
                        // keeps them aligned.
                        CamerasThumbURL.add( t == null ? null : new URL(t.trim()) );
                        Configuration.driverCounts[1]++;
                        CamerasPollingPerformanceIndicator[i] = 0;
                        Cameras.add(items[i]);
                        CamerasURL.add(curl);
                        CamerasURLVariable.add(cvar);

                        String cUser = Configuration.properties.getProperty("Camera." + items[i] + ".User", "").trim();
                        String cPassword = Configuration.properties.getProperty("Camera." + items[i] + ".Password", "").trim();

                        // Credentials count only when both user and password are non-empty. A
                        // password prefixed with !digest! has those 8 characters stripped and gets
                        // no Basic header; otherwise CamerasAuth holds Basic followed by
                        // util.encodeBase64String of user:password.
                        if (cUser.length() > 0 && cPassword.length() > 0) {
                            if (cPassword.startsWith("!digest!")) {
                                CamerasAuth.add(null);
                                CamerasUser.add(cUser);
                                CamerasPassword.add(cPassword.substring(8));
                            } else {
                                CamerasAuth.add("Basic " + util.encodeBase64String(cUser + ":" + cPassword));
                                CamerasUser.add(cUser);
                                CamerasPassword.add(cPassword);
                            }
                        } else {
                            CamerasAuth.add(null);
                            CamerasUser.add(null);
                            CamerasPassword.add(null);
                        }

                        // A non-integer MotionBuffer is logged and stored as 0 so the vector stays
                        // aligned.
                        try { CamerasMotionBuffer.add(Integer.valueOf(Configuration.properties.getProperty("Camera." + items[i] + ".MotionBuffer", "0").trim())); }
                        catch (Exception e) {
                            raldabex.errorLog("Error reading configuration file: Camera." + items[i] + ".MotionBuffer format error, assuming 0");
                            CamerasMotionBuffer.add(Integer.valueOf(0));
                        }

                        String ptz = Configuration.properties.getProperty("Camera." + items[i] + ".PTZ", "").trim();
                        // Known model names are mapped to their replacement PTZ and type values;
                        // unknown names pass through unchanged.
                        CamerasPTZ.add(filterPTZValue(ptz));
                        CamerasType.add(filterTypeValue(type));

                        /**
                         * IO Server creation.
                         */

                        String iomode = Configuration.properties.getProperty("Camera." + items[i] + ".IO", "").trim().toLowerCase();
                        // The prefixes enable, on or true turn on camera I/O servers; the raw
                        // lower-cased type, not the filtered one, selects the model.
                        if (iomode.startsWith("enable") || iomode.startsWith("on") || iomode.startsWith("true")) { defineCameraIOServers(items[i], type, curl, iomode, cUser, cPassword); }

                        CamerasRemoteRequestPassword.add(Configuration.properties.getProperty("Camera." + items[i] + ".RemoteRequestPassword", "").trim());
                        CamerasTrustedRequestPassword.add(Configuration.properties.getProperty("Camera." + items[i] + ".TrustedRequestPassword", "").trim());

                        try {
                            // MaxAge is converted to seconds: 7d gives 604800, 90m gives 5400, and
                            // a bare number counts as hours, so both the default 720h and a plain
                            // 720 give 2592000, which is 30 days. An empty or malformed value
                            // lands in the catch and also gets 2592000.
                            String s = Configuration.properties.getProperty("Camera." + items[i] + ".MaxAge", "720h").trim();

                            if (s.substring(s.length() - 1).equalsIgnoreCase("d")) { CamerasMaxAge.add(Integer.valueOf(86400 * Integer.parseInt(s.substring(0, s.length() - 1)))); }
                            else if (s.substring(s.length() - 1).equalsIgnoreCase("h")) { CamerasMaxAge.add(Integer.valueOf(3600 * Integer.parseInt(s.substring(0, s.length() - 1)))); }
                            else if (s.substring(s.length() - 1).equalsIgnoreCase("m")) { CamerasMaxAge.add(Integer.valueOf(60 * Integer.parseInt(s.substring(0, s.length() - 1)))); }
                            else { CamerasMaxAge.add(Integer.valueOf(3600 * Integer.parseInt(s))); }
                        } catch (Exception e) {
                            raldabex.errorLog("Error reading configuration file: Camera." + items[i] + ".MaxAge format error, assuming 30d");
                            CamerasMaxAge.add(Integer.valueOf(2592000));
                        }

                        // Degrees are converted with Math.toRadians; a non-numeric value is logged
                        // and stored as 0.
                        try { CamerasRotateRadians.add(Double.valueOf(Math.toRadians(Double.valueOf(Configuration.properties.getProperty("Camera." + items[i] + ".Rotate", "0").trim()).doubleValue()))); }
                        catch (Exception e) {
                            raldabex.errorLog("Error reading configuration file: Camera." + items[i] + ".Rotate format error, assuming 0");
                            CamerasRotateRadians.add(Double.valueOf(0));
                        }

                        try {
                            // When parsing fails the catch adds both the count and the ignore
                            // time, so the two vectors gain one element each either way.
                            CamerasRecordingDroppedFrames.add(Integer.valueOf(Integer.parseInt(Configuration.properties.getProperty("Camera." + items[i] + ".DroppedFrames", "0").trim())));
                            CamerasRecordingDroppedFramesIgnoreTime.add(Long.valueOf(0));
                        } catch (Exception e) {
                            raldabex.errorLog("Error reading configuration file: Camera." + items[i] + ".DroppedFrames format error, assuming 0");
                            CamerasRecordingDroppedFrames.add(Integer.valueOf(0));
                            CamerasRecordingDroppedFramesIgnoreTime.add(Long.valueOf(0));
                        }
                    } catch (Exception e) { raldabex.errorLog("Error reading configuration file: Camera." + items[i] + " - configuration error, ignored: " + e.getLocalizedMessage()); }
                }
            }
        }

        /**
         * Load the configured Camera Grids.
         */

        for (int g=1; g<CameraGrid.length; g++) {
            // Grids are read as CameraGrid.1, CameraGrid.2 and so on up to the first missing
            // number, at most 99 of them since g stops below the 100-slot array, and grid g goes
            // to index g-1.
            String grid = Configuration.properties.getProperty("CameraGrid." + g);
            if (grid == null) { break; }

            // Rows are separated by semicolons, colons or commas and cameras within a row by
            // spaces: cam1 cam2;cam3 becomes a row with the indexes of cam1 and cam2, then a row
            // with cam3. An unknown camera name is stored as -1, and an empty item leaves a null
            // row.
            items = grid.trim().split("[;:,]+");

            CameraGrid[g-1] = new int[items.length][];

            try {
                for (i=0; i<items.length; i++) {
                    if (items[i].length() > 0) {
                        String sb[] = items[i].trim().split("[ ]+");
                        CameraGrid[g-1][i] = new int[sb.length];
                        for (int j=0; j<sb.length; j++) { CameraGrid[g-1][i][j] = getCameraIndex(sb[j]); }
                    }
                }

                CameraGridRemoteRequestPassword[g-1] = Configuration.properties.getProperty("CameraGrid." + g + ".RemoteRequestPassword", "").trim();
                CameraGridTrustedRequestPassword[g-1] = Configuration.properties.getProperty("CameraGrid." + g + ".TrustedRequestPassword", "").trim();

            } catch (Exception e) {
                // A format error nulls this grid and stops loading any later grid.
                raldabex.errorLog("Error reading configuration file: CameraGrid." + g + " format error");
                CameraGrid[g-1] = null;
                break;
            }

            try {
                // A resolution such as 1280x720 splits on x, spaces or separators into width and
                // height; a missing key, a bad number or a non-positive size stores 0 for both.
                String res = Configuration.properties.getProperty("CameraGrid." + g + ".Resolution");
                String sar[] = res.trim().toLowerCase().split("[ x;:,]+");
                int x = Integer.parseInt(sar[0]);
                int y = Integer.parseInt(sar[1]);

                if (x > 0 && y > 0) {
                    CameraGridResolutionX[g-1] = x;
                    CameraGridResolutionY[g-1] = y;
                } else {
                    CameraGridResolutionX[g-1] = 0;
                    CameraGridResolutionY[g-1] = 0;
                }
            } catch (Exception e) {
                CameraGridResolutionX[g-1] = 0;
                CameraGridResolutionY[g-1] = 0;
            }
        }

        /**
         * Load the configured timers.
         */

        items = Configuration.properties.getProperty("Timers", "").trim().split("[ ,;]+");

        // Each timer is registered first, then restored from timers.data when an entry exists:
        // field 0 equal to 1 turns the mode on and fields 1 to 4 go to userTimerSet. A missing or
        // short entry is ignored, leaving the timer as userTimerAdd created it.
        for (i=0; i<items.length; i++) {
            if ((items[i].length() > 0) && (!items[i].startsWith("#"))) {
                SystemState.userTimerAdd(items[i], null);
                try {
                    String[] sap = ptimers.getProperty(items[i], "").split("[ ,;]+");
                    SystemState.userTimerSet(items[i], Integer.parseInt(sap[1]), Integer.parseInt(sap[2]), Integer.parseInt(sap[3]), sap[4]);
                    SystemState.userTimerSetMode(items[i], (Integer.parseInt(sap[0]) == 1));
                } catch (Exception e) { }
            }
        }

        /**
         * Load the configured DataLoggers.
         */

        items = Configuration.properties.getProperty("DataLoggers", "").trim().split("[ ,;]+");

        for (i=0; i<items.length; i++) {
            if ((items[i].length() > 0) && (!items[i].startsWith("#"))) {
                // Only counter and range types are accepted; the setting strings are passed on
                // trimmed and unparsed.
                String param = Configuration.properties.getProperty("DataLoggers." + items[i] + ".Type", "").trim();

                if (param.equalsIgnoreCase("counter")) {
                    // addCounterDatalogger and setConsolidationDays have no local try, so an
                    // exception from either reaches the outer catch and ends initialize with
                    // false, skipping everything configured after the DataLoggers.
                    addCounterDatalogger
                    (
                        items[i],
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".Decimals", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".Resolution", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".VarSet", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".HourInterval", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".HourConsolidationFactor", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".CounterMaxDelta", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".CounterUpperLimit", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".SeparateCharts", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".SlotAlign", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".RatesLogFile", "").trim()
                    );

                    DataLogger.setConsolidationDays
                    (
                        items[i],
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".DaysBeforeDelete", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".DaysBeforeMonthConsolidation", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".DaysBeforeDayConsolidation", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".DaysBeforeHourConsolidation", "").trim()
                    );
                } else if (param.equalsIgnoreCase("range")) {
                    // Same propagation rule for range dataloggers; an unknown Type only logs and
                    // moves to the next entry.
                    addRangeDatalogger
                    (
                        items[i],
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".Decimals", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".Resolution", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".VarSet", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".HourInterval", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".HourConsolidationFactor", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".Range", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".Origin", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".OutOfRangeMode", "").trim()
                    );

                    DataLogger.setConsolidationDays
                    (
                        items[i],
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".DaysBeforeDelete", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".DaysBeforeMonthConsolidation", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".DaysBeforeDayConsolidation", "").trim(),
                        Configuration.properties.getProperty("DataLoggers." + items[i] + ".DaysBeforeHourConsolidation", "").trim()
                    );
                } else {
                    raldabex.errorLog("Error reading configuration file: DataLoggers." + items[i] + ".Type - format error, ignored");
                }
            }
        }

        /**
         * Load the configured Trusted Location Bases.
         */

        items = Configuration.properties.getProperty("LocationBases", "").trim().split("[ ,;]+");

        for (i=0; i<items.length; i++) {
            try {
                // LocationBaseIP takes precedence over LocationBaseBeacon, which takes precedence
                // over LocationGeo; an entry with none of them throws and is logged.
                if ((items[i].length() > 0) && (!items[i].startsWith("#"))) {
                    String s = Configuration.properties.getProperty("LocationBaseIP." + items[i]);

                    if (s != null) {
                        String[] ss = s.trim().split("[ ,;]+");
                        // One token gives an IP with no BSSID, two give IP and BSSID; three or
                        // more tokens match no case and the entry is dropped without a message.
                        switch (ss.length) {
                            case 1: LocationIP.add(InetAddress.getByName(ss[0])); LocationBSSID.add(null); Locations.add(items[i]); break;
                            case 2: LocationIP.add(InetAddress.getByName(ss[0])); LocationBSSID.add(ss[1]); Locations.add(items[i]); break;
                        }
                    } else {
                        s = Configuration.properties.getProperty("LocationBaseBeacon." + items[i]);
                        if (s != null) {
                            String[] ss = s.trim().split("[ ,;]+");
                            // A beacon needs exactly a UUID, a major and a minor; the name is
                            // upper-cased before storage, so lookups in BeaconsSet have to use
                            // upper case.
                            if (ss.length != 3) { throw(new Exception()); }
                            if (!(ss[0].length() > 0)) { throw(new Exception()); }

                            String id = items[i].toUpperCase();
                            int major = Integer.parseInt(ss[1]);
                            int minor = Integer.parseInt(ss[2]);

                            BeaconUUID.add(ss[0]);
                            BeaconMajor.add(Integer.valueOf(major));
                            BeaconMinor.add(Integer.valueOf(minor));
                            Beacons.add(id);
                            BeaconsSet.add(id);
                        } else {
                            s = Configuration.properties.getProperty("LocationGeo." + items[i]);
                            if (s == null) { throw(new Exception()); }

                            // Geo bases need exactly latitude, longitude and radius, all parsed as
                            // doubles.
                            String[] ss = s.trim().split("[ ,;]+");
                            if (ss.length != 3) { throw(new Exception()); }

                            String id = items[i].toUpperCase();
                            Double lat = Double.parseDouble(ss[0]);
                            Double lon = Double.parseDouble(ss[1]);
                            Double radius = Double.parseDouble(ss[2]);

                            Object[] geo = { id, lat, lon, radius };
                            GeoLocations.add(geo);
                        }
                    }
                }
            } catch (Exception e) { raldabex.errorLog("Error reading configuration file: LocationBases (" + items[i] + ") - format error, ignored"); }
        }

        /**
         * Load the configured Serial and InfraRed Ports.
         */

        String temp = Configuration.properties.getProperty("CommPorts", "").trim();
        items = temp.split("[ ,;]+");

        // With verbose logging on and any CommPorts configured, the serial ports that
        // util.listComm reports are logged before any port is opened.
        if (temp.length() > 0 && verboseLog) {
            Vector<String> ports = util.listComm();
            if (ports != null && ports.size() > 0) {
                for (int j=0; j<ports.size(); j++) {
                    raldabex.messageLog("Available serial port: " + ports.elementAt(j));
                }
            } else {
                raldabex.messageLog("Available serial ports: NONE");
            }
        }

        // Every error path in this loop uses break, so a bad port also stops processing of every
        // port listed after it. Each accepted port appends one element to every CommPorts vector.
        for (i=0; i<items.length; i++) {
            String id = null;
            String type = null;
            String params[] = null;

            if ((items[i].length() > 0) && (!items[i].startsWith("#"))) {
                try {
                    id = Configuration.properties.getProperty("CommPort." + items[i] + ".Id", "").trim();
                    type = Configuration.properties.getProperty("CommPort." + items[i] + ".Type", "").trim();
                    params = Configuration.properties.getProperty("CommPort." + items[i] + ".Params", "").trim().split("[ ,;]+");
                } catch (Exception e) { raldabex.errorLog("Error reading configuration file: CommPort." + items[i] + " generic error"); break; }

                if (type.equalsIgnoreCase("serial")) {
                    if (id.length() < 1) { raldabex.errorLog("Error reading configuration file: CommPort." + items[i] + ".Id format error"); break; }
                    // Serial Params are baud, data bits, stop bits, parity, flow and an optional
                    // timeout that defaults to 2000.
                    if (params.length != 5 && params.length != 6) { raldabex.errorLog("Error reading configuration file: CommPort." + items[i] + ".Params format error"); break; }

                    int baudrate, dataBits, stopBits, parity, flow, timeout;

                    try {
                        baudrate = Integer.parseInt(params[0]);
                        dataBits = Integer.parseInt(params[1]);
                        float pf = Float.parseFloat(params[2]);
                        // Stop bits of 2 are stored as 2, 1.5 as 3 and any other number as 1, so a
                        // setting of 1.5 yields code 3.
                        if (pf == 2.0f) { stopBits = 2; }
                        else if (pf == 1.5f) { stopBits = 3; }
                        else { stopBits = 1; }
                        parity = Integer.parseInt(params[3]);
                        flow = Integer.parseInt(params[4]);
                        timeout = (params.length == 5 ? 2000 : Integer.parseInt(params[5]));
                    } catch (Exception e) { raldabex.errorLog("Error reading configuration file: CommPort." + items[i] + ".Params format error"); break; }

                    // The port is counted before it is opened, so a port that fails to open is
                    // counted though not added.
                    Configuration.driverCounts[5]++;
                    SerialPort port = util.openComm(id, baudrate, dataBits, stopBits, parity, flow, timeout);

                    if (port != null) {
                        CommPorts.add(items[i]);
                        CommPortsId.add(id);
                        CommPortsType.add(Integer.valueOf(0));
                        Integer[] parray = { baudrate, dataBits, stopBits, parity, flow, timeout };
                        CommPortsParams.add(parray);
                        CommPortsSerial.add(port);
                        CommPortsQueueRx.add(null);
                        CommPortsQueueTx.add(null);
                        CommPortsTCPAddress.add(null);
                        CommPortsTCPAddressFailover.add(null);
                    } else
                        raldabex.errorLog("Error reading configuration file: CommPort." + items[i] + " not found or unable to open port");
                } else if (type.equalsIgnoreCase("io")) {
                    if (id.length() < 1) { raldabex.errorLog("Error reading configuration file: CommPort." + items[i] + ".Id format error"); break; }
                    if (params.length != 5) { raldabex.errorLog("Error reading configuration file: CommPort." + items[i] + ".Params format error"); break; }

                    int baudrate, dataBits, stopBits, parity, flow;

                    try {
                        baudrate = Integer.parseInt(params[0]);
                        dataBits = Integer.parseInt(params[1]);
                        float pf = Float.parseFloat(params[2]);
                        if (pf == 2.0f) { stopBits = 2; }
                        else if (pf == 1.5f) { stopBits = 3; }
                        else { stopBits = 1; }
                        parity = Integer.parseInt(params[3]);
                        flow = Integer.parseInt(params[4]);
                    } catch (Exception e) { raldabex.errorLog("Error reading configuration file: CommPort." + items[i] + ".Params format error"); break; }

                    Configuration.driverCounts[5]++;

                    CommPorts.add(items[i]);
                    // io ports need exactly five Params, no timeout, and open nothing here; the id
                    // gets the hwgio_ prefix and the port gets 8192-element receive and send
                    // queues.
                    CommPortsId.add("hwgio_" + id);
                    CommPortsType.add(Integer.valueOf(1));
                    Integer[] parray = { baudrate, dataBits, stopBits, parity, flow };
                    CommPortsParams.add(parray);
                    CommPortsSerial.add(null);
                    CommPortsQueueRx.add(new ArrayBlockingQueue<Byte>(8192));
                    CommPortsQueueTx.add(new ArrayBlockingQueue<byte[]>(8192));
                    CommPortsTCPAddress.add(null);
                    CommPortsTCPAddressFailover.add(null);
                } else if (type.equalsIgnoreCase("irtrans")) {
                    if (id.length() < 1) { raldabex.errorLog("Error reading configuration file: CommPort." + items[i] + ".Id format error"); break; }

                    Configuration.driverCounts[5]++;

                    CommPorts.add(items[i]);
                    // irtrans ports need only an Id; they get a 1024-element receive queue, no
                    // send queue, and set CommPortsIRTrans.
                    CommPortsId.add("irtrans_" + id);
                    CommPortsType.add(Integer.valueOf(2));
                    CommPortsParams.add(null);
                    CommPortsSerial.add(null);
                    CommPortsQueueRx.add(new ArrayBlockingQueue<Byte>(1024));
                    CommPortsQueueTx.add(null);
                    CommPortsTCPAddress.add(null);
                    CommPortsTCPAddressFailover.add(null);

                    CommPortsIRTrans = true;
                } else if (type.equalsIgnoreCase("server")) {
                    int port;

                    // Server ports default to TCP port 23. The IP setting may hold a second
                    // address used as failover on the same port; a missing IP throws and ends the
                    // loop.
                    try { port = Integer.valueOf(Configuration.properties.getProperty("CommPort." + items[i] + ".Port", "23").trim()).intValue(); }
                    catch (Exception e) { raldabex.errorLog("Error reading configuration file: CommPort." + items[i] + ".Port format error"); break; }

                    InetSocketAddress addr, failaddr;

                    try {
                        String[] saip = Configuration.properties.getProperty("CommPort." + items[i] + ".IP").trim().split("[ ,;]+");
                        addr = new InetSocketAddress(saip[0], port);
                        failaddr = (saip.length == 2 ? new InetSocketAddress(saip[1], port) : null);
                    } catch (Exception e) { raldabex.errorLog("Error reading configuration file: CommPort." + items[i] + ".IP format error"); break; }

                    int timeout;

                    try {
                        // Params splits to one empty item when unset, which selects the 2000
                        // default timeout.
                        timeout = (params[0].length() == 0 ? 2000 : Integer.parseInt(params[0]));
                    } catch (Exception e) { raldabex.errorLog("Error reading configuration file: CommPort." + items[i] + ".Params format error"); break; }

                    Configuration.driverCounts[5]++;

                    CommPorts.add(items[i]);
                    CommPortsId.add("server_" + items[i]);
                    CommPortsType.add(Integer.valueOf(3));
                    Integer[] parray = { timeout };
                    CommPortsParams.add(parray);
                    CommPortsSerial.add(null);
                    CommPortsQueueRx.add(null);
                    CommPortsQueueTx.add(null);
                    CommPortsTCPAddress.add(addr);
                    CommPortsTCPAddressFailover.add(failaddr);
                } else { raldabex.errorLog("Error reading configuration file: CommPort." + items[i] + ".Type format error"); break; }
            }
        }

        // Called once the whole port list is built.
        util.initComm();

        /**
         * HA Mode.
         */

        temp = Configuration.properties.getProperty("haMode", "").trim();
        // master gives 1, slave -1, any other value 0.
        if (temp.equalsIgnoreCase("master")) { haMode = 1; }
        else if (temp.equalsIgnoreCase("slave")) { haMode = -1; }
        else { haMode = 0; }

        if (haMode != 0) {
            // paramName tracks the setting being read so the catch can name it; a missing
            // haMasterIP or haSlaveIP fails on trim of null and is reported under that name.
            String paramName = "Unknown error";
            // HA needs the SysLog server; without it haMode drops to 0, but the HA settings are
            // still read below.
            if (SysLogServerPort == 0) { raldabex.errorLog("Error reading configuration file: SysLog Server must be active - High Availability mode disabled"); haMode = 0; }

            try {
                paramName = "haMasterIP";
                haMasterIP = InetAddress.getByName(Configuration.properties.getProperty(paramName).trim());
                if (haMasterIP.isLoopbackAddress()) { raldabex.errorLog("Error reading configuration file: " + paramName + " - High Availability mode disabled"); haMode = 0; }

                paramName = "haSlaveIP";
                haSlaveIP = InetAddress.getByName(Configuration.properties.getProperty(paramName).trim());
                if (haSlaveIP.isLoopbackAddress()) { raldabex.errorLog("Error reading configuration file: " + paramName + " - High Availability mode disabled"); haMode = 0; }

                // Master and slave must be non-loopback and distinct; each failed check only sets
                // haMode to 0, so validation continues with the next setting.
                if (haMasterIP.equals(haSlaveIP)) { raldabex.errorLog("Error reading configuration file: master and slave IPs must be different - High Availability mode disabled"); haMode = 0; }

                paramName = "haActiveIP";
                temp = Configuration.properties.getProperty(paramName, null);

                // haActiveIP is optional, but when present it must be non-loopback and differ from
                // both master and slave.
                if (temp != null) {
                    haActiveIP = InetAddress.getByName(temp.trim());

                    if (haActiveIP.isLoopbackAddress()) { raldabex.errorLog("Error reading configuration file: " + paramName + " - High Availability mode disabled"); haMode = 0; haActiveIP = null; }
                    if (haActiveIP.equals(haMasterIP) || haActiveIP.equals(haSlaveIP)) { raldabex.errorLog("Error reading configuration file: active IP must be different from master and slave IPs - High Availability mode disabled"); haMode = 0; haActiveIP = null; }
                } else {
                    haActiveIP = null;
                }

                haClientSessionsFailover = Boolean.valueOf(Configuration.properties.getProperty("haClientSessionsFailover", "false").trim()).booleanValue();
                // haDisableCommandEvents defaults to true, the other HA flags to false.
                haDisableCommandEvents = Boolean.valueOf(Configuration.properties.getProperty("haDisableCommandEvents", "true").trim()).booleanValue();
                haDisableFilesSync = Boolean.valueOf(Configuration.properties.getProperty("haDisableFilesSync", "false").trim()).booleanValue();
                haDatabaseSlaveSync = Boolean.valueOf(Configuration.properties.getProperty("haDatabaseSlaveSync", "false").trim()).booleanValue();
            } catch (Exception e) { raldabex.errorLog("Error reading configuration file: " + paramName + " - High Availability mode disabled"); haMode = 0; }

            try {
                // Seconds above 1 are stored as milliseconds, so 10 gives 10000; 0, 1 or negative
                // keep the 4000 default. An absent value makes parseInt fail, which is logged as
                // ignored.
                i = Integer.parseInt(Configuration.properties.getProperty("haTimeoutSeconds", null));
                if (i > 1) { haTimeoutMillis = (i * 1000); }
            } catch (Exception e) { raldabex.errorLog("Error reading configuration file: haTimeoutSeconds - Ignored"); }
        }

        /**
         * Load the Slim Devices/Logitech Squeezebox Players.
         */

        items = Configuration.properties.getProperty("slimPlayers", "").trim().split("[ ,;]+");
        for (i=0; i<items.length; i++) {
    	    try {
                if ((items[i].length() > 0) && (!items[i].startsWith("#"))) {
                    // The count is taken before slimPlayerId.<name> is read, so a player with a
                    // missing id is counted though not added.
                    Configuration.driverCounts[7]++;

                    // The player id is URL-encoded as UTF-8 before storage, so
                    // getSlimPlayerIndexById has to be given the encoded form.
                    slimPlayersId.add(URLEncoder.encode(Configuration.properties.getProperty("slimPlayerId." + items[i]).trim(), "UTF-8"));
                    slimPlayers.add(items[i]);
                    slimPlayersScreenSaverTime.add(Integer.valueOf(-1));
                }
            } catch (Exception e) { raldabex.errorLog("Error reading configuration file: slimPlayersId." + items[i] + " not found or format error"); }
        }

        /**
         * Load the IRTrans Servers.
         */

        items = Configuration.properties.getProperty("IRTrans", "").trim().split("[ ,;]+");
        for (i=0; i<items.length; i++) {
            if ((items[i].length() > 0) && (!items[i].startsWith("#"))) {
                try {
                    // A missing IRTransIP fails on trim of null, so the name is neither added nor
                    // counted.
                    IRTransIP.add(Configuration.properties.getProperty("IRTransIP." + items[i]).trim());
                    IRTrans.add(items[i]);
                    Configuration.driverCounts[6]++;
                } catch (Exception e) { raldabex.errorLog("Error reading configuration file: IRTransIP." + items[i] + " not found or format error"); }
            }
        }

        /**
         * Load the configured file monitored by the AutoKill process.
         */

        items = Configuration.properties.getProperty("AutoKillFiles", "").trim().split("[ ,;]+");
        for (i=0; i<items.length; i++) {
            if (items[i].length() > 0) {
                // Each file's modification time is recorded now as the baseline for
                // autoKillFilesCheck; File.lastModified gives 0 for a missing file.
                AutoKillFiles.add(items[i]);
            	try {
                    File f = new File(items[i]);
                    AutoKillFilesTime.add(Long.valueOf(f.lastModified()));
                } catch (Exception e) { AutoKillFilesTime.add(Long.valueOf(0)); }
            }
        }

        slimServerName = Configuration.properties.getProperty("slimServerName");
        if (slimServerName != null) { slimServerName = slimServerName.trim(); } 
        // slimServerName stays null when unset; slimServerPort defaults to 9090 and a non-numeric
        // value aborts initialize.
        slimServerPort = Integer.valueOf(Configuration.properties.getProperty("slimServerPort", "9090").trim()).intValue();

        /**
         * Migrate Paradox, Bentel and Tecnoalarm configuration to standard IO Server.
         */

        ParadoxDriver.migrateToIOServer();
        BentelDriver.migrateToIOServer();
        TecnoalarmDriver.migrateToIOServer();

        } catch (Exception e) {
            // Any exception not handled locally ends loading here; settings already read stay in
            // place and the caller sees false.
            raldabex.errorLog("Unrecoverable error reading configuration file: " + e);
            return false;
        }

        return true;
    }

    /**
    * Match a camera model name to its index.
    *
    * @param model string containing the model to be matched
    * @return -1 if not found, matched index otherwise
    */

    private static int matchCameraModel(String model) {
        // The table is rebuilt on every call. Lookup trims and upper-cases the input, so snc-b2315
        // matches index 0; a null model throws inside the try and, like an unknown name, gives -1.
        // Indexes 0 to 32 select entries in the filter tables below and the capability tables of
        // defineCameraIOServers.
        Hashtable<String,Integer> models = new Hashtable<String,Integer>();

        models.put("SNC-B2315", Integer.valueOf(0));
        models.put("SNC-B5395", Integer.valueOf(1));
        models.put("SNC-M300", Integer.valueOf(2));
        models.put("SNC-C6225", Integer.valueOf(3));
        models.put("SNC-C7225", Integer.valueOf(4));
        models.put("SNC-C7478", Integer.valueOf(5));
        models.put("SNC-C7478C", Integer.valueOf(6));
        models.put("SNC-B2331", Integer.valueOf(7));
        models.put("SNC-B2335", Integer.valueOf(8));
        models.put("SNC-B5368", Integer.valueOf(9));
        models.put("SNC-B5399", Integer.valueOf(10));
        models.put("SNB-2000", Integer.valueOf(11));
        models.put("SNB-3000", Integer.valueOf(12));
        models.put("SND-3080", Integer.valueOf(13));
        models.put("SNV-3080", Integer.valueOf(14));
        models.put("SNB-5000", Integer.valueOf(15));
        models.put("SND-5080", Integer.valueOf(16));
        models.put("SND-5080F", Integer.valueOf(17));
        models.put("SNV-5080", Integer.valueOf(18));
        models.put("SNV-3120", Integer.valueOf(19));
        models.put("SNP-3120", Integer.valueOf(20));
        models.put("SNP-3120V", Integer.valueOf(21));
        models.put("SNP-3120VH", Integer.valueOf(22));
        models.put("SPE-100", Integer.valueOf(23));
        models.put("SNB-1000", Integer.valueOf(24));
        models.put("SND-1010", Integer.valueOf(25));
        models.put("SNV-5010", Integer.valueOf(26));
        models.put("SNP-3430H", Integer.valueOf(27));
        models.put("SNB-5000TJ", Integer.valueOf(28));
        models.put("SPE-400", Integer.valueOf(29));
        models.put("SPE-1600R", Integer.valueOf(30));
        models.put("SNP-5190H", Integer.valueOf(31));
        models.put("SNZ-5190", Integer.valueOf(32));

        try { Integer m = models.get(model.trim().toUpperCase()); return (m != null ? m.intValue() : -1); }
        catch (Exception e) { return -1; }
    }

    /**
    * Filter old PTZ values for new IO Servers and cameras.
    *
    * @param value old PTZ value from raldabex.ini
    * @return new PTZ value
    */

    private static String filterPTZValue(String value) {
        // Indexed by the result of matchCameraModel: indexes 19 to 22 map to samsung23 and every
        // other known model to an empty string. An unknown name, -1, is returned as given;
        // SNP-3120V gives samsung23 and SNB-2000 gives an empty string.
        String[] filter = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "samsung23", "samsung23", "samsung23", "samsung23", "", "", "", "", "", "", "", "", "", "", "", "" };

        try {
            int modelid = matchCameraModel(value);
            return (modelid == -1 ? value : filter[modelid]);
        } catch (Exception e) { return value; }
    }

    /**
    * Filter old model name and assign the driver for new IO Servers and cameras.
    *
    * @param value old camera model name from raldabex.ini
    * @return new driver name
    */

    private static String filterTypeValue(String value) {
        // Same lookup: indexes 0 to 6 map to samsung1, most later models to samsung2 and some to
        // an empty string. SNC-B2315 gives samsung1, SNB-2000 at index 11 gives samsung2 and
        // SNC-B2335 at index 8 gives an empty string; unknown names come back as given.
        String[] filter = { "samsung1", "samsung1", "samsung1", "samsung1", "samsung1", "samsung1", "samsung1", "samsung2", "", "samsung2", "", "samsung2", "", "samsung2", "", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "", "", "samsung2", "", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "", "" };

        try {
            int modelid = matchCameraModel(value);
            return (modelid == -1 ? value : filter[modelid]);
        } catch (Exception e) { return value; }
    }

    /**
    * Define cameras within IO Servers.
    *
    * @param name string containing the user name of the camera
    * @param type string containing the model code of the camera
    * @param url URL of the camera
    * @param mode string containing the IO Server enablement mode
    * @param user string containing the camera user credential if any
    * @param password string containing the camera password credential if any
    */

    private static void defineCameraIOServers(String name, String type, URL url, String mode, String user, String password) {
        int modelid, modesep, ioindex;

        // Capability tables indexed by model id: a 1 in the VA table gives the model a _va server,
        // and the In, Out and OutQuantity values are packed into the _io server type below.
        int samsungVACapabilities[] = new int[35]; samsungVACapabilities[8] = 1; samsungVACapabilities[10] = 1; samsungVACapabilities[12] = 1; samsungVACapabilities[14] = 1; samsungVACapabilities[15] = 1; samsungVACapabilities[16] = 1; samsungVACapabilities[17] = 1; samsungVACapabilities[18] = 1; samsungVACapabilities[19] = 1; samsungVACapabilities[26] = 1; samsungVACapabilities[28] = 1; samsungVACapabilities[31] = 1; samsungVACapabilities[32] = 1;
        int samsungInCapabilities[] = new int[35]; samsungInCapabilities[0] = 1; samsungInCapabilities[1] = 1; samsungInCapabilities[2] = 1; samsungInCapabilities[3] = 1; samsungInCapabilities[4] = 1; samsungInCapabilities[5] = 1; samsungInCapabilities[6] = 1; samsungInCapabilities[7] = 2; samsungInCapabilities[8] = 2; samsungInCapabilities[9] = 2; samsungInCapabilities[10] = 2; samsungInCapabilities[11] = 2; samsungInCapabilities[12] = 2; samsungInCapabilities[13] = 2; samsungInCapabilities[14] = 2; samsungInCapabilities[15] = 2; samsungInCapabilities[16] = 2; samsungInCapabilities[17] = 2; samsungInCapabilities[18] = 2; samsungInCapabilities[19] = 2; samsungInCapabilities[20] = 2; samsungInCapabilities[21] = 2; samsungInCapabilities[22] = 2; samsungInCapabilities[23] = 2; samsungInCapabilities[24] = 2; samsungInCapabilities[25] = 2;samsungInCapabilities[26] = 2; samsungInCapabilities[27] = 2; samsungInCapabilities[28] = 2; samsungInCapabilities[29] = 2; samsungInCapabilities[30] = 2; samsungInCapabilities[31] = 2; samsungInCapabilities[32] = 2;
        int samsungOutCapabilities[] = new int[35]; samsungOutCapabilities[0] = 1; samsungOutCapabilities[1] = 1; samsungOutCapabilities[2] = 1; samsungOutCapabilities[3] = 1; samsungOutCapabilities[4] = 1; samsungOutCapabilities[5] = 1; samsungOutCapabilities[6] = 1; samsungOutCapabilities[7] = 2; samsungOutCapabilities[8] = 2; samsungOutCapabilities[9] = 2; samsungOutCapabilities[10] = 2; samsungOutCapabilities[11] = 1; samsungOutCapabilities[12] = 1; samsungOutCapabilities[13] = 1; samsungOutCapabilities[14] = 1; samsungOutCapabilities[15] = 2; samsungOutCapabilities[16] = 2; samsungOutCapabilities[17] = 2; samsungOutCapabilities[18] = 2; samsungOutCapabilities[19] = 1; samsungOutCapabilities[20] = 1; samsungOutCapabilities[21] = 1; samsungOutCapabilities[22] = 1; samsungOutCapabilities[23] = 2; samsungOutCapabilities[24] = 2; samsungOutCapabilities[25] = 2; samsungOutCapabilities[27] = 2; samsungOutCapabilities[28] = 2; samsungOutCapabilities[29] = 2; samsungOutCapabilities[30] = 2; samsungOutCapabilities[31] = 2; samsungOutCapabilities[32] = 2;
        int samsungOutQuantity[] = new int[35]; samsungOutQuantity[0] = 2; samsungOutQuantity[1] = 2; samsungOutQuantity[2] = 2; samsungOutQuantity[3] = 1; samsungOutQuantity[4] = 1; samsungOutQuantity[5] = 4; samsungOutQuantity[6] = 4; samsungOutQuantity[7] = 2; samsungOutQuantity[8] = 2; samsungOutQuantity[9] = 2; samsungOutQuantity[10] = 2; samsungOutQuantity[11] = 2; samsungOutQuantity[12] = 2; samsungOutQuantity[13] = 2; samsungOutQuantity[14] = 2; samsungOutQuantity[15] = 1; samsungOutQuantity[16] = 1; samsungOutQuantity[17] = 1; samsungOutQuantity[18] = 1; samsungOutQuantity[19] = 1; samsungOutQuantity[20] = 2; samsungOutQuantity[21] = 2; samsungOutQuantity[22] = 2; samsungOutQuantity[23] = 1; samsungOutQuantity[24] = 2; samsungOutQuantity[25] = 2; samsungOutQuantity[27] = 4; samsungOutQuantity[28] = 1; samsungOutQuantity[29] = 1; samsungOutQuantity[30] = 1; samsungOutQuantity[31] = 2; samsungOutQuantity[32] = 1;

        try {
            // Only the _io entry is entered in ioServersIndex, under the plain camera name; the
            // _va entry gets no index mapping.
            ioindex = ioServers.size();

            // An unknown model defines nothing.
            if ((modelid = matchCameraModel(type)) != -1) {
                int va = samsungVACapabilities[modelid];
                int in = samsungInCapabilities[modelid];
                int out = samsungOutCapabilities[modelid];
                int outqty = samsungOutQuantity[modelid];

                // A suffix after a colon restricts what is created: without va in it the _va
                // server is dropped, without io the input and output capabilities are zeroed.
                // on:va keeps only the _va server for a model that has one, while a bare on or a
                // trailing colon keeps everything.
                if ((modesep = mode.indexOf(':')) > 0 && modesep < mode.length() - 1) {
                    String m = mode.substring(modesep + 1).toLowerCase();
                    if (m.indexOf("va") == -1) { va = 0; }
                    if (m.indexOf("io") == -1) { out = 0; in = 0; }
                }

                // The port comes from the camera URL or the scheme default, such as 80 for http. A
                // static camera has no URL, so this throws and the catch returns without adding
                // anything.
                InetSocketAddress socketaddr = new InetSocketAddress(url.getHost(), (url.getPort() != -1 ? url.getPort() : url.getDefaultPort()));

                // The _va entry uses type 6 and no command queue; both entries copy the camera
                // credentials and set shutdownWhenInactive to true.
                if (va == 1) {
                    ioServersComm.add(null);
                    ioServersHost.add(url.getHost());
                    ioServersPort.add(Integer.valueOf(socketaddr.getPort()));
                    ioServersTCPAddress.add(socketaddr);
                    ioServersUser.add(user);
                    ioServersPassword.add(password);
                    ioServersOptions.add(null);
                    ioServersCounter.add(Integer.valueOf(0));
                    ioServersControl.add(Integer.valueOf(0));
                    ioServersShutdownWhenInactive.add(Boolean.valueOf(true));
                    ioServers.add(name + "_va");
                    ioServersName.add(name);
                    ioServersType.add(Integer.valueOf(6));
                    ioServersTypeName.add(type);
                    ioQueueTx.add(null);
                }

                if (in != 0) {
                    ioServersComm.add(null);
                    ioServersHost.add(url.getHost());
                    ioServersPort.add(Integer.valueOf(socketaddr.getPort()));
                    ioServersTCPAddress.add(socketaddr);
                    ioServersUser.add(user);
                    ioServersPassword.add(password);
                    ioServersOptions.add(null);
                    ioServersCounter.add(Integer.valueOf(0));
                    ioServersControl.add(Integer.valueOf(0));
                    ioServersShutdownWhenInactive.add(Boolean.valueOf(true));
                    ioServers.add(name + "_io");
                    ioServersName.add(name);
                    // The type packs the capabilities as 5000 + in*100 + out*10 + quantity;
                    // SNC-B2315 with in 1, out 1 and quantity 2 gives 5112. With io turned off, in
                    // becomes 0 and no _io entry is made.
                    ioServersType.add(Integer.valueOf(5000 + in * 100 + out * 10 + outqty));
                    ioServersTypeName.add(type.toLowerCase());
                    ioServersIndex.put(name, Integer.valueOf(ioindex));
                    ioQueueTx.add(null);
                }
            }
        } catch (Exception e) { return; }
    }

    /**
    * Register for scheduler.
    *
    * @param groupname group identifier.
    * @param schedulename scheduler identifier.
    * @param interval scheduled milliseconds between restarts.
    */

    public static void schedulerRegister(String groupname, String schedulename, int interval) {
        Hashtable<String, Integer> group = null;

        // Non-positive intervals are ignored without registering anything.
        if (interval <= 0) { return; }

        // Lookup-or-create of the group and the update run inside one synchronized block on
        // schedulerGroups; registering an existing schedule name replaces its interval.
        synchronized (schedulerGroups) {
            if (schedulerGroups.containsKey(groupname)) { group = schedulerGroups.get(groupname); }
            else {
                group = new Hashtable<String, Integer>();
                schedulerGroups.put(groupname, group);
            }

            group.put(schedulename, Integer.valueOf(interval));
            schedulerGroupsRefresh = SystemState.currentTimeUnique();
        }
    }

    /**
    * Remove from scheduler.
    *
    * @param groupname group identifier.
    * @param schedulename scheduler identifier.
    */

    public static void schedulerRemove(String groupname, String schedulename) {
        Hashtable<String, Integer> group = null;

        synchronized (schedulerGroups) {
            // Unknown groups are ignored; for a known group the refresh stamp changes even when
            // the schedule name was not in it.
            if (schedulerGroups.containsKey(groupname)) {
                group = schedulerGroups.get(groupname);
                group.remove(schedulename);
                schedulerGroupsRefresh = SystemState.currentTimeUnique();
            }
        }
    }

    /**
    * Define IO Servers. If type is null, removes the IO Server with the given name. Otherwise adds a new IO Server.
    *
    * @param name string containing the IO Server name
    * @param host string containing the IO Server DNS alias address
    * @param addr string containing the IO Server IP address or serial port name
    * @param port integer containing the IO Server port number
    * @param type string containing the IO Server identifier
    * @param user string containing the IO Server user credential if any
    * @param password string containing the IO Server password credential if any
    * @param shutdowninactive shutdown-when-inactive flag, or empty to use the driver default
    * @param options colon separated configuration options
    * @return 1 on success, 0 on removal or unexpected error, -1 on type error, -2 if credentials are required, -3 on address error
    */

    private static int ioServersDefinition(String name, String host, String addr, int port, String type, String user, String password, String shutdowninactive, String options) {
        InetSocketAddress socketaddr = null;
        String comm = null;
        Integer idx;

        // A null type removes the named server: it is taken out of every parallel vector at its
        // recorded position under the ioServers lock, returning 0, or -1 when the name is unknown.
        // initialize always passes a non-null type.
        if (type == null) {
            if ((idx = ioServersIndex.get(name)) == null) {
                return(-1);
            } else {
                synchronized (ioServers) {
                    ioServers.removeElementAt(idx);
                    ioServersComm.removeElementAt(idx);
                    ioServersHost.removeElementAt(idx);
                    ioServersPort.removeElementAt(idx);
                    ioServersTCPAddress.removeElementAt(idx);
                    ioServersUser.removeElementAt(idx);
                    ioServersPassword.removeElementAt(idx);
                    ioServersOptions.removeElementAt(idx);
                    ioServersCounter.removeElementAt(idx);
                    ioServersControl.removeElementAt(idx);
                    ioServersShutdownWhenInactive.removeElementAt(idx);
                    ioServersName.removeElementAt(idx);
                    ioServersType.removeElementAt(idx);
                    ioServersTypeName.removeElementAt(idx);
                    ioQueueTx.removeElementAt(idx);
                    ioServersIndex.remove(name);
                }

                return(0);
            }
        }

        // typeid, the default shutdown flag and the queue are set by the matching branch; types
        // without a branch fall to DriversWrapper, and unknown types return -1.
        int typeid = 0;
        boolean shutdownWhenInactiveDefault = true;
        ArrayBlockingQueue<String> txqueue = null;

        try {
            if (type.equalsIgnoreCase("hwgio")) {
                String myWebObjects[] = { "button", "buttonicon", "buttonimage" };
                addWebObjects("hwgio", myWebObjects);

                // A port of 0 means use the driver default, here 23; every network branch applies
                // the same rule with its own default port.
                if (port == 0) { port = 23; }
                // InetSocketAddress rejects ports outside 0 to 65535 and a null host, which become
                // the -3 address error.
                try { socketaddr = new InetSocketAddress(addr, port); } catch (Exception e) { return(-3); }
                typeid = HWGIO;
            } else if (type.equalsIgnoreCase("hwgmonitor")) {
                if (port == 0) { port = 80; }
                try { socketaddr = new InetSocketAddress(addr, port); } catch (Exception e) { return(-3); }
                txqueue = new ArrayBlockingQueue<String>(32);
                typeid = HWGXML;
            } else if (type.equalsIgnoreCase("modbustcp")) {
                if (port == 0) { port = 502; }
                try { socketaddr = new InetSocketAddress(addr, port); } catch (Exception e) { return(-3); }
                // Modbus.initialize runs for both the TCP and RTU forms before the entry is
                // appended.
                Modbus.initialize(name, options);
                typeid = MODBUS;
            } else if (type.equalsIgnoreCase("modbusrtu")) {
                comm = new String(addr);
                Modbus.initialize(name, options);
                typeid = MODBUS;
            } else if (type.equalsIgnoreCase("ekahau")) {
                if (port == 0) { port = 8550; }
                // ekahau needs both user and password, otherwise -2.
                if (user.length() == 0 || password.length() == 0) { return(-2); }
                try { socketaddr = new InetSocketAddress(addr, port); } catch (Exception e) { return(-3); }
                txqueue = new ArrayBlockingQueue<String>(32);
                typeid = EKAHAU;
            } else if (type.equalsIgnoreCase("hidedgesolo")) {
                if (port == 0) { port = 80; }
                try { socketaddr = new InetSocketAddress(addr, port); } catch (Exception e) { return(-3); }
                txqueue = new ArrayBlockingQueue<String>(32);
                typeid = HIDSOLO;
            } else if (type.equalsIgnoreCase("domino")) {
                addWebObjects("domino", Domino.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(1024);
                // Drivers that set shutdownWhenInactiveDefault to false keep that unless
                // ioServersShutdownInactive overrides it.
                shutdownWhenInactiveDefault = false;
                typeid = DOMINO;
            } else if (type.equalsIgnoreCase("myhome")) {
                addWebObjects("myhome", MyHome.WebObjects);

                try {
                    // An address that parses as a MAC keeps the MAC text in host with no socket
                    // address and port 20000 by default. Otherwise a name that resolves gives a
                    // network MYHOME server, and one that does not resolve is kept as a port name
                    // with type MYHOMESDK.
                    byte[] mac = util.parseMacAddressBytes(addr);

                    if (mac == null) {
                        socketaddr = new InetSocketAddress(addr, (port == 0 ? 20000 : port));

                        if (socketaddr.isUnresolved()) {
                            comm = new String(addr);
                            socketaddr = null;
                            typeid = MYHOMESDK;
                        } else {
                            typeid = MYHOME;
                        }
                    } else {
                        typeid = MYHOME;

                        socketaddr = null;
                        host = new String(addr);
                        if (port == 0) { port = 20000; }
                    }
                } catch (Exception e) { return(-3); }

                txqueue = new ArrayBlockingQueue<String>(1024);
                shutdownWhenInactiveDefault = false;
            } else if (type.equalsIgnoreCase("nuvo")) {
                addWebObjects("nuvo", Nuvo.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(32);
                shutdownWhenInactiveDefault = false;
                // nuvo and the next few types store bare numeric ids 10 to 14 rather than named
                // constants.
                typeid = 10;
            } else if (type.equalsIgnoreCase("elsnerp03m")) {
                comm = new String(addr);
                typeid = 11;
            } else if (type.equalsIgnoreCase("yamaharx") || type.equalsIgnoreCase("yamaharxv67")){
                try { socketaddr = new InetSocketAddress(addr, (port == 0 ? 80 : port)); } catch (Exception e) { return(-3); }
                txqueue = new ArrayBlockingQueue<String>(32);
                typeid = 12;
            } else if (type.equalsIgnoreCase("raycontrol")) {
                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(32);
                typeid = 13;
            } else if (type.equalsIgnoreCase("esc/vp")) {
                try { socketaddr = new InetSocketAddress(addr, (port == 0 ? 3629 : port)); } catch (Exception e) { return(-3); }
                txqueue = new ArrayBlockingQueue<String>(32);
                typeid = 14;
            } else if (type.equalsIgnoreCase("mnet")) {
                try { socketaddr = new InetSocketAddress(addr, (port == 0 ? 80 : port)); } catch (Exception e) { return(-3); }
                txqueue = new ArrayBlockingQueue<String>(32);
                typeid = MNET;
            } else if (type.equalsIgnoreCase("contatto")) {
                addWebObjects("contatto", Contatto.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(1024);
                shutdownWhenInactiveDefault = false;
                typeid = CONTATTO;
            } else if (type.equalsIgnoreCase("powerone")) {
                comm = new String(addr);
                typeid = POWERONE;
            } else if (type.equalsIgnoreCase("baos")) {
                addWebObjects("baos", KnxBaos.WebObjects);

                try { socketaddr = new InetSocketAddress(addr, (port == 0 ? 12004 : port)); } catch (Exception e) { return(-3); }
                txqueue = new ArrayBlockingQueue<String>(1024);
                shutdownWhenInactiveDefault = false;
                typeid = BAOS;
            } else if (type.equalsIgnoreCase("knx")) {
                addWebObjects("knx", Knx.WebObjects);

                try {
                    socketaddr = new InetSocketAddress(addr, (port == 0 ? 3671 : port));
                    // For knx an unresolved name also fills comm, but the unresolved socket
                    // address is still stored.
                    if (socketaddr.isUnresolved()) { comm = new String(addr); }
                } catch (Exception e) { return(-3); }

                txqueue = new ArrayBlockingQueue<String>(1024);
                shutdownWhenInactiveDefault = false;
                typeid = KNX;
            } else if (type.equalsIgnoreCase("airzone")) {
                addWebObjects("airzone", Airzone.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(32);
                typeid = AIRZONE;
            } else if (type.equalsIgnoreCase("tridonic")) {
                addWebObjects("tridonic", Tridonic.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(1024);
                shutdownWhenInactiveDefault = true;
                typeid = TRIDONIC;
            } else if (type.equalsIgnoreCase("dummy")) {
                addWebObjects("dummy", DummyIO.WebObjects);

                txqueue = new ArrayBlockingQueue<String>(1024);
                shutdownWhenInactiveDefault = false;
                typeid = DUMMY;
            } else if (type.equalsIgnoreCase("ismg")) {
                comm = new String(addr);
                typeid = ISMG;
            } else if (type.equalsIgnoreCase("daikin")) {
                try { socketaddr = new InetSocketAddress(addr, (port == 0 ? 80 : port)); } catch (Exception e) { return(-3); }
                txqueue = new ArrayBlockingQueue<String>(32);
                typeid = DAIKIN;
            } else if (type.equalsIgnoreCase("wxonline")) {
                addWebObjects("wxonline", WXOnline.WebObjects);

                try { socketaddr = new InetSocketAddress(addr, (port == 0 ? 80 : port)); } catch (Exception e) { return(-3); }
                txqueue = new ArrayBlockingQueue<String>(32);
                typeid = WXONLINE;
            } else if (type.equalsIgnoreCase("axisdec")) {
                try { socketaddr = new InetSocketAddress(addr, (port == 0 ? 80 : port)); } catch (Exception e) { return(-3); }
                txqueue = new ArrayBlockingQueue<String>(32);
                shutdownWhenInactiveDefault = false;
                typeid = AXISDEC;
            } else if (type.equalsIgnoreCase("guardall")) {
                addWebObjects("guardall", Guardall.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = GUARDALL;
            } else if (type.equalsIgnoreCase("tlab")) {
                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = TLAB;
            } else if (type.equalsIgnoreCase("csx75")){
                addWebObjects("csx75", CSX75.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = CSX75_2;
            } else if (type.equalsIgnoreCase("fp2000")){
                addWebObjects("fp2000", FP2000.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = FP2000_2;
            } else if (type.equalsIgnoreCase("raldabex")) {
                addWebObjects("raldabex", RIO.WebObjects);

                // A remote raldabex server needs a password of at least 8 characters, otherwise
                // -2, and defaults to port 443.
                if (password.length() < 8) { return(-2); }
                if (port == 0) { port = 443; }

                try { socketaddr = new InetSocketAddress(addr, port); } catch (Exception e) { return(-3); }
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = false;
                typeid = HSYCOREMOTE;
            } else if (type.equalsIgnoreCase("elmo")) {
                addWebObjects("elmo", ELMO.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = ELMO_2;
            } else if (type.equalsIgnoreCase("bacnet")) {
                // bacnet rejects an empty address with -3 before building the socket address.
                if (addr.length() == 0) { return(-3); }
                try { socketaddr = new InetSocketAddress(addr, (port == 0 ? 47808 : port)); } catch (Exception e) { return(-3); }
                txqueue = new ArrayBlockingQueue<String>(4096);
                shutdownWhenInactiveDefault = false;
                typeid = BACNET;
            } else if (type.equalsIgnoreCase("ats")){
                addWebObjects("ats", ATS.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = ATS_2;
            } else if (type.equalsIgnoreCase("aton")){
                addWebObjects("aton", ATON.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = ATON_2;
            } else if (type.equalsIgnoreCase("gsm")){
                addWebObjects("gsm", GSM.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = GSM_2;
            } else if (type.equalsIgnoreCase("system")){
                addWebObjects("system", SystemStatus.WebObjects);

                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = false;
                typeid = SYSTEM;
            } else if (type.equalsIgnoreCase("inim")){
                addWebObjects("inim", INIM.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = INIM_2;
            } else if (type.equalsIgnoreCase("wyrestorm")) {
                addWebObjects("wyrestorm", Wyrestorm.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = WYRESTORM;
            } else if (type.equalsIgnoreCase("sip")) {
                // For sip a failed address is tolerated: socketaddr stays null and the server is
                // still added.
                try { socketaddr = new InetSocketAddress(addr, (port == 0 ? 5060 : port)); } catch (Exception e) { socketaddr = null; }
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = SIP;
            } else if (type.equalsIgnoreCase("notifier")){
                addWebObjects("notifier", NOTIFIER.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = false;
                typeid = NOTIFIER_2;
            } else if (type.equalsIgnoreCase("arduino")) {
                try {
                    // arduino tries the address as a network host on port 23 by default and treats
                    // it as a serial port name when it does not resolve.
                    socketaddr = new InetSocketAddress(addr, (port == 0 ? 23 : port));

                    if (socketaddr.isUnresolved()) {
                        comm = new String(addr);
                        socketaddr = null;
                    }
                } catch (Exception e) { return(-3); }

                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = false;
                typeid = ARDUINO;
            } else if (type.equalsIgnoreCase("galaxy")) {
                addWebObjects("galaxy", Galaxy.WebObjects);

                // galaxy builds the socket address without a local try, so a bad port or null
                // address is caught by the outer catch, which returns 0; tecnoalarm follows the
                // same pattern.
                socketaddr = new InetSocketAddress(addr, (port == 0 ? 10005 : port));

                if (socketaddr.isUnresolved()) {
                    comm = new String(addr);
                    socketaddr = null;
                }

                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = GALAXY;
            } else if (type.equalsIgnoreCase("gkbus")) {
                addWebObjects("gkbus", GKBus.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = GKBUS;
            } else if (type.equalsIgnoreCase("modbustcpserver")) {
                // An empty address gives this server the loopback host, on port 502 by default.
                try { socketaddr = new InetSocketAddress(addr.length() == 0 ? "127.0.0.1" : addr, (port == 0 ? 502 : port)); } catch (Exception e) { return(-3); }
                txqueue = new ArrayBlockingQueue<String>(4096);
                shutdownWhenInactiveDefault = false;
                typeid = MODBUSSERVER;
            } else if (type.equalsIgnoreCase("hephais")) {
                addWebObjects("hephais", Hephais.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = false;
                typeid = HEPHAIS;
            } else if (type.equalsIgnoreCase("paradox")){
                addWebObjects("paradox", ParadoxDriver.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = PARADOX;
            } else if (type.equalsIgnoreCase("bentel")){
                addWebObjects("bentel", BentelDriver.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = BENTEL;
            } else if (type.equalsIgnoreCase("tecnoalarm")){
                addWebObjects("tecnoalarm", TecnoalarmDriver.WebObjects);

                socketaddr = new InetSocketAddress(addr, (port == 0 ? 10002 : port));
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = TECNOALARM;
            } else if (type.equalsIgnoreCase("ssh")) {
                try { socketaddr = new InetSocketAddress(addr, (port == 0 ? 22 : port)); } catch (Exception e) { return(-3); }
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = false;
                typeid = SSH;
            } else if (type.equalsIgnoreCase("hesa")) {
                addWebObjects("hesa", HESA.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = HESA_2;
            } else if (type.equalsIgnoreCase("networx")) {
                addWebObjects("networx", Networx.WebObjects);

                comm = new String(addr);
                txqueue = new ArrayBlockingQueue<String>(64);
                shutdownWhenInactiveDefault = true;
                typeid = NETWORX;
            } else if (DriversWrapper.isDriver(type)) {
                try {
                    if (port == 0) { port = DriversWrapper.myDefaultSocketPort(type); }
                    socketaddr = new InetSocketAddress(addr, port);
                    if (socketaddr.isUnresolved()) {
                        comm = new String(addr);
                        socketaddr = null;
                    }
                    int qsize = DriversWrapper.myCommandsQueueSize(type);
                    if (qsize > 0) { txqueue = new ArrayBlockingQueue<String>(qsize); }
                    shutdownWhenInactiveDefault = DriversWrapper.myShutdownWhenSlave(type);
                    typeid = USERDRIVER;
                    DriversWrapper.register(name, type);
                } catch (Exception e) { return(-3); }
            } else { return(-1); }
        } catch (Exception e) { return(0); }

        // All vectors are appended in one synchronized block so they stay aligned. ioServersIndex
        // records ioServers.size() before the final ioServers.add, so that add has to stay last
        // for the recorded index to equal the new server's position.
        synchronized (ioServers) {
            ioServersComm.add(comm);
            ioServersHost.add(host);
            ioServersPort.add(Integer.valueOf(port));
            ioServersTCPAddress.add(socketaddr);
            ioServersUser.add(user);
            ioServersPassword.add(password);
            ioServersOptions.add(options);
            ioServersCounter.add(Integer.valueOf(0));
            ioServersControl.add(Integer.valueOf(0));
            // An empty flag takes the driver default; any other text goes through
            // Boolean.parseBoolean, so only true in any case yields true.
            ioServersShutdownWhenInactive.add(Boolean.valueOf(shutdowninactive.length() == 0 ? shutdownWhenInactiveDefault : Boolean.parseBoolean(shutdowninactive)));
            ioServersName.add(name);
            ioServersType.add(Integer.valueOf(typeid));
            // The type name is stored lower-cased, so ioServersGetTypeByName returns it in lower
            // case.
            ioServersTypeName.add(type.toLowerCase());
            ioServersIndex.put(name, Integer.valueOf(ioServers.size()));
            ioQueueTx.add(txqueue);
            ioServers.add(name);
        }

        return(1);
    }

    /**
    * Add requested async Web objects definition for a given driver.
    *
    * @param ioservertype IO Server type name.
    * @param objects array of initial strings containing Web object definitions for a requesting page.
    */

    static void addWebObjects(String ioservertype, String[] objects) { if (objects != null) { WebObjects.put(ioservertype, objects); } }

    /**
    * Add Counter DataLogger.
    *
    * @param id DataLogger symbolic reference.
    * @param decimals number of digits after decimal point in rates.
    * @param resolution integer base resolution for integer values before division.
    * @param varSet comma or space separated list of non-Unicode string variables to be logged, or null if ONLY counter is logged.
    * @param hourInterval hour interval from 0 to 23 for day consolidation.
    * @param hourConsolidationFactor number of days before hour consolidation.
    * @param maxDelta maximum threshold in counter increments per second or register rolling.
    * @param upperLimit maximum theoretical value of counter increments.
    * @param separateCharts defines whether separate charts should be created.
    * @param slotAlign defines whether logging in slots must be aligned at slot boundaries.
    * @param ratesLogFile defines the prefix path of the rates log file.
    */

    public static void addCounterDatalogger(String id, String decimals, String resolution, String varSet, String hourInterval, String hourConsolidationFactor, String maxDelta, String upperLimit, String separateCharts, String slotAlign, String ratesLogFile) throws Exception {
        // Logs the start and delegates; any exception from DataLogger propagates to the caller.
        raldabex.messageLog("Starting Counter Datalogger [" + id + "]");
        DataLogger.addCounterDatalogger(id, decimals, resolution, varSet, hourInterval, hourConsolidationFactor, maxDelta, upperLimit, separateCharts, slotAlign, ratesLogFile);
    }

    /**
    * Add Range DataLogger.
    *
    * @param id DataLogger symbolic reference.
    * @param decimals number of digits after decimal point in rates.
    * @param resolution integer base resolution for integer values before division.
    * @param varSet comma or space separated list of non-Unicode string variables to be logged, or null if ONLY counter is logged.
    * @param hourInterval hour interval from 0 to 23 for day consolidation.
    * @param hourConsolidationFactor number of days before hour consolidation.
    * @param counterRange maximum theoretical value of counter increments.
    * @param counterOrigin origin set for translation as value or 'AVERAGE'.
    * @param outOfRangeMode policy to apply to new values when out of an established range in dynamic range mode: CLAMP, RATCHET or INCREASE.
    */

    public static void addRangeDatalogger(String id, String decimals, String resolution, String varSet, String hourInterval, String hourConsolidationFactor, String counterRange, String counterOrigin, String outOfRangeMode) throws Exception {
        // Logs the start and delegates; exceptions propagate to the caller as for counter
        // dataloggers.
        raldabex.messageLog("Starting Range Datalogger [" + id + "]");
        DataLogger.addRangeDatalogger(id, decimals, resolution, varSet, hourInterval, hourConsolidationFactor, counterRange, counterOrigin, outOfRangeMode);
    }

    /**
    * Stops an I/O Server.
    *
    * @param name server name.
    * @return -1 if the name cannot be found, 1 otherwise.
    */

    public static int ioServersStop(String name) {
        // Only records the request as 1 in ioServersControl; this method stops nothing itself. An
        // unknown name returns -1.
        Integer idx = ioServersIndex.get(name);

        if (idx == null) {
            return(-1);
        } else {
            synchronized (ioServers) {
                ioServersControl.setElementAt(Integer.valueOf(1), idx);
            }
        }

        return(1);
    }

    /**
    * Restarts an I/O Server.
    *
    * @param name server name.
    * @return -1 if the name cannot be found, 1 otherwise.
    */

    public static int ioServersRestart(String name) {
        Integer idx = ioServersIndex.get(name);

        if (idx == null) {
            return(-1);
        } else {
            synchronized (ioServers) {
                // Records 2 at the server index; like ioServersStop, acting on the value happens
                // elsewhere.
                ioServersControl.setElementAt(Integer.valueOf(2), idx);
            }
        }

        return(1);
    }

    /**
    * Returns I/O server type by name.
    *
    * @param name Server name.
    * @return server type name.
    */

    public static String ioServersGetTypeByName(String name) {
        // Looks the name up in ioServersName, so the first server with that name wins; camera
        // entries share the plain camera name. An unknown name gives index -1, whose elementAt
        // throws and yields null.
        try { return(ioServersTypeName.elementAt(ioServersName.indexOf(name))); }
        catch(Exception e) { return(null); }
    }

    /**
    * Returns I/O server name by index.
    *
    * @param index integer index of the server.
    * @return server name.
    */

    public static String ioServersGetName(int index) {
        // An out-of-range index returns the index itself as text, so 7 gives the string 7.
        try { return(ioServersName.elementAt(index)); }
        catch(Exception e) { return(Integer.toString(index)); }
    }

    /**
    * Returns Camera index by name.
    *
    * @param name Camera name.
    * @return -1 if the name cannot be found, the index of the first matching element otherwise.
    */

    public static int getCameraIndex(String name) {
        // Vector.indexOf already returns -1 when the name is absent.
        try { return(Cameras.indexOf(name)); }
        catch(Exception e) { return(-1); }
    }

    /**
    * Returns Camera name by index.
    *
    * @param index integer index of the Camera.
    * @return Camera name.
    */

    public static String getCameraName(int index) {
        // Same fallback as ioServersGetName: an unknown index comes back as its own text.
        try { return(Cameras.elementAt(index)); }
        catch(Exception e) { return(Integer.toString(index)); }
    }

    /**
    * Returns Location index by InetAddress.
    *
    * @param address InetAddress.
    * @return -1 if the address cannot be found, the index of the first matching element otherwise.
    */

    public static int getLocationIndex(InetAddress address) {
        // Matches by InetAddress equality against the configured IPs, returning the first
        // position.
        try { return(LocationIP.indexOf(address)); }
        catch(Exception e) { return(-1); }
    }

    /**
    * Returns Location index by BSSID.
    *
    * @param bssid string containing the BSSID.
    * @return -1 if the address cannot be found, the index of the first matching element otherwise.
    */

    public static int getLocationIndex(String bssid) {
        // A null argument matches the first base without a BSSID, since Vector.indexOf compares
        // null with null.
        try { return(LocationBSSID.indexOf(bssid)); }
        catch(Exception e) { return(-1); }
    }

    /**
    * Returns Location name by index.
    *
    * @param index integer index of the Location.
    * @return Location name.
    */

    public static String getLocationName(int index) {
        // Returns null for an out-of-range index.
        try { return(Locations.elementAt(index)); }
        catch(Exception e) { return(null); }
    }

    /**
    * Check availability of LocationBase BSSID.
    *
    * @param index integer index of the Location.
    * @return false if no BSSID is associated.
    */

    public static boolean checkLocationBSSID(int index) {
        // false both for an out-of-range index and for a base configured without a BSSID.
        try { if (LocationBSSID.elementAt(index) != null) { return(true); } else { return(false); } }
        catch(Exception e) { return(false); }
    }

    /**
    * Returns IRTrans Server IP address by name.
    *
    * @param name IRTrans Server name.
    * @return IRTrans Server IP address.
    */

    public static String getIRTransIP(String name) {
        // An unknown name gives -1, which makes elementAt throw, so null is returned.
        try { return(IRTransIP.elementAt(IRTrans.indexOf(name))); }
        catch(Exception e) { return(null); }
    }

    /**
    * Returns IRTrans Server IP address by index.
    *
    * @param index integer index of the IRTrans Server.
    * @return IRTrans Server IP address.
    */

    public static String getIRTransIP(int index) {
        // Returns null for an out-of-range index.
        try { return(IRTransIP.elementAt(index)); }
        catch(Exception e) { return(null); }
    }

    /**
    * Returns IRTrans Server Name by index.
    *
    * @param index integer index of the IRTrans Server.
    * @return IRTrans Server name.
    */

    public static String getIRTransName(int index) {
        // An unknown index comes back as its own text.
        try { return(IRTrans.elementAt(index)); }
        catch(Exception e) { return(Integer.toString(index)); }
    }

    /**
    * Returns IRTrans Server index by name.
    *
    * @param name IRTrans Server name.
    * @return -1 if the name cannot be found, the index of the first matching element otherwise.
    */

    public static int getIRTransIndex(String name) {
        // -1 when the name is absent.
        try { return(IRTrans.indexOf(name)); }
        catch(Exception e) { return(-1); }
    }

    /**
    * Returns DMX Server name by index.
    *
    * @param index integer index of the DMX Server.
    * @return DMX Server name.
    */

    public static String getDMXName(int index) {
        // An unknown index comes back as its own text.
        try { return(dmxServers.elementAt(index)); }
        catch(Exception e) { return(Integer.toString(index)); }
    }

    /**
    * Returns Slim Devices client id by name.
    *
    * @param name Slim Devices client name.
    * @return client id.
    */

    public static String getSlimPlayerId(String name) {
        // An unknown name gives -1, which makes elementAt throw, so null is returned.
        try { return(slimPlayersId.elementAt(slimPlayers.indexOf(name))); }
        catch(Exception e) { return(null); }
    }

    /**
    * Returns Slim Devices client id by index.
    *
    * @param index integer index of the client.
    * @return client id.
    */

    public static String getSlimPlayerId(int index) {
        // Returns null for an out-of-range index.
        try { return(slimPlayersId.elementAt(index)); }
        catch(Exception e) { return(null); }
    }

    /**
    * Returns Slim Devices client name by index.
    *
    * @param index integer index of the client.
    * @return client name.
    */

    public static String getSlimPlayerName(int index) {
        // Returns null for an out-of-range index.
        try { return(slimPlayers.elementAt(index)); }
        catch(Exception e) { return(null); }
    }

    /**
    * Returns Slim Devices client name index by name.
    *
    * @param name client name.
    * @return -1 if the name cannot be found, the index of the first matching element otherwise.
    */

    public static int getSlimPlayerIndex(String name) { return(slimPlayers.indexOf(name)); }

    /**
    * Returns Slim Devices client name index by clientid.
    *
    * @param id client id.
    * @return -1 if the name cannot be found, the index of the first matching element otherwise.
    */

    public static int getSlimPlayerIndexById(String id) { return(slimPlayersId.indexOf(id)); }

    /**
    * Returns Slim Devices client screen saver life length.
    *
    * @param index integer index of the client.
    * @return client screen saver timeout.
    */

    public static int getSlimPlayerScreenSaverTime(int index) {
        // -1 for an unknown index, the same value a player holds before any time is set.
        try { return(slimPlayersScreenSaverTime.elementAt(index).intValue()); }
        catch(Exception e) { return(-1); }
    }

    /**
    * Sets Slim Devices client screen saver life length.
    *
    * @param index integer index of the client.
    * @param time screen saver timeout.
    * @return 0 on success, -1 on failure.
    */

    public static int setSlimPlayerScreenSaverTime(int index, int time) {
        try {
            // Returns -1 when the index is out of range.
            slimPlayersScreenSaverTime.setElementAt(Integer.valueOf(time), index);
            return(0);
        } catch(Exception e) { return(-1); }
    }

    /**
    * Returns number of Slim Devices clients.
    *
    * @return number of clients.
    */

    public static int getSlimPlayersNumber() { return(slimPlayersId.size()); }

    /**
    * Check whether monitored files changed.
    *
    * @return true if a monitored file changed.
    */

    public static boolean autoKillFilesCheck() {
        // Compares each file's current modification time with the recorded one and returns at the
        // first difference; a missing file, time 0, is never reported. Recorded times are not
        // updated here, so the same change is reported again until autoKillFilesReset runs.
        long t, tf;

        try {
            for (int i=0; i<AutoKillFiles.size(); i++) {
                File f = new File(AutoKillFiles.elementAt(i));
                tf = f.lastModified();
                t = AutoKillFilesTime.elementAt(i).longValue();
                if (tf > 0 && t != tf) {
                    // A changed raldabex.jar is reported only if it opens as a jar; if it cannot
                    // be opened, JarFile throws and the check returns false without looking at the
                    // remaining files.
                    if (f.getName().equalsIgnoreCase("raldabex.jar")) {
                        JarFile j = new JarFile(f, false, JarFile.OPEN_READ);
                        j.close();
                        return(true);
                    }

                    return(true);
                }
            }
        } catch(Exception e) { return(false); }

        return(false);
    }

    /**
    * Reset monitored file.
    *
    * @param name file to reset.
    */

    public static void autoKillFilesReset(String name) {
        try {
            int i = AutoKillFiles.indexOf(name);

            // Refreshes the baseline for one named file so autoKillFilesCheck stops reporting it;
            // unknown names are ignored.
            if (i != -1) { AutoKillFilesTime.set(i, Long.valueOf(new File(AutoKillFiles.elementAt(i)).lastModified())); }
        } catch(Exception e) { }
    }

    /**
    * Trusted Net computation from current host IP addresses.
    *
    */

    static void setLocalTrustedNet() {
        String ranges = "";

        // Does nothing unless trustedNetLocal is set. Only 4-byte IPv4 addresses on non-loopback
        // interfaces with a prefix length above 1 contribute a range.
        if (trustedNetLocal) {
            try {
                Enumeration<NetworkInterface> n = NetworkInterface.getNetworkInterfaces();

                while (n.hasMoreElements()) {
                    NetworkInterface iface = n.nextElement();

                    if (!iface.isLoopback()) {
                        List<InterfaceAddress> interfaces = iface.getInterfaceAddresses();

                        for (int i=0; i<interfaces.size(); i++) {
                            InterfaceAddress address = interfaces.get(i);
                            byte[] addressBytes = address.getAddress().getAddress();

                            if ( addressBytes.length == 4 ) {
                                short netlen = address.getNetworkPrefixLength();

                                if (netlen > 1) {
                                    BitSet lobits = new BitSet(32);
                                    BitSet hibits = new BitSet(32);

                                    for (int octet=0; octet<4; octet++) {
                                        for (int bit=7; bit>=0; bit--) {
                                            // Bit index 31 is the top bit of the first octet and 0
                                            // the bottom bit of the last, the same mapping
                                            // bitSetToInternetAddress reads back. With prefix
                                            // length 24, indexes 8 to 31 are network bits.
                                            int index = (3 - octet) * 8 + bit;
                                            if (index > 31 - netlen) {
                                                // network prefix bit: copied into both range bounds
                                                if ((addressBytes[octet] & (1 << bit)) != 0) {
                                                    lobits.set(index);
                                                    hibits.set(index);
                                                }
                                            } else {
                                                // host bit: set only in the upper bound
                                                hibits.set(index);
                                            }
                                        }
                                    }

                                    // With a /24 prefix the low bound has a last octet of 0 and
                                    // the high bound 255, giving one low-high pair per interface
                                    // address.
                                    String range = bitSetToInternetAddress(lobits) + "-" + bitSetToInternetAddress(hibits);

                                    // Duplicates are skipped by a substring test on the text built
                                    // so far, and ranges are joined with commas.
                                    if (!ranges.contains(range)) {
                                        if (ranges.length() > 0) { ranges += ","; }
                                        ranges += range;
                                    }
                                }
                            }
                        }
                    }
                }

                // trustedNet is replaced only after all interfaces are scanned; an exception
                // leaves it unchanged.
                trustedNet = ranges;
            } catch (Exception e) { return; }
        }
    }

    /**
    * Convert a BitSet to a full internet address with octets separated by dots.
    *
    * @param bits input BitSet flow.
    * @return string containing the resulting internet address.
    */

    private static String bitSetToInternetAddress(BitSet bits) {
        StringBuffer sb = new StringBuffer();

        // Reads 8 bits per octet from the top index down, octet 0 using indexes 31 to 24, and
        // joins the four decimal values with dots; an empty BitSet gives four zero octets.
        for (int octet=0; octet<4; octet++) {
            int value = 0;

            for (int bit=7; bit>=0; bit--) {
                int index = (3 - octet) * 8 + bit;
                if (bits.get(index)) { value+= (1 << bit); }
            }

            if (octet > 0) { sb.append('.'); }
            sb.append(value);
        }

        return(sb.toString());
    }
}
