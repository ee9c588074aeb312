/*
 * Adds two analytics routes, tracking and recommendations, on top of Node, building a new endpoint
 * object on each request and passing any other URI to Node's getEndpoint.
 */
package org.tormevia.app;

import org.tormevia.app.events.Recommendations;
import org.tormevia.app.events.Track;
import org.tormevia.servers.model.Endpoint;
import org.tormevia.token.Node;

public class Analytics extends Node {
    public Analytics(String masterNode) throws Exception {
        super(masterNode);
    }

    @Override
    public Endpoint getEndpoint(String uri) {
        switch (uri){
            case "mfm-analytics/track": return new Track();
            case "mfm-analytics/recommendations": return new Recommendations();
        }
        return super.getEndpoint(uri);
    }
}
