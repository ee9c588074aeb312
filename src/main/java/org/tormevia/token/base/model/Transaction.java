/*
 * Holds a transfer as a storage cell. build writes the nine stored fields and parse reads them
 * back in exactly the same order, so any field added, removed or moved must change in both
 * methods, or older cells are misread. token is display-only and is neither written nor read.
 */
package org.tormevia.token.base.model;

import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;

public class Transaction implements BigArrayCell {

    public String domain;
    public String from;
    public String to;
    public Double amount;
    public String prev_key;
    public String next_hash;
    public String prev_hash;
    public String delegate;
    public long time;

    /**
     * Filled by callers for display; not stored.
     */
    public Token token;

    /**
     * Leaves every field unset so that parse can fill them.
     */
    public Transaction() {
    }

    public Transaction(String domain, String from, String to, Double amount, String prev_key, String next_hash,
                       String prev_hash, String delegate, long time) {
        this.domain = domain;
        this.from = from;
        this.to = to;
        this.amount = amount;
        this.prev_key = prev_key;
        this.next_hash = next_hash;
        this.prev_hash = prev_hash;
        this.delegate = delegate;
        this.time = time;
    }

    @Override
    public void build(Bytes data) {
        data.addString64(domain);
        data.addString64(from);
        data.addString64(to);
        data.addDouble(amount);
        data.addString64(prev_key);
        data.addString64(next_hash);
        data.addString64(prev_hash);
        data.addString64(delegate);
        // time is a primitive long, so an unset time is written as 0.
        data.addLong(time);
    }

    @Override
    public void parse(Bytes data) {
        domain = data.readString64();
        from = data.readString64();
        to = data.readString64();
        amount = data.readDouble();
        prev_key = data.readString64();
        next_hash = data.readString64();
        prev_hash = data.readString64();
        delegate = data.readString64();
        time = data.readLong();
    }
}
