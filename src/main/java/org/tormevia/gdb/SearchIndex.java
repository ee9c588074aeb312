/*
 * Indexes text by its prefixes so that get can return values stored under any prefix of two or
 * more characters. Each put raises the value's weight by one in a separate priorities map. It then
 * stores text, value and weight in the list kept for each prefix.
 */
package org.tormevia.gdb;

import java.util.ArrayList;
import java.util.List;

import org.tormevia.gdb.model.LongCell;
import org.tormevia.gdb.model.SearchItem;
import org.tormevia.gdb.model.SearchList;

public class SearchIndex {

    protected final BigMap<SearchList> tokensSearch;
    protected final BigMap<LongCell> valueToPriorities;

    public SearchIndex(String app, String filename) {
        tokensSearch = new BigMap<>(app, filename, SearchList.class);
        valueToPriorities = new BigMap<>(app, filename + ".priorities", LongCell.class);
    }

    public void put(String text, String value) {
        LongCell longCell = valueToPriorities.get(value);
        // The first put of a value gives weight 1, and each later put adds one.
        long weight = longCell == null ? 1 : longCell.toLong() + 1;

        // Starting at i = 1 makes the shortest key two characters: "cat" yields "ca" and "cat". A
        // one-character text adds no keys but still raises the weight.
        for (int i = 1; i < text.length(); i++) {
            String substr = text.substring(0, i + 1);
            SearchList searchList = tokensSearch.get(substr);

            if (searchList == null) {
                searchList = new SearchList();
            }

            searchList.put(text, value, weight);

            tokensSearch.put(substr, searchList);
        }

        valueToPriorities.put(value, new LongCell(weight));
    }

    public List<String> get(String text) {
        List<String> response = new ArrayList<>();

        // Exact key lookup: a one-character query or an unindexed string returns an empty list,
        // never null.
        SearchList searchList = tokensSearch.get(text);
        if (searchList != null) {
            for (SearchItem item : searchList.getList()) {
                response.add(item.value);
            }
        }

        return response;
    }

}
