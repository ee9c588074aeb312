/*
 * Read-only endpoint describing a mining token. It returns the token account at
 * Mint.MINING_ADDRESS, which must exist, the last hash and difficulty stored as contract data
 * under mining/<domain>/, and optionally the caller's gas and token accounts. The static request
 * helpers run the same handler in-process with a parameter map.
 */
package org.tormevia.token.contract;

import org.tormevia.servers.model.Get;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Account;
import org.tormevia.token.utils.Request;
import org.tormevia.token.utils.Utils;

public class MiningInfo extends Get {

    @Override
    public Get.Response get() {
        String domain = getRequired("domain");
        String address = getAddressNotRequired("address");

        Account bank = Send.getAccount(domain, Mint.MINING_ADDRESS);
        // A token without an account at the mining address is rejected as not a mining token.
        if (bank == null) Utils.error("its not mining token");
        Response response = new Response();
        response.bank = bank;
        response.last_hash = Contract.dataGet("mining/" + domain + "/last_hash");
        // Difficulty is null when no value has been stored for this domain.
        response.difficulty = Contract.dataGetLong("mining/" + domain + "/difficulty");

        response.gas_account = Send.getAccount(Contract.GAS_DOMAIN, address);
        response.token_account = Send.getAccount(domain, address);

        return response;
    }

    public class Response extends Get.Response {
        public String last_hash;
        public Long difficulty;
        public Account bank;
        public Account gas_account;
        public Account token_account;
    }

    public static Response request(String domain) {
        return request(domain, null);
    }

    public static Response request(String domain, String address) {
        // Address may be null, and it is passed through in the map unchanged.
        return (Response) new MiningInfo().run(null, Request.map("domain", domain, "address", address));
    }


}
