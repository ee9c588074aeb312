/*
 * Holds a path and its value as plain public fields, with no storage format.
 */
package org.tormevia.token.contract.model;

public class Data {
    public String path;
    public String value;
}
