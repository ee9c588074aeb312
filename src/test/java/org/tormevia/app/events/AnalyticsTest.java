/*
 * Checks the analytics endpoints against the shared test server. A Telegram /start creates a user,
 * and a tracked start event then overwrites that user's timezone and language. InactivityAlert
 * reads its activity date from the same stored user. Repeated profile opens in one session become
 * recommendations, ranked by how often each profile followed another one.
 */
package org.tormevia.app.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.app.telegram.TelegramUtils;
import org.tormevia.app.telegram.messages.InactivityAlert;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.token.utils.Request;

class AnalyticsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void trackStartStoresTheUsersZoneLanguageAndActivityThatInactivityAlertReads() throws Exception {
        long id = 7770001L;
        // The /start message through the bot hook registers the Telegram user and gives it an
        // address, which the tracked event below refers to.
        TestServer.post("mfm-telegram/hook", "message", Request.map("text", "/start",
                "chat", Request.map("id", id), "from", Request.map("id", id, "language_code", "en")));
        String address = TelegramUtils.getUserByUserId(id).address;

        // The event's language "ru" replaces the "en" that came with /start, and the offset is
        // stored in minutes.
        TestServer.post("mfm-analytics/track", "name", "start", "user_id", address, "session", "slips-start",
                "timezone_offset_minutes", 180, "language_code", "ru");

        TelegramUser user = TelegramUtils.getUserByUserId(id);
        assertEquals(180, user.timezoneOffsetMinutes);
        assertEquals("ru", user.language_code);
        // A user who has just been active gets no alert.
        assertNull(InactivityAlert.getMessage(user));
        // Only the local copy is moved two days into the past; the stored user is left as it was.
        user.last_activity_date_sec -= Duration.ofDays(2).getSeconds();
        assertEquals("finish_onboarding", InactivityAlert.getMessage(user).template);
    }

    @Test
    @SuppressWarnings("unchecked")
    void openProfileFeedsTheRecommendationsMostFollowedFirst() throws Exception {
        // Follows within the session are a→b, b→a, a→b, b→a and a→c, so from slips-a, slips-b
        // follows twice and slips-c once.
        for (String window : new String[]{"slips-a", "slips-b", "slips-a", "slips-b", "slips-a", "slips-c"}) {
            TestServer.post("mfm-analytics/track", "name", "openProfile", "value", window, "session", "slips-windows");
        }

        List<Map<String, Object>> recommended = (List<Map<String, Object>>)
                TestServer.get("mfm-analytics/recommendations", "from", "slips-a").get("recommended");
        assertEquals(List.of("slips-b", "slips-c"), recommended.stream().map(r -> r.get("domain")).toList());
        assertEquals(List.of(2.0, 1.0), recommended.stream().map(r -> r.get("count")).toList());
    }
}
