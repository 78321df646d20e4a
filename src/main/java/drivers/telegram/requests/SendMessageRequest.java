package drivers.telegram.requests;

import drivers.telegram.types.ReplyMarkup;

/** sendMessage: text to a chat, with an optional parse mode and reply keyboard. */
public class SendMessageRequest extends Request {

    public SendMessageRequest(long chatId, String text, String parseMode, boolean disableWebPagePreview, Integer replyTo, ReplyMarkup replyMarkup) {
        super("sendMessage", chatId, replyTo, replyMarkup);
        put("text", text);
        put("parse_mode", parseMode);
        put("disable_web_page_preview", disableWebPagePreview);
    }
}
