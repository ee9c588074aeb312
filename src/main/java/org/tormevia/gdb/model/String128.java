/*
 * Chain cell whose payload is a string of at most 128 characters, stored after the header written
 * by BigChainCell. build and parse call the superclass first, so the header fields always precede
 * the value in the buffer.
 */
package org.tormevia.gdb.model;

import org.tormevia.gdb.model.chain.BigChainCell;
import org.tormevia.gdb.utils.Bytes;

public class String128 extends BigChainCell {

    // constructor -----------------------------------------------------------------------------------------------------

    public String128() {

    }

    public String128(String value) {
        // A null value fails here on length(); the default constructor and direct writes to the
        // public field skip this check.
        if (value.length() > 128) throw new RuntimeException("String128 value length must be less than or equal to 128");
        this.value = value;
    }

    // build-parse -----------------------------------------------------------------------------------------------------


    @Override
    public void build(Bytes data) {
        super.build(data);
        data.addString128(this.value);
    }

    @Override
    public void parse(Bytes data) {
        super.parse(data);
        this.value = data.readString128();
    }

    // casting ---------------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        // Returns null when no value has been set or parsed.
        return this.value;
    }

    // variables -------------------------------------------------------------------------------------------------------

    public String value;
}
