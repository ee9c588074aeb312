package org.tormevia.app.docs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.app.telegram.Telegram;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

class MessageTextsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void templateAndKeyLineRenderWithTheirValues() {
        TelegramUser user = new TelegramUser();
        user.first_name = "Ann";
        assertEquals("💰 You have received 1.5 USDT from Vfrom.\nTransaction: ab..cd\n",
                Telegram.translateMessage("you_have_received", "xx", Utils.objectList(user,
                        Request.map("amount", "1.5 USDT", "from", "Vfrom", "txid", "ab..cd"))));
        assertEquals("Check subscription", Telegram.translateMessage("check_subscription", "xx"));
        // every other template the code sends renders from the user alone, without failing
        for (String template : new String[]{"your_referral_logged_in", "you_have_received_energy", "energy_finished",
                "epoch_finished", "session_analytics", "price_alert", "difficulty_alert", "finish_onboarding", "collect_your_tokens"})
            assertFalse(Telegram.translateMessage(template, "en", Utils.objectList(user, null)).isBlank(), template);
    }
}
