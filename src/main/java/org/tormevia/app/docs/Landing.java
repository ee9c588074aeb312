/*
 * Answers a GET request with landing data: the top mining tokens from Send.topMining, plus the
 * transaction and account counts taken from the analytics of the profile requested for "tormevia".
 */
package org.tormevia.app.docs;

import java.util.List;

import org.tormevia.servers.model.Get;
import org.tormevia.token.base.Send;
import org.tormevia.token.base.TokenProfile;
import org.tormevia.token.base.model.Token;

public class Landing extends Get {

    public static final String MODULE = "mfm-landing";

    @Override
    public Response get() {
        // The profile is requested once per call and supplies both counts set below.
        TokenProfile.Response profile = TokenProfile.request("tormevia");
        Response response = new Response();
        response.top_mining = Send.topMining.getTop();
        response.trans_count = (long) profile.analytics.trans_count;
        response.accounts_count = (long) profile.analytics.accounts_count;
        return response;
    }

    class Response extends Get.Response {
        public List<Token> top_mining;
        public long trans_count;
        public long accounts_count;
    }

}
