/*
 * Sets up a recipe token whose supply sits at the address hashed from the recipe URL, and funds a
 * user with usdt. It checks recipe search and recipe details. It then crafts and decrafts through
 * that URL and traces both balances after each step.
 */
package org.tormevia.token.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.tormevia.TestServer.openAccount;
import static org.tormevia.TestServer.send;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.token.NodeInit;
import org.tormevia.token.base.Send;
import org.tormevia.token.utils.Utils;

class CraftDecraftTest {

    /**
     * The recipe is the contract route plus its query, in which one ctsword costs 2 usdt, and its
     * hash gives the address that holds the ctsword supply.
     */
    static final String RECIPE = "mfm-contract/craft?domain=ctsword&usdt=2";

    @Test
    void recipeIsFoundAndCraftedAndDecrafted() throws Exception {
        TestServer.start();
        String password = Utils.hash("craft test user");
        String address = Send.hashAddress(password);
        openAccount("usdt", address, password, 0);
        send("usdt", NodeInit.USER_ADDRESS, NodeInit.USER_PASSWORD, address, 5);
        // The 100 ctsword supply goes to the recipe's address, with the recipe URL set as its
        // delegate.
        TestServer.post("mfm/send", "domain", "ctsword", "to", Send.hashAddress(RECIPE), "amount", "100",
                "pass", Send.tokenStartPass("ctsword", Send.hashAddress(RECIPE), "x"), "delegate", RECIPE);
        openAccount("ctsword", address, password, 0);

        // The prefix "ctsw" is expected to find ctsword first.
        List<Map<String, Object>> recipes = (List<Map<String, Object>>) TestServer.get("mfm-craft/search", "search_text", "ctsw").get("recipes");
        assertEquals("ctsword", recipes.get(0).get("domain"));
        Map<String, Object> recipe = (Map<String, Object>) TestServer.get("mfm-craft/recipe", "domain", "ctsword", "address", address).get("recipe");
        assertEquals(Map.of("usdt", 2.0), recipe.get("items"));

        // Crafting 2 costs 2 × 2 = 4 usdt, so 5 − 4 leaves 1 and the user gains 2 ctsword.
        TestServer.post(RECIPE, "is_craft", "1", "address", address, "amount", "2",
                "usdtPass", Send.tokenPass("usdt", address, password));
        assertEquals(2.0, Send.getBalance("ctsword", address));
        assertEquals(1.0, Send.getBalance("usdt", address));

        // A decraft without an amount is expected to undo one unit: ctsword goes 2 − 1 = 1, and 2
        // usdt come back, so usdt goes 1 + 2 = 3.
        TestServer.post(RECIPE, "is_craft", "0", "address", address,
                "ctswordPass", Send.tokenPass("ctsword", address, password));
        assertEquals(1.0, Send.getBalance("ctsword", address));
        assertEquals(3.0, Send.getBalance("usdt", address));
    }
}
