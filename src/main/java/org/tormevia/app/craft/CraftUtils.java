/*
 * Shared stores of crafting recipes: a domain search gives contract addresses, which then key the
 * recipes.
 */
package org.tormevia.app.craft;

import org.tormevia.app.craft.model.Recipe;
import org.tormevia.gdb.BigMap;
import org.tormevia.gdb.SearchIndex;

public abstract class CraftUtils {
    public static final String APP = "craft";

    // recipe domain -> craft contract address
    public static final SearchIndex recipesSearch = new SearchIndex(APP, "recipesSearch");
    // craft contract address -> recipe
    public static final BigMap<Recipe> recipesByAddress = new BigMap<>(APP, "recipesByAddress", Recipe.class);
}
