/*
 * Keeps an append-only history per key on top of BigMap. The map holds each key's newest entry,
 * and the older entry is copied into the history BigArray whenever a newer one arrives. Entries
 * link backward through prev_index, a history position plus one where 0 marks the oldest entry.
 * history_index counts a key's entries, and every read walks the links from the newest entry.
 */
package org.tormevia.gdb;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.tormevia.gdb.model.chain.BigChainCell;

public class BigChain<Type extends BigChainCell> extends BigMap<Type> {

    public BigArray<Type> history;

    public BigChain(String app, String filename, Class<Type> type) {
        super(app, filename, type);

        history = new BigArray<>(app, filename + ".history", type);
    }

    public void addLast(String key, Type value) {
        Type lastItem = get(key);

        if (lastItem == null) {
            lastItem = values.createValInstance();
        } else {
            // Archives the current newest entry and stores its position plus one, keeping 0 free;
            // archived at index 5 gives prev_index 6.
            value.prev_index = history.add(lastItem) + 1;
        }

        // Each entry counts one above the previous newest; for a new key the base is a fresh cell
        // instance.
        value.history_index = lastItem.history_index + 1;
        value.key = key;

        put(key, value);
    }

    public List<Type> getPageReverse(String key, Long offsetFromStart, Long sizeFromOffsetToStart) {
        List<Type> result = new ArrayList<>();

        Type current = get(key);
        if (current == null) {
            return result;
        }

        // offsetFromStart is a history_index. Null or a non-positive value starts from the newest
        // entry, and a value past the newest yields an empty list.
        if (offsetFromStart == null || offsetFromStart <= 0L) {
            offsetFromStart = current.history_index;
        }

        if (offsetFromStart > current.history_index) {
            return result;
        }

        // Skips newer entries down to the requested position, then collects up to
        // sizeFromOffsetToStart entries toward the oldest.
        while (current != null && current.history_index > offsetFromStart) {
            if (current.prev_index == 0) {
                current = null;
            } else {
                current = history.get(current.prev_index - 1);
            }
        }

        while (current != null && result.size() < sizeFromOffsetToStart) {
            result.add(current);

            if (current.prev_index == 0) {
                current = null;
            } else {
                current = history.get(current.prev_index - 1);
            }
        }

        return result;
    }

    public long getCount(String key) {
        Type lastItem = get(key);

        return (lastItem == null) ? 0 : lastItem.history_index;
    }

    public Type getLast(String key) {
        List<Type> last = getListFromEnd(key, 1L);

        return (!last.isEmpty()) ? last.get(0) : null;
    }

    public List<Type> getListFromEnd(String key, Long size) {
        List<Type> result = new ArrayList<>();

        Type lastValue = get(key);
        if (lastValue == null) {
            return result;
        }

        result.add(lastValue);

        // The newest entry is added before the loop, so a size of 0 or less still returns it
        // alone.
        for (size = size - 1; lastValue.prev_index != 0 && size > 0; --size) {
            lastValue = history.get(lastValue.prev_index - 1);
            result.add(lastValue);
        }

        return result;
    }

    public void forEachFromEnd(String key, Consumer<Type> callback) {
        Type current = get(key);
        if (current == null) {
            return;
        }

        callback.accept(current);

        while (current.prev_index != 0) {
            current = history.get(current.prev_index - 1);
            callback.accept(current);
        }
    }
}
