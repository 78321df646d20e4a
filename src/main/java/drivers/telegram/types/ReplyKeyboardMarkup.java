package drivers.telegram.types;

/** A custom reply keyboard: rows of button texts. */
public class ReplyKeyboardMarkup extends ReplyMarkup {

    public ReplyKeyboardMarkup(String[][] keyboard, boolean resize, boolean oneTime, boolean selective) {
        put("keyboard", new org.json.JSONArray(keyboard));
        put("resize_keyboard", resize);
        put("one_time_keyboard", oneTime);
        put("selective", selective);
    }
}
