package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import drivers.lorawan.NullProprietaryPayload;
import drivers.lorawan.model.MType;
import drivers.lorawan.model.PhyPayload;
import drivers.lorawan.model.ProprietaryPayload;
import stubs.LoraGateway;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LorawanDriverTest {

	/**
	 * Hex network and application session keys used both in lorawan.ini and by the gateway; they
	 * must match for MIC checks and payload decryption.
	 */
	static final String NWK = "2b7e151628aed2a6abf7158809cf4f3c", APP = "000102030405060708090a0b0c0d0e0f";
	static LoraGateway gw;
	static String key;

	@BeforeAll
	static void start() throws Exception {
		int port = TestRuntime.freePort();
		TestRuntime.start("ioServers = lw", "ioServersType.lw = lorawan", "ioServersOptions.lw = localport=" + port);
		TestRuntime.write("lorawan.ini", "lw.gw.gw1: mac=" + LoraGateway.EUI + ", ip=127.0.0.1\nlw.dev.node1: addr=26011BDA, nwkSKey=" + NWK
				+ ", appSKey=" + APP + "\n");
		TestRuntime.startIoServer("lw");
		// The iolimit key is awaited before the gateway starts, so the server is listening when
		// the first packet arrives.
		assertEquals("0", TestRuntime.awaitIo("lw.error.iolimit", "0"));
		gw = LoraGateway.start(port, 0, "26011bda", NWK, APP);
		key = TestRuntime.login();
		// Setup ends only once the gateway's pull is recorded, so downlinks have a route.
		assertNotNull(TestRuntime.awaitIo("lw.gw.gw1.lastpull", null));
	}

	private static String command(String c) throws Exception {
		// Appends ".x" to every iocommand query.
		return TestRuntime.get("/x/iocommand?" + c + ".x", key).text();
	}

	@Test
	@Order(1)
	void decodesUplinksAndSwitchesTheDeviceByDownlink() throws Exception {
		gw.uplink();
		// The first uplink gives ch1 21.5 and ch2 0 with type 1, and sets the uplink counter to 1.
		assertEquals("21.5", TestRuntime.awaitIo("lw.dev.node1.data.ch1", "21.5"));
		assertEquals("0", SystemState.ioGet("lw.dev.node1.data.ch2"));
		assertEquals("1", SystemState.ioGet("lw.dev.node1.data.ch2.type"));
		assertEquals("1", SystemState.ioGet("lw.dev.node1.fcnt.up"));
		assertEquals("online", SystemState.ioGet("lw.connection"));
		// A downlink is only queued; class A devices receive it after their next uplink.
		assertEquals("ack", command("lw.dev.node1.queue.ch2=on"));
		assertEquals("1", TestRuntime.awaitIo("lw.dev.node1.queue.size", "1"));
		gw.uplink(); // class A: the downlink goes out after an uplink
		assertEquals("0", TestRuntime.awaitIo("lw.dev.node1.queue.size", "0"));
		assertEquals("NONE", SystemState.ioGet("lw.dev.node1.error.tx"));
		// The gateway sent exactly one downlink.
		assertEquals(1, gw.output());
		gw.uplink();
		assertEquals("1", TestRuntime.awaitIo("lw.dev.node1.data.ch2", "1"));
		// The first downlink used counter 0.
		assertEquals("0", SystemState.ioGet("lw.dev.node1.fcnt.down"));
	}

	@Test
	@Order(2)
	void anUplinkWithAWrongMicOrAnOldCounterIsRefused() throws Exception {
		// Kept to show a refused frame does not advance the counter.
		String fCnt = SystemState.ioGet("lw.dev.node1.fcnt.up");
		gw.setTemperature(30);
		// The bad-MIC frame is still decoded into frame.json (mic false, ch1 30) but the data keys
		// and counter stay as before.
		gw.uplinkWithBadMic();
		assertEquals("1", TestRuntime.awaitIo("lw.dev.node1.warning.mic", "1"));
		JSONObject frame = new JSONObject(SystemState.ioGet("lw.dev.node1.frame.json"));
		assertFalse(frame.getBoolean("mic"));
		assertEquals(30, frame.getJSONObject("data").getInt("ch1"));
		assertEquals("21.5", SystemState.ioGet("lw.dev.node1.data.ch1"));
		assertEquals(fCnt, SystemState.ioGet("lw.dev.node1.fcnt.up"));
		// A valid uplink applies the value and clears the MIC warning.
		gw.uplink();
		assertEquals("30", TestRuntime.awaitIo("lw.dev.node1.data.ch1", "30"));
		assertEquals("0", SystemState.ioGet("lw.dev.node1.warning.mic"));
		// The replay reuses a counter already seen, so only the counter warning is raised, awaited
		// as "10".
		gw.replay(); // the same counter again, with a right MIC: refused
		assertEquals("10", TestRuntime.awaitIo("lw.dev.node1.warning.fcnt", "10"));
		assertEquals("0", SystemState.ioGet("lw.dev.node1.warning.mic"));
	}

	@Test
	@Order(3)
	void aDownlinkTheGatewayCannotSendIsReportedAndDropped() throws Exception {
		// A raw downlink with its own txpk frequency; the gateway answers TX_FREQ, and the frame
		// is dropped from the queue rather than retried.
		assertEquals("ack", command("lw.dev.node1.queue={\"data\":\"020100\",\"txpk\":{\"freq\":915.0}}"));
		assertEquals("1", TestRuntime.awaitIo("lw.dev.node1.queue.size", "1"));
		gw.uplink();
		assertEquals("TX_FREQ", TestRuntime.awaitIo("lw.dev.node1.error.tx", "TX_FREQ"));
		assertEquals("0", TestRuntime.awaitIo("lw.dev.node1.queue.size", "0"));
		// The output count stays 1: the refused downlink was not counted as sent.
		assertEquals(1, gw.output());
	}

	/**
	 * Mapper that keeps the payload bytes as read, so writing reproduces them.
	 */
	public static class KeptPayload extends ProprietaryPayload {
		byte[] data = new byte[0];

		public int length() {
			return data.length;
		}

		public void toRaw(ByteBuffer bb) {
			bb.put(data);
		}

		public void fromRaw(ByteBuffer bb) {
			// Takes every byte left after the header.
			data = new byte[bb.remaining()];
			bb.get(data);
		}
	}

	@Test
	@Order(4)
	void aProprietaryFrameGivesItsPayloadToItsMapper() throws Exception {
		// The first byte is the header and the rest the payload the mapper keeps.
		byte[] frame = { (byte) 0xE0, 1, 2, 3, 9, 8, 7, 6 };
		// The mapper is static, so it is reset right after the parse to keep other parsing
		// unaffected.
		MType.setProprietaryPayloadMapper(KeptPayload.class);
		PhyPayload p = new PhyPayload(ByteBuffer.wrap(frame));
		MType.setProprietaryPayloadMapper(NullProprietaryPayload.class);
		ByteBuffer out = ByteBuffer.allocate(p.length());
		p.toRaw(out);
		// The written frame must equal the input byte for byte.
		assertArrayEquals(frame, out.array());
	}
}
