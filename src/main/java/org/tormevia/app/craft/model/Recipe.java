/*
 * Serializes a recipe as its query-style string plus a crafted counter; parsing rebuilds domain,
 * prefix and numeric item amounts from that string, while balances is neither written nor read.
 */
package org.tormevia.app.craft.model;

import java.util.HashMap;
import java.util.Map;

import org.tormevia.gdb.Top;
import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;
import org.tormevia.token.utils.Request;

public class Recipe implements BigArrayCell, Top.TopId {
    public String recipe;
    public Map<String, Double> items = new HashMap<>();
    public Map<String, Double> balances = new HashMap<>();
    public long crafted;

    public String domain;
    public String prefix;

    @Override
    public void build(Bytes bytes) {
        bytes.addString64(recipe);
        bytes.addLong(crafted);
    }

    @Override
    public void parse(Bytes bytes) {
        recipe = bytes.readString64();
        crafted = bytes.readLong();

        var map = Request.parseQuery(recipe);
        for (var k : map.keySet()) {
            if (k.equals("domain")) {
                domain = map.get(k);
                // Prefix is the text before the first underscore, e.g. "ore_iron" gives "ore"; a
                // domain with no underscore gives null.
                prefix = domain.contains("_") ? domain.substring(0, domain.indexOf("_")) :null;
            } else {
                items.put(k, Double.valueOf(map.get(k)));
            }
        }
    }

    public Recipe() {
    }
    public Recipe(String recipe) {
        this.recipe = recipe;
    }

    @Override
    public String getId() {
        return recipe;
    }
}
