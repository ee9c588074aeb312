/*
 * Tests the bot's price and difficulty alerts. holder() registers a user through the webhook, logs
 * in, opens an account with 1000 of a fresh token and then plants price 1 and the given 24-hour
 * price and difficulty changes into Send.tokensByDomain, which the alerts read. One test calls
 * PriceAlert and DifficultyAlert directly. The other runs Messages.onTimer and looks for the alert
 * in the bot API's sent list.
 */
package org.tormevia.app.telegram.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.app.telegram.Messages;
import org.tormevia.app.telegram.Telegram;
import org.tormevia.app.telegram.TelegramUtils;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Settings;
import org.tormevia.token.utils.Utils;

class AlertsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    // a Telegram user holding a new token whose price and difficulty moved by these percents in 24h
    private static TelegramUser holder(long id, String domain, double price24, double difficulty24) throws Exception {
        // The /start message registers the user before TestServer.login can return a seed for that
        // id.
        TestServer.post("mfm-telegram/hook", "message", Request.map("text", "/start",
                "chat", Request.map("id", id), "from", Request.map("id", id, "language_code", "en")));
        String password = Utils.hash((String) TestServer.login(id).get("seed"));
        String address = Send.hashAddress(password);
        TestServer.post("mfm/send", "domain", domain, "to", address, "amount", 1000,
                "pass", Send.tokenStartPass(domain, address, password));
        // The token is modified and written back into Send.tokensByDomain so later reads see the
        // planted figures.
        Token token = Send.getToken(domain);
        token.price = 1d;
        token.price24 = price24;
        token.difficulty24 = difficulty24;
        Send.tokensByDomain.put(domain, token);
        return TelegramUtils.getUserByUserId(id);
    }

    @Test
    void priceAndDifficultyAlertsAnswerOnlyPastTheirBorder() throws Exception {
        // a token with no volume and no difficulty has the borders 50% (price) and 300% (difficulty)
        TelegramUser above = holder(7770011L, "alertsabove", 60, 360), below = holder(7770012L, "alertsbelow", 40, 240);
        // 60 is above the 50% price border and 360 above the 300% difficulty border, so both
        // alerts return their templates.
        assertEquals("price_alert", PriceAlert.getMessage(above).template);
        assertEquals("difficulty_alert", DifficultyAlert.getMessage(above).template);
        // 40 and 240 are below their borders, so both alerts return null.
        assertNull(PriceAlert.getMessage(below));
        assertNull(DifficultyAlert.getMessage(below));
    }

    @Test
    void messagesTimerPostsTheDifficultyAlertOfAHeldToken() throws Exception {
        // Only the difficulty moved, by 400%, so only the difficulty alert is due for this holder.
        TelegramUser user = holder(7770013L, "alertsdifficulty", 0, 400);
        // a zone where it is midday now, inside the alert's day time
        long shift = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // shift is the hours between now and 12 UTC, and the offset is minus 60 minutes per hour
        // of shift. A zero shift is replaced by one hour, so the offset is never zero.
        user.timezoneOffsetMinutes = -60 * (shift == 0 ? 1 : shift);
        // Stores the changed user back so the timer reads the new offset.
        TelegramUtils.usersByUserId.put("" + user.id, user);

        new Messages().onTimer();

        // Rebuilt from the same template, user and token, so the text matches what the timer sent.
        String text = Telegram.translateMessage("difficulty_alert", "en", Utils.objectList(user, Send.getToken("alertsdifficulty")));
        List<?> sent = Utils.gson.fromJson(Request.get(Settings.get("telegram", "bot_api_url") + "/stub/sent"), List.class);
        assertTrue(sent.contains(Map.of("chat_id", "" + user.chat_id, "text", text, "disable_notification", false)), "" + sent);
    }
}
