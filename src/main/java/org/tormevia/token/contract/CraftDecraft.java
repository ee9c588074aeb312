/*
 * Swaps recipe tokens for a crafted token and back, holding them in an account at the hash of the
 * script path. Crafting pulls each recipe item, multiplied by amount, from the user into that
 * account and sends amount crafted tokens out of it. Decrafting takes the crafted tokens back and
 * returns the recipe items.
 */
package org.tormevia.token.contract;

import org.tormevia.token.utils.Utils;

public class CraftDecraft extends Contract {
    public static final String SEED = "CRAFT_SEED_PLACEHOLDER";
    public static final String PASSWORD = Utils.hash(SEED);

    @Override
    public void run() {

        // An is_craft value of 1 selects crafting; any other value decrafts.
        Long isCraft = getLongRequired("is_craft");
        String domain = getRequired("domain");
        String address = getAddress("address");
        Double amount = getDouble("amount", 1D);
        String contractAddress = hashAddress(scriptPath);
        // The crafted token must already have an account at the contract address, otherwise the
        // call fails.
        if (getAccount(domain, contractAddress) == null) Utils.error("this contract does not exist");
        if (isCraft == 1) {
            // craft: take the recipe items from the user, give the crafted token
            for (String tokenDomain : params.keySet()) {
                // Every parameter key except "domain" is treated as a recipe token domain whose
                // value is the per-unit count and which needs a matching key plus "Pass"; e.g.
                // amount 2 with wood=3 moves 6 wood.
                if (tokenDomain.equals("domain")) continue;
                String tokenPass = getRequired(tokenDomain + "Pass");
                Double recipeItemCount = getDoubleRequired(tokenDomain);
                // Registers the contract's account for this recipe token before receiving tokens
                // into it.
                regAccount(scriptPath, tokenDomain, contractAddress, PASSWORD, scriptPath);
                tokenSend(scriptPath, tokenDomain, address, contractAddress, Utils.round(recipeItemCount * amount), tokenPass, null);
            }
            tokenSend(scriptPath, domain, contractAddress, address, Utils.round(amount), tokenPass(domain, contractAddress, PASSWORD), null);
        } else {
            // decraft: take the crafted token back, return the recipe items
            String tokenPass = getRequired(domain + "Pass");
            tokenSend(scriptPath, domain, address, contractAddress, Utils.round(amount), tokenPass, null);
            for (String tokenDomain : params.keySet()) {
                if (tokenDomain.equals("domain")) continue;
                Double recipeItemCount = getDoubleRequired(tokenDomain);
                tokenSend(scriptPath, tokenDomain, contractAddress, address, Utils.round(recipeItemCount * amount), tokenPass(tokenDomain, contractAddress, PASSWORD), null);
            }
        }
    }
}
