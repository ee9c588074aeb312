/*
 * Jetty makes one WssServer per connection, but all instances share the static channels map from
 * channel name to subscribed sessions. Clients send JSON Subscription objects to join or leave a
 * channel, the Callback hears each subscribe, and broadcast sends a Message to every open session
 * of a channel. Sets are only touched inside compute calls on the ConcurrentHashMap, which run
 * atomically per key, and a channel whose set empties is removed.
 */
package org.tormevia.servers;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonParseException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.tormevia.servers.model.Message;
import org.tormevia.servers.model.Subscription;
import org.tormevia.token.utils.Utils;

@WebSocket
public class WssServer {

    public interface Callback {

        void onMessage(Subscription subscription);

    }
    private final Callback callback;

    public WssServer(Callback callback) {
        this.callback = callback;
    }

    public static final Map<String, HashSet<Session>> channels = new ConcurrentHashMap<>();

    @OnWebSocketMessage
    public void onWebSocketText(Session session, String message) {
        Subscription sub;
        try {
            sub = Utils.gson.fromJson(message, Subscription.class);
        } catch (JsonParseException e) {
            return; // not a JSON object: ignored
        }
        // Gson returns null for empty input, which is ignored as well.
        if (sub == null) return;
        // If a message names both fields, subscribe wins and unsubscribe is ignored; subscribing
        // twice to one channel keeps the session only once.
        if (sub.subscribe != null) {
            channels.compute(sub.subscribe, (k, sessions) -> {
                if (sessions == null) {
                    sessions = new HashSet<>();
                }
                sessions.add(session);
                return sessions;
            });
            if (callback != null) {
                callback.onMessage(sub);
            }

            System.out.println("subscribe: " + sub.subscribe);
        } else if (sub.unsubscribe != null && channels.containsKey(sub.unsubscribe)) {

            removeSession(sub.unsubscribe, session);

        }
    }

    @OnWebSocketClose
    public void onWebSocketClose(Session session, int statusCode, String reason) {
        // The key-set view is weakly consistent, so channels removed during the loop cause no
        // error.
        for (String channel : channels.keySet()) {
            removeSession(channel, session);
        }
    }

    private static void removeSession(String channel, Session session) {
        channels.computeIfPresent(channel, (k, sessions) -> {
            sessions.remove(session);
            // Returning null deletes the key, so a channel is never left with an empty set.
            return sessions.isEmpty() ? null : sessions;
        });
    }

    public static void broadcast(String channel, Object data) {
        // Skips building JSON when nobody listens; the message is serialized once and reused for
        // every session.
        if (channels.containsKey(channel)) {
            String message = Utils.gson.toJson(new Message(channel, Utils.toMap(data)));
            channels.computeIfPresent(channel, (k, sessions) -> {
                Iterator<Session> iterator = sessions.iterator();
                while (iterator.hasNext()) {
                    Session conn = iterator.next();
                    if (conn.isOpen()) {
                        conn.sendText(message, null);
                    } else {
                        // Closed sessions are pruned here as well as in the close handler.
                        iterator.remove();
                    }
                }
                return sessions.isEmpty() ? null : sessions;
            });
        }
    }
}
