/*
 * Adds the airdrop routes to the miner-farm node. getEndpoint maps four "mfm-airdrop/..." URIs to
 * a new endpoint object on each call and passes every other URI to the parent class.
 */
package org.tormevia.app;

import org.tormevia.app.airdrop.Add;
import org.tormevia.app.airdrop.AirdropInfo;
import org.tormevia.app.airdrop.Reward;
import org.tormevia.app.airdrop.Top;
import org.tormevia.servers.model.Endpoint;

public class Airdrops extends MinerFarm {
    public Airdrops(String masterNode) throws Exception {
        super(masterNode);
    }

    @Override
    public Endpoint getEndpoint(String uri) {
        switch (uri){
            case "mfm-airdrop/add": return new Add();
            case "mfm-airdrop/get": return new AirdropInfo();
            case "mfm-airdrop/list": return new Top();
            case "mfm-airdrop/reward": return new Reward();
        }
        // Unmatched URIs fall through here, so the routes of the whole parent chain stay
        // reachable.
        return super.getEndpoint(uri);
    }
}
