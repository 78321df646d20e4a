package drivers.telegram.requests;

import java.nio.file.Path;

import drivers.telegram.types.ReplyMarkup;

/** sendPhoto: an image file uploaded as multipart field "photo", with a caption. */
public class SendPhotoRequest extends Request {

    public SendPhotoRequest(long chatId, Path photo, String caption, Integer replyTo, ReplyMarkup replyMarkup) {
        super("sendPhoto", chatId, replyTo, replyMarkup);
        if (caption != null && caption.length() > 0)
            put("caption", caption);
        setFile("photo", photo);
    }
}
