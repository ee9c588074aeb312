/*
 * Stored tracking event: build and parse write and read the time, then name, value, user id and
 * session, and both methods must keep that same order.
 */
package org.tormevia.app.events.model;

import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;

public class Event implements BigArrayCell {
    public Long time;
    public String name;
    public String value;
    public String user_id;
    public String session;

    @Override
    public void build(Bytes data) {
        data.addLong(time);
        data.addString64(name);
        data.addString64(value);
        data.addString64(user_id);
        data.addString64(session);
    }

    @Override
    public void parse(Bytes data) {
        this.time = data.readLong();
        this.name = data.readString64();
        this.value = data.readString64();
        this.user_id = data.readString64();
        this.session = data.readString64();
    }
}
