/*
 * Lets a user log in with data signed by Telegram. get recomputes the signature over the request
 * params and rejects a mismatch. It then loads the stored user for user_id and returns it together
 * with the seed regenerated from that user's chat id.
 */
package org.tormevia.app.telegram;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.servers.model.Get;
import org.tormevia.token.utils.Bip39;
import org.tormevia.token.utils.Utils;

public class Login extends Get {
    @Override
    public Response get() {
        Long user_id = getLongRequired("user_id");
        // user_id is read from the same params the signature covers, so a changed id fails the
        // hash check.
        if (!getRequired("hash").equals(signature(params))) Utils.error("hash is not valid");

        TelegramUser user = TelegramUtils.getUserByUserId(user_id);
        if (user == null) Utils.error("user is not found");

        Response response = new Response();
        response.user = user;
        response.seed = Bip39.getRandomSeed(user.chat_id, Bip39.ENG);

        return response;
    }

    // Telegram's login check: HMAC-SHA256 of the sorted key=value lines but hash, keyed by SHA-256 of the bot token
    private static String signature(Map<String, String> fields) {
        StringBuilder data = new StringBuilder();
        // TreeMap orders the keys, so {user_id=7, auth_date=100, hash=...} becomes
        // "auth_date=100\nuser_id=7"; a newline goes before every line but the first.
        new TreeMap<>(fields).forEach((key, value) -> {
            if (!key.equals("hash")) data.append(data.length() == 0 ? "" : "\n").append(key).append("=").append(value);
        });
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(Telegram.TOKEN.getBytes(StandardCharsets.UTF_8)), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    class Response extends Get.Response {
        public TelegramUser user;
        public String seed;
    }

}
