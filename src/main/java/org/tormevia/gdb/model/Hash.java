/*
 * Fixed-size cell of sixteen long links, written to and read from a Bytes buffer in array order.
 */
package org.tormevia.gdb.model;

import org.tormevia.gdb.utils.Bytes;

public class Hash implements BigArrayCell {

    // constructor -----------------------------------------------------------------------------------------------------

    public Hash() {
        // Sixteen slots, all zero until set or parsed; build writes every slot.
        this.links = new long[16];
    }

    // build-parse -----------------------------------------------------------------------------------------------------

    @Override
    public void build(Bytes data) {
        for (long item : links) data.addLong(item);
    }

    @Override
    public void parse(Bytes data) {
        // Reads as many longs as the array holds, so assigning an array of another length to links
        // changes how much is consumed.
        for (int i = 0; i < links.length; i++) links[i] = data.readLong();
    }

    // variables -------------------------------------------------------------------------------------------------------

    public long[] links;

}
