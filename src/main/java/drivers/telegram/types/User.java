package drivers.telegram.types;

import org.json.JSONObject;

/** A Bot API User. */
public class User extends JSONObject {

    public User(JSONObject o) {
        super(o.toString());
    }

    public long getId() {
        return getLong("id");
    }

    public String getFirstName() {
        return optString("first_name", null);
    }

    public String getLastName() {
        return optString("last_name", null);
    }
}
