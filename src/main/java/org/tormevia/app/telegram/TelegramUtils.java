/*
 * Keeps the bot's persistent state in BigMap stores: user records keyed by the decimal user id,
 * indexes from address and username back to that id, and send logs keyed by content hash and by
 * chat:template. Static lookups resolve the indexes in two steps, and messageSent updates both
 * logs. Each handler instance buffers users with putUser until commit writes them.
 */
package org.tormevia.app.telegram;

import java.util.HashMap;
import java.util.Map;

import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.gdb.BigMap;
import org.tormevia.gdb.model.LongCell;
import org.tormevia.gdb.model.String64;
import org.tormevia.servers.model.Post;
import org.tormevia.token.utils.Utils;

public abstract class TelegramUtils extends Post {

    public static final String APP = "telegram";
    public static final BigMap<TelegramUser> usersByUserId = new BigMap<>(APP, "usersByUserId", TelegramUser.class);

    protected static final BigMap<String64> userIdByAddress = new BigMap<>(APP, "userIdByAddress", String64.class);
    protected static final BigMap<String64> userIdByUsername = new BigMap<>(APP, "userIdBuUsername", String64.class);
    private static final BigMap<LongCell> sentMessages = new BigMap<>(APP, "sentMessages", LongCell.class);
    public static final BigMap<LongCell> sentTemplates = new BigMap<>(APP, "sentTemplates", LongCell.class);
    public static final String BOT_NAME = "example_news_bot";
    public static final String NEWS_CHANNEL = "example_news_channel";


    Map<String, TelegramUser> newUsers = new HashMap<>();

    public static TelegramUser getUserByUserId(Long userId){
        if (userId != null) {
            return usersByUserId.get("" + userId);
        }
        return null;
    }

    public static TelegramUser getUserByAddress(String address) {
        if (Utils.isEmpty(address)) {
            return null;
        }

        // Two-step lookup: an address with an index entry but no user record still returns null.
        String64 userId = userIdByAddress.get(address);
        TelegramUser user = null;

        if (userId != null) {
            user = usersByUserId.get(userId.toString());
        }

        return user;
    }

    public static TelegramUser getUserByUsername(String username) {
        if (Utils.isEmpty(username)) {
            return null;
        }

        String64 userId = userIdByUsername.get(username);
        TelegramUser user = null;

        if (userId != null) {
            user = usersByUserId.get(userId.toString());
        }

        return user;
    }

    public void putUser(TelegramUser user) {
        if (user != null) {
            // A second user with the same id replaces the first in the buffer; nothing is stored
            // until commit.
            newUsers.put("" + user.id, user);
        }
    }


    /**
     * Keyed by a hash of chat, template and full text, so only an identical rendered message
     * counts as sent; isTemplateSent ignores the text.
     */
    public static boolean isMessageSent(String chatId, String template, String message) {
        return sentMessages.get(Utils.hash(chatId + ":" + template + "=" + message)) != null;
    }

    public static boolean isTemplateSent(String chatId, String template) {
        return sentTemplates.get(chatId + ":" + template) != null;
    }

    public static void messageSent(String chatId, String template, String message) {
        sentMessages.put(Utils.hash(chatId + ":" + template + "=" + message), new LongCell(Utils.currentTimeSec()));
        sentTemplates.put(chatId + ":" + template, new LongCell(Utils.currentTimeSec()));
    }


    @Override
    public void commit() {
        for (TelegramUser user : newUsers.values()) {
            usersByUserId.put("" + user.id, user);
        }

        // Clearing after the flush keeps a later commit on the same instance from writing the same
        // users again.
        newUsers.clear();
    }
}
