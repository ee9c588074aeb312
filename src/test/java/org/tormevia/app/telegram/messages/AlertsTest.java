package org.tormevia.app.telegram.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Utils;

class AlertsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * A user holding the whole supply of a new token whose 24h price moved by change percent and
     * difficulty by six times that.
     */
    private static TelegramUser holder(String domain, double change) throws Exception {
        String password = Utils.hash("alerts test " + domain), address = Send.hashAddress(password);
        TestServer.post("mfm/send", "domain", domain, "to", address, "amount", 1000,
                "pass", Send.tokenStartPass(domain, address, password));
        Token token = Send.getToken(domain);
        token.price = 1d;
        token.price24 = change;
        token.difficulty24 = change * 6;
        Send.tokensByDomain.put(domain, token);
        TelegramUser user = new TelegramUser();
        user.address = address;
        return user;
    }

    @Test
    void priceAndDifficultyAlertsAnswerOnlyPastTheirBorder() throws Exception {
        // a token with no volume and no difficulty has the borders 50% (price) and 300% (difficulty)
        TelegramUser above = holder("alertsabove", 60), below = holder("alertsbelow", 40);
        assertEquals("price_alert", PriceAlert.getMessage(above).template);
        assertEquals("difficulty_alert", DifficultyAlert.getMessage(above).template);
        assertNull(PriceAlert.getMessage(below));
        assertNull(DifficultyAlert.getMessage(below));
    }

    @Test
    void inactivityAlertAnswersOnlyPastItsPause() {
        TelegramUser guest = new TelegramUser();
        guest.last_activity_date = System.currentTimeMillis() - Duration.ofDays(2).toMillis();
        assertEquals("finish_onboarding", InactivityAlert.getMessage(guest).template);
        guest.last_activity_date = System.currentTimeMillis() - Duration.ofMinutes(10).toMillis();
        assertNull(InactivityAlert.getMessage(guest));
    }
}
