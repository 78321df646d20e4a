/*
 * Runs a stubs.TelegramApi HTTP server, points the telegram.api system property at it, and starts
 * the telegram I/O server tg with a token and a password. Tests make the API deliver user messages
 * with say and read what the bot sent with sent. They run in a fixed order because each relies on
 * the chat state, the telegram-tg.ini user list or the token left by the one before.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.TelegramApi;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TelegramDriverTest {

	static final String TOKEN = "4242:test-token";
	static TelegramApi api;
	static String key;

	@BeforeAll
	static void start() throws Exception {
		int port = TestRuntime.freePort();
		api = TelegramApi.start(port, TOKEN);
		// The bot API base becomes the local server's URL ending in /bot.
		System.setProperty("telegram.api", "http://127.0.0.1:" + port + "/bot");
		// Options are comma-separated key=value pairs: the bot token and the password a user must
		// send first.
		TestRuntime.start("ioServers = tg", "ioServersType.tg = telegram", "ioServersOptions.tg = token=" + TOKEN + ",password=open sesame");
		TestRuntime.startIoServer("tg");
		key = TestRuntime.login();
		assertEquals("online", TestRuntime.awaitIo("tg.connection", "online"));
	}

	private static String command(String c) throws Exception {
		// Appends '.x' and sends through /x/iocommand; for example tg.disable=1001 becomes
		// /x/iocommand?tg.disable=1001.x.
		return TestRuntime.get("/x/iocommand?" + c + ".x", key).text();
	}

	/**
	 * Polls up to 10 s until chat has at least n sent messages, then returns all of them.
	 */
	private static List<JSONObject> awaitSent(long chat, int n) throws Exception {
		for (int k = 0; k < 100 && api.sent(chat).size() < n; k++)
			Thread.sleep(100);
		return api.sent(chat);
	}

	@Test
	@Order(1)
	void aUserAuthenticatesWritesAndGetsAnswersWithAKeyboard() throws Exception {
		assertEquals("raldabex_test_bot", SystemState.ioGet("tg.bot"));
		// The message before the password is expected to be ignored; once the password is sent,
		// later text becomes the value of tg.message.1001, and the user is stored in
		// telegram-tg.ini as id=first last.
		api.say(1001, "Ada", "Lovelace", "lights on");
		api.say(1001, "Ada", "Lovelace", "open sesame");
		api.say(1001, "Ada", "Lovelace", "heating off");
		assertEquals("heating off", TestRuntime.awaitIo("tg.message.1001", "heating off"));
		assertTrue(Files.readString(new File("telegram-tg.ini").toPath()).contains("1001=Ada Lovelace"));
		// The double-bracket part becomes a reply keyboard with one row per inner list, and only
		// the text before it is sent as the message.
		SystemState.ioSet("tg.message.1001", "Heating is off [[ok,undo],[menu]]"); // as an event sets it: /x/iocommand takes no spaces
		JSONObject m = awaitSent(1001, 1).get(0);
		assertEquals("Heating is off", m.getString("text"));
		assertEquals("[[\"ok\",\"undo\"],[\"menu\"]]", m.getJSONObject("reply_markup").getJSONArray("keyboard").toString());
	}

	@Test
	@Order(2)
	void aFileIsSentAsAPhotoWithItsCaption() throws Exception {
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10, 'J', 'F', 'I', 'F', 0, 13, 10, (byte) 0xFF, (byte) 0xD9 };
		Files.write(new File("snap.jpg").toPath(), jpeg);
		// The file: prefix names a local file sent as a photo; the text after the space becomes
		// its caption.
		SystemState.ioSet("tg.message.image.1001", "file:snap.jpg Front door");
		JSONObject m = awaitSent(1001, 2).get(1);
		assertEquals("Front door", m.getString("caption"));
		assertArrayEquals(jpeg, (byte[]) m.get("photo_bytes"));
	}

	@Test
	@Order(3)
	void aDisabledUserIsNotHeard() throws Exception {
		assertEquals("ack", command("tg.disable=1001"));
		// Disabling rewrites the user's entry with a leading '-'; waits up to 5 s for that before
		// sending.
		for (int k = 0; k < 50 && !Files.readString(new File("telegram-tg.ini").toPath()).contains("-1001="); k++)
			Thread.sleep(100);
		api.say(1001, "Ada", "Lovelace", "are you there");
		api.say(1002, "Bob", null, "open sesame");
		api.say(1002, "Bob", null, "status");
		assertEquals("status", TestRuntime.awaitIo("tg.message.1002", "status"));
		// User 1001's point keeps its old value, while new user 1002 is heard once the password is
		// sent.
		assertEquals("heating off", SystemState.ioGet("tg.message.1001"));
	}

	@Test
	@Order(4)
	void aWrongTokenTakesTheBotOfflineUntilItIsSetRight() throws Exception {
		assertEquals("ack", command("tg.token=4242:wrong"));
		assertEquals("offline", TestRuntime.awaitIo("tg.connection", "offline"));
		api.say(1002, "Bob", null, "ping"); // ends the long poll of the old bot
		// Waits up to 10 s for the API to count a request refused for the wrong token.
		for (int k = 0; k < 100 && api.unauthorized == 0; k++)
			Thread.sleep(100);
		assertTrue(api.unauthorized > 0);
		assertEquals("ack", command("tg.token=" + TOKEN));
		assertEquals("online", TestRuntime.awaitIo("tg.connection", "online"));
	}
}
