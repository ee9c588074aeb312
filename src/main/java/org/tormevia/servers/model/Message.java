/*
 * Pairs a channel name with a data map; the constructor's topic becomes channel.
 */
package org.tormevia.servers.model;

import java.util.Map;

public class Message {

    public String channel;

    public Map<String, Object> data;

    public Message(String topic, Map<String, Object> data) {
        this.channel = topic;
        this.data = data;
    }
}
