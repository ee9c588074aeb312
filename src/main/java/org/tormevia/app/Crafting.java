/*
 * Indexes crafting recipes as transactions are loaded and serves the recipe lookup and search
 * routes. The static block runs once when the class loads. In debug mode it first wipes the craft
 * database directory. It then hooks a loader listener that indexes each loaded transaction whose
 * delegate begins with "mfm-contract/craft". Other URIs pass to TelegramBot.
 */
package org.tormevia.app;

import java.util.Map;

import org.tormevia.app.craft.CraftUtils;
import org.tormevia.app.craft.RecipeInfo;
import org.tormevia.app.craft.RecipeList;
import org.tormevia.app.craft.model.Recipe;
import org.tormevia.servers.model.Endpoint;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class Crafting extends TelegramBot {
    static {
        if(isDebugMode){
            Utils.deleteDirRecursively("db-craft");
        }

        Send.loaderListeners.add(tran->{
            if(Utils.isNotEmpty(tran.delegate) && tran.delegate.startsWith("mfm-contract/craft")) {
                Map<String, String > params = Request.parseQuery(tran.delegate);
                // Craft delegates without a domain parameter are not indexed, so they never show
                // up in search.
                if(params.containsKey("domain")){
                    // The address is a hash of the whole delegate string. Search maps the domain
                    // to that address, and the second map turns the address into the parsed
                    // Recipe.
                    String address = Send.hashAddress(tran.delegate);
                    CraftUtils.recipesSearch.put(params.get("domain"), address);
                    CraftUtils.recipesByAddress.put(address, new Recipe(tran.delegate));
                }
            }
        });
    }

    public Crafting(String masterNode) throws Exception {
        super(masterNode);
    }

    @Override
    public Endpoint getEndpoint(String uri) {
        switch (uri){
            case "mfm-craft/recipe": return new RecipeInfo();
            case "mfm-craft/search": return new RecipeList();
        }
        return super.getEndpoint(uri);
    }
}
