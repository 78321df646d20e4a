/*
 * Runs a LoRaWAN network-server driver that talks to packet-forwarding gateways over UDP (protocol
 * version 2), decodes device uplinks and sends queued unconfirmed downlinks. init reads the config
 * and lorawan.ini into the gateway and device maps and opens the socket. loop then receives one
 * datagram at a time through processPacket and serves the class C queues. Uplinks go processPacket
 * → processPushData → processDeviceUplinkData, which checks MIC and frame counters and publishes
 * the results; devices that return a valid frame then get a class A downlink through
 * processDownlinkQueue, which retries until a TX_ACK arrives or attempts run out. One byte buffer
 * serves reception and every reply, so a received packet must be fully read before any send
 * rewrites it.
 */
package drivers.lorawan;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import drivers.lorawan.model.DataPayload;
import drivers.lorawan.model.Direction;
import drivers.lorawan.model.FHDR;
import drivers.lorawan.model.FRMPayload;
import drivers.lorawan.model.MType;
import drivers.lorawan.model.MacPayload;
import drivers.lorawan.model.MalformedPacketException;
import drivers.lorawan.model.PhyPayload;
import drivers.lorawan.model.ProprietaryPayload;
import drivers.lorawan.model.RFUPayload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Driver extends driverBase {

    public static final String WEBOBJECTS[] = new String[] {};

    public static final int DEFAULTSOCKETPORT = 0;

    public static final int COMMANDSQUEUESIZE = 256;
    public static final boolean SHUTDOWNWHENSLAVE = true;

    /**
     * Packet identifiers of the gateway UDP protocol; byte 3 of every datagram carries one, after
     * the version byte and the two token bytes.
     */
    private static final byte PKT_ID_PUSH_DATA = 0x00;
    private static final byte PKT_ID_PUSH_ACK = 0x01;
    private static final byte PKT_ID_PULL_DATA = 0x02;
    private static final byte PKT_ID_PULL_RESP = 0x03;
    private static final byte PKT_ID_PULL_ACK = 0x04;
    private static final byte PKT_ID_TX_ACK = 0x05;

    /**
     * Minimum wait in milliseconds between two sends of the same downlink item; an item without a
     * successful TX_ACK by then is resent or, when out of attempts, dropped.
     */
    private static final long TX_ACK_TIMEOUT = 1000L;

    private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Set to the Driver whose init last ran, before lorawan.ini is read, so it is already assigned
     * when Gateway and Device objects are built.
     */
    public static Driver INSTANCE;

    private final File iniFile = new File("lorawan.ini");
    /**
     * Taken at the end of init; loop compares it with the current value to force a restart.
     * File.lastModified returns 0 for a missing file, so creating the file later also triggers a
     * restart.
     */
    private long iniFileTs;

    String name;

    private boolean online;
    private DatagramSocket socket;
    /**
     * The single buffer for every received datagram and every reply, so a packet's contents must
     * be used up before anything writes into it.
     */
    private byte[] buf = new byte[4096];

    public Map<String, Gateway> gateways;
    public Map<String, Device> devices;

    /**
     * When set, unknown gateways or device addresses are added on first contact instead of
     * ignored; init turns both on when lorawan.ini defines nothing.
     */
    public boolean discoveryGws;
    public boolean discoveryDevs;

    private boolean debug = false;

    /**
     * Transmit power put in each txpk as "powe"; values of 0 or below leave the field out.
     */
    private int downlinkPower = -1;

    /**
     * Their classes are registered with MType in init so that proprietary and RFU frames map to
     * these types when parsed.
     */
    private final ProprietaryPayload nullProprietaryPayloadMapper = new NullProprietaryPayload();
    private final RFUPayload nullRfuPayloadMapper = new NullRFUPayload();

    /**
     * Source of the two-byte tokens that tie a PULL_RESP to its TX_ACK.
     */
    private final Random random = new Random();

    /**
     * Static, so the count of reserved I/O slots is shared by every Driver in the JVM and outlives
     * the restart of one instance.
     */
    private static int ioLimitsReserved = 0;

    /**
     * Any failure is logged, end is called and false is returned, so callers never see an
     * exception from here.
     */
    public boolean init(String name, HashMap<String, String> config) {
        super.init(name);

        this.name = name;

        try {
            // read parameters
            try {
                // Boolean.parseBoolean returns false for null or any text other than "true"
                // ignoring case, so a missing key leaves debug off.
                debug = Boolean.parseBoolean(config.get("debug"));
            } catch (Exception ex) {
            }

            gateways = new ConcurrentHashMap<>();
            devices = new ConcurrentHashMap<>();

            INSTANCE = this;

            loadIniFile();

            _DEBUGln("Gateways: " + gateways);
            _DEBUGln("Devices: " + devices);
            // Requests only the missing slots and adds whatever the request returns to the static
            // reserve; if the reserve still falls short, init fails. Example: 3 gateways, 1
            // reserved, the request for 2 returns 1, so the reserve is 2 < 3, error.iolimit
            // becomes 1 and init fails.
            if (gateways.size() > ioLimitsReserved) {
                ioLimitsReserved += ioLimitsReservationRequest(gateways.size() - ioLimitsReserved);
                if (gateways.size() > ioLimitsReserved) {
                    ioWrite("error.iolimit", "1", false);
                    throw new Exception("I/O limit exceeded");
                }
            }
            ioWrite("error.iolimit", "0", false);

            if (gateways.isEmpty() && devices.isEmpty()) {
                discoveryGws = true;
                discoveryDevs = true;
            }

            MType.setProprietaryPayloadMapper(nullProprietaryPayloadMapper.getClass());
            MType.setRfuPayloadMapper(nullRfuPayloadMapper.getClass());

            // create and initialize socket
            int localPort;
            try {
                // The port falls back to 1700 when "localport" is missing or not a number.
                localPort = Integer.parseInt(config.get("localport"));
            } catch (Exception ex) {
                localPort = 1700;
            }
            socket = new DatagramSocket(localPort);
            // The timeout makes receive return at least every 10 seconds without traffic, so loop
            // still serves class C queues and checks lorawan.ini.
            socket.setSoTimeout(10000); // 10 sec

            try {
                downlinkPower = Integer.parseInt(config.get("downlinkpower"));
            } catch (Exception ex) {
                downlinkPower = -1;
            }

            iniFileTs = iniFile.lastModified();

            return true;
        } catch (Exception ex) {
            errorLog("Initialization failed - " + ex.getLocalizedMessage());
            end();
            return false;
        }
    }

    /**
     * Parses lines "<name>.gw.<id>: mac=..., ip=..." and "<name>.dev.<id>: addr=..., nwkSKey=...,
     * ..." where <name> is this driver's name; other lines are skipped. A missing file leaves both
     * maps empty. Any other error, such as a parameter without "=", is rethrown and fails init.
     */
    private void loadIniFile() throws Exception {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile), Charset.forName("UTF-8")));
            String line, prefix = name + ".";

            lines: //
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(prefix)) {
                    if (line.startsWith("gw.", prefix.length())) {
                        String[] idAndPrms = line.split(":");
                        // Skips the prefix plus "gw."; for name "lw" and the line "lw.gw.g1:
                        // mac=aa" the id is "g1". Only the text between the first colon and any
                        // second one is read as parameters.
                        String id = idAndPrms[0].substring(prefix.length() + 3).trim();
                        Gateway g = new Gateway(this, id, false);
                        // Parameter names are matched ignoring case, and unknown names are
                        // ignored.
                        for (String prm : idAndPrms[1].split(",")) {
                            String[] prmKeyVal = prm.split("=");
                            String prmName = prmKeyVal[0].trim();
                            String prmVal = prmKeyVal[1].trim();
                            if ("mac".equalsIgnoreCase(prmName)) {
                                g.setMac(prmVal);
                            } else if ("ip".equalsIgnoreCase(prmName)) {
                                g.setIp(prmVal);
                            }
                        }
                        if (g.mac == null && g.ip == null) {
                            throw new Exception("Gateway " + id + " has no MAC nor IP");
                        }
                        gateways.put(id, g);
                        continue lines;
                    }
                    if (line.startsWith("dev.", prefix.length())) {
                        String[] idAndPrms = line.split(":");
                        String id = idAndPrms[0].substring(prefix.length() + 4).trim();
                        Device d = new Device(this, id, false);
                        for (String prm : idAndPrms[1].split(",")) {
                            String[] prmKeyVal = prm.split("=");
                            String prmName = prmKeyVal[0].trim();
                            String prmVal = prmKeyVal[1].trim();
                            if ("addr".equalsIgnoreCase(prmName)) {
                                d.setAddr(prmVal);
                            } else if ("nwkSKey".equalsIgnoreCase(prmName)) {
                                d.setNwkSKey(prmVal);
                            } else if ("appSKey".equalsIgnoreCase(prmName)) {
                                d.setAppSKey(prmVal);
                            } else if ("deviceClass".equalsIgnoreCase(prmName)) {
                                d.setDeviceClass(prmVal);
                            } else if ("fCntMaxGap".equalsIgnoreCase(prmName)) {
                                d.setFCntMaxGap(prmVal);
                            } else if ("fCntAutoResetThreshold".equalsIgnoreCase(prmName)) {
                                d.setFCntAutoResetThreshold(prmVal);
                            } else if ("cayenne".equalsIgnoreCase(prmName)) {
                                d.setCayenne(prmVal);
                            } else if ("fCntCheck".equalsIgnoreCase(prmName)) {
                                d.setFCntCheck(prmVal);
                            } else if ("micCheck".equalsIgnoreCase(prmName)) {
                                d.setMicCheck(prmVal);
                            } else if ("downlinkPort".equalsIgnoreCase(prmName)) {
                                d.setDownlinkPort(prmVal);
                            } else if ("downlinkAttempts".equalsIgnoreCase(prmName)) {
                                d.setDownlinkAttempts(prmVal);
                            }
                        }
                        if (d.addr == null) {
                            throw new Exception("Device " + id + " has no address");
                        }
                        // Restores the counters saved under these variable names. A missing or
                        // non-numeric value keeps the Device's own starting value, and the result
                        // is published either way.
                        String savedFCntUp32bits = varGet("__RALDABEX__lorawan_" + name + ".dev." + id + ".fCntUp32bits!");
                        try {
                            long fCntUp32bits = Long.parseLong(savedFCntUp32bits);
                            d.fCntUp32bits = fCntUp32bits;
                        } catch (Exception ex) {
                        }
                        d.ioWrite("fcnt.up", "" + d.fCntUp32bits, false);
                        String savedFCntDown = varGet("__RALDABEX__lorawan_" + name + ".dev." + id + ".fCntDown!");
                        try {
                            long fCntDown = Long.parseLong(savedFCntDown);
                            d.fCntDown = fCntDown;
                        } catch (Exception ex) {
                        }
                        d.ioWrite("fcnt.down", "" + d.fCntDown, false);
                        devices.put(id, d);
                        continue lines;
                    }
                }
            }
        } catch (FileNotFoundException ex) {
        } catch (Exception ex) {
            if (debug) {
                ex.printStackTrace();
            }
            throw new Exception("Error loading 'lorawan.ini' file: " + ex, ex);
        } finally {
            try {
                // r is still null when the file could not be opened; the exception that follows is
                // swallowed here.
                r.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * One iteration handles at most one datagram and then tries every class C queue. Errors are
     * logged and reported by returning false after a one-second pause. A clean pass flags the
     * connection online once and returns true.
     */
    public boolean loop() throws Exception {
        try {
            // read UDP packet
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);

                processPacket(packet);
            } catch (SocketTimeoutException ex) {
            }

            // Class C devices listen all the time, so their queues are served on every iteration
            // and not only after an uplink.
            for (Device d : devices.values()) {
                if (d.deviceClass == Device.DeviceClass.C) {
                    processDownlinkQueue(null, d, Device.DeviceClass.C);
                }
            }

        } catch (Exception ex) {
            errorLog("Error in loop: " + ex);
            if (debug) {
                ex.printStackTrace();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex1) {
            }
            return false;
        }

        if (!online) {
            online = true;
            ioWrite("connection", "online");
            uiSet("connection.offline", "visible", "false");
            uiSet("connection.online", "visible", "true");
        }

        // Ending here and throwing lets the framework restart the driver, so lorawan.ini is read
        // again.
        if (iniFileTs != iniFile.lastModified()) {
            end();
            throw new Exception("lorawan.ini file modified - restarting");
        }

        return true;
    }

    /**
     * Checks the protocol version, matches the sending gateway and then acts on the packet ID;
     * every datagram from a matched gateway refreshes its lastseen time.
     */
    private void processPacket(DatagramPacket packet) throws Exception {
        long pckTs = System.currentTimeMillis();

        // Header layout: version at byte 0, token at bytes 1-2, ID at byte 3 and gateway MAC at
        // bytes 4-11 (the upper index of bytesToHex is exclusive).
        byte protocolVersion = buf[0];
        String gwMac = bytesToHex(buf, 4, 12);
        String gwIp = packet.getAddress().getHostAddress();
        _DEBUGln("Packet: GW MAC: " + gwMac + " - GW IP: " + gwIp + " - protocol ver: " + protocolVersion);

        // accept only protocol version 2
        if (protocolVersion == 2) {

            // packet gateway
            Gateway g = null;

            // try to find gateway by MAC or IP
            for (Gateway gx : gateways.values()) {
                // When the source IP equals a configured IP, the MAC must match only if one is
                // configured. Otherwise the MAC must match and the gateway must have no IP
                // configured. Example: a gateway configured with only an IP is matched by any MAC
                // sent from that IP.
                if ((gwIp.equals(gx.ip) ? //
                        (gx.mac == null || gwMac.equals(gx.mac)) : //
                        (gwMac.equals(gx.mac) && (gx.ip == null || gwIp.equals(gx.ip))))) {
                    g = gx;
                    break;
                }
            }

            // when discovery enabled, if not found create unknown gateway
            if (g == null && discoveryGws) {
                // The discovered gateway is keyed by its MAC. Null comes back when no I/O slot is
                // free, and the packet is then ignored.
                g = addGatewayIoLimits(gwMac, true);
                if (g != null) {
                    g.setMac(gwMac);
                    g.setIp(gwIp);
                }
            }

            if (g != null) {

                // packet ID
                byte id = buf[3];
                _DEBUGln("Packet ID: " + id);

                // process packet according to packet ID
                if (id == PKT_ID_PUSH_DATA) {

                    // send push ACK
                    buf[3] = PKT_ID_PUSH_ACK;
                    // The ACK reuses the first four bytes of the received packet, echoing its
                    // version and token with only the ID changed.
                    DatagramPacket ackPkt = new DatagramPacket(buf, 4, packet.getAddress(), packet.getPort());
                    socket.send(ackPkt);

                    // Runs before any downlink so the push payload is parsed before
                    // processDownlinkQueue overwrites buf; only devices that delivered a valid
                    // frame come back.
                    Set<Device> ds = processPushData(g, packet, pckTs);

                    // Class A devices listen only right after an uplink, so their queue is served
                    // now, through the gateway that heard them.
                    for (Device d : ds) {
                        processDownlinkQueue(g, d, Device.DeviceClass.A);
                    }

                } else if (id == PKT_ID_PULL_DATA) {
                    // record gateway address
                    g.pullDataAddress = packet.getAddress();
                    // PULL_RESP packets to this gateway go to the address and port of its last
                    // PULL_DATA; until one arrives the gateway gets no downlinks.
                    g.pullDataPort = packet.getPort();

                    // send pull ACK
                    buf[3] = PKT_ID_PULL_ACK;
                    DatagramPacket ackPkt = new DatagramPacket(buf, 4, packet.getAddress(), packet.getPort());
                    socket.send(ackPkt);

                    g.ioWrite("lastpull", pckTs + "", true);

                } else if (id == PKT_ID_TX_ACK) {
                    // Looks for the device whose queue head was last sent through this gateway
                    // with the same token as bytes 1-2 of this TX_ACK; an ACK that matches no head
                    // is ignored.
                    Device dAck = null;
                    DownlinkItem dli = null;
                    for (Device d : devices.values()) {
                        dli = d.downlinkQueue.peek();
                        if (dli != null && dli //
                                .lastSendGw == g && dli //
                                .lastSendToken[0] == buf[1] && dli //
                                .lastSendToken[1] == buf[2]) {
                            dAck = d;
                            break;
                        }
                    }

                    if (dAck != null) {
                        JSONObject payload = getJsonPayload(packet);

                        // check errors
                        boolean ok = true;

                        // A TX_ACK with no payload or no error field counts as success.
                        if (payload != null) {
                            JSONObject txpk_ack = payload.optJSONObject("txpk_ack");
                            if (txpk_ack != null) {
                                String error = txpk_ack.optString("error", null);
                                if (error != null && !error.equals("NONE")) {
                                    dAck.ioWrite("error.tx", error, true);
                                    ok = false;
                                }
                            }
                        }

                        // On success the item is removed. On error with attempts left it stays at
                        // the head and is resent once TX_ACK_TIMEOUT has passed.
                        if (ok) {
                            // successfully sent, remove packet
                            dAck.downlinkQueue.poll();
                            dAck.ioWrite("error.tx", "NONE", false);
                            dAck.ioWrite("queue.size", "" + dAck.downlinkQueue.size(), true);
                        } else if (dli.attempts <= 0) {
                            // not successfully sent, no more attempts, remove
                            // packet
                            dAck.downlinkQueue.poll();
                            dAck.ioWrite("queue.size", "" + dAck.downlinkQueue.size(), true);
                        }
                    }
                }

                g.ioWrite("lastseen", pckTs + "", true);

            }
        }
    }

    /**
     * Sends at most one queued item for d as a PULL_RESP. Nothing is sent when no gateway is
     * known, the gateway has not yet sent PULL_DATA, the queue is empty or the head was sent less
     * than TX_ACK_TIMEOUT ago. Each send uses up one attempt and a new downlink counter.
     */
    private void processDownlinkQueue(Gateway g, Device d, Device.DeviceClass deviceClass) throws Exception {

        // A null gateway, as passed for class C, means the last gateway that delivered a valid
        // frame from this device.
        if (g == null) {
            g = d.gateway;
            if (g == null) {
                return;
            }
        }
        if (g.pullDataAddress == null) {
            return;
        }

        // check if something to send
        DownlinkItem dli = d.downlinkQueue.peek();
        if (dli == null) {
            return;
        }

        // check if previous packet was sent long enough ago
        if (System.currentTimeMillis() < dli.lastSendTs + TX_ACK_TIMEOUT) {
            return;
        }

        // check max attempts
        if (--dli.attempts < 0) {
            // discard packet
            d.downlinkQueue.poll();
            // Example: an item with attempts 2 is sent as the count drops to 1 and then to 0. The
            // next call takes it to -1, discards the item and recurses to the next one.
            d.ioWrite("queue.size", "" + d.downlinkQueue.size(), true);
            // loop for next
            processDownlinkQueue(g, d, deviceClass);
            return;
        }

        // send downlink command
        _DEBUGln("DOWN " + d.id);

        // generate packet payload
        Object[] lenData = getDeviceUnconfirmedDownlinkData(d, dli.port, dli.data);

        // get TXPK
        JSONObject txpk;
        // The item's txpk is copied key by key, so the defaults added below never change the
        // stored item. putOnce throws on an existing key and that exception is ignored, so every
        // field the item already carries wins over the default.
        if (dli.txpk == null) {
            txpk = new JSONObject();
        } else {
            // clone txpk
            String[] keys = JSONObject.getNames(dli.txpk);
            if (keys == null) {
                txpk = new JSONObject();
            } else {
                txpk = new JSONObject(dli.txpk, keys);
            }
        }

        // complete txpk fields
        if (deviceClass == Device.DeviceClass.A) {
            try {
                // Class A sends at a set time (imme false), relative to the uplink's tmst and on
                // the uplink's frequency and data rate.
                txpk.putOnce("imme", false);
            } catch (JSONException ex) {
            }
            try {
                // Schedules the send 1000000 counter ticks after the uplink's tmst; a tmst of
                // 5000000 gives 6000000.
                txpk.putOnce("tmst", d.tmst + 1000000L);
            } catch (JSONException ex) {
            }
            try {
                txpk.putOnce("freq", d.freq);
            } catch (JSONException ex) {
            }
            try {
                txpk.putOnce("datr", d.datr);
            } catch (JSONException ex) {
            }
        } else if (deviceClass == Device.DeviceClass.C) {
            try {
                // Class C sends immediately, with a fixed frequency and data rate unless the item
                // supplies its own.
                txpk.putOnce("imme", true);
            } catch (JSONException ex) {
            }
            // default frequency
            try {
                txpk.putOnce("freq", 869.525D);
            } catch (JSONException ex) {
            }
            try {
                txpk.putOnce("datr", "SF12BW125"); // default datr
            } catch (JSONException ex) {
            }
        }

        try {
            // org.json putOnce skips null values, so a device with no recorded modu gets no "modu"
            // field.
            txpk.putOnce("modu", d.modu);
        } catch (JSONException ex) {
        }

        if ("LORA".equals(d.modu)) {
            try {
                // Sets inverted polarity for LoRa modulation unless the item already gives ipol.
                txpk.putOnce("ipol", true);
            } catch (JSONException ex) {
            }
        }

        try {
            txpk.putOnce("codr", d.codr);
        } catch (JSONException ex) {
        }
        try {
            txpk.putOnce("rfch", 0); // zero means RF0
        } catch (JSONException ex) {
        }

        try {
            txpk.putOnce("size", (int) lenData[0]);
        } catch (JSONException ex) {
        }
        try {
            txpk.putOnce("data", (String) lenData[1]);
        } catch (JSONException ex) {
        }

        if (downlinkPower > 0) {
            try {
                txpk.putOnce("powe", downlinkPower);
            } catch (JSONException ex) {
            }
        }

        // generate PULL_RESP payload (TXPK)
        JSONObject pullRespPayload = new JSONObject();
        pullRespPayload.put("txpk", txpk);
        String payloadStr = pullRespPayload.toString();
        _DEBUGln(payloadStr);

        // generate packet
        byte[] payloadBytes = payloadStr.getBytes("UTF-8");

        // The JSON goes after the four-byte header; a payload longer than 4092 bytes makes
        // arraycopy throw.
        System.arraycopy(payloadBytes, 0, buf, 4, payloadBytes.length);
        buf[0] = 2; // protocol version 2

        // token (2 bytes)
        int tokenValue = random.nextInt(0x10000);
        // The low byte of the random token goes to byte 1 and the high byte to byte 2. Both are
        // stored on the item so the gateway's TX_ACK can be matched back to it.
        buf[1] = dli.lastSendToken[0] = (byte) tokenValue;
        buf[2] = dli.lastSendToken[1] = (byte) (tokenValue >>> 8);

        buf[3] = PKT_ID_PULL_RESP; // id

        DatagramPacket respPkt = new DatagramPacket(buf, 4 + payloadBytes.length, g.pullDataAddress, g.pullDataPort);
        socket.send(respPkt);

        // The send time and gateway drive the retry timer and TX_ACK matching.
        dli.lastSendTs = System.currentTimeMillis();
        dli.lastSendGw = g;

    }

    /**
     * Publishes gateway statistics from "stat" and decodes each "rxpk" entry whose stat is 0 or
     * more. A failure in one entry is logged and the other entries are still handled. Each device
     * with a valid frame is returned after its gateway and radio parameters are updated from that
     * entry.
     */
    private Set<Device> processPushData(Gateway g, DatagramPacket packet, long pckTs) throws Exception {
        _DEBUGln("Processing push data");

        Set<Device> devs = new HashSet<Device>();

        JSONObject payload = getJsonPayload(packet);
        if (payload != null) {

            // process statistics
            JSONObject stat = payload.optJSONObject("stat");
            if (stat != null) {
                for (Iterator<?> keys = stat.keys(); keys.hasNext();) {
                    String key = (String) keys.next();
                    g.ioWrite("stat." + key, stat.get(key).toString(), false);
                }
            }

            // process received packets
            JSONArray rxpk = payload.optJSONArray("rxpk");
            if (rxpk != null) {
                for (int i = 0; i < rxpk.length(); i++) {

                    // get packet struct
                    JSONObject pk = rxpk.getJSONObject(i);

                    // getInt throws when "stat" is missing, outside the inner try, so the
                    // remaining entries of this packet are skipped and loop reports the error.
                    int pkStat = pk.getInt("stat"); // 1=OK, 0?, -1=CRC error

                    if (pkStat >= 0) {

                        // process device uplink data
                        String pkData = pk.getString("data"); // Base64

                        try {

                            // Only a valid frame yields a device, so invalid frames never change
                            // the gateway or radio settings used for later downlinks.
                            Device d = processDeviceUplinkData(pkData, g, pckTs);
                            if (d != null) {
                                d.setGateway(g);
                                // Each opt call falls back to the device's current value when the
                                // field is absent.
                                d.setTmst(pk.optLong("tmst", d.tmst));
                                d.setFreq(pk.optDouble("freq", d.freq));
                                d.setDatr(pk.optString("datr", d.datr));
                                d.setCodr(pk.optString("codr", d.codr));
                                d.setLsnr(pk.optDouble("lsnr", d.lsnr));
                                d.setRssi(pk.optInt("rssi", d.rssi));
                                d.setModu(pk.optString("modu", d.modu));
                                d.ioWrite("lastseen", pckTs + "", true);
                                devs.add(d);
                            }

                        } catch (Exception ex) {
                            errorLog("Error processing push data: " + ex);
                            if (debug) {
                                ex.printStackTrace();
                            }
                        }

                    } else {
                        _DEBUGln("Packet CRC error");
                    }

                }
            }

        }

        return devs;

    }

    /**
     * Returns the JSON after the 12-byte header, or null when there is at most one payload byte or
     * the payload is only whitespace. Unparsable JSON throws with the text attached.
     */
    private JSONObject getJsonPayload(DatagramPacket packet) throws Exception {

        int len = packet.getLength();

        if (len <= 13) {
            return null;
        }

        // extract payload string
        String payloadStr = new String(packet.getData(), 12, len - 12, "UTF-8");
        _DEBUGln(payloadStr);
        payloadStr = payloadStr.trim();
        if (payloadStr.isEmpty()) {
            return null;
        }

        // parse payload
        try {
            return new JSONObject(payloadStr);
        } catch (Exception ex) {
            throw new Exception("Error processing payload " + payloadStr, ex);
        }
    }

    /**
     * Builds an unconfirmed downlink frame for d and returns {length in bytes, Base64 of the
     * frame}, the "size" and "data" of a txpk. The downlink counter is incremented first, so every
     * call, retries included, uses a new value.
     */
    static Object[] getDeviceUnconfirmedDownlinkData(Device d, byte fPort, byte[] data)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, //
            IllegalBlockSizeException, BadPaddingException, MalformedPacketException {

        // The address hex is reversed because the frame carries it little-endian: "26011bda"
        // becomes the bytes da 1b 01 26.
        byte[] devAddr = hexToBytes(d.addr, true);

        MType mType = MType.UNCONF_DATA_DOWN;
        // The message type fills the top three bits of MHDR and the other bits stay zero.
        byte mhdr = (byte) (mType.getValue() << 5);

        // increment fcnt down
        d.setFCntDown(d.fCntDown + 1);

        PhyPayload phyPayload = new PhyPayload();
        phyPayload.setMHDR(mhdr);

        // FCtrl is 0 and FHDR holds only the low 16 bits of the counter; the high 16 bits enter
        // the MIC computation below.
        FHDR fhdr = new FHDR(devAddr, (byte) 0, (short) d.fCntDown);

        MacPayload macPayload = new MacPayload(phyPayload);
        macPayload.setFhdr(fhdr);
        macPayload.setfPort(fPort);

        DataPayload dataPayload = new DataPayload(macPayload);
        dataPayload.setNwkSKey(d.nwkSKey);
        dataPayload.setAppSKey(d.appSKey);
        dataPayload.setClearPayLoad(data, mType.getDirection(), devAddr, (int) d.fCntDown);

        // add mic
        phyPayload.setMic(dataPayload.computeMic((short) (d.fCntDown >> 16)));

        // return data
        int len = phyPayload.length();
        ByteBuffer bb = ByteBuffer.allocate(len);
        phyPayload.toRaw(bb);
        return new Object[] { len, Base64.toBase64String(bb.array()) };
    }

    /**
     * Decodes one Base64 uplink, finds or discovers its device, rebuilds the 32-bit counter,
     * checks MIC and counter, and publishes warnings, data and a frame record. It returns the
     * device only when the frame passes the checks the device has enabled, otherwise null.
     */
    private Device processDeviceUplinkData(String base64encodedData, Gateway gateway, long pckTs) throws Exception {
        _DEBUGln("Processing device uplink data");
        byte[] decode = Base64.decode(base64encodedData);
        PhyPayload phyPayload = new PhyPayload(ByteBuffer.wrap(decode));
        MType mType = phyPayload.getMType();
        _DEBUGln("mType: " + mType.getValue());
        if (mType.getDirection() == Direction.DOWN) {
            _DEBUGln("Error: expecting uplink");
            return null;
        }

        MacPayload macPayload = phyPayload.getMacPayload();
        FHDR fhdr = macPayload.getFhdr();
        byte[] devAddrBytes = fhdr.getDevAddr();
        // Reversed back to big-endian lowercase hex and compared exactly with each device's addr.
        String devAddr = bytesToHex(devAddrBytes, 0, devAddrBytes.length, true);
        _DEBUGln("devAddr: " + devAddr);

        // find device
        Device d = null;
        for (Device dx : devices.values()) {
            if (devAddr.equals(dx.addr)) {
                d = dx;
                break;
            }
        }

        // if device not found
        if (d == null) {
            // check when in discovery devices mode
            if (discoveryDevs) {
                // create discovered device
                d = new Device(this, devAddr, true);
                d.setAddr(devAddr);
                devices.put(devAddr, d);
                _DEBUGln("Discovered: " + devAddr);
            } else {
                return null;
            }
        }

        // handle all data frames
        FRMPayload frmPayload = macPayload.getPayload();
        // Frames whose payload is not a DataPayload return null without any ioWrite.
        if (frmPayload instanceof DataPayload) {
            DataPayload dataPayload = (DataPayload) frmPayload;

            // set device security encryption keys
            dataPayload.setNwkSKey(d.nwkSKey);
            dataPayload.setAppSKey(d.appSKey);

            d.lastDataPayload = dataPayload;

            int fCnt = fhdr.getfCnt() & 0x0000FFFF;

            // calculate current 32 bit fcnt
            long fCntUp32bits;
            _DEBUGln("fCnt: " + fCnt);
            // A negative stored counter means no frame has been accepted yet, so the 16-bit value
            // is taken as it is. Otherwise the stored high half is kept: stored 0x0001FFF0 with
            // received 0x0005 gives 0x00010005.
            if (d.fCntUp32bits < 0) {
                fCntUp32bits = fCnt;
            } else {
                fCntUp32bits = (d.fCntUp32bits & 0xFFFF0000L) | fCnt;
            }

            // validate mic
            short fCntHighBits = (short) (fCntUp32bits >>> 16);
            boolean validMic;
            if (d.discovered) {
                // impossible to calculate mic yet (need to determine fCntUp32bits)
                validMic = false;
            } else {
                byte[] mic = dataPayload.getMac() //
                        .getPhyPayload().getMic();
                byte[] computedMic = dataPayload.computeMic(fCntHighBits);
                if (debug) {
                    _DEBUGln("mic: " + bytesToHex(mic, 0, mic.length));
                    _DEBUGln("computedMic: " + bytesToHex(computedMic, 0, computedMic.length));
                }
                validMic = Arrays.equals(mic, computedMic);
            }

            // evaluate fcnt warning type
            int fCntWarn = 0;
            // Same counter as the last accepted frame: a copy through another gateway is dropped
            // silently, while a repeat through the same gateway is processed with warning 10.
            if (fCntUp32bits == d.fCntUp32bits) {
                if (d.gateway != gateway) {
                    _DEBUGln("Duplicate discarded");
                    return null;
                }
                fCntWarn = 10;
            } else if (fCntUp32bits < d.fCntUp32bits) {
                // A lower counter with a failing MIC may be a 16-bit wrap. Stored 0x0000FFF0 and
                // received 0x0002 give 0x00000002; adding 0x10000 yields 0x00010002, which is
                // accepted if the MIC validates with high bits 1, else warning 23. Warning 21 is
                // set when even the wrapped value stays below the stored one.
                if (!validMic && !d.discovered) {
                    // mic is not valid and the device is not discovered, this may be a
                    // counter rollover (16 bit)
                    // test with new ms 16 bits
                    long rollFCnt = ((fCntUp32bits + 0x10000) & 0xFFFFFFFFL);
                    if (rollFCnt < d.fCntUp32bits) {
                        fCntWarn = 21;
                    } else if (!dataPayload.validateMic((short) (rollFCnt >>> 16))) {
                        fCntWarn = 23;
                    } else {
                        _DEBUGln("fCntUp roll-over");
                        fCntUp32bits = rollFCnt; // new 32 bit fcnt
                        fCntHighBits = (short) (fCntUp32bits >>> 16);
                        validMic = true;
                    }
                } else {
                    // received fcnt less than previous fcnt
                    fCntWarn = 22;
                }
            }
            // Warning 22 marks a lower counter whose MIC was valid or whose device was discovered.
            // The gap check runs only when no warning is set: with stored 100 and fCntMaxGap 50,
            // counter 151 gets warning 30.
            if (fCntWarn == 0 /* no errors yet */ && (fCntUp32bits - d.fCntUp32bits) > d.fCntMaxGap) {
                // received fcnt is too high
                fCntWarn = 30;
            }

            _DEBUGln("fCntUp32bits: " + fCntUp32bits);
            _DEBUGln("d.fCntUp32bits: " + d.fCntUp32bits);
            _DEBUGln("validMic: " + validMic);
            _DEBUGln("fCntWarn: " + fCntWarn);

            // check fcnt reset
            if (d.fCntAutoResetThreshold > 0) {
                // Detects a device that restarted its counter at 0. A frame is a candidate when
                // its 16-bit counter is within fCntMaxGap and not below the last candidate, and
                // either it has a valid MIC, warning 22 and zero high bits, or its MIC fails but
                // validates with high bits 0. A non-candidate clears the tally, and a candidate
                // with an equal counter leaves it as it is.
                boolean possibleReset = false;
                if (fCnt <= d.fCntMaxGap //
                        && fCnt >= d.fCntAutoResetLastFCnt) {
                    if (validMic) {
                        if (fCntWarn == 22 && fCntHighBits == 0) {
                            /* valid mic, fCntWarn = 22 (discarded), AND zero 16 high bits */
                            possibleReset = true;
                        }
                    } else if (dataPayload.validateMic((short) 0)) {
                        possibleReset = true;
                    }
                }

                if (!possibleReset) {
                    d.fCntAutoResetCount = 0;
                    d.fCntAutoResetLastFCnt = -1;
                } else if (fCnt > d.fCntAutoResetLastFCnt) {
                    d.fCntAutoResetLastFCnt = fCnt;
                    if (d.fCntAutoResetCount == 0) {
                        d.fCntAutoResetStartTs = pckTs;
                    }
                    d.fCntAutoResetCount++;
                    _DEBUGln("Possible fCnt reset " + d.fCntAutoResetCount);
                }

                // The reset is accepted once more than fCntAutoResetThreshold increasing
                // candidates have come in over at least minFramesInterval times the threshold.
                // Example: threshold 3 and minFramesInterval 10000 ms; a fourth candidate at least
                // 30000 ms after the first sets the counter to its fCnt.
                if (d.fCntAutoResetCount > d.fCntAutoResetThreshold) {
                    long itvl = pckTs - d.fCntAutoResetStartTs;
                    long minItvl = d.minFramesInterval * d.fCntAutoResetThreshold;
                    if (itvl >= minItvl) {
                        _DEBUGln("fCnt reset");
                        d.fCntAutoResetCount = 0;
                        d.fCntAutoResetLastFCnt = -1;
                        validMic = true;
                        fCntWarn = 0;
                        fCntUp32bits = fCnt;
                        fCntHighBits = 0;
                    }
                }

            }

            // check if correct according to configurations (mic/fCntCheck)
            boolean valid = (validMic || !d.micCheck) && (fCntWarn == 0 || !d.fCntCheck);

            // get the payload
            byte[] clearPayLoad;
            // valid needs a good MIC unless micCheck is off, and no counter warning unless
            // fCntCheck is off. Decryption uses the high counter bits, possibly corrected above. A
            // failure leaves clearPayLoad null, and warning.data changes only for valid frames.
            try {
                clearPayLoad = dataPayload.getClearPayLoad(fCntHighBits);
                if (valid) {
                    d.ioWrite("warning.data", "0", false);
                }
            } catch (Exception ex) {
                _DEBUGln("Data error: " + ex.getMessage());

                clearPayLoad = null;
                if (valid) {
                    // write data warning, no data available
                    d.ioWrite("warning.data", "1", false);
                }
            }

            // write fcnt warning and mic status
            // write always even if not valid: these are important to know information
            d.ioWrite("warning.fcnt", "" + fCntWarn, false);
            d.ioWrite("warning.mic", validMic ? "0" : "1", false);

            // update JSON data
            int fPort = macPayload.getfPort() & 0xFF; // byte -> unsigned byte
            // The mask turns the signed byte into 0..255.
            JSONObject dataObj = d.updateData(clearPayLoad, fPort, valid);

            // create frame object
            JSONObject obj = new JSONObject();

            // insert time, fPort, fCnt, fCntWarn, mic check and data (if not null)
            obj.put("time", DATE_TIME_FORMAT.format(pckTs));
            if (dataObj != null) {
                obj.put("data", dataObj);
            }
            obj.put("fPort", fPort);
            obj.put("fCnt", fCntUp32bits);
            obj.put("fCntWarn", fCntWarn);
            obj.put("mic", validMic);

            // write frame always even if not valid: it is a good information to know
            // that a frame was received
            d.ioWrite("frame.json", obj.toString(), true);

            // update fcnt and return only when valid
            if (valid) {
                // Only valid frames move the stored counter and the interval statistics, so
                // rejected frames never shift the reference for later checks.
                d.setFCntUp32bits(fCntUp32bits);

                // update min frames interval used in fcnt auto reset
                if (d.lastValidFrameTs > 0) {
                    // minFramesInterval keeps the shortest gap seen between valid frames, which
                    // scales the time the auto reset requires.
                    long itvl = pckTs - d.lastValidFrameTs;
                    if (itvl < d.minFramesInterval) {
                        d.minFramesInterval = itvl;
                    }
                }
                d.lastValidFrameTs = pckTs;

                return d;
            }
        }
        return null;
    }

    static byte[] hexToBytes(String hex) {
        return hexToBytes(hex, false);
    }

    /**
     * Two hex digits make one byte; with reverse the first pair lands in the last byte. For
     * "a1b2c3d4" reversed, i=0 gives idx 3 and i=6 gives idx 0. An odd length throws on the last
     * charAt, and a non-hex character gives digit -1.
     */
    static byte[] hexToBytes(String hex, boolean reverse) {
        int len = hex.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int idx;
            if (reverse) {
                idx = (len - i) / 2 - 1;
            } else {
                idx = i / 2;
            }
            bytes[idx] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes, int fromIdx, int toIdx) {
        return bytesToHex(bytes, fromIdx, toIdx, false);
    }

    /**
     * Converts bytes from fromIdx up to but not including toIdx; reverse emits them from last to
     * first.
     */
    public static String bytesToHex(byte[] bytes, int fromIdx, int toIdx, boolean reverse) {
        StringBuilder hex = new StringBuilder();
        if (reverse) {
            for (int i = toIdx - 1; i >= fromIdx; i--) {
                hex.append(byteToHex(bytes[i]));
            }
        } else {
            for (int i = fromIdx; i < toIdx; i++) {
                hex.append(byteToHex(bytes[i]));
            }
        }
        return hex.toString();
    }

    static String byteToHex(byte val) {
        // OR-ing 0x100 forces three hex digits, so dropping the first one keeps a leading zero: 5
        // gives "105" and then "05", and -1 gives "1ff" and then "ff".
        return Integer.toHexString((val & 0xFF) | 0x100).substring(1);
    }

    /**
     * Closes the socket, ignoring errors such as a socket that was never created, and reports
     * offline only if the stored connection value is not already "offline".
     */
    public boolean end() {
        try {
            socket.close();
        } catch (Exception ex) {
        }

        // signal offline when not already signalled as offline
        String conn = userBase.ioGet(name + ".connection");
        if (conn == null || !conn.equals("offline")) {
            ioWrite("connection", "offline");
            uiSet("connection.offline", "visible", "true");
            uiSet("connection.online", "visible", "false");
        }

        return true;
    }

    public String user(String session, String user, String id, HashMap<String, String> fields) {
        return "";
    }

    /**
     * Handles "debug", "dev.<id>.fcnt.up|down", "dev.<id>.data.ch<N>.type" and
     * "dev.<id>.queue[.ch<N>]". The name is lowercased first, so device ids are looked up in
     * lowercase. Unknown subcommands are ignored, and errors, including too few parts, are logged
     * rather than thrown.
     */
    public void command(String name, String value) {
        try {
            name = name.toLowerCase();
            messageLog("Command: " + name + " = " + value);
            String[] parts = name.split("\\.");

            if ("debug".equals(parts[0])) {
                // debug

                debug = Boolean.parseBoolean(value);

            } else if ("dev".equals(parts[0])) {
                // device
                // dev.IdXXXX.

                Device d = devices.get(parts[1]);
                if (d == null) {
                    throw new Exception("unknown device");
                }

                if ("fcnt".equals(parts[2])) {
                    // device counters

                    if ("up".equals(parts[3])) {
                        // dev.IdXXXX.fcnt.up

                        d.setFCntUp32bits(Long.parseLong(value));

                    } else if ("down".equals(parts[3])) {
                        // dev.IdXXXX.fcnt.down

                        d.setFCntDown(Long.parseLong(value));

                    }

                } else if ("data".equals(parts[2])) {
                    // device data

                    String ch = parts[3]; // channel
                    if (ch.startsWith("ch")) {
                        // "dev.d1.data.ch2.type" = "103" sets the type of channel 2 to 103.
                        if ("type".equals(parts[4])) {
                            int chNum = Integer.parseInt(ch.substring(2));
                            d.setCayenneType(chNum, Integer.parseInt(value));
                        }
                    }

                } else if ("queue".equals(parts[2])) {
                    // device downlink queue

                    if ("clear".equals(value)) {
                        // clear downlink
                        d.downlinkQueue.clear();

                    } else {
                        // add packet to downlink queue

                        if (d.appSKey == null || d.nwkSKey == null) {
                            // Queuing needs both session keys, since every send encrypts and signs
                            // the frame.
                            throw new Exception("device not configured");
                        }

                        // convert data from cayenne format to json, if needed
                        if (parts.length > 3) {
                            // A ".ch<N>" suffix wraps the value: "dev.d1.queue.ch3" = "25" queues
                            // {"data":{"channel":3,"value":"25"}}, with the value kept as a
                            // string.
                            String ch = parts[3]; // channel
                            if (ch.startsWith("ch")) {
                                int chNum = Integer.parseInt(ch.substring(2));
                                JSONObject obj = new JSONObject();
                                JSONObject dataObj = new JSONObject();
                                dataObj.put("channel", chNum);
                                dataObj.put("value", value);
                                obj.put("data", dataObj);
                                value = obj.toString();
                            } else {
                                throw new Exception("unknown command");
                            }
                        }

                        // add to queue
                        DownlinkItem dli = new DownlinkItem(d, value);
                        d.downlinkQueue.add(dli);
                    }

                    // write queue size
                    d.ioWrite("queue.size", "" + d.downlinkQueue.size(), true);

                }

            }

        } catch (Exception ex) {
            errorLog("Error executing command '" + name + " = " + value + "': " + ex.getMessage());
            if (debug) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void uiSet(String id, String attr, String value) {
        super.uiSet(id, attr, value);
    }

    /**
     * Forced selects ioWriteForced; callers pass true for timestamps, queue sizes, transmit errors
     * and frame records.
     */
    protected void ioWrite(String name, String value, boolean forced) {
        if (forced) {
            super.ioWriteForced(name, value);
        } else {
            super.ioWrite(name, value);
        }
    }

    /**
     * Unused reserved slots plus whatever ioLimitsReservationRequest(0) returns.
     */
    public int ioLimitsAvailable() {
        if (gateways.size() < ioLimitsReserved) {
            return (ioLimitsReserved - gateways.size() + ioLimitsReservationRequest(0));
        } else {
            return (ioLimitsReservationRequest(0));
        }
    }

    /**
     * Adds a gateway only if a reserved slot is free or the base class grants one more; otherwise
     * error.iolimit is set and null is returned. The reserve is then raised to the gateway count
     * so the new gateway's slot stays counted.
     */
    public Gateway addGatewayIoLimits(String id, boolean discovered) {
        if (!(ioLimitsReserved > gateways.size() || ioLimitsReservationRequest(1) >= 1)) {
            ioWrite("error.iolimit", "1", false);
            return null;
        }

        ioWrite("error.iolimit", "0", false);
        Gateway g = new Gateway(this, id, discovered);
        gateways.put(g.id, g);

        if (ioLimitsReserved < gateways.size()) {
            ioLimitsReserved = gateways.size();
        }

        return g;
    }

    @Override
    protected void varSet(String name, String value) {
        super.varSet(name, value);
    }

    @Override
    protected void messageLog(String message) {
        // Appends the driver name so messages from several instances can be told apart.
        super.messageLog(message + " [" + name + "]");
    }

    @Override
    protected void errorLog(String message) {
        super.errorLog(message + " [" + name + "]");
    }

    private void _DEBUGln(String string) {
        if (debug) {
            messageLog(string);
        }
    }

}
