/*
 * An update carries either a message or a callback_query. A callback's message is the message its
 * button was attached to.
 */
package org.tormevia.app.telegram.model;

/**
 * The parts of a Telegram Bot API update that the hook reads.
 */
public class TelegramRequest {

    public Message message;
    public CallbackQuery callback_query;

    public static class Message {
        public Long message_id;
        public User from;
        public Chat chat;
        public String text;
    }

    public static class CallbackQuery {
        public User from;
        public Message message;
        public String data;
    }

    public static class User {
        /**
         * Long because Telegram ids can exceed the int range.
         */
        public Long id;
        public String username;
        public String first_name;
        public String last_name;
        public String language_code;
    }

    public static class Chat {
        public Long id;
    }
}
