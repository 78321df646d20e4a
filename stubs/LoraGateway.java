package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for a LoRaWAN gateway running the Semtech UDP packet forwarder (protocol 2), with one ABP class A device
 * in its range. The gateway sends PULL_DATA every 5 s and PUSH_DATA with the device's uplinks (LoRaWAN 1.0 frames,
 * payload AES-encrypted with the AppSKey, MIC = AES-CMAC with the NwkSKey); it takes PULL_RESP downlinks, checks their
 * MIC and counter, decrypts them and answers TX_ACK (error TX_FREQ outside 863-870 MHz). The device reports Cayenne LPP: channel 1 temperature (type
 * 103), channel 2 a digital output (type 1) that a downlink record [2, 1, 0|1] switches.
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.LoraGateway <server UDP port> [uplink period s
 * [devAddr nwkSKey appSKey]]; stdin lines "uplink", "badmic", "replay", "temp <celsius>". Gateway EUI a84041ffff1f2a3b.
 */
public class LoraGateway {

	public static final String EUI = "a84041ffff1f2a3b";
	private final DatagramSocket socket;
	private final InetSocketAddress server;
	private final byte[] devAddr, nwkSKey, appSKey; // devAddr as on air (little-endian)
	private int fCntUp = 0, token = 0;
	private byte[] lastFrame;
	private long fCntDown = -1;
	private volatile double temperature = 21.5;
	private volatile int output = 0;
	public volatile int downlinks = 0, rejectedDownlinks = 0, txAcks = 0;

	private LoraGateway(int serverPort, int period, String devAddrHex, String nwkSKeyHex, String appSKeyHex) throws Exception {
		HexFormat h = HexFormat.of();
		byte[] a = h.parseHex(devAddrHex);
		devAddr = new byte[] { a[3], a[2], a[1], a[0] };
		nwkSKey = h.parseHex(nwkSKeyHex);
		appSKey = h.parseHex(appSKeyHex);
		server = new InetSocketAddress("127.0.0.1", serverPort);
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		Thread r = new Thread(this::receive, "LoraGateway");
		r.setDaemon(true);
		r.start();
		Thread t = new Thread(() -> {
			try {
				for (int n = 0;; n++) {
					if (n % 5 == 0)
						send(2, new byte[0]);
					if (period > 0 && n % period == 0)
						uplink();
					Thread.sleep(1000);
				}
			} catch (Exception e) {
			}
		}, "LoraGateway-timer");
		t.setDaemon(true);
		t.start();
	}

	/** period: seconds between the device's uplinks, 0 = only on uplink(). */
	public static LoraGateway start(int serverPort, int period, String devAddr, String nwkSKey, String appSKey) throws Exception {
		return new LoraGateway(serverPort, period, devAddr, nwkSKey, appSKey);
	}

	public static void main(String[] args) throws Exception {
		LoraGateway g = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 30, args.length > 4 ? args[2] : "26011bda",
				args.length > 4 ? args[3] : "2b7e151628aed2a6abf7158809cf4f3c", args.length > 4 ? args[4] : "000102030405060708090a0b0c0d0e0f");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;) {
			String[] w = l.trim().split("\\s+");
			if (w[0].equals("uplink"))
				g.uplink();
			else if (w[0].equals("badmic"))
				g.uplinkWithBadMic();
			else if (w[0].equals("replay"))
				g.replay();
			else if (w[0].equals("temp"))
				g.temperature = Double.parseDouble(w[1]);
		}
	}

	public void stop() {
		socket.close();
	}

	public void setTemperature(double t) {
		temperature = t;
	}

	public int output() {
		return output;
	}

	public int fCntUp() {
		return fCntUp;
	}

	public synchronized void uplink() throws Exception {
		sendFrame(frame(), false);
	}

	public synchronized void uplinkWithBadMic() throws Exception {
		sendFrame(frame(), true);
	}

	/** The last frame again, as a replay or a late duplicate arrives. */
	public synchronized void replay() throws Exception {
		sendFrame(lastFrame, false);
	}

	// MHDR (unconfirmed data up) | DevAddr | FCtrl | FCnt | FPort 1 | encrypted LPP payload
	private byte[] frame() throws Exception {
		int t = (int) Math.round(temperature * 10);
		byte[] lpp = { 1, 103, (byte) (t >> 8), (byte) t, 2, 1, (byte) output };
		ByteBuffer b = ByteBuffer.allocate(9 + lpp.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0x40).put(devAddr).put((byte) 0).putShort((short) ++fCntUp).put((byte) 1).put(crypt(appSKey, 0, fCntUp, lpp));
		return b.array();
	}

	private void sendFrame(byte[] f, boolean badMic) throws Exception {
		lastFrame = f;
		byte[] mic = mic(f, 0, (f[6] & 0xFF) | (f[7] & 0xFF) << 8 | (fCntUp & 0xFFFF0000));
		if (badMic)
			mic[0] ^= 0x55;
		byte[] phy = Arrays.copyOf(f, f.length + 4);
		System.arraycopy(mic, 0, phy, f.length, 4);
		JSONObject rx = new JSONObject().put("tmst", (System.nanoTime() / 1000) & 0xFFFFFFFFL).put("chan", 0).put("rfch", 0).put("freq", 868.1)
				.put("stat", 1).put("modu", "LORA").put("datr", "SF7BW125").put("codr", "4/5").put("lsnr", 9.5).put("rssi", -42)
				.put("size", phy.length).put("data", Base64.getEncoder().encodeToString(phy));
		JSONObject stat = new JSONObject().put("rxnb", fCntUp).put("rxok", fCntUp).put("txnb", txAcks).put("ackr", 100.0);
		send(0, new JSONObject().put("rxpk", new JSONArray().put(rx)).put("stat", stat).toString().getBytes(StandardCharsets.UTF_8));
	}

	// header [2, token, id] + gateway EUI (PUSH_DATA, PULL_DATA) + JSON
	private synchronized void send(int id, byte[] json) throws Exception {
		token = (token + 1) & 0xFFFF;
		ByteBuffer b = ByteBuffer.allocate(12 + json.length);
		b.put((byte) 2).putShort((short) token).put((byte) id).put(HexFormat.of().parseHex(EUI)).put(json);
		socket.send(new DatagramPacket(b.array(), b.position(), server));
	}

	private void receive() {
		byte[] buf = new byte[4096];
		while (!socket.isClosed())
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				if (p.getLength() < 4 || buf[0] != 2 || buf[3] != 3) // only PULL_RESP needs work; PUSH_ACK and PULL_ACK are taken as they come
					continue;
				JSONObject txpk = new JSONObject(new String(buf, 4, p.getLength() - 4, StandardCharsets.UTF_8)).getJSONObject("txpk");
				// an EU868 radio sends only inside 863-870 MHz
				double freq = txpk.optDouble("freq", 0);
				String error = freq < 863 || freq > 870 ? "TX_FREQ" : "NONE";
				if (error.equals("NONE"))
					downlink(Base64.getDecoder().decode(txpk.getString("data")));
				ByteBuffer ack = ByteBuffer.allocate(512);
				ack.put((byte) 2).put(buf[1]).put(buf[2]).put((byte) 5).put(HexFormat.of().parseHex(EUI));
				ack.put(new JSONObject().put("txpk_ack", new JSONObject().put("error", error)).toString().getBytes(StandardCharsets.UTF_8));
				txAcks++;
				socket.send(new DatagramPacket(ack.array(), ack.position(), server));
			} catch (Exception e) {
				if (!socket.isClosed())
					System.err.println("LoraGateway: " + e);
			}
	}

	// the device's side of a downlink: address, MIC and counter checked, then each Cayenne record on channel 2 sets the output
	private synchronized void downlink(byte[] phy) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(phy).order(ByteOrder.LITTLE_ENDIAN);
		byte mhdr = b.get();
		byte[] addr = new byte[4];
		b.get(addr);
		int fOptsLen = b.get() & 0x0F, fCnt16 = b.getShort() & 0xFFFF;
		long high = fCntDown < 0 ? 0 : fCntDown & 0xFFFF0000L;
		long fCnt = high | fCnt16;
		if (fCnt <= fCntDown)
			fCnt += 0x10000;
		byte[] f = Arrays.copyOf(phy, phy.length - 4);
		if ((mhdr & 0xE0) != 0x60 || !Arrays.equals(addr, devAddr) || fCnt <= fCntDown
				|| !Arrays.equals(mic(f, 1, (int) fCnt), Arrays.copyOfRange(phy, phy.length - 4, phy.length))) {
			rejectedDownlinks++;
			return;
		}
		fCntDown = fCnt;
		downlinks++;
		b.position(b.position() + fOptsLen);
		if (b.position() < f.length) {
			int port = b.get() & 0xFF;
			byte[] data = crypt(port == 0 ? nwkSKey : appSKey, 1, (int) fCnt, Arrays.copyOfRange(f, b.position(), f.length));
			for (int i = 0; i + 2 < data.length; i += 3)
				if (data[i] == 2 && data[i + 1] == 1)
					output = data[i + 2] == 0 ? 0 : 1;
		}
	}

	private byte[] crypt(byte[] key, int dir, int fCnt, byte[] data) throws Exception {
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			byte[] s = aes.doFinal(block(1, dir, fCnt, i / 16 + 1));
			out[i] = (byte) (data[i] ^ s[i % 16]);
		}
		return out;
	}

	private byte[] mic(byte[] msg, int dir, int fCnt) {
		CMac cmac = new CMac(new AESEngine());
		cmac.init(new KeyParameter(nwkSKey));
		cmac.update(block(0x49, dir, fCnt, msg.length), 0, 16);
		cmac.update(msg, 0, msg.length);
		byte[] out = new byte[16];
		cmac.doFinal(out, 0);
		return Arrays.copyOf(out, 4);
	}

	private byte[] block(int first, int dir, int fCnt, int last) {
		ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) first).putInt(0).put((byte) dir).put(devAddr).putInt(fCnt).put((byte) 0).put((byte) last);
		return b.array();
	}
}
