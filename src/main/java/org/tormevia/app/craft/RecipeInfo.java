package org.tormevia.app.craft;

import org.tormevia.app.craft.model.Recipe;
import org.tormevia.servers.model.Get;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Utils;

/**
 * The recipe of a crafted domain. With an address, balances holds that address's balance of each
 * item; an item without an account is left out.
 */
public class RecipeInfo extends Get {

    @Override
    public Response get() {
        String domain = getRequired("domain");
        String address = getAddressNotRequired("address");

        // a recipe token is owned by its contract address
        Token token = Send.getToken(domain);
        Recipe recipe = token == null ? null : CraftUtils.recipesByAddress.get(token.address);
        if (recipe == null) {
            Utils.error("recipe not found");
        }

        if (address != null) {
            for (String item : recipe.items.keySet()) {
                Double balance = Send.getBalance(item, address);
                if (balance != null) {
                    recipe.balances.put(item, balance);
                }
            }
        }

        Response response = new Response();
        response.recipe = recipe;
        return response;
    }

    public class Response extends Get.Response {
        public Recipe recipe;
    }
}
