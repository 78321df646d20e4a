package drivers.mews;

import com.raldabex.raldabex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class apiUtils {

	protected static JSONObject buildAPICallPOST(JSONObject params, String urlString, Driver driver) throws IOException, JSONException, ParseException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("Content-Type", "application/json");

		conn.setConnectTimeout(5000);
		conn.setDoOutput(true);
		
		//SEND JSON PARAMS
		OutputStream os = conn.getOutputStream();
		byte[] input = params.toString().getBytes("utf-8");
		os.write(input, 0, input.length);
		if(conn.getResponseCode() == HttpURLConnection.HTTP_CREATED || conn.getResponseCode() ==  HttpURLConnection.HTTP_OK ){
			InputStream response = conn.getInputStream();
			String jsonReply = Utils.convertStreamToString(response);										
			JSONObject o = new JSONObject(jsonReply);
			if(driver.isVerbose()) {
				raldabex.messageLog(driver.DriverName + " - MEWS-WEB VERBOSE LOGS TO: "+ urlString + " ClientID: "+ params.getString("Client"));
				raldabex.messageLog(driver.DriverName + " - MEWS-WEB JSON RESPONSE FROM: "+ urlString + " - "+ o.toString());
			}
			return o;	
		} else {
			// We handle the rate limit error here
			// We have to stop calling the API for a while
			if(conn.getResponseCode() == 429) {
				String retryAfter = conn.getHeaderField("Retry-After"); // We log the time we got from the API
				raldabex.errorLog(driver.DriverName + "Error 429 " + urlString + " | Retry-After: " + retryAfter);
				// Then we check and register when we can call the API again
				SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
				Date date = df.parse(retryAfter);
				long epoch = date.getTime();
				Driver.retryAfterEpoch = epoch;
				Driver.retryAfterInterrupt++; // We count how many times the rate limit was hit
			}else
				raldabex.errorLog(driver.DriverName + "Error in " + urlString + " | Status code: " + conn.getResponseCode());
		}
		
		//Something was wrong here so returning null
		return null;
	}
}
