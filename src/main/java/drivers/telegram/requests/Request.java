package drivers.telegram.requests;

import java.nio.file.Path;

import org.json.JSONObject;

import drivers.telegram.types.ReplyMarkup;

/** A Bot API method call: its name, its parameters and, for uploads, the file sent in the named multipart field. */
public abstract class Request {

    private final String method;
    private final JSONObject params = new JSONObject();
    private String fileField;
    private Path file;

    protected Request(String method, long chatId, Integer replyTo, ReplyMarkup replyMarkup) {
        this.method = method;
        params.put("chat_id", chatId);
        if (replyTo != null && replyTo > 0)
            params.put("reply_to_message_id", replyTo);
        if (replyMarkup != null)
            params.put("reply_markup", replyMarkup.toString());
    }

    protected void put(String key, Object value) {
        if (value != null)
            params.put(key, value);
    }

    protected void setFile(String field, Path file) {
        fileField = field;
        this.file = file;
    }

    public String getMethod() {
        return method;
    }

    public JSONObject getParams() {
        return params;
    }

    public String getFileField() {
        return fileField;
    }

    public Path getFile() {
        return file;
    }
}
