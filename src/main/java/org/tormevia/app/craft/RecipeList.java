/*
 * Finds recipes for a search text: recipesSearch maps the text to contract addresses, and each
 * address is loaded from recipesByAddress.
 */
package org.tormevia.app.craft;

import java.util.ArrayList;
import java.util.List;

import org.tormevia.app.craft.model.Recipe;
import org.tormevia.servers.model.Get;
import org.tormevia.token.utils.Utils;

/**
 * Recipes whose domain starts with search_text; the index needs at least two characters.
 */
public class RecipeList extends Get {

    @Override
    public Response get() {
        String search_text = getString("search_text");

        Response response = new Response();
        response.recipes = new ArrayList<>();
        // A null or empty search gives an empty list, not an error.
        if (Utils.isNotEmpty(search_text)) {
            for (String contractAddress : CraftUtils.recipesSearch.get(search_text)) {
                Recipe recipe = CraftUtils.recipesByAddress.get(contractAddress);
                // Addresses with no stored recipe are skipped.
                if (recipe != null) {
                    response.recipes.add(recipe);
                }
            }
        }
        return response;
    }

    public class Response extends Get.Response {
        public List<Recipe> recipes;
    }
}
