package org.tormevia.app.telegram;

import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.servers.model.Get;
import org.tormevia.token.utils.Bip39;

public class Login extends Get {
    @Override
    public Response get() {
        Long user_id = getLongRequired("user_id");

        TelegramUser user = TelegramUtils.getUserByUserId(user_id);

        Response response = new Response();
        response.user = user;
        response.seed = Bip39.getRandomSeed(user.chat_id, Bip39.ENG);

        return response;
    }


    class Response extends Get.Response {
        public TelegramUser user;
        public String seed;
    }

}
