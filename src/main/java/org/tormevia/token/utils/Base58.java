/*
 * Hands Base58 encoding and decoding straight to bitcoinj's implementation.
 */
package org.tormevia.token.utils;

public class Base58 {

    public static String encode(byte[] data) {
        return org.bitcoinj.core.Base58.encode(data);
    }

    public static byte[] decode(String text) {
        return org.bitcoinj.core.Base58.decode(text);
    }
}
