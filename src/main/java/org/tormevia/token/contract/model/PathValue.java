/*
 * Stores a path, a value and a next_hash after the BigChainCell base fields. build and parse call
 * super first, so the base fields stay at the front. The three fields must keep the same order in
 * both methods.
 */
package org.tormevia.token.contract.model;

import org.tormevia.gdb.model.chain.BigChainCell;
import org.tormevia.gdb.utils.Bytes;

/**
 * One data row written by a transaction, chained under its next_hash.
 */
public class PathValue extends BigChainCell {

    public String path;
    public String value;
    public String next_hash;

    public PathValue() {
    }

    public PathValue(String path, String value, String next_hash) {
        this.path = path;
        this.value = value;
        this.next_hash = next_hash;
    }

    @Override
    public void build(Bytes data) {
        super.build(data);
        data.addString64(path);
        data.addString64(value);
        data.addString64(next_hash);
    }

    @Override
    public void parse(Bytes data) {
        super.parse(data);
        path = data.readString64();
        value = data.readString64();
        next_hash = data.readString64();
    }
}
