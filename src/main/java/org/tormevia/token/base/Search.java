/*
 * Picks one of three token lists: a text search, Place.topVolume24 when top is "volume24", or
 * Send.topMining, which is the default.
 */
package org.tormevia.token.base;

import java.util.ArrayList;
import java.util.List;

import org.tormevia.app.exchange.Place;
import org.tormevia.servers.model.Get;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Utils;

public class Search extends Get {
    @Override
    public Response get() {
        String search_text = getString("search_text");
        String top = getString("top", "mining");

        Response response = new Response();
        // Text shorter than two characters is ignored, so "b" falls through to the top lists.
        if (!Utils.isEmpty(search_text) && search_text.length() >= 2) {
            response.tokens = searchTop(search_text);
        } else if ("volume24".equals(top)) {
            response.tokens = Place.topVolume24.getTop();
        } else {
            response.tokens = Send.topMining.getTop();
        }

        return response;
    }

    /**
     * Maps each domain from Send.tokensSearch to its token and drops domains that have no token.
     */
    public static List<Token> searchTop(String searchText) {
        List<Token> result = new ArrayList<>();
        for (String domain : Send.tokensSearch.get(searchText)) {
            Token token = Send.getToken(domain);
            if (token != null) {
                result.add(token);
            }
        }
        return result;
    }

    class Response extends Get.Response {
        List<Token> tokens;
    }
}
