/*
 * Returns tokens for a comma-separated list of domains, in list order with duplicates repeated;
 * any unknown domain fails the whole request through Utils.error.
 */
package org.tormevia.token.base;

import java.util.ArrayList;
import java.util.List;

import org.tormevia.servers.model.Get;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Utils;

public class Tokens extends Get {

    public class Response extends Get.Response {
        public List<Token> tokens;
    }

    @Override
    public Get.Response get() {
        String domains = getRequired("domains");

        Response response = new Response();
        response.tokens = new ArrayList<>();

        // Parts are not trimmed, so spaces around commas become part of the domain.
        for(String domain : domains.split(",")) {

            Token token = Send.getToken(domain);
            if(token == null) {
                Utils.error("Token not found");
            }
            response.tokens.add(token);
        }

        return response;
    }
}
