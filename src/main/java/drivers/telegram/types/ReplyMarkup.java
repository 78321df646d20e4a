package drivers.telegram.types;

import org.json.JSONObject;

/** The reply_markup of a sent message, as JSON. */
public abstract class ReplyMarkup extends JSONObject {
}
