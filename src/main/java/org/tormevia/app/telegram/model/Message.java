package org.tormevia.app.telegram.model;

/**
 * A templated message for a user with the rules for when it may be sent.
 */
public class Message {

    public String template;
    public MessagePriority priority;
    public MessageFrequency frequency;
    public Object params;

    public Message(String template, MessagePriority priority, MessageFrequency frequency, Object params) {
        this.template = template;
        this.priority = priority;
        this.frequency = frequency;
        this.params = params;
    }
}
