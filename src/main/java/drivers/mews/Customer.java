package drivers.mews;

import java.util.List;

import org.json.JSONObject;

/** A Mews customer from customers/search with the reservations seen for it in this poll (sex is not used). */
public class Customer {

	private final String id, firstName, lastName;
	private List<JSONObject> reservations;

	public Customer(String id, String firstName, String lastName, String sex) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return firstName;
	}

	public String getSurname() {
		return lastName;
	}

	public List<JSONObject> getReservations() {
		return reservations;
	}

	public void setReservations(List<JSONObject> reservations) {
		this.reservations = reservations;
	}
}
