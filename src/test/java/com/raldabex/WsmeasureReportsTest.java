/*
 * Builds a fixed data set once and checks the wsmeasure reports built from it. The data set has an
 * electricity sensor on each of two loads, a water meter and a gas meter, with prices set as
 * system variables and energy CSV files that one time event imports. The PDF and CSV reports are
 * read back as text, with PDF pages marked by "#page#", and their totals and costs are compared
 * with figures worked out from those readings. A GreenMail SMTP server on a free local port
 * receives the monthly report mail. Its message count grows across tests, so each mail test
 * compares against the count it read first.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import plugins.wsmeasure.Reports;
import plugins.wsmeasure.user;

/**
 * Plug-in wsmeasure reports: the summary and detailed PDFs and their CSV files built from readings that the CSV energy
 * import stored (2023 against 2022), and the monthly mail of the reports (emailReporter from the 01:00 time event of the
 * 1st) to a local SMTP server, GreenMail; its error path: the SMTP server refuses the login.
 */
class WsmeasureReportsTest {

	/**
	 * Shared by every test; received messages are never cleared, so a test counts only what
	 * arrives after its own starting count.
	 */
	static GreenMail smtp;
	static int smtpPort;

	@BeforeAll
	static void start() throws Exception {
		smtpPort = TestRuntime.freePort();
		smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		TestRuntime.start();
		TestRuntime.startPlugins();
		// Load ids 0 and 1 give the names Lights and Heating that the load page and the sensors
		// CSV show for sensors 1 and 2.
		sql("insert into loads (loadid, name) values (0, 'Lights'), (1, 'Heating')");
		sensor(1, "Lights meter", 10, 0);
		sensor(2, "Boiler", 10, 1);
		sensor(3, "Water main", 39, -3);
		sensor(4, "Gas main", 40, -4);
		// prices per kWh and m3, and the gas energy per m3 in Wh
		var("energycurrency!", "EUR", "energyprice!", "0.25", "waterprice!", "2", "gasprice!", "1", "gaskwhm3!", "10000");
		// Each file holds one sensor's readings in Wh. Lights has 120 kWh in March 2023 and 100
		// kWh in March 2022. With the Boiler's 30 kWh, March 2023 electricity is 150 kWh at 0.25,
		// or 37.5 EUR, against 25 EUR a year before. The reports show water 5000 and gas 2000 as 5
		// m3 and 2 m3. So water costs 5 × 2 = 10 EUR, gas costs 2 × 1 = 2 EUR, and gas energy is 2
		// × 10000 Wh = 20 kWh.
		reading(1, "2023-03-10 10:00;120000\r\n2022-03-05 08:00;100000\r\n");
		reading(2, "2023-03-15 20:00;30000\r\n");
		reading(3, "2023-03-10 10:00;5000\r\n");
		reading(4, "2023-03-10 10:00;2000\r\n");
		// All four files are written first, so this single event imports the whole data set before
		// any test reads a report.
		userCode.TimeEvent(Timestamp.valueOf("2024-01-10 12:30:00").getTime()); // the minute event imports them
	}

	/**
	 * Every sensor hangs on gateway 1, and its address repeats its id.
	 */
	static void sensor(int id, String name, int model, int load) throws Exception {
		sql("insert into sensors (sensorid, gatewayid, name, address, modelid, loadid) values (?, 1, ?, ?, ?, ?)", id, name, id, model, load);
	}

	static void reading(int sensorid, String lines) throws Exception {
		// The file name ties the readings to a sensor id. Each file starts with the "time;Wh"
		// header and uses CRLF line ends, with a time and a Wh value per line.
		TestRuntime.write("userdata/upload/" + sensorid + "_energy.csv", "time;Wh\r\n" + lines);
	}

	static void sql(String sql, Object... p) throws Exception {
		// Parameters are bound in order from index 1, and setObject leaves the SQL type to the
		// driver. The statement is closed even when execute throws.
		try (PreparedStatement s = user.databaseConnection.prepareStatement(sql)) {
			for (int i = 0; i < p.length; i++)
				s.setObject(i + 1, p[i]);
			s.execute();
		}
	}

	static void var(String... nameValue) {
		// Takes name/value pairs. An odd count throws ArrayIndexOutOfBoundsException on the last
		// name, after the earlier pairs are already set.
		for (int i = 0; i < nameValue.length; i += 2)
			SystemState.varSet(nameValue[i], nameValue[i + 1]);
	}

	/** The text of a PDF, its pages separated by "#page#". */
	static String pdf(byte[] b) throws Exception {
		assertNotNull(b);
		try (PDDocument d = PDDocument.load(new ByteArrayInputStream(b))) {
			PDFTextStripper s = new PDFTextStripper();
			// The marker is written after every page, the last one included.
			s.setPageEnd("#page#");
			return s.getText(d);
		}
	}

	static int pages(String text) {
		// The limit -1 keeps the empty piece after the final marker, so the page count is the
		// number of pieces less one: "a#page#b#page#" gives three pieces and two pages.
		return text.split("#page#", -1).length - 1;
	}

	@Test
	void summaryPdfsHoldTheTotalsOfEachCommodityAndLoad() throws Exception {
		String y = pdf(Reports.annualReportPDF(2023));
		assertEquals(8, pages(y), "overview, two pages each for electricity, gas and water, loads");
		assertTrue(y.startsWith("Yearly report - 2023"), y);
		// Without a limit, split drops the trailing empty piece, so p holds exactly the eight
		// pages, indexed 0 to 7.
		String[] p = y.split("#page#");
		for (String s : new String[] { "This year", "150 kWh", "37.5 EUR", "2 m3 - 20 kWh", "2 EUR", "5 m3", "10 EUR", "Last year", "100 kWh", "25 EUR" })
			assertTrue(p[0].contains(s), s + " in " + p[0]);
		// 150 kWh against 100 kWh is 50 % more, and 37.5 - 25 = 12.5 EUR more.
		assertTrue(p[1].contains("50 %") && p[1].contains("12.5 EUR"), "cost against last year: " + p[1]);
		assertTrue(p[1].contains("26 kg eq CO2"), "50 kWh more: " + p[1]);
		assertTrue(p[2].contains("March") && p[2].contains("150 kWh") && p[2].contains("37.5 EUR"), p[2]);
		assertTrue(p[3].contains("10 kg eq CO2"), "20 kWh of gas, as the detailed report counts it: " + p[3]);
		// The regex also fixes the order: Lights at 120 × 0.25 = 30 EUR comes before Heating at 30
		// × 0.25 = 7.5 EUR.
		assertTrue(p[7].matches("(?s).*Lights.*120 kWh.*30 EUR.*Heating.*30 kWh.*7.5 EUR.*"), p[7]);

		String m = pdf(Reports.montlyReportPDF(2023, 3));
		assertEquals(8, pages(m));
		assertTrue(m.startsWith("Monthly report - March 2023"), m);
		p = m.split("#page#");
		// Last month is February 2023, which has no readings.
		assertTrue(p[0].contains("This month") && p[0].contains("150 kWh") && p[0].contains("Last month"), p[0]);
		assertTrue(p[1].contains("--"), "no cost last month: " + p[1]);
		// Day 10 with the 120 kWh of Lights must come before day 15 with the Boiler's 30 kWh. The
		// \b anchors stop 10 and 15 from matching inside larger numbers.
		assertTrue(p[2].matches("(?s).*\\b10\\b.*120 kWh.*30 EUR.*\\b15\\b.*30 kWh.*7.5 EUR.*"), "the days: " + p[2]);
	}

	@Test
	void sensorsPdfsHaveASelectionTotalAndAPagePerSensor() throws Exception {
		// Sensor 99 has no row, so it gets no page. The total page plus one page per known sensor
		// gives three.
		String y = pdf(Reports.annualSensorsReportPDF(2023, new int[] { 1, 2, 99 }));
		assertEquals(3, pages(y), "the total, and the two known sensors");
		String[] p = y.split("#page#");
		assertTrue(p[0].startsWith("Yearly detailed report - 2023"));
		assertTrue(p[0].contains("150 kWh") && p[0].contains("37.5 EUR") && p[0].contains("100 kWh") && p[0].contains("25 EUR"), p[0]);
		// Lights alone has 120 kWh and 30 EUR this year against 25 EUR last year, which is 5 EUR
		// or 20 % more.
		for (String s : new String[] { "Lights meter", "ID:", "1", "Load:", "Lights", "Model:", "Energy counter", "120 kWh", "30 EUR", "25 EUR", "20 %", "5 EUR" })
			assertTrue(p[1].contains(s), s + " in " + p[1]);
		assertTrue(p[2].contains("Boiler") && p[2].contains("Heating") && p[2].contains("7.5 EUR"), p[2]);

		// a selection of electricity and water totals only its costs
		p = pdf(Reports.montlySensorsReportPDF(2023, 3, new int[] { 1, 3, 4 })).split("#page#");
		assertTrue(p[0].startsWith("Monthly detailed report - March 2023"), p[0]);
		// 30 EUR for Lights, 10 for water and 2 for gas make 42 EUR. The total page of this mixed
		// selection shows no kWh figure.
		assertTrue(p[0].contains("42 EUR") && !p[0].contains("kWh"), p[0]);
		// Pages follow the order of the selection, so p[1] is Lights, p[2] water and p[3] gas.
		// Only gas gets a CO2 figure, from its 20 kWh.
		assertTrue(p[2].contains("Water main") && p[2].matches("(?s).*\\b5 +m3 10 EUR.*") && !p[2].contains("CO2"), p[2]);
		assertTrue(p[3].contains("Gas main") && p[3].contains("2 m3 - 20 kWh") && p[3].contains("10 kg eq CO2"), p[3]);
	}

	@Test
	void csvFilesListTheSeriesInKwhAndM3() throws Exception {
		String y = new String(Reports.annualReportCSV(2023), StandardCharsets.UTF_8);
		// The CSV starts with a UTF-8 byte order mark and uses CRLF line ends. The currency in the
		// header is the one set in energycurrency!.
		assertTrue(y.startsWith("\uFEFFQuantity,Month,Value (kWh / m3),Cost (EUR)\r\n"), y);
		// One header line plus twelve months for each of electricity, gas and water makes 37.
		// split drops any trailing empty piece, so a final CRLF adds no line.
		assertEquals(1 + 3 * 12, y.split("\r\n").length);
		// A month without readings still gets a row of zeros, as April shows.
		assertTrue(y.contains("\r\nElectricity,3,150,37.5\r\n") && y.contains("\r\nElectricity,4,0,0\r\n"), y);
		assertTrue(y.contains("\r\nGas,3,2,2\r\n") && y.contains("\r\nWater,3,5,10\r\n"), y);
		String m = new String(Reports.montlyReportCSV(2023, 3), StandardCharsets.UTF_8);
		// The monthly CSV has a row per day: 120 kWh for Lights on the 10th and 30 kWh for the
		// Boiler on the 15th.
		assertTrue(m.startsWith("\uFEFFQuantity,Day,") && m.contains("\r\nElectricity,10,120,30\r\n") && m.contains("\r\nElectricity,15,30,7.5\r\n"), m);
		String s = new String(Reports.annualSensorsReportCSV(2023, new int[] { 1, 3 }), StandardCharsets.UTF_8);
		assertTrue(s.startsWith("\uFEFFID,Name,Load,Month,Value (kWh / m3),Cost (EUR)\r\n"), s);
		// The load column shows Lights for sensor 1 and Water for the water meter.
		assertTrue(s.contains("\r\n1,Lights meter,Lights,3,120,30\r\n") && s.contains("\r\n3,Water main,Water,3,5,10\r\n"), s);
		// Two sensors times twelve months, plus the header.
		assertEquals(1 + 2 * 12, s.split("\r\n").length);
		s = new String(Reports.montlySensorsReportCSV(2023, 3, new int[] { 2 }), StandardCharsets.UTF_8);
		assertTrue(s.startsWith("\uFEFFID,Name,Load,Day,") && s.contains("\r\n2,Boiler,Heating,15,30,7.5\r\n"), s);
		// March has 31 days, each one a row, plus the header.
		assertEquals(1 + 31, s.split("\r\n").length);
	}

	// the settings of the mail account and of the automatic reports
	static void mailSettings(String login, String password) {
		var("emailaccountserver!", "127.0.0.1", "emailaccountport!", Integer.toString(smtpPort), "emailaccountssl!", "", "emailaccountuser!", login,
				"emailaccountpassword!", password, "emailaccountaddress!", "server@example.com", "autoreportaddress!", "reports@example.com",
				"autoreportsummary!", "true", "autoreportdetailed!", "true", "autoreportmonthly!", "true", "autoreportyearly!", "true",
				"autoreportpdf!", "true", "autoreportcsv!", "true", "autoreportsensors!", "1,3,99"); // no sensor 99
	}

	// the time event at 01:00 on the 1st of a month, as the program's time thread gives it
	static void firstOfMonth() throws Exception {
		userCode.TimeEvent(Timestamp.valueOf("2024-02-01 01:00:00").getTime());
	}

	@Test
	void monthlyMailCarriesTheReportsOfThePreviousDaysMonth() throws Exception {
		// No login or password is set for this account.
		mailSettings("", "");
		int before = smtp.getReceivedMessages().length;
		// The same hour on the 2nd must send nothing. Only the 1st triggers the mail.
		userCode.TimeEvent(Timestamp.valueOf("2024-02-02 01:00:00").getTime());
		assertEquals(before, smtp.getReceivedMessages().length, "not on the other days");
		firstOfMonth();
		// The mail may arrive after the event returns, so this waits up to 20 seconds for the
		// count to reach before + 1.
		assertTrue(smtp.waitForIncomingEmail(20000, before + 1));
		MimeMessage mail = smtp.getReceivedMessages()[before];
		assertEquals("Energy reports", mail.getSubject());
		assertEquals("reports@example.com", mail.getAllRecipients()[0].toString());
		// The expected year and month come from the machine clock's yesterday, not from the event
		// time. The month has no leading zero, so January gives "-1".
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		String y = Integer.toString(c.get(Calendar.YEAR)), ym = y + "-" + (c.get(Calendar.MONTH) + 1);
		Vector<String> names = new Vector<String>();
		MimeMultipart mp = (MimeMultipart) mail.getContent();
		for (int i = 0; i < mp.getCount(); i++) {
			Part part = mp.getBodyPart(i);
			// Only parts with a file name are counted as attachments.
			if (part.getFileName() == null)
				continue;
			names.add(part.getFileName());
			byte[] b = part.getInputStream().readAllBytes();
			if (part.getFileName().endsWith(".pdf"))
				assertTrue(pdf(b).contains(c.get(Calendar.YEAR) + " ("), part.getFileName());
			else
				assertTrue(new String(b, StandardCharsets.UTF_8).startsWith("\uFEFF"), part.getFileName());
		}
		// The order is fixed as well: summary before detailed, yearly before monthly, and each PDF
		// before its CSV.
		assertEquals(java.util.List.of("yearly-report_" + y + ".pdf", "yearly-report_" + y + ".csv", "monthly-report_" + ym + ".pdf",
				"monthly-report_" + ym + ".csv", "detailed-yearly-report_" + y + ".pdf", "detailed-yearly-report_" + y + ".csv",
				"detailed-monthly-report_" + ym + ".pdf", "detailed-monthly-report_" + ym + ".csv"), names);
	}

	@Test
	void aRefusedLoginSendsNothingAndTheNextRunSendsAgain() throws Exception {
		// GreenMail now holds an account with login reporter and password secret, while the
		// settings give the wrong password.
		smtp.setUser("reporter@example.com", "reporter", "secret");
		mailSettings("reporter", "wrong");
		int before = smtp.getReceivedMessages().length;
		Vector<String> names = new Vector<String>(java.util.List.of("a.csv"));
		Vector<byte[]> data = new Vector<byte[]>(java.util.List.of(new byte[] { 'x' }));
		// A direct send with the wrong password returns 0, and the time event that follows sends
		// nothing either.
		assertEquals(0, Reports.sendMail("reports@example.com", "s", names, data), "every server refused");
		firstOfMonth();
		assertEquals(before, smtp.getReceivedMessages().length);
		// A too-short domain gives -1, so a bad address can be told apart from the 0 of a refused
		// login.
		assertEquals(-1, Reports.sendMail("reports@b.c", "s", names, data), "a domain too short");
		var("emailaccountpassword!", "secret");
		// A second run on the 1st, now with the right password, must send, which shows that the
		// failed run left the reporter free.
		firstOfMonth();
		assertTrue(smtp.waitForIncomingEmail(20000, before + 1), "a failed run leaves the reporter free");
	}
}
