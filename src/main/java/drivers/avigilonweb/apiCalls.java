/*
 * Wraps the login, logout, alarm list and alarm action endpoints, each building its URL from the
 * driver's address, port and a fixed path and passing the request to apiUtils. Login returns the
 * session, and the other calls read it back from the driver. GET sends the session as a header and
 * PUT sends it inside the JSON body, which lets the PUT retry swap in a renewed session by
 * replacing the text.
 */
package drivers.avigilonweb;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class apiCalls {
	
	/**
	 * Returns the session only when the reply exists and its status is "success"; an error status
	 * code or any other status yields null, which callers treat as a failed login.
	 */
	public static String AvigilonLogin(Driver driver) throws ClientProtocolException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, JSONException {
		String session = null;
		JSONObject params = new JSONObject();
		params.put("username", driver.getUsername());
		params.put("password", driver.getPassword());
		params.put("clientName","RaldabexClient");
		// The authorization token is derived from the user nonce and key by Utils.genToken.
		params.put("authorizationToken",Utils.genToken(driver.getUsernonce(),driver.getUserkey()));
		JSONObject obj = apiUtils.buildAPICallPOST(params, driver.getAddress()+":"+driver.getPort()+"/mt/api/rest/v1/login", driver);
		if(obj != null && obj.getString("status").equals("success")) {
			JSONObject result = obj.getJSONObject("result");
			session = result.getString("session");
			return session;
		} else return null;
	}
	
	public static void AvigilonLogout(Driver driver) throws ClientProtocolException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, JSONException {
		JSONObject params = new JSONObject();
		params.put("session", driver.getSession());
		apiUtils.buildAPICallPOST(params, driver.getAddress()+":"+driver.getPort()+"/mt/api/rest/v1/logout", driver);
	}
	
	public static JSONArray getAlarms(Driver driver) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, ClientProtocolException, IOException, JSONException {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		// The session goes in as a request header; a non-success status makes buildAPICallGET test
		// the session and possibly log in again before returning null.
		params.add(new BasicNameValuePair("x-avg-session",driver.getSession()));
		JSONObject obj = apiUtils.buildAPICallGET(params, driver.getAddress()+":"+driver.getPort()+"/mt/api/rest/v1/alarms", driver);
		// Turns a failed request into an exception so that loop reports it as a polling error
		// instead of reading a null.
		if(obj == null) throw new JSONException("Alarms request failed");
		JSONObject result = obj.getJSONObject("result");
		JSONArray allAlarms = result.getJSONArray("alarms");
		return allAlarms;
	}
	
	public static boolean ackAlarm(Driver driver,String alarmId) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException, JSONException {
		// The session appears literally in this text, so buildAPICallPUT can retry by replacing
		// the old session string with a renewed one.
		String json = "{\n"
				+ "  \"session\": \"" + driver.getSession() + "\",\n"
				+ "  \"id\": \"" + alarmId + "\",\n"
				+ "  \"action\": \"ACKNOWLEDGE\",\n"
				+ "  \"note\": \"Alarm acknowledged by Raldabex\",\n"
				+ "  \"permission\": \"NORMAL\"\n"
				+ "}";
		return apiUtils.buildAPICallPUT(driver, driver.getAddress()+":"+driver.getPort()+"/mt/api/rest/v1/alarm", json);

	}
	
	public static boolean triggerAlarm(Driver driver,String alarmId) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException, JSONException {
		// Same body as the acknowledge call except for the action and note, sent with PUT to the
		// same endpoint.
		String json = "{\n"
				+ "  \"session\": \"" + driver.getSession() + "\",\n"
				+ "  \"id\": \"" + alarmId + "\",\n"
				+ "  \"action\": \"TRIGGER\",\n"
				+ "  \"note\": \"Alarm triggered by Raldabex\",\n"
				+ "  \"permission\": \"NORMAL\"\n"
				+ "}";
		return apiUtils.buildAPICallPUT(driver, driver.getAddress()+":"+driver.getPort()+"/mt/api/rest/v1/alarm", json);
	}

}
