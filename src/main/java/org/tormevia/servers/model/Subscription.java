/*
 * Holds a topic in subscribe; unsubscribe stays null unless set directly.
 */
package org.tormevia.servers.model;

public class Subscription {

    public String subscribe;

    public String unsubscribe;

    public Subscription(String topic) {
        this.subscribe = topic;
    }
}
