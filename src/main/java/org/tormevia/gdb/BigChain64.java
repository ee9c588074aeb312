/*
 * Specialises BigChain to String64ChainCell so callers push and read plain strings, converting
 * through the cell's constructor and toString.
 */
package org.tormevia.gdb;

import java.util.ArrayList;
import java.util.List;

import org.tormevia.gdb.model.chain.String64ChainCell;

public class BigChain64 extends BigChain<String64ChainCell> {

    public BigChain64(String app, String filename) {
        super(app, filename, String64ChainCell.class);
    }

    public void addLast(String key, String value) {
        super.addLast(key, new String64ChainCell(value));
    }

    public String getLastString(String key) {
        return getLastString(key, null);
    }

    public String getLastString(String key, String def) {
        String64ChainCell last = get(key);

        // Returns def when the key has no entries.
        return (last == null) ? def : last.toString();
    }


    /**
     * Newest first, up to size entries, following getListFromEnd.
     */
    public List<String> getStringsFromEnd(String key, long size) {
        List<String> result = new ArrayList<>();
        List<String64ChainCell> lastList = super.getListFromEnd(key, size);

        for (String64ChainCell string64 : lastList) {
            result.add(string64.toString());
        }

        return result;
    }
}
