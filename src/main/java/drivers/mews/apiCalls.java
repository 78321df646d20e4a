/*
 * Wraps a set of hotel API endpoints: each method builds a JSON body from the Driver's
 * ClientToken, AccessToken and client id, then posts it to driver.MEWSAPIURL plus an endpoint path
 * through apiUtils.buildAPICallPOST. Some calls add an Extent object that chooses which
 * collections the reply includes. After each call, the method logs the response's Message field if
 * one is present and returns the parsed object unchanged. The object is null when the HTTP status
 * was neither 200 nor 201, and callers must handle that.
 */
package drivers.mews;

import com.raldabex.raldabex;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class apiCalls {

	/**
	 * Fetches the configuration record. The same build, post, check and return steps recur in
	 * every method below.
	 */
	protected static JSONObject getHotelBasicInfo(Driver driver) throws ClientProtocolException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, JSONException, ParseException {
		JSONObject params = new JSONObject();

		params.put("ClientToken", driver.clientToken);
		params.put("AccessToken", driver.accessToken);
		params.put("Client", driver.mewsClientId);
		

		JSONObject obj = apiUtils.buildAPICallPOST(params, driver.MEWSAPIURL+"configuration/get", driver);
		try {
			// getString throws JSONException when Message is absent. It throws
			// NullPointerException when obj is null. The empty catch swallows both, so only a
			// present Message gets logged, and obj, which may be null, is still returned.
			if(obj.getString("Message") != null) {
				raldabex.errorLog(driver.DriverName + " - API ERROR : " + obj.getString("Message"));
			}
		} catch (Exception e) {
			//NOTHING IS WRONG	
		}
		return obj;
	}
	
	/**
	 * Requests every service with no filter. The reply is passed back as received.
	 */
	protected static JSONObject getHotelServices(Driver driver) throws ClientProtocolException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, JSONException, ParseException {
		JSONObject params = new JSONObject();

		params.put("ClientToken", driver.clientToken);
		params.put("AccessToken", driver.accessToken);
		params.put("Client", driver.mewsClientId);
		

		JSONObject obj = apiUtils.buildAPICallPOST(params, driver.MEWSAPIURL+"services/getAll", driver);
		try {
			if(obj.getString("Message") != null) {
				raldabex.errorLog(driver.DriverName + " - API ERROR : " + obj.getString("Message"));
			}
		} catch (Exception e) {
			//NOTHING IS WRONG	
		}
		return obj;
	}
	
	/**
	 * Requests every department. DepartmentId values from this reply are the kind newHotelTask
	 * expects.
	 */
	protected static JSONObject getHotelDepartments(Driver driver) throws ClientProtocolException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, JSONException, ParseException {
		JSONObject params = new JSONObject();

		params.put("ClientToken", driver.clientToken);
		params.put("AccessToken", driver.accessToken);
		params.put("Client", driver.mewsClientId);
		

		JSONObject obj = apiUtils.buildAPICallPOST(params, driver.MEWSAPIURL+"departments/getAll", driver);
		try {
			if(obj.getString("Message") != null) {
				raldabex.errorLog(driver.DriverName + " - API ERROR : " + obj.getString("Message"));
			}
		} catch (Exception e) {
			//NOTHING IS WRONG	
		}
		return obj;
	}
	
	/**
	 * Creates a task. All four arguments are sent as given, with no checks or formatting, so
	 * deadline must already be in the form the API accepts for DeadlineUtc.
	 */
	protected static JSONObject newHotelTask(Driver driver, String name, String description, String deadline, String departmentId) throws ClientProtocolException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, JSONException, ParseException {
		JSONObject params = new JSONObject();

		params.put("ClientToken", driver.clientToken);
		params.put("AccessToken", driver.accessToken);
		params.put("Client", driver.mewsClientId);
		
		params.put("Name", name);
		params.put("Description", description);
		params.put("DeadlineUtc", deadline);
		params.put("DepartmentId", departmentId);
		

		JSONObject obj = apiUtils.buildAPICallPOST(params, driver.MEWSAPIURL+"tasks/add", driver);
		try {
			if(obj.getString("Message") != null) {
				raldabex.errorLog(driver.DriverName + " - API ERROR : " + obj.getString("Message"));
			}
		} catch (Exception e) {
			//NOTHING IS WRONG	
		}
		return obj;
	}
	
	protected static JSONObject getHotelResurces(Driver driver) throws ClientProtocolException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, JSONException, ParseException {
		JSONObject params = new JSONObject();
		JSONObject extent = new JSONObject();

		// Only Resources is true, so the other collections are left out of the reply. Inactive
		// being true keeps inactive resources in the list.
		extent.put("Resources", true);
		extent.put("ResourceCategories", false);
		extent.put("ResourceCategoryAssignments", false);
		extent.put("ResourceCategoryImageAssignments", false);
		extent.put("ResourceFeatures", false);
		extent.put("ResourceFeatureAssignments", false);
		extent.put("Inactive", true);
		params.put("ClientToken", driver.clientToken);
		params.put("AccessToken", driver.accessToken);
		params.put("Client", driver.mewsClientId);
		params.put("Extent", extent);

		JSONObject obj = apiUtils.buildAPICallPOST(params, driver.MEWSAPIURL+"resources/getAll", driver);
		try {
			if(obj.getString("Message") != null) {
				raldabex.errorLog(driver.DriverName + " - API ERROR : " + obj.getString("Message"));
			}
		} catch (Exception e) {
			//NOTHING IS WRONG	
		}
		return obj;
	}
	
	protected static JSONObject getHotelCustomers(Driver driver) throws ClientProtocolException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, JSONException, ParseException {
		JSONObject params = new JSONObject();
		JSONObject extent = new JSONObject();

		// Asks only for customer records, without documents or addresses.
		extent.put("Customers", true);
		extent.put("Documents", false);
		extent.put("Addresses", false);
		params.put("ClientToken", driver.clientToken);
		params.put("AccessToken", driver.accessToken);
		params.put("Client", driver.mewsClientId);
		params.put("Extent", extent);

		JSONObject obj = apiUtils.buildAPICallPOST(params, driver.MEWSAPIURL+"customers/search", driver);
		try {
			if(obj.getString("Message") != null) {
				raldabex.errorLog(driver.DriverName + " - API ERROR : " + obj.getString("Message"));
			}
		} catch (Exception e) {
			//NOTHING IS WRONG	
		}

		return obj;
	}

	protected static JSONObject getHotelReservations(Driver driver, Boolean today) throws ClientProtocolException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, JSONException, ParseException {
		JSONObject params = new JSONObject();
		JSONObject extent = new JSONObject();
		JSONArray ServiceIds = new JSONArray();
		
		// Trims each id and skips null or blank ones. If every id is blank, an empty ServiceIds
		// array is sent. driver.bookableServices itself must not be null, or the loop throws
		// NullPointerException.
		for(String serviceId : driver.bookableServices) {
			if(serviceId == null || serviceId.trim().isEmpty()) {
			}else {
				ServiceIds.put(serviceId.trim());
			}
		}
		
		// Today's date is taken in UTC, not the JVM's zone, so near midnight it can differ from
		// the local calendar day.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date();
		String dateStr = dateFormat.format(date);
		// When today is false, the UTC date string is parsed back into a UTC Calendar and moved
		// forward one day. Calendar carries over month and year ends, so the 31st of a 31-day
		// month becomes the 1st of the next.
		if(!today) {
	        //Specifying date format that matches the given date
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	        //Setting the date to the given date
	        c.setTime(sdf.parse(dateStr));
	         
	        //Number of Days to add
	        c.add(Calendar.DAY_OF_MONTH, 1);  
	        //Date after adding the days to the given date
	        dateStr = sdf.format(c.getTime());  
		}

		extent.put("Reservations", true);
		extent.put("ReservationGroups", true);
		extent.put("Customers", true);
		
		params.put("ClientToken", driver.clientToken);
		params.put("AccessToken", driver.accessToken);
		params.put("Client", driver.mewsClientId);
		
		// The window runs from 00:00:00 to 23:59:00 UTC on the chosen day, so the final minute of
		// the day falls outside the requested range.
		params.put("StartUtc", dateStr+"T00:00:00Z");
		params.put("EndUtc", dateStr+"T23:59:00Z");
		params.put("ServiceIds", ServiceIds);
		params.put("Extent", extent);
		
		JSONObject obj = apiUtils.buildAPICallPOST(params, driver.MEWSAPIURL+"reservations/getAll", driver);
		try {
			if(obj.getString("Message") != null) {
				raldabex.errorLog(driver.DriverName + " - API ERROR : " + obj.getString("Message"));
			}
		} catch (Exception e) {
			//NOTHING IS WRONG	
		}
		// Returns null after a failed HTTP status, including a 429 rate-limit reply, so callers
		// must check before reading fields.
		return obj;
	}

}
