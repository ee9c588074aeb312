/*
 * Holds a token account as a storage cell. build writes the six stored fields and parse reads them
 * back in the same order, so the two must change together or stored cells misread. token is left
 * out of both.
 */
package org.tormevia.token.base.model;

import org.tormevia.gdb.Top;
import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;

public class Account implements BigArrayCell, Top.TopId {

    public String domain;
    public String address;
    public String prev_key;
    public String next_hash;
    public Double balance;
    public String delegate;

    /**
     * Filled by callers for display; not stored.
     */
    public Token token;

    @Override
    public String getId() {
        // The id joins domain and address with no separator, so ("ab","c") and ("a","bc") give the
        // same id.
        return domain + address;
    }

    @Override
    public void build(Bytes data) {
        data.addString64(domain);
        data.addString64(address);
        data.addString64(prev_key);
        data.addString64(next_hash);
        data.addDouble(balance);
        data.addString64(delegate);
    }

    @Override
    public void parse(Bytes data) {
        domain = data.readString64();
        address = data.readString64();
        prev_key = data.readString64();
        next_hash = data.readString64();
        balance = data.readDouble();
        delegate = data.readString64();
    }
}
