/*
 * Decodes standard Base64 with the JDK decoder; invalid text throws IllegalArgumentException.
 */
package org.tormevia.token.utils;

public class Base64 {

    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
