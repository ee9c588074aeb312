/*
 * Read-only endpoint over AirdropUtils.topAirdrops, which keeps at most 10 airdrops.
 */
package org.tormevia.app.airdrop;

import java.util.List;

import org.tormevia.app.airdrop.model.Airdrop;
import org.tormevia.servers.model.Get;

/**
 * Airdrops with the largest total funded first.
 */
public class Top extends Get {

    @Override
    public Response get() {
        Response response = new Response();
        // Ids with no stored airdrop are skipped, so fewer than 10 can come back.
        response.airdrops = AirdropUtils.topAirdrops.getTop();
        return response;
    }

    public class Response extends Get.Response {
        public List<Airdrop> airdrops;
    }
}
