/*
 * Picks a re-engagement message for a user from their onboarding stage and how long they have been
 * inactive. A static table, filled once at class load, maps a level name to inactivity thresholds
 * in seconds, each with its message. getLevel classifies the user, and getMessage looks up that
 * level's table and returns the message for the highest threshold already passed. Levels with no
 * entries, and any exception, give null.
 */
package org.tormevia.app.telegram.messages;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.tormevia.app.telegram.model.Message;
import org.tormevia.app.telegram.model.MessageFrequency;
import org.tormevia.app.telegram.model.MessagePriority;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.token.utils.Utils;

public class InactivityAlert {

    public enum UserLevel {
        SLEEPED_GUEST,
        SLEEPED_ONBOARDED,
        SLEEPED_PAYER,
        REFERRAL,
        DEPOSIT
    }

    /**
     * Keyed by UserLevel name, then by threshold in seconds, so one level can hold several
     * thresholds.
     */
    private static final Map<String, Map<Long, Message>> messages = new HashMap<>();

    static {
        addMessage(UserLevel.SLEEPED_GUEST, Duration.ofDays(1), "finish_onboarding", MessagePriority.DAY_TIME, MessageFrequency.ONE_IN_YEAR, null);
        addMessage(UserLevel.SLEEPED_ONBOARDED, Duration.ofHours(1), "collect_your_tokens", MessagePriority.DAY_TIME, MessageFrequency.ONE_IN_YEAR, null);
        addMessage(UserLevel.SLEEPED_PAYER, Duration.ofHours(1), "collect_your_tokens", MessagePriority.DAY_TIME, MessageFrequency.ONE_IN_YEAR, null);
    }

    private static void addMessage(UserLevel level,
                                   Duration inactivity,
                                   String template,
                                   MessagePriority priority,
                                   MessageFrequency frequency,
                                   Object params) {
        messages.computeIfAbsent(level.name(), levelName -> new HashMap<>())
                .put(inactivity.getSeconds(), new Message(template, priority, frequency, params));
    }

    static int MAX_ONBOARDING_ENERGY_COUNT = 5;

    public static UserLevel getLevel(TelegramUser user) {
        // Any deposit gives DEPOSIT, which has no messages. With no deposit, fewer than five
        // energy purchases means guest, exactly five means onboarded and more than five means
        // payer. getLevel never returns REFERRAL.
        if (user.total_deposited == 0) {
            if (user.buy_energy_count == MAX_ONBOARDING_ENERGY_COUNT) return UserLevel.SLEEPED_ONBOARDED;
            if (user.buy_energy_count > MAX_ONBOARDING_ENERGY_COUNT) return UserLevel.SLEEPED_PAYER;

            return UserLevel.SLEEPED_GUEST;
        }

        return UserLevel.DEPOSIT;
    }

    public static Message getMessage(TelegramUser user) {
        try {
            var messageByThreshold = messages.get(getLevel(user).name());
            if (messageByThreshold == null) return null;

            long inactivitySeconds = Utils.currentTimeSec() - user.last_activity_date_sec;
            Long closestKey = null;

            // pick the largest inactivity threshold that has already been reached
            for (var key : messageByThreshold.keySet()) {
                // For example, a guest idle for 90,000 seconds passes the 86,400 threshold and
                // gets finish_onboarding, while one idle for 3,600 seconds passes none and gets
                // null.
                if (inactivitySeconds >= key) {
                    if (closestKey == null || key > closestKey) {
                        closestKey = key;
                    }
                }
            }

            return closestKey != null ? messageByThreshold.get(closestKey) : null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
