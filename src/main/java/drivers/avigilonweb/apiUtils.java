/*
 * HTTP helpers on HttpURLConnection that send and receive JSON, plus a session check that logs in
 * again when needed. POST and GET return the parsed reply, or null on a status other than 200 or
 * 201. PUT returns true only for 200. A failing GET that carries headers and a failing PUT both
 * call testSession, which probes the sites endpoint and, if the probe fails, logs in again and
 * stores the new session on the driver. PUT then retries with that session.
 */
package drivers.avigilonweb;

import com.raldabex.raldabex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class apiUtils {

	public static JSONObject buildAPICallPOST(JSONObject params, String urlString, Driver driver) throws IOException, JSONException
	{
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("Content-Type", "application/json");
		// Only POST sets a connect timeout, 5000 ms; the other helpers use the connection
		// defaults.
		conn.setConnectTimeout(5000);
		conn.setDoOutput(true);
		try (OutputStream os = conn.getOutputStream()) {
		    byte[] input = params.toString().getBytes("utf-8");
		    os.write(input, 0, input.length);			
		} catch (IOException e) {
			conn.disconnect();
			throw e;
		}
		
		// Both 200 and 201 count as success; any other code is logged with the URL and gives null.
		if (conn.getResponseCode() != 201 && conn.getResponseCode() != 200) {
			driver.sendErrorLog("Error in " + urlString + " | Status code: " + conn.getResponseCode());
			conn.disconnect();
		    return null;
		}
		String jsonReply;
		try (InputStream response = conn.getInputStream()) {
			jsonReply = Utils.convertStreamToString(response);	
		} finally {
			conn.disconnect();
		}
		// The reply must be a JSON object; an array or malformed body makes the constructor throw
		// JSONException.
		JSONObject o = new JSONObject(jsonReply); 
		
		if(driver.verboseLog()) raldabex.messageLog(driver.name + " - AVIGLION-WEB VERBOSE LOGS - " + o.toString());
		return o;
		
	}
	
	public static JSONObject buildAPICallGET(List<NameValuePair> params, String url, Driver driver) throws MalformedURLException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, JSONException 
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// No request method is set, so HttpURLConnection uses its default, GET.
		conn.setRequestProperty("Content-Type", "application/json");
		if (params != null) {
			for (NameValuePair pair : params) {
				// Each name-value pair becomes a request header, which is how the session reaches
				// the alarms endpoint.
				conn.addRequestProperty(pair.getName(), pair.getValue());
			}
		}
		JSONObject o = null; 
		if (conn.getResponseCode() == 201 || conn.getResponseCode() == 200) {
			String jsonReply;
			try (InputStream response = conn.getInputStream()) {
				jsonReply = Utils.convertStreamToString(response);	
			} finally {
				conn.disconnect();
			}
			o = new JSONObject(jsonReply); 
			if(driver.verboseLog()) raldabex.messageLog(driver.name + " - AVIGLION-WEB VERBOSE LOGS - " + o.toString());
	     } else if (params != null) { // the session test itself (no params) returns null instead of testing again
	    	 testSession(driver.getSession(), driver);
	    	 driver.sendErrorLog("Error in " + url + " | Status code: " + conn.getResponseCode());
	     }
		conn.disconnect();
		 
		return o;
	}
	
	public static boolean buildAPICallPUT(Driver driver, String url, String json) throws IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, JSONException {
		OutputStream os = null;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("PUT");
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setDoOutput(true);
		String tosend = json;
		os = conn.getOutputStream();
		try {
			os.write(tosend.getBytes());
			os.flush();
		} finally {
			os.close();
		}
		JSONObject o = null; 
		// Only 200 is success here, unlike POST and GET, which also accept 201.
		if (conn.getResponseCode() == 200) {
    		String jsonReply;
    		try (InputStream response = conn.getInputStream()) {
    			jsonReply = Utils.convertStreamToString(response);	
    		} finally {
    			conn.disconnect();
    		}
    		o = new JSONObject(jsonReply); 
    		if(driver.verboseLog()) raldabex.messageLog(driver.name + " - AVIGLION-WEB VERBOSE LOGS - " + o.toString());
    		return true; 
     } else {
		 String old = driver.getSession(); // after a new login, once more with the new session
    	 // Retries only when testSession returned a session different from the one in the body and
    	 // the driver now holds a non-null one: a stale session "a" renewed to "b" resends the
    	 // body with "a" replaced by "b", while a still-valid session returns "a" and falls
    	 // through to the error log.
    	 if (old != null && !old.equals(testSession(old, driver)) && driver.getSession() != null) {
    		 conn.disconnect();
    		 return buildAPICallPUT(driver, url, json.replace(old, driver.getSession()));
    	 }
    	 driver.sendErrorLog("Error in " + url + " | Status code: " + conn.getResponseCode());
     }
		conn.disconnect();
		return false;
	}
	
	public static String testSession(String session, Driver driver) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException, JSONException {
		// Passes null headers so that a failing probe returns null directly rather than calling
		// testSession again.
		JSONObject testSessionobj = buildAPICallGET(null,driver.getAddress()+":"+driver.getPort()+"/mt/api/rest/v1/sites?session=" + session, driver);
		// A null reply or any status other than "success" triggers a fresh login, whose result,
		// possibly null, replaces the driver's session.
		if(testSessionobj == null || !testSessionobj.getString("status").equals("success")) {
			session = apiCalls.AvigilonLogin(driver);
			driver.setSession(session);
		}
		// Returns the probed session when it is still valid, otherwise the newly obtained one.
		return session;
	}
	
	public static void trustEveryone() {
	    try {
	        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier(){
	                public boolean verify(String hostname, SSLSession session) {
	                    return true;
	                }});
	        SSLContext context = SSLContext.getInstance("TLS");
	        context.init(null, new X509TrustManager[]{new X509TrustManager(){
	                public void checkClientTrusted(X509Certificate[] chain,
	                        String authType) throws CertificateException {}
	                public void checkServerTrusted(X509Certificate[] chain,
	                        String authType) throws CertificateException {}
					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
	        }}, new SecureRandom());
	        HttpsURLConnection.setDefaultSSLSocketFactory(
	                context.getSocketFactory());
	    } catch (Exception e) {
	    }
	}
}
