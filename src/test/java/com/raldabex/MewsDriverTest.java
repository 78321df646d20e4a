/*
 * Starts a MewsConnector HTTP server on a free port that accepts client token "ct" with access
 * token "at", then two mews I/O servers pointing at it through apiurl: "hotel" with the accepted
 * token and "hotel2" with "revoked", which the server refuses. One test checks that hotel
 * publishes the property, sends a task and follows check-ins and room states set on the server
 * side; the other that hotel2 stays offline.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.MewsConnector;

class MewsDriverTest {

	static MewsConnector mews;

	@BeforeAll
	static void start() throws Exception {
		int port = TestRuntime.freePort();
		mews = MewsConnector.start(port, "ct", "at");
		// The leading comma appends apiurl to each option string.
		String url = ",apiurl=http://127.0.0.1:" + port + "/api/connector/v1/";
		TestRuntime.start("ioServers = hotel, hotel2", "ioServersType.hotel = mews", "ioServersOptions.hotel = clienttoken=ct,accesstoken=at" + url,
				"ioServersType.hotel2 = mews", "ioServersOptions.hotel2 = clienttoken=ct,accesstoken=revoked" + url);
		TestRuntime.startIoServer("hotel");
		TestRuntime.startIoServer("hotel2");
		TestRuntime.awaitIo("hotel.connection", "online");
		assertEquals("online", TestRuntime.awaitIo("hotel.connection", "online"));
	}

	@Test
	void publishesTheHotelTakesTasksAndFollowsCheckInsAndRoomStates() throws Exception {
		assertEquals("Hotel Stand-in", SystemState.ioGet("hotel.info.name"));
		assertEquals("Stay", SystemState.ioGet("hotel.service.s-stay.name"));
		assertEquals("[101, 102]", SystemState.ioGet("hotel.resource.floor-1.children"));
		assertEquals("Dirty", SystemState.ioGet("hotel.resource.102.state"));
		assertEquals("false", SystemState.ioGet("hotel.resource.101.checkedin"));
		// Writing hotel.task.new posts the JSON task, checked below through tasks().
		SystemState.ioSet("hotel.task.new", "{\"Name\":\"Clean room 102\",\"Description\":\"Guest request\",\"DeadlineUtc\":\"2030-01-01T10:00:00Z\",\"DepartmentId\":\"d-hk\"}");
		// Changes made on the server side reach the driver only on its next poll, hence the
		// awaits.
		mews.checkIn("c1", "Maria", "Rossi", "101");
		mews.setState("102", "Inspected");
		assertEquals("true", TestRuntime.awaitIo("hotel.resource.101.checkedin", "true"));
		assertEquals("Maria Rossi", SystemState.ioGet("hotel.resource.101.checkedinby"));
		assertEquals("true", TestRuntime.awaitIo("hotel.resource.101.reserved.today", "true"));
		// The reservation is a JSON array with one object; stripping the brackets leaves the
		// object, whose state is compared in lower case.
		assertEquals("started", new JSONObject(SystemState.ioGet("hotel.customer.c1.reservation").replaceAll("^\\[|\\]$", "")).getString("state").toLowerCase());
		assertEquals("Inspected", TestRuntime.awaitIo("hotel.resource.102.state", "Inspected"));
		List<JSONObject> tasks = mews.tasks();
		assertEquals(1, tasks.size());
		assertEquals("d-hk", tasks.get(0).getString("DepartmentId"));
		mews.checkOut("c1");
		assertEquals("false", TestRuntime.awaitIo("hotel.resource.101.checkedin", "false"));
		// Check-out clears the guest name to an empty string.
		assertEquals("", TestRuntime.awaitIo("hotel.resource.101.checkedinby", ""));
	}

	@Test
	void aRevokedAccessTokenKeepsTheDriverOffline() throws Exception {
		assertEquals("offline", TestRuntime.awaitIo("hotel2.connection", "offline"));
		// The refusal counter shows the driver did reach the server and was turned away.
		assertTrue(mews.refused > 0);
		// Nothing is published while the token is refused.
		assertNull(SystemState.ioGet("hotel2.info.name"));
	}
}
