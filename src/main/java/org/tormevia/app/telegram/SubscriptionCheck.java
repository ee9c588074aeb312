/*
 * Request handler that succeeds only when a registered user_id is a member of the news channel. It
 * asks the Bot API getChatMember about the stored user's id and raises an error otherwise.
 */
package org.tormevia.app.telegram;

import org.tormevia.app.telegram.model.SubscriptionCheckResponse;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class SubscriptionCheck extends TelegramUtils {


    @Override
    public void run() {
        Long userId = getLongRequired("user_id");

        TelegramUser user = getUserByUserId(userId);
        if (user == null) {
            Utils.error("user did not enter bot " + userId);
        }

        String responseStr = null;

        try {
            responseStr = Request.post(Telegram.BOT_URL + "/getChatMember", Request.map(
                    "chat_id", "@" + TelegramUtils.NEWS_CHANNEL,
                    "user_id", user.id
            ));
        } catch (Exception e) {
            // Only the message of a request failure is kept; the cause is dropped.
            throw new RuntimeException(e.getMessage());
        }

        SubscriptionCheckResponse response = Utils.gson.fromJson(responseStr, SubscriptionCheckResponse.class);

        if (!response.isSubscribed()) {
            Utils.error("user does not subscribed");
        }
    }

}
