/*
 * Raises wsmeasure alarms from devices on a MeterGateway and checks how each alarm is stored,
 * listed, acknowledged and sent through Telegram and mail. Setup starts the gateway with three
 * devices, a GreenMail SMTP server and a TelegramApi server, whose address reaches the driver
 * through the telegram.api property. It then writes the plug-in settings as variables before the
 * plug-ins start. A chat joins the bot with the password, the sensors are inserted and loaded, and
 * one alarms poll records the starting states. Each test changes a device, runs poll() and counts
 * rows in the alarms table.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import plugins.wsmeasure.Alarms;
import plugins.wsmeasure.user;
import stubs.MeterGateway;
import stubs.TelegramApi;

/**
 * Plug-in wsmeasure, alarms: breaker trips (DMX3, DPX3) and PFC controller alarms (ALPTEC) raised by the alarms
 * polling against the stand-in MeterGateway, stored in the alarms table, listed and acknowledged, and alerted through
 * the telegram I/O server (the real driver against the stand-in Telegram API) and by mail (GreenMail SMTP).
 */
class WsmeasureAlarmsTest {

	static final String TOKEN = "4242:alarm-token";
	static final long CHAT = 1001;
	static MeterGateway gw;
	static MeterGateway.Legrand dmx3, dpx3;
	static MeterGateway.Meter alptec;
	static GreenMail smtp;
	static TelegramApi api;
	static String address;

	@BeforeAll
	static void start() throws Exception {
		int port = TestRuntime.freePort(), tport = TestRuntime.freePort();
		gw = MeterGateway.start(port);
		dmx3 = (MeterGateway.Legrand) gw.add(1, "legrand");
		dpx3 = (MeterGateway.Legrand) gw.add(2, "legrand");
		alptec = (MeterGateway.Meter) gw.add(3, "alptec52");
		smtp = new GreenMail(new ServerSetup(TestRuntime.freePort(), "127.0.0.1", "smtp"));
		smtp.start();
		api = TelegramApi.start(tport, TOKEN);
		// Set before the telegram server starts, so its driver talks to the local API.
		System.setProperty("telegram.api", "http://127.0.0.1:" + tport + "/bot");
		TestRuntime.start("ioServers = telegram", "ioServersType.telegram = telegram", "ioServersOptions.telegram = ");
		TestRuntime.startIoServer("telegram");
		// the bot's token and password reach the driver from the plug-in's settings when the alarms start
		String[] settings = { "telegramtoken!", TOKEN, "telegrampassword!", "open sesame", "alertstelegramalert!", "true",
				"alertsemailalert!", "true", "alertsemailaddress!", "ops@example.com", "alertsemailsubject!", "", "alertsstatechanges!", "true",
				"alertspfc!", "true", "emailaccountserver!", "127.0.0.1", "emailaccountport!", Integer.toString(smtp.getSmtp().getPort()),
				"emailaccountssl!", "", "emailaccountuser!", "", "emailaccountpassword!", "", "emailaccountaddress!", "raldabex@example.com" };
		for (int i = 0; i < settings.length; i += 2)
			SystemState.varSet(settings[i], settings[i + 1]);
		TestRuntime.startPlugins();
		assertEquals("online", TestRuntime.awaitIo("telegram.connection", "online"));
		// The password message registers the chat; the loop waits up to ten seconds for its id to
		// appear in the driver's users file.
		api.say(CHAT, "Ada", "Lovelace", "open sesame");
		File users = new File("telegram-telegram.ini");
		for (int k = 0; k < 100 && !(users.isFile() && Files.readString(users.toPath()).contains(CHAT + "=")); k++)
			Thread.sleep(100);
		address = "127.0.0.1:" + port;
		// The returned gateway id ties the three sensors below to this gateway.
		int id = user.newGateway(null, address + ",Main,,on,-1,-1");
		// The sensor address is the device number added on the gateway, 1 to 3.
		sensor(1, id, 1, 20, "Lift");
		sensor(2, id, 2, 21, "Pumps");
		sensor(3, id, 3, 125, "PFC");
		userCode.SchedulerEvent("poll_gw_" + id, "status"); // loads the gateway's sensors
		poll(); // the states the alarms start from
	}

	static void sensor(int sensorid, int gatewayid, int unit, int model, String name) throws Exception {
		try (PreparedStatement s = user.databaseConnection.prepareStatement("insert into sensors (sensorid, gatewayid, name, address, modelid) values (?, ?, ?, ?, ?)")) {
			s.setInt(1, sensorid);
			s.setInt(2, gatewayid);
			s.setString(3, name);
			s.setInt(4, unit);
			s.setInt(5, model);
			s.execute();
		}
	}

	static void poll() throws Exception {
		userCode.SchedulerEvent("alarms", "polling");
	}

	/**
	 * Matches the stored alarm text with SQL LIKE, where % stands for any run of characters.
	 */
	static long count(String like) throws Exception {
		try (PreparedStatement s = user.databaseConnection.prepareStatement("select count(*) from alarms where data like ?")) {
			s.setString(1, like);
			ResultSet r = s.executeQuery();
			r.next();
			return r.getLong(1);
		}
	}

	static List<JSONObject> awaitTelegrams(int n) throws Exception {
		for (int k = 0; k < 100 && api.sent(CHAT).size() < n; k++)
			Thread.sleep(100);
		return api.sent(CHAT);
	}

	@Test
	void aBreakerTripIsStoredAlertedAndAcknowledged() throws Exception {
		int telegrams = api.sent(CHAT).size(), mails = smtp.getReceivedMessages().length;
		dpx3.trip();
		poll();
		// The address colon is stored encoded as %3A, and the spaces inside the message as +.
		assertEquals(1, count("% 2 Pumps 2 Main 127.0.0.1%3A% statechanges Breaker+tripped"));
		String alarm = SystemState.varGet("$alarm");
		assertTrue(alarm.endsWith(" statechanges Breaker+tripped") && alarm.contains(" 2 Pumps 2 "), alarm);
		String text = awaitTelegrams(telegrams + 1).get(telegrams).getString("text");
		// The message gives sensor name, gateway name and unit, the alarm text, and the first 19
		// characters of $alarm as its time.
		assertTrue(text.startsWith("Device: Pumps (Main : 2)\r\nAlarm: Breaker tripped\r\nTime: " + alarm.substring(0, 19)), text);
		assertTrue(smtp.waitForIncomingEmail(5000, mails + 1));
		jakarta.mail.internet.MimeMessage m = smtp.getReceivedMessages()[mails];
		assertEquals("Alarm", m.getSubject(), "the default subject of the alarm texts");
		assertEquals("ops@example.com", m.getAllRecipients()[0].toString());
		assertEquals(text, GreenMailUtil.getBody(m));
		// a breaker that stays tripped is no new alarm
		poll();
		assertEquals(1, count("% 2 Pumps %"));
		// the alarm list shows it active until it is acknowledged
		String ts = Long.toString(query("select ts from alarms where data = ?", alarm));
		// A listed row holds ts, on while unacknowledged, time, sensor, gateway with unit, and
		// message.
		assertTrue(Alarms.selectAllAlarms().contains("[\"" + ts + "\",\"on\",\"" + alarm.substring(0, 19) + "\",\"Pumps\",\"Main : 2\",\"Breaker tripped\"]"));
		assertTrue(Alarms.setAlarm(ts, true));
		assertTrue(Alarms.selectAllAlarms().contains("[\"" + ts + "\",\"off\","));
		// Closing the breaker restores the state that later polls compare against.
		dpx3.setOn(true);
	}

	@Test
	void aPfcAlarmIsRaisedOnceUntilItsCacheIsReset() throws Exception {
		int telegrams = api.sent(CHAT).size();
		alptec.alarms[3] = true;
		poll();
		assertEquals(1, count("% 3 PFC 3 Main % pfc PFC+alarm+3"));
		assertTrue(awaitTelegrams(telegrams + 1).get(telegrams).getString("text").contains("Alarm: PFC alarm 3\r\n"));
		// A second poll with the same alarm still set adds no row.
		poll();
		assertEquals(1, count("% pfc PFC+alarm+3"));
		// a reset makes the alarms still on new ones; with the PFC alerts off they are stored, not alerted
		SystemState.varSet("alertspfc!", "false");
		Thread.sleep(1000); // another second: another alarm text
		Alarms.cacheReset(address, 3);
		poll();
		assertEquals(2, count("% pfc PFC+alarm+3"));
		// Gives any late Telegram message half a second to arrive before checking that none was
		// sent.
		Thread.sleep(500);
		assertEquals(telegrams + 1, api.sent(CHAT).size());
		SystemState.varSet("alertspfc!", "true");
		// Clearing the alarm and polling brings the cache back in line with the device.
		alptec.alarms[3] = false;
		poll();
	}

	@Test
	void aBreakerThatDoesNotAnswerRaisesItsTripOnceItAnswers() throws Exception {
		gw.remove(1);
		dmx3.trip();
		poll();
		assertEquals(0, count("% 1 Lift %"), "no state, no alarm");
		// Once the device answers again, its tripped state is read and raises exactly one alarm.
		gw.add(1, dmx3);
		poll();
		assertEquals(1, count("% 1 Lift 1 Main % statechanges Breaker+tripped"));
		dmx3.setOn(true);
		poll();
		assertEquals(1, count("% 1 Lift %"), "closing it again is no alarm");
	}

	static long query(String sql, String p) throws Exception {
		try (PreparedStatement s = user.databaseConnection.prepareStatement(sql)) {
			s.setString(1, p);
			ResultSet r = s.executeQuery();
			// Answers -1 when no row matches.
			return r.next() ? r.getLong(1) : -1;
		}
	}
}
