package org.tormevia.app.events.model;

import org.tormevia.gdb.Top;
import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;

public class Transition implements Top.TopId, BigArrayCell  {
    public String domain;
    public long count;

    public Transition() {
    }

    public Transition(String to, long count) {
        this.domain = to;
        this.count = count;
    }


    @Override
    public void build(Bytes data) {
        data.addString64(domain == null ? "" : domain);
        data.addLong(count);
    }

    @Override
    public void parse(Bytes data) {
        String t = data.readString64();
        domain = (t == null || t.isEmpty()) ? null : t;
        count = data.readLong();
    }

    @Override
    public String getId() {
        return domain == null ? "" : domain;
    }
}
