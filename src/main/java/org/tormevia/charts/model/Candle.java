/*
 * One chart candle, with open, high, low, close and a value, at a time for a period label. Its
 * fixed layout is an 8-byte time, a 32-char period taking 64 bytes, then five doubles, 112 bytes
 * in all.
 */
package org.tormevia.charts.model;

import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;

public class Candle implements BigArrayCell {

    public long time;
    public String period;
    public double open;
    public double high;
    public double low;
    public double close;
    public double value;

    @Override
    public void build(Bytes data) {
        data.addLong(time);
        data.addString32(period);
        data.addDouble(open);
        data.addDouble(high);
        data.addDouble(low);
        data.addDouble(close);
        data.addDouble(value);
    }

    @Override
    public void parse(Bytes data) {
        time = data.readLong();
        // A period longer than 32 chars makes build throw; an empty one reads back as null.
        period = data.readString32();
        open = data.readDouble();
        high = data.readDouble();
        low = data.readDouble();
        close = data.readDouble();
        value = data.readDouble();
    }
}
