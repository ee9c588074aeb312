package org.tormevia.app.telegram.model;

/**
 * Hours of the user's local day in which a message may be sent.
 */
public enum MessagePriority {
    DAY_TIME,
    WEEKEND_DAY,
    FREE_TIME
}
