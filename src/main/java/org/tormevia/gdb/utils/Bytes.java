/*
 * Serializes cells field by field into a fixed layout and reads them back in the same order. A
 * Bytes built with no data is for writing; one built over a byte array is for reading. Longs and
 * doubles take 8 bytes each.
 */
package org.tormevia.gdb.utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Fixed-layout buffer for BigArray cells. A StringN takes N chars of two bytes each, zero padded,
 * so null and "" are stored alike and read back as null.
 */
public class Bytes {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteBuffer in;

    public Bytes() {
        in = null;
    }

    public Bytes(byte[] data) {
        in = ByteBuffer.wrap(data);
    }

    public void addString32(String value) {
        addString(value, 32);
    }

    public void addString64(String value) {
        addString(value, 64);
    }

    public void addString128(String value) {
        addString(value, 128);
    }

    public String readString32() {
        return readString(32);
    }

    public String readString64() {
        return readString(64);
    }

    public String readString128() {
        return readString(128);
    }

    public void addLong(Long value) {
        // Null and 0 are stored alike, so a null Long reads back as 0.
        out.writeBytes(ByteBuffer.allocate(8).putLong(value == null ? 0 : value).array());
    }

    public void addDouble(Double value) {
        out.writeBytes(ByteBuffer.allocate(8).putDouble(value == null ? 0 : value).array());
    }

    /**
     * Reads need the Bytes(byte[]) constructor; a Bytes built for writing has no input buffer.
     */
    public long readLong() {
        return in.getLong();
    }

    public double readDouble() {
        return in.getDouble();
    }

    public int size() {
        return out.size();
    }

    public byte[] getBytes() {
        return out.toByteArray();
    }

    private void addString(String value, int width) {
        // Over-long strings throw instead of being cut, e.g. 33 chars passed to addString32.
        if (value != null && value.length() > width) {
            throw new IllegalArgumentException("string longer than " + width + ": " + value);
        }
        // Width 32 gives 64 bytes; the chars after the value stay zero.
        ByteBuffer buffer = ByteBuffer.allocate(width * 2);
        if (value != null) {
            for (char c : value.toCharArray()) buffer.putChar(c);
        }
        out.writeBytes(buffer.array());
    }

    private String readString(int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < width; i++) {
            char c = in.getChar();
            // Keeps chars only until the first zero char. The loop still consumes all width chars
            // so the next field starts at the right offset.
            if (c != 0 && sb.length() == i) sb.append(c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
