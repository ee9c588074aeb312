/*
 * Parsed getChatMember answer that isSubscribed reduces to a yes or no.
 */
package org.tormevia.app.telegram.model;

/**
 * Answer of the Bot API getChatMember method.
 */
public class SubscriptionCheckResponse {

    public boolean ok;
    public ChatMember result;

    public static class ChatMember {
        public String status;
    }

    public boolean isSubscribed() {
        // A failed call or a missing status counts as not subscribed.
        if (!ok || result == null || result.status == null) {
            return false;
        }

        // Only these three count; statuses such as left or kicked give false.
        switch (result.status) {
            case "member":
            case "administrator":
            case "creator":
                return true;
            default:
                return false;
        }
    }
}
