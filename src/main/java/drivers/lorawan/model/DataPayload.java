/*
 * Keeps a data frame's FRMPayload encrypted and does the LoRaWAN 1.0 crypto on demand with keys
 * set separately. The constructor attaches this object to its MacPayload, and crypt and computeMic
 * read FPort, direction, DevAddr and FCnt through that MacPayload and its PhyPayload, so the frame
 * must be fully built before either is called. Encrypting and decrypting are the same XOR with an
 * AES keystream, so crypt serves both setClearPayLoad and getClearPayLoad.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * FRMPayload of a data frame, kept encrypted as on air (LoRaWAN 1.0): block i of the payload is XORed with
 * AES(key, 01 | 00000000 | Dir | DevAddr | FCnt32 | 00 | i), key = NwkSKey on FPort 0, else AppSKey. The MIC is the
 * first 4 bytes of AES-CMAC(NwkSKey, B0 | MHDR | FHDR | FPort | FRMPayload), B0 = 49 | 00000000 | Dir | DevAddr |
 * FCnt32 | 00 | length. FCnt32 is rebuilt from the frame's 16-bit FCnt and the high 16 bits the caller gives.
 */
public class DataPayload implements FRMPayload {

    private final MacPayload mac;
    private byte[] encrypted = new byte[0];
    private byte[] nwkSKey, appSKey;

    public DataPayload(MacPayload mac) {
        this.mac = mac;
        // Registering here is what attaches the payload; MacPayload's parsing constructor relies
        // on it and assigns nothing itself.
        mac.setPayload(this);
    }

    void setEncrypted(byte[] data) {
        encrypted = data;
    }

    public MacPayload getMac() {
        return mac;
    }

    /** Only stores the key: the MIC is computed and checked on request. */
    public void setNwkSKey(byte[] key) {
        nwkSKey = key;
    }

    public void setAppSKey(byte[] key) {
        appSKey = key;
    }

    public void setClearPayLoad(byte[] data, Direction dir, byte[] devAddr, int fCnt) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, MalformedPacketException {
        // Takes DevAddr and the full 32-bit counter directly, unlike the getters that take only
        // the high 16 bits.
        encrypted = crypt(data, dir, devAddr, fCnt);
    }

    public byte[] getClearPayLoad(short fCntHigh16) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, MalformedPacketException {
        // Direction comes from the MType, DevAddr from the FHDR, and the counter from the frame's
        // FCnt plus the given high half.
        return crypt(encrypted, mac.getPhyPayload().getMType().getDirection(), mac.getFhdr().getDevAddr(), fCnt32(fCntHigh16));
    }

    public byte[] computeMic(short fCntHigh16) {
        if (nwkSKey == null)
            throw new IllegalStateException("no NwkSKey");
        byte[] msg = mac.getPhyPayload().micInput();
        CMac cmac = new CMac(new AESEngine());
        cmac.init(new KeyParameter(nwkSKey));
        // The message length goes into B0's last byte.
        byte[] b0 = block(0x49, mac.getPhyPayload().getMType().getDirection(), mac.getFhdr().getDevAddr(), fCnt32(fCntHigh16), msg.length);
        cmac.update(b0, 0, 16);
        cmac.update(msg, 0, msg.length);
        byte[] out = new byte[16];
        cmac.doFinal(out, 0);
        // Only the first 4 of the 16 CMAC bytes form the MIC.
        return Arrays.copyOf(out, 4);
    }

    public boolean validateMic(short fCntHigh16) {
        // A wrong key, direction or counter high half gives false; with no NwkSKey, computeMic
        // throws instead.
        return Arrays.equals(mac.getPhyPayload().getMic(), computeMic(fCntHigh16));
    }

    public int length() {
        return encrypted.length;
    }

    public void toRaw(ByteBuffer bb) {
        bb.put(encrypted);
    }

    private int fCnt32(short high16) {
        // E.g. high 0x0001 and FCnt 0x0005 give 0x00010005 = 65541; the & 0xFFFF keeps a short
        // such as 0x8000 (-32768) from filling the upper bits with ones.
        return (high16 << 16) | (mac.getFhdr().getfCnt() & 0xFFFF);
    }

    private byte[] crypt(byte[] data, Direction dir, byte[] devAddr, int fCnt) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        // FPort 0 carries MAC commands and uses NwkSKey; a frame with no FPort also reads as 0
        // here.
        byte[] key = mac.getfPort() == 0 ? nwkSKey : appSKey;
        if (key == null)
            throw new InvalidKeyException(mac.getfPort() == 0 ? "no NwkSKey" : "no AppSKey");
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] out = new byte[data.length];
        // One keystream block per 16 bytes, counted from 1; e.g. 20 bytes use blocks 1 and 2, and
        // the second XORs only 4 bytes.
        for (int i = 0; i < data.length; i += 16) {
            byte[] s = aes.doFinal(block(0x01, dir, devAddr, fCnt, i / 16 + 1));
            for (int j = i; j < Math.min(i + 16, data.length); j++)
                out[j] = (byte) (data[j] ^ s[j - i]);
        }
        return out;
    }

    private static byte[] block(int first, Direction dir, byte[] devAddr, int fCnt, int last) {
        // Little-endian so FCnt is written low byte first; DevAddr bytes go in as held. Sizes
        // 1+4+1+4+4+1+1 fill exactly 16 bytes.
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) first).putInt(0).put((byte) (dir == Direction.UP ? 0 : 1)).put(devAddr).putInt(fCnt).put((byte) 0).put((byte) last);
        return b.array();
    }
}
