/*
 * Returns the token for the required domain, plus that domain's account for the optional address;
 * an unknown domain is reported through Utils.error.
 */
package org.tormevia.token.base;

import org.tormevia.servers.model.Get;
import org.tormevia.token.base.model.Account;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Utils;

public class TokenInfo extends Get {

    public class Response extends Get.Response {
        public Token token;
        public Account account;
    }

    @Override
    public Get.Response get() {
        String domain = getRequired("domain");
        String address = getAddressNotRequired("address");

        Token token = Send.getToken(domain);
        if(token == null) {
            Utils.error("Token not found");
        }

        Response response = new Response();
        response.token = token;

        // A missing account leaves account null in the response rather than failing the request.
        if (address != null) {
            Account account = Send.getAccount(domain, address);
            if(account!=null) {
                response.account = account;
            }
        }

        return response;
    }
}
