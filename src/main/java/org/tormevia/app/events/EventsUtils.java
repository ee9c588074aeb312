package org.tormevia.app.events;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tormevia.app.events.model.Event;
import org.tormevia.charts.PostChart;
import org.tormevia.gdb.BigArray;

/**
 * Posts that record session events. Each event is stored and counted on the chart
 * (APP, event name), which mfm-chart/chart shows with app=events.
 */
public abstract class EventsUtils extends PostChart {
    public static final String APP = "events";

    private static final BigArray<Event> events = new BigArray<>(APP, "events", Event.class);

    private final List<Event> eventsNew = new ArrayList<>();

    public void trackSessionEvent(String name, String value, String user_id, String session) {
        Event event = new Event();
        event.time = time();
        event.name = cut(name);
        event.value = cut(value);
        event.user_id = cut(user_id);
        event.session = cut(session);
        eventsNew.add(event);
    }

    // Event columns are 64 characters wide, so longer values (e.g. a referer URL) are cut.
    private static String cut(String value) {
        return value == null || value.length() <= 64 ? value : value.substring(0, 64);
    }

    @Override
    public void commit() {
        // Events of one post are summed per name first, as trackTotal reads the stored total.
        Map<String, Integer> countByName = new LinkedHashMap<>();
        for (Event event : eventsNew) {
            countByName.merge(event.name, 1, Integer::sum);
        }
        for (Map.Entry<String, Integer> count : countByName.entrySet()) {
            trackTotal(APP, count.getKey(), count.getValue());
        }

        for (Event event : eventsNew) {
            events.add(event);
        }
        eventsNew.clear();

        super.commit();
    }
}
