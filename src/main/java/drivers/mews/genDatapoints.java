/*
 * Turns parsed Mews API JSON responses into datapoints by calling driver.ioWrite with dotted keys
 * such as "resource.<key>.state", and keeps lookup state on the Driver between calls. The services
 * method fills serviceIoToName, which the customers method later reads to name each reservation's
 * service. The customers method rebuilds reservedRooms and customerReservations, and the resources
 * method reads both to mark rooms as checked in, then clears customers and customerReservations.
 * The resources method fills roomsIdToName, which the today/tomorrow reservation method needs in
 * order to enumerate rooms and derive their keys.
 */
package drivers.mews;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** genDatapoints class gather all the functions relative to generate Mews datapoints hierarchy
 */

public class genDatapoints {

	/**
	 * <pre>
	 * Function that creates Mews baseinfo datapoint subhierarchy 
	 * 
	 * Generates datapoints from next Mews API calls:
	 * 
	 * Name									DatapointName
	 * Enterprise -> Name					"info.name"
	 * Enterprise -> LegalEnvironmentCode	"info.legalenvironmentcode"
	 * Enterprise -> Address -> City		"info.location.city"
	 * Enterprise -> Address -> PostalCode	"info.location.postalcode"
	 * Enterprise -> Address -> CountryCode	"info.location.countrycode"
	 * </pre>
	 */
	protected static void genHotelBasicInfoDataPoints(JSONObject obj, Driver driver) {
		// Enterprise, Address, Name, LegalEnvironmentCode, PostalCode and CountryCode are
		// required: getJSONObject and getString throw JSONException when a key is absent, and
		// since every read comes before the first ioWrite, nothing is written in that case.
		JSONObject ent = obj.getJSONObject("Enterprise");
		JSONObject add = ent.getJSONObject("Address");
		String Name = ent.getString("Name");
		String LegalEnvironmentCode = ent.getString("LegalEnvironmentCode");
		String City = "null";
		String PostalCode = add.getString("PostalCode");
		String CountryCode = add.getString("CountryCode");
		// City is the only optional field; when the lookup throws, the literal text "null" is
		// written instead.
		try {
			City = add.getString("City");
		}catch(Exception e){}
		driver.ioWrite("info.name", Name);
		driver.ioWrite("info.legalenvironmentcode", LegalEnvironmentCode);
		driver.ioWrite("info.location.city", City);
		driver.ioWrite("info.location.postalcode", PostalCode);
		driver.ioWrite("info.location.countrycode", CountryCode);
	}

	/**
	 * <pre>
	* Function that creates Mews services datapoint subhierarchy
	* 
	* Generates datapoints from next Mews API calls:
	* 
	* Name							DatapointName
	* Services.Id					"service.[serviceID].id"
	* Services.Name					"service.[serviceID].name"
	* Services.IsActive				"service.[serviceID].isactive"
	* 
	* Active services whose Data.Discriminator is "Bookable" are kept as bookable services.
	* 
	 * </pre>
	 */
	protected static void genHotelServicesDataPoints(JSONObject obj, Driver driver) {

		JSONArray services = obj.getJSONArray("Services");

		// Rebuilding the bookable list from this response drops services that have been removed or
		// deactivated since the last call; serviceIoToName is not cleared, so its entries from
		// earlier calls stay.
		driver.bookableServices.clear();  //clears because updating, don't delete

		for (Object service : services) {

			JSONObject serviceJsonObj = (JSONObject) service;

			String Id = serviceJsonObj.getString("Id");
			String Name = serviceJsonObj.getString("Name");
			// The boolean is turned into the text "true" or "false", which is both the written
			// value and what the bookable test below compares against.
			String IsActive = String.valueOf(serviceJsonObj.getBoolean("IsActive"));
			JSONObject Data = serviceJsonObj.getJSONObject("Data");
			String Discriminator = Data.getString("Discriminator");

			// Example: a service with Discriminator "Bookable" and IsActive false is left out of
			// bookableServices, but its three datapoints are still written.
			if (Discriminator.equals("Bookable") && IsActive.equals("true")) {
				driver.bookableServices.add(Id);
			}

			// The customers method reads this map to fill the "servicename" field of each
			// reservation.
			driver.serviceIoToName.put(Id, Name);

			driver.ioWrite("service." + Id + ".id", Id);
			driver.ioWrite("service." + Id + ".name", Name);
			driver.ioWrite("service." + Id + ".isactive", IsActive);
		}
	}

	/**
	 * <pre>
	* Function that creates Mews budget center datapoint subhierarchy
	*
	* Generates datapoints from next Mews API calls:
	*
	* Name							DatapointName
	* Departments.Id				"department.[departmentID].id"
	* Departments.Name				"department.[departmentID].name"
	* Departments.IsActive			"department.[departmentID].isactive"
	*
	 * </pre>
	 */
	protected static void genHotelDepartmentsDataPoints(JSONObject obj, Driver driver) {

		// Each department needs Id, Name and IsActive; a missing key throws and ends the loop,
		// leaving the departments already written in place.
		JSONArray services = obj.getJSONArray("Departments");

		for (Object service : services) {

			JSONObject serviceJsonObj = (JSONObject) service;

			String Id = serviceJsonObj.getString("Id");
			String Name = serviceJsonObj.getString("Name");
			String IsActive = String.valueOf(serviceJsonObj.getBoolean("IsActive"));

			driver.ioWrite("department." + Id + ".id", Id);
			driver.ioWrite("department." + Id + ".name", Name);
			driver.ioWrite("department." + Id + ".isactive", IsActive);
		}
	}
	/**
	 * <pre>
	* Function that creates Mews resources datapoint subhierarchy
	*
	* Generates datapoints from next Mews API calls:
	*
	* Name				DatapointName
	* Resources.Id		"resource.[ResourceID].id"
	* Resources.Name	"resource.[ResourceID].name"
	* Resources.State	"resource.[ResourceID].state"
	* Resources.IsActive"resource.[ResourceID].isactive"
	*
	 * </pre>
	 */
	protected static void genHotelResourcesDataPoints(JSONObject obj, Driver driver) {
		// These variables are declared outside the loop, so once it ends they hold the values of
		// the last entry in Resources.
		String name = "";
		String state = "";
		Boolean isActive = null;
		String ParentResourceId = "";

		JSONArray res = obj.getJSONArray("Resources");

		for (Object resObj : res) {

			JSONObject resJsonObj = (JSONObject) resObj;
			String id = resJsonObj.getString("Id");
			name = resJsonObj.getString("Name");
			state = resJsonObj.getString("State");
			isActive = resJsonObj.getBoolean("IsActive");

			// A new room is registered in rooms and roomsIdToName, and its datapoints are written
			// with the checked-in fields reset to empty.
			if (!driver.rooms.containsKey(id)) { //to avoid any processing if there is no changes
				Room room = new Room(id, name, state, isActive);

				driver.rooms.put(id, room);
				driver.roomsIdToName.put(id, name);

				String roomId = id;
				// When ids are not used as keys, the room name becomes the key: each run of
				// non-alphanumeric characters becomes one hyphen and the result is lowercased,
				// e.g. "Room 101 / A" gives "room-101-a".
				if (!driver.idsAsDataPoints) {
					roomId = name.replaceAll("[^a-zA-Z0-9]+", "-").toLowerCase();
				}

				// Whichever of id or name is not used as the key is written as a datapoint, so
				// both stay readable.
				if (!driver.idsAsDataPoints) {
					driver.ioWrite("resource." + roomId + ".id", id);
				} else {
					driver.ioWrite("resource." + roomId + ".name", name);
				}

				driver.ioWrite("resource." + roomId + ".state", state);
				driver.ioWrite("resource." + roomId + ".isactive", String.valueOf(isActive));

				// These defaults are overwritten further down for rooms listed in reservedRooms.
				driver.ioWrite("resource." + roomId + ".checkedin", "false");
				driver.ioWrite("resource." + roomId + ".checkedinby", "");
				driver.ioWrite("resource." + roomId + ".checkedinbyid", "");

				// ParentResourceId is optional; getString throws when it is absent, the catch
				// swallows that, and the room keeps no parent.
				try {
					ParentResourceId = resJsonObj.getString("ParentResourceId");
					room.setParent(ParentResourceId);

					List<String> parents = new ArrayList<String>();
					// roomsChildrens maps a parent id to the datapoint keys of its children (slug
					// or id), not to their raw ids; an existing list is appended to in place.
					if (driver.roomsChildrens.containsKey(ParentResourceId)) {
						parents = driver.roomsChildrens.get(ParentResourceId);
						parents.add(roomId);
						driver.roomsChildrens.replace(ParentResourceId, parents);

					} else {
						parents.add(roomId);
						driver.roomsChildrens.put(ParentResourceId, parents);
					}
				} catch (Exception e) {
				}
			} else driver.rooms.get(id).update(state, isActive);
		}

		// Goes over every room seen so far, not only those in this response, and rewrites their
		// identity and state datapoints.
		for (Room room : driver.rooms.values()) {
			if (room.getName() != name || room.getState() != state || room.getIsActive() != isActive) {
				String roomId = room.getId();
				if (!driver.idsAsDataPoints) {
					roomId = room.getName().replaceAll("[^a-zA-Z0-9]+", "-").toLowerCase();
					driver.ioWrite("resource." + roomId + ".id", room.getId());
				} else {
					driver.ioWrite("resource." + roomId + ".name", room.getName());
				}

				driver.ioWrite("resource." + roomId + ".state", room.getState());
				driver.ioWrite("resource." + roomId + ".isactive", String.valueOf(room.getIsActive()));
			}

			// For a child room, the parent's whole child list is written under the parent's key in
			// List.toString form, e.g. "[room-2, room-3]"; without id keys the parent must already
			// be in roomsIdToName.
			ParentResourceId = room.getParent();
			if (ParentResourceId != null) {
				String roomId = ParentResourceId;
				if (!driver.idsAsDataPoints) {
					roomId = driver.roomsIdToName.get(ParentResourceId).replaceAll("[^a-zA-Z0-9]+", "-").toLowerCase();
				}
				driver.ioWrite("resource." + roomId + ".children", driver.roomsChildrens.get(ParentResourceId).toString());
			}
		}
		// Marks each room reserved in the latest customers response as checked in, using the
		// customer stored for that room, and records it so it can be reset once it is no longer
		// reserved.
		for (String AssignedResourceId : driver.reservedRooms) {
			String roomId = AssignedResourceId;
			if (!driver.idsAsDataPoints) {
				roomId = driver.roomsIdToName.get(AssignedResourceId).replaceAll("[^a-zA-Z0-9]+", "-").toLowerCase();
			}
			driver.ioWrite("resource." + roomId + ".checkedin", "true");
			driver.ioWrite("resource." + roomId + ".checkedinby", (driver.customerReservations.get(AssignedResourceId).getName())+ " " + (driver.customerReservations.get(AssignedResourceId).getSurname()));
			driver.ioWrite("resource." + roomId + ".checkedinbyid", (driver.customerReservations.get(AssignedResourceId).getId()));

			driver.reservedRoomsToRemove.add(AssignedResourceId);
		}

		// Entries no longer in reservedRooms are reset and removed. Example: list [A, B] with only
		// B reserved: at i=0 A is removed and the list becomes [B]; i goes back to 0, B is kept,
		// and the loop ends at i=1.
		for (int i = 0; i < driver.reservedRoomsToRemove.size(); i++) {

			String AssignedResourceId = driver.reservedRoomsToRemove.get(i);
			String roomId = AssignedResourceId;
			if (!driver.idsAsDataPoints) {
				roomId = driver.roomsIdToName.get(AssignedResourceId).replaceAll("[^a-zA-Z0-9]+", "-").toLowerCase();
			}

			if(!driver.reservedRooms.contains(AssignedResourceId)){
				driver.ioWrite("resource." + roomId + ".checkedin", "false");
				driver.ioWrite("resource." + roomId + ".checkedinby", "");
				driver.ioWrite("resource." + roomId + ".checkedinbyid", "");

				driver.reservedRoomsToRemove.remove(driver.reservedRoomsToRemove.indexOf(AssignedResourceId));
				// the next entry moved into this index, so check it again
				i--;
			}
		}

		// Both maps are emptied once used; reservedRooms is kept, because it is only cleared at
		// the start of the customers method.
		driver.customers.clear();
		driver.customerReservations.clear();

	}

	/**
	 * <pre>
	* Function that creates Mews customers datapoint subhierarchy
	* 
	* Generates datapoints from next Mews API calls:
	* 
	* Name							DatapointName
	* Customers.FirstName			"customer.[CustomerID].name"
	* Customers.LastName			"customer.[CustomerID].lastname"
	* 
	 * </pre>
	 */
	protected static void genHotelCustomersDataPoints(JSONObject obj, Driver driver) {
		// The reserved rooms are rebuilt from this response alone.
		driver.reservedRooms.clear();

		JSONArray custom = obj.getJSONArray("Customers");

		for (Object customObj : custom) {
			JSONObject customJsonObj = (JSONObject) customObj;

			String id = customJsonObj.getString("Id");

			String name = "";
			String lastname = "";
			String sex = "null";
			JSONObject reservation = null;
			// Only Id is required; FirstName and LastName default to "", Sex to the text "null"
			// and Reservation to null whenever the lookup throws.
			try {
				name = customJsonObj.getString("FirstName");
			}catch(Exception e){}
			try {
				lastname = customJsonObj.getString("LastName");
			}catch(Exception e){}
			try {
				sex = customJsonObj.getString("Sex");
			}catch (Exception e){}
			try {
				reservation = customJsonObj.getJSONObject("Reservation");
			}catch(Exception e){}

			driver.ioWrite("customer."+id+".name", name);
			driver.ioWrite("customer."+id+".lastname", lastname);

			Customer customer = new Customer(id, name, lastname, sex);

			// A reservation must carry AssignedResourceId; when two customers share a room, the
			// later one replaces the earlier one in customerReservations.
			if (reservation != null) {
				JSONObject reservationObj = reservation;
				String AssignedResourceId = reservationObj.getString("AssignedResourceId");
				driver.reservedRooms.add(AssignedResourceId);
				driver.customerReservations.put(AssignedResourceId, customer);
			}


			// Both branches pass the reservation, possibly null, to Utils.addReservation; the only
			// difference is that the first Customer object seen for an id is the one kept in
			// customers.
			if(!driver.customers.keySet().contains(id)) {
				driver.customers.put(id, customer);
				Utils.addReservation(driver, id, reservation);
			}else{
				Utils.addReservation(driver, id, reservation);
			}


		}

		// Only customers with an assigned room are visited, once per room, so a customer holding
		// several rooms has their reservation datapoint written once for each.
		for(Customer customer : driver.customerReservations.values()) {

			if(customer.getReservations() != null ) {
				JSONArray resArray = new JSONArray();
				for(int i = 0; i < customer.getReservations().size(); i++) {

					JSONObject resObj = new JSONObject();
					JSONObject reservationObj = customer.getReservations().get(i);

					// Id, State, AssignedResourceId, ServiceId and Options with its three booleans
					// are required; Purpose, StartUtc, EndUtc, AdultCount and ChildCount default
					// to "" when the lookup throws.
					String Id = reservationObj.getString("Id");
					String State = reservationObj.getString("State");
					String Purpose = "";
					String StartUtc = "";
					String EndUtc = "";
					String AssignedResourceId = reservationObj.getString("AssignedResourceId");
					String ServiceId = reservationObj.getString("ServiceId");
					String AdultCount = "";
					String ChildCount = "";

					JSONObject Options = reservationObj.getJSONObject("Options");

					Boolean OwnerCheckedIn = Options.getBoolean("OwnerCheckedIn");
					Boolean AllCompanionsCheckedIn = Options.getBoolean("AllCompanionsCheckedIn");
					Boolean AnyCompanionCheckedIn = Options.getBoolean("AnyCompanionCheckedIn");

					try {
						Purpose = reservationObj.getString("Purpose");
					}catch(Exception e){}
					try {
						StartUtc = reservationObj.getString("StartUtc");
					}catch (Exception e){}
					try {
						EndUtc = reservationObj.getString("EndUtc");
					}catch(Exception e){}
					try {
						AdultCount = reservationObj.getString("AdultCount");
					}catch(Exception e){}
					try {
						ChildCount = reservationObj.getString("ChildCount");
					}catch(Exception e){}


					resObj.put("id", Id);
					resObj.put("state", State);
					resObj.put("purpose", Purpose);
					resObj.put("startutc", StartUtc);
					resObj.put("endutc", EndUtc);
					resObj.put("assignedresourceid", AssignedResourceId);
					resObj.put("adultcount", AdultCount);
					resObj.put("childcount", ChildCount);

					// For a ServiceId the services method never saw, the lookup returns null, and
					// org.json's put with a null value leaves the "servicename" key out.
					resObj.put("servicename",driver.serviceIoToName.get(ServiceId));

					JSONObject resOptObj = new JSONObject();
					resOptObj.put("ownercheckedin", OwnerCheckedIn);
					resOptObj.put("allcompanionscheckedin", AllCompanionsCheckedIn);
					resOptObj.put("anycompanioncheckedin", AnyCompanionCheckedIn);
					resObj.put("options", resOptObj);

					resArray.put(resObj);		

				}
				// The value is a JSON array string with one object per reservation, each holding
				// lowercase fields and a nested "options" object.
				driver.ioWrite("customer."+customer.getId()+".reservation", resArray.toString());
			}

		}

	}

	/**
	 * Fetches two reservation lists, the first call passing true and the second false, which are
	 * read as today's and tomorrow's reservations, and writes reserved.today and reserved.tomorrow
	 * flags for every known room.
	 */
	protected static void genHotelReservationTodayTomorrow(Driver driver) throws KeyManagementException, ClientProtocolException, NoSuchAlgorithmException, KeyStoreException, JSONException, IOException, ParseException {
		JSONObject responseToday = apiCalls.getHotelReservations(driver, true);
		JSONObject responseTomorrow = apiCalls.getHotelReservations(driver, false);

		JSONArray ReservationsToday = responseToday.getJSONArray("Reservations");
		JSONArray ReservationsTomorrow = responseTomorrow.getJSONArray("Reservations");

		List<String> reservedRoomsToday = new ArrayList<String>();
		List<String> reservedRoomsTomorrow = new ArrayList<String>();

		// Entries that lack AssignedResourceId or are not objects are skipped silently.
		for (Object resObj : ReservationsToday) {
			try {
				JSONObject reservation = (JSONObject) resObj;

				String AssignedResourceId = reservation.getString("AssignedResourceId");
				reservedRoomsToday.add(AssignedResourceId);
			}catch(Exception e) {}
		}

		for (Object resObj : ReservationsTomorrow) {
			try {
				JSONObject reservation = (JSONObject) resObj;

				String AssignedResourceId = reservation.getString("AssignedResourceId");
				reservedRoomsTomorrow.add(AssignedResourceId);
			}catch(Exception e) {}
		}

		// Only rooms already in roomsIdToName are covered, and each gets both flags written as
		// "true" or "false" on every call; reserved ids for rooms not in that map are ignored.
		for (String roomId : driver.roomsIdToName.keySet()) {
			String roomName = roomId;
			if (!driver.idsAsDataPoints) {
				roomName = driver.roomsIdToName.get(roomId).replaceAll("[^a-zA-Z0-9]+", "-").toLowerCase();
			}

			if(reservedRoomsToday.contains(roomId)) {
				driver.ioWrite("resource."+roomName+".reserved.today", "true");
			}else {
				driver.ioWrite("resource."+roomName+".reserved.today", "false");
			}
			if(reservedRoomsTomorrow.contains(roomId)) {
				driver.ioWrite("resource."+roomName+".reserved.tomorrow", "true");
			}else {
				driver.ioWrite("resource."+roomName+".reserved.tomorrow", "false");
			}
		}
	}
}
