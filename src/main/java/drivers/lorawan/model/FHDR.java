/*
 * Reads and writes the frame header of a MACPayload. fromRaw takes exactly the header bytes from a
 * buffer, including the FOpts count in FCtrl's low nibble, and leaves the buffer at FPort; length
 * and toRaw give the same bytes back. The public constructor builds a header with no FOpts.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;

/** Frame header: DevAddr (4 bytes, little-endian on air), FCtrl, FCnt (16 bits, little-endian), FOpts (FCtrl low 4 bits = length). */
public class FHDR {

    private final byte[] devAddr;
    private final byte fCtrl;
    private final short fCnt;
    private final byte[] fOpts;

    public FHDR(byte[] devAddr, byte fCtrl, short fCnt) {
        // Clears FOptsLen to match the empty FOpts, e.g. FCtrl 0x85 becomes 0x80.
        this(devAddr, (byte) (fCtrl & 0xF0), fCnt, new byte[0]);
    }

    private FHDR(byte[] devAddr, byte fCtrl, short fCnt, byte[] fOpts) {
        this.devAddr = devAddr;
        this.fCtrl = fCtrl;
        this.fCnt = fCnt;
        this.fOpts = fOpts;
    }

    static FHDR fromRaw(ByteBuffer bb) throws MalformedPacketException {
        // 7 = 4 DevAddr + 1 FCtrl + 2 FCnt bytes.
        if (bb.remaining() < 7)
            throw new MalformedPacketException("frame header too short");
        byte[] addr = new byte[4];
        bb.get(addr);
        byte fCtrl = bb.get();
        short fCnt = bb.getShort();
        // FOpts length is FCtrl's low nibble, 0 to 15 bytes.
        if (bb.remaining() < (fCtrl & 0x0F))
            throw new MalformedPacketException("FOpts too short");
        byte[] opts = new byte[fCtrl & 0x0F];
        bb.get(opts);
        return new FHDR(addr, fCtrl, fCnt, opts);
    }

    public byte[] getDevAddr() {
        return devAddr;
    }

    public short getfCnt() {
        return fCnt;
    }

    int length() {
        return 7 + fOpts.length;
    }

    void toRaw(ByteBuffer bb) {
        bb.put(devAddr).put(fCtrl).putShort(fCnt).put(fOpts);
    }
}
