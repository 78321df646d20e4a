/*
 * Holds one end device's configuration, session keys, frame-counter state and last-uplink radio
 * parameters, and turns decrypted payloads into published points. The string setters parse
 * configuration values. The two counter setters also store the value in a driver var and publish
 * it as fcnt.up or fcnt.down. updateData decodes a clear payload as Cayenne LPP through
 * decodeCayenne and lppType, falls back to hex, and publishes only when the caller marks the frame
 * valid. cayenneTypes keeps each channel's last known LPP type, which DownlinkItem reads to encode
 * channel/value downlinks.
 */
package drivers.lorawan;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

import drivers.lorawan.model.DataPayload;

/**
 * An ABP end device, known by its DevAddr (lower-case hex as written, e.g. 26011bda); its points are dev.<id>.*.
 * Frame counters persist in the vars __RALDABEX__lorawan_<server>.dev.<id>.fCntUp32bits! and .fCntDown!.
 * Payloads are decoded as Cayenne LPP (channel, type, big-endian value) unless cayenne=false, then given as hex.
 */
public class Device {

    enum DeviceClass {
        A, B, C
    }

    // Cayenne LPP types: type, bytes per value, divisor, signed, values
    private static final int[][] LPP = { { 0, 1, 1, 0, 1 }, { 1, 1, 1, 0, 1 }, { 2, 2, 100, 1, 1 }, { 3, 2, 100, 1, 1 },
            { 101, 2, 1, 0, 1 }, { 102, 1, 1, 0, 1 }, { 103, 2, 10, 1, 1 }, { 104, 1, 2, 0, 1 }, { 113, 2, 1000, 1, 3 },
            { 115, 2, 10, 0, 1 }, { 134, 2, 100, 1, 3 }, { 136, 3, 10000, 1, 3 } };

    final Driver driver;
    final String id;
    final boolean discovered;
    String addr;
    byte[] nwkSKey, appSKey;
    DeviceClass deviceClass = DeviceClass.A;

    long fCntUp32bits = -1; // -1: not known yet
    long fCntDown = -1; // last downlink counter used
    long fCntMaxGap = 16384;
    boolean micCheck = true, fCntCheck = true;
    int fCntAutoResetThreshold = 0; // 0: no automatic counter reset
    int fCntAutoResetLastFCnt = -1;
    int fCntAutoResetCount = 0;
    long fCntAutoResetStartTs;
    long minFramesInterval = Integer.MAX_VALUE;
    long lastValidFrameTs;

    // radio parameters of the last uplink, used for class A downlinks
    Gateway gateway;
    long tmst;
    double freq, lsnr;
    int rssi;
    String datr, codr, modu = "LORA";

    boolean cayenne = true;
    /**
     * Default FPort for a DownlinkItem when its JSON gives no "port".
     */
    byte downlinkPort = 1;
    int downlinkAttempts = 1;
    /**
     * Channel number to LPP type code, filled by valid uplinks and by setCayenneType.
     */
    final Map<Integer, Integer> cayenneTypes = new HashMap<Integer, Integer>();
    final Queue<DownlinkItem> downlinkQueue = new ConcurrentLinkedQueue<DownlinkItem>();
    DataPayload lastDataPayload;

    Device(Driver driver, String id, boolean discovered) {
        this.driver = driver;
        this.id = id;
        this.discovered = discovered;
    }

    void setAddr(String v) {
        // Kept lower-case however it was configured, e.g. 26011BDA becomes 26011bda.
        addr = v.toLowerCase();
    }

    void setNwkSKey(String v) {
        nwkSKey = key(v);
    }

    void setAppSKey(String v) {
        appSKey = key(v);
    }

    private static byte[] key(String hex) {
        // Exactly 32 hex digits, i.e. a 16-byte AES key; any other length or character throws
        // before conversion.
        if (!hex.matches("[0-9a-fA-F]{32}"))
            throw new IllegalArgumentException("key must be 32 hex digits");
        return Driver.hexToBytes(hex);
    }

    void setDeviceClass(String v) {
        // Case-insensitive, so "c" works; anything other than A, B or C makes valueOf throw
        // IllegalArgumentException.
        deviceClass = DeviceClass.valueOf(v.toUpperCase());
    }

    void setFCntMaxGap(String v) {
        fCntMaxGap = Long.parseLong(v);
    }

    void setFCntAutoResetThreshold(String v) {
        fCntAutoResetThreshold = Integer.parseInt(v);
    }

    void setCayenne(String v) {
        cayenne = Boolean.parseBoolean(v);
    }

    void setFCntCheck(String v) {
        fCntCheck = Boolean.parseBoolean(v);
    }

    void setMicCheck(String v) {
        micCheck = Boolean.parseBoolean(v);
    }

    void setDownlinkPort(String v) {
        // The cast keeps only the low 8 bits, e.g. 300 (0x12C) becomes 44 (0x2C).
        downlinkPort = (byte) Integer.parseInt(v);
    }

    void setDownlinkAttempts(String v) {
        downlinkAttempts = Integer.parseInt(v);
    }

    void setGateway(Gateway g) {
        gateway = g;
    }

    void setTmst(long v) {
        tmst = v;
    }

    void setFreq(double v) {
        freq = v;
    }

    void setDatr(String v) {
        datr = v;
    }

    void setCodr(String v) {
        codr = v;
    }

    void setLsnr(double v) {
        lsnr = v;
    }

    void setRssi(int v) {
        rssi = v;
    }

    void setModu(String v) {
        modu = v;
    }

    void setFCntUp32bits(long v) {
        fCntUp32bits = v;
        // Stored in the driver var named by varName as well as in the field, then published
        // without forcing.
        driver.varSet(varName("fCntUp32bits"), "" + v);
        ioWrite("fcnt.up", "" + v, false);
    }

    void setFCntDown(long v) {
        fCntDown = v;
        driver.varSet(varName("fCntDown"), "" + v);
        ioWrite("fcnt.down", "" + v, false);
    }

    private String varName(String counter) {
        // E.g. server "lw", device "s1", counter "fCntDown" gives
        // __RALDABEX__lorawan_lw.dev.s1.fCntDown!.
        return "__RALDABEX__lorawan_" + driver.name + ".dev." + id + "." + counter + "!";
    }

    void setCayenneType(int ch, int type) {
        // Lets a downlink to this channel be encoded before any uplink has shown its type.
        cayenneTypes.put(ch, type);
        ioWrite("data.ch" + ch + ".type", "" + type, false);
    }

    void ioWrite(String dp, String value, boolean forced) {
        driver.ioWrite("dev." + id + "." + dp, value, forced);
    }

    /**
     * The frame's data for frame.json: {"ch<N>": value or {x,y,z}/{lat,lon,alt}} from Cayenne LPP, else {"hex": ..};
     * null without data. When the frame is valid its values are published as data.ch<N>[.x|.y|.z|.lat|.lon|.alt]
     * and data.ch<N>.type, or data.hex.
     */
    JSONObject updateData(byte[] clear, int fPort, boolean valid) {
        // No decrypted data: nothing is published and the caller gets null.
        if (clear == null)
            return null;
        // Types go into a local map first, so cayenneTypes changes only when the frame is valid.
        Map<Integer, Integer> types = new HashMap<Integer, Integer>();
        // With cayenne off, or when decodeCayenne rejects the bytes (null), the payload is given
        // as hex.
        JSONObject o = cayenne ? decodeCayenne(clear, types) : null;
        if (o == null) {
            o = new JSONObject().put("hex", Driver.bytesToHex(clear, 0, clear.length));
            if (valid)
                ioWrite("data.hex", o.getString("hex"), false);
            return o;
        }
        if (valid) {
            cayenneTypes.putAll(types);
            // Keys are "ch<N>", so substring(2) below recovers N to look up the channel's type.
            for (String ch : o.keySet()) {
                Object v = o.get(ch);
                // A multi-value record publishes one point per component, e.g. data.ch5.x,
                // data.ch5.y and data.ch5.z.
                if (v instanceof JSONObject)
                    for (String k : ((JSONObject) v).keySet())
                        ioWrite("data." + ch + "." + k, ((JSONObject) v).get(k).toString(), false);
                else
                    ioWrite("data." + ch, v.toString(), false);
                ioWrite("data." + ch + ".type", "" + types.get(Integer.valueOf(ch.substring(2))), false);
            }
        }
        return o;
    }

    private static JSONObject decodeCayenne(byte[] b, Map<Integer, Integer> types) {
        JSONObject o = new JSONObject();
        int i = 0;
        while (i < b.length) {
            // Fewer than 2 bytes left means a cut record header; the whole payload is rejected
            // rather than half decoded.
            if (i + 2 > b.length)
                return null;
            int ch = b[i] & 0xFF, type = b[i + 1] & 0xFF;
            int[] t = lppType(type);
            // An unknown type, or values running past the end, also rejects the whole payload.
            if (t == null || i + 2 + t[1] * t[4] > b.length)
                return null;
            i += 2;
            JSONObject multi = new JSONObject();
            String[] keys = type == 136 ? new String[] { "lat", "lon", "alt" } : new String[] { "x", "y", "z" };
            for (int k = 0; k < t[4]; k++, i += t[1]) {
                long raw = 0;
                for (int j = 0; j < t[1]; j++)
                    raw = (raw << 8) | (b[i + j] & 0xFF);
                // Sign extension for signed types, e.g. type 103 bytes FF 38: raw 65336 has its
                // top bit set, minus 65536 gives -200, divided by 10 gives -20.
                if (t[3] == 1 && (raw & (1L << (8 * t[1] - 1))) != 0)
                    raw -= 1L << (8 * t[1]);
                // GPS (136) altitude uses divisor 100 while lat/lon use 10000; e.g. type 2 raw
                // 1234 / 100 gives 12.34.
                BigDecimal v = new BigDecimal(raw).divide(BigDecimal.valueOf(type == 136 && k == 2 ? 100 : t[2])).stripTrailingZeros();
                // stripTrailingZeros can leave a negative scale (100 becomes 1E+2); setScale(0)
                // turns it back to 100.
                if (t[4] == 1)
                    o.put("ch" + ch, v.scale() < 0 ? v.setScale(0) : v);
                else
                    multi.put(keys[k], v.scale() < 0 ? v.setScale(0) : v);
            }
            if (t[4] > 1)
                o.put("ch" + ch, multi);
            // A repeated channel replaces the earlier value and type.
            types.put(ch, type);
        }
        // An empty payload yields no records and returns null, so the caller falls back to hex.
        return types.isEmpty() ? null : o;
    }

    static int[] lppType(int type) {
        // Linear search of the table; an unlisted type code gives null.
        for (int[] t : LPP)
            if (t[0] == type)
                return t;
        return null;
    }
}
