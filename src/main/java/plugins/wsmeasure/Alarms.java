/*
 * Detects device alarms on each scheduled poll, stores them as encoded text rows in an alarms
 * table, sends notifications and serves the stored list to callers. init loads the localized
 * labels, prepares the four statements once and then registers polling with the scheduler. polling
 * reads breaker and PFC states sensor by sensor and raises an alarm only when a state turns from
 * false to true, as tracked in alarmsCache. It also reads the alarm log of each XEM0020 interface,
 * using emsInterfaceHeader to tell new entries from ones already seen. Every alarm is one
 * space-separated string of date, time, sensor id, encoded name, address, encoded gateway name,
 * encoded gateway address, type and encoded text. alert, selectAllAlarms and the stored rows all
 * read these fields by position.
 */
package plugins.wsmeasure;

import com.raldabex.RaldabexFile;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class Alarms {

    /**
     * Localized label texts loaded by init, looked up by key when alarm texts and alert messages
     * are built; init sets it to null when loading fails.
     */
    private static Properties ptxt = null;
    /**
     * Guards the one-time part of init, so repeated init calls reload texts and telegram settings
     * but do not prepare the statements or register polling twice.
     */
    private static boolean initialized = false;

    /**
     * Maps an interface id "gatewayaddress:interfaceAddress" to the encoded newest log record seen
     * on that interface, so polling can tell which records are new.
     */
    private static Hashtable<String,String> emsInterfaceHeader = new Hashtable<>();
    /**
     * Last known state per "sensorid.alarmkey"; an alarm is raised only on a change from a stored
     * false to true, so a missing entry just records the first reading.
     */
    private static Hashtable<String,Boolean> alarmsCache = new Hashtable<>();
    /**
     * Statements prepared once in init on the shared database connection and reused by every call;
     * the alarm timestamp ts is the row key for update and delete.
     */
    private static PreparedStatement alarmsselectstmt;
    private static PreparedStatement alarmsinsertstmt;
    private static PreparedStatement alarmsupdatestmt;
    private static PreparedStatement alarmsdeletestmt;

    /**
     * Each call reloads the text file chosen by the current locale id and copies non-empty
     * telegram settings from stored variables. Only the first successful call prepares the
     * statements.
     */
    public static void init() {
        try {
            String language = user.localeToId();
            ptxt = new Properties();
            RaldabexFile f = new RaldabexFile("plugins/wsmeasure/resources/alarms/", "text_" + language + ".txt");
            ByteArrayInputStream bis = new ByteArrayInputStream(f.getBytes());
            ptxt.load(bis);
            bis.close();
            String telegramPassword = user.varGet("telegrampassword!");
            if (telegramPassword != null && telegramPassword.length() > 0) {
                user.ioSet("telegram.password", telegramPassword);
            }
            String telegramToken = user.varGet("telegramtoken!");
            if (telegramToken != null && telegramToken.length() > 0) {
                user.ioSet("telegram.token", telegramToken);
            }
            // Statements are prepared before consolidate, which uses the delete statement, and
            // before the scheduler is registered, so polling never runs with unprepared
            // statements.
            if (!initialized) {
                alarmsselectstmt = user.databaseConnection.prepareStatement("select ts, data, acknowledged from alarms order by data desc limit 200");
                alarmsinsertstmt = user.databaseConnection.prepareStatement("insert into alarms (ts, data, acknowledged) values (?, ?, ?)");
                alarmsupdatestmt = user.databaseConnection.prepareStatement("update alarms set acknowledged = ? where ts = ?");
                alarmsdeletestmt = user.databaseConnection.prepareStatement("delete from alarms where ts < ?");
                consolidate();
                user.schedulerRegister("alarms", "polling", 10000);
                initialized = true;
            }
        } catch (Exception e) {
            user.errorLog("ALARMS: INIT EXCEPTION: " + e.getMessage());
            // Leaves labels unset after a failure; if it happens before initialized is set, a
            // later init call retries the one-time setup as well.
            ptxt = null;
        }
    }

    /**
     * Runs on the scheduler. The first loop handles breaker and PFC sensors directly and only
     * collects XEM0020 interfaces; the second loop reads each collected interface's alarm log
     * once. now is raised by one before each sensor alarm so that alarms in one poll get distinct
     * ts keys.
     */
    public static void polling() {
        // Built fresh on each poll, so only interfaces of currently enabled sensors on enabled
        // gateways are read.
        Hashtable<String,EMSInterface> emsInterfaceList = new Hashtable<>();
        long now = System.currentTimeMillis();
        // Records the step in progress so the single catch at the end can log where the poll
        // stopped; any uncaught exception ends the whole poll.
        String stage = "init";
        try {

            // SENSORS POLLING

            Enumeration<Integer> e = Polling.sensorCache.keys();
            while (e.hasMoreElements()) {
                Integer k = e.nextElement();
                SensorCache sensor = Polling.sensorCache.get(k);
                if (sensor.enabled) {
                    stage = "fetch sensor data: " + sensor.sensorid;

                    // XEM0020

                    if (sensor.modelid == 62 || sensor.modelid == 190) {
                        if (Polling.gatewayCache.get(sensor.gatewayid).enabled) {
                            int interfaceAddress = EMS.getInterfaceAddress(sensor);
                            String interfaceId = sensor.gatewayaddress + ":" + interfaceAddress;
                            if (emsInterfaceList.containsKey(interfaceId) == false) {
                                emsInterfaceList.put(interfaceId, new EMSInterface(interfaceAddress, sensor.gatewayname, sensor.gatewayaddress));
                            }
                        }
                        // Skips the per-sensor checks below for these models whether or not the
                        // gateway is enabled.
                        continue;
                    }

                    // DMX3

                    if (sensor.modelid == 20) {
                        // A null reading means no data this round and leaves the cached state
                        // untouched; the value -1 counts as tripped.
                        Integer v = DMX3.readBreakerState(sensor.gatewayaddress, sensor.address);
                        if (v != null) {
                            String cak = sensor.sensorid + ".tripped";
                            Boolean cav = alarmsCache.get(cak);
                            Boolean av = v == -1;
                            alarmsCache.put(cak, av);
                            // Example: reading 0 stores false; a later reading -1 finds cav false
                            // and av true, so one alarm is inserted. Further -1 readings find cav
                            // true and insert nothing until the state drops back to false.
                            if (cav != null && av == true && cav == false) {
                                now++;
                                String encodedAlarm = alarmsEncoder(sensor, "breaker_tripped", "statechanges", now);
                                alarmsinsertstmt.setLong(1, now);
                                alarmsinsertstmt.setString(2, encodedAlarm);
                                alarmsinsertstmt.setBoolean(3, false);
                                try {
                                    alarmsinsertstmt.execute();
                                    alert(encodedAlarm);
                                    user.varSet("$alarm", encodedAlarm);
                                } catch (SQLException e1) {
                                    // Restores the previous state when the insert fails, so the
                                    // same transition is seen again and retried on the next poll.
                                    alarmsCache.put(cak, cav);
                                    user.errorLog("ALARMS: INSERT EXCEPTION [" + cak + "]: " + e1.getMessage());
                                }
                            }
                        }
                        continue;
                    }

                    // DPX3

                    if (sensor.modelid == 21) {
                        Integer v = DPX3.readBreakerState(sensor.gatewayaddress, sensor.address);
                        if (v != null) {
                            String cak = sensor.sensorid + ".tripped";
                            Boolean cav = alarmsCache.get(cak);
                            Boolean av = v == -1;
                            alarmsCache.put(cak, av);
                            if (cav != null && av == true && cav == false) {
                                now++;
                                String encodedAlarm = alarmsEncoder(sensor, "breaker_tripped", "statechanges", now);
                                alarmsinsertstmt.setLong(1, now);
                                alarmsinsertstmt.setString(2, encodedAlarm);
                                alarmsinsertstmt.setBoolean(3, false);
                                try {
                                    alarmsinsertstmt.execute();
                                    alert(encodedAlarm);
                                    user.varSet("$alarm", encodedAlarm);
                                } catch (SQLException e1) {
                                    alarmsCache.put(cak, cav);
                                    user.errorLog("ALARMS: INSERT EXCEPTION [" + cak + "]: " + e1.getMessage());
                                }
                            }
                        }
                        continue;
                    }

                    // ALPHA

                    if (user.isPFCModel(sensor.modelid)) {
                        // Model 127 uses the readAlarms8 reader and other PFC models use
                        // readAlarmsX2; each returned key is tracked on its own under
                        // "sensorid.key".
                        Hashtable<String, Boolean> alarms = (sensor.modelid == 127 ? ALPTEC.readAlarms8(sensor.gatewayaddress, sensor.address) : ALPTEC.readAlarmsX2(sensor.gatewayaddress, sensor.address));
                        if (alarms != null) {
                            Enumeration<String> ae = alarms.keys();
                            while (ae.hasMoreElements()) {
                                String aek = ae.nextElement();
                                String cak = sensor.sensorid + "." + aek;
                                Boolean cav = alarmsCache.get(cak);
                                Boolean av = alarms.get(aek);
                                alarmsCache.put(cak, av);
                                // Same edge rule as the breakers: the first sighting of a key only
                                // seeds the cache, and only a false-to-true change is stored and
                                // alerted.
                                if (cav != null && av == true && cav == false) {
                                    now++;
                                    String encodedAlarm = alarmsEncoder(sensor, aek, "pfc", now);
                                    alarmsinsertstmt.setLong(1, now);
                                    alarmsinsertstmt.setString(2, encodedAlarm);
                                    alarmsinsertstmt.setBoolean(3, false);
                                    try {
                                        alarmsinsertstmt.execute();
                                        alert(encodedAlarm);
                                        user.varSet("$alarm", encodedAlarm);
                                    } catch (SQLException e1) {
                                        alarmsCache.put(cak, cav);
                                        user.errorLog("ALARMS: INSERT EXCEPTION [" + cak + "]: " + e1.getMessage());
                                    }
                                }
                            }
                        }
                        continue;
                    }
                }
            }

            // XEM0020 POLLING

            stage = "init interfaces polling";
            Enumeration<String> e1 = emsInterfaceList.keys();
            while (e1.hasMoreElements()) {
                String k = e1.nextElement();
                stage = "polling interface alarms: " + k;
                EMSInterface iface = emsInterfaceList.get(k);

                // LAST ALARM

                byte[] data = user.modbusReadInputRegisters(iface.gatewayaddress, iface.address, 0x2500, 5);
                if (data != null && data.length == 12) {
                    String top = alarmsEncoderEMS(iface.gatewayaddress, data, 2);
                    String topcache = emsInterfaceHeader.get(k);

                    // NEW ALARMS

                    if (top != null && top.equals(topcache) == false) {
                        // Reads 100 registers as 20 records of 10 bytes each at offsets 2, 12, ...
                        // 192, newest first, which gives a reply length of 202.
                        data = user.modbusReadInputRegisters(iface.gatewayaddress, iface.address, 0x2500, 100);
                        if (data != null && data.length == 202) {
                            for (int i = 0; i < 20; i++) {
                                String encodedAlarm = alarmsEncoderEMS(iface.gatewayaddress, data, 2 + (i * 10));
                                if (encodedAlarm != null) {
                                    // Stops at the first record equal to the cached newest one, so
                                    // only records newer than the last poll are stored.
                                    if (encodedAlarm.equals(topcache)) {
                                        break;
                                    }
                                    // The first decodable record becomes the new header even if
                                    // later inserts fail.
                                    if (i == 0) {
                                        emsInterfaceHeader.put(k, encodedAlarm);
                                    }
                                    // Postfix increment: this record uses the current now, then
                                    // now moves on for the next record.
                                    alarmsinsertstmt.setLong(1, now++);
                                    alarmsinsertstmt.setString(2, encodedAlarm);
                                    alarmsinsertstmt.setBoolean(3, false);
                                    try {
                                        alarmsinsertstmt.execute();
                                        // With no cached header, as on the first poll after
                                        // startup, the records are stored without alerts so that
                                        // old log entries do not trigger notifications.
                                        if (topcache != null) {
                                            alert(encodedAlarm);
                                            user.varSet("$alarm", encodedAlarm);
                                        }
                                    } catch (SQLException e2) {
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            user.errorLog("ALARMS: SENSORS POLLING EXCEPTION [" + stage + "]: " + e.getMessage());
        }
    }

    /**
     * Looks up the sensor again by decoded gateway address (field 6) and address (field 4), then
     * sends the message only if the sensor allows alerts and the variable "alerts" plus the alarm
     * type plus "!" is "true". The message is three CRLF-separated lines giving device, alarm text
     * and date and time. Telegram and email are each gated by their own variable. Any exception
     * ends the alert without reaching polling.
     */
    private static void alert(String encodedAlarm) {
        StringBuffer sb = new StringBuffer();
        try {
            String[] alarm = encodedAlarm.split(" ");
            SensorCache sensor = Polling.searchSensorCache(URLDecoder.decode(alarm[6], "UTF-8"), Integer.parseInt(alarm[4]));
            // Field 7 is the type (statechanges, threshold, conferrors, comerrors or pfc), so each
            // type is switched on or off by its own variable, such as alertspfc!.
            if (sensor.noalerts == false && Boolean.parseBoolean(user.varGet("alerts" + alarm[7] + "!"))) {
                sb.append(ptxt.getProperty("alertsdevicelabel"));
                sb.append(": ");
                sb.append(URLDecoder.decode(alarm[3], "UTF-8"));
                sb.append(" (");
                sb.append(URLDecoder.decode(alarm[5], "UTF-8"));
                sb.append(" : ");
                sb.append(alarm[4]);
                sb.append(")\r\n");
                sb.append(ptxt.getProperty("alertsalarmlabel"));
                sb.append(": ");
                sb.append(URLDecoder.decode(alarm[8], "UTF-8"));
                sb.append("\r\n");
                sb.append(ptxt.getProperty("alertstimelabel"));
                sb.append(": ");
                sb.append(alarm[0]);
                sb.append(" ");
                sb.append(alarm[1]);
                String message = sb.toString();
                if (Boolean.parseBoolean(user.varGet("alertstelegramalert!"))) {
                    Reports.sendTelegram(message);
                }
                if (Boolean.parseBoolean(user.varGet("alertsemailalert!"))) {
                    String to = user.varGet("alertsemailaddress!");
                    String subject = user.varGet("alertsemailsubject!");
                    // An empty configured subject falls back to the localized default subject
                    // text.
                    Reports.sendMail(to, subject.length() > 0 ? subject : ptxt.getProperty("alertsemailsubject"), message);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes alarms whose ts is older than the retention window. The long literal keeps the
     * product from overflowing int: 366 * 86400000 = 31,622,400,000 ms, above the int limit, while
     * the small-disk window is 30 days or 2,592,000,000 ms.
     */
    public static void consolidate() {
        long T = (user.smallDisk ? 30 : 366) * 86400000L;
        // Locking the shared statement keeps the parameter set and execute of one caller from
        // interleaving with another's.
        synchronized (alarmsdeletestmt) {
            try {
                alarmsdeletestmt.setLong(1, System.currentTimeMillis() - T);
                alarmsdeletestmt.execute();
            } catch (SQLException e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Returns up to 200 rows ordered by the encoded text, whose leading "yyyy-MM-dd HH:mm:ss"
     * makes text order match time order, newest first. Each row is written as
     * ["ts","on"|"off","date time","name","gateway : address","text"] and rows are joined by
     * commas without outer brackets. An empty table gives "" and any exception gives null.
     */
    public static String selectAllAlarms() {
        StringBuffer sb = new StringBuffer();
        try {
            ResultSet rs = alarmsselectstmt.executeQuery();
            while (rs.next()) {
                String[] data = rs.getString(2).split(" ");
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append("[\"");
                sb.append(rs.getLong(1));
                sb.append("\",\"");
                // An acknowledged alarm is shown as "off" and an open one as "on".
                sb.append(rs.getBoolean(3) ? "off" : "on");
                sb.append("\",\"");
                sb.append(dateFormat(data[0]));
                sb.append(" ");
                sb.append(data[1]);
                sb.append("\",\"");
                // URLEncoder writes spaces as '+', so only that is turned back here; other percent
                // escapes stay as stored.
                sb.append(data[3].replace('+', ' '));
                sb.append("\",\"");
                sb.append(data[5].replace('+', ' '));
                sb.append(" : ");
                sb.append(data[4]);
                sb.append("\",\"");
                sb.append(data[8].replace('+', ' '));
                sb.append("\"]");
            }
            rs.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the acknowledged flag on the row whose ts equals alarmid, the first value in each
     * selectAllAlarms entry. It returns true when the statement runs, whether or not a row
     * matched, and false on SQLException.
     */
    public static boolean setAlarm(String alarmid, boolean acknowledged) {
        synchronized (alarmsupdatestmt) {
            try {
                alarmsupdatestmt.setBoolean(1, acknowledged);
                alarmsupdatestmt.setLong(2, Long.parseLong(alarmid));
                alarmsupdatestmt.execute();
                return true;
            } catch (SQLException e) {
                return false;
            }
        }
    }

    /**
     * Decodes one 10-byte log record at index: bytes 0 to 5 are two-digit year, month, day, hour,
     * minute and second; byte 6 is the sensor address; byte 7 is the group; bytes 8 and 9 are a
     * big-endian unsigned code. The output uses the same field layout as alarmsEncoder, with the
     * record's own date. An unknown group or any exception, such as a sensor not found in the
     * cache, gives null, which callers skip.
     */
    private static String alarmsEncoderEMS(String gateway, byte[] data, int index) {
        StringBuffer sb = new StringBuffer();
        try {
            int address = data[index + 6] & 0xFF;
            SensorCache sensor = Polling.searchSensorCache(gateway, address);
            // Each byte is printed with two digits after a fixed "20", so a year byte of 5 becomes
            // "2005".
            sb.append(String.format("20%02d-%02d-%02d %02d:%02d:%02d",
                    data[index],
                    data[index + 1],
                    data[index + 2],
                    data[index + 3],
                    data[index + 4],
                    data[index + 5]
            ));
            sb.append(' ');
            sb.append(sensor.sensorid);
            sb.append(' ');
            sb.append(URLEncoder.encode(sensor.name, "UTF-8"));
            sb.append(' ');
            sb.append(address);
            sb.append(' ');
            sb.append(URLEncoder.encode(sensor.gatewayname, "UTF-8"));
            sb.append(' ');
            sb.append(URLEncoder.encode(sensor.gatewayaddress, "UTF-8"));
            sb.append(' ');
            switch (data[index + 7]) {
                case 1: // Registro stato sensore
                    // Example: code bytes 0x10 0x00 give 4096; bytes 0x40 0x02 give 16386.
                    switch (toInteger(data, index + 8)) {
                        case 4096: // Variazione stato ingresso 1
                            sb.append("statechanges ");
                            // An optional name stored under "$alarm.s.<sensorid>.i1.name" is shown
                            // in parentheses after the input number.
                            String name = user.varGet("$alarm.s." + sensor.sensorid + ".i1.name");
                            sb.append(URLEncoder.encode(ptxt.getProperty("generic_input") + (name == null ? " 1" : " 1 (" + name + ")"), "UTF-8"));
                            break;
                        case 4097: // Variazione stato ingresso 2
                            sb.append("statechanges ");
                            name = user.varGet("$alarm.s." + sensor.sensorid + ".i2.name");
                            sb.append(URLEncoder.encode(ptxt.getProperty("generic_input") + (name == null ? " 2" : " 2 (" + name + ")"), "UTF-8"));
                            break;
                        case 4098: // Variazione stato ingresso 3
                            sb.append("statechanges ");
                            name = user.varGet("$alarm.s." + sensor.sensorid + ".i3.name");
                            sb.append(URLEncoder.encode(ptxt.getProperty("generic_input") + (name == null ? " 3" : " 3 (" + name + ")"), "UTF-8"));
                            break;
                        case 16384: // Interruttore aperto
                            sb.append("statechanges ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("breaker_open"), "UTF-8"));
                            break;
                        case 16385: // Interruttore chiuso
                            sb.append("statechanges ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("breaker_closed"), "UTF-8"));
                            break;
                        case 16386: // Interruttore scattato
                            sb.append("statechanges ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("breaker_tripped"), "UTF-8"));
                            break;
                        case 20480: // Soglia misura
                            sb.append("threshold ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("measure_threshold"), "UTF-8"));
                            break;
                        case 20490: // Sequenza errata
                            sb.append("conferrors ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("voltage_sequence_error"), "UTF-8"));
                            break;
                        case 28672: // Pre-allarme di dispersione
                            sb.append("conferrors ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("earth_leakage_prealarm"), "UTF-8"));
                            break;
                        case 28673: // Allarme di dispersione (modalita' trifase con mappa)
                            sb.append("conferrors ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("earth_leakage_alarm_three_phase_map"), "UTF-8"));
                            break;
                        case 29184: // Pre-allarme di sovraccarico
                            sb.append("conferrors ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("overload_prealarm"), "UTF-8"));
                            break;
                        case 29185: // Allarme di sovraccarico
                            sb.append("conferrors ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("overload_alarm"), "UTF-8"));
                            break;
                        case 29188: // Allarme sovratemperatura
                            sb.append("conferrors ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("overtemperature_alarm"), "UTF-8"));
                            break;
                        default:
                            sb.append("statechanges ");
                            // Unknown codes keep the group and number in the text, as in
                            // "(1.12345)", so they can still be told apart.
                            sb.append(URLEncoder.encode(ptxt.getProperty("undefined") + " (1." + toInteger(data, index + 8) + ")", "UTF-8"));
                            break;
                    }
                    break;
                case 4: // Registro stato misura
                    // In this group the code is a register address: two holding registers are read
                    // from it on the device and their four bytes, after the 2-byte prefix, are
                    // matched against known values.
                    switch (toLong(user.modbusReadHoldingRegisters(gateway, address, toInteger(data, index + 8), 2), 2)) {
                        case 0x502a: // Limite potenza attiva superato
                            // The shown limit is the integer quotient of the two registers read,
                            // so any fractional part is dropped.
                            int limit = toInteger(user.modbusReadHoldingRegisters(gateway, address, 0x500E, 1), 2) / toInteger(user.modbusReadHoldingRegisters(gateway, address, 0x5008, 1), 2);
                            sb.append("threshold ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("active_power_limit_exceeeded") + ": " + limit, "UTF-8"));
                            break;
                        default:
                            sb.append("threshold ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("undefined") + " (4." + toInteger(data, index + 8) + ")", "UTF-8"));
                            break;
                    }
                    break;
                case 5: // Registro avvisi errori configurazione
                    switch (toInteger(data, index + 8)) {
                        case 1: // Errore di configurazione 1
                            sb.append("conferrors ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("configuration_error_1"), "UTF-8"));
                            break;
                        case 2: // Errore di configurazione 2
                            sb.append("conferrors ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("configuration_error_2"), "UTF-8"));
                            break;
                        case 3: // Errore di comunicazione
                            sb.append("comerrors ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("communication_error"), "UTF-8"));
                            break;
                        case 4: // Funzione duplicata
                            sb.append("conferrors ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("duplicate_function"), "UTF-8"));
                            break;
                        case 5: // Limite dispositivi superato
                            sb.append("conferrors ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("device_limit_exceeeded"), "UTF-8"));
                            break;
                        default:
                            sb.append("conferrors ");
                            sb.append(URLEncoder.encode(ptxt.getProperty("undefined") + " (5." + toInteger(data, index + 8) + ")", "UTF-8"));
                            break;
                    }
                    break;
                default:
                    user.errorLog("ALARMS: ALARMSENCODEREMS ERROR [" + gateway + "]: unknown group: " + data[index + 7]);
                    return null;
            }
            return sb.toString();
        } catch (Exception e) {
            user.errorLog("ALARMS: ALARMSENCODEREMS EXCEPTION [" + gateway + "]: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds an alarm string for a polled sensor using the given timestamp as the date in the
     * default time zone. The text comes from a property chosen by model: the key itself for models
     * 20 and 21, or the key prefixed with "alptecx2_" or "alptec8_". A missing property falls back
     * to the bare key, and other models get "---". Any exception, such as a null name, gives null.
     */
    private static String alarmsEncoder(SensorCache sensor, String alarmKey, String type, long timestamp) {
        StringBuffer sb = new StringBuffer();
        try {
            sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timestamp));
            sb.append(' ');
            sb.append(sensor.sensorid);
            sb.append(' ');
            sb.append(URLEncoder.encode(sensor.name, "UTF-8"));
            sb.append(' ');
            sb.append(sensor.address);
            sb.append(' ');
            sb.append(URLEncoder.encode(sensor.gatewayname, "UTF-8"));
            sb.append(' ');
            sb.append(URLEncoder.encode(sensor.gatewayaddress, "UTF-8"));
            sb.append(' ');
            sb.append(type);
            sb.append(' ');
            switch (sensor.modelid) {
                case 20:    // DMX3
                case 21:    // DPX3
                    sb.append(URLEncoder.encode(ptxt.getProperty(alarmKey, alarmKey), "UTF-8"));
                    break;
                case 124:  // ALPHA X2
                case 125:
                case 126:
                    sb.append(URLEncoder.encode(ptxt.getProperty("alptecx2_" + alarmKey, alarmKey), "UTF-8"));
                    break;
                case 127:  // ALPHA 8
                    sb.append(URLEncoder.encode(ptxt.getProperty("alptec8_" + alarmKey, alarmKey), "UTF-8"));
                    break;
                default:
                    sb.append("---");
                    break;
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the cached states of a PFC sensor to false, 13 keys a0 to a12 for models 124 to 126 and
     * 30 keys a0 to a29 for model 127. A later true reading then counts as a transition and raises
     * an alarm instead of only seeding the cache. Other models are left alone, and a lookup
     * failure is ignored.
     */
    public static void cacheReset(String gatewayAddress, int sensorAddress) {
        try {
            SensorCache sensor = Polling.searchSensorCache(gatewayAddress, sensorAddress);
            switch (sensor.modelid) {
                case 124:  // ALPHA X2
                case 125:
                case 126:
                    for (int i = 0; i <= 12; i++) {
                        alarmsCache.put(sensor.sensorid + ".a" + i, false);
                    }
                    break;
                case 127:
                    for (int i = 0; i <= 29; i++) {
                        alarmsCache.put(sensor.sensorid + ".a" + i, false);
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads 4 bytes from index as an unsigned big-endian value, narrowed to int.
     */
    private static int toLong(byte[] data, int index) {
        return decodeInteger(data, index, 4, false).intValue();
    }

    /**
     * Reads 2 bytes from index as an unsigned big-endian value, 0 to 65535.
     */
    private static int toInteger(byte[] data, int index) {
        return decodeInteger(data, index, 2, false).intValue();
    }

    /**
     * Copies length bytes from index, or uses the whole array when index and length are both 0.
     * Unsigned mode returns the plain magnitude. Signed mode treats the top bit as a sign flag
     * over the remaining magnitude, so 0x80 0x05 gives -5 rather than a two's-complement value.
     * Any exception gives null.
     */
    private static BigInteger decodeInteger(byte[] data, int index, int length, boolean signed) {
        try {
            // copyOfRange pads with zeros when index + length runs past the end, and throws only
            // when index itself lies beyond the array.
            byte[] d = (index == 0 && length == 0 ? data : Arrays.copyOfRange(data, index, index + length));
            if (signed) {
                if ((d[0] & 0x80) != 0) {
                    d[0] &= 0x7F;
                    return new BigInteger(-1, d);
                } else {
                    return new BigInteger(d);
                }
            } else {
                return new BigInteger(1, d);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts a 10-character date with dashes either at positions 2 and 5 (day first) or at 4 and
     * 7 (year first). It writes the date day first for the "it" and "fr" locale ids and year first
     * otherwise. Any other input comes back unchanged.
     */
    private static String dateFormat(String date) {
        String languageId = user.localeToId();
        StringBuffer sb = new StringBuffer();
        try {
            String y, m, d;
            if (date.length() == 10 && date.charAt(2) == '-' && date.charAt(5) == '-') {
                y = date.substring(6, 10);
                m = date.substring(3, 5);
                d = date.substring(0, 2);
            } else if (date.length() == 10 && date.charAt(4) == '-' && date.charAt(7) == '-') {
                y = date.substring(0, 4);
                m = date.substring(5, 7);
                d = date.substring(8, 10);
            } else {
                return date;
            }
            // For these two locale ids a year-first value is reversed to day-month-year; for all
            // others a day-first value is reversed to year-month-day.
            if (languageId.equals("it") || languageId.equals("fr")) {
                sb.append(d);
                sb.append('-');
                sb.append(m);
                sb.append('-');
                sb.append(y);
            } else {
                sb.append(y);
                sb.append('-');
                sb.append(m);
                sb.append('-');
                sb.append(d);
            }
            return sb.toString();
        } catch (Exception e) {
            return date;
        }
    }

}
