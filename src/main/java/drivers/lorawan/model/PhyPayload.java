package drivers.lorawan.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** PHYPayload: MHDR | MACPayload (or the payload of a Proprietary/RFU frame) | MIC (4 bytes). Multi-byte fields are little-endian. */
public class PhyPayload {

    private byte mhdr;
    private MacPayload macPayload;
    private FRMPayload otherPayload;
    private byte[] mic = new byte[4];

    public PhyPayload() {
    }

    public PhyPayload(ByteBuffer bb) throws MalformedPacketException {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        if (bb.remaining() < 5)
            throw new MalformedPacketException("frame too short");
        mhdr = bb.get();
        MType t = getMType();
        int len = bb.remaining() - 4;
        if (t == MType.PROPRIETARY || t == MType.RFU) {
            otherPayload = t.mappedPayload();
            ByteBuffer raw = bb.slice().order(ByteOrder.LITTLE_ENDIAN);
            raw.limit(len);
            otherPayload.fromRaw(raw);
            bb.position(bb.position() + len);
        } else if (t == MType.JOIN_REQUEST || t == MType.JOIN_ACCEPT)
            throw new MalformedPacketException(t + " frames are not handled (ABP only)");
        else {
            ByteBuffer mac = bb.slice().order(ByteOrder.LITTLE_ENDIAN);
            mac.limit(len);
            new MacPayload(this, mac);
            bb.position(bb.position() + len);
        }
        bb.get(mic);
    }

    public void setMHDR(byte mhdr) {
        this.mhdr = mhdr;
    }

    public MType getMType() {
        return MType.from(mhdr);
    }

    public MacPayload getMacPayload() throws MalformedPacketException {
        if (macPayload == null)
            throw new MalformedPacketException("no MAC payload in a " + getMType() + " frame");
        return macPayload;
    }

    void setMacPayload(MacPayload macPayload) {
        this.macPayload = macPayload;
    }

    public byte[] getMic() {
        return mic;
    }

    public void setMic(byte[] mic) {
        this.mic = mic;
    }

    public int length() {
        return 1 + (macPayload != null ? macPayload.length() : otherPayload != null ? otherPayload.length() : 0) + 4;
    }

    public void toRaw(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(mhdr);
        if (macPayload != null)
            macPayload.toRaw(bb);
        else if (otherPayload != null)
            otherPayload.toRaw(bb);
        bb.put(mic);
    }

    /** MHDR | MACPayload: the bytes the MIC is computed over. */
    byte[] micInput() {
        ByteBuffer bb = ByteBuffer.allocate(length() - 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(mhdr);
        macPayload.toRaw(bb);
        return bb.array();
    }
}
