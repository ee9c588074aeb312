/*
 * Handles one tracked client event. A "start" event replaces the value with the caller's IP and
 * refreshes the matching Telegram user's timezone, language and activity times. An "openProfile"
 * event records a move from the session's previous window to the new one. The event is then stored
 * through trackSessionEvent and, on a non-debug node that has a master, forwarded to the admin
 * chat.
 */
package org.tormevia.app.events;

import java.util.LinkedHashMap;
import java.util.Map;

import org.tormevia.app.telegram.Telegram;
import org.tormevia.app.telegram.TelegramUtils;
import org.tormevia.app.telegram.model.TelegramUser;
import org.tormevia.app.telegram.utils.Format;
import org.tormevia.token.Node;
import org.tormevia.token.NodeInit;

public class Track extends EventsUtils {
    /**
     * Access-ordered map that drops the least recently used session once more than 1000 are held,
     * so memory stays bounded. It lives only in this process, so a restart forgets every session's
     * last window.
     */
    private static final Map<String, String> currentWindowBySession = new LinkedHashMap<String, String>(1000, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 1000;
        }
    };

    @Override
    public void run() {
        String name = getRequired("name");
        String value = getString("value");
        String user_id = getString("user_id");
        String session = getString("session");


        if (name.equals("start")) {
            value = meta.get("ip");

            TelegramUser user = TelegramUtils.getUserByAddress(user_id);
            if (user != null) {
                user.timezoneOffsetMinutes = getLong("timezone_offset_minutes", user.timezoneOffsetMinutes);
                user.language_code = getString("language_code", user.language_code);
                user.last_activity_date_sec = time();

                // The registration date is set only once, on the first start seen for a user whose
                // date is still 0.
                if (user.registration_date == 0)
                    user.registration_date = user.last_activity_date_sec;
                TelegramUtils.usersByUserId.put("" + user.id, user);
            }
        }


        if (name.equals("openProfile")) {
            String fromWindow = currentWindowBySession.get(session);
            String toWindow = value;
            if (fromWindow != null && toWindow != null) {
                Recommendations.addTransition(fromWindow, toWindow);
            }
            // The put runs even when the value is null, which clears the session's last window, so
            // the next openProfile records no transition.
            currentWindowBySession.put(session, toWindow);
        }


        trackSessionEvent(name, value, user_id, session);

        if (Node.masterNode != null && !Node.isDebugMode) {
            // The final flag is true only for start events from addresses other than the two
            // built-in node user addresses.
            Telegram.sendToAdmin(Format.formatAddressShort(user_id), name, value, "" + time(),
                    name.equals("start") && !NodeInit.USER_ADDRESS.equals(user_id) && !NodeInit.TG_USER_ADDRESS.equals(user_id));
        }
    }
}
