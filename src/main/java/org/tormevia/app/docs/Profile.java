/*
 * Answers a profile query for a required domain by combining the token profile, recommendations
 * and airdrop information fetched for that domain, and echoes the domain back in the response.
 */
package org.tormevia.app.docs;

import org.tormevia.app.airdrop.AirdropInfo;
import org.tormevia.app.events.Recommendations;
import org.tormevia.servers.model.Get;
import org.tormevia.token.base.TokenProfile;

public class Profile extends Get {

    @Override
    public Response get() {
        String domain = getRequired("domain");

        Response response = new Response();
        response.profile = TokenProfile.request(domain);
        response.recs = Recommendations.request(domain);
        response.airdrop = AirdropInfo.request(domain);
        response.domain = domain;

        return response;
    }

    class Response extends Get.Response {

        String domain;

        TokenProfile.Response profile;
        Recommendations.Response recs;
        AirdropInfo.Response airdrop;
    }
}
