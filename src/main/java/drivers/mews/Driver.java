/*
 * Polls a hotel management web API on a fixed interval and exposes the results as driver data
 * points, plus a connection point that reads online or offline. init loads and checks the
 * configuration and fetches basic hotel info once. Each loop call then waits out the polling
 * interval and honours a rate-limit wait kept in static fields. Otherwise it runs one pass that
 * refreshes departments, services, customers, resources and today/tomorrow reservations through
 * apiCalls and genDatapoints. The genEvent flag, shared by all methods, decides whether ioWrite
 * raises events, and command accepts JSON to create a new task.
 */
package drivers.mews;

import com.raldabex.driverBase;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Driver extends driverBase {
	protected String mewsClientId = "YOUR_MEWS_CLIENT_ID";
	public String MEWSAPIURL = "https://api.mews.com/api/connector/v1/";
	public static final boolean SHUTDOWNWHENSLAVE = true;
	/**
	 * Start of the current polling slot; 0 until the first loop call.
	 */
	private long loopTimemillis = 0;
	/**
	 * Milliseconds between passes; raised to at least 10000 by checkConfig.
	 */
	private int pollingtime = 0;
	public String clientToken = null;
	public String accessToken = null;
	private String startupevents = null;
	private String demoenv = null;
	private String useidsasdatapoints = null;
	public Boolean idsAsDataPoints = false;
	/**
	 * When true, ioWrite raises events; otherwise values are stored without events.
	 */
	private Boolean genEvent = false;
	public HashMap<String, Room> rooms = new HashMap<String, Room>();
	public HashMap<String, String> roomsIdToName = new HashMap<String, String>();
	public List<String> reservedRooms = new ArrayList<String>();
	public List<String> reservedRoomsToRemove = new ArrayList<String>();
	public HashMap<String, Customer> customers = new HashMap<String, Customer>();
	public HashMap<String, Customer> customerReservations = new HashMap<String, Customer>();
	public HashMap<String, String> serviceIoToName = new HashMap<String, String>();
	public List<String> bookableServices = new ArrayList<String>();
	public HashMap<String, List<String>> roomsChildrens = new HashMap<String, List<String>>();

	/**
	 * Static, so shared by every Driver instance. A non-zero epoch pauses polling until that time,
	 * and loop stops once retryAfterInterrupt reaches retryAfterInterruptUser.
	 */
	protected static long retryAfterEpoch = 0;
	protected static int retryAfterInterrupt = 0;
	protected static int retryAfterInterruptUser = 0;
	public String DriverName = null;

	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		DriverName = name;
		loadConfig(config);
		if (checkConfig() == true) {
			if (isVerboseLog()) {
				messageLog(DriverName + " - MEWS-WEB DRIVER STARTUP, "
						+ " | genEvent: " + genEvent + " | pollingtime: " + pollingtime
						+ " | retryAfterInterruptUser: "
						+ retryAfterInterruptUser + " - driver version: 1.0");
			}

			try {
				// Any failure of this first API call fails init.
				JSONObject hotelbasic = apiCalls.getHotelBasicInfo(this);
				genDatapoints.genHotelBasicInfoDataPoints(hotelbasic, this);
				return true;
			} catch (Exception e) {
				errorLog(DriverName + " init exception: " + e.getLocalizedMessage());
				return false;
			}

		} else {
			// genEvent is forced true just before writing offline so the failed start raises an
			// event.
			genEvent = true;
			ioWrite("connection", "offline");
			return false;
		}
	}

	public boolean loop() {
		long now = System.currentTimeMillis();
		// Keeps a fixed cadence. With pollingtime 10000 and the slot starting at t, a call at
		// t+3000 sleeps 7000 and the next slot starts at t+10000. If a pass overran, or on the
		// first call when loopTimemillis is 0, the slot restarts at now without sleeping.
		long sleepTime = (loopTimemillis + pollingtime) - now;
		if (sleepTime > 0) {
			sleep(sleepTime);
			loopTimemillis += pollingtime;
		} else {
			loopTimemillis = now;
		}
		// Returning false ends the loop once the retry counter reaches the configured limit, 10 by
		// default.
		if (retryAfterInterrupt == retryAfterInterruptUser)
			return false;
		// While a retry epoch is set, no API calls are made and each pass writes offline. The pass
		// that reaches the epoch clears both retry fields and writes online, so polling resumes on
		// the next call.
		if (retryAfterEpoch != 0) {
			messageLog(DriverName + " We got a 429 sleeping... Epoch now: " + now + " | Epoch wait: " + retryAfterEpoch);
			genEvent = true;
			ioWrite("connection", "offline");
			if (now >= retryAfterEpoch) {
				retryAfterInterrupt = 0;
				retryAfterEpoch = 0;
				genEvent = true;
				ioWrite("connection", "online");
			}
		} else {
			loopFunction();
		}
		return true;
	}

	private void loopFunction() {
		try {

			JSONObject hoteldepartments = apiCalls.getHotelDepartments(this);
			genDatapoints.genHotelDepartmentsDataPoints(hoteldepartments, this);

			JSONObject hotelservices = apiCalls.getHotelServices(this);
			genDatapoints.genHotelServicesDataPoints(hotelservices, this);


			JSONObject result = apiCalls.getHotelCustomers(this);
			genDatapoints.genHotelCustomersDataPoints(result, this);

			JSONObject hotelrooms = apiCalls.getHotelResurces(this);
			genDatapoints.genHotelResourcesDataPoints(hotelrooms, this);

			genDatapoints.genHotelReservationTodayTomorrow(this);


			// The first successful pass after startup, or after a network error, switches genEvent
			// on and announces online. Later passes repeat the online write only when
			// startupevents is true.
			if (genEvent == false) {
				genEvent = true;
				ioWrite("connection", "online");
			} else if (genEvent == true && "true".equals(startupevents)) {
				ioWrite("connection", "online");
			}

		} catch (UnknownHostException unknownHostException) {
			errorLog(DriverName + " Network Error");
			genEvent = true;
			ioWrite("connection", "offline");
			genEvent = false;
		} catch (ConnectException connException) {
			errorLog(DriverName + " Network Error");
			genEvent = true;
			ioWrite("connection", "offline");
			genEvent = false;
		} catch (Exception e) {
			errorLog(DriverName + " loop exception: " + e.getLocalizedMessage());
		}
	}

	public boolean end() {
		// genEvent is forced on so the final offline write raises an event.
		genEvent = true;
		ioWrite("connection", "offline");
		genEvent = false;
		return true;
	}

	public String user(String session, String user, String id, HashMap<String, String> request) {
		return "";
	}

	public void command(String name, String value) {
		// Only task.new is handled and other names are ignored. The value must be a JSON object
		// with string keys Name, Description, DeadlineUtc and DepartmentId. Bad JSON or a missing
		// key is logged with the raw input, while API failures are logged without detail.
		if (name.equals("task.new")) {
			try {
				JSONObject jsonCommand = new JSONObject(value);
				String Name = jsonCommand.getString("Name");
				String Description = jsonCommand.getString("Description");
				String DeadlineUtc = jsonCommand.getString("DeadlineUtc");
				String DepartmentId = jsonCommand.getString("DepartmentId");
				apiCalls.newHotelTask(this, Name, Description, DeadlineUtc, DepartmentId);
			} catch (JSONException ex) {
				errorLog(DriverName + " Error in JSON parsing - JSON input: " + value);
			} catch (Exception e) {
				errorLog(DriverName + " Error in JSON call");
			}
		}
	}

	@Override
	protected void ioWrite(String name, String value) {
		if (genEvent == true)
			super.ioWrite(name, value);
		else
			super.ioWriteNoEvents(name, value);
	}

	private boolean checkConfig() {
		if(clientToken != null && !clientToken.isEmpty()) {
			if(accessToken != null && !accessToken.isEmpty()) {

				// Applied only when both tokens are present. demoenv replaces the API base, even
				// one set by apiurl; a pollingtime of 10000 ms or less becomes 10000;
				// retryAfterInterruptUser defaults to 10.
				if(startupevents != null && startupevents.equals("true")) genEvent = true;
				if(demoenv != null && demoenv.equals("true")) MEWSAPIURL = "https://api.mews-demo.com/api/connector/v1/";
				if(useidsasdatapoints != null && useidsasdatapoints.equals("true")) idsAsDataPoints = true;
				if (pollingtime == 0 || pollingtime <= 10000) pollingtime = 10000;
				if (retryAfterInterruptUser == 0) retryAfterInterruptUser = 10;
				return true;
			} else {
				errorLog(new StringBuilder().append(DriverName).append(" - WARN ioServersOption accessToken param is null").toString());			
				return false;		
			}
		} else {
			errorLog(new StringBuilder().append(DriverName).append(" - WARN ioServersOption clientToken param is null").toString());				
			return false;		
		}
	}

	private void loadConfig(HashMap<String, String> config) {
		try {
			// Integer.parseInt throws NumberFormatException on a missing key too, so an absent
			// pollingtime is logged and left at 0. retryafterinterrupt is read last, so its
			// failure, caught by the outer handler, leaves the earlier values in place.
			MEWSAPIURL = config.getOrDefault("apiurl", MEWSAPIURL);
			clientToken = config.get("clienttoken");
			accessToken = config.get("accesstoken");				
			startupevents = config.get("startupevents");
			demoenv = config.get("demoenv");
			useidsasdatapoints = config.get("useidsasdatapoints");
			try {
				pollingtime = Integer.parseInt(config.get("pollingtime"));
			} catch (NumberFormatException e) {
				errorLog(new StringBuilder().append(DriverName).append(" - WARN ioServersOption pollingtime param was ignored").toString());
			}
			retryAfterInterruptUser = Integer.parseInt(config.get("retryafterinterrupt")); 
		} catch(Exception e) {
			errorLog(new StringBuilder().append(DriverName).append(" - WARN ioServersOption some params where ignored").toString());
		}
	}

	public boolean isVerbose() {
		return isVerboseLog();
	}

}
