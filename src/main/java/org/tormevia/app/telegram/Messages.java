/*
 * Runs on a timer and pushes alerts. For each user from index 1 of usersByUserId, onTimer asks
 * PriceAlert, DifficultyAlert and InactivityAlert for a message. Each message is sent only if the
 * user's local hour fits its priority and the template's last send time, read from
 * TelegramUtils.sentTemplates, is old enough for its frequency. Telegram.send records that time
 * through messageSent, which these checks read on later ticks.
 */
package org.tormevia.app.telegram;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.tormevia.app.telegram.messages.DifficultyAlert;
import org.tormevia.app.telegram.messages.InactivityAlert;
import org.tormevia.app.telegram.model.Message;
import org.tormevia.app.telegram.model.MessageFrequency;
import org.tormevia.app.telegram.model.MessagePriority;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.gdb.model.LongCell;
import org.tormevia.token.utils.InfiniteTimer;
import org.tormevia.token.utils.Utils;

public class Messages implements InfiniteTimer.Callback {

    @Override
    public void onTimer() {
        for (int i = 1; i < TelegramUtils.usersByUserId.values.size(); i++) {
            TelegramUser user = TelegramUtils.usersByUserId.values.get(i);
            Message[] messages = new Message[] {
                    PriceAlert.getMessage(user),
                    DifficultyAlert.getMessage(user),
                    InactivityAlert.getMessage(user)
            };

            for (Message message : messages) checkFiltersAndSend(message, user);
        }
    }

    void checkFiltersAndSend(Message message, TelegramUser user) {
        if (message != null && isDayTimeAllowed(message.priority, user) && isFrequencyAllowed(message.template, message.frequency, user)) {
            Telegram.sendToUser(user, message.template, message.params, true);
        }
    }


    private boolean isDayTimeAllowed(MessagePriority priority, TelegramUser user) {
        Calendar cal = Calendar.getInstance();

        // A zero offset keeps the JVM default zone rather than switching to GMT.
        if (user.timezoneOffsetMinutes != 0) {
            cal.setTimeZone(getTimeZoneFromOffset(user.timezoneOffsetMinutes));
        }

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int day = cal.get(Calendar.DAY_OF_WEEK);

        boolean isWeekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;


        // Local-time windows: DAY_TIME is 9:00 to 21:59 every day, and WEEKEND_DAY is the same
        // hours on Saturday and Sunday only. FREE_TIME is 10:00 to 21:59 on weekends and 9:00 to
        // 11:59 or 18:00 to 21:59 on weekdays; any other priority is always allowed.
        switch (priority) {
            case DAY_TIME:
                return hour >= 9 && hour < 22;

            case WEEKEND_DAY:
                return isWeekend && hour >= 9 && hour < 22;

            case FREE_TIME:
                if (isWeekend) {
                    return hour >= 10 && hour < 22;
                } else {
                    return (hour >= 9  && hour < 12 ) || (hour >= 18 && hour < 22);
                }
        }

        return true;
    }



    public static TimeZone getTimeZoneFromOffset(long offsetMinutes) {
        // The stored offset has the opposite sign of the zone: -180 gives GMT+03:00 and 330 gives
        // GMT-05:30.
        long totalMinutes = -offsetMinutes; // UTC-offset удобнее инвертировать

        long hours = Math.abs(totalMinutes) / 60;
        long minutes = Math.abs(totalMinutes) % 60;

        String sign = totalMinutes >= 0 ? "+" : "-";

        return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", sign, hours, minutes));
    }

    private boolean isFrequencyAllowed(String template, MessageFrequency frequency, TelegramUser user) {

        // The key matches the one messageSent writes, so one record throttles every alert sharing
        // a template in this chat.
        LongCell lastTime = TelegramUtils.sentTemplates.get(user.chat_id + ":" + template);

        Duration diff;

        // ONE_IN_DAY and ONE_IN_24H both come to 86400 seconds, and any other frequency waits a
        // year. Example: ONE_IN_HOUR with the last send 3000 s ago gives 3000 > 3600, false.
        if (frequency == MessageFrequency.ONE_IN_MINUTE) {
            diff = Duration.ofMinutes(1);

        } else if (frequency == MessageFrequency.ONE_IN_HOUR) {
            diff = Duration.ofHours(1);

        } else if (frequency == MessageFrequency.ONE_IN_DAY) {
            diff = Duration.ofDays(1);

        } else if (frequency == MessageFrequency.ONE_IN_24H) {
            diff = Duration.ofHours(24);

        } else {
            diff = Duration.ofDays(365); // на год
        }

        if (lastTime == null) {
            return true;
        }

        return Utils.currentTimeSec() - lastTime.value > diff.getSeconds();

    }
}
