/*
 * Count of moves from one window to another, serialized as target, count, then source, with the
 * target held in the field named domain.
 */
package org.tormevia.app.events.model;

import org.tormevia.gdb.Top;
import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;

public class Transition implements Top.TopId, BigArrayCell  {
    public String from;
    public String domain;
    public long count;

    public Transition() {
    }

    public Transition(String from, String to, long count) {
        this.from = from;
        this.domain = to;
        this.count = count;
    }


    @Override
    public void build(Bytes data) {
        // A null target is written as empty text, and parse turns empty back into null, so an
        // empty target and a missing one read back the same.
        data.addString64(domain == null ? "" : domain);
        data.addLong(count);
        data.addString64(from);
    }

    @Override
    public void parse(Bytes data) {
        String storedDomain = data.readString64();
        domain = (storedDomain == null || storedDomain.isEmpty()) ? null : storedDomain;
        count = data.readLong();
        from = data.readString64();
    }

    @Override
    public String getId() {
        // the key Recommendations stores the count under
        return from + ":" + domain;
    }
}
