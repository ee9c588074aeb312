/*
 * Counts how often users move from one window to another and serves the most frequent next windows
 * for a given window. addTransition raises a persistent count keyed "from:to" and pushes the
 * updated transition into a top list for its source window, capped at 10. The get endpoint reads
 * that list for the required "from" parameter.
 */
package org.tormevia.app.events;

import java.util.List;

import org.tormevia.app.events.model.Transition;
import org.tormevia.gdb.BigMap;
import org.tormevia.gdb.MultiTop;
import org.tormevia.servers.model.Get;
import org.tormevia.token.utils.Request;

public class Recommendations extends Get {
    public static final String MODULE = "recs";

    public class Response extends Get.Response {
        public List<Transition> recommended;
    }

    public static final BigMap<Transition> countsByTransition = new BigMap<>(EventsUtils.APP + "/" + MODULE, "countsByWindow", Transition.class);
    public static final MultiTop<Transition> topByWindow = new MultiTop<>(EventsUtils.APP + "/" + MODULE, MODULE, countsByTransition, (a, b) -> Long.compare(a.count, b.count), 10);

    public static void addTransition(String from, String to) {
        if (from == null) return;
        if (to == null) return;
        // Missing ends and self-transitions are ignored, so reopening the same window never adds
        // to a count.
        if (from.equals(to)) return;
        
        String key = from + ":" + to;

        Transition transition = countsByTransition.get(key);
        if (transition == null) {
            transition = new Transition(from, to, 0L);
        }
        // A pair seen for the first time starts at 0 here and is stored as 1.
        transition.count++;
        countsByTransition.put(key, transition);

        // The top list gets the same object after its count is raised, filed under the source
        // window.
        topByWindow.put(from, transition);
    }

    @Override
    public Response get() {
        String from = getRequired("from");
        Recommendations.Response response = new Recommendations.Response();
        response.recommended = topByWindow.getTop(from);
        return response;
    }


    public static Recommendations.Response request(String from) {
        return (Recommendations.Response)new Recommendations().run(null, Request.map("from", from));
    }
}
