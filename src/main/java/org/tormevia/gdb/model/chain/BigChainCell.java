/*
 * Base cell for chained records: it writes and reads a key string plus three long indexes in a
 * fixed order, which subclasses extend by calling super before handling their own payload.
 */
package org.tormevia.gdb.model.chain;

import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;

public class BigChainCell implements BigArrayCell
{
    @Override
    public void build(Bytes data) {
        // The field order here must match parse exactly: key, prev, next, history.
        data.addString128(this.key);
        data.addLong(this.prev_index);
        data.addLong(this.next_index);
        data.addLong(this.history_index);
    }

    @Override
    public void parse(Bytes data) {
        this.key = data.readString128();
        this.prev_index = data.readLong();
        this.next_index = data.readLong();
        this.history_index = data.readLong();
    }

    // variables -------------------------------------------------------------------------------------------------------

    public String key;
    /**
     * All three indexes default to zero until they are set or parsed.
     */
    public long prev_index, next_index, history_index;
}
