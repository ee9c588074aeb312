/*
 * Serves one account looked up by domain and address, and lets other code run the same lookup
 * in-process through request.
 */
package org.tormevia.token.base;

import org.tormevia.servers.model.Get;
import org.tormevia.token.base.model.Account;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class AccountInfo extends Get {
    @Override
    public Response get() {
        String domain = getRequired("domain");
        String address = getAddress("address");

        Account account = Send.getAccount(domain, address);
        if (account == null) {
            Utils.error("Account not found");
        }

        Response response = new Response();
        response.account = account;
        return response;
    }

    public class Response extends Get.Response {
        public Account account;
    }

    /**
     * Runs the endpoint with a null path and a parameter map, then casts the result; NodeInit uses
     * this to read prev_key.
     */
    public static AccountInfo.Response request(String domain, String address) {
        return (AccountInfo.Response)
                new AccountInfo()
                        .run(null, Request.map("domain", domain, "address", address));
    }
}
