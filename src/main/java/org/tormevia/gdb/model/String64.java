/*
 * Standalone cell holding a string of at most 64 characters, with no chain header; the value is
 * written and read with the 64-character string methods of Bytes. The constructor and setValue
 * check what they are given, while parse assigns whatever the buffer returns.
 */
package org.tormevia.gdb.model;

import org.tormevia.gdb.utils.Bytes;

public class String64 implements BigArrayCell {

    // constructor -----------------------------------------------------------------------------------------------------

    public String64() {

    }

    public String64(String value) {
        // Runs the same null and length check as setValue, so a bad value makes construction fail.
        setValue(value);
    }

    // build-parse -----------------------------------------------------------------------------------------------------

    @Override
    public void build(Bytes data) {
        data.addString64(this.value);
    }

    @Override
    public void parse(Bytes data) {
        this.value = data.readString64();
    }

    // casting ---------------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        // Same result as getValue; null after the default constructor until parse or setValue
        // runs.
        return this.value;
    }

    // setters ---------------------------------------------------------------------------------------------------------

    public void setValue(String value) {
        // Null and strings longer than 64 characters both throw; a string of exactly 64 characters
        // is accepted.
        if(value == null || value.length() > 64) throw new RuntimeException("String64 value length must be less than or equal to 64");
        this.value = value;
    }

    // getter ----------------------------------------------------------------------------------------------------------

    public String getValue() {
        return this.value;
    }

    // variables -------------------------------------------------------------------------------------------------------

    private String value;
}
