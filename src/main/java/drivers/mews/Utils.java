/*
 * Static helpers for the driver: one reads a whole stream into a string, the other appends a
 * reservation to a customer's list unless the list already contains it.
 */
package drivers.mews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Utils {

	/**
	 * Reads line by line with the platform default charset and appends \n after each line, so CRLF
	 * endings become \n. The stream is closed even when reading fails.
	 */
	protected static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

		return sb.toString();
	}

	/**
	 * id must already be a key of driver.customers. A null list is replaced by a new one before
	 * the add.
	 */
	protected static void addReservation(Driver driver,String id, JSONObject reservation) {
		List<JSONObject> listObj;
		if (driver.customers.get(id).getReservations() == null
				|| (!driver.customers.get(id).getReservations().contains(reservation))) {
			if (driver.customers.get(id).getReservations() == null) {
				listObj = new ArrayList<JSONObject>();
			} else {
				listObj = driver.customers.get(id).getReservations();
			}
			listObj.add(reservation);
			driver.customers.get(id).setReservations(listObj);
		}
	}

}
