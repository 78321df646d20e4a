package drivers.telegram.types;

import org.json.JSONObject;

/** A Bot API Update: update_id and message (edited_message is read with get). */
public class Update extends JSONObject {

    public Update(JSONObject o) {
        super(o.toString());
    }

    public int getUpdateId() {
        return getInt("update_id");
    }

    /** Throws JSONException when the update has no message. */
    public Message getMessage() {
        return new Message(getJSONObject("message"));
    }
}
