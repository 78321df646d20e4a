/*
 * Builds or parses a MACPayload linked to its PhyPayload. Both constructors register with the
 * PhyPayload; the parsing one reads the FHDR and treats any remaining bytes as FPort plus
 * encrypted data held in a DataPayload. length and toRaw serialize FHDR, then FPort only if set,
 * then the payload; fhdr must be set before either is called.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;

/** MACPayload: FHDR | FPort (present when there is a payload) | FRMPayload. */
public class MacPayload {

    private final PhyPayload phyPayload;
    private FHDR fhdr;
    /**
     * Boxed so null can mean the frame has no FPort.
     */
    private Byte fPort;
    private FRMPayload payload;

    public MacPayload(PhyPayload phyPayload) {
        this.phyPayload = phyPayload;
        phyPayload.setMacPayload(this);
    }

    MacPayload(PhyPayload phyPayload, ByteBuffer bb) throws MalformedPacketException {
        this(phyPayload);
        fhdr = FHDR.fromRaw(bb);
        // A single remaining byte gives an FPort with an empty DataPayload.
        if (bb.hasRemaining()) {
            fPort = bb.get();
            byte[] data = new byte[bb.remaining()];
            bb.get(data);
            // The DataPayload constructor calls setPayload, so no assignment is needed here.
            new DataPayload(this).setEncrypted(data);
        }
    }

    public PhyPayload getPhyPayload() {
        return phyPayload;
    }

    public FHDR getFhdr() {
        return fhdr;
    }

    public void setFhdr(FHDR fhdr) {
        this.fhdr = fhdr;
    }

    /** 0 when the frame has no FPort. */
    public byte getfPort() {
        // An absent FPort reads the same as FPort 0.
        return fPort == null ? 0 : fPort.byteValue();
    }

    public void setfPort(byte fPort) {
        this.fPort = fPort;
    }

    public FRMPayload getPayload() {
        return payload;
    }

    void setPayload(FRMPayload payload) {
        this.payload = payload;
    }

    int length() {
        return fhdr.length() + (fPort != null ? 1 : 0) + (payload != null ? payload.length() : 0);
    }

    void toRaw(ByteBuffer bb) {
        fhdr.toRaw(bb);
        if (fPort != null)
            bb.put(fPort.byteValue());
        if (payload != null)
            payload.toRaw(bb);
    }
}
