package org.tormevia.app.telegram.model;

/**
 * How often the same template may be sent to one user.
 */
public enum MessageFrequency {
    ONE_IN_MINUTE,
    ONE_IN_HOUR,
    ONE_IN_DAY,
    ONE_IN_24H,
    ONE_IN_YEAR
}
