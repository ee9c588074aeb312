/*
 * Stores values, their key hashes and the trie nodes in three BigArrays. values and keyHashes grow
 * together, so a value's index also finds its hash. Keys are never stored, only their hashes, so a
 * lookup compares hashes. put either appends a new value or overwrites one in place.
 */
package org.tormevia.gdb;

import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.model.Hash;
import org.tormevia.gdb.model.String64;
import org.tormevia.token.utils.Utils;

/**
 * Persistent map: a 16-way trie of Hash nodes over the hex digits of Utils.hash(key). A link above
 * 0 is a child node, below 0 a value index, 0 is empty. Index 0 of values is an empty cell.
 */
public class BigMap<Type extends BigArrayCell> {

    public final BigArray<Type> values;
    private final BigArray<String64> keyHashes;
    private final BigArray<Hash> nodes;

    public BigMap(String app, String filename, Class<Type> type) {
        values = new BigArray<>(app, filename, type);
        keyHashes = new BigArray<>(app, filename + ".keys", String64.class);
        nodes = new BigArray<>(app, filename + ".trie", Hash.class);
        // The root is node 0; no child link can point to it, which lets 0 mean empty.
        if (nodes.size() == 0) nodes.add(new Hash());
        if (values.size() == 0) {
            // Index 0 is reserved so every real value index negates to a link below 0.
            values.add(values.createValInstance());
            keyHashes.add(new String64(""));
        }
    }

    public synchronized Type get(String key) {
        long index = find(Utils.hash(key));
        return index > 0 ? values.get(index) : null;
    }

    public boolean containsKey(String key) {
        return find(Utils.hash(key)) > 0;
    }

    public synchronized void put(String key, Type value) {
        String hash = Utils.hash(key);
        long node = 0;
        // Walks one hex digit of the hash per level.
        for (int depth = 0; ; depth++) {
            Hash current = nodes.get(node);
            int digit = Character.digit(hash.charAt(depth), 16);
            long link = current.links[digit];
            if (link > 0) {
                node = link;
                continue;
            }
            if (link == 0) {
                long index = values.add(value);
                keyHashes.add(new String64(hash));
                // Stored negated, e.g. value index 7 becomes link -7.
                current.links[digit] = -index;
                nodes.set(node, current);
                return;
            }
            String otherHash = keyHashes.get(-link).toString();
            // The same hash is taken as the same key: the value is overwritten and keeps its
            // index.
            if (otherHash.equals(hash)) {
                values.set(-link, value);
                return;
            }
            // Two keys share this prefix: push the stored one a level down and go on.
            Hash child = new Hash();
            // The stored value moves to the child slot of its next digit, and the loop retries at
            // depth+1, splitting again while digits still match. For example, hashes a3… and a7…
            // both reach root slot a; the child gets the old value in slot 3, and the next pass
            // puts the new one in slot 7.
            child.links[Character.digit(otherHash.charAt(depth + 1), 16)] = link;
            long childIndex = nodes.add(child);
            current.links[digit] = childIndex;
            // The changed node is written back explicitly with set.
            nodes.set(node, current);
            node = childIndex;
        }
    }

    private synchronized long find(String hash) {
        long node = 0;
        for (int depth = 0; depth < hash.length(); depth++) {
            long link = nodes.get(node).links[Character.digit(hash.charAt(depth), 16)];
            if (link == 0) return 0;
            // A value link only proves the prefix, so the full hash must match.
            if (link < 0) return keyHashes.get(-link).toString().equals(hash) ? -link : 0;
            node = link;
        }
        // Running out of digits while still on nodes means not found.
        return 0;
    }
}
