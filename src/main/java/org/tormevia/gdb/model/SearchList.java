/*
 * Keeps up to ten weighted key/value suggestions, with the most recently put key first, and stores
 * them as a fixed block of ten slots. put updates or adds an entry, re-sorts the list and trims it
 * to ten. build writes exactly ten slots, padding with null strings and zero weight. parse reads
 * ten slots back and keeps only those with a non-empty key.
 */
package org.tormevia.gdb.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.tormevia.gdb.utils.Bytes;
import org.tormevia.token.utils.Utils;

public class SearchList implements BigArrayCell {

    // constructor -----------------------------------------------------------------------------------------------------

    public SearchList() {

    }

    // update-list -----------------------------------------------------------------------------------------------------

    public void put(String key, String value, Long weight) {
        // A blank key or value is ignored entirely and leaves the list unchanged.
        if (!Utils.isNotEmpty(key) || !Utils.isNotEmpty(value)) return;

        // A missing weight counts as 1, but it is only used when a new entry is created.
        weight = weight == null ? 1 : weight;

        boolean isExist = false;
        for (SearchItem item : items) {
            // An existing key gains exactly one weight point, whatever weight was passed, and its
            // stored value is left as it was.
            if (item.key.equals(key)) {
                item.weight++;
                isExist = true;
                break;
            }
        }
        if (!isExist) items.add(new SearchItem(key, value, weight));


        // The key just put always sorts first; the others follow by descending weight.
        Collections.sort(items, (o1, o2) -> {
            boolean o1Matches = o1.key.equals(key);
            boolean o2Matches = o2.key.equals(key);
            if (o1Matches && !o2Matches) return -1;
            if (!o1Matches && o2Matches) return 1;
            return Long.compare(o2.weight, o1.weight);
        });
        // At most one entry is added per call, so removing the last one restores the limit of ten;
        // the key just put is never the one removed, because it sorts first.
        if (items.size() > 10) items.remove(items.size() - 1);
    }

    // build-parse -----------------------------------------------------------------------------------------------------

    @Override
    public void build(Bytes data) {
        // Always writes ten slots so the block has the same layout however many items exist; with
        // three items, for example, slots three to nine hold null, null, 0.
        for (int i=0; i < 10; i++) {
            SearchItem searchItem = i < items.size() ? items.get(i) : null;
            data.addString32(searchItem != null ? searchItem.key : null);
            data.addString32(searchItem != null ? searchItem.value : null);
            data.addLong(searchItem != null ? searchItem.weight : 0);
        }
    }

    @Override
    public void parse(Bytes data) {
        for (int i=0; i < 10; i++) {
            // Arguments evaluate left to right, matching build's key, value, weight order; every
            // slot is read, even an empty one, so the buffer advances past the whole block.
            SearchItem item = new SearchItem(data.readString32(), data.readString32(), data.readLong());
            if (!Utils.isNotEmpty(item.key)) continue;
            items.add(item);
        }
    }

    // public API ------------------------------------------------------------------------------------------------------

    public List<SearchItem> getList() {
        // Returns the live list, so changes made by the caller affect what build writes.
        return items;
    }

    // variables -------------------------------------------------------------------------------------------------------

    private final List<SearchItem> items = new ArrayList<SearchItem>();
}
