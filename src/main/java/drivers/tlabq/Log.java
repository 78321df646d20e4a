package drivers.tlabq;

import java.util.Arrays;

import com.raldabex.userBase;

/**
 * One record of the panel's event log (m_q_get_rec "r", up to 20 numbers): [0] event code (0 = empty slot),
 * [1..6] day, month, year (2 digits), hour, minute, second, [7] zone/area/output number (from 1), [8] group bitmap
 * (bit 0 = group a), [9] user number (0 = none). Names come from the driver's points z<n>.name, a<n>.name, u<n>.name.
 */
public class Log {

    public static int LANGUAGE = 0; // 0 English, 1 Italian

    // by event code: English, Italian
    private static final String[][] EVENTS = { null, { "Area armed", "Area inserita" }, { "Area disarmed", "Area disinserita" },
            { "Zone alarm", "Allarme zona" }, { "Zone tamper", "Manomissione zona" }, { "Zone bypassed", "Zona esclusa" },
            { "Zone included", "Zona inclusa" }, { "Mains failure", "Mancanza rete" }, { "Mains restored", "Ritorno rete" },
            { "Output on", "Uscita attivata" }, { "Output off", "Uscita disattivata" }, { "Wrong user code", "Codice utente errato" } };

    private final int[] raw;

    public Log(int[] raw) {
        this.raw = Arrays.copyOf(raw, 20);
    }

    public boolean equals(Object o) {
        return o instanceof Log && Arrays.equals(raw, ((Log) o).raw);
    }

    public int hashCode() {
        return Arrays.hashCode(raw);
    }

    public String getTime() {
        return String.format("%02d/%02d/20%02d %02d:%02d:%02d", raw[1], raw[2], raw[3], raw[4], raw[5], raw[6]);
    }

    /** The event text, or "" for an empty slot or an event code this driver does not know. */
    public String decodeLogMessage(String driverName) {
        int code = raw[0];
        if (code <= 0 || code >= EVENTS.length)
            return "";
        StringBuilder s = new StringBuilder(EVENTS[code][LANGUAGE == 1 ? 1 : 0]);
        if (code <= 2)
            s.append(' ').append(name(driverName, "a", raw[7], "Area ")).append(" (").append(decodeBitmapGroups(raw[8])).append(')');
        else if (code <= 6)
            s.append(' ').append(name(driverName, "z", raw[7], LANGUAGE == 1 ? "Zona " : "Zone "));
        else if (code >= 9 && code <= 10)
            s.append(' ').append(raw[7]);
        if (raw[9] > 0)
            s.append(" - ").append(name(driverName, "u", raw[9], LANGUAGE == 1 ? "Utente " : "User "));
        return s.toString();
    }

    private static String name(String driverName, String prefix, int n, String fallback) {
        String v = userBase.ioGet(driverName + "." + prefix + n + ".name");
        return v != null ? v : fallback + n;
    }

    public String writeMostRecentLog() {
        StringBuilder s = new StringBuilder();
        for (int v : raw)
            s.append(s.length() > 0 ? "," : "").append(v);
        return s.toString();
    }

    /** The record written by writeMostRecentLog, or null. */
    public static Log readMostRecentLog(String s) {
        try {
            String[] f = s.split(",");
            int[] r = new int[20];
            for (int i = 0; i < f.length && i < 20; i++)
                r[i] = Integer.parseInt(f[i].trim());
            return new Log(r);
        } catch (Exception e) {
            return null;
        }
    }

    /** Group bitmap to letters: 0b0101 gives "a,c". */
    public static String decodeBitmapGroups(int bitmap) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 4; i++)
            if ((bitmap & (1 << i)) != 0)
                s.append(s.length() > 0 ? "," : "").append((char) ('a' + i));
        return s.toString();
    }
}
