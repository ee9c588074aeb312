/*
 * Central outbound path to the Bot API: reads the bot settings, renders message text from
 * per-language files under ROOT_PATH and posts sendMessage. Every sendTo method funnels into the
 * private send, which skips when the node is not started and redirects to the admin chat in debug
 * mode. After a post returns, send records the text and template through TelegramUtils.messageSent
 * so Messages can throttle repeats.
 */
package org.tormevia.app.telegram;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;

import java.io.File;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.tormevia.app.airdrop.AirdropUtils;
import org.tormevia.app.airdrop.model.Airdrop;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.token.Node;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

public class Telegram {
    public static final String ROOT_PATH = Settings.get("telegram", "root_path", "java-exchange");
    public static final String TOKEN = Settings.get("telegram", "token");
    public static final String BOT_URL = Settings.get("telegram", "bot_api_url", "https://api.telegram.org") + "/bot" + TOKEN;
    public static final String TME = "https://t.me/";
    private static final String ADMIN_CHAT_ID = "100000001";
    public static final String ADMIN_ADDRESS = Settings.get("telegram", "admin_address");


    /**
     * Looks up the key in the language file, then in the default file, and finally returns the key
     * itself, so a missing translation shows the key instead of failing. Files are read again on
     * every call.
     */
    public static String translateMessage(String key, String language_code){
        Map<String, String> translations = Utils.readFileIni(Telegram.ROOT_PATH + "/message/message/" + language_code + ".js", "message.", " = ", '"');

        if (translations.containsKey(key)) {
            return translations.get(key);

        } else {
            translations = Utils.readFileIni(Telegram.ROOT_PATH + "/message/message.js", "message.", " = ", '"');

            String translation = translations.get(key);
            return translation == null ? key : translation;
        }
    }
    public static String translateMessage(String template, String language, List<Object> data){
        // Tries message/<template>/<language>.mustache, then message/<template>.mustache; the
        // template's own directory becomes the factory root.
        File templateFile = new File(ROOT_PATH + "/message/" + template + "/" + language + ".mustache");
        if (!templateFile.exists()) {
            templateFile = new File(ROOT_PATH + "/message/" + template + ".mustache");
        }
        if (!templateFile.exists()) {
            Utils.error("template does not exists");
        }

        Mustache mustache = new DefaultMustacheFactory(templateFile.getParentFile()).compile(templateFile.getName());
        StringWriter writer = new StringWriter();
        // The data list becomes the array of scopes that the template resolves names against; null
        // data renders with no scopes.
        Object[] datalist = data == null ? new Object[0] : data.toArray();
        String translation = mustache.execute(writer, datalist).toString();

        if (translation == null) {
            translation = template;
        }

        return translation;
    }



    /**
     * Exceptions, including a failed post, are printed and swallowed. messageSent runs only after
     * the post returns, so a failed send is not recorded and does not throttle later attempts.
     */
    private static void send(String chatId, String template, String language, List<Object> data, boolean withNotification) {
        try {
            if (Utils.isNotEmpty(chatId) && Utils.isNotEmpty(template) && Node.isStarted) {
                String text = Telegram.translateMessage(template, language, data);

                if (Node.isDebugMode) {
                    chatId = ADMIN_CHAT_ID;
                }
                Request.post(BOT_URL + "/sendMessage", Request.map("chat_id", chatId, "text", text, "disable_notification", !withNotification));
                TelegramUtils.messageSent(chatId, template, text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public static void sendToTokenChannel(String domain, String template, Object data) {
        if (Utils.isNotEmpty(domain) && Utils.isNotEmpty(template) && Node.isStarted) {

            Airdrop airdrop = AirdropUtils.airdropByDomain.get(domain);

            if (airdrop != null && Utils.isNotEmpty(airdrop.telegram)) {
                // Channels are addressed by public handle, so the airdrop's telegram name gets an
                // @ prefix and the text uses the airdrop's language.
                send("@" + airdrop.telegram, template, airdrop.language, Utils.objectList(data), true);
            }
        }
    }

    public static void sendToUser(TelegramUser user, String template, Object data, boolean withNotification) {
        if (user == null) {
            return;
        }

        // The user goes in front of data in the template scopes, so templates can use the user's
        // fields as well as the passed values.
        send("" + user.chat_id, template, user.language_code, Utils.objectList(user, data), withNotification);
    }

    public static void sendToAddress(String address, String template, Object data, boolean withNotification) {
        TelegramUser user = TelegramUtils.getUserByAddress(address);
        sendToUser(user, template, data, withNotification);
    }

    public static void sendToAddress(String address, String template, Object data) {
        sendToAddress(address, template, data, true);
    }

    public static void sendToAdmin(String address, String name, String value, String session) {
        sendToAdmin(address, name, value, session, true);
    }

    /**
     * Analytics go to whichever user is registered under ADMIN_ADDRESS; if none is, sendToUser
     * gets null and nothing is sent.
     */
    public static void sendToAdmin(String address, String name, String value, String session, boolean withNotification) {
        sendToAddress(ADMIN_ADDRESS, "session_analytics", Request.map(
                "address", address, "name", name, "value", value, "session", session
        ), withNotification);
    }


    public static String getChannelLanguage(String domain) {
        Airdrop airdrop = AirdropUtils.airdropByDomain.get(domain);
        if (airdrop == null) {
            return null;
        }
        return airdrop.language;
    }


}
