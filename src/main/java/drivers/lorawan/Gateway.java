package drivers.lorawan;

import java.net.InetAddress;

/** A Semtech UDP packet-forwarder gateway, known by MAC (gateway EUI, lower-case hex) and/or IP; its points are gw.<id>.*. */
public class Gateway {

    final Driver driver;
    final String id;
    final boolean discovered;
    String mac, ip;
    // source of the last PULL_DATA: where downlinks (PULL_RESP) go
    InetAddress pullDataAddress;
    int pullDataPort;

    Gateway(Driver driver, String id, boolean discovered) {
        this.driver = driver;
        this.id = id;
        this.discovered = discovered;
    }

    void setMac(String mac) {
        this.mac = mac.toLowerCase();
    }

    void setIp(String ip) {
        this.ip = ip;
    }

    void ioWrite(String dp, String value, boolean forced) {
        driver.ioWrite("gw." + id + "." + dp, value, forced);
    }

    public String toString() {
        return "gw " + id + " (mac=" + mac + ", ip=" + ip + (discovered ? ", discovered" : "") + ")";
    }
}
