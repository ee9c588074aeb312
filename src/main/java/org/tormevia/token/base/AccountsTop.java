/*
 * Returns the top accounts of one domain from Send.topAccounts, each with its token record
 * attached.
 */
package org.tormevia.token.base;

import java.util.List;

import org.tormevia.servers.model.Get;
import org.tormevia.token.base.model.Account;

public class AccountsTop extends Get {
    @Override
    public Get.Response get() {
        String domain = getRequired("domain");

        Response response = new Response();
        response.accounts = Send.topAccounts.getTop(domain);

        // Each token is looked up by the account's own domain field.
        for (Account account : response.accounts) {
            account.token = Send.getToken(account.domain);
        }
        return response;
    }

    public class Response extends Get.Response {
        public List<Account> accounts;
    }
}
