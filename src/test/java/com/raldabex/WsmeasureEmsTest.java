/*
 * Exercises the wsmeasure EMS code against two EmsInterface objects and a GreenUpMeter, all served
 * by one MeterGateway. The first interface holds linked measure and breaker modules, a contactor,
 * a generic I/O module and an energy port. The second holds one breaker and is busy when the
 * plug-in first polls. start registers sensors whose ids equal their units and runs one status
 * poll, which reaches discovery. Tests then drive the module objects directly and read results
 * through plug-in variables, UI fields and the static EMS, DMX3DPX3EMS and GreenUpMeasure readers.
 * Tests that change shared state, such as the breaker or timesync!, set it back before they end.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugins.wsmeasure.DMX3DPX3EMS;
import plugins.wsmeasure.EMS;
import plugins.wsmeasure.GreenUpMeasure;
import plugins.wsmeasure.Polling;
import plugins.wsmeasure.user;
import stubs.EmsInterface;
import stubs.GreenUpMeter;
import stubs.MeterGateway;

/**
 * Plug-in wsmeasure against a stand-in EMS system (stubs.EmsInterface) behind the stand-in gateway: discovery and
 * module links through the service PDUs (as the status poll reaches them), breaker, contactor and I/O reads and
 * commands, the interfaces' clock sync of the hourly time event, the live values of the measure modules and of a
 * charging station's meter, and the error paths: a module the interface does not know, an interface that refuses its service session.
 */
class WsmeasureEmsTest {

	static MeterGateway gw;
	static EmsInterface ems, other;
	static EmsInterface.Breaker breaker;
	static EmsInterface.Measure measure;
	static EmsInterface.Contactor contactor;
	static EmsInterface.GenericIo io;
	static EmsInterface.EnergyPort port;
	static GreenUpMeter station;
	/**
	 * group is the scheduler group, poll_gw_ plus the gateway id; address is the host:port the
	 * static readers take.
	 */
	static String group, address;

	@BeforeAll
	static void start() throws Exception {
		int p = TestRuntime.freePort();
		gw = MeterGateway.start(p);
		ems = EmsInterface.start(gw, 10);
		breaker = ems.breaker(11, true);
		measure = ems.measure(12);
		// Links the measure module to the breaker: discovery reports the link, and opening the
		// breaker brings the measured power to 0.
		ems.link(measure, breaker);
		contactor = ems.contactor(13);
		io = ems.genericIo(14);
		port = ems.energyPort(15);
		other = EmsInterface.start(gw, 20);
		other.breaker(21, false);
		other.busy = true; // another tool holds its service session
		station = gw.add(30, new GreenUpMeter(98, 16));
		station.managed = false;
		TestRuntime.start();
		TestRuntime.startPlugins();
		address = "127.0.0.1:" + p;
		int id = user.newGateway(null, address + ",EMS,,on,-1,-1");
		group = "poll_gw_" + id;
		for (int unit : new int[] { 11, 12, 13, 14, 17, 21 }) // 17: no such module
			WsmeasurePollingTest.sensor(unit, id, unit, 62, -1, -1);
		// One status poll before any test, so the modules are known; sensor 21 gets no state here
		// because its interface is busy.
		userCode.SchedulerEvent(group, "status");
	}

	@Test
	void statusPollDiscoversTheModulesAndTheirLinks() throws Exception {
		// Forgets what was discovered for module 11, so the next status poll discovers it again.
		EMS.discoveryReset(address, 11);
		userCode.SchedulerEvent(group, "status");
		// Breaker 11 reads 1, and modules 11 and 12 are flagged as linked, while contactor 13 is
		// not.
		assertEquals("1", SystemState.varGet("$xbreaker.s.11"));
		assertEquals("1", SystemState.uiGet("xlink.s11", "value"));
		assertEquals("1", SystemState.uiGet("xlink.s12", "value"));
		assertEquals("0", SystemState.uiGet("xlink.s13", "value"));
		assertEquals("\"measure\"", EMS.discoveryGet(address, 12));
		for (String c : new String[] { "breaker.state", "breaker.position", "breaker.spring", "breaker.command" })
			assertTrue(EMS.discoveryGet(address, 11).contains('"' + c + '"'), c);
		assertEquals("\"contactor.state\",\"contactor.command\"", EMS.discoveryGet(address, 13));
		String g = group.substring(8); // the measure on the left, what it measures on the right
		// Two link rows, measure 12 first and breaker 11 second, each carrying the gateway id g
		// and the gateway name EMS.
		assertEquals("[[\"12\",\"S12\",\"5002\",\"12\",\"" + g + "\",\"EMS\"],[\"11\",\"S11\",\"4202\",\"11\",\"" + g + "\",\"EMS\"]]",
				EMS.selectAllLinks());
		assertFalse(ems.sessionOpen(), "each discovery closes its service session");
	}

	@Test
	void breakerCommandsOperateTheBreakerAndTheFeederItMeasures() throws Exception {
		// Reads go through the sensor the polling keeps, and state, position, command and spring
		// come back as strings in a Hashtable.
		Hashtable<String, String> b = ems("getBreaker", 11);
		assertEquals("closed", b.get("state"));
		assertEquals("inserted", b.get("position"));
		assertEquals("false", b.get("command.open"));
		assertEquals("true", b.get("spring.charged"));
		// commandBreaker with true opens the breaker and sets the open command.
		b = ems("commandBreaker", 11, true);
		assertEquals("open", b.get("state"));
		assertEquals("true", b.get("command.open"));
		assertEquals("true", b.get("spring.ready"));
		// The third argument false keeps the normal sign; the open breaker leaves the linked
		// measure at 0 W.
		assertEquals(0, EMS.decodePower(EMS.readPower(address, 12, false)).get("P"), "no load flows through an open breaker");
		// The next status poll carries the open state to $xbreaker as 0.
		userCode.SchedulerEvent(group, "status");
		assertEquals("0", SystemState.varGet("$xbreaker.s.11"));
		userCode.SchedulerEvent("alarms", "polling"); // the interface's event log
		// Exactly one alarm row records breaker 11 changing to open.
		assertEquals(1, WsmeasurePollingTest.query("select count(*) from alarms where data like ?", "% 11 S11 11 EMS % statechanges Breaker+open"));
		b = ems("commandBreaker", 11, false);
		assertEquals("closed", b.get("state"));
		assertEquals("false", b.get("command.open"), "a command clears the other one");
		assertEquals("true", b.get("command.close"));
		// Closed again, the breaker lets power reach the measure.
		assertTrue(EMS.decodePower(EMS.readPower(address, 12, false)).get("P") > 0);
		// A trip is a third state: the module reports tripped and the status poll maps it to
		// fault.
		breaker.trip();
		assertEquals("tripped", ems("getBreaker", 11).get("state"));
		userCode.SchedulerEvent(group, "status");
		assertEquals("fault", SystemState.varGet("$xbreaker.s.11"));
		// Closes the breaker again for the tests that read live power through it.
		breaker.set(true);
	}

	@Test
	void contactorAndOutputsFollowTheirCommands() throws Exception {
		Hashtable<String, String> c = ems("getContactor", 13);
		assertEquals("off", c.get("contact.1"));
		assertEquals("deenergize", c.get("command"));
		// commandContactor toggles: the first call energizes and turns the contacts on
		// (contact.4), and the next deenergizes.
		c = ems("commandContactor", 13);
		assertEquals("energize", c.get("command"));
		assertEquals("on", c.get("contact.4"));
		assertTrue(contactor.energized);
		assertEquals("deenergize", ems("commandContactor", 13).get("command"));
		// Input 2 raised on the module shows as in.2 on, while in.1 stays off.
		io.setInput(2, true);
		Hashtable<String, String> g = ems("getGeneric", 14);
		assertEquals("off", g.get("in.1"));
		assertEquals("on", g.get("in.2"));
		assertEquals("off", g.get("out.1"));
		// Given only an output number, the command toggles that output; given a second argument of
		// true, it sets the output, so repeating it leaves out.2 on.
		assertEquals("on", ems("commandGeneric", 14, 1).get("out.1"));
		assertEquals("on", ems("commandGeneric", 14, 2, true).get("out.2"));
		assertEquals("on", ems("commandGeneric", 14, 2, true).get("out.2"), "a set command does not toggle");
		assertEquals("off", ems("commandGeneric", 14, 1).get("out.1"));
		// out.1 toggled on and then off, out.2 set on twice: the outputs end as {false, true}.
		assertArrayEquals(new boolean[] { false, true }, io.outputs);
	}

	@Test
	void hourlyClockSyncSetsTheInterfacesThatDrift() throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 0);
		// The first interface runs an hour slow, the second only 1.5 s fast.
		ems.clockOffset = -3600000;
		other.clockOffset = 1500;
		// Minute 0 is the hourly event, but timesync! is not 1, so no clock is touched.
		userCode.TimeEvent(c.getTimeInMillis());
		assertEquals(-3600000, ems.clockOffset, "no sync unless timesync! is 1");
		user.varSet("timesync!", "1");
		userCode.TimeEvent(c.getTimeInMillis());
		// With timesync! at 1 the slow interface is set to within 2 s of now, while the other,
		// 1500 ms off, stays within the 2 s allowed and keeps its offset.
		assertTrue(Math.abs(Duration.between(LocalDateTime.now(), ems.clock()).toMillis()) < 2000, ems.clock().toString());
		assertEquals(1500, other.clockOffset, "2 s of drift are allowed");
		// Clears the switch so later hourly events do not sync.
		user.varSet("timesync!", "");
	}

	@Test
	void liveValuesOfTheMeasureModules() throws Exception {
		measure.setPower(4600);
		Hashtable<String, String> v = EMS.displayVIF(EMS.readVIF(address, 12));
		assertEquals("7.41", v.get("I1")); // 4600 W / 0.9 / 3 / 230 V
		assertEquals("230.0", v.get("V1"));
		assertEquals("50.0", v.get("F"));
		// The DMX3DPX3EMS reader decodes the same module to the same phase current.
		assertEquals(v.get("I3"), DMX3DPX3EMS.displayVIF(DMX3DPX3EMS.readVIF(address, 12)).get("I3"));
		Hashtable<String, String> p = EMS.displayPower(EMS.readPower(address, 12, false));
		// P is shown in kW: 4600 W reads 4.6.
		assertEquals("4.6", p.get("P"));
		assertEquals("0.9", p.get("PF3"));
		assertEquals("0.9", DMX3DPX3EMS.displayPower(DMX3DPX3EMS.readPower(address, 12, false)).get("PF"));
		// a meter mounted the other way round
		assertEquals("-4.6", EMS.displayPower(EMS.readPower(address, 12, true)).get("P"));
		// true reverses the sign, and each phase carries a third: -4.6 / 3 = -1.533.
		assertEquals("-1.533", EMS.displayPower(EMS.readPower(address, 12, true)).get("P1"));
		assertEquals("-4.6", DMX3DPX3EMS.displayPower(DMX3DPX3EMS.readPower(address, 12, true)).get("P"));
		long ea = Long.parseLong(EMS.displayEnergyPos(EMS.readEnergyPos(address, 12, false)).get("Ea"));
		assertTrue(ea > 0);
		// The counter matches the module's own energy within 1.
		assertEquals(measure.energy(), ea, 1);
		assertEquals("150", EMS.displayTHD(EMS.readTHD(address, 12)).get("THDI1"));
		assertEquals(1110, EMS.decodeHarmonicI(EMS.readHarmonicI(address, 12)).get("H3I1")); // mA: 15 % of 7.4 A
		// 3330 mA is three times the 1110 mA per phase.
		assertEquals(3330, DMX3DPX3EMS.decodeHarmonicI(DMX3DPX3EMS.readHarmonicI(address, 12)).get("H3In"));
		// the energy port's pulse counters: 1 Wh and 0.01 kWh a pulse
		port.pulses[0] = 30000000;
		port.pulses[1] = 500;
		// 30000000 pulses at 1 Wh read 30000000 Wh.
		assertEquals("30000000", EMS.displayTotalEnergyCounter(EMS.readTotalCounter(address, 15, "3:1")).get("Ea"));
		// 500 pulses at 0.01 kWh make 5 kWh, shown as 5000.
		assertEquals("5000", EMS.displayTotalEnergyCounter(EMS.readTotalCounter(address, 15, "3:2")).get("Ea"));
	}

	@Test
	void liveValuesOfAChargingStationsMeter() throws Exception {
		station.demand = 10;
		station.plug(false, null);
		// With a demand of 10, the station's meter reads 10.0 A on both the three-phase and the
		// single-phase reads.
		assertEquals("10.0", GreenUpMeasure.displayVIF3p(GreenUpMeasure.readVIF3p(address, 30)).get("I3"));
		assertEquals("10.0", GreenUpMeasure.displayVIF1p(GreenUpMeasure.readVIF1p(address, 30)).get("I1"));
		Hashtable<String, String> p = GreenUpMeasure.displayPower3p(GreenUpMeasure.readPower3p(address, 30));
		// 2.3 kW a phase at 10 A means 230 V, and P sums the three phases: 6.9 kW.
		assertEquals("6.9", p.get("P"));
		assertEquals("2.3", p.get("P2"));
		// Lets energy build up for 600 ms before unplugging, so the counter read below is above 0.
		Thread.sleep(600);
		station.unplug();
		assertEquals("0", GreenUpMeasure.displayPower1p(GreenUpMeasure.readPower1p(address, 30)).get("P"));
		String ea = GreenUpMeasure.displayEnergyPos(GreenUpMeasure.readEnergyPos(address, 30)).get("Ea");
		assertTrue(Long.parseLong(ea) > 0);
		assertEquals(Long.toString(station.energy()), ea);
	}

	@Test
	void aModuleTheInterfaceDoesNotKnowAndARefusedSessionGiveNoState() throws Exception {
		// Module 17 does not exist on the interface, so it has no breaker variable and no link
		// flag.
		assertNull(SystemState.varGet("$xbreaker.s.17"));
		assertEquals("0", SystemState.uiGet("xlink.s17", "value"));
		// A read returns an empty table and a command returns null, and neither leaves the service
		// session open.
		assertTrue(ems("getBreaker", 17).isEmpty());
		assertNull(ems("commandBreaker", 17, true));
		assertFalse(ems.sessionOpen());
		// Sensor 21 got no state because its interface was busy during the setup poll.
		assertNull(SystemState.varGet("$xbreaker.s.21"));
		other.busy = false;
		// The interface is free again, yet discovery is not retried while the suspension lasts.
		assertFalse(EMS.discovery(address, 21, 0, false), "a refused service session suspends the interface's discovery for 70 s");
		assertFalse(other.sessionOpen());
	}

	// EMS.<method>(sensor, args...) on the sensor as the polling keeps it (its class is not public)
	@SuppressWarnings("unchecked")
	static Hashtable<String, String> ems(String method, int sensorid, Object... args) throws Exception {
		Object[] a = new Object[args.length + 1];
		a[0] = Polling.sensorCache.get(sensorid);
		System.arraycopy(args, 0, a, 1, args.length);
		for (java.lang.reflect.Method m : EMS.class.getMethods())
			if (m.getName().equals(method) && m.getParameterCount() == a.length)
				return (Hashtable<String, String>) m.invoke(null, a);
		throw new NoSuchMethodException(method);
	}
}
