package drivers.lorawan;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

/**
 * One queued downlink. The command value is hex data, or JSON {"port":n, "attempts":n, "txpk":{..}, "data":"<hex>"}
 * or {"data":{"channel":n,"value":v}}: a Cayenne LPP record (channel, type, value) for a channel whose type is known
 * (from the device's uplinks or the data.ch<N>.type command); on/off/true/false stand for 1/0.
 */
public class DownlinkItem {

    byte port;
    byte[] data;
    JSONObject txpk;
    int attempts;
    long lastSendTs;
    Gateway lastSendGw;
    byte[] lastSendToken = new byte[2];

    DownlinkItem(Device d, String value) throws Exception {
        port = d.downlinkPort;
        attempts = d.downlinkAttempts;
        value = value.trim();
        if (!value.startsWith("{")) {
            data = hex(value);
            return;
        }
        JSONObject o = new JSONObject(value);
        port = (byte) o.optInt("port", port);
        attempts = o.optInt("attempts", attempts);
        txpk = o.optJSONObject("txpk");
        Object v = o.get("data");
        if (!(v instanceof JSONObject)) {
            data = hex(v.toString());
            return;
        }
        JSONObject c = (JSONObject) v;
        int ch = c.getInt("channel");
        Integer type = d.cayenneTypes.get(ch);
        int[] t = type == null ? null : Device.lppType(type);
        if (t == null || t[4] != 1)
            throw new Exception("no single-value Cayenne type known for channel " + ch);
        String s = c.get("value").toString().trim().toLowerCase();
        BigDecimal n = s.equals("on") || s.equals("true") ? BigDecimal.ONE : s.equals("off") || s.equals("false") ? BigDecimal.ZERO : new BigDecimal(s);
        long raw = n.multiply(BigDecimal.valueOf(t[2])).setScale(0, RoundingMode.HALF_UP).longValue();
        data = new byte[2 + t[1]];
        data[0] = (byte) ch;
        data[1] = (byte) (int) type;
        for (int j = 0; j < t[1]; j++)
            data[2 + j] = (byte) (raw >> (8 * (t[1] - 1 - j)));
    }

    private static byte[] hex(String s) throws Exception {
        if (!s.matches("([0-9a-fA-F]{2})*"))
            throw new Exception("downlink data is not hex: " + s);
        return Driver.hexToBytes(s);
    }
}
