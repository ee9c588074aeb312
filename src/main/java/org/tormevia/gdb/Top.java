/*
 * Maintains a ranked list of at most maxSize item ids in a BigArray, while the items themselves
 * are read by id from a shared BigMap. add reloads the current ranking through getTop, replaces or
 * appends the new item, sorts, and writes the ids back from index 0. add records only ids, so an
 * item appears in getTop only while storage holds it under its id.
 */
package org.tormevia.gdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.model.String64;

public class Top<Type extends Top.TopId> {

    private final BigArray<String64> topIds;
    private final BigMap<Type> storage;
    private final Comparator<Type> comparator;
    private final int maxSize;

    public Top(String app, String filename, BigMap<Type> storage, Comparator<Type> comparator, int maxSize) {
        this.storage = storage;
        this.topIds = new BigArray<>(app, filename, String64.class);
        this.comparator = comparator;
        this.maxSize = maxSize;
    }

    public void add(Type newItem) {
        try {
            // Ids whose item is missing from storage are dropped here and are not carried into the
            // sorted list.
            List<Type> result = getTop();

            boolean isUpdated = false;

            for (int i = 0; i < result.size(); i++) {
                // Matching is by getId, so re-adding an item replaces its old entry instead of
                // duplicating it.
                if (result.get(i).getId().equals(newItem.getId())) {
                    result.set(i, newItem);
                    isUpdated = true;
                    break;
                }
            }

            if (!isUpdated) {
                result.add(newItem);
            }

            result.sort(comparator);

            // Reversing the ascending sort puts the item the comparator ranks highest first.
            Collections.reverse(result);

            // Example: maxSize 3, ranking [a, b, c] and a new d ranked highest sort to [d, a, b,
            // c]; d, a and b are written to slots 0 to 2 and c is left out.
            for (int i = 0; i < Math.min(result.size(), maxSize); i++) {
                topIds.set(i, new String64(result.get(i).getId()));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }


    }





    public List<Type> getTop() {
        List<Type> result = new ArrayList<>();
        for (long i = 0; i < Math.min(topIds.size(), maxSize); i++) {
            String64 key = topIds.get(i);
            Type existing = storage.get(key.toString());
            if (existing != null) {
                result.add(existing);
            }
        }
        return result;
    }

    /**
     * Items that Top can rank: getId is both the match key in add and the storage key in getTop.
     */
    public interface TopId extends BigArrayCell {
        String getId();
    }
}
