package drivers.telegram.types;

import org.json.JSONObject;

/** A Bot API Message; toString is its JSON. */
public class Message extends JSONObject {

    public Message(JSONObject o) {
        super(o.toString());
    }

    /** null when the message has no text. */
    public String getText() {
        return optString("text", null);
    }

    public User getFrom() {
        return new User(getJSONObject("from"));
    }
}
