/*
 * Cell holding one long value that goes to and from a Bytes buffer as a single long; the default
 * constructor leaves it at zero.
 */
package org.tormevia.gdb.model;

import org.tormevia.gdb.utils.Bytes;

public class LongCell implements BigArrayCell {

    // constructor -----------------------------------------------------------------------------------------------------

    public LongCell() {
    }

    public LongCell(long data) {
        this.value = data;
    }

    /**
     * Same effect as the one-argument constructor, for reusing an existing instance.
     */
    public void setData(long data) {
        this.value = data;
    }

    // build-parse -----------------------------------------------------------------------------------------------------

    @Override
    public void build(Bytes data) {
        data.addLong(value);
    }

    @Override
    public void parse(Bytes data) {
        // Overwrites value with the next long read from the buffer.
        this.value = data.readLong();
    }

    // public API ------------------------------------------------------------------------------------------------------

    public long toLong() {
        return this.value;
    }

    // variables -------------------------------------------------------------------------------------------------------

    public long value;

}
