/*
 * Answers a lookup by user address with the stored miner account, the usdt account of its miner
 * address as gas, that address's token and, if a domain is given, its account in that domain. The
 * static request helpers run the same handler in-process.
 */
package org.tormevia.app.miner;

import org.tormevia.app.miner.model.MinerAccount;
import org.tormevia.servers.model.Get;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Account;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class AccountInfo extends Get {

    @Override
    public Get.Response get() {

        String address = getAddress("address");
        String domain = getString("domain");

        MinerAccount minerAccount = MinerUtils.minerAccountsByAddress.get(address);

        // An unknown user address goes to Utils.error before any account is read.
        if (minerAccount == null) {
            Utils.error("account does not exist");
        }
        Token token = Send.getToken(minerAccount.minerAddress);

        Response response = new Response();
        response.miner_account = minerAccount;
        response.gas_account = Send.getAccount("usdt", minerAccount.minerAddress);
        // The token account is fetched only when a domain was passed; otherwise it stays null.
        if (domain != null) {
            response.token_account = Send.getAccount(domain, minerAccount.minerAddress);
        }
        response.token = token;

        return response;

    }

    /**
     * Without a domain the response carries no token account.
     */
    public static Response request(String address) {
        return request(address, null);
    }

    public static Response request(String address, String domain) {
        return (Response)new AccountInfo().run(null, Request.map("domain", domain, "address", address));
    }

    public class Response extends Get.Response {
        public MinerAccount miner_account;
        public Account gas_account;
        public Account token_account;
        public Token token;

    }

}
