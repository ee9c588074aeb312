/*
 * Returns, in the accounts field, the list that Send.getSubAccounts gives for the address
 * parameter.
 */
package org.tormevia.token.base;

import java.util.List;

import org.tormevia.servers.model.Get;
import org.tormevia.token.base.model.Account;

public class Accounts extends Get {
    @Override
    public Get.Response get() {
        String address = getAddress("address");

        Response response = new Response();
        response.accounts = Send.getSubAccounts(address);
        return response;
    }

    class Response extends Get.Response {
        public List<Account> accounts;
    }
}
