/*
 * Chain cell whose payload is a string of at most 64 characters, placed after the BigChainCell
 * header; it mirrors String128 but uses the 64-character Bytes methods.
 */
package org.tormevia.gdb.model.chain;

import org.tormevia.gdb.utils.Bytes;
import org.tormevia.token.utils.Utils;

public class String64ChainCell extends BigChainCell {


    // constructor -----------------------------------------------------------------------------------------------------

    public String64ChainCell() {

    }

    public String64ChainCell(String value) {
        // A null value fails on length(); an over-long one is passed to Utils.error, and the
        // assignment below runs only if that call returns.
        if (value.length() > 64) {
            Utils.error("String64 value length must be less than or equal to 64");
        }
        this.value = value;
    }

    // build-parse -----------------------------------------------------------------------------------------------------

    @Override
    public void build(Bytes data) {
        super.build(data);
        data.addString64(this.value);
    }

    @Override
    public void parse(Bytes data) {
        super.parse(data);
        // The parsed value is not length-checked; it is whatever readString64 returns.
        this.value = data.readString64();
    }

    // casting ---------------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return this.value;
    }

    // variables -------------------------------------------------------------------------------------------------------

    public String value;
}
