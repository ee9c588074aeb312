package org.tormevia.app.airdrop;

import org.tormevia.app.airdrop.model.Airdrop;
import org.tormevia.servers.model.Get;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.model.Account;
import org.tormevia.token.utils.Request;

public class AirdropInfo extends Get {

    /**
     * A domain without an airdrop is not an error: airdrop and account stay null, so the token
     * profile can embed this response for every domain.
     */
    @Override
    public Response get() {
        String domain = getRequired("domain");

        Response response = new Response();
        response.airdrop = AirdropUtils.airdropByDomain.get(domain);
        if (response.airdrop != null) {
            response.account = Send.getAccount(domain, response.airdrop.address);
        }
        return response;
    }

    public class Response extends Get.Response {
        public Airdrop airdrop;
        // the airdrop's own account: its balance is what is left to reward
        public Account account;
    }

    public static Response request(String domain) {
        return (Response) new AirdropInfo().run(null, Request.map("domain", domain));
    }
}
